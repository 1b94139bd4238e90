import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewPlayerTest {
    @Test
    public void viewingAnotherPlayerShowsTheServersDataOnItAndWhatItWears() throws Exception {
        final MainGameCanvas game = GameHarness.boot();
        RawClient other = Together.start(game);
        // 查看 on Other1: its values (2019) in the attribute panel (13)
        Together.act(game, 0);
        GameHarness.waitForState(game, 13);
        assertEquals("Other1", game.startScreen.friendView.playerName);
        // The panel's name and className are private fields, read by reflection.
        assertEquals("Other1", Together.get(game.startScreen.panel, "name"));
        assertEquals(Fighter.sectNames[1], Together.get(game.startScreen.panel, "className"));
        // The data shown came from the server: the game asked for it with 2019.
        assertTrue(GameHarness.server.getReceivedIds("hero").contains(2019));
        // right: what it wears (14), the cloth every new character has on
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(14, game.mainScreen.screenCode);
        // Slot 1 of what Other1 wears holds item 2, the starting cloth.
        assertEquals(2, game.startScreen.friendView.itemIds[1]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, game.mainScreen.screenCode);
        // Other1 stays in reach, but the choice ('9') held for one fire: fire beside the chief talks to him
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -74);
        other.close();
    }
}
