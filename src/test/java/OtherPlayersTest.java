/*
 * A second, raw client enters the world. The first client must draw that unit with its name at the
 * server's place, then follow it when it moves to 112, 96.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtherPlayersTest {
    @Test
    public void aSecondClientsPlayerIsDrawnWhereTheServerSaysAndWalksAsItMoves() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        RawClient other = new RawClient(GameHarness.server.getPort(), "other");
        final int id = other.enterWorld("pw", "Other1");
        // the table (2004) lists it and its look (2006) arrives: drawn at the server's place, the spawn tile
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // units is keyed by the boxed character id, and the unit counts only once it is
                // present and visible.
                Sprite u = (Sprite) game.mainScreen.units.get(new Integer(id));
                return u != null && u.visible;
            }
        }, 10000);
        Sprite u = (Sprite) game.mainScreen.units.get(new Integer(id));
        assertEquals("Other1", u.name);
        assertEquals(80, u.posX);
        assertEquals(96, u.posY);
        assertEquals(1, game.mainScreen.findActor(id).flags[0]);
        other.moveTo(112, 96);
        final Sprite unit = u;
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return unit.posX == 112;
            }
        }, 10000);
        // Moving right from 80 to 112 leaves the unit facing direction 1.
        assertEquals(1, unit.direction);
        other.close();
    }
}
