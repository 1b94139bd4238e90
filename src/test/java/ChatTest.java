import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import org.junit.Test;

public class ChatTest {
    @Test
    public void linesGoBetweenThePlayersOnTheirTabsAndTheSameTextTwiceIsHeldBack() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        RawClient other = Together.start(game);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(88, game.mainScreen.screenCode);
        // '0' composes; the world channel is chosen: the server passes the line to Other1 and back
        GameHarness.press('0');
        GameHarness.fillForm("发送", new String[] {"你好"});
        DataInputStream line = other.await(3001);
        assertEquals(0, line.readByte());
        assertEquals("[世界]Hero1[]:你好", line.readUTF());
        Together.waitForLine(game, 0, "[世界]Hero1[]:你好");
        // the same text again is held back
        GameHarness.press('0');
        GameHarness.fillForm("发送", new String[] {"你好"});
        // Other1's line arrives through addMessage
        other.send(RawClient.message(3001, (byte) 0, "", "幸会"));
        Together.waitForLine(game, 0, "[世界]Other1[]:幸会");
        other.send(RawClient.message(3001, (byte) 0, "", "再会"));
        Together.waitForLine(game, 0, "[世界]Other1[]:再会");
        assertEquals(1, count(GameHarness.server.getReceivedIds("hero"), 3001));
        // the cursor follows the new lines; one press up stops on the middle line; fire: the actions on its sender
        // (89); 查看 shows the line in full (91)
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return ((Byte) Together.get(game.menuState, "cursor")).intValue() == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
        GameHarness.press(GameHarness.UP);
        Thread.sleep(1500);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(89, game.mainScreen.screenCode);
        assertEquals("[世界]Other1[]:幸会", Together.get(game.menuState, "selectedLine"));
        assertEquals("Other1", game.startScreen.targetName);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(91, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(88, game.mainScreen.screenCode);
        // 私聊 on the sender, with an emoji from the picker (116): only Other1 gets it
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.choose("插入表情");
        assertEquals(116, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("/n", game.mainScreen.inputField.getString());
        GameHarness.choose("发送");
        line = other.await(3001);
        assertEquals(4, line.readByte());
        assertEquals("[私聊]Hero1[]:/n", line.readUTF());
        // the own copy stands on the private tab
        Together.waitForLine(game, 1, "[私聊]你对Other1说[]:/n");
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, ((Byte) Together.get(game.menuState, "tabIndex")).intValue());
        assertTrue(Together.lines(game, 0).length == 3);
        other.close();
    }

    static int count(List<Integer> ids, int id) {
        int n = 0;
        for (int i : ids) {
            if (i == id) n++;
        }
        return n;
    }
}
