import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {
    /** main menu 物品 (tab 1) -> 世界地图 (row 3): the server's world map in state 3 */
    static void openWorldMap(final MainGameCanvas game) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN, (1 - game.startScreen.mapPanel.tabIndex + 6) % 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 3);
        Thread.sleep(300); // drawn once: the cursor stands on the player's map
    }

    /** the chief (beside the spawn): 事务 -> 区域传送, the region menu (121); its row's 2008 opens the world map on that cell */
    static void openTeleportMap(final MainGameCanvas game, int row) throws Exception {
        GameHarness.openChiefAffairs(game);
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.startScreen.dialogPanel.menuType == 121 && game.mainScreen.screenCode == 26;
            }
        }, 5000);
        GameHarness.press(GameHarness.DOWN, row);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 3);
        Thread.sleep(300);
    }


    /** until the scene of mapId is read and its contents too (the server got 1005 -14) */
    static void waitForMap(final MainGameCanvas game, final String account, final int mapId) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.targetId == mapId && game.mainScreen.screenCode == 0
                        && GameHarness.server.getSession(account).isMapReady();
            }
        }, 15000);
    }

    @Test
    public void theWorldMapAutoWalksAndATeleportLoadsTheChosenMap() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("walker", "Walker");
        MapPanel map = game.startScreen.mapPanel;

        openWorldMap(game);
        assertEquals(2, map.targetIds[0].length);
        assertEquals("城外", map.nameGrid[0][1]);
        assertEquals(0, map.selCol); // the cursor starts on the player's map
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.server.getCharacter("Walker").getWalkTarget() == 2;
            }
        }, 10000);
        assertEquals(1, game.targetId);

        openTeleportMap(game, 1);
        assertEquals(1, map.selCol); // on the chosen cell, 城外
        GameHarness.press(GameHarness.FIRE);
        waitForMap(game, "walker", 2);
        assertEquals(2, GameHarness.server.getCharacter("Walker").getMapId());
        assertEquals(0, game.mainScreen.itemsA.length);

        // after the teleport the world map from the menu walks again
        openWorldMap(game);
        assertEquals(1, map.selCol);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.server.getCharacter("Walker").getWalkTarget() == 1;
            }
        }, 10000);
        Thread.sleep(500);
        assertEquals(2, game.targetId);
    }
}
