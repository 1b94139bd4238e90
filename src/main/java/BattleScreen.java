import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * game.startScreen: no screen of its own. Holds the panels and the UI state that the screens share,
 * the draw helpers for bubbles and option lists, the senders, and the table of nearby players.
 * sendMove(), requestUnits(boolean) and sendSync() run on the network thread (NetworkClient.run).
 */
public final class BattleScreen {
    /** Chat channel tags by chat type ("[tag]name:text"): 0 world, 3 system, 4 private, 5 shout, 6 area, 19 horn; 9-14 world/area by team mode. */
    static final String[] channelNames = {"世界", "队伍", "帮派", "系统", "私聊", "喊话", "区域", "交易",
            "求助", "阵营", "阵区", "正营", "正区", "邪营", "邪区", "活动", "公告", "门派", "战场", "喇叭"};
    /** Text colour of a chat line by its colour index (the chat type). */
    static final int[] colors = {16777215, 65280, 39423, 16768256, 16757486, 16750899, 12255453, 11184810,
            8974079, 16711935, 16711935, 16711935, 16711935, 16711935, 16711935, 14540253, 16711680, 15139050,
            16711680, 16776960};
    /** Role states: bit n of the player's statusFlags (from 1) is the state buffIconIds[n - 1], named by keyLabels. */
    static final byte buffIconCount = 6;
    static final byte[] buffIconIds = {0, 1, 2, 3, 4, 5};
    static final String[] keyLabels = {"双倍经验", "双倍掉落", "挂机保护", "免战", "中毒", "禁言"};

    private MainGameCanvas game;

    MapPanel mapPanel;
    InventoryPanel inventory;
    FriendViewScreen friendView;
    ScriptMenu dialogPanel;
    ActionDispatcher actionDispatcher;
    AttributePointsPanel panel;

    byte menuCursor;
    byte menuIndex;
    byte menuDepth;
    String[] menuItems;
    String[] menuOptions;

    /** The state-26 list: the screen code it belongs to, its names and counts, the selected row. */
    byte listMode;
    Vector listNames = new Vector();
    Vector listCounts = new Vector();
    byte selectedIndex;
    String selectedName;
    /** Guild members, from the 3710 reply. */
    String[] memberNames = new String[0];

    /**
     * The last pick: the other player's name; pickValue the value that comes with the pick (a player's state
     * flags for isStalling; 1 in the quest menu 102 for a quest that cannot be shared); targetGuildId the player's guild id.
     */
    String targetName = "";
    int pickValue;
    int targetGuildId;

    boolean finished;
    byte finishMode;
    byte equipMode;
    byte loadPhase;
    boolean ready;
    Vector history = new Vector();
    String pending;
    byte[] buffer;
    /** Animation states [actor][0 body | 1 mount][entry][0] = {frame, group, tick, part, step} (MapLoader.buildTileLayers). */
    int[][][][][] tileBuffers = new int[4][2][10][1][5];

    /** Nearby players: unitCount rows of x, y, id and flags (1 hidden, 2 stalling, 128 selectable). */
    int unitCount;
    short[] unitX;
    short[] unitY;
    int[] unitIds;
    byte[] unitFlags;

    private short lastX = -1;
    private short lastY = -1;

    public BattleScreen(MainGameCanvas game) {
        this.game = game;
        unitX = new short[MainGameCanvas.levelLimit];
        unitY = new short[MainGameCanvas.levelLimit];
        unitIds = new int[MainGameCanvas.levelLimit];
        unitFlags = new byte[MainGameCanvas.levelLimit];
    }

    static boolean isBitSet(long flags, int bit) {
        return (flags >> (bit - 1) & 1L) != 0;
    }

    static boolean isHidden(byte flags) {
        return (flags & 1) != 0;
    }

    static boolean isSelectable(byte flags) {
        return (flags & 128) != 0;
    }

    static boolean isStalling(int flags) {
        return (flags & 2) != 0;
    }

    /** Empties the state-26 list and puts its selection on the first row. */
    final void clearList() {
        listNames.removeAllElements();
        listCounts.removeAllElements();
        selectedIndex = 0;
        selectedName = null;
        menuCursor = 0;
    }

    final void moveUp() {
        if (--selectedIndex < 0) {
            selectedIndex = (byte) (listNames.size() - 1);
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
    }

    final void moveDown() {
        if (++selectedIndex > listNames.size() - 1) {
            selectedIndex = 0;
        }
    }

    /** Draws the list full screen, a page at a time, with the selected row marked; counts above 0 stand right when listCounts holds them. */
    final void drawList(Vector names) {
        game.drawFramedBox((byte) 15, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, true);
        int rowHeight = MainGameCanvas.fontHeight + 1;
        int rows = (MainGameCanvas.screenHeight - 2 * MainGameCanvas.fontHeight) / rowHeight;
        int first = selectedIndex / rows * rows;
        for (int i = first; i < names.size() && i < first + rows; i++) {
            int y = 5 + (i - first) * rowHeight;
            if (i == selectedIndex) {
                game.graphics.setColor(0);
                game.graphics.fillRect(5, y, MainGameCanvas.screenWidth - 10, rowHeight);
            }
            game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            game.graphics.drawString((String) names.elementAt(i), 8, y, Graphics.LEFT | Graphics.TOP);
            if (names == listNames && i < listCounts.size() && ((Short) listCounts.elementAt(i)).shortValue() > 0) {
                game.graphics.drawString(String.valueOf(((Short) listCounts.elementAt(i)).shortValue()),
                        MainGameCanvas.screenWidth - 8, y, Graphics.RIGHT | Graphics.TOP);
            }
        }
        if (first > 0) {
            game.drawArrowIcon(MainGameCanvas.screenWidth - 20, 5, 0);
        }
        if (first + rows < names.size()) {
            game.drawArrowIcon(MainGameCanvas.screenWidth - 20, MainGameCanvas.screenHeight - 2 * MainGameCanvas.fontHeight, 2);
        }
    }

    /**
     * One text bubble: x is the left edge, or -1000 to centre it; y is the top of the text.
     * style 0: framed box; style 1: plain dark box (tips).
     */
    final void drawTextBox(int x, int y, String[] lines, int width, byte style) {
        drawBox(x, y, lines, width, style, MainGameCanvas.colorPalette[2][1]);
    }

    /** An item tip: the bubble, its edge in the colour of the item's sell type when showType. */
    final void drawTooltip(int x, int y, String[] lines, int width, byte style, boolean showType, int sellType) {
        drawBox(x, y, lines, width, style, showType && sellType > 0
                ? MainGameCanvas.colorPalette[sellType % MainGameCanvas.colorPalette.length][0]
                : MainGameCanvas.colorPalette[2][1]);
    }

    private void drawBox(int x, int y, String[] lines, int width, byte style, int edgeColor) {
        if (lines == null) {
            return;
        }
        if (x == -1000) {
            x = (MainGameCanvas.screenWidth - width) / 2;
        }
        int height = lines.length * (MainGameCanvas.fontHeight + 1) + 4;
        if (style == 0) {
            game.drawFramedBox((byte) 16, x, y - 2, width, height, true);
        } else {
            game.graphics.setColor(0);
            game.graphics.fillRect(x, y - 2, width, height);
            game.graphics.setColor(edgeColor);
            game.graphics.drawRect(x, y - 2, width, height);
        }
        game.drawTextLines(lines, 0, x + 4, y, MainGameCanvas.fontHeight + 1, lines.length, true,
                Graphics.LEFT | Graphics.TOP);
    }

    /** A hint across the top of the screen in the given colour. */
    final void drawHint(String text, int color) {
        String[] lines = game.formatText(text, MainGameCanvas.screenWidth - 10, false);
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, MainGameCanvas.screenWidth, lines.length * (MainGameCanvas.fontHeight + 1) + 4);
        for (int i = 0; i < lines.length; i++) {
            game.graphics.setColor(color);
            game.graphics.drawString(lines[i], 5, 2 + i * (MainGameCanvas.fontHeight + 1), Graphics.LEFT | Graphics.TOP);
        }
    }

    /** A question in the middle of the screen and its two soft keys (left: yes, right: back). */
    final void drawConfirm(String question, String yes, String back) {
        game.showText(question, -1, false);
        game.drawActionLabels(back, yes);
    }

    /** A popup of options at x, y with the cursor row marked (like MainGameCanvas.drawDialogText). */
    final void drawOptionList(int x, int y, byte cursor, String[] options) {
        int widest = 0;
        for (int i = 0; i < options.length; i++) {
            widest = Math.max(widest, MainGameCanvas.smallFont.stringWidth(options[i]));
        }
        int width = widest + 12;
        int height = options.length * MainGameCanvas.fontHeight + 6;
        if (y + height > MainGameCanvas.screenHeight) {
            y = MainGameCanvas.screenHeight - height;
        }
        game.drawFramedBox((byte) 15, x, y, width, height, true);
        game.graphics.setColor(0);
        game.graphics.fillRect(x + 2, y + 3 + cursor * MainGameCanvas.fontHeight, width - 4, MainGameCanvas.fontHeight);
        game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
        for (int i = 0; i < options.length; i++) {
            game.graphics.drawString(options[i], x + width / 2, y + 3 + i * MainGameCanvas.fontHeight,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** 2016 script menu request: i16 menu type. The reply (2016) carries a menu in ScriptMenu.load's layout. */
    final void sendRequest(int menuType) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2016);
            dos.writeShort(menuType);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /** 2017 menu action: u8 action code (main menu tab * 10 + row, NPC and script actions). */
    final void sendAction(byte action) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2017);
            dos.writeByte(action);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 2018 from the world map back to the region menu it was chosen in: u8 mode (0 region teleport, 1 flight).
     * The reply is that menu (2009, menu type 121).
     */
    final void showWorldMap(int mode) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2018);
            dos.writeByte(mode);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /** 2003 move: i16 x, i16 y, u8 direction; sent when the player stands somewhere new, not while a scene loads. */
    final void sendMove() {
        Fighter me = game.playerData;
        if (me == null || game.mainScreen.screenCode == 4 || (me.posX == lastX && me.posY == lastY)) {
            return;
        }
        lastX = me.posX;
        lastY = me.posY;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2003);
            dos.writeShort(lastX);
            dos.writeShort(lastY);
            dos.writeByte(me.direction);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /** 2004 nearby players: u8 all (1: every player on the map, 0: those in sight). The reply (2004) goes to readUnits. */
    final void requestUnits(boolean all) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2004);
            dos.writeByte(all ? 1 : 0);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /** Reply 2004: u8 n, n x {i32 id, i16 x, i16 y, u8 flags}. */
    final void readUnits(DataInputStream in) throws java.io.IOException {
        synchronized (unitX) {
            int n = in.readUnsignedByte();
            unitCount = 0;
            for (int i = 0; i < n; i++) {
                int id = in.readInt();
                short x = in.readShort();
                short y = in.readShort();
                byte flags = in.readByte();
                if (unitCount < unitX.length) {
                    unitIds[unitCount] = id;
                    unitX[unitCount] = x;
                    unitY[unitCount] = y;
                    unitFlags[unitCount] = flags;
                    unitCount++;
                }
            }
        }
    }

    /** 2005 state sync, no fields: the player's data changed; the server answers with the player's values. */
    final void sendSync() {
        game.playerData.needsSync = false;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2005);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }
}
