import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LogoutTest {
    @Test
    public void logOutReturnsToTheLoginScreenAndANewLoginEntersTheWorldWhereThePlayerStood() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // to the left wall: the border column is blocked, the body stops at 16
        GameHarness.display().keyPressed(GameHarness.LEFT);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.posX == 16;
            }
        }, 10000);
        GameHarness.display().keyReleased(GameHarness.LEFT);
        for (int i = 0; i < 3; i++) {
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return GameHarness.server.getCharacter("Hero1").getX() == 16;
                }
            }, 5000);
            Thread network = game.serverLink.thread;
            // 系统/退出游戏: its sub-menu (-87), 返回登录
            MenuKeys.select(game, 5, 4);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(-87, game.mainScreen.screenCode);
            GameHarness.press(GameHarness.DOWN, 2);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(game.gameState, game.currentScreen);
            assertEquals(NoticeDialog.LOGIN, game.gameState.screenCode);
            assertNull(game.serverLink);
            network.join(2000);
            assertFalse(network.isAlive());
            assertEquals(16, GameHarness.server.getCharacter("Hero1").getX());
            game.mainScreen.itemsA = null;
            GameHarness.typeLogin("hero", "secret");
            GameHarness.submit(3);
            GameHarness.waitForWorld();
            assertEquals("Hero1", game.playerData.name);
            assertEquals(16, game.playerData.posX);
        }
    }
}
