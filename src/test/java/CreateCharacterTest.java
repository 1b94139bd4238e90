/*
 * Creates a character from start to finish. Another client first takes the nickname Taken1, so the
 * first attempt is refused with an alert while the login screen stays in its creating state. After
 * the alert is dismissed, the test enters a free nickname. It then checks the sect, gender, hair
 * and account the server stored, and the name and sect the client shows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import server.GameServer;

public class CreateCharacterTest {
    @Test
    public void theChosenSectGenderAndNicknameReachTheServerAndTheNameShowsInGame() throws Exception {
        MainGameCanvas game = GameHarness.boot();
        new RawClient(GameHarness.server.getPort(), "other").enterWorld("pw", "Taken1");
        GameHarness.registerAndLogIn("hero", "secret");
        // slot 6: the third sect (2) of gender 1; the second hair; a nickname another has: refused in an alert
        GameHarness.createCharacter(6, 1, "Taken1");
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.current() instanceof Alert;
            }
        }, 5000);
        assertEquals("昵称已被使用", ((Alert) GameHarness.current()).getString());
        assertEquals(NoticeDialog.CREATING, game.loginScreen.screenCode);
        GameHarness.display().commandAction(Alert.DISMISS_COMMAND, GameHarness.current());
        // the nickname form again: a free one
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.fillForm("确定", new String[] { "LiXiao" });
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForWorld();
        GameServer.GameCharacter c = GameHarness.server.getCharacter("LiXiao");
        // Slot 6 is the third of gender 1's slots 4 to 7, hence sect 2 and gender 1; one press
        // right for hair gives hair 1.
        assertEquals(2, c.getSect());
        assertEquals(1, c.getGender());
        assertEquals(1, c.getHair());
        assertEquals("hero", c.getAccount());
        assertEquals("LiXiao", game.playerData.name);
        assertEquals(2, game.playerData.sect);
    }
}
