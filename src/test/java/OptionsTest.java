/*
 * Sets music and sound on the options screen and checks the static fields OptionsMenu holds. It
 * then zeroes them and calls loadOptions, showing that the values were saved and can be read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void anOptionIsSavedAndReadBackAndTheMusicFollowsIt() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        MenuKeys.select(game, 5, 0);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(-104, game.mainScreen.screenCode);
        // 音乐设置: music 小, sound 中
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(90, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        // After the move down to the sound row, two RIGHT presses take it from 0 to 2, while the
        // single RIGHT above set music to 1.
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitForState(game, 0);
        assertEquals(1, OptionsMenu.bgMusic);
        assertEquals(2, OptionsMenu.battleSound);
        // as at the next start: the values come back from JX2OPTION
        OptionsMenu.bgMusic = 0;
        OptionsMenu.battleSound = 0;
        game.loadOptions();
        assertEquals(1, OptionsMenu.bgMusic);
        assertEquals(2, OptionsMenu.battleSound);
    }
}
