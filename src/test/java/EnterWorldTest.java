/*
 * Enters the world as a new character and checks the first map the server sends. The map is a 12
 * by 12 tile grid with a blocked border. The player stands on the spawn tile in pixels, and the
 * server holds the same position. The map has one NPC, the frame counter keeps rising and no error
 * is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnterWorldTest {
    @Test
    public void enteringBuildsTheServersMapAndPutsThePlayerAtItsSpawnTile() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        assertEquals(1, game.currentMapId);
        assertEquals(12, game.mainScreen.mapRows);
        assertEquals(12, game.mainScreen.mapColumns);
        assertEquals(144, game.mainScreen.tileMap.length);
        // the border is blocked (bit 15), the inside is not
        assertEquals(true, game.mainScreen.tileMap[0] < 0);
        // Index 0 is the top-left corner; index 13 is row 1, column 1, the first tile inside the
        // border.
        assertEquals(true, game.mainScreen.tileMap[13] >= 0);
        int spawn = game.mainScreen.selectedRow;
        // The spawn index splits into column and row: index 26 gives column 2, row 2, so x is two
        // tile widths.
        assertEquals(spawn % 12 * GameScreen.tileWidth, game.playerData.posX);
        assertEquals(spawn / 12 * GameScreen.tileHeight, game.playerData.posY);
        assertEquals(game.playerData.posX, GameHarness.server.getCharacter("Hero1").getX());
        assertEquals(1, game.mainScreen.npcs.length);
        assertEquals("村长", game.mainScreen.npcs[0].name);
        int frames = GameScreen.frameCounter;
        Thread.sleep(500);
        assertEquals(true, GameScreen.frameCounter > frames);
        assertNull(MainGameCanvas.errorMessage);
        assertEquals(true, GameHarness.server.getSession("hero").isMapReady());
    }
}
