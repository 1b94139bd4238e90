import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Boots SFMIDlet in MicroEmulator with no window (memory record stores), against the
 * game server stand-in on a free loopback port, and acts as a player: keys and soft keys.
 * One boot a JVM: Surefire forks a JVM for each test class.
 */
final class GameHarness {
    /**
     * These are the negative codes the canvas receives for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * This is set by boot. Tests read characters, guilds and monsters from it.
     */
    static GameServer server;
    /**
     * This holds everything written to standard error after boot, and a timed-out wait prints it.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static MainGameCanvas boot() throws Exception {
        // Port 0 lets the server take a free port, which is read back with getPort for the JAD.
        return boot(new GameServer(0).start());
    }

    static MainGameCanvas boot(GameServer gameServer) throws Exception {
        server = gameServer;
        File jad = File.createTempFile("jxol", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // MIDlet-1 names SFMIDlet as the class to start. Game-Server points the game at the
        // loopback port.
        w.write("MIDlet-Name: JXOL\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: JXOL\nMIDlet-1: JXOL,,SFMIDlet\n"
                + "Game-Server: 127.0.0.1:" + server.getPort() + "\n");
        w.close();
        PrintStream err = System.err;
        // The tee keeps writing to the real standard error while copying every byte into log. The
        // stream flushes automatically.
        System.setErr(new PrintStream(new Tee(err), true));
        // The system class loader lets the tests and the game share the same classes and their
        // static fields.
        Headless.main(new String[] { "--appclassloader", "system", "SFMIDlet", "--propertiesjad", jad.getPath() });
        waitFor(new Condition() {
            public boolean holds() {
                // Boot ends only when the login screen is on show in its LOGIN state. The first
                // load gets 30 seconds.
                return canvas() != null && canvas().loginScreen != null && canvas().currentScreen == canvas().loginScreen
                        && canvas().loginScreen.screenCode == NoticeDialog.LOGIN;
            }
        }, 30000);
        return canvas();
    }

    private static MainGameCanvas midletCanvas;

    /** the game's canvas, also while a Form is on show */
    static MainGameCanvas canvas() {
        // current() needs a running MIDlet. Without one, the canvas last seen is returned.
        if (MIDletBridge.getCurrentMIDlet() != null) {
            current();
        }
        return midletCanvas;
    }

    static Displayable current() {
        Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // The canvas is remembered only while it is on show, so canvas() still finds it under a
        // Form.
        if (d instanceof MainGameCanvas) {
            midletCanvas = (MainGameCanvas) d;
        }
        return d;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** presses and releases a key as the phone delivers it */
    static void press(int keyCode) throws InterruptedException {
        // Pressing and releasing at once gives the game one stroke rather than a held key.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // the keys go through the display's event queue: a call put after them runs once they are handled
        final boolean[] handled = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                handled[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return handled[0];
            }
        }, 10000);
        // This is a fixed pause after the queue drains and before the next key.
        Thread.sleep(150);
    }

    /**
     * A count of zero or less presses nothing.
     */
    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** fills the text fields of the Form on show (once it shows), in order, and chooses its command labelled label */
    static void fillForm(String label, String[] values) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof Form;
            }
        }, 10000);
        Form form = (Form) current();
        // Values go into the text fields in form order, and other items are skipped. Extra values
        // are ignored, and fields with no value keep their text.
        for (int i = 0, f = 0; i < form.size() && f < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[f++]);
            }
        }
        choose(label);
    }

    /** chooses the soft-key command with this label on the Displayable on show */
    static void choose(String label) throws Exception {
        Displayable d = current();
        // MIDP has no public getter for a Displayable's commands, so its getCommands method is
        // reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d, new Object[0]);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                // The command is delivered as if a soft key chose it. The pause after it gives the
                // listener time.
                display().commandAction(c, d);
                Thread.sleep(150);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** on the login screen: types account and password into the login form (row 0) */
    static void typeLogin(String account, String password) throws Exception {
        // Fire on row 0 opens the login form. Its two fields take the account, then the password.
        press(FIRE);
        fillForm("确定", new String[] { account, password });
    }

    /** on the login screen, cursor on row 0: chooses row (3 log in, 4 register) and waits for the answer */
    static void submit(final int row) throws Exception {
        // The rows are counted from the cursor, so it must stand on row 0.
        press(DOWN, row);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                // Only WAITING keeps the wait going. An error message ends it as well as a change
                // of screen.
                return canvas().currentScreen != canvas().loginScreen || canvas().loginScreen.screenCode != NoticeDialog.WAITING;
            }
        }, 10000);
    }

    /** registers the account and logs in: the creation screen of an account with no character */
    static void registerAndLogIn(String account, String password) throws Exception {
        typeLogin(account, password);
        // Register is row 4 and log in is row 3, both using the same typed account.
        submit(4);
        submit(3);
    }

    /** on the creation screen: picks grid slot (0-3 sects of gender 0, 4-7 gender 1), hair, a colour, the nickname */
    static void createCharacter(int slot, int hair, String nickname) throws Exception {
        // Slots 0-3 are one row, so RIGHT slot times reaches the sect. The colour taken is one
        // step right of the first.
        press(RIGHT, slot);
        press(FIRE);
        press(RIGHT, hair);
        press(DOWN);
        press(RIGHT);
        press(DOWN);
        fillForm("确定", new String[] { nickname });
        // Left soft confirms the new character.
        press(LEFT_SOFT);
    }

    /** boots, registers the account, creates a character (first sect, first hair) and waits in the world */
    static MainGameCanvas enterWorld(String account, String nickname) throws Exception {
        MainGameCanvas game = boot();
        // Every account made here uses "secret", and logInAgain relies on it.
        registerAndLogIn(account, "secret");
        createCharacter(0, 0, nickname);
        waitForWorld();
        return game;
    }

    /** 系统/退出游戏/返回登录, then the account (password "secret") logs in again and waits in the world */
    static void logInAgain(MainGameCanvas game, String account) throws Exception {
        MenuKeys.select(game, 5, 4);
        press(FIRE);
        // 返回登录 is the third entry of the exit sub-menu.
        press(DOWN, 2);
        press(FIRE);
        // Clearing npcs makes waitForWorld wait for the scene of the new login, not the one still
        // held.
        game.mainScreen.npcs = null;
        typeLogin(account, "secret");
        submit(3);
        waitForWorld();
    }

    /** waits until the player stands in the world (state 0, scene read) */
    static void waitForWorld() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                MainGameCanvas game = canvas();
                // A non-null npcs marks the scene as read.
                return game.currentScreen == game.mainScreen && game.mainScreen.screenCode == 0
                        && game.mainScreen.npcs != null;
            }
        }, 15000);
    }

    /** beside the village chief: fire opens his greeting (-74), 事务 his affairs list (state 26) */
    static void openChiefAffairs(MainGameCanvas game) throws Exception {
        press(FIRE);
        waitForState(game, -74);
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        waitForState(game, 26);
    }

    /** waits until the world screen is in state and no request is pending */
    static void waitForState(final MainGameCanvas game, final int state) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                // The state alone is not enough, because waiting marks a request not yet answered.
                return game.mainScreen.screenCode == state && !game.mainScreen.waiting;
            }
        }, 10000);
    }

    /** paints the game's screen over a magenta frame, in turn with the game's own paints; the magenta pixels left */
    static int undrawn(final MainGameCanvas game) throws Exception {
        // The frame is filled magenta at the game's screen size, so any pixel the paint leaves
        // uncovered stays magenta.
        final Image frame = Image.createImage(MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        final int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        // -1 means not counted yet. A finished count is 0 or more, which ends the wait.
        final int[] left = { -1 };
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                Graphics g = frame.getGraphics();
                g.setColor(0xff00ff);
                g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
                game.paint(g);
                frame.getRGB(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                int n = 0;
                for (int i = 0; i < pixels.length; i++) {
                    // Alpha is masked off, so only RGB is compared.
                    n += (pixels[i] & 0xffffff) == 0xff00ff ? 1 : 0;
                }
                left[0] = n;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return left[0] >= 0;
            }
        }, 5000);
        return left[0];
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it passes at once if already true, even
        // with millis 0. It polls every 50 ms.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; log:\n" + log);
            }
            Thread.sleep(50);
        }
    }

    /** what the game printed to standard error */
    static String errors() {
        return log.toString();
    }

    private static final class Tee extends java.io.OutputStream {
        private final PrintStream out;

        Tee(PrintStream out) {
            this.out = out;
        }

        /**
         * Game threads may write while a test reads log, so writes to it take its lock.
         */
        public void write(int b) {
            out.write(b);
            synchronized (log) {
                log.write(b);
            }
        }
    }
}
