/*
 * Snow and the tile animation must start only after leaving the village for map 2. In the village
 * there is no snow object and no active tile group. On map 2, snow, weather 11, a four-tile group
 * and a rising frame counter all appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WeatherTest {
    @Test
    public void snowIsSetUpOnTheSnowyMapOnly() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("flake", "Flake");
        assertNull(game.mainScreen.snow);
        assertEquals(-1, game.mainScreen.tileGroups.activeGroup);

        Fighting.walkOut(game);
        WorldMapTest.waitForMap(game, "flake", 2);
        assertNotNull(game.mainScreen.snow);
        assertEquals(11, GameScreen.weather);
        // the pond's four tiles play the tile animation
        assertEquals(0, game.mainScreen.tileGroups.activeGroup);
        assertEquals(4, TileGroupRenderer.groupTiles[0].length);
        // A counter that grows over 500 ms shows drawing continues with the animation running.
        int frames = GameScreen.frameCounter;
        Thread.sleep(500);
        assertEquals(true, GameScreen.frameCounter > frames);
        assertNull(MainGameCanvas.errorMessage);
    }
}
