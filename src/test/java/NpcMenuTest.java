/*
 * Opens the chief's affairs list and picks its second row, a number input. It asks to donate 7
 * coins with none held, then checks the server's refusal text and that message 2009 reached the
 * server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NpcMenuTest {
    @Test
    public void fireBesideTheChiefOpensHisMenuAndAChoiceIsAnsweredByTheServer() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        GameHarness.openChiefAffairs(game);
        assertEquals(26, game.mainScreen.screenCode);
        assertEquals("领取新手礼", game.startScreen.listNames.elementAt(0));
        // 捐献铜钱: a number input; 7 coins asked of a character with none
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, (byte) -74);
        // Each UP adds one, so seven presses give the 7 that the reply below quotes.
        GameHarness.press(GameHarness.UP, 7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, (byte) -74);
        assertEquals("你只有0铜钱，捐不出7。", game.startScreen.dialogPanel.text);
        assertTrue(GameHarness.server.getReceivedIds("hero").contains(2009));
        // Left soft closes the answer and returns to the map, screen code 0.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(0, game.mainScreen.screenCode);
    }
}
