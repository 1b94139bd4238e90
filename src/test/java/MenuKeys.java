/** Main menu steps for the menu tests: left soft opens it (state 1), a tab, fire, then an entry of the tab (state 2). */
final class MenuKeys {
    /** opens the main menu on entry row of tab (MapPanel.tabNames), the cursor on it in state 2 */
    static void select(MainGameCanvas game, int tab, int row) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        // There are six tabs and DOWN wraps around; adding 6 keeps the count from going negative.
        // From tab 4 to tab 1 that is (1 - 4 + 6) % 6 = 3 presses.
        GameHarness.press(GameHarness.DOWN, (tab - game.startScreen.mapPanel.tabIndex + 6) % 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, row);
    }

}
