import server.Items;

/** Steps the item tests share: a new character in the world, the bag, the equipment, the chief's rows. */
final class ItemSteps {
    /** registers, creates a character and waits in the world beside the chief */
    static MainGameCanvas enter(String account, String nickname) throws Exception {
        MainGameCanvas game = GameHarness.boot();
        GameHarness.registerAndLogIn(account, "secret");
        GameHarness.createCharacter(0, 0, nickname);
        GameHarness.waitForWorld();
        return game;
    }

    /** main menu tab, row: fire sends its 2017; the answer puts the screen in state */
    static void menu(MainGameCanvas game, int tab, int row, int state) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN, (tab - game.startScreen.mapPanel.tabIndex + 6) % 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, row);
        GameHarness.press(GameHarness.FIRE);
        waitForState(game, state);
    }

    /** 物品/背包行囊: the bag (state 30) */
    static void openBag(MainGameCanvas game) throws Exception {
        menu(game, 1, 0, 30);
    }

    /** the chief's affairs list, then its row (5 村中仓库, 6 杂货铺) */
    static void chiefRow(MainGameCanvas game, int row) throws Exception {
        // a boar that wandered near may be the target: fire would attack it instead of talking
        game.mainScreen.clearSelection();
        GameHarness.press(GameHarness.FIRE);
        NpcMenuTest.waitForState(game, (byte) -74);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForState(game, 26);
        GameHarness.press(GameHarness.DOWN, row);
        GameHarness.press(GameHarness.FIRE);
    }

    /** the shop's menu (state 94) from the chief's row 杂货铺 */
    static void openShopMenu(MainGameCanvas game) throws Exception {
        chiefRow(game, 6);
        waitForState(game, 94);
    }

    /** the bag's cursor to slot i (rows of ten) */
    static void select(MainGameCanvas game, int slot) throws Exception {
        GameHarness.press(GameHarness.DOWN, slot / 10 - game.startScreen.mapPanel.selRow);
        GameHarness.press(GameHarness.RIGHT, slot % 10 - game.startScreen.mapPanel.selCol);
    }

    static Items.Stash stash(String nickname) {
        return GameHarness.server.getCharacter(nickname).getItems();
    }

    static void waitForState(final MainGameCanvas game, final int state) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.mainScreen.screenCode == state && !game.mainScreen.cancelled;
            }
        }, 10000);
    }
}
