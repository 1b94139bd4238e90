/*
 * Walks a character into a wall, logs out through the system menu and logs back in, checking that
 * the server kept the place and that the client's network thread ended. Three rounds at the left
 * wall show that repeated logouts keep the same place. At the top wall the server stores y -16,
 * and after login it comes back as 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import server.GameServer;

public class LogoutTest {
    @Test
    public void logOutReturnsToTheLoginScreenAndANewLoginEntersTheWorldWhereThePlayerStood() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // to the left wall: the border column is blocked, the body stops at 16
        walkToWall(game, GameHarness.LEFT, 16, 96);
        // Three rounds in a row, so each new session starts from the place the previous logout
        // stored.
        for (int i = 0; i < 3; i++) {
            logOutAndIn(game, 16, 96);
            assertEquals(16, game.playerData.posX);
        }
        // to the top wall: the feet stop in row 1 with the body's top at -16; the kept place is row 0
        walkToWall(game, GameHarness.UP, 16, -16);
        logOutAndIn(game, 16, -16);
        assertEquals(16, game.playerData.posX);
        assertEquals(0, game.playerData.posY);
    }

    private static void walkToWall(final MainGameCanvas game, int key, final int x, final int y) throws Exception {
        // The key is held with no release, so the character keeps walking until the condition
        // holds, and only then is the key let go.
        GameHarness.display().keyPressed(key);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.posX == x && game.playerData.posY == y;
            }
        }, 10000);
        GameHarness.display().keyReleased(key);
    }

    private static void logOutAndIn(MainGameCanvas game, final int x, final int y) throws Exception {
        // The server learns of moves asynchronously, so logging out before it holds this x and y
        // could store an earlier place.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                GameServer.GameCharacter c = GameHarness.server.getCharacter("Hero1");
                return c.getX() == x && c.getY() == y;
            }
        }, 5000);
        // The thread is read before logging out, because serverLink is null afterwards, as
        // asserted below.
        Thread network = game.serverLink.thread;
        // 系统/退出游戏: its sub-menu (-87), 返回登录
        MenuKeys.select(game, 5, 4);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-87, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(game.loginScreen, game.currentScreen);
        assertEquals(NoticeDialog.LOGIN, game.loginScreen.screenCode);
        assertNull(game.serverLink);
        // A join bounded at 2000 ms followed by isAlive false shows that the connection thread
        // ended within that time.
        network.join(2000);
        assertFalse(network.isAlive());
        assertEquals(x, GameHarness.server.getCharacter("Hero1").getX());
        assertEquals(y, GameHarness.server.getCharacter("Hero1").getY());
        game.mainScreen.npcs = null;
        GameHarness.typeLogin("hero", "secret");
        GameHarness.submit(3);
        GameHarness.waitForWorld();
        assertEquals("Hero1", game.playerData.name);
    }
}
