import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReferralTest {
    @Test
    public void theReferralShowsTheCodePagesAndItsSmsFails() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // 系统/退出游戏, its first entry 立刻推荐: the code the server gave at login
        MenuKeys.select(game, 5, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-88, game.mainScreen.screenCode);
        assertEquals(0, GameHarness.undrawn(game));
        // The code is JX followed by the character's id.
        assertTrue(game.mainScreen.caption, game.mainScreen.caption.startsWith("你的{好友推荐码}为:{JX"
                + GameHarness.server.getCharacter("Hero1").getId() + "}."));
        GameHarness.press(GameHarness.DOWN);
        // Down turns to page 1, so the text runs to more than one page.
        assertEquals(1, GameScreen.textPage);
        // left soft: yes, the friend's number, then the SMS, which this host cannot send
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.fillForm("发送", new String[] {"13800000000"});
        assertEquals(GameScreen.MESSAGE_STATE, game.mainScreen.screenCode);
        assertTrue(game.mainScreen.dialogText.startsWith("短信发送失败"));
    }
}
