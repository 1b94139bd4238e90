/*
 * Potions are stored in the village warehouse through the chief's row 5 menu and one is taken
 * back, checking the dialog text and the server's stash after each step. Both directions use move,
 * which passes through the slot screen (-97) and the number screen (-98), then waits for the
 * server's message. UP is pressed count times to set the number.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WarehouseTest {
    /** 村中仓库 (menu 120): 存放 three potions (2015 mode 9), then 取出 one (mode 8) */
    @Test
    public void puttingInAndTakingOut() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("keeper", "Keeper");
        ItemSteps.chiefRow(game, 5);
        GameHarness.waitForState(game, 26);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -95);
        move(game, 3);
        // The expected text reports 3 in the warehouse and 2 left in the backpack, so the
        // character began with five of item 10001.
        assertEquals("存入金创药×3，仓库里有3个，背包里有2个。", game.mainScreen.dialogText);
        assertEquals(3, ItemSteps.stash("Keeper").stored(10001));
        GameHarness.press(GameHarness.FIRE);
        ItemSteps.chiefRow(game, 5);
        GameHarness.waitForState(game, 26);
        // DOWN moves from the store row to the take-out row of the same menu.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -96);
        assertEquals(10001, game.startScreen.inventory.gridItemIds[0]);
        move(game, 1);
        assertEquals(2, ItemSteps.stash("Keeper").stored(10001));
        // Taking one out leaves 2 stored and brings the backpack count back to 3 (2 + 1).
        assertEquals(3, ItemSteps.stash("Keeper").count(10001));
    }

    /** on the first slot: 存放 / 取出 (-97), the number (-98), 2015 answered by a message */
    static void move(MainGameCanvas game, int count) throws Exception {
        GameHarness.press(GameHarness.FIRE);
        // Each screen code is asserted right after its key press, so these screens open without
        // waiting on the server; only the final message is awaited.
        assertEquals(-97, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-98, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.UP, count);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
    }
}
