/*
 * Tests the shop end to end from the game's keys. Selling the sword in bag slot 1 must credit 40
 * coins on both the client and the server, then buying two potions at 10 each must spend 20 and
 * raise the stored count from 5 to 7. buy is the shared key sequence for the goods list, also used
 * by ShopRefusedTest.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    /** 杂货铺: sell the sword (6715), buy two potions (6702) with the coins */
    @Test
    public void sellingAndBuyingAtTheShop() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("trader", "Trader");
        ItemSteps.openShopMenu(game);
        // 卖出物品: the bag with prices (state 95), the sword chosen (96), sold (99)
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 95);
        ItemSteps.select(game, 1);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(96, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(99, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 95);
        // The sold slot reads -1 in the client's grid, and the server's stash no longer holds item
        // 1.
        assertEquals(-1, game.startScreen.inventory.gridItemIds[1]);
        assertEquals(40, game.playerData.getValue((byte) 0));
        assertEquals(0, ItemSteps.stash("Trader").count(1));
        assertEquals(40, GameHarness.server.getCharacter("Trader").getCoins());
        // 买入物品: two potions at 10
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(94, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 71);
        // Coins stand at 40 after the sale, so two potions at 10 cost 20 and leave 20, the figures
        // both the dialog and the server must show.
        buy(game, 2);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertEquals("购买成功，花费20铜钱，还剩20铜钱。", game.mainScreen.dialogText);
        assertEquals(7, ItemSteps.stash("Trader").count(10001));
        assertEquals(20, GameHarness.server.getCharacter("Trader").getCoins());
    }

    /** in the goods (state 71): the first one, 购买 (102), the number (82), 结帐 (83), confirmed: 6702 */
    static void buy(MainGameCanvas game, int count) throws Exception {
        GameHarness.press(GameHarness.FIRE);
        assertEquals(102, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(82, game.mainScreen.screenCode);
        // The number of UP presses sets the quantity: 2 gives the 20-coin purchase checked above,
        // 1 the 10-coin one ShopRefusedTest expects.
        GameHarness.press(GameHarness.UP, count);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(71, game.mainScreen.screenCode);
        // Left soft and fire lead from the goods to the checkout screen (83), where the last left
        // soft confirms.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(83, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
    }
}
