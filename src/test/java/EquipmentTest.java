/*
 * Runs one character through repairing, wearing, taking off and hiding a fashion item, in a fixed
 * order. Each step starts from the screen and cursor the step before left. The shop repair spends
 * 4 of the coins, and 装备 in the bag puts the cloth and the cape on the character. The equipment
 * screen (state 14) takes the cloth off again, and its fashion tab hides the cape. A fresh login
 * must keep the cape hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EquipmentTest {
    /** repair at the shop (4202 -id), 装备 from the bag (4203), 装备信息 (state 14): take off (4206), hide the fashion (1005 -5) */
    @Test
    public void repairingWearingTakingOffAndHidingTheFashion() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("dress", "Dresser");
        // 修理装备 at the shop: the cloth (durability 60, fourth slot) for 4 of the 6 coins the ore sold for
        ItemSteps.openShopMenu(game);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 95);
        ItemSteps.select(game, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 95);
        // After the sale the server holds 6 coins; the repair below must leave 6 - 4 = 2.
        assertEquals(6, GameHarness.server.getCharacter("Dresser").getCoins());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 14);
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 14);
        // The repair brings durability from 60 to 100, and the server reports the cost and the
        // coins left in a line on channel 5.
        assertEquals(100, ItemSteps.stash("Dresser").durability(1));
        assertEquals(2, GameHarness.server.getCharacter("Dresser").getCoins());
        Together.waitForLine(game, 5, "修理布衣花费4铜钱，还剩2铜钱");
        GameHarness.press(GameHarness.RIGHT_SOFT);
        ItemSteps.openBag(game);
        ItemSteps.select(game, 1);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("装备", game.mainScreen.optionLabels[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 30);
        // Wearing empties bag slot 1, and the server records id 1 in worn slot 0.
        assertEquals(1, ItemSteps.stash("Dresser").worn(0));
        assertEquals(-1, game.startScreen.inventory.gridItemIds[1]);
        // the cape is fashion
        ItemSteps.select(game, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 30);
        assertEquals(3, ItemSteps.stash("Dresser").fashion(0));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // 人物/装备信息: the cloth (slot 1, fourth from the top) taken off
        ItemSteps.menu(game, 0, 3, 14);
        assertEquals(1, game.playerData.equipIds[0]);
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // The left soft key on the selected worn item opens its options in screen -114; one row
        // down, then fire, takes it off.
        assertEquals(-114, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 14);
        assertEquals(-1, ItemSteps.stash("Dresser").worn(1));
        // Taking it off puts one of id 2 back in the stash and clears equipIds[1] on the client.
        assertEquals(1, ItemSteps.stash("Dresser").count(2));
        assertEquals(-1, game.playerData.equipIds[1]);
        // the fashion tab: the cape (fashion slot 0, sixth) hidden
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(game.startScreen.inventory.equipTab);
        GameHarness.press(GameHarness.DOWN, 5);
        GameHarness.press(GameHarness.FIRE);
        // Hiding leaves no state change to wait on, so the test polls the server's stored hidden
        // flag.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return ItemSteps.stash("Dresser").hidden(0);
            }
        }, 5000);
        // and stays hidden on entering the world again
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(game, 0);
        // logInAgain clears the NPC list, so its wait ends only on a fresh scene; fashionHidden
        // then comes from the new login.
        GameHarness.logInAgain(game, "dress");
        assertTrue(game.playerData.fashionHidden[0]);
    }
}
