/** Main menu steps for the menu tests: left soft opens it (state 1), a tab, fire, then an entry of the tab (state 2). */
final class MenuKeys {
    static MainGameCanvas enter(String account, String nickname) throws Exception {
        MainGameCanvas game = GameHarness.boot();
        GameHarness.registerAndLogIn(account, "secret");
        GameHarness.createCharacter(0, 0, nickname);
        GameHarness.waitForWorld();
        return game;
    }

    /** opens the main menu on entry row of tab (MapPanel.tabNames), the cursor on it in state 2 */
    static void select(MainGameCanvas game, int tab, int row) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN, (tab - game.startScreen.mapPanel.tabIndex + 6) % 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, row);
    }

    static void waitForState(final MainGameCanvas game, final int state) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.mainScreen.screenCode == state && !game.mainScreen.cancelled;
            }
        }, 5000);
    }
}
