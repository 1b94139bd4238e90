/*
 * Plays two trades between Hero1 in the game and Other1 on a RawClient. In the first, Hero1 asks,
 * Other1 agrees, Hero1 offers 2 of its 5 potions and locks, Other1 offers its sword and locks, and
 * both confirm, after which the server must show the goods moved. In the second, Other1 asks with
 * 6800 and offers potions, then Hero1 quits, so each side's counts stay as the first trade left
 * them.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class TradeTest {
    static final int POTION = 10001, SWORD = 1;

    @Test
    public void bothLockAndConfirmAndTheGoodsChangeHandsOrOneQuitsAndNothingDoes() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        RawClient other = Together.start(game);
        // 交换 on Other1, who agrees: the trade window (-76) opens on both sides
        Together.act(game, 2);
        assertEquals("Hero1想与你交换物品.", Together.noticeText(other.await(2010)));
        other.send(RawClient.message(2017, (byte) 101));
        GameHarness.waitForState(game, -76);
        // 添加物品: the bag (2007), the potions (count 2 of 5), back to the window
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 6);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(72, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(-76, game.mainScreen.screenCode);
        // 锁定交换 (6803)
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        // Locking is detected through game.inBattle turning true rather than through a screen
        // code.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.inBattle;
            }
        }, 10000);
        // Other1 sees the offer, puts in its sword and locks; then both confirm (6804)
        other.await(6803);
        // encodeValue's first argument follows the count offered, as with the 2 potions in
        // StallTest: 1 sword here, 7 potions below.
        other.send(RawClient.message(6803, (byte) 0, (byte) 1, (byte) 0, SWORD, "铁剑", "", (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (short) Sprite.encodeValue(1, 2), 0));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // tradeCount reaching 1 shows the client has taken in Other1's one offered item,
                // whose id is checked next.
                return game.startScreen.inventory.tradeCount == 1;
            }
        }, 10000);
        assertEquals(SWORD, game.startScreen.inventory.offerValues[0]);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        // Hero1 has confirmed and sits on a message; Other1's 6804 completes the exchange, which
        // the dialog then reports.
        other.send(RawClient.message(6804, 0));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return "交换成功.".equals(game.mainScreen.dialogText);
            }
        }, 10000);
        // Hero1 had 5 potions and 1 sword; giving 2 potions and receiving the sword leaves 3 and
        // 2, while Other1 goes to 7 potions and 0 swords.
        assertEquals(3, GameHarness.server.getCharacter("Hero1").getItems().count(POTION));
        assertEquals(2, GameHarness.server.getCharacter("Hero1").getItems().count(SWORD));
        assertEquals(7, GameHarness.server.getCharacter("Other1").getItems().count(POTION));
        assertEquals(0, GameHarness.server.getCharacter("Other1").getItems().count(SWORD));
        GameHarness.press(GameHarness.FIRE);
        // Other1 asks again; Hero1 agrees on the notice, Other1 locks, Hero1 quits (6802): nothing moves
        other.send(RawClient.message(6800, "Hero1"));
        // Other1's 6800 naming Hero1 shows as a notice in the game; left soft then fire accepts
        // it.
        GameHarness.waitForState(game, GameScreen.NOTICE_STATE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -76);
        other.send(RawClient.message(6803, (byte) 0, (byte) 1, (byte) 0, POTION, "金创药", "", (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (short) Sprite.encodeValue(7, 2), 0));
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertEquals("你取消了交换.", game.mainScreen.dialogText);
        DataInputStream quit = other.await(6802);
        assertEquals("Hero1取消了交换.", quit.readUTF());
        // Although Other1 had offered 7 potions, the counts match those after the first trade, so
        // nothing moved on quitting.
        assertEquals(3, GameHarness.server.getCharacter("Hero1").getItems().count(POTION));
        assertEquals(7, GameHarness.server.getCharacter("Other1").getItems().count(POTION));
        other.close();
    }
}
