import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopRowsTest {
    /**
     * 快售白装: the sword, the bag's one piece of plain equipment, chosen and sold on confirming; the cloth taken off
     * to the bag is of a better quality and stays; 区域传送: the region menu
     */
    @Test
    public void quickSaleAndRegionTeleportAtTheShop() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("trader", "Trader");
        // 人物/装备信息: the cloth (slot 1, fourth from the top) taken off
        ItemSteps.menu(game, 0, 3, 14);
        // Down 4 reaches the cloth; left soft, down and fire take it off.
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 14);
        // The cloth is now in the bag as item 2.
        assertEquals(1, ItemSteps.stash("Trader").count(2));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(game, 0);
        ItemSteps.openShopMenu(game);
        // The fourth row, 快售白装; fire gives the confirmation (99) and left soft sells.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 99);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 95);
        // Only the sword (item 1) is sold. The cloth and the five potions stay, and the 40 coins
        // come from the sword alone.
        assertEquals(0, ItemSteps.stash("Trader").count(1));
        assertEquals(1, ItemSteps.stash("Trader").count(2));
        assertEquals(5, ItemSteps.stash("Trader").count(10001));
        assertEquals(40, GameHarness.server.getCharacter("Trader").getCoins());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(94, game.mainScreen.screenCode);
        // Down 4 reaches 区域传送; it opens list 26 with menu type 121.
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 26);
        assertEquals(121, game.startScreen.dialogPanel.menuType);
    }
}
