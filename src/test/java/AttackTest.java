/*
 * Checks that firing at the selected monster lowers its health. The test waits for a target,
 * presses fire, then waits until the monster's value 16 drops below 127. It then compares that
 * value with the server's own health for the monster, scaled to the range 0 to 127.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Combat;

public class AttackTest {
    @Test
    public void fireLowersTheTargetsHealthByWhatTheServerComputed() throws Exception {
        final MainGameCanvas game = Fighting.enterWithMonsters("warrior", "Warrior1");
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.targetKey != -1;
            }
        }, 5000);
        final Monster target = game.mainScreen.findMonster(game.playerData.targetKey);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return target.getValue((byte) 16) < 127;
            }
        }, 5000);
        Combat.Mob m = Fighting.serverMonster(target.key);
        assertTrue(m.getHealth() < m.getMaxHealth());
        // Integer division sets the scale: 30 of 50 health gives 30 * 127 / 50 = 76.
        assertEquals(m.getHealth() * 127 / m.getMaxHealth(), target.getValue((byte) 16));
        assertTrue(GameHarness.server.getReceivedIds("warrior").contains(2031));
    }
}
