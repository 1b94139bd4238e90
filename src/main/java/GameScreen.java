import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** The in-game screen: the map and, by screenCode, the panel that draws and takes the keys. */
public final class GameScreen extends BaseScreen {
    /** The message box of showMessage: dialogText, paged by textPage, back to returnState. */
    static final byte MESSAGE_STATE = 22;
    /** The server notice with options (MenuScreen). */
    static final byte NOTICE_STATE = 87;
    /** How near (pixels) an NPC must stand to be talked to: the range in which NearbyObjectTracker picks targets. */
    static final int NPC_REACH = 120;
    /** The key that passes the target on to the next monster or player in range: 9, which no shortcut takes. */
    static final int TARGET_KEY = '9';
    /** The shop's own menu (MapPanel.shopNames in optionLabels): buy, sell, repair. */
    static final byte SHOP_MENU_STATE = 94;
    /** A script menu of this type opens the shop's menu instead of its entries (the server's village shop). */
    static final int SHOP_MENU = 119;
    /** The worn item's menu (state -114, InventoryPanel.subMenuIndex): change it for one of the bag, take it off. */
    static final String[] WORN_ACTIONS = {"\u66f4\u6362", "\u5378\u4e0b"};
    /** The actions on another player picked on the map (ActionDispatcher.handleAction, by BattleScreen.menuCursor). */
    static final byte PLAYER_MENU = 92;
    /** A target key above this is another player's: its unit id + PLAYER_KEY (NearbyObjectTracker.refreshNearby). */
    static final long PLAYER_KEY = 10000000;
    /** The actions (BattleScreen.menuItems) on a member picked in the guild's member list (state 26, listMode 55). */
    static final byte MEMBER_MENU = 93;
    /**
     * Indexed by BattleScreen.menuCursor, which the keys of PLAYER_MENU wrap over this array's
     * length.
     */
    static final String[] PLAYER_ACTIONS = {"\u67e5\u770b", "\u770b\u644a", "\u4ea4\u6362", "\u79c1\u804a",
            "\u597d\u53cb", "\u9080\u961f", "\u9080\u5e2e", "\u9080\u9a91", "\u5165\u961f", "\u5165\u5e2e",
            "\u6c42\u9a91", "\u51b3\u6597", "\u5ba3\u6218", "\u7ed3\u62dc", "\u52a9\u6218"};
    /** Chat tab (ChatScreen: all, private, team, guild, sect, system) of each chat type (BattleScreen.channelNames). */
    static final byte[] CHAT_TABS = {0, 2, 3, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 4, 0, 0};
    /** Sub-menu (-87) of 系统/退出游戏: MapPanel's recommendation entries (handleCommand), then log out and exit. */
    static final String[] EXIT_MENU = {"\u7acb\u523b\u63a8\u8350", "\u529f\u80fd\u4ecb\u7ecd", "\u8fd4\u56de\u767b\u5f55", "\u9000\u51fa\u6e38\u620f"};
    /** Sub-menu (-99) of 社会/骑乘相关, as MapPanel.drawSubMenu names it. */
    static final String[] MOUNT_MENU = {"\u9a91\u4e58\u6210\u5458", "\u89e3\u9664\u5171\u9a91"};

    /** Global frame tick, one per render. */
    public static int frameCounter;
    /** Characters near the player that showed their equipment this frame (SpriteDrawer). */
    public static int equipShownCount;
    /** Page of the paged text on show (MainGameCanvas.showText). */
    public static byte textPage;
    /** Size of a map tile in pixels. */
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    public static byte sceneId;
    public static byte drawMode;
    /** The scene's weather (header field after valueE): SnowEffect mode * 10 + strength; 1x snow, 2x rain, 0 none. */
    public static byte weather;
    public static short[] expValues;
    /** Actions the character-select preview cycles through. */
    public static final byte[] cycleBytes = {0, 1, 2, 3};

    MainGameCanvas game;

    // the map, read by MapLoader
    short[] tileMap;
    short[] hpValues;
    byte mapRows;
    byte mapColumns;
    short mapWidth;
    short mapHeight;
    byte typeCode;
    byte variantCode;
    short[][][] mapData;
    boolean[][] boolGrid;
    short[] blockedIds;
    short valueE;
    short valueD;
    short selectedRow;
    int defaultIndex;
    short baseIndex;
    Image[][] imageList;
    Image[][] imageGrid;
    Image[][] portraitImages;
    String marqueeText;
    String loadingText;
    NearbyObjectTracker nearbyTracker;
    SpriteDrawer npcDrawer;
    SpriteDrawer objectDrawer;
    ActorData[] npcs;
    ActorData[] objects;
    int[] intListS;
    int[] intListT;
    SpriteDrawer[] levels;
    boolean dirty2;
    boolean finished;
    boolean locked;
    byte dataStage;
    int pageIndex;

    // panels that GameScreen holds
    MapLoader mapLoader;
    MartialArtsMenu skillMenu;
    MenuScreen menuScreen;

    // message box, server dialog (MenuScreen)
    String dialogText;
    byte chatMode;
    byte returnState;
    String text;
    String noticeText;
    String hintText;
    String caption;
    byte noticeStyle;
    String noticeBody;
    byte noticeFace = -1;
    byte backMode;
    byte noticeId;
    boolean sendOnClose;
    String leftActionLabel;
    byte[] optionActions;
    String[] noticeOptions;
    int[] optionValues;
    String[] optionUrls;
    int[] optionMapIds;
    short[] optionSequenceNos;
    String[] optionLabels;

    // chat input Form (ChatScreen)
    Form form;
    TextField inputField;
    Displayable currentDialog;
    boolean dirty;

    boolean[] flags = new boolean[7];
    boolean waiting;
    byte prevScreen;
    int stallId;
    boolean flagBC;
    boolean flagBD;
    boolean expBonusActive;
    boolean qiBonusActive;
    int lowFpsCount;
    int idleTicks;
    Image meridianImage;
    Image pointImage;
    int[] portraitAction = new int[5];
    int[] portraitExtraAction = new int[5];
    Vector actorGroups = new Vector();
    /** The other players by id: a Sprite with the name, drawn position, facing and animation state. */
    Hashtable units = new Hashtable();
    /** Directions (up 0, right 1, down 2, left 3) of the arrow keys 1-4, and the last arrow pressed, for the double press. */
    private static final byte[] KEY_DIRECTIONS = {0, 2, 3, 1};
    private int lastArrow;
    private long lastArrowTime;

    // screen effects started by monsters
    int shakeTicks;
    int flashTicks;
    int flashColor;
    int bannerId;
    int bannerTicks;
    /** The weather of the scene, drawn while the weather option (天气效果显示) is on; the map's animated tiles. */
    SnowEffect snow;
    TileGroupRenderer tileGroups;

    public GameScreen() {
    }

    public final void init(MainGameCanvas game) {
        this.game = game;
        // Panels are made only when missing, so calling init again keeps the existing ones.
        if (mapLoader == null) {
            mapLoader = new MapLoader(game);
        }
        if (menuScreen == null) {
            menuScreen = new MenuScreen(game);
        }
        if (game.chatScreen == null) {
            game.chatScreen = new ChatScreen(game);
        }
        if (game.startScreen.dialogPanel == null) {
            game.startScreen.dialogPanel = new ScriptMenu(game);
        }
        if (game.startScreen.mapPanel == null) {
            game.startScreen.mapPanel = new MapPanel(game);
        }
        // the first scene after login puts the player on its spawn tile, not at moveX, moveY
        game.touchEnabled = false;
    }

    public final void release() {
    }

    public final void render() {
        frameCounter++;
        // Reset every frame, so SpriteDrawer counts only this frame's characters.
        equipShownCount = 0;
        // Held at 30000 instead of growing without end; any key press sets it back to 0.
        if (++idleTicks > 30000) {
            idleTicks = 30000;
        }
        BattleScreen shared = game.startScreen;
        switch (screenCode) {
            case 0:
                drawWorld();
                break;
            case 3:
                shared.mapPanel.drawMap();
                break;
            case 4:
            case 5:
                game.showMessage(loadingText == null ? "" : loadingText);
                break;
            case 7:
            case 11:
            case 15:
            case -93:
                if (skillMenu != null) {
                    skillMenu.paint();
                }
                break;
            case 80:
                shared.mapPanel.drawBottomMenu();
                break;
            case 13:
                shared.panel.paint(0, 0);
                break;
            case 14:
                // the own equipment (opened by a bag reply) or another player's (AttributePointsPanel clears ready)
                if (shared.ready) {
                    drawOwnEquipment();
                } else {
                    // another's worn items: their icons in equipIcons; no sell types or categories (equipLevels holds zeros)
                    shared.inventory.drawEquipment(shared.friendView.itemIds, shared.friendView.equipIcons,
                            shared.friendView.equipLevels, shared.friendView.equipLevels, false);
                }
                break;
            case -114:
                drawOwnEquipment();
                shared.drawOptionList(60, 120, shared.inventory.subMenuIndex, WORN_ACTIONS);
                break;
            case 30:
            case 33:
            case 45:
            case -45:
            case 95:
            case 96:
            case 99:
            case -95:
            case -96:
            case -97:
            case -98:
                game.clearScreen();
                shared.inventory.drawBag(true);
                drawBagOverlay();
                break;
            case 114:
                shared.mapPanel.drawBottomMenu();
                break;
            case SHOP_MENU_STATE:
                drawWorld();
                shared.drawOptionList(60, 40, shared.menuIndex, optionLabels);
                game.drawActionLabels("\u8fd4\u56de", "");
                break;
            case 71:
            case 82:
            case 83:
            case 102:
                shared.inventory.drawShop();
                // States 71, 82, 83 and 102 share the shop's drawing; only 83 adds the purchase
                // question.
                if (screenCode == 83) {
                    shared.drawConfirm("\u8d2d\u4e70\u6240\u9009\u7269\u54c1,\u5171" + shared.inventory.totalSellValue()
                            + "\u94dc\u94b1?", "\u786e\u5b9a", "\u8fd4\u56de");
                }
                break;
            case -76:
            case -77:
            case -78:
                game.clearScreen();
                shared.inventory.drawTrade();
                if (screenCode == -77) {
                    shared.drawOptionList(60, 60, shared.menuIndex, shared.inventory.activeOptions);
                } else if (screenCode == -78) {
                    shared.inventory.drawNumberInput();
                    game.drawActionLabels("\u8fd4\u56de", "\u786e\u5b9a");
                }
                break;
            case 6:
            case 72:
            case 8:
            case 9:
            case 10:
            case 12:
            case 51:
            case 46:
                // a stall: the own goods being set out (6, 72 count, 8 price, 9 confirm) or another's (10, 12, 51, 46)
                game.clearScreen();
                // The own stall's states (6, 72, 8, 9) are below 10 and draw the bag in its own
                // mode; another's stall does not.
                shared.inventory.drawBag(screenCode < 10);
                drawStallOverlay();
                break;
            case -80:
                // a trade asked for (6800): the map, until the other side answers
                drawWorld();
                break;
            case MEMBER_MENU:
                shared.drawList(shared.listNames);
                shared.drawOptionList(60, 40, shared.menuIndex, shared.menuItems);
                game.drawActionLabels("\u8fd4\u56de", "");
                break;
            case MESSAGE_STATE:
                game.clearScreen();
                game.showText(dialogText, textPage, true);
                game.drawActionLabels("", "\u786e\u5b9a");
                break;
            case 48:
            case -74:
                // the info text and the number input draw over what is there, like the message box
                if (screenCode == -74) {
                    game.clearScreen();
                }
                shared.dialogPanel.render();
                break;
            case 88:
            case 89:
                game.chatScreen.paintMessages();
                if (screenCode == 89) {
                    // the actions on the selected line's sender (ChatScreen.handleMenuKey)
                    shared.drawOptionList(MainGameCanvas.screenWidth / 2 - 20, game.chatScreen.selectedY, shared.menuCursor,
                            game.chatScreen.menuItems);
                    game.drawActionLabels("\u8fd4\u56de", "");
                }
                break;
            case PLAYER_MENU:
                drawWorld();
                shared.drawOptionList(MainGameCanvas.screenWidth / 2 - 20, 10, shared.menuCursor, PLAYER_ACTIONS);
                game.drawActionLabels("\u8fd4\u56de", "");
                break;
            case 91:
                game.chatScreen.paintItemList();
                break;
            case 116:
                game.chatScreen.paintEmojiPicker();
                break;
            case -36:
            case -37:
            case -38:
            case -39:
                if (game.dialogScreen != null) {
                    game.dialogScreen.refreshScreen();
                }
                break;
            case -86:
                game.showText(hintText, textPage, true);
                break;
            case 1:
            case 2:
            case 55:
            case 56:
            case -94:
            case -99:
            case -104:
                game.clearScreen();
                shared.mapPanel.drawMainMenu(false, MapPanel.tabNames);
                break;
            case -87:
                // drawMainMenu draws no sub-menu in this state
                game.clearScreen();
                shared.mapPanel.drawMainMenu(false, MapPanel.tabNames);
                // Placed half a screen across and four text lines down, beside the exit entry.
                shared.drawOptionList(MainGameCanvas.screenWidth / 2, 4 * MainGameCanvas.fontHeight, shared.mapPanel.cursor,
                        EXIT_MENU);
                break;
            case -88:
                game.clearScreen();
                game.showText(caption, textPage, true);
                game.drawActionLabels("\u8fd4\u56de", "\u53d1\u9001");
                break;
            case 32:
                // 帮派相关 / 强制退帮: asked first
                game.clearScreen();
                shared.mapPanel.drawMainMenu(false, MapPanel.tabNames);
                shared.drawConfirm("\u5f3a\u5236\u9000\u51fa" + game.playerData.squadName
                        + "?\u5e2e\u4e3b\u9000\u51fa\u5219\u5e2e\u6d3e\u89e3\u6563.", "\u786e\u5b9a", "\u8fd4\u56de");
                break;
            case 26:
                // listMode 55 is the guild list of 3710; only these lists take the member menu and
                // clear the screen first.
                boolean members = shared.listMode == 55 || shared.listMode == -17;
                if (members) {
                    // the guild, team and ride member lists: fire opens a member's menu, back leaves
                    game.clearScreen();
                }
                shared.drawList(shared.listNames);
                if (shared.listMode == -74) {
                    game.drawActionLabels(shared.dialogPanel.labels[1], shared.dialogPanel.labels[2]);
                } else if (members) {
                    game.drawActionLabels("\u8fd4\u56de", "");
                }
                break;
            case NOTICE_STATE:
                menuScreen.draw();
                break;
            case 90:
                if (game.settings != null) {
                    game.clearScreen();
                    game.settings.draw();
                }
                break;
            default:
                break;
        }
        if (waiting) {
            game.drawBusyIcon(game.hudMarginX, game.hudMarginY);
        }
    }

    /** State 0: the map, the NPCs and objects, the monsters and the player, then the HUD. */
    private void drawWorld() {
        Graphics g = game.graphics;
        Fighter p = game.playerData;
        game.clearScreen();
        int dx = 0;
        // The shake alternates +2 and -2 px each tick until shakeTicks runs out.
        if (shakeTicks > 0) {
            shakeTicks--;
            dx = shakeTicks % 2 == 0 ? 2 : -2;
        }
        g.translate(dx, 0);
        // Auto-walk advances only in the bare map state, not while a panel such as the shop menu
        // is drawn over the map.
        if (p.autoMove && screenCode == 0) {
            p.walkToWaypoint();
        }
        if (p.moveState != 0) {
            p.clearFlags();
            p.updateMovement();
            p.updateState();
        }
        drawTiles(p.cameraX, p.cameraY);
        if (tileGroups != null) {
            tileGroups.drawGroup(game.currentMapId);
        }
        drawLayer(0, p.cameraX, p.cameraY);
        drawLayer(1, p.cameraX, p.cameraY);
        drawObjects(p.cameraX, p.cameraY);
        drawNpcs(p.cameraX, p.cameraY);
        drawUnits();
        // monsters whose feet are above the player's go behind it, the others in front
        if (nearbyTracker != null) {
            // Called once before and once after drawSelf, so the monsters split around the
            // player's figure.
            nearbyTracker.refreshNearby(true);
        }
        drawSelf(p);
        if (nearbyTracker != null) {
            nearbyTracker.refreshNearby(false);
        }
        if (p.playerAnimator != null && p.playerAnimator.busy) {
            p.playerAnimator.render(p.posX, p.posY, false, true);
        }
        drawLayer(2, p.cameraX, p.cameraY);
        // 天气效果显示: 0 = show
        if (snow != null && OptionsMenu.weatherEffect == 0) {
            snow.update();
        }
        // Cleared after each frame's drawing.
        NearbyObjectTracker.clearObjects();
        game.updateFloatTexts();
        // The translation is undone before the flash and the HUD, so those never shake.
        g.translate(-dx, 0);
        // The flash covers the whole world view but is drawn before the HUD, which stays readable.
        if (flashTicks > 0) {
            flashTicks--;
            g.setColor(flashColor);
            g.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        }
        drawStatus(p);
        if (bannerTicks > 0) {
            // a skill's effect above 10 on a monster: the name of effect (= skill) id bannerId across the top
            bannerTicks--;
            game.startScreen.drawHint(Fighter.getNameById((short) bannerId), 0xffd040);
        }
        if (p.isFinished()) {
            game.startScreen.drawHint("\u4f60\u5df2\u88ab\u6253\u5012,\u6309\u786e\u5b9a\u952e\u56de\u57ce\u590d\u6d3b.", 0xff4040);
        }
        game.drawFloatMessages();
        game.drawActionLabels("\u804a\u5929", "\u83dc\u5355");
    }

    /** The visible tiles of tileMap: the low 11 bits index a tile of the map image, in rows of tiles. */
    private void drawTiles(int camX, int camY) {
        Image tiles = game.iconImages[0];
        if (tileMap == null || tiles == null) {
            return;
        }
        // a sheet narrower than a tile is one column
        int perRow = Math.max(1, tiles.getWidth() / tileWidth);
        int c0 = Math.max(0, camX / tileWidth);
        int r0 = Math.max(0, camY / tileHeight);
        // Only the tiles under the screen are drawn, clipped to the map's last row and column.
        int c1 = Math.min(mapColumns - 1, (camX + MainGameCanvas.screenWidth) / tileWidth);
        int r1 = Math.min(mapRows - 1, (camY + MainGameCanvas.screenHeight) / tileHeight);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                // The low 11 bits are the tile image; bits 11-14 mark an animated tile
                // (startScene), so 0x0805 draws tile 5.
                int t = tileMap[r * mapColumns + c] & 0x7ff;
                // The tile's place on the sheet: with 8 tiles per row, tile 13 is cut from (80,
                // 16).
                game.drawSprite(c * tileWidth - camX, r * tileHeight - camY, tileWidth, tileHeight,
                        t % perRow * tileWidth, t / perRow * tileHeight, tiles, 0);
            }
        }
    }

    /** A layer of the map's buildings: {x, y, image} from imageGrid, mirrored where boolGrid says so. */
    private void drawLayer(int layer, int camX, int camY) {
        if (mapData == null || mapData[layer] == null || imageGrid == null) {
            return;
        }
        for (int i = 0; i < mapData[layer].length; i++) {
            short[] e = mapData[layer][i];
            // A layer entry whose image id is past imageGrid is not drawn.
            if (e[2] < imageGrid.length) {
                Image img = imageGrid[e[2]][0];
                game.drawSprite(e[0] - camX, e[1] - camY, img.getWidth(), img.getHeight(), 0, 0, img,
                        boolGrid[layer][i] ? 2 : 0);
            }
        }
    }

    /** The map's objects (objects): animated by objectDrawer over the sheet iconImages[7]. */
    private void drawObjects(int camX, int camY) {
        if (objects == null || objectDrawer == null || game.iconImages[7] == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            ActorData o = objects[i];
            if (o.visible) {
                objectDrawer.drawFrame(o.x - camX, o.y - camY, game.iconImages[7], o.animState, 0);
                objectDrawer.advance(o.animState);
            }
        }
    }

    /** The visible NPC nearest the player within NPC_REACH, or null: the one fire talks to. */
    final ActorData nearestNpc() {
        ActorData best = null;
        // One past the reach, so an NPC exactly NPC_REACH away still counts; ties keep the earlier
        // NPC in npcs.
        int bestDistance = NPC_REACH + 1;
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            // distance takes both x values first, then both y values, not two points.
            int d = distance(npcs[i].x, game.playerData.posX, npcs[i].y, game.playerData.posY);
            if (npcs[i].visible && d < bestDistance) {
                best = npcs[i];
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Fire beside an NPC: asks the server for its script menu (2016 with the NPC's id, ActorData.level). A player
     * chosen with the target key (selectedKey, for one fire), or targeted with no NPC near, gets the player menu.
     */
    private void talkToNpc() {
        Fighter p = game.playerData;
        ActorData npc = nearestNpc();
        // An NPC in reach wins over a targeted player unless the target key chose that player for
        // this fire (selectedKey equals targetKey).
        if ((npc == null || p.selectedKey == p.targetKey) && pickPlayer()) {
            // Cleared so the next fire goes to the NPC again rather than to the same player.
            p.selectedKey = -1;
            return;
        }
        if (npc != null) {
            game.startScreen.sendRequest(npc.id);
            showLoading(true);
        }
    }

    /**
     * Fire with another player as the target (NearbyObjectTracker: its unit id + PLAYER_KEY, players in reach
     * first): it becomes BattleScreen.targetName, its unit flags go in pickValue (isStalling), and the menu of
     * actions on it opens. False when the target is no player.
     */
    private boolean pickPlayer() {
        BattleScreen shared = game.startScreen;
        long key = game.playerData.targetKey;
        // Keys below PLAYER_KEY are monster keys and give no unit; the unit id is looked up as an
        // Integer, which the table matches by value.
        Sprite u = key >= PLAYER_KEY ? (Sprite) units.get(new Integer((int) (key - PLAYER_KEY))) : null;
        if (u == null) {
            return false;
        }
        synchronized (shared.unitX) {
            for (int i = 0; i < shared.unitCount; i++) {
                // No break, so the last matching entry sets pickValue; with no match pickValue
                // keeps its old value.
                if (shared.unitIds[i] == key - PLAYER_KEY) {
                    shared.pickValue = shared.unitFlags[i];
                }
            }
        }
        shared.targetName = u.name;
        shared.targetGuildId = -1;
        shared.menuCursor = 0;
        screenCode = PLAYER_MENU;
        return true;
    }

    /** The NPCs (npcs): animated by npcDrawer over iconImages[1] or npc.mod, named above. */
    private void drawNpcs(int camX, int camY) {
        if (npcs == null || npcDrawer == null) {
            return;
        }
        ActorData near = nearestNpc();
        for (int i = 0; i < npcs.length; i++) {
            ActorData npc = npcs[i];
            if (!npc.visible) {
                continue;
            }
            int x = npc.x - camX;
            int y = npc.y - camY;
            if (game.iconImages[1] != null) {
                npcDrawer.drawFrame(x, y, game.iconImages[1], npc.animState, 0);
            } else if (portraitImages != null) {
                npcDrawer.drawFrameImages(x, y, portraitImages, npc.animState, 0);
            }
            npcDrawer.advance(npc.animState);
            npc.selected = npc == near;
            if (npc.selected) {
                drawPlayerIcon(npc.x + npcDrawer.offsets[2] / 2, npc.y + npcDrawer.offsets[3]);
            }
            game.drawColorText(npc.name, x + npcDrawer.offsets[2] / 2, y - MainGameCanvas.fontHeight,
                    Graphics.HCENTER | Graphics.TOP, 0);
        }
    }

    /**
     * The other players of the nearby-unit table (BattleScreen.readUnits) in the look the server sent (2006):
     * each walks a step a frame towards where the server says it stands, and is named above.
     */
    private void drawUnits() {
        BattleScreen shared = game.startScreen;
        Fighter p = game.playerData;
        synchronized (shared.unitX) {
            for (int i = 0; i < shared.unitCount; i++) {
                SpriteFrame f = findActor(shared.unitIds[i]);
                Sprite u = (Sprite) units.get(new Integer(shared.unitIds[i]));
                // Units whose look (2006) has not arrived have no Sprite yet and are skipped, as
                // are units the flags hide.
                if (f == null || u == null || BattleScreen.isHidden(shared.unitFlags[i])) {
                    continue;
                }
                int dx = shared.unitX[i] - u.posX;
                int dy = shared.unitY[i] - u.posY;
                // A unit not yet shown, or more than 4 tiles (64 px) from the server's position,
                // jumps there instead of walking.
                if (!u.visible || Math.abs(dx) > 4 * tileWidth || Math.abs(dy) > 4 * tileHeight) {
                    u.visible = true;
                    dx = dy = 0;
                    u.posX = shared.unitX[i];
                    u.posY = shared.unitY[i];
                }
                if (dx != 0 || dy != 0) {
                    // The larger axis picks the facing, and a tie goes sideways: right 1, left 3,
                    // down 2, up 0.
                    u.direction = (byte) (Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
                    // At most 4 px per axis per frame; a unit 10 px away arrives in three frames
                    // (4, 4, 2).
                    u.posX += Math.max(-4, Math.min(4, dx));
                    u.posY += Math.max(-4, Math.min(4, dy));
                }
                // min holds last frame's drawn position and max this frame's, so the frame records
                // the step just taken.
                f.minX = f.maxX;
                f.minY = f.maxY;
                f.maxX = u.posX;
                f.maxY = u.posY;
                int action = Fighter.actionFrameId((byte) (dx != 0 || dy != 0 ? 1 : 2), u.direction, f.tags[0]);
                // timers[1] holds the running action; setting it only on a change keeps the
                // animation from restarting every frame.
                if (u.timers[1] != action) {
                    game.actorSprites[f.flags[0]].setState(action, 0, u.timers);
                }
                int x = u.posX - p.cameraX;
                int y = u.posY - p.cameraY;
                game.drawCharacterFull(x, y, f.flags[0], (byte) 0, u.direction, u.timers, frameCounter, f.tags[0],
                        f.flags[0], f.rows[0], f.grid[0], f.mask[0], true, false, f.pairs[0][0], f.pairs[0][1],
                        f.marks[0], false, true, false);
                // the others' names show unless the name option says only the own or none
                if (OptionsMenu.nameDisplay == 0 || OptionsMenu.nameDisplay == 2) {
                    game.drawColorText(u.name, x + Fighter.fighterWidth / 2, y - MainGameCanvas.fontHeight,
                            Graphics.HCENTER | Graphics.TOP, 0);
                }
            }
        }
    }

    /** The player at its map position, walking while it moves, with its equipment and hit effect. */
    private void drawSelf(Fighter p) {
        int stand = Fighter.actionFrameId((byte) (p.moveState != 0 ? 1 : 2), p.frameCounter, p.appearance);
        if (p.timers[1] != stand) {
            game.actorSprites[p.sect].setState(stand, 0, p.timers);
        }
        drawFigure(p.posX - p.cameraX, p.posY - p.cameraY, p.frameCounter, p.timers);
        p.drawEffect();
        // the own name shows unless the name option says only the others' or none
        if (OptionsMenu.nameDisplay == 0 || OptionsMenu.nameDisplay == 1) {
            game.drawColorText(p.name, p.posX - p.cameraX + Fighter.fighterWidth / 2,
                    p.posY - p.cameraY - MainGameCanvas.fontHeight, Graphics.HCENTER | Graphics.TOP, 2);
        }
    }

    /** HUD: level, health (16 of 20) and inner force (24 of 26) at hudBarX, hudBarY. */
    private void drawStatus(Fighter p) {
        int x = game.hudBarX + 2;
        int y = game.hudBarY + 2;
        game.drawSprite(x, y, 10, 7, 95, 0, game.iconImages[5], 0);
        game.drawNumber(x + 11, y, p.getValue((byte) 14), Graphics.LEFT | Graphics.TOP);
        drawProgressBar(x + 30, y, 40, 3, 0, MainGameCanvas.colorPalette[4][0], p.getValue((byte) 20),
                p.getValue((byte) 16), true);
        drawProgressBar(x + 30, y + 5, 40, 3, 0, MainGameCanvas.colorPalette[3][0], p.getValue((byte) 26),
                p.getValue((byte) 24), true);
    }

    public final void onKeyPress(int key) {
        idleTicks = 0;
        BattleScreen shared = game.startScreen;
        switch (screenCode) {
            case 0:
                // While defeated, every key except fire is ignored.
                if (game.playerData.isFinished()) {
                    // defeated: only fire, which takes the player back to be revived
                    if (key == 5) {
                        revive();
                    }
                } else if (key >= 1 && key <= 4) {
                    walk(key);
                } else if (key == 6) {
                    screenCode = 1;
                } else if (key == 7) {
                    game.chatScreen.enter();
                } else if (key == 5) {
                    // fire attacks the targeted monster; with none it talks to the NPC near
                    if (!attack((short) 0)) {
                        talkToNpc();
                    }
                } else if (key == TARGET_KEY) {
                    nextTarget();
                } else {
                    useShortcut(key);
                }
                break;
            case 1:
                shared.mapPanel.handleTabChange(key);
                break;
            case 2:
                openMenuItem(key);
                break;
            case 55:
            case 56:
            case -87:
            case -94:
            case -99:
            case -104:
                shared.mapPanel.handleCommand(screenCode, key);
                // These checks run after handleCommand, against the screenCode it left, so its own
                // state changes come first.
                if (screenCode == -104 && game.settings != null) {
                    // setPage chose the settings page
                    screenCode = 90;
                } else if (screenCode == -87 && key == 5 && shared.mapPanel.cursor == 2) {
                    game.switchScreen(this, game.loginScreen);
                } else if (screenCode == -87 && key == 5 && shared.mapPanel.cursor == 3) {
                    game.exitRequested = true;
                }
                break;
            case 3:
                shared.mapPanel.handleMoveKey(key);
                break;
            case 32:
                // 强制退帮 confirmed: 3707 i32 guild id (the server answers 3702); back to the guild menu
                if (key == 5 || key == 6) {
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        out.writeShort(3707);
                        out.writeInt(game.playerData.guildId);
                        NetworkClient.enqueue(bytes.toByteArray());
                        out.close();
                    } catch (Exception e) {
                    }
                    resetSession();
                } else if (key == 7) {
                    screenCode = 55;
                }
                break;
            case 7:
            case 11:
            case -93:
                if (skillMenu != null) {
                    skillMenu.onKeyPressed(screenCode, key);
                }
                break;
            case 15:
                skillMenu.onNavigate(key);
                break;
            case 80:
                // a skill's description, a page at a time
                if (key == 1 && shared.mapPanel.pageOffset > 0) {
                    shared.mapPanel.pageOffset--;
                } else if (key == 2) {
                    shared.mapPanel.pageOffset++;
                } else if (key == 7) {
                    screenCode = 7;
                }
                break;
            case 13:
                shared.panel.handleKey(key);
                break;
            case 14:
                if (shared.ready) {
                    shared.inventory.handleSlotKey(key);
                } else {
                    shared.inventory.handleOtherEquipKey(key);
                }
                break;
            case -114:
                shared.inventory.handleSlotKey(key);
                break;
            case 30:
                shared.inventory.handleBagGridKey(key);
                break;
            case 33:
                shared.inventory.handleInventoryKey(key);
                break;
            case 45:
                shared.inventory.handleShortcutKey(key);
                break;
            case -45:
                shared.inventory.handleDropConfirm(key);
                break;
            case 114:
                if (key == 1 && shared.mapPanel.pageOffset > 0) {
                    shared.mapPanel.pageOffset--;
                } else if (key == 2) {
                    shared.mapPanel.pageOffset++;
                } else if (key == 5 || key == 7) {
                    // The key returns to whichever state the inventory recorded in pendingAction.
                    screenCode = shared.inventory.pendingAction;
                }
                break;
            case SHOP_MENU_STATE:
                handleShopMenu(key);
                break;
            case 71:
                shared.inventory.handleTabKey(key);
                break;
            case 82:
                shared.inventory.handleBuyCount(key);
                break;
            case 83:
                shared.inventory.handleBuyConfirm(key);
                break;
            case 102:
                shared.inventory.handleBuyMenu(key);
                break;
            case 95:
                shared.inventory.handleSellList(key);
                break;
            case 96:
                shared.inventory.handleNumber(key);
                break;
            case 99:
                shared.inventory.handleSellConfirm(key);
                break;
            case -95:
            case -96:
                shared.inventory.handleWarehouseKey(key);
                break;
            case -97:
                shared.inventory.handleWarehouseMenu(key);
                break;
            case -98:
                shared.inventory.handleWarehouseCount(key);
                break;
            case -76:
            case -77:
            case -78:
                shared.inventory.handleTradeInput(screenCode, key);
                break;
            case 48:
                shared.inventory.handleLotteryDialog(key);
                break;
            case -74:
                shared.dialogPanel.onKey(key);
                break;
            case 26:
                if (key == 1) {
                    shared.moveUp();
                } else if (key == 2) {
                    shared.moveDown();
                } else if (shared.listMode == -74) {
                    shared.dialogPanel.onKey(key);
                } else if ((shared.listMode == 55 || shared.listMode == -17) && key == 5 && shared.listNames.size() > 0) {
                    shared.selectedName = (String) shared.listNames.elementAt(shared.selectedIndex);
                    shared.menuIndex = 0;
                    screenCode = MEMBER_MENU;
                } else if ((shared.listMode == 55 || shared.listMode == -17) && key == 7) {
                    resetSession();
                }
                break;
            case MESSAGE_STATE:
                switch (key) {
                    case 1:
                        // The page never goes below 0.
                        if (--textPage < 0) {
                            textPage = 0;
                        }
                        break;
                    case 2:
                        textPage++;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        textPage = 0;
                        chatMode = 0;
                        // Fire or either soft key closes the box and returns to the state given to
                        // showMessage.
                        screenCode = returnState;
                        break;
                    default:
                        break;
                }
                break;
            case 88:
                game.chatScreen.handleMessageKey(key);
                break;
            case 6:
                shared.inventory.handleStallGridKey(key);
                break;
            case 72:
                shared.inventory.handleCountInput(key);
                break;
            case 8:
                shared.inventory.handlePriceInput(key);
                break;
            case 9:
                shared.inventory.handleStallConfirm(key);
                break;
            case 10:
                shared.inventory.handleStallBrowseKey(key);
                break;
            case 12:
                shared.inventory.handleMenu(key);
                break;
            case 51:
                shared.inventory.handleAmount(key);
                break;
            case 46:
                if (key == 5 || key == 6) {
                    sendStallPurchase();
                } else if (key == 7) {
                    screenCode = 10;
                }
                break;
            case MEMBER_MENU:
                // The cursor wraps at both ends of menuItems.
                if (key == 1 && --shared.menuIndex < 0) {
                    shared.menuIndex = (byte) (shared.menuItems.length - 1);
                } else if (key == 2 && ++shared.menuIndex >= shared.menuItems.length) {
                    shared.menuIndex = 0;
                } else if (key == 5) {
                    shared.mapPanel.handleMenuAction(shared.menuIndex);
                } else if (key == 7) {
                    screenCode = 26;
                }
                break;
            case PLAYER_MENU:
                if (key == 1 && --shared.menuCursor < 0) {
                    shared.menuCursor = (byte) (PLAYER_ACTIONS.length - 1);
                } else if (key == 2 && ++shared.menuCursor >= PLAYER_ACTIONS.length) {
                    shared.menuCursor = 0;
                } else if (key == 5) {
                    // The dispatcher is made on the first action taken.
                    if (shared.actionDispatcher == null) {
                        shared.actionDispatcher = new ActionDispatcher(game);
                    }
                    shared.actionDispatcher.handleAction();
                } else if (key == 7) {
                    resetSession();
                }
                break;
            case 89:
            case 91:
                game.chatScreen.handleMenuKey(key);
                break;
            case 116:
                game.chatScreen.handleInputKey(key);
                break;
            case -36:
            case -37:
            case -38:
            case -39:
                if (game.dialogScreen != null) {
                    game.dialogScreen.handleKey(key);
                }
                break;
            case NOTICE_STATE:
                menuScreen.handleKey(key);
                break;
            case -88:
                // 立刻推荐: the text a page at a time; left soft answers its question (the friend's number, then the
                // SMS), right soft goes back
                if (key == 1 && textPage > 0) {
                    textPage--;
                } else if (key == 2 || key == 5) {
                    textPage++;
                } else if (key == 6) {
                    // A new Form each time; screenCode stays -88 while it shows, which
                    // commandAction checks to find its owner.
                    form = new Form(EXIT_MENU[0]);
                    // At most 11 characters, limited to a phone number.
                    inputField = new TextField("\u597d\u53cb\u624b\u673a\u53f7\u7801:", "", 11, TextField.PHONENUMBER);
                    form.append(inputField);
                    form.addCommand(new Command("\u53d1\u9001", Command.OK, 0));
                    form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
                    form.setCommandListener(this);
                    Display.getDisplay(game.midlet).setCurrent(form);
                } else if (key == 7) {
                    resetSession();
                }
                break;
            case 90:
                if (game.settings != null) {
                    game.settings.handleKey(key);
                }
                break;
            default:
                if (key == 7) {
                    resetSession();
                }
                break;
        }
    }

    /**
     * State 2, on an entry of the main menu: fire on 门派武功 / 奇经八脉 asks for the skill tree / the meridian chart
     * (2011 mode 0 / 1); other keys go to MapPanel (fire sends the entry's 2017). Right or fire on an entry with a
     * sub-menu (the one drawMainMenu shows beside it) opens it: state 56, 55, -99, -104, -94 or -87.
     */
    private void openMenuItem(int key) {
        MapPanel m = game.startScreen.mapPanel;
        Fighter p = game.playerData;
        // Entries are numbered tab * 10 + item, so tab 3, item 2 is entry 32; here item 1 sends
        // mode 0 and item 2 sends mode 1.
        if (key == 5 && m.tabIndex == 0 && (m.itemIndex == 1 || m.itemIndex == 2)) {
            m.sendCode((byte) (m.itemIndex - 1));
            showLoading(true);
            return;
        }
        if (key == 5 && m.tabIndex == 2 && m.itemIndex < 2) {
            // 我要发言 / 聊天记录: the chat's own input form and its log
            if (m.itemIndex == 0) {
                game.chatScreen.openChatInput(null, (byte) 0);
            } else {
                game.chatScreen.enter();
            }
            return;
        }
        if (key == 5) {
            // Set up before handleItemAction sends the entry, so the panel is ready when the bag
            // reply opens it.
            openOwnItems(m.tabIndex * 10 + m.itemIndex);
        }
        m.handleItemAction(key);
        // Only right (4) and fire (5) open a sub-menu.
        if (key != 4 && key != 5) {
            return;
        }
        int entry = m.tabIndex * 10 + m.itemIndex;
        byte sub = 0;
        String[] entries = null;
        // Which of entries 31 and 33 opens depends on the group of 3501: a team gives 56, a ride
        // gives -99.
        if (entry == 31 && p.inGuild && !p.isOfficer) {
            sub = 56;
            entries = MapPanel.memberActions;
        } else if (entry == 32 && p.guildId >= 0) {
            sub = 55;
            entries = MapPanel.guildNames;
        } else if (entry == 33 && p.inGuild && p.isOfficer) {
            sub = -99;
            entries = MOUNT_MENU;
        } else if (entry == 50) {
            sub = -104;
            entries = MapPanel.settingsNames;
        } else if (entry == 51) {
            sub = -94;
            entries = MapPanel.hotbarNames;
        } else if (entry == 54) {
            sub = -87;
            entries = EXIT_MENU;
        }
        if (sub != 0) {
            m.menuEntries = entries;
            m.cursor = 0;
            screenCode = sub;
        }
    }

    /**
     * An arrow key in the world: the player faces that way and walks while the key is down. A double press of the
     * same arrow walks on by itself when the auto-walk option is on (0); the arrows then steer it.
     */
    private void walk(int key) {
        Fighter p = game.playerData;
        long now = System.currentTimeMillis();
        // The same arrow pressed again within 400 ms counts as a double press.
        boolean twice = key == lastArrow && now - lastArrowTime < 400;
        lastArrow = key;
        lastArrowTime = now;
        // Key 1 faces up (0), 2 down (2), 3 left (3), 4 right (1); frameCounter takes the
        // direction as drawSelf's facing.
        p.direction = KEY_DIRECTIONS[key - 1];
        p.frameCounter = p.direction;
        // Once walking on by itself (2), a further arrow only steers it; with auto-walk off
        // (autoWalk not 0) a move is always held (1).
        p.moveState = (byte) (OptionsMenu.autoWalk == 0 && (twice || p.moveState == 2) ? 2 : 1);
    }

    public final void onKeyRelease(int key) {
        Fighter p = game.playerData;
        // A release stops only a held walk in that key's direction; an older arrow released after
        // turning, or auto-walk, keeps moving.
        if (screenCode == 0 && key >= 1 && key <= 4 && p.moveState == 1 && p.direction == KEY_DIRECTIONS[key - 1]) {
            p.moveState = 0;
        }
        if (screenCode == 88 || screenCode == 89) {
            // Any key released in the chat states stops its scrolling.
            game.chatScreen.scrolling = false;
        }
    }

    public final void handlePacket(int id, int flag, DataInputStream in) {
        // Any packet clears the busy icon, even one that does not answer the request that set it.
        waiting = false;
        BattleScreen shared = game.startScreen;
        try {
            switch (id) {
                case 2001: {
                    short[] tiles = tileMap;
                    mapLoader.readGameState(in);
                    // Compared by reference: a new scene arrives only when readGameState puts a
                    // new array in tileMap.
                    if (tileMap != tiles) {
                        startScene();
                    }
                    break;
                }
                case 2007:
                case 2014:
                case 2015:
                case 4202:
                case 6701:
                case 6702:
                case 6703:
                case 6704:
                case 6705:
                case 6706:
                case 6708:
                case 6711:
                case 6712:
                case 6713:
                case 6715:
                case 6781:
                case 6783:
                case 6784: {
                    if (shared.inventory == null) {
                        shared.inventory = new InventoryPanel(game);
                    }
                    // 6783/6784 carry their error text ahead of the body
                    String message = flag == 1 && (id == 6783 || id == 6784) ? in.readUTF() : null;
                    shared.inventory.handlePacket(id, flag, in, message);
                    // a bag reply is the player's own: state 14 shows the own equipment
                    shared.ready = shared.ready || id == 2014 || id == 4202;
                    break;
                }
                case 2004:
                    shared.readUnits(in);
                    askLooks();
                    break;
                case 2006:
                    readLook(in);
                    break;
                case 2008:
                    shared.mapPanel.readHeader(in);
                    break;
                case 1005:
                    // auto-walk (1005 -10): u8 -10, i16 the destination map, i16 this map's exit on the way (-1 there)
                    in.readByte();
                    game.playerData.targetId = in.readShort();
                    game.playerData.waypoint = in.readShort();
                    // A waypoint of -1 turns auto-walk off.
                    game.playerData.autoMove = game.playerData.waypoint >= 0;
                    break;
                case 2010:
                    readNotice(in);
                    break;
                case 2016:
                case 2009:
                    if (shared.dialogPanel.load(in)) {
                        // the recharge menu's offers follow it
                        if (shared.dialogPanel.menuType == 130) {
                            MainGameCanvas.loadGameConfig(in);
                            // then the captcha of the card forms, kept encoded (RechargeMenu.generateCaptcha)
                            game.playerData.captchaSeed = Sprite.encodeValue(in.readInt(), 4);
                        }
                        if (shared.dialogPanel.menuType == SHOP_MENU) {
                            openShopMenu();
                            // Leaves the switch, so the shop menu opens in place of enterCurrent.
                            break;
                        }
                        shared.dialogPanel.enterCurrent();
                    }
                    break;
                case 2011:
                    if (skillMenu == null) {
                        skillMenu = new MartialArtsMenu(game);
                    }
                    // Both images load once, on the first 2011.
                    if (meridianImage == null) {
                        // the meridian chart: half a body (drawn twice, mirrored) and its points, 5x5 by kind
                        meridianImage = Image.createImage("/img/meridian.png");
                        pointImage = Image.createImage("/img/point.png");
                    }
                    skillMenu.readState(in);
                    break;
                case 1015:
                    readAttributes(in);
                    break;
                case 4207:
                case 8103:
                    // a training or a recharge refused: why
                    showMessage(in.readUTF(), (byte) 0);
                    break;
                case 2002:
                    readMonsterHit(in);
                    break;
                case 2005:
                    readValues(in);
                    break;
                case 2013:
                    readModule(in);
                    break;
                case 2030:
                    readMonsters(in);
                    break;
                case 2031:
                    readAttackResult(in);
                    break;
                case 2032:
                    game.applyRewards(in);
                    break;
                case 3001: {
                    // u8 chat type, UTF line "[tag]name[title]:text": shown on the type's tab in its colour
                    byte type = in.readByte();
                    // A type outside CHAT_TABS' 20 entries, negative included, throws; the catch
                    // below drops the line.
                    game.chatScreen.addMessage(CHAT_TABS[type], in.readUTF(), type, (byte) -1, (short) -1, (byte) 0);
                    break;
                }
                case 2019:
                    if (shared.friendView == null) {
                        shared.friendView = new FriendViewScreen(game);
                    }
                    shared.friendView.readPlayer(in);
                    break;
                case 3501: {
                    // u8 0 team / 1 riding together, u8 n x UTF its members (none: it ended). One group shows in the
                    // 社会 menu: inGuild while in it, isOfficer when it is a ride (MapPanel's 队伍成员 / 骑乘相关)
                    byte kind = in.readByte();
                    // Unsigned, so a count of up to 255 names.
                    String[] names = new String[in.readUnsignedByte()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = in.readUTF();
                    }
                    Fighter p = game.playerData;
                    // An empty list means the group has ended.
                    p.inGuild = names.length > 0;
                    p.isOfficer = p.inGuild && kind == 1;
                    // A ride's list leaves inTeam as it was.
                    if (kind == 0) {
                        p.inTeam = p.inGuild;
                    }
                    shared.memberNames = names;
                    break;
                }
                case 3702:
                    // i32 guild id (-1 none), u8 job (13 leader), UTF guild name
                    game.playerData.guildId = in.readInt();
                    game.playerData.jobCode = in.readByte();
                    game.playerData.squadName = in.readUTF();
                    game.playerData.isLeader = game.playerData.jobCode == 13;
                    break;
                case 3710: {
                    // u8 n x UTF: the guild's members, listed (state 26); fire on one opens BattleScreen.menuItems
                    String[] names = new String[in.readUnsignedByte()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = in.readUTF();
                    }
                    // The old list is cleared before the members are added.
                    shared.clearList();
                    shared.listMode = 55;
                    for (int i = 0; i < names.length; i++) {
                        shared.listNames.addElement(names[i]);
                    }
                    screenCode = 26;
                    break;
                }
                case 6800:
                    // u8 0, i32 trade id, UTF the other side, i32 own coins: the trade opens; u8 1, UTF text: refused
                    if (in.readByte() == 0) {
                        if (shared.inventory == null) {
                            shared.inventory = new InventoryPanel(game);
                        }
                        shared.inventory.clearTrade();
                        // The trade id is kept in game.selectedSlot.
                        game.selectedSlot = in.readInt();
                        shared.targetName = in.readUTF();
                        game.playerData.setValue((byte) 0, in.readInt());
                        shared.inventory.openTrade();
                    } else {
                        showMessage(in.readUTF(), (byte) 0);
                    }
                    break;
                case 6803:
                    readTradeLock(in);
                    break;
                case 6804: {
                    // u8 0 done / 1 waiting for the other, UTF text, i32 own coins
                    boolean done = in.readByte() == 0;
                    String message = in.readUTF();
                    game.playerData.setValue((byte) 0, in.readInt());
                    if (done) {
                        shared.inventory.clearTrade();
                    }
                    // A finished trade returns to the map (0); one still waiting returns to the
                    // trade screen (-76).
                    showMessage(message, done ? 0 : (byte) -76);
                    break;
                }
                case 6802:
                    // UTF text: the trade ended, nothing changed hands
                    shared.inventory.clearTrade();
                    showMessage(in.readUTF(), (byte) 0);
                    break;
                case 6782: {
                    // u8 0 bought / 1 refused, UTF text, i32 own coins
                    boolean bought = in.readByte() == 0;
                    String message = in.readUTF();
                    game.playerData.setValue((byte) 0, in.readInt());
                    if (bought) {
                        shared.inventory.clearItems();
                    }
                    // A refused purchase returns to browsing the stall (10).
                    showMessage(message, bought ? 0 : (byte) 10);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 物品/背包行囊 (2017 action 10) and 人物/装备信息 (3) are answered by the bag (2014): the panel opens in the bag
     * (mode 0, state 30) or the own equipment (mode 2, state 14).
     */
    private void openOwnItems(int action) {
        if (action != 10 && action != 3 && action != 11) {
            return;
        }
        BattleScreen shared = game.startScreen;
        if (shared.inventory == null) {
            shared.inventory = new InventoryPanel(game);
        }
        InventoryPanel inv = shared.inventory;
        // Action 3 opens the equipment (mode 2), 11 mode 1, and 10 the bag (mode 0).
        inv.mode = (byte) (action == 3 ? 2 : action == 11 ? 1 : 0);
        // Every opening starts at stage 0 with the first slot focused and the equipment tab off.
        inv.stage = 0;
        inv.canTrade = true;
        inv.focusIndex = 0;
        inv.equipTab = false;
        inv.pendingFlag = false;
        shared.ready = true;
        showLoading(true);
    }

    /** The own equipment: the worn items, or the fashion in the fashion tab. */
    private void drawOwnEquipment() {
        Sprite p = game.playerData;
        InventoryPanel inv = game.startScreen.inventory;
        if (inv.equipTab) {
            inv.drawEquipment(p.fashionIds, p.fashionFlags, null, null, true);
        } else {
            inv.drawEquipment(p.equipIds, p.equipFlags, p.equipSellTypes, p.equipCategories, true);
        }
    }

    /** Over a stall's goods: the count or price input, the question before setting out or buying, the buy menu. */
    private void drawStallOverlay() {
        BattleScreen shared = game.startScreen;
        switch (screenCode) {
            case 72:
            case 8:
            case 51:
                shared.inventory.drawNumberInput();
                game.drawActionLabels("\u8fd4\u56de", "\u786e\u5b9a");
                break;
            case 9:
                shared.drawConfirm("\u6446\u644a\u51fa\u552e\u6240\u9009\u7269\u54c1?", "\u786e\u5b9a", "\u8fd4\u56de");
                break;
            case 12:
                shared.drawOptionList(100, 40, shared.menuIndex, shared.menuOptions);
                game.drawActionLabels("\u8fd4\u56de", "");
                break;
            case 46:
                shared.drawConfirm("\u8d2d\u4e70\u6240\u9009\u7269\u54c1,\u5171" + shared.inventory.totalSellValue()
                        + "\u94dc\u94b1?", "\u786e\u5b9a", "\u8fd4\u56de");
                break;
            default:
                break;
        }
    }

    /**
     * State 46, the checkout at another's stall: 6782 i32 the owner's id (InventoryPanel.stallOwnerId), u8 n,
     * n x {i32 item, u8 count, u8 0 coins / 1 gold}; the reply (6782) says what was bought.
     */
    private void sendStallPurchase() {
        InventoryPanel inv = game.startScreen.inventory;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(6782);
            out.writeInt(inv.stallOwnerId);
            // The server reads this many entries, so it has to equal the number the loop writes.
            out.writeByte(inv.selectedCount);
            for (int i = 0; i < inv.gridItemIds.length; i++) {
                int n = Sprite.decodeValue(inv.slotLevels[i], 2);
                // Only slots with an item and a decoded count above 0 are written.
                if (inv.gridItemIds[i] >= 0 && n > 0) {
                    out.writeInt(inv.gridItemIds[i]);
                    out.writeByte(n);
                    out.writeByte(inv.selected[i] ? 1 : 0);
                }
            }
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        showLoading(true);
    }

    /** What the bag's states draw over the grid: the item's menu, the hotkeys, a question, a number. */
    private void drawBagOverlay() {
        BattleScreen shared = game.startScreen;
        switch (screenCode) {
            case 33:
            case 45:
            case -97:
                shared.drawOptionList(100, 40, shared.menuIndex, optionLabels);
                game.drawActionLabels("\u8fd4\u56de", "");
                break;
            case -45:
                shared.drawConfirm("\u786e\u5b9a\u4e22\u5f03?", "\u786e\u5b9a", "\u8fd4\u56de");
                break;
            case 96:
            case -98:
                shared.inventory.drawNumberInput();
                game.drawActionLabels("\u8fd4\u56de", "\u786e\u5b9a");
                break;
            case 99:
                shared.drawConfirm("\u5356\u51fa\u6240\u9009\u7269\u54c1,\u5f97" + shared.inventory.totalSellValue()
                        + "\u94dc\u94b1?", "\u786e\u5b9a", "\u8fd4\u56de");
                break;
            default:
                break;
        }
    }

    /** Opens the shop's menu (state 94): 买入物品, 卖出物品, 修理装备, 快售白装, 区域传送. */
    private void openShopMenu() {
        optionLabels = MapPanel.shopNames;
        game.startScreen.menuIndex = 0;
        game.startScreen.menuDepth = 0;
        screenCode = SHOP_MENU_STATE;
    }

    /**
     * Buy: the goods (6701); sell: the bag with the prices (2014 mode 6); repair: the equipment in repair stage;
     * quick sale: the bag with the prices, its plain equipment chosen; region teleport: the region menu (2016 121).
     */
    private void handleShopMenu(int key) {
        BattleScreen shared = game.startScreen;
        switch (key) {
            case 1:
                if (--shared.menuIndex < 0) {
                    shared.menuIndex = (byte) (optionLabels.length - 1);
                }
                break;
            case 2:
                if (++shared.menuIndex >= optionLabels.length) {
                    shared.menuIndex = 0;
                }
                break;
            case 5: {
                if (shared.inventory == null) {
                    shared.inventory = new InventoryPanel(game);
                }
                InventoryPanel inv = shared.inventory;
                if (shared.menuIndex == 0) {
                    // the number to buy is capped by the bag's stack (InventoryPanel.bagCountOf): the bag first
                    if (inv.slotItemIds == null) {
                        inv.mode = 0;
                        inv.requestBag((byte) 0);
                    }
                    inv.requestShop((byte) 0, false);
                } else if (shared.menuIndex == 1 || shared.menuIndex == 3) {
                    // Sell and quick sale both ask for the bag with prices; quickSell is set only
                    // for quick sale (entry 3).
                    inv.mode = 6;
                    inv.quickSell = shared.menuIndex == 3;
                    inv.requestBag((byte) 6);
                    showLoading(true);
                } else if (shared.menuIndex == 2) {
                    openOwnItems(3);
                    // Set after openOwnItems, which resets stage to 0.
                    inv.stage = 1;
                    inv.requestBag((byte) 2);
                } else if (shared.menuIndex == 4) {
                    shared.sendRequest(121);
                    // Back to the map with the busy icon until the region menu arrives.
                    setResultState(true);
                }
                break;
            }
            case 7:
                resetSession();
                break;
            default:
                break;
        }
    }

    /** TextBox / Form commands go to the panel that opened them. */
    public final void commandAction(Command command, Displayable displayable) {
        if (screenCode == -88) {
            // the referral's number form: the code by SMS, which fails where the phone cannot send one
            Display.getDisplay(game.midlet).setCurrent(game);
            if (command.getCommandType() == Command.OK) {
                showMessage(RechargeMenu.sendSms(inputField.getString().trim(),
                        "\u5251\u4fa0OL\u597d\u53cb\u63a8\u8350\u7801:" + game.playerData.referralCode)
                        ? "\u63a8\u8350\u77ed\u4fe1\u5df2\u53d1\u9001." : "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25,\u8bf7\u6309\u63d0\u793a\u8ba9\u597d\u53cb\u5230\u5b98\u7f51\u4e0b\u8f7d\u5e76\u586b\u5165\u63a8\u8350\u7801.", (byte) 0);
            }
            return;
        }
        // States -36 to -86 go to dialogScreen; -74, the number input, always goes to dialogPanel.
        if (game.dialogScreen != null && screenCode <= -36 && screenCode >= -86 && screenCode != -74) {
            game.dialogScreen.commandAction(command, displayable);
        } else if (screenCode != -74 && game.characterForm != null) {
            game.characterForm.commandAction(command, displayable);
        } else {
            game.startScreen.dialogPanel.commandAction(command, displayable);
        }
    }

    // ---- messages and panel state ----

    /** Shows text in the message box; a key takes the screen back to returnState. */
    public final void showMessage(String message, byte returnState) {
        this.dialogText = message;
        this.returnState = returnState;
        // chatMode is reset so the box's keys are not taken as chat.
        this.chatMode = 0;
        textPage = 0;
        screenCode = MESSAGE_STATE;
    }

    /**
     * 2010 server notice (MenuScreen): u8 noticeStyle, u8 backMode (0: back closes, 1: back answers 2010), u8 noticeId,
     * u8 sendOnClose, i8 noticeFace (face, -1 none), UTF text, UTF back label, u8 n options x {UTF label,
     * u8 action (0 close, 2 go to map, 3 open URL, 4 send 2017 value, 5 menu 147), i32 optionMapIds (map),
     * i16 optionSequenceNos, UTF optionUrls (URL), i32 optionValues (2017 value)}.
     */
    final void readNotice(DataInputStream in) throws java.io.IOException {
        noticeStyle = in.readByte();
        backMode = in.readByte();
        noticeId = in.readByte();
        sendOnClose = in.readBoolean();
        noticeFace = in.readByte();
        noticeBody = in.readUTF();
        leftActionLabel = in.readUTF();
        // Unsigned, so up to 255 options.
        int n = in.readUnsignedByte();
        noticeOptions = new String[n];
        optionActions = new byte[n];
        optionMapIds = new int[n];
        optionSequenceNos = new short[n];
        optionUrls = new String[n];
        optionValues = new int[n];
        for (int i = 0; i < n; i++) {
            noticeOptions[i] = in.readUTF();
            optionActions[i] = in.readByte();
            optionMapIds[i] = in.readInt();
            optionSequenceNos[i] = in.readShort();
            optionUrls[i] = in.readUTF();
            optionValues[i] = in.readInt();
        }
        // a fresh MenuScreen: its wrapped lines, cursor and option list belong to the last notice
        menuScreen = new MenuScreen(game);
        textPage = 0;
        screenCode = NOTICE_STATE;
    }

    /** A notice line over the map (bonus changes, low frame rate). */
    public final void showNotice(String message, boolean urgent) {
        noticeText = message;
        // Otherwise the text is only stored in noticeText; showMessage returns to the state on
        // show now.
        if (urgent || screenCode == 0) {
            showMessage(message, screenCode);
        }
    }

    /** Closes the panel on show and goes back to the map. */
    public final void resetSession() {
        textPage = 0;
        chatMode = 0;
        sendOnClose = false;
        // menuMode is reset along with the panel state, so the map takes the keys again.
        game.menuMode = 0;
        screenCode = 0;
    }

    public final void closeMenu() {
        // Dropping settings means state 90 draws nothing until it is set again.
        game.settings = null;
        resetSession();
    }

    /** Marks a request as sent: the busy icon shows until a reply arrives. */
    public final void showLoading(boolean on) {
        waiting = on;
    }

    /** A request went out from a panel: back to the map, waiting for its result. */
    public final void setResultState(boolean wait) {
        resetSession();
        showLoading(wait);
    }

    /** An equip request went out: its reply (4202) returns to this screen. */
    public final void awaitEquip() {
        // The state on show is kept so the 4202 reply can return to it.
        prevScreen = screenCode;
        showLoading(true);
    }

    public final void setFlag(byte index, boolean value) {
        flags[index] = value;
    }

    public final boolean hasAttributeBonus(byte attrType) {
        return flags[attrType];
    }

    public final void clearPopup() {
        noticeText = null;
    }

    public final void clearSelection() {
        game.playerData.targetKey = -1;
    }

    /** MapPanel's 退队 / 解除共骑: leaves the team, or the ride (isOfficer): 3501 u8 0 team / 1 ride, u8 2 leave, UTF "". */
    public final void leaveGroup() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(3501);
            out.writeByte(game.playerData.isOfficer ? 1 : 0);
            out.writeByte(2);
            out.writeUTF("");
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /** Starts the map transfer (state 5) at the given step: asks for the scene of map pageIndex (2001 enter). */
    public final void changeState(int step) {
        dataStage = (byte) step;
        if (screenCode == 5) {
            // The map asked for becomes current before the enter goes out.
            game.currentMapId = pageIndex;
            game.sendAction((byte) 1, (byte) 0, true);
        }
    }

    /**
     * A new scene was read: its weather, and its animated tiles (a type in bits 11-14 of the tile word), which
     * TileGroupRenderer draws as the group of this map.
     */
    private void startScene() {
        // weather / 10 is the mode and 0 means none, so weather 0 to 9 drops the effect.
        if (weather / 10 == 0) {
            snow = null;
        } else {
            if (snow == null) {
                snow = new SnowEffect(game);
            }
            snow.setMode(weather);
        }
        if (tileGroups == null) {
            tileGroups = new TileGroupRenderer(game);
        }
        Vector animated = new Vector();
        for (int i = 0; i < tileMap.length; i++) {
            // Bits 11-14 of the tile word mark an animated tile.
            if ((tileMap[i] & 0x7800) != 0) {
                // The tile's position is kept, not its image; mapRows and mapColumns are bytes, so
                // an index is at most 127 * 127 - 1 = 16128 and fits a short.
                animated.addElement(new Short((short) i));
            }
        }
        // -1 when the scene has no animated tiles.
        tileGroups.activeGroup = -1;
        if (animated.size() > 0) {
            short[] tiles = new short[animated.size()];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = ((Short) animated.elementAt(i)).shortValue();
            }
            // One group only, keyed by the current map, replacing the previous scene's.
            TileGroupRenderer.groupKeys = new int[] {game.currentMapId};
            TileGroupRenderer.groupTiles = new short[][] {tiles};
            tileGroups.activeGroup = 0;
        }
    }

    /** Whether the map's tile sprites are bundled or saved in JX2MAPMOD, from where MapLoader loads them. */
    public final boolean canUse(int mapId) {
        // Negative ids are never usable.
        if (mapId < 0) {
            return false;
        }
        if (game.hasBundledMapModule(mapId)) {
            return true;
        }
        for (byte i = 0; i < game.extraKeyCount; i++) {
            // Only the first extraKeyCount saved keys are compared with the map's image id.
            if (game.mapTable[mapId][0] == game.extraKeys[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The map's module (its building sprites) is not cached: the enter asked the server for it (2001's first
     * "send me" flag), and readModule saves what comes in JX2MAPMOD.
     */
    public final void saveState() {
        dataStage = 1;
    }

    /**
     * Reply 2013, the map's module asked for: i32 length, the module (MainGameCanvas.readSprites). While saveState
     * awaits it, it is drawn and kept in JX2MAPMOD under the map's image id, from where the next entry loads it.
     */
    private void readModule(DataInputStream in) throws java.io.IOException {
        // The module is read in full even when not awaited, so the stream stays aligned, and is
        // then dropped.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (dataStage != 1) {
            return;
        }
        // Set before parsing, so a second 2013 for the same request is dropped.
        dataStage = 2;
        mapLoader.readSecModData(new DataInputStream(new java.io.ByteArrayInputStream(data)));
        int slot = MainGameCanvas.saveModData(data);
        // Recorded only when saveModData returns a slot above 0; the map's image id is kept at
        // that slot and saved with the options.
        if (slot > 0) {
            ++game.extraKeyCount;
            game.extraKeys[slot] = (byte) game.mapTable[game.currentMapId][0];
            game.saveOptions();
        }
    }

    /** 2006 look: i32 id, for each player of the unit table not seen before (its frame waits empty until the reply). */
    private void askLooks() {
        BattleScreen shared = game.startScreen;
        for (int i = 0; i < shared.unitCount; i++) {
            // The frame is added before the request goes out, so a following 2004 does not ask for
            // the same id again.
            if (findActor(shared.unitIds[i]) != null) {
                continue;
            }
            SpriteFrame f = new SpriteFrame();
            f.ids = new int[] {shared.unitIds[i]};
            actorGroups.addElement(f);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeShort(2006);
                out.writeInt(shared.unitIds[i]);
                NetworkClient.enqueue(bytes.toByteArray());
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reply 2006: i32 id, UTF nickname, u8 sect, u8 gender, u8 hair, u8 colour (as the player's own in 1026).
     * The frame holds what drawCharacterFull takes: sect (flags), gender (tags), equipment, body and head
     * colours (pairs), hair (marks).
     */
    private void readLook(DataInputStream in) throws java.io.IOException {
        int id = in.readInt();
        Sprite u = new Sprite(game);
        u.name = in.readUTF();
        u.direction = 2;
        SpriteFrame f = findActor(id);
        // A look for an id never asked for still gets a frame.
        if (f == null) {
            f = new SpriteFrame();
            f.ids = new int[] {id};
            actorGroups.addElement(f);
        }
        f.flags = new byte[] {in.readByte()};
        f.tags = new byte[] {in.readByte()};
        f.marks = new byte[] {in.readByte()};
        byte colour = in.readByte();
        // colour indexes levelGradient for the body and head colours.
        f.pairs = new int[][] {{MainGameCanvas.levelGradient[colour][0], MainGameCanvas.levelGradient[colour][1]}};
        // The equipment arrays start at zero, so other players are drawn without equipment.
        f.grid = new byte[1][9];
        f.mask = new byte[1][9];
        f.rows = new int[1][9];
        units.put(new Integer(id), u);
    }

    /**
     * Reply 1015 (人物属性, and the answer to the points sent): i16 free points, i16 level, then what
     * AttributePointsPanel.setup shows of the player; opens the panel (state 13).
     */
    private void readAttributes(DataInputStream in) throws java.io.IOException {
        Fighter p = game.playerData;
        // Key 36 is the free points and key 14 the level, which drawStatus also reads.
        p.setValue((byte) 36, in.readShort());
        p.setValue((byte) 14, in.readShort());
        String guild = in.readUTF();
        String name = in.readUTF();
        String title = in.readUTF();
        byte sect = in.readByte();
        byte gender = in.readByte();
        int level = in.readInt();
        int coins = in.readInt();
        int power0 = in.readInt();
        int power1 = in.readInt();
        int[][] ranges = new int[4][2];
        for (int i = 0; i < 4; i++) {
            ranges[i][0] = in.readInt();
            ranges[i][1] = in.readInt();
        }
        int[] extras = new int[4];
        for (int i = 0; i < 4; i++) {
            extras[i] = in.readInt();
        }
        int health = in.readInt();
        int healthMax = in.readInt();
        int inner = in.readInt();
        int innerMax = in.readInt();
        String remark = in.readUTF();
        int bodyColour = in.readInt();
        int headColour = in.readInt();
        byte hair = in.readByte();
        int[] crystals = new int[5];
        for (int i = 0; i < 5; i++) {
            crystals[i] = in.readInt();
        }
        int intimacy = in.readInt();
        String partner = in.readUTF();
        int bondLevel = in.readInt();
        byte relation = in.readByte();
        int bondBonus = in.readInt();
        if (game.startScreen.panel == null) {
            game.startScreen.panel = new AttributePointsPanel(game);
        }
        game.startScreen.panel.setup(true, name, level, sect, guild, gender, coins, power0, power1, ranges, extras,
                health, inner, healthMax, innerMax, remark, bodyColour, headColour, hair, title, crystals, intimacy, partner,
                bondLevel, relation, bondBonus);
    }

    public final SpriteFrame findActor(int objectId) {
        for (int i = 0; i < actorGroups.size(); i++) {
            SpriteFrame f = (SpriteFrame) actorGroups.elementAt(i);
            for (int j = 0; j < f.ids.length; j++) {
                if (f.ids[j] == objectId) {
                    return f;
                }
            }
        }
        return null;
    }

    // ---- screen effects ----

    public final void startShake(int ticks) {
        shakeTicks = ticks;
    }

    public final void startFlash(int ticks, int color) {
        flashTicks = ticks;
        flashColor = color;
    }

    public final void startBanner(int id) {
        bannerId = id;
        // The banner shows for 20 frames.
        bannerTicks = 20;
    }

    /** A monster's heavy blow has landed: the player's values are fetched again (BattleScreen.poll, 2005). */
    public final void applyPendingStats() {
        game.playerData.needsSync = true;
    }

    // ---- drawing helpers ----

    public final void drawProgressBar(int x, int y, int w, int h, int backColor, int fillColor, int max, int value,
            boolean border) {
        Graphics g = game.graphics;
        g.setColor(backColor);
        g.fillRect(x, y, w, h);
        // The fill is w * value / max, clamped to 0..w: w 40, max 200, value 50 gives 10 px; max 0
        // gives an empty bar.
        int fill = max > 0 ? Math.min(w, w * Math.max(0, value) / max) : 0;
        g.setColor(fillColor);
        g.fillRect(x, y, fill, h);
        if (border) {
            g.setColor(0);
            // The border is drawn 1 px outside the bar.
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }

    /** The player's own figure, standing, in a panel. */
    public final void drawPortrait(int x, int y) {
        drawFigure(x, y, (byte) 2, portraitAction);
    }

    /** The player's figure with its equipment, facing that way, in the animation state given. */
    private void drawFigure(int x, int y, byte facing, int[] state) {
        Fighter p = game.playerData;
        game.drawCharacter(x, y, ((Sprite) p).sect, (byte) 0, facing, state, frameCounter, p.appearance,
                ((Sprite) p).sect, p.equipStats, p.equipGems, p.equipLevels, true, portraitExtraAction, false, p.bodyStyle,
                p.headStyle, p.weaponStyle);
    }

    /** An item icon in a 17-pixel grid cell. */
    public final void drawItem(int x, int y, int id, byte icon, byte sellType, byte category) {
        if (id < 0 || icon < 0) {
            return;
        }
        // Icons are 12 px wide, side by side in iconImages[8]; icon 3 is cut from x 36.
        game.drawSprite(x, y, 12, 12, 12 * icon, 0, game.iconImages[8], 0);
    }

    public final void drawMark(int x, int y) {
        Image mark = game.iconImages[35];
        game.graphics.drawImage(mark, x - game.playerData.cameraX, y - game.playerData.cameraY,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void drawPlayerIcon(int x, int y) {
        game.drawPointerIcon(x - game.playerData.cameraX - 5, y - game.playerData.cameraY - 9, 2);
    }

    public static int distance(int x1, int x2, int y1, int y2) {
        // Both x values come first, then both y values.
        return MainGameCanvas.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /** Index in tileMap of the tile under the map point (x, y). */
    public final int tileIndex(int x, int y) {
        // With 20 columns, the point (40, 35) lies on tile 2 * 20 + 2 = 42.
        return y / tileHeight * mapColumns + x / tileWidth;
    }

    /** Kind of an item from its id: 0 is equipment. */
    public static byte typeOf(int id) {
        // The kind is the id's ten-thousands: 30012 is kind 3.
        return id < 0 ? (byte) -1 : (byte) (id / 10000);
    }

    /** Item types that can only be destroyed, never dropped. */
    public static boolean isSpecialType(byte type) {
        return type == 3;
    }

    // ---- senders ----

    /** Uses an item (4202), with the chat input's text when withText; the reply returns to returnState. */
    public final void sendAction(int itemId, byte count, byte itemKind, byte returnState, boolean withText) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(4202);
            out.writeInt(itemId);
            out.writeByte(count);
            out.writeByte(itemKind);
            // The text goes only when withText is set and an input field exists; otherwise an
            // empty string is sent.
            out.writeUTF(withText && inputField != null ? inputField.getString().trim() : "");
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        // prevScreen tells the 4202 reply which state to return to.
        prevScreen = returnState;
        showLoading(true);
    }

    /** Asks the server for a player's card by name. */
    public final void viewPlayer(String name) {
        if (game.startScreen.friendView == null) {
            game.startScreen.friendView = new FriendViewScreen(game);
        }
        // The previous returnScreenId is passed on, so "back" keeps the state the last view
        // returned to.
        game.startScreen.friendView.showPlayer(name, game.startScreen.friendView.returnScreenId);
    }

    /**
     * 6803: u8 0: the own offer is locked; u8 1: the other side locked its offer, u8 n x {u8 type (0 item, 1 coins,
     * 2 gold), i32 id, UTF name, UTF desc, u8 quality, u8 icon, u8 sell type, u8 category, i16 count, i32 amount};
     * u8 2, UTF text: the lock was refused.
     */
    private void readTradeLock(DataInputStream in) throws java.io.IOException {
        InventoryPanel trade = game.startScreen.inventory;
        byte kind = in.readByte();
        if (kind == 2) {
            showMessage(in.readUTF(), (byte) -76);
            return;
        }
        if (kind == 0) {
            // inBattle is set when the own offer is locked.
            game.inBattle = true;
            trade.activeOptions = trade.confirmOptions;
            screenCode = -76;
            return;
        }
        // A signed byte; the offer arrays must hold this many entries.
        trade.tradeCount = in.readByte();
        for (int i = 0; i < trade.tradeCount; i++) {
            trade.offerLevels[i] = in.readByte();
            trade.offerValues[i] = in.readInt();
            trade.offerNames[i] = in.readUTF();
            trade.offerDescs[i] = in.readUTF();
            trade.offerTypes[i] = in.readByte();
            trade.offerStates[i] = in.readByte();
            trade.offerFlags[i] = in.readByte();
            trade.offerLocks[i] = in.readByte();
            trade.offerPrices[i] = in.readShort();
            trade.offerCounts[i] = in.readInt();
        }
    }

    /** Adds a player to the friend list. */
    public static void sendName(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(3002);
            out.writeUTF(name);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /** Sends the chat channels the player receives (OptionsMenu). */
    public static void sendStatus() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(1016);
            out.writeByte(OptionsMenu.worldMsgScroll);
            out.writeByte(OptionsMenu.privateMsgScroll);
            out.writeByte(OptionsMenu.teamMsgScroll);
            out.writeByte(OptionsMenu.guildMsgScroll);
            out.writeByte(OptionsMenu.sectMsgScroll);
            out.writeByte(OptionsMenu.systemMsgScroll);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    /** MenuScreen: the back key of a level-1 dialog answers the server. */
    public final void sendNoticeBack() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2010);
            out.writeByte(noticeId);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        resetSession();
    }

    /** A monster reports what it did to the player. */
    public final void sendActionReport(byte type, int value, int x, int y, long key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2002);
            out.writeByte(type);
            out.writeInt(value);
            out.writeInt(x);
            out.writeInt(y);
            out.writeLong(key);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    // ---- fighting ----

    /** When each skill was last used (ms), for its cooldown (Fighter.getCooldown, in half seconds). */
    private long[] skillUsed = new long[Fighter.SKILL_COUNT];

    /** The monster on show with this key (Monster.elapsed), not dead, or null. */
    final Monster findMonster(long key) {
        Monster[] pool = NearbyObjectTracker.objects;
        for (int i = 0; pool != null && i < pool.length; i++) {
            if (pool[i].visible && !pool[i].dead && pool[i].key == key) {
                return pool[i];
            }
        }
        return null;
    }

    /**
     * 2031 attack: i64 target (Fighter.targetKey), i16 skill (0 the plain attack of fire); the player turns to the
     * target. False when no monster is targeted; a skill still cooling down is not sent.
     */
    private boolean attack(short skill) {
        Fighter p = game.playerData;
        Monster m = findMonster(p.targetKey);
        if (m == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Cooldowns are in half seconds, so a cooldown of 3 blocks the skill for 1500 ms; true is
        // still returned so fire does not fall through to talking.
        if (now - skillUsed[skill] < Fighter.getCooldown(skill) * 500L) {
            return true;
        }
        skillUsed[skill] = now;
        // The facing follows the line from the player's foot centre to the monster's, with the
        // larger axis deciding.
        int dx = m.posX + m.width / 2 - p.posX - Fighter.fighterWidth / 2;
        int dy = m.posY + m.height - p.posY - Fighter.fighterHeight;
        p.direction = (byte) (Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
        p.frameCounter = p.direction;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2031);
            out.writeLong(p.targetKey);
            out.writeShort(skill);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        return true;
    }

    /** The target key: the next of NearbyObjectTracker's candidates in range after the current target, now chosen (selectedKey). */
    private void nextTarget() {
        Fighter p = game.playerData;
        Vector candidates = nearbyTracker == null ? new Vector() : nearbyTracker.candidates;
        Object[] list;
        synchronized (candidates) {
            // The candidates are copied under the lock and then walked without holding it.
            list = new Object[candidates.size()];
            candidates.copyInto(list);
        }
        if (list.length == 0) {
            return;
        }
        int at = -1;
        for (int i = 0; i < list.length; i++) {
            // The last match wins; with no match the search starts from the first candidate.
            if (((Sprite) list[i]).key == p.targetKey) {
                at = i;
            }
        }
        // Wraps from the last candidate back to the first.
        p.followIndex = (at + 1) % list.length;
        p.targetKey = ((Sprite) list[p.followIndex]).key;
        p.selectedKey = p.targetKey;
    }

    /**
     * A shortcut key: 1-8 the shortcut bar's keys on the page shown (slotBindings), 0, * and # the hotkeys
     * (hotkeySlots); a skill (type 0) is used on the target, an item (type 1) is used.
     */
    private void useShortcut(int key) {
        Fighter p = game.playerData;
        int[] slot = null;
        if (key >= '1' && key <= '8') {
            // The character 1 is index skillPage, 8 is skillPage + 7.
            slot = p.slotBindings[game.skillPage + key - '1'];
        } else if (key == '0' || key == '*' || key == '#') {
            // 0 is hotkey 0, * is 1 and # is 2.
            slot = p.hotkeySlots[key == '0' ? 0 : key == '*' ? 1 : 2];
        }
        // A slot whose id is negative is empty.
        if (slot == null || slot[0] < 0) {
            return;
        }
        if (slot[1] == 0) {
            attack((short) slot[0]);
        } else if (slot[1] == 1) {
            p.useItem(slot[0], (byte) 1, false);
        }
    }

    /** Fire while defeated: the player enters its map again (2001), where the server revives it on the spawn tile. */
    private void revive() {
        // State 4 shows the loading text until the scene arrives.
        screenCode = 4;
        game.sendAction((byte) 1, (byte) 0, false);
    }

    /**
     * 2030, the monsters of the map: u8 n x {i64 key, u8 type, i16 x, i16 y, u8 health 0-127}. A new key is spawned
     * in a free slot; a known monster walks to where the server has it; one on show that is missing has died.
     */
    private void readMonsters(DataInputStream in) throws java.io.IOException {
        Monster[] pool = NearbyObjectTracker.objects;
        int n = in.readUnsignedByte();
        // Marks the pool slots that this packet lists.
        boolean[] listed = new boolean[pool == null ? 0 : pool.length];
        for (int i = 0; i < n; i++) {
            long key = in.readLong();
            byte type = in.readByte();
            short x = in.readShort();
            short y = in.readShort();
            // Unsigned, so 0 to 255; the server sends 0-127.
            int health = in.readUnsignedByte();
            Monster m = findMonster(key);
            // A free slot is one not shown and not yet taken by this packet; with no free slot the
            // monster is skipped.
            for (int j = 0; m == null && j < listed.length; j++) {
                if (!pool[j].visible && !listed[j]) {
                    m = pool[j];
                    m.spawn(key, type, x, y);
                }
            }
            if (m == null) {
                continue;
            }
            for (int j = 0; j < listed.length; j++) {
                listed[j] |= pool[j] == m;
            }
            m.homeX = x;
            m.homeY = y;
            // Value 16 is the monster's health as the server last sent it.
            m.setValue((byte) 16, health);
        }
        // A monster on show that the packet left out is marked dead.
        for (int j = 0; j < listed.length; j++) {
            if (!listed[j] && pool[j].visible) {
                pool[j].dead = true;
            }
        }
    }

    /**
     * Reply 2031, the hit the server computed: i64 target, i16 skill, u8 hit kind, u8 action (3 knock-back, 4 stun,
     * 5 hurt), i8 its ticks, u8 hit effect, i16 damage (0 a miss), u8 health left 0-127. Monster.onEvent shows it,
     * a skill's effect plays; at 0 the monster dies.
     */
    private void readAttackResult(DataInputStream in) throws java.io.IOException {
        Monster m = findMonster(in.readLong());
        // All fields are read before the null check, so the whole reply is consumed even for a
        // monster no longer shown.
        short skill = in.readShort();
        byte kind = in.readByte();
        byte action = in.readByte();
        byte ticks = in.readByte();
        byte effect = in.readByte();
        short damage = in.readShort();
        int health = in.readUnsignedByte();
        if (m == null) {
            return;
        }
        Fighter p = game.playerData;
        m.setValue((byte) 16, health);
        m.onEvent(p, kind, skill, action, ticks, effect, damage, false);
        // The plain attack (skill 0) plays no effect.
        if (skill > 0) {
            if (p.playerAnimator == null) {
                p.playerAnimator = new BattleAnimator(game);
            }
            // The effect is mirrored only when the player faces right (1).
            p.playerAnimator.configure(p.direction, p.posX, p.posY, m.posX, m.posY, p.direction == 1, (byte) 0, false);
            p.playerAnimator.start(skill, Fighter.getEffectKind(skill), m.posX + m.width / 2, m.posY + m.height,
                    (byte) Fighter.getElement(skill), (byte) 1);
        }
        if (health == 0) {
            m.dead = true;
        }
    }

    /**
     * Reply 2002, a monster's hit on the player as the server computed it: i64 monster, i16 damage (0 a miss),
     * i32 health left. At 0 the player lies defeated.
     */
    private void readMonsterHit(DataInputStream in) throws java.io.IOException {
        Monster m = findMonster(in.readLong());
        short damage = in.readShort();
        Fighter p = game.playerData;
        p.setValue((byte) 16, in.readInt());
        p.startAction(m, (byte) 1, (short) 0, (byte) 5, (byte) 0, (byte) 0, damage);
        // Value 16 is health; at 0 the player stops and only fire (revive) is taken.
        if (p.getValue((byte) 16) == 0) {
            p.finished = true;
            p.stop();
        }
    }

    /** Reply 2005, the player's values: 50 attribute bytes as Sprite keeps them; with health the player stands. */
    private void readValues(DataInputStream in) throws java.io.IOException {
        // Exactly 50 bytes; a shorter reply throws and is dropped.
        byte[] data = new byte[50];
        in.readFully(data);
        game.playerData.setData(data);
        // Recomputed on every reply, so any health above 0 stands the player up again.
        game.playerData.finished = game.playerData.getValue((byte) 16) == 0;
    }
}
