import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/** Viewing another player: the request, the player's name, the screen to return to and the worn equipment. */
public final class FriendViewScreen {
    MainGameCanvas game;
    String target;
    byte returnScreenId;
    /** Worn items by slot and their descriptions. */
    int[] itemIds = new int[9];
    String[] itemTexts = new String[9];
    /** Body as drawCharacter takes it: outfitIds[0] weapon type, weaponId equipment ids, armorId colours, mountId levels. */
    byte[] outfitIds = new byte[9];
    int[] weaponId = new int[9];
    byte[] armorId = new byte[9];
    byte[] mountId = new byte[9];

    public FriendViewScreen(MainGameCanvas game) {
        this.game = game;
        for (int i = 0; i < 9; i++) {
            itemIds[i] = -1;
        }
    }

    /** 2019 view player: UTF name. The reply (2019) fills this holder and opens the panel; returnState is where "back" goes. */
    final void showPlayer(String name, byte returnState) {
        target = name;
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
        game.mainScreen.setResultState(true);
    }

    /** The tip of the item worn in slot, at y (as InventoryPanel.drawItemTip); fashion is true in the equipment tab. */
    final void drawEquipTip(byte slot, int y, boolean fashion) {
        if (itemIds[slot] < 0 || itemTexts[slot] == null) {
            return;
        }
        y += 30;
        String[] lines = game.formatText(itemTexts[slot], 115, true);
        if (y + MainGameCanvas.fontHeight * lines.length > MainGameCanvas.screenHeight) {
            y = MainGameCanvas.screenHeight - MainGameCanvas.fontHeight * lines.length - 1;
        }
        game.startScreen.drawTooltip(44, y, lines, 120, (byte) 1, false, 0);
    }
}
