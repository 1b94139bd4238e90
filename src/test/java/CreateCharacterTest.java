import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.GameServer;

public class CreateCharacterTest {
    @Test
    public void theChosenSectGenderAndNicknameReachTheServerAndTheNameShowsInGame() throws Exception {
        MainGameCanvas game = GameHarness.boot();
        GameHarness.registerAndLogIn("hero", "secret");
        // slot 6: the third sect (2) of gender 1; the second hair
        GameHarness.createCharacter(6, 1, "LiXiao");
        GameHarness.waitForWorld();
        GameServer.GameCharacter c = GameHarness.server.getCharacter("LiXiao");
        assertEquals(2, c.getSect());
        assertEquals(1, c.getGender());
        assertEquals(1, c.getHair());
        assertEquals("hero", c.getAccount());
        assertEquals("LiXiao", game.playerData.name);
        assertEquals(2, game.playerData.turn);
    }
}
