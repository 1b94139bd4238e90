import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.Menus;

public class AttributePointsTest {
    @Test
    public void freePointsAreAllottedAndTheServerAppliesThem() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        MenuKeys.select(game, 0, 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 13);
        // Value 36 is the free points: five to start.
        assertEquals(5, game.playerData.getValue((byte) 36));
        final int max = game.playerData.getValue((byte) 20);
        // seven presses on 筋骨 (the third row): only the five free points go
        GameHarness.press(GameHarness.DOWN, 2);
        // Seven presses, but only five points can go, so the last two change nothing.
        GameHarness.press(GameHarness.RIGHT, 7);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 13);
        Menus.Stats s = GameHarness.server.getMenus().getStats(GameHarness.server.getCharacter("Hero1").getId());
        // The third attribute ends at 10, with no free points left on the server.
        assertEquals(10, s.getAttr(2));
        assertEquals(0, s.getFree());
        assertEquals(0, game.playerData.getValue((byte) 36));
        // the answer carries the player's values: the HUD's maximum health is 10 a point of 筋骨 higher at once
        final MainGameCanvas shown = game;
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // Five points at 10 health each gives max + 50.
                return shown.playerData.getValue((byte) 20) == max + 50;
            }
        }, 3000);
    }
}
