import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class GuildTest {
    @Test
    public void foundingAGuildAtTheChiefJoiningListingItsScreensAndKnowingItAfterLoggingInAgain() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        // From here Hero1 stands in the world beside the chief.
        Together.enterHero();
        // the chief's 事务 / 创建帮派: the name in a text box, 创建
        GameHarness.openChiefAffairs(game);
        // 创建帮派 is the eighth row of the affairs list.
        GameHarness.press(GameHarness.DOWN, 7);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.current() instanceof TextBox;
            }
        }, 10000);
        ((TextBox) GameHarness.current()).setString("逍遥帮");
        GameHarness.choose("创建");
        waitForGuild(game, "逍遥帮");
        assertEquals(13, game.playerData.jobCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        RawClient other = Together.enterOther(game);
        // Other1 asks to join (入帮); Hero1 agrees on the notice
        other.send(RawClient.message(3702, (byte) 0, "Hero1", 0));
        GameHarness.waitForState(game, GameScreen.NOTICE_STATE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return "Other1加入了逍遥帮.".equals(game.mainScreen.noticeBody);
            }
        }, 10000);
        // The server's member list has the leader first, then the joiner.
        assertEquals(Arrays.asList("Hero1", "Other1"), GameHarness.server.getGuildMembers("Hero1"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // 帮派相关 / 帮派成员: the members (3710) in a list
        openGuildMenu(game, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 26);
        // The client's list shows the same names in the same order.
        assertEquals(Arrays.asList("Hero1", "Other1"), game.startScreen.listNames);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // 公告 (the leader's: a text box), 关系, 金库, 升级: the server's menus (-74), each left with the back key
        for (int row : new int[] {0, 2, 3, 4}) {
            openGuildMenu(game, row);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitForState(game, -74);
            if (row == 0) {
                GameHarness.choose("返回");
            } else {
                GameHarness.press(GameHarness.RIGHT_SOFT);
            }
            // Each one returns straight to the map, not to the guild menu.
            assertEquals(0, game.mainScreen.screenCode);
        }
        // logged out and in again: the guild is told on entering
        Together.mainMenu(game, 5, 4);
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        // npcs and guildId are reset so the waits only see what the new login sends.
        game.mainScreen.npcs = null;
        game.playerData.guildId = -1;
        GameHarness.typeLogin("hero", "secret");
        GameHarness.submit(3);
        GameHarness.waitForWorld();
        waitForGuild(game, "逍遥帮");
        // 强制退帮: asked (32); back to the guild menu, then yes: the leader's guild is disbanded for both
        openGuildMenu(game, 6);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(32, game.mainScreen.screenCode);
        // Right soft on the question goes back to the guild menu (55), not the map.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(55, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // An empty name means no guild: a negative guildId and an empty squadName.
        waitForGuild(game, "");
        // The leader leaving disbands the guild, so Other1 is out as well.
        assertEquals(Arrays.asList(), GameHarness.server.getGuildMembers("Other1"));
        other.close();
    }

    /** main menu 社会 (tab 3) / 帮派相关 (row 2): the guild menu (55), its cursor on row */
    static void openGuildMenu(MainGameCanvas game, int row) throws Exception {
        // m's cursor is the guild menu's cursor.
        MapPanel m = game.startScreen.mapPanel;
        Together.mainMenu(game, 3, 2);
        assertEquals(55, game.mainScreen.screenCode);
        // It takes at most 7 presses. If the row is never reached, the assert fails instead of the
        // loop running on.
        for (int i = 0; i < 7 && m.cursor != row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(row, m.cursor);
    }

    static void waitForGuild(final MainGameCanvas game, final String name) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // guildId is 0 or more exactly when the name is not empty, and squadName must
                // match as well.
                return (game.playerData.guildId >= 0) == (name.length() > 0) && game.playerData.squadName.equals(name);
            }
        }, 10000);
    }
}
