import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Menus;

public class MartialArtsTest {
    @Test
    public void aSkillIsLearnedForItsQiThenBoundToAHotkeyThatTheServerKeeps() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // Tab 0, row 1; fire then opens the skill tree in state 7.
        MenuKeys.select(game, 0, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, 7);
        MapPanel tree = game.startScreen.mapPanel;
        // lastCode 0 is the skill tree; the meridian chart opens with 1.
        assertEquals(0, tree.lastCode);
        // The qi spent below adds up from here: 300 - 50 for the 心法 - 50 for skill 31 = 200.
        assertEquals(300, game.playerData.qi);
        // the cursor starts on the sect's 心法: learned, it is passive and refused a number key
        assertEquals(34, tree.idGrid[0][tree.selCol]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 7);
        GameHarness.press('4');
        assertEquals(GameScreen.MESSAGE_STATE, game.mainScreen.screenCode);
        assertEquals("被动武功不能设置到快捷键.", game.mainScreen.dialogText);
        // Digit keys bind to the row one below them: '4' uses slotBindings[3] and '3' uses
        // slotBindings[2].
        assertEquals(-1, game.playerData.slotBindings[3][0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT, 3);
        short skill = tree.idGrid[0][tree.selCol];
        assertEquals(31, skill);
        // fire asks (-93), left soft learns: 50 qi, no coins for the first level
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-93, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 7);
        assertEquals(1, tree.typeGrid[0][0]);
        assertEquals(200, game.playerData.qi);
        // the new grid puts the cursor on the last skill again; digit 3 binds the first; saveShortcuts hands the keys to the server
        GameHarness.press(GameHarness.LEFT, 3);
        GameHarness.press('3');
        assertEquals(31, game.playerData.slotBindings[2][0]);
        // The shortcuts reach the server on their own, so the test waits before reading the
        // server's copy.
        Thread.sleep(500);
        Menus.Stats s = GameHarness.server.getMenus().getStats(GameHarness.server.getCharacter("Hero1").getId());
        assertEquals(31, s.getShortcut(2)[0]);
        // the second level costs 10 coins, which a new character lacks
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertTrue(game.mainScreen.dialogText, game.mainScreen.dialogText.startsWith("铜钱不足"));
        // The refused level leaves the skill at level 1 and spends no qi.
        assertEquals(1, s.getSkillLevel(0));
        assertEquals(200, s.getQi());
        // the keys come back on entering the world again
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitForState(game, 0);
        GameHarness.logInAgain(game, "hero");
        // After a fresh login the binding can only have come back from the server.
        assertEquals(31, game.playerData.slotBindings[2][0]);
        assertEquals(0, game.playerData.slotBindings[2][1]);
    }
}
