import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GuildTest {
    @Test
    public void joiningTheGuildListingItsMembersLeavingAndBeingPutOut() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        RawClient other = Together.start(game);
        other.send(RawClient.message(3700, "逍遥帮"));
        // 入帮 on Other1, the guild's leader, who agrees
        join(game, other);
        assertEquals("逍遥帮", game.playerData.squadName);
        assertEquals(Arrays.asList("Other1", "Hero1"), GameHarness.server.getGuildMembers("Other1"));
        // main menu 社会 / 帮派相关 / 帮派成员: the members (3710) in a list
        openGuildMenu(game, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 26);
        assertEquals(Arrays.asList("Other1", "Hero1"), game.startScreen.listNames);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // the leader puts Hero1 out (3507)
        other.send(RawClient.message(3507, 0, 0, "Hero1"));
        waitForGuild(game, -1);
        // back in, then 请求退帮 (3706) from the guild menu
        join(game, other);
        openGuildMenu(game, 5);
        GameHarness.press(GameHarness.FIRE);
        waitForGuild(game, -1);
        assertEquals(Arrays.asList("Other1"), GameHarness.server.getGuildMembers("Other1"));
        other.close();
    }

    /** main menu 社会 (tab 3) / 帮派相关 (row 2): the guild menu (55), its cursor on row */
    static void openGuildMenu(MainGameCanvas game, int row) throws Exception {
        MapPanel m = game.startScreen.mapPanel;
        Together.mainMenu(game, 3, 2);
        assertEquals(55, game.mainScreen.screenCode);
        for (int i = 0; i < 7 && m.cursor != row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(row, m.cursor);
    }

    static void join(final MainGameCanvas game, RawClient other) throws Exception {
        Together.act(game, 9);
        assertEquals("Hero1申请加入你的帮派.", Together.noticeText(other.await(2010)));
        other.send(RawClient.message(2017, (byte) 101));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.guildId >= 0;
            }
        }, 10000);
    }

    static void waitForGuild(final MainGameCanvas game, final int id) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.guildId == id && game.playerData.squadName.length() == 0;
            }
        }, 10000);
    }
}
