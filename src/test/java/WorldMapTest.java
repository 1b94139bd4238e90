import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
    /** main menu 物品 (tab 1) -> 世界地图 (row 3): the server's world map in state 3 */
    static void openWorldMap(final MainGameCanvas game) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        // DOWN presses from the current tab to tab 1, wrapping over six tabs. From tab 3 this is
        // (1 - 3 + 6) % 6 = 4 presses; from tab 1 it is 0.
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
                // Screen 26 also shows other menus (the warehouse's 120), so type 121 tells the
                // region menu apart.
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
                // The map id and screen 0 show the client's side; isMapReady waits for the
                // server's side too.
                return game.currentMapId == mapId && game.mainScreen.screenCode == 0
                        && GameHarness.server.getSession(account).isMapReady();
            }
        }, 15000);
    }

    /** fire on the world map's cell of mapId: the player walks there by itself, no key pressed, and stops */
    static void walkTo(final MainGameCanvas game, final int mapId) throws Exception {
        openWorldMap(game);
        // Map 2 lies one cell right of the cursor and any other map one cell left; only maps 1 and
        // 2 are walked here.
        GameHarness.press(mapId == 2 ? GameHarness.RIGHT : GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        // The account is fixed to walker, so walkTo serves only the Walker character, as the check
        // below also assumes.
        waitForMap(game, "walker", mapId);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // Both conditions are needed: auto-walk off and standing still, or a last step may
                // still be under way.
                return !game.playerData.autoMove && game.playerData.moveState == 0;
            }
        }, 10000);
        assertEquals(mapId, GameHarness.server.getCharacter("Walker").getMapId());
    }

    @Test
    public void theWorldMapAutoWalksAndATeleportLoadsTheChosenMap() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("walker", "Walker");
        MapPanel map = game.startScreen.mapPanel;
        walkTo(game, 2);
        walkTo(game, 1);

        // the settings' auto-walk row (关闭) stops a walk under way
        openWorldMap(game);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // A waypoint of 0 or above shows the walk has begun before it is stopped.
                return game.playerData.waypoint >= 0;
            }
        }, 10000);
        MenuKeys.select(game, 5, 0);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 0);
        // Stopped: x is unchanged over half a second and the map is still 1.
        int x = game.playerData.posX;
        Thread.sleep(500);
        assertEquals(x, game.playerData.posX);
        assertEquals(1, game.currentMapId);

        // the region menu's 城外, then the right soft key: back to the region menu (2018); 城外 again: fire is refused,
        // a field (blue), where a region teleport does not go
        openTeleportMap(game, 1);
        assertEquals(1, map.selCol); // on the chosen cell, 城外
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(game, 26);
        assertEquals(121, game.startScreen.dialogPanel.menuType);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 3);
        Thread.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        // Refused at once with a message and no teleport, so the map stays 1.
        assertEquals(GameScreen.MESSAGE_STATE, game.mainScreen.screenCode);
        assertTrue(game.mainScreen.dialogText.startsWith("{区域传送}只能将你传送至安全区域"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.currentMapId);

        // from 城外, the 随身商店's 区域传送 to 新手村 (safe, green): fire teleports
        walkTo(game, 2);
        ItemSteps.menu(game, 4, 3, 94);
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 26);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 3);
        Thread.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        // Map 1, 新手村, is reached here by teleport rather than by a walk.
        waitForMap(game, "walker", 1);

        // after the teleport the world map from the menu walks again
        walkTo(game, 2);
    }
}
