import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // 系统/退出游戏, its last entry 退出游戏
        MenuKeys.select(game, 5, 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(game.exitRequested);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() == null;
            }
        }, 5000);
    }
}
