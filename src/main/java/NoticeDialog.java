import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The first screen: loads the game's data with a progress bar, then the login:
 * account, password and zone, registration (1027), zone (9550), login (1026)
 * and, for an account with no character, character creation through MapData.
 * <p>
 * Replies (the server's message ids are the requests'):
 * 9950: u8 n + n x UTF zone name;
 * 1027: u8 result (0 registered) + UTF text;
 * 1026 and 1028: u8 result (0 in the world, 1 no character yet, else refused + UTF text),
 * for 0: i32 own id, UTF nickname, u8 sect, u8 gender, u8 hair, u8 colour, i32 map, then what the server kept
 * of the character: 16 x {i32 id, u8 type} the shortcut bar (Fighter.saveShortcuts), 7 x u8 fashion hidden, UTF referral code.
 * Character creation is 1028: u8 sect, u8 gender, u8 hair, u8 colour, UTF nickname.
 */
public final class NoticeDialog extends BaseScreen implements Runnable {
    static String appVersion;
    /** images of the login screen; 1-4 are the box corners and edges of drawFramedBox */
    static final String[] imagePaths = { "/img/logo.png", "/img/box15.png", "/img/box16.png", "/img/edge36.png",
            "/img/edge37.png" };
    /**
     * Parallel to imagePaths: the slot in game.iconImages each image also fills. -1 keeps the logo
     * out of iconImages. Both arrays must keep the same length.
     */
    private static final byte[] iconSlots = { -1, 15, 16, 36, 37 };
    /**
     * The order of these rows sets the cursor values: 0 account, 1 password, 2 zone, 3 login, 4
     * register.
     */
    private static final String[] rowLabels = { "账号", "密码", "分区", "登录", "注册" };
    /** stage: 1 loading, 0 login, 2 waiting for the server, 3 character creation */
    static final byte LOADING = 1, LOGIN = 0, WAITING = 2, CREATING = 3;

    private MainGameCanvas game;
    Image[] images;
    byte progress;
    byte progressStep;
    private byte cursor;
    /**
     * Starts empty rather than null, so the length checks work before the 9950 zone list arrives.
     */
    private String[] zones = new String[0];
    private Form loginForm;
    private TextField accountField;
    private TextField passwordField;
    private Command okCommand;
    private Command backCommand;

    public final void init(MainGameCanvas game) {
        this.game = game;
        images = new Image[imagePaths.length];
        setStage(LOADING);
        // Loading runs on its own thread so render can draw the progress bar meanwhile.
        new Thread(this).start();
    }

    /** the loading stages, in the order their data depend on each other */
    public final void run() {
        // The order matters because later stages read what earlier ones filled. The progress
        // values 0, 34, 40 and 100 only move the bar.
        progress = 0;
        game.loadOptions();
        loadImages();
        loadMapTable();
        game.loadIcons();
        game.loadSkillData();
        Fighter.loadSkillTable();
        progress = 34;
        game.loadActorSprites();
        game.loadWeaponData();
        game.loadRideModels();
        progress = 40;
        game.loadRoleModel();
        // Sounds are loaded only when battle sound is on.
        if (OptionsMenu.battleSound != 0) {
            game.loadSounds();
        }
        progress = 100;
        game.playerData = new Fighter(game);
        readPlayerInfo();
        // The login screen shows before the connection is opened, so a slow connect does not hold
        // the screen on loading.
        setStage(LOGIN);
        connect();
        NetworkClient.sendPing();
    }

    /**
     * Every stage change puts the cursor back on the first row and resets the text page.
     */
    final void setStage(byte stage) {
        screenCode = stage;
        cursor = 0;
        GameScreen.textPage = 0;
    }

    final void loadImages() {
        for (int i = 0; i < imagePaths.length; i++) {
            try {
                images[i] = Image.createImage(imagePaths[i]);
                // A failed image leaves its slot null, and the other images still load.
                if (iconSlots[i] >= 0) {
                    game.iconImages[iconSlots[i]] = images[i];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** the map table: per map id {image id, special id, special id, object set id} (/dat/maps.dat) */
    private void loadMapTable() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dat/maps.dat"));
            // The file starts with a short row count, followed by 4 shorts per row. A read error
            // leaves the table as far as it got.
            game.mapTable = new short[dis.readShort()][4];
            for (int i = 0; i < game.mapTable.length; i++) {
                for (int j = 0; j < 4; j++) {
                    game.mapTable[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void readPlayerInfo() {
        RecordStore rs = null;
        try {
            // Record 1 holds, in this order: UTF name, UTF password, UTF note, UTF zone tag, a
            // byte load stage, and a byte auto-battle flag (1 means on). An empty store leaves the
            // defaults.
            rs = RecordStore.openRecordStore("JX2PLAYER", true);
            if (rs.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
                game.playerName = dis.readUTF();
                game.password = dis.readUTF();
                game.playerNote = dis.readUTF();
                game.playerTag = dis.readUTF();
                game.loadStage = dis.readByte();
                game.autoBattle = dis.readByte() == 1;
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            // rs is still null if opening failed; the inner catch absorbs that.
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public final void release() {
        images = null;
    }

    public final void render() {
        GameScreen.frameCounter++;
        Graphics g = game.graphics;
        game.clearScreen();
        if (screenCode == LOADING) {
            int w = MainGameCanvas.screenWidth - 40;
            int y = MainGameCanvas.screenHeight / 2;
            g.setColor(MainGameCanvas.colorPalette[2][0]);
            g.drawString("载入中...", MainGameCanvas.screenWidth / 2, y - MainGameCanvas.fontHeight - 4,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawRect(20, y, w, 6);
            g.setColor(MainGameCanvas.colorPalette[0][0]);
            // Bar width is (w - 1) * progress / 100. For example, on a 240-wide screen w is 200,
            // so at 34 the bar is 199 * 34 / 100 = 67 px.
            g.fillRect(21, y + 1, (w - 1) * progress / 100, 5);
            return;
        }
        if (screenCode == CREATING) {
            game.characterForm.render();
            return;
        }
        game.drawFramedBox((byte) 15, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, true);
        g.setColor(MainGameCanvas.colorPalette[0][0]);
        g.drawString("剑侠OL", MainGameCanvas.screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
        if (appVersion != null) {
            g.setColor(MainGameCanvas.colorPalette[10][0]);
            g.drawString("v" + appVersion, MainGameCanvas.screenWidth - 6, 8, Graphics.RIGHT | Graphics.TOP);
        }
        // Indexed like rowLabels. The password shows as one star per character. Rows 3 and 4 are
        // buttons with no value.
        String[] values = { game.playerName, stars(game.password.length()), zoneName(), "", "" };
        int rowH = MainGameCanvas.fontHeight + 6;
        int y = 16 + MainGameCanvas.fontHeight;
        for (byte i = 0; i < rowLabels.length; i++) {
            int rowY = y + i * rowH;
            // The height of rowH - 1 leaves a 1 px gap between the framed rows.
            game.drawFramedBox((byte) 16, 8, rowY, MainGameCanvas.screenWidth - 16, rowH - 1, i == cursor);
            g.setColor(MainGameCanvas.colorPalette[i == cursor ? 0 : 2][0]);
            if (i < 3) {
                g.drawString(rowLabels[i] + ":", 14, rowY + 3, Graphics.LEFT | Graphics.TOP);
                // The zone value is wrapped in < > because left and right cycle it.
                g.drawString(i == 2 ? "< " + values[i] + " >" : values[i], 56, rowY + 3, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString(rowLabels[i], MainGameCanvas.screenWidth / 2, rowY + 3, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (game.messageText.length() > 0) {
            String[] lines = game.formatText(game.messageText, MainGameCanvas.screenWidth - 20, true);
            // The server or status message goes below the last row.
            game.drawTextLines(lines, 0, 10, y + rowLabels.length * rowH + 2, MainGameCanvas.fontHeight + 1, 3, true, 0);
        }
        if (screenCode == WAITING) {
            game.drawBusyIcon(game.hudMarginX, game.hudMarginY);
        }
        game.drawActionLabels("退出", "确定");
    }

    private static String stars(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append('*');
        }
        return sb.toString();
    }

    private String zoneName() {
        // With no zone list yet, or an index out of range, the saved zone name is shown instead.
        if (game.selectedIndex < 0 || game.selectedIndex >= zones.length) {
            return game.playerTag;
        }
        return zones[game.selectedIndex];
    }

    public final void onKeyPress(int key) {
        if (screenCode == CREATING) {
            byte result = game.characterForm.handleKey(key);
            // handleKey returns 0 to submit and 1 to go back to login. Any other value stays in
            // creation.
            if (result == 0) {
                sendCreate();
            } else if (result == 1) {
                setStage(LOGIN);
            }
            return;
        }
        // Keys are ignored while loading or waiting for the server.
        if (screenCode != LOGIN) {
            return;
        }
        switch (key) {
        case 1:
            // Up wraps around: from row 0, (0 + 5 - 1) % 5 = 4, the register row.
            cursor = (byte) ((cursor + rowLabels.length - 1) % rowLabels.length);
            break;
        case 2:
            cursor = (byte) ((cursor + 1) % rowLabels.length);
            break;
        case 3:
        case 4:
            if (cursor == 2 && zones.length > 0) {
                // Left adds zones.length - 1 instead of subtracting 1, which keeps the remainder
                // non-negative. For example, with 3 zones, index 0 goes to 2.
                game.selectedIndex = (byte) ((game.selectedIndex + (key == 3 ? zones.length - 1 : 1)) % zones.length);
            }
            break;
        case 5:
        case 6:
            // Rows 0 and 1 both open the account and password form. Fire on the zone row does
            // nothing.
            if (cursor < 2) {
                showLoginForm();
            } else if (cursor == 3) {
                login();
            } else if (cursor == 4) {
                register();
            }
            break;
        case 7:
            game.exitRequested = true;
            break;
        default:
            break;
        }
    }

    public final void onKeyRelease(int key) {
        if (screenCode == CREATING) {
            game.characterForm.cancelSlide();
        }
    }

    /** checks the form: account, password and zone must not be empty */
    private boolean checkFields() {
        // Account and password must each be 1 to 16 characters, the same 16 as the form's fields.
        if (!MainGameCanvas.lengthAtMost(game.playerName, 1, 16)
                || !MainGameCanvas.lengthAtMost(game.password, 1, 16)) {
            game.messageText = "请输入账号和密码.";
            return false;
        }
        // A negative index means no zone has been chosen.
        if (zones.length == 0 || game.selectedIndex < 0) {
            game.messageText = "请选择分区.";
            return false;
        }
        return true;
    }

    private void connect() {
        // Only one NetworkClient is created. Later logins and registrations reuse it. The host
        // comes from the Game-Server application property.
        if (game.serverLink == null) {
            String host = game.midlet.getAppProperty("Game-Server");
            game.serverLink = new NetworkClient(game, host);
        }
    }

    private void login() {
        if (!checkFields()) {
            return;
        }
        connect();
        // The chosen zone name is stored before sending, so the save made on a 1026 reply keeps
        // it.
        game.playerTag = zoneName();
        NetworkClient.accountName = game.playerName;
        game.serverLink.sendRoomJoin(game.playerName);
        NetworkClient.sendEntry(game.password, game.selectedIndex, 0, 0, 6, (byte) 0);
        game.messageText = "正在登录...";
        setStage(WAITING);
    }

    private void register() {
        if (!checkFields()) {
            return;
        }
        connect();
        NetworkClient.accountName = game.playerName;
        NetworkClient.sendRegistration(NetworkClient.buildRandomId(), game.playerName, game.password, zoneName(),
                game.playerName, false, "", MainGameCanvas.mcId);
        game.messageText = "正在注册...";
        setStage(WAITING);
    }

    private void sendCreate() {
        try {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
            // The message id comes first, then the fields in the order the class description gives
            // for 1028.
            dos.writeShort(1028);
            dos.writeByte(game.characterForm.getStyle());
            dos.writeByte(game.characterForm.getGender());
            dos.writeByte(game.characterForm.getHairIndex());
            dos.writeByte(game.characterForm.getColorIndex());
            dos.writeUTF(game.characterForm.getNickname());
            // DataOutputStream writes straight into the byte stream, so the array is complete
            // before close.
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
        game.messageText = "正在创建角色...";
        setStage(WAITING);
    }

    private void showLoginForm() {
        // The form is rebuilt on each open, prefilled with the current account and password.
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 1);
        loginForm = new Form("登录");
        accountField = new TextField("账号:", game.playerName, 16, TextField.ANY);
        passwordField = new TextField("密码:", game.password, 16, TextField.PASSWORD);
        loginForm.append(accountField);
        loginForm.append(passwordField);
        loginForm.addCommand(okCommand);
        loginForm.addCommand(backCommand);
        loginForm.setCommandListener(this);
        Display.getDisplay(game.midlet).setCurrent(loginForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == loginForm) {
            if (command == okCommand) {
                // Only OK takes the trimmed text. Back keeps the old values, and both return to
                // the canvas.
                game.playerName = accountField.getString().trim();
                game.password = passwordField.getString().trim();
            }
            Display.getDisplay(game.midlet).setCurrent(game);
        } else if (game.characterForm != null) {
            game.characterForm.commandAction(command, displayable);
        }
    }

    public final void handlePacket(int id, int flag, DataInputStream in) {
        try {
            switch (id) {
            case 9950:
                // The list is replaced. A zone whose name equals the saved tag becomes selected.
                // If no zone was selected yet, the first zone is taken until the saved one is
                // found.
                zones = new String[in.readUnsignedByte()];
                for (int i = 0; i < zones.length; i++) {
                    zones[i] = in.readUTF();
                    if (zones[i].equals(game.playerTag) || game.selectedIndex < 0) {
                        game.selectedIndex = (byte) i;
                    }
                }
                break;
            case 1027:
                byte registered = in.readByte();
                game.messageText = in.readUTF();
                // Only a successful registration saves the zone. Either way the screen returns to
                // login showing the server's text.
                if (registered == 0) {
                    game.playerTag = zoneName();
                    game.savePlayerInfo();
                }
                setStage(LOGIN);
                break;
            case 1026:
            case 1028:
                byte result = in.readByte();
                // The account and password are saved for both 0 and 1. A refusal carries a text. A
                // refused 1028 also shows an alert and stays in creation so the nickname can be
                // changed.
                if (result == 0) {
                    game.savePlayerInfo();
                    enterWorld(in);
                } else if (result == 1) {
                    game.savePlayerInfo();
                    game.messageText = "";
                    game.characterForm = new MapData(game, true);
                    setStage(CREATING);
                } else {
                    game.messageText = in.readUTF();
                    if (id == 1028) {
                        game.showError(game.messageText);
                    }
                    setStage(id == 1028 ? CREATING : LOGIN);
                }
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void enterWorld(DataInputStream in) throws java.io.IOException {
        // The own id from the 1026 or 1028 reply.
        NetworkClient.serverStatus = in.readInt();
        Fighter player = game.playerData;
        player.name = in.readUTF();
        player.sect = in.readByte();
        player.appearance = in.readByte();
        player.weaponStyle = in.readByte();
        byte colour = in.readByte();
        // The colour byte selects a row of levelGradient, whose first two entries are the body and
        // head styles.
        player.bodyStyle = MainGameCanvas.levelGradient[colour][0];
        player.headStyle = MainGameCanvas.levelGradient[colour][1];
        game.currentMapId = in.readInt();
        // The loop counts come from the array lengths, so those lengths must match the 16
        // shortcuts and 7 fashion bytes the server sends.
        for (int i = 0; i < player.slotBindings.length; i++) {
            player.slotBindings[i][0] = in.readInt();
            player.slotBindings[i][1] = in.readByte();
        }
        for (int i = 0; i < player.fashionHidden.length; i++) {
            player.fashionHidden[i] = in.readByte() == 1;
        }
        player.referralCode = in.readUTF();
        game.messageText = "";
        game.characterForm = null;
        NetworkClient.gameActive = true;
        // The main screen's stage is set to 4 only after the switch.
        game.switchScreen(this, game.mainScreen);
        ((BaseScreen) game.mainScreen).screenCode = 4;
        game.sendAction((byte) 1, (byte) 0, true);
    }
}
