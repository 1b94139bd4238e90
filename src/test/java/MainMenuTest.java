import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void theEntriesOpenTheirScreensAndBackLeadsToTheMap() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // 交流/聊天记录: the chat's own log; 我要发言: its input form
        ItemSteps.menu(game, 2, 1, 88);
        back(game);
        MenuKeys.select(game, 2, 0);
        GameHarness.press(GameHarness.FIRE);
        // The input is a Form off the canvas. 返回 closes it straight to the map.
        assertTrue(GameHarness.current() instanceof Form);
        GameHarness.choose("返回");
        assertEquals(0, game.mainScreen.screenCode);
        // 社会/江湖排行: the server's list of the characters by level
        ItemSteps.menu(game, 3, 4, 26);
        // The only character on this server is at level 1.
        assertEquals("1. Hero1 1级", game.startScreen.listNames.elementAt(0));
        back(game);
        // 人物/P K模式: the modes; fire on one is kept by the server and answered in a text
        ItemSteps.menu(game, 0, 5, 26);
        // The fourth mode is 全体模式.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -74);
        assertEquals("PK模式已切换为全体模式.", game.startScreen.dialogPanel.text);
        back(game);
        // 系统/卡图复位: the scene again, the player on the spawn tile
        final MainGameCanvas g = game;
        // The player is moved one tile off spawn so the reset is seen to bring it back.
        game.playerData.posX += 16;
        MenuKeys.select(game, 5, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // The spawn is tile column 5 with 16-pixel tiles: 80.
                return g.playerData.posX == 5 * 16 && g.mainScreen.screenCode == 0;
            }
        }, 10000);
    }

    /** right soft leaves the screen for the map */
    static void back(MainGameCanvas game) throws Exception {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, game.mainScreen.screenCode);
    }
}
