import server.Items;

/** Steps the item tests share: a new character in the world, the bag, the equipment, the chief's rows. */
final class ItemSteps {
    /** main menu tab, row: fire sends its 2017; the answer puts the screen in state */
    static void menu(MainGameCanvas game, int tab, int row, int state) throws Exception {
        MenuKeys.select(game, tab, row);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, state);
    }

    /** 物品/背包行囊: the bag (state 30) */
    static void openBag(MainGameCanvas game) throws Exception {
        menu(game, 1, 0, 30);
    }

    /** the chief's affairs list, then its row (5 村中仓库, 6 杂货铺) */
    static void chiefRow(MainGameCanvas game, int row) throws Exception {
        // a boar that wandered near may be the target: fire would attack it instead of talking
        game.mainScreen.clearSelection();
        GameHarness.openChiefAffairs(game);
        // The row is counted from the top of the affairs list.
        GameHarness.press(GameHarness.DOWN, row);
        GameHarness.press(GameHarness.FIRE);
    }

    /** the shop's menu (state 94) from the chief's row 杂货铺 */
    static void openShopMenu(MainGameCanvas game) throws Exception {
        chiefRow(game, 6);
        GameHarness.waitForState(game, 94);
    }

    /** the bag's cursor to slot i (rows of ten) */
    static void select(MainGameCanvas game, int slot) throws Exception {
        // The moves start from the current cursor, e.g. slot 23 from (0,0) is 2 down and 3 right.
        // A negative difference presses nothing, so the cursor must not be past the slot on either
        // axis.
        GameHarness.press(GameHarness.DOWN, slot / 10 - game.startScreen.mapPanel.selRow);
        GameHarness.press(GameHarness.RIGHT, slot % 10 - game.startScreen.mapPanel.selCol);
    }

    static Items.Stash stash(String nickname) {
        // This is the server's copy of the items, not the client's.
        return GameHarness.server.getCharacter(nickname).getItems();
    }

}
