/*
 * Fights the monsters near a new character until its target dies, then checks that the client's
 * experience and coins match what the server counted, and keeps killing until key 14 reaches 2.
 * Each step polls a condition, so slow server answers only make the test take longer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KillRewardTest {
    @Test
    public void killingAMonsterBringsItsExperienceAndCoins() throws Exception {
        final MainGameCanvas game = Fighting.enterWithMonsters("slayer", "Slayer1");
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // Waits until the client has picked a target, because the monster lookup below
                // needs its key.
                return game.playerData.targetKey != -1;
            }
        }, 5000);
        final Monster target = game.mainScreen.findMonster(game.playerData.targetKey);
        int level = target.getValue((byte) 14);
        // At most 40 presses 450 ms apart, about 18 seconds, before the assert below fails.
        for (int i = 0; i < 40 && !target.dead; i++) {
            GameHarness.press(GameHarness.FIRE);
            Thread.sleep(450);
        }
        assertTrue(target.dead);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // The reward can arrive after the death is shown, so the value is polled rather
                // than read at once.
                return game.playerData.getValue((byte) 4) > 0;
            }
        }, 3000);
        // experience: level x 10; the coins as the server counted them
        assertEquals(10 * level, game.playerData.getValue((byte) 4));
        int coins = GameHarness.server.getCharacter("Slayer1").getCoins();
        // At level 1 the server's count must be at least 2.
        assertTrue(coins >= 2 * level);
        assertEquals(coins, game.playerData.getValue((byte) 0));
        // on to level 2 (100 experience): the attribute panel says so, and the level stays 2
        while (game.playerData.getValue((byte) 14) < 2) {
            // A new target is chosen and looked up each round; if none is found, the attack loop
            // is skipped and the next round tries again.
            GameHarness.press('9');
            Monster next = game.mainScreen.findMonster(game.playerData.targetKey);
            for (int i = 0; i < 40 && next != null && !next.dead; i++) {
                GameHarness.press(GameHarness.FIRE);
                Thread.sleep(450);
            }
        }
        // Opens tab 0, row 0 and waits for state 13; the level must still read 2 once that screen
        // has loaded.
        ItemSteps.menu(game, 0, 0, 13);
        assertEquals(2, game.playerData.getValue((byte) 14));
    }
}
