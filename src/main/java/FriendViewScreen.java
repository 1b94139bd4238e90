import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Viewing another player: the request, the player's name, the screen to return to and the worn equipment. */
public final class FriendViewScreen {
    MainGameCanvas game;
    String playerName;
    byte returnScreenId;
    /** Worn items by slot and their descriptions. */
    int[] itemIds = new int[9];
    String[] itemTexts = new String[9];
    /** Body as drawCharacter takes it: weaponTypes[0] weapon type, equipIds equipment ids, equipIcons colours, equipLevels levels. */
    byte[] weaponTypes = new byte[9];
    int[] equipIds = new int[9];
    byte[] equipIcons = new byte[9];
    byte[] equipLevels = new byte[9];

    public FriendViewScreen(MainGameCanvas game) {
        this.game = game;
        // -1 marks an empty slot, so drawEquipTip draws nothing until a 2019 reply fills the
        // slots.
        for (int i = 0; i < 9; i++) {
            itemIds[i] = -1;
        }
    }

    /** 2019 view player: UTF name. The reply (2019) fills this holder and opens the panel; returnState is where "back" goes. */
    final void showPlayer(String name, byte returnState) {
        playerName = name;
        returnScreenId = returnState;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2019);
            dos.writeUTF(name);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
        // Back to the map with the busy icon showing; the reply, not this call, opens the panel.
        game.mainScreen.setResultState(true);
    }

    /**
     * Reply 2019: u8 1, UTF text when there is no such player; else u8 0, UTF name, u8 sect, u8 gender, u8 hair,
     * u8 colour, UTF guild, UTF title, i32 level, i32 coins, i32 health, i32 health max, i32 inner force, i32 force
     * max, 4 x i32 attributes, 4 x i32 further values, 9 x {i32 worn item (-1 none), UTF text, u8 its icon}. Shown in the
     * attribute panel (state 13, the figure drawn as in 2006); right shows the worn items (state 14).
     */
    final void readPlayer(DataInputStream in) throws IOException {
        // A 1 is the only refusal: its text shows and the screen returns to returnScreenId, while
        // the holder keeps the previous player's items.
        if (in.readByte() == 1) {
            game.mainScreen.showMessage(in.readUTF(), returnScreenId);
            return;
        }
        String name = in.readUTF();
        byte sect = in.readByte();
        byte gender = in.readByte();
        byte hair = in.readByte();
        byte colour = in.readByte();
        String guild = in.readUTF();
        String title = in.readUTF();
        int level = in.readInt();
        int coins = in.readInt();
        int health = in.readInt();
        int healthMax = in.readInt();
        int force = in.readInt();
        int forceMax = in.readInt();
        // Only column 0 of each attribute row is read; column 1 stays 0, where 1015 fills both
        // columns.
        int[][] attributes = new int[4][2];
        int[] extras = new int[4];
        for (int i = 0; i < 4; i++) {
            attributes[i][0] = in.readInt();
        }
        for (int i = 0; i < 4; i++) {
            extras[i] = in.readInt();
        }
        for (int i = 0; i < 9; i++) {
            itemIds[i] = in.readInt();
            itemTexts[i] = in.readUTF();
            equipIcons[i] = in.readByte();
            // equipIds follows itemIds slot for slot; equipLevels is never filled in this class
            // and stays all zero.
            equipIds[i] = itemIds[i];
        }
        playerName = name;
        if (game.startScreen.panel == null) {
            game.startScreen.panel = new AttributePointsPanel(game);
        }
        if (game.startScreen.inventory == null) {
            game.startScreen.inventory = new InventoryPanel(game);
        }
        // colour indexes levelGradient for the body and head colours; the fields only the own
        // player has (1015) are passed as zero, empty or null.
        game.startScreen.panel.setup(false, name, level, sect, guild, gender, coins, 0, 0, attributes, extras, health,
                force, healthMax, forceMax, "", MainGameCanvas.levelGradient[colour][0],
                MainGameCanvas.levelGradient[colour][1], hair, title, null, 0, "", 0, (byte) -1, 0);
    }

    /** The tip of the item worn in slot, at y (as InventoryPanel.drawItemTip); fashion is true in the equipment tab. */
    final void drawEquipTip(byte slot, int y, boolean fashion) {
        // An empty slot or one without text shows no tip.
        if (itemIds[slot] < 0 || itemTexts[slot] == null) {
            return;
        }
        y += 30;
        String[] lines = game.formatText(itemTexts[slot], 115, true);
        // Keeps the tip's last line on screen; with screenHeight 320, fontHeight 16 and 5 lines, y
        // becomes 320 - 80 - 1 = 239.
        if (y + MainGameCanvas.fontHeight * lines.length > MainGameCanvas.screenHeight) {
            y = MainGameCanvas.screenHeight - MainGameCanvas.fontHeight * lines.length - 1;
        }
        game.startScreen.drawTooltip(44, y, lines, 120, (byte) 1, false, 0);
    }
}
