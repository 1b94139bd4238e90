import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MapChangeTest {
    @Test
    public void walkingOutThroughTheExitLoadsTheOtherMap() throws Exception {
        // The player enters on map 1, so reaching map 2 can only come from walking through the
        // exit.
        final MainGameCanvas game = GameHarness.enterWorld("rover", "Rover1");
        assertEquals(1, game.currentMapId);
        // up until the feet stand in the exit's row (6), then right through the gap in the border
        hold(GameHarness.UP, new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.posY <= 76;
            }
        });
        hold(GameHarness.RIGHT, new GameHarness.Condition() {
            public boolean holds() {
                return game.currentMapId == 2;
            }
        });
        // The new world must finish loading before the server's record and the player's place are
        // read.
        GameHarness.waitForWorld();
        assertEquals(2, GameHarness.server.getCharacter("Rover1").getMapId());
        // beside map 2's exit in its left border, facing into the map
        assertEquals(16, game.playerData.posX);
        assertEquals(96, game.playerData.posY);
        assertEquals(1, game.playerData.direction);
        assertEquals(0, game.mainScreen.npcs.length);
        assertNull(MainGameCanvas.errorMessage);
    }

    /**
     * Holds the key down until the condition holds, waiting at most 10 seconds, then lets it go.
     */
    private static void hold(int key, GameHarness.Condition until) throws Exception {
        GameHarness.display().keyPressed(key);
        GameHarness.waitFor(until, 10000);
        GameHarness.display().keyReleased(key);
    }
}
