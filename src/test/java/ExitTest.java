/*
 * Chooses 退出游戏 from the system menu and checks that the whole game shuts down. The canvas flags
 * the exit, the emulator no longer runs SFMIDlet, and the server's session is disconnected. The
 * network thread ends, and no thread is left inside MainGameCanvas.run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidletItsLoopAndItsConnection() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // The network thread is read before exiting, so it can still be joined once the link is
        // gone.
        Thread network = game.serverLink.thread;
        // 系统/退出游戏, its last entry 退出游戏
        MenuKeys.select(game, 5, 4);
        GameHarness.press(GameHarness.FIRE);
        // the menu and its exit list drawn afresh: nothing of the frame before shows
        assertEquals(0, GameHarness.undrawn(game));
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(game.exitRequested);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof SFMIDlet) && !GameHarness.server.getSession("hero").isConnected();
            }
        }, 5000);
        network.join(2000);
        assertFalse(network.isAlive());
        // The short sleep gives the game loop time to return before the stack scan.
        Thread.sleep(200);
        // no thread runs the game's loop
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                assertFalse(e.getClassName().equals("MainGameCanvas") && e.getMethodName().equals("run"));
            }
        }
    }
}
