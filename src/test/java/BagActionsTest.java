/*
 * Walks one item menu on a new character's bag through five actions in a fixed order: viewing the
 * potion's text, binding it to a hotkey, discarding one ore, moving that ore and sorting the bag.
 * The order matters because each step starts from the screen and cursor the step before left. Each
 * step checks the client's screen state and what the server holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BagActionsTest {
    /** the item's menu (state 33): details (114), a hotkey (45), discard (-45, 4202), move (4215), sort (4217) */
    @Test
    public void theItemMenuShowsBindsDiscardsMovesAndSorts() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("tidy", "Tidy");
        ItemSteps.openBag(game);
        // 查看: the potion's text, back to its menu
        GameHarness.press(GameHarness.FIRE);
        // The first fire opens the potion's menu; two rows down from its first option is 查看.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(114, game.mainScreen.screenCode);
        assertEquals("金创药", game.startScreen.mapPanel.listItems[0]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(33, game.mainScreen.screenCode);
        // 配置: the potion on hotkey 3, kept by the server (1005 -6)
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(45, game.mainScreen.screenCode);
        // Two rows down picks the third hotkey, kept at index 2 of slotBindings.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(30, game.mainScreen.screenCode);
        assertEquals(10001, game.playerData.slotBindings[2][0]);
        // The binding reaches the server after the screen has changed, so the test polls the
        // stored shortcut until it holds the potion's id.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                server.Menus.Stats stats = GameHarness.server.getMenus()
                        .getStats(GameHarness.server.getCharacter("Tidy").getId());
                return stats != null && stats.getShortcut(2) != null && stats.getShortcut(2)[0] == 10001;
            }
        }, 5000);
        // 销毁 one of the three ores (slot 3)
        ItemSteps.select(game, 3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("销毁", game.mainScreen.optionLabels[3]);
        // 销毁 is option 3, so three presses down from the first option reach it; the left soft key
        // then confirms screen -45.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-45, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 30);
        // Three ores less one leaves two, both in the server's stash and in the count decoded from
        // the slot's slotLevels entry.
        assertEquals(2, ItemSteps.stash("Tidy").count(20001));
        assertEquals(2, Sprite.decodeValue(game.startScreen.inventory.slotLevels[3], 2));
        // 移位: the ore to slot 7
        GameHarness.press(GameHarness.FIRE);
        // Five rows down is 移位; choosing it sets awaitingSwap, and the next fire on slot 7
        // completes the move.
        GameHarness.press(GameHarness.DOWN, 5);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(game.startScreen.inventory.awaitingSwap);
        ItemSteps.select(game, 7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 30);
        assertEquals(20001, ItemSteps.stash("Tidy").bagSlot(7));
        assertEquals(20001, game.startScreen.inventory.gridItemIds[7]);
        assertEquals(-1, game.startScreen.inventory.gridItemIds[3]);
        // 整理: by kind, no gaps
        GameHarness.press(GameHarness.FIRE);
        // Four rows down is 整理; afterwards the first four slots hold ids 1, 3, 10001 and 20001 and
        // slot 4 is empty (-1).
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 30);
        int[] sorted = {1, 3, 10001, 20001, -1};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], game.startScreen.inventory.gridItemIds[i]);
        }
    }
}
