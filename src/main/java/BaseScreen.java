import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** A screen of MainGameCanvas: the login (NoticeDialog) or the world (GameScreen). */
public abstract class BaseScreen implements CommandListener {
    /** The state byte: which part of the screen draws, takes the keys and the packets. */
    public byte screenCode;
    public byte resetTimer;

    public abstract void init(MainGameCanvas game);

    public abstract void release();

    public abstract void render();

    public abstract void onKeyPress(int key);

    public abstract void onKeyRelease(int key);

    public abstract void handlePacket(int id, int flag, DataInputStream in);

    public void commandAction(Command command, Displayable displayable) {
    }
}
