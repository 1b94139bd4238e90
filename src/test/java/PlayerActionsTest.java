import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayerActionsTest {
    @Test
    public void requestsReachTheOtherPlayerWhoAnswersThem() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        RawClient other = Together.start(game);
        // 好友: added, and Other1 is told
        Together.act(game, 4);
        assertEquals(GameScreen.MESSAGE_STATE, game.mainScreen.screenCode);
        DataInputStream line = other.await(3001);
        // Each 3001 line starts with one byte before its text.
        line.readByte();
        assertEquals("[系统]系统:Hero1将你加为好友.", line.readUTF());
        assertEquals(Arrays.asList("Other1"), GameHarness.server.getFriends("Hero1"));
        GameHarness.press(GameHarness.FIRE);
        // 决斗 is refused in the safe zone: nothing is sent
        Together.act(game, 11);
        assertEquals("安全区域内不能进行决斗.", game.mainScreen.dialogText);
        // The refusal happens in the client, so the server never receives 8401.
        assertFalse(GameHarness.server.getReceivedIds("hero").contains(8401));
        GameHarness.press(GameHarness.FIRE);
        // 求骑 (3501 with 1): Other1 gets the request as a notice and agrees
        Together.act(game, 10);
        assertEquals("Hero1请求与你同骑.", Together.noticeText(other.await(2010)));
        // 2017 with action 101 answers the notice by agreeing.
        other.send(RawClient.message(2017, (byte) 101));
        assertEquals("Other1", GameHarness.server.getRider("Hero1"));
        // 邀队: Other1 agrees; both are in the team
        Together.act(game, 5);
        assertEquals("Hero1邀请你加入队伍.", Together.noticeText(other.await(2010)));
        other.send(RawClient.message(2017, (byte) 101));
        // The team news reaches the client in its own time, so the test waits for inTeam.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.inTeam;
            }
        }, 10000);
        assertEquals(Arrays.asList("Hero1", "Other1"), GameHarness.server.getTeam("Hero1"));
        // 社会 / 队伍成员 (56) / 成员: both listed (26), left with the back key; 退队 ends the team for Other1 too
        Together.mainMenu(game, 3, 1);
        assertEquals(56, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(Arrays.asList("Hero1", "Other1"), game.startScreen.listNames);
        // undrawn must be 0 for the team list.
        assertEquals(0, GameHarness.undrawn(game));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, game.mainScreen.screenCode);
        Together.mainMenu(game, 3, 1);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        line = other.await(3001);
        line.readByte();
        assertEquals("[系统]系统:Hero1离开了队伍.", line.readUTF());
        assertEquals(Arrays.asList(), GameHarness.server.getTeam("Other1"));
        // still riding together: 骑乘相关 (-99) / 解除共骑 ends the ride
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !game.playerData.inTeam && game.playerData.isOfficer;
            }
        }, 10000);
        Together.mainMenu(game, 3, 3);
        assertEquals(-99, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // The end of the ride shows up on this client as inGuild turning false.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !game.playerData.inGuild;
            }
        }, 10000);
        assertEquals(null, GameHarness.server.getRider("Other1"));
        // both out in 城外, a field: 决斗 reaches Other1 as a notice, whose 同意 tells both that it began
        other.enter(2, (short) 0, (short) 0);
        GameHarness.waitForState(game, 0);
        Fighting.walkOut(game);
        Together.waitForOther(game);
        Together.act(game, 11);
        assertEquals("Hero1向你发起决斗.", Together.noticeText(other.await(2010)));
        // The reply to Other1's 同意 carries, as its first message, the duel-start notice for
        // Other1.
        List<Object[]> agreed = other.send(RawClient.message(2017, (byte) 101));
        assertEquals("你与Hero1的决斗开始.", Together.noticeText(new DataInputStream(new ByteArrayInputStream((byte[]) agreed.get(0)[1]))));
        Together.waitForLine(game, 5, "[系统]系统:Other1同意了你的请求:你与Other1的决斗开始.");
        // Other1 challenges Hero1: the notice (87) on Hero1's screen, refused with its second option
        other.send(RawClient.message(8401, (byte) 1, "Hero1"));
        GameHarness.waitForState(game, GameScreen.NOTICE_STATE);
        assertEquals("Other1向你发起决斗.", game.mainScreen.noticeBody);
        // Left soft opens the notice's options; down moves to the second one, which refuses.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        line = other.await(3001);
        line.readByte();
        assertEquals("[系统]系统:Hero1拒绝了你的请求.", line.readUTF());
        assertTrue(GameHarness.server.getReceivedIds("hero").contains(2017));
        other.close();
    }
}
