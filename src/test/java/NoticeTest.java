import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoticeTest {
    @Test
    public void aNoticeOptionSendsItsActionAndTheServerAnswers() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // the chief's affairs list, row 村中告示: the server sends its notice (2010)
        GameHarness.openChiefAffairs(game);
        // Three presses down reach the fourth row, 村中告示.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.NOTICE_STATE);
        assertEquals("领取铜钱", game.mainScreen.noticeOptions[0]);
        // the notice is one page: down stays on it
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.textPage == 0;
            }
        }, 5000);
        // 操作, then the first option: its action 100 goes back as 2017
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.mainScreen.noticeBody.startsWith("领取成功");
            }
        }, 5000);
        assertTrue(GameHarness.server.getReceivedIds("hero").contains(2017));
        // A new character has no coins, so all 100 come from the option taken.
        assertEquals(100, GameHarness.server.getCharacter("Hero1").getCoins());
        // the back key closes the notice
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Screen code 0 is the world again.
        assertEquals(0, game.mainScreen.screenCode);
    }
}
