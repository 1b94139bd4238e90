/*
 * Holding an arrow through the harness's display keeps the player walking until a blocked tile
 * stops it, and the camera follows. After release, the server's copy of the position must match
 * the client's. A short press then leaves the player standing where it stopped, facing the new
 * way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest {
    @Test
    public void anArrowHeldDownWalksThePlayerUntilABlockedTileAndTheServerKeepsThePlace() throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld("walker", "Walker");
        assertEquals(80, game.playerData.posX);
        assertEquals(0, game.playerData.cameraX);
        GameHarness.display().keyPressed(GameHarness.RIGHT);
        // the border column 11 is blocked: the body (20 wide) stops in front of it
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.posX == 152;
            }
        }, 10000);
        // The extra pause shows the player stays at 152 while the key is still held, rather than
        // just passing that x.
        Thread.sleep(500);
        assertEquals(152, game.playerData.posX);
        assertEquals(96, game.playerData.posY);
        assertEquals(1, game.playerData.direction);
        // the camera follows as far as the map's edge
        assertEquals(192 - MainGameCanvas.screenWidth, game.playerData.cameraX);
        GameHarness.display().keyReleased(GameHarness.RIGHT);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // Both sides must settle: the client stops moving and the server's character
                // reports the same x, so the final place reached the server.
                return game.playerData.moveState == 0 && GameHarness.server.getCharacter("Walker").getX() == 152;
            }
        }, 5000);
        // back left a while; released, it stands
        GameHarness.display().keyPressed(GameHarness.LEFT);
        Thread.sleep(300);
        GameHarness.display().keyReleased(GameHarness.LEFT);
        Thread.sleep(200);
        // x is read after release and again 300 ms later; equal values show the walk stopped, not
        // just slowed.
        int x = game.playerData.posX;
        Thread.sleep(300);
        assertEquals(x, game.playerData.posX);
        assertEquals(true, x < 152);
        assertEquals(3, game.playerData.direction);
    }
}
