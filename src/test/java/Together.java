import java.io.DataInputStream;
import java.lang.reflect.Field;

/** Two players on one stand-in server: Hero1 in the game, Other1 a RawClient beside it. */
final class Together {
    /**
     * Static, so it holds the single Other1 of the running test; a second enterOther overwrites
     * it.
     */
    static int otherId;

    /** the game's Hero1 enters the world, then Other1; returns Other1 once the game draws it */
    static RawClient start(final MainGameCanvas game) throws Exception {
        enterHero();
        return enterOther(game);
    }

    static void enterHero() throws Exception {
        GameHarness.registerAndLogIn("hero", "secret");
        GameHarness.createCharacter(0, 0, "Hero1");
        GameHarness.waitForWorld();
    }

    static RawClient enterOther(final MainGameCanvas game) throws Exception {
        RawClient other = new RawClient(GameHarness.server.getPort(), "other");
        otherId = other.enterWorld("pw", "Other1");
        waitForOther(game);
        return other;
    }

    /** until the game draws Other1 */
    static void waitForOther(final MainGameCanvas game) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                Sprite u = (Sprite) game.mainScreen.units.get(new Integer(otherId));
                return u != null && u.visible;
            }
        }, 10000);
    }

    /** Other1 targeted, fire opens the actions on it; down to the action's row and fire */
    static void act(final MainGameCanvas game, int action) throws Exception {
        // the target key ('9') until Other1 is the chosen target (monsters in reach may be first; the chief is near)
        int i = 0;
        do {
            GameHarness.press(GameScreen.TARGET_KEY);
        } while (++i < 8 && game.playerData.targetKey != GameScreen.PLAYER_KEY + otherId);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, GameScreen.PLAYER_MENU);
        GameHarness.press(GameHarness.DOWN, action);
        GameHarness.press(GameHarness.FIRE);
    }

    /** the main menu (left soft): down to the tab, fire, down to the row, fire */
    static void mainMenu(MainGameCanvas game, int tab, int row) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        // Six presses at most, so a tab that never comes up cannot loop forever.
        for (int i = 0; i < 6 && game.startScreen.mapPanel.tabIndex != tab; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, row);
        GameHarness.press(GameHarness.FIRE);
    }


    /** a 2010 notice's text (Social.ask puts a request so) */
    static String noticeText(DataInputStream notice) throws Exception {
        // Five leading bytes come before the text and are skipped unread.
        for (int i = 0; i < 5; i++) {
            notice.readByte();
        }
        return notice.readUTF();
    }

    /** the chat lines on a tab (ChatScreen.messages) */
    static String[] lines(MainGameCanvas game, int tab) throws Exception {
        // These are private ChatScreen fields read by reflection, so renaming them breaks these
        // tests only at run time.
        String[][] messages = (String[][]) field("messages").get(game.chatScreen);
        int n = ((int[]) field("messageCounts").get(game.chatScreen))[tab];
        String[] lines = new String[n];
        // Only the first n entries of a tab are live; later slots are not copied.
        System.arraycopy(messages[tab], 0, lines, 0, n);
        return lines;
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField sees only the fields of the object's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Field field(String name) throws Exception {
        Field f = ChatScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitForLine(final MainGameCanvas game, final int tab, final String line) throws InterruptedException {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return java.util.Arrays.asList(lines(game, tab)).contains(line);
                } catch (Exception e) {
                    // A reflection failure counts as the line not yet being there, so the wait
                    // times out instead of throwing.
                    return false;
                }
            }
        }, 10000);
    }
}
