import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeridianTest {
    /** 奇经八脉: the chart (mode 1) names its points from the skill table, as the training prompt shows them */
    @Test
    public void theMeridianChartNamesItsPoints() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("sage", "Sage1");
        // Tab 0, row 2 is the meridian entry.
        MenuKeys.select(game, 0, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 7);
        // Mode 1 is the chart; the skill tree opens with 0.
        assertEquals(1, game.startScreen.mapPanel.lastCode);
        assertEquals("百会", game.startScreen.mapPanel.nameGrid[0][0]);
    }
}
