import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BagTest {
    /** 背包行囊 shows the server's bag; 使用 on the potion (4202) takes one and shows its effect (6706) */
    @Test
    public void theBagShowsTheItemsAndUsingAPotionTakesOne() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("bag", "Bagger");
        ItemSteps.openBag(game);
        InventoryPanel bag = game.startScreen.inventory;
        // the bag drawn afresh: nothing of the menu before shows above its grid
        assertEquals(0, GameHarness.undrawn(game));
        assertEquals(10001, bag.gridItemIds[0]);
        // Field 2 of the slot value is the stack count: five potions.
        assertEquals(5, Sprite.decodeValue(bag.slotLevels[0], 2));
        assertEquals("金创药<LF>恢复气血50点", bag.itemText(10001));
        assertEquals(1, bag.gridItemIds[1]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(33, game.mainScreen.screenCode);
        assertEquals("使用", game.mainScreen.optionLabels[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        // at full health it restores nothing: the server keeps health at its maximum
        assertEquals("气血 +0", game.mainScreen.dialogText);
        // Using the potion still takes one, even though it restored nothing.
        assertEquals(4, ItemSteps.stash("Bagger").count(10001));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, game.mainScreen.screenCode);
        ItemSteps.openBag(game);
        // The reopened bag shows the server's new count.
        assertEquals(4, Sprite.decodeValue(game.startScreen.inventory.slotLevels[0], 2));
    }
}
