import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsAndShowsTheLoginScreen() throws Exception {
        MainGameCanvas game = GameHarness.boot();
        assertSame(game.loginScreen, game.currentScreen);
        assertEquals(NoticeDialog.LOGIN, game.loginScreen.screenCode);
        // Loading must have reached 100 before the login screen counts as shown.
        assertEquals(100, game.loginScreen.progress);
        for (int i : new int[] { 15, 16, 36, 37 }) {
            assertNotNull(game.iconImages[i]);
        }
        // The pause lets late start-up errors reach the log before it is scanned.
        Thread.sleep(500);
        assertNull(MainGameCanvas.errorMessage);
        for (String line : GameHarness.errors().split("\n")) {
            // a first start has no saved options: loadOptions reports that and saves the defaults
            if ((line.contains("Exception") || line.contains("Error")) && !line.contains("InvalidRecordIDException")) {
                fail(line);
            }
        }
        // the server gone: a login waits for it, and the attempts to reach it throw nothing
        GameHarness.server.stop();
        GameHarness.typeLogin("hero", "secret");
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        Thread.sleep(1000);
        assertEquals(NoticeDialog.WAITING, game.loginScreen.screenCode);
        // The log is the failure message, so a failing run shows what was thrown.
        assertFalse(GameHarness.errors(), GameHarness.errors().contains("NullPointerException"));
    }
}
