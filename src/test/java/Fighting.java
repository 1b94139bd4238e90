import java.util.List;

import server.Combat;

/** What the fighting tests share: a new character out in 城外 (map 2; the village is safe) with its monsters on show. */
final class Fighting {
    /** registers, creates a character, walks it out of the village into map 2 and waits until its monsters stand there */
    static MainGameCanvas enterWithMonsters(String account, String nickname) throws Exception {
        final MainGameCanvas game = GameHarness.enterWorld(account, nickname);
        walkOut(game);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                // The count must equal the server's list for map 2, so a partly loaded crowd does
                // not pass.
                return shown().length == GameHarness.server.combat.getMonsters(2).size()
                        && game.playerData.getValue((byte) 20) > 0;
            }
        }, 10000);
        return game;
    }

    /** from beside the spawn: up until the feet stand in the exit's row (6), then right through the gap in the border */
    static void walkOut(final MainGameCanvas game) throws Exception {
        hold(GameHarness.UP, new GameHarness.Condition() {
            public boolean holds() {
                // The key stays pressed and the walk repeats until posY is 76 or less.
                return game.playerData.posY <= 76;
            }
        });
        hold(GameHarness.RIGHT, new GameHarness.Condition() {
            public boolean holds() {
                return game.currentMapId == 2;
            }
        });
        GameHarness.waitForWorld();
    }

    private static void hold(int key, GameHarness.Condition until) throws Exception {
        // The key is pressed with no release, so the game walks until the condition holds.
        GameHarness.display().keyPressed(key);
        GameHarness.waitFor(until, 10000);
        GameHarness.display().keyReleased(key);
    }

    /** the monsters on show */
    static Monster[] shown() {
        // The pool also holds dead and hidden monsters. With no pool yet the result is an empty
        // array.
        Monster[] pool = NearbyObjectTracker.objects;
        int n = 0;
        for (int i = 0; pool != null && i < pool.length; i++) {
            if (pool[i].visible && !pool[i].dead) n++;
        }
        Monster[] list = new Monster[n];
        // The second pass takes the same monsters in pool order and stops once n are placed.
        for (int i = 0, j = 0; j < n; i++) {
            if (pool[i].visible && !pool[i].dead) list[j++] = pool[i];
        }
        return list;
    }

    /**
     * This returns null when no monster on map 2 has this key.
     */
    static Combat.Mob serverMonster(long key) {
        List<Combat.Mob> mobs = GameHarness.server.combat.getMonsters(2);
        for (Combat.Mob m : mobs) {
            if (m.getKey() == key) return m;
        }
        return null;
    }

    static int characterId(String nickname) {
        return GameHarness.server.getCharacter(nickname).getId();
    }
}
