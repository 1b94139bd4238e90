import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** MIDlet-1: shows MainGameCanvas and starts its thread on the first startApp. */
public final class SFMIDlet extends MIDlet {
    private MainGameCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainGameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    /** ends the game's connection; the game's loop ends with its exit */
    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.resetServerLink();
        }
    }
}
