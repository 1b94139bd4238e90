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
        // Only one 3001 came from hero, because the repeated 你好 was never sent.
        assertEquals(1, count(GameHarness.server.getReceivedIds("hero"), 3001));
        // the cursor follows the new lines; one press up stops on the middle line; fire: the actions on its sender
        // (89); 查看 shows the line in full (91)
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                try {
                    // Reads the chat screen's private cursor. Any reflection failure counts as not
                    // yet, and the wait goes on.
                    return ((Byte) Together.get(game.chatScreen, "cursor")).intValue() == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
        GameHarness.press(GameHarness.UP);
        Thread.sleep(1500);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(89, game.mainScreen.screenCode);
        assertEquals("[世界]Other1[]:幸会", Together.get(game.chatScreen, "selectedLine"));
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
        // The picked emoji goes into the input as its code.
        assertEquals("/n", game.mainScreen.inputField.getString());
        GameHarness.choose("发送");
        line = other.await(3001);
        assertEquals(4, line.readByte());
        assertEquals("[私聊]Hero1[]:/n", line.readUTF());
        // the own copy stands on the private tab
        Together.waitForLine(game, 1, "[私聊]你对Other1说[]:/n");
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, ((Byte) Together.get(game.chatScreen, "tabIndex")).intValue());
        // The private line stays off the world tab, which still holds three lines.
        assertTrue(Together.lines(game, 0).length == 3);
        other.close();
    }

    @Test
    public void aBlockedPlayersLinesStopUntilTheBlockIsLiftedInTheBlockList() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        RawClient other = Together.start(game);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        other.send(RawClient.message(3001, (byte) 0, "", "幸会"));
        Together.waitForLine(game, 0, "[世界]Other1[]:幸会");
        // fire on Other1's line, 屏蔽 (the last action, up from the first): the server keeps the block
        GameHarness.press(GameHarness.FIRE);
        assertEquals(89, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(GameScreen.MESSAGE_STATE, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // 交流/屏蔽列表 holds Other1; fire on its row lifts the block. The line sent while blocked never arrives,
        // the one after does
        ItemSteps.menu(game, 2, 3, 26);
        // The blocked name is the first row of the block list.
        assertEquals("Other1", game.startScreen.listNames.elementAt(0));
        other.send(RawClient.message(3001, (byte) 0, "", "再会"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -74);
        assertEquals("已解除对[Other1]的屏蔽.", game.startScreen.dialogPanel.text);
        other.send(RawClient.message(3001, (byte) 0, "", "三会"));
        Together.waitForLine(game, 0, "[世界]Other1[]:三会");
        // Only 幸会 and 三会: 再会 was sent while the block held.
        assertEquals(2, Together.lines(game, 0).length);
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
