/*
 * Runs a stall both ways between the game's Hero1 and Other1 on a RawClient. Hero1 first claims
 * 100 coins from the chief's notice, Other1 sets out 2 potions at 15 each, and Hero1 buys both
 * through 看摊, which must move 30 coins and the potions on the server and reach Other1 as a 3001
 * chat line. Hero1 then sets out all its potions and closes the stall through the same menu entry,
 * which must give them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StallTest {
    static final int POTION = 10001;

    @Test
    public void anotherPlayersStallIsBrowsedAndBoughtFromAndTheOwnIsSetOutAndClosed() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        Together.enterHero();
        claimCoins(game);
        RawClient other = Together.enterOther(game);
        // Other1 sets out 2 of its 5 potions at 15 coins each
        other.send(RawClient.message(6783, (byte) 1, (byte) 0, POTION, (short) Sprite.encodeValue(2, 2), 15, 0));
        // the unit table (2004) shows Other1 stalling
        GameHarness.waitFor(new GameHarness.Condition() {
            // Holds once the unit table lists exactly one unit, Other1, and that unit's flags mark
            // it as stalling.
            public boolean holds() {
                BattleScreen shared = game.startScreen;
                return shared.unitCount == 1 && BattleScreen.isStalling(shared.unitFlags[0]);
            }
        }, 10000);
        // 看摊 on Other1 (6781), the bag not yet opened: its goods (state 10); fire, 铜钱购买, the count (2), 结帐, yes
        Together.act(game, 1);
        GameHarness.waitForState(game, 10);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(12, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(51, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(10, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(46, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertEquals("你买下了金创药x2,花费30铜钱.", game.mainScreen.dialogText);
        // the potions and coins moved; the empty stall closed
        assertEquals(7, GameHarness.server.getCharacter("Hero1").getItems().count(POTION));
        assertEquals(3, GameHarness.server.getCharacter("Other1").getItems().count(POTION));
        assertEquals(70, GameHarness.server.getCharacter("Hero1").getCoins());
        assertEquals(30, GameHarness.server.getCharacter("Other1").getCoins());
        DataInputStream line = other.await(3001);
        // The leading byte of the 3001 body is skipped unchecked; the line itself follows as one
        // UTF string.
        line.readByte();
        assertEquals("[系统]系统:Hero1买走了金创药x2,你得到30铜钱.", line.readUTF());
        // Fire dismisses the purchase message so the main menu can open.
        GameHarness.press(GameHarness.FIRE);
        // the own stall: 物品 / 摆摊出售, a potion (count 7 kept), price 5, 摆摊, yes (6783)
        Together.mainMenu(game, 1, 1);
        GameHarness.waitForState(game, 6);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(72, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, game.mainScreen.screenCode);
        // Five UP presses on the count screen (8); afterwards the server holds 0 potions for
        // Hero1, so all 7 went onto the stall.
        GameHarness.press(GameHarness.UP, 5);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(9, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertTrue(game.playerData.stalling);
        assertEquals(0, GameHarness.server.getCharacter("Hero1").getItems().count(POTION));
        GameHarness.press(GameHarness.FIRE);
        // closed through the same entry (6784): the goods are back
        Together.mainMenu(game, 1, 1);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertFalse(game.playerData.stalling);
        assertEquals(7, GameHarness.server.getCharacter("Hero1").getItems().count(POTION));
        other.close();
    }

    /** the chief's notice: 100 coins (as NoticeTest); the game learns them from the bag 看摊 asks for */
    static void claimCoins(MainGameCanvas game) throws Exception {
        GameHarness.openChiefAffairs(game);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.NOTICE_STATE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        // The pause lets the claim reach the server before the menu is left; the server's 100
        // coins are checked, not the client's.
        Thread.sleep(500);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, game.mainScreen.screenCode);
        assertEquals(100, GameHarness.server.getCharacter("Hero1").getCoins());
    }

}
