/*
 * Drives the login screen through an empty submit, a wrong password and the right one, checking
 * the message text and the login screen's code after each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LoginTest {
    @Test
    public void anEmptyFieldOrAWrongPasswordStaysOnTheLoginScreenAndTheRightOneEnters() throws Exception {
        MainGameCanvas game = GameHarness.boot();
        // With nothing typed, fire three rows down is answered with the empty-field message.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("请输入账号和密码.", game.messageText);
        GameHarness.press(GameHarness.UP, 3);
        GameHarness.typeLogin("hero", "secret");
        GameHarness.submit(4);
        GameHarness.typeLogin("hero", "wrong");
        GameHarness.submit(3);
        assertEquals("密码错误", game.messageText);
        assertEquals(NoticeDialog.LOGIN, game.loginScreen.screenCode);
        GameHarness.typeLogin("hero", "secret");
        GameHarness.submit(3);
        // no character yet: the creation screen
        assertSame(game.loginScreen, game.currentScreen);
        assertEquals(NoticeDialog.CREATING, game.loginScreen.screenCode);
    }
}
