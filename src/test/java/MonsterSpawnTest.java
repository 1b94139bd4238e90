/*
 * Checks each monster the client shows against the server's record under the same key: four in
 * all, each named 野猪, with the server's level and 127 under key 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import server.Combat;

public class MonsterSpawnTest {
    @Test
    public void theServersMonstersAppearWithTheirNameLevelAndHealth() throws Exception {
        Fighting.enterWithMonsters("hunter", "Hunter1");
        Monster[] shown = Fighting.shown();
        assertEquals(4, shown.length);
        for (int i = 0; i < shown.length; i++) {
            // A null here means the client shows a key that the server does not hold.
            Combat.Mob m = Fighting.serverMonster(shown[i].key);
            assertNotNull(m);
            assertEquals("野猪", shown[i].name);
            assertEquals(m.getLevel(), shown[i].getValue((byte) 14));
            assertEquals(127, shown[i].getValue((byte) 16));
        }
    }
}
