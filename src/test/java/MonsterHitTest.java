/*
 * Lets a monster hit the player and checks that the client's health under key 16 falls and then
 * matches the server's fighter. Then a potion from the bag must raise the health the server keeps.
 * The test starts with key 16 equal to key 20, which it holds as full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonsterHitTest {
    @Test
    public void aMonstersHitLowersThePlayersHealthAsTheServerKeepsIt() throws Exception {
        final MainGameCanvas game = Fighting.enterWithMonsters("victim", "Victim1");
        final int full = game.playerData.getValue((byte) 20);
        assertEquals(full, game.playerData.getValue((byte) 16));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.targetKey != -1;
            }
        }, 5000);
        // a monster that was hit turns on the player, comes up and strikes back
        GameHarness.press(GameHarness.FIRE);
        // Up to 20 seconds are allowed, since the monster must turn and reach the player before it
        // strikes.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.getValue((byte) 16) < full;
            }
        }, 20000);
        int health = GameHarness.server.combat.getFighter(Fighting.characterId("Victim1")).getHealth();
        assertTrue(health < full);
        // Message 2002 among the ids the server received from this account shows that the attack
        // was sent.
        assertTrue(GameHarness.server.getReceivedIds("victim").contains(2002));
        // The client can lag the server, so this waits until both values agree before the server's
        // health is read as the starting point.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.playerData.getValue((byte) 16)
                        == GameHarness.server.combat.getFighter(Fighting.characterId("Victim1")).getHealth();
            }
        }, 3000);
        // a potion (the bag's first slot, 使用) raises the health the server keeps too: the next hit counts from there
        int hurt = GameHarness.server.combat.getFighter(Fighting.characterId("Victim1")).getHealth();
        ItemSteps.openBag(game);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // The server's stash holding 4 of item 10001 marks the potion as spent.
                return ItemSteps.stash("Victim1").count(10001) == 4;
            }
        }, 5000);
        // hurt was read before the bag opened, so a higher value now comes from the potion.
        assertTrue(GameHarness.server.combat.getFighter(Fighting.characterId("Victim1")).getHealth() > hurt);
    }
}
