import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopRefusedTest {
    /** a new character has no coins: the server refuses the potion and keeps the bag as it was */
    @Test
    public void aPurchaseWithoutTheCoinsIsRefused() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("poor", "Pauper");
        ItemSteps.openShopMenu(game);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 71);
        // A single potion at 10 coins, against the 0 coins a new character has.
        ShopTest.buy(game, 1);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertEquals("铜钱不足：需要10铜钱，你只有0铜钱。", game.mainScreen.dialogText);
        // The bag still holds its five potions.
        assertEquals(5, ItemSteps.stash("Pauper").count(10001));
        assertEquals(0, GameHarness.server.getCharacter("Pauper").getCoins());
    }
}
