/*
 * Checks that the auto-target picks the nearest shown monster and that key 9 moves it to the
 * second nearest, recomputing both with the distance the game itself uses.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TargetTest {
    @Test
    public void theNearestMonsterIsTargetedAndKey9PassesTheTargetToTheNextNearest() throws Exception {
        final MainGameCanvas game = Fighting.enterWithMonsters("archer", "Archer1");
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.targetKey != -1;
            }
        }, 5000);
        // NearbyObjectTracker's measure: the player's x and feet against the monster's
        Monster[] shown = Fighting.shown();
        Monster near = null, next = null;
        // One pass keeps the two smallest distances: each monster may replace next, and next swaps
        // into near when closer. Distances 5, 3, 8 end with near at 3 and next at 5.
        for (int i = 0; i < shown.length; i++) {
            if (next == null || distance(game, shown[i]) < distance(game, next)) next = shown[i];
            if (near == null || distance(game, next) < distance(game, near)) {
                Monster t = near;
                near = next;
                next = t;
            }
        }
        assertEquals(near.key, game.playerData.targetKey);
        GameHarness.press('9');
        assertEquals(next.key, game.playerData.targetKey);
    }

    static int distance(MainGameCanvas game, Monster m) {
        Fighter p = game.playerData;
        return GameScreen.distance(p.posX, m.posX, p.posY + p.getHeight(), m.posY + m.getHeight());
    }
}
