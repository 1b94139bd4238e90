/*
 * Hosts the game's screens on a full-screen canvas and runs a repaint loop on its own thread. Each
 * paint hands the Graphics to the current BaseScreen, and key events are remapped to logical codes
 * before they reach that screen. The class also supplies shared drawing helpers: framed panels,
 * paged text with highlighted spans, digit sprites and floating numbers. It loads sprite, image
 * and sound resources, keeps options, key bindings, player info and map caches in record stores,
 * and builds outgoing action packets. Call loadSkillData before loadActorSprites, which registers
 * states on skillData, and call loadActorSprites before loadRoleModel, which copies
 * actorSprites[0].offsets.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;


final class MainGameCanvas extends GameCanvas implements Runnable {
    private static boolean fastMode = false;
    /**
     * Set to true by the constructor; when true, drawRgbRect fills through DirectUtils with the
     * first colour of the array instead of calling drawRGB.
     */
    private static boolean useDirectFill = false;
    static boolean debugOverlay = false;
    static boolean soundDisabled = false;
    static boolean altLayout = false;
    /**
     * The constructor sets this to 1; readSprites keeps at most ten frames per group when it is 0.
     */
    static byte screenMode = 2;
    static boolean reservedFlag = false;
    public static boolean juuEnabled = false;
    /**
     * Number of numbered skill images that loadSkillFrames reads; the constructor sets it to 87.
     */
    private static int skillFrameCount;
    /**
     * Number of numbered images per direction that loadRoleFrames reads; the constructor sets it
     * to 74.
     */
    private static int roleFrameCount;
    /**
     * First byte of the JX2OPTION record; loadOptions reads it and saveOptions writes it back
     * unchanged.
     */
    private static byte optionVersion = 0;
    /**
     * Read from the Mc-ID manifest attribute by the constructor, with "10" as the fallback.
     */
    static String mcId;
    /**
     * The constructor replaces this with the manifest URL, and loadGameConfig replaces it again
     * with the first string of the configuration stream.
     */
    static String downloadUrl = "http://game.example/ota/download.jsp";
    /**
     * Fallback used by readMcUrl when the manifest has no Mc-URL attribute; the constructor then
     * overwrites it with the value read.
     */
    private static String homeUrl = "http://game.example";
    /**
     * The constructor replaces the initial 40 with 60.
     */
    static byte levelLimit = 40;

    /**
     * Up to 50 entries, of which the first shortcutCount are meaningful; loadOptions reads the
     * count and then that many bytes, so a stored count above 50 makes the read throw and fall
     * back to defaults.
     */
    byte[] shortcutKeys = new byte[50];
    byte shortcutCount = 1;
    byte[] extraKeys = new byte[50];
    byte extraKeyCount = 1;

    /**
     * Indexed by map index: column 0 is matched against bundledMonsterMaps, columns 1 and 2
     * against specialIds with -1 meaning no entry, and column 3 against bundledObjectSets.
     */
    short[][] mapTable;

    short[][] itemAttrs;

    /**
     * The constructor replaces this list with {1, 28} before any lookup runs.
     */
    private static byte[] bundledMonsterMaps = {1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27,
            28, 29, 30};
    private static byte[] specialIds = {46};
    /**
     * Unlike the other bundled lists, these values are compared with the map index itself, not
     * with a mapTable column.
     */
    private static short[] bundledNpcMaps = {
            11, 12, 13, 14, 15, 16, 17, 18, 19
    };
    private static short[] bundledObjectSets = {
            1, 3
    };
    public static int drawCount = 0;
    /**
     * Raw device key codes for the logical keys 1 to 7; mapKeyCode compares the absolute value of
     * each incoming code with them, and JX2KEY stores them as one byte each in the order up, down,
     * left, left soft, fire, right, right soft.
     */
    static int keyRight = 6;
    static int keyRightSoft = 7;
    static int keyFire = 5;
    static int keyUp = 1;
    static int keyDown = 2;
    static int keyLeft = 3;
    static int keyLeftSoft = 4;
    /**
     * Target frame time in milliseconds; run waits out whatever part of it the repaint request did
     * not use.
     */
    static int frameDelay = 75;
    static short screenWidth;
    static short screenHeight;
    /**
     * Set by the constructor from screenWidth: 0 below 176 pixels, 1 from 176 to 239, 2 from 240
     * up; scrollMap acts only in class 0.
     */
    static byte screenSizeClass = 0;
    boolean autoBattle = true;
    byte displayOption;
    byte spareOption = 0;
    short sequenceNo = 1;
    /**
     * Offset added to the digit-key index in mapKeyCode, so page 8 makes key '1' read slot 8 of
     * slotTable.
     */
    byte skillPage = 0;
    private static byte maxImages = 50;

    /**
     * Used as the text line height and, in the label helpers, as the width allowed per character.
     */
    final static int fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL).getHeight();
    /**
     * Pairs of RGB colours; drawColorText and the label helpers use the first colour of the chosen
     * pair.
     */
    final static int[][] colorPalette = {{16768256, 16768256}, {60928, 2254336}, {15724527, 3682608},
            {39423, 1976639}, {16711680, 7798784}, {16777164, 11184810}, {12255453, 5570662}, {16750899, 0},
            {16187322, 0}, {11662079, 0}, {11184810, 0}, {30668, 0}, {16757486, 16757486}, {8974079, 8974079},
            {14540253, 14540253}, {11184810, 11184810}, {16711935, 16711935}, {16777215, 16777215},
            {15139050, 15139050}, {14063360, 14063360}, {16711680, 16711680}, {65280, 65280}, {0, 0}};

    SFMIDlet midlet;

    public Graphics graphics = null;

    public BaseScreen currentScreen = null;

    public Fighter playerData = null;

    private Image[][] rideSprites = null;

    Image[][] skillSprites = null;

    private Image blackMask = null;

    Image clockIcon = null;

    Image whiteMask = null;

    Image shortcutIcon = null;

    private Image[][] weaponSprites = null;

    public static byte statusCode;

    ChatScreen chatScreen;
    NoticeDialog loginScreen = null;
    GameScreen mainScreen = null;
    BattleScreen startScreen = null;
    OptionsMenu settings = null;
    MapData characterForm = null;
    Command emojiCommand;
    Command sendCommand;
    RechargeMenu dialogScreen = null;

    public static String[][] npcNames;
    public static String[][] itemNames;
    public static String[] monsterNames;
    public static short[] levelTable;
    public static byte[][] dataBlocks;
    public static short[] keyCodes;

    String statusText = "";
    String messageText = "";
    byte tickCount;
    boolean needRefresh = false;
    byte selectedIndex = -1;

    /**
     * Cleared under its own lock when the session ends in switchScreen.
     */
    Vector eventQueue = new Vector();

    Image bannerImage = null;

    Image iconImage = null;

    int currentMapId;
    byte lastAction = -1;
    private static Random randomSource = new Random();
    public NetworkClient serverLink;
    int[][] slotTable = new int[9][4];
    private int frameTimer = 0;
    short scrollX;
    short scrollY;
    boolean dirty = false;
    private String[] menuItems;
    byte menuMode;
    byte menuCursor;
    String[] wrappedLines;

    /**
     * Page count worked out by the last drawPagedText call, four lines per page.
     */
    private int pageCount;

    /**
     * Text of the last drawPagedText call; page 0 rewraps only when the new text differs from it.
     */
    private String lastText = null;

    /**
     * Wrapped lines drawn by drawPagedText; they stay cached between frames so a dialog is not
     * rewrapped every paint.
     */
    private String[] pageLines = null;

    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static boolean paused;

    public int[][] skillLevels = new int[4][5];
    public int[][] skillExp = new int[4][5];

    private SpriteDrawer equipDrawer = null;
    private Image[][][] roleSprites = null;

    Image[][] equipSprites = null;
    Image[][] mountSprites = null;
    static String errorMessage = null;
    /**
     * The loop in run keeps going only while the running thread is this one, so setting it to null
     * ends the loop.
     */
    private Thread gameThread;
    boolean exitRequested = false;
    public static int menuStep = 0;
    byte frameTick;
    /**
     * Follower offsets from the leader, indexed as [side][follower][x or y]; side 0 is used when
     * facing is not 3 and side 1 mirrors the x offsets for facing 3.
     */
    private static byte[][][] followerOffsets = {
            {{-10, -10}, {-12, 0}, {-22, 0}, {-10, 11}},
            {{10, -10}, {12, 0}, {22, 0}, {10, 11}}
    };

    public static final int[][] levelGradient = {{16777215, 15395578}, {16714752, 10158080}, {16725504, 10158080},
            {16730112, 10158080}, {16736256, 10158592}, {16743936, 10164736}, {16750080, 10172416},
            {16757760, 10178560}, {16762368, 10183168}, {16768512, 10190848}, {16773120, 10195456},
            {15793920, 9214720}, {14221056, 7248640}, {13041408, 5675776}, {11075328, 4102912}, {9502464, 2530048},
            {7929600, 957184}, {6749952, 39680}, {5177088, 39706}, {1638144, 39736}, {458496, 39760},
            {65310, 39796}, {65328, 39820}, {65358, 35995}, {65376, 29851}, {65400, 23707}, {65424, 17563},
            {65448, 11419}, {65478, 5275}, {65496, 667}, {65514, 155}, {63231, 155}, {57087, 524443},
            {50943, 524443}, {46335, 2883739}, {40191, 2883739}, {34047, 4456603}, {29439, 6029467},
            {23295, 6029467}, {15615, 7209115}, {9471, 7209115}, {1791, 9175195}, {3145983, 9175195},
            {4718847, 10158226}, {6291711, 10158226}, {7864575, 10158202}, {8651007, 10158202},
            {9437439, 10158178}, {10617087, 10158178}, {11403519, 10158154}, {12976383, 10158154},
            {13762815, 10158154}, {14942463, 10158124}, {16711933, 10158124}, {16711914, 10158100},
            {16711884, 10158100}, {16711854, 10158088}, {16711836, 10158088}, {16711806, 10158080},
            {16711782, 10158080}, {16711764, 10158130}, {4473924, 0}};

    public int[] equipStats = new int[5];
    String playerName = "";
    String password = "";
    String playerNote = "";
    String playerTag = "";
    byte loadStage;
    /**
     * One row per brace pair of the last formatted text, each cell packing (column << 8) | row;
     * drawTextLines reads it together with markupCount.
     */
    private int[][] markupRanges;
    private int markupCount = 0;
    public int mapScrollX;
    public int mapScrollY;
    boolean scrollEnabled = true;
    short moveX;
    short moveY;
    boolean touchEnabled = true;
    int selectedSlot = -1;
    boolean inBattle = false;
    int repaintCount = 0;

    /**
     * Number of live floating texts; the ten parallel effect arrays hold them packed at indices 0
     * to effectCount - 1, up to 80.
     */
    private static byte effectCount = 0;
    private static short[] effectValue = null;
    private static byte[] effectTimer = null;
    private static short[] effectX = null;
    private static short[] effectY = null;
    private static byte[] effectType = null;
    private static Sprite[] effectOwner = null;
    private static byte[] effectDelay = null;
    private static byte[] effectAccum = null;
    private static boolean[] effectActive = null;
    /**
     * Four slots sharing one drawer, filled by loadActorSprites.
     */
    public SpriteDrawer[] actorSprites = null;
    public SpriteDrawer skillData = null;
    public SpriteDrawer weaponData = null;
    public SpriteDrawer rideData = null;
    public SpriteDrawer mnpcData = null;
    /**
     * Animation state arrays registered on mnpcData for actions 0 and 1 by loadRideModels.
     */
    public int[] mnpcSlots = new int[5];
    public int[] mnpcStates = new int[5];
    public Image[][] mnpcSprites = null;

    /**
     * typeKeys is the lookup key for the parallel arrays typeFlags, typeEnabled, typeValues and
     * typeLevels, searched by the lookupType methods.
     */
    public static byte[] typeKeys = null;
    public static boolean[] typeFlags = null;
    public static boolean[] typeEnabled = null;
    public static byte[] typeValues = null;
    public static byte[] typeLevels = null;

    int drawX;
    int drawY;

    private static byte[] pngHeader = {
            (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
            (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };
    Image[] iconImages;
    /**
     * One colour per colour theme, indexed by OptionsMenu.colorTheme; initLineColors copies the
     * chosen one across lineColors.
     */
    public static final int[] modeColors = {-1438561171, -1439353806, -1436075957};
    /**
     * A row of screenWidth copies of the theme colour, suitable for drawRgbRect, where drawRGB
     * with scan length 0 repeats the same row for every line.
     */
    int[] lineColors;
    int[] rowBuffer;
    int selectedMap = -1;
    String tipText = null;
    String tipTitle = null;
    boolean needsRedraw = false;
    int hudBarX = 0;
    int hudBarY = 0;
    int hudCount = 0;
    int hudOffset = 0;

    int hudStep = 0;

    int hudIndex = 0;

    /**
     * Gradient colours for the inside of framed boxes, indexed by OptionsMenu.colorTheme; the top
     * array is passed as drawGradientBar's first colour and the bottom array as its second.
     */
    private int[] panelTopColors = {3167587, 7108180, 6426368};
    private int[] panelBottomColors = {4556956, 9488014, 16187392};

    int[][] equipTable = null;
    int[][] skillTable = null;
    int[][] attackTable = null;
    int[][] petTable = new int[2][5];
    int[] iconSlots;

    /**
     * Animation state for the spinning busy icon; loadSkillData registers it on skillData and
     * drawBusyIcon steps it each call.
     */
    private int[] busyIconFrame;
    int[] priceTable;
    int[] statTable;
    int[] skillCooldown;
    int[] buffTimes = new int[5];
    int[] buffValues = new int[5];
    int[] nameIds = new int[5];
    int[] ratioTable = new int[5];
    int[] levelMods = new int[5];
    int[] spawnTable = new int[5];
    int[] eventTable = new int[5];
    private int[] suitAura3 = new int[5];
    private int[] suitAura4 = new int[5];
    private int[] suitAura5 = new int[5];
    private int[] suitAura6 = new int[5];
    private int[] suitAura7 = new int[5];
    private int[] suitAura8 = new int[5];
    private int[] suitAura9 = new int[5];
    int[] bonusHp = new int[5];
    int[] bonusMp = new int[5];
    int[] bonusAtk = new int[5];
    int[] bonusDef = new int[5];
    int[] bonusSpeed = new int[5];
    int[] bonusCrit = new int[5];
    int[] bonusEvade = new int[5];
    int[] bonusHit = new int[5];
    int[] bonusLuck = new int[5];
    int[] bonusFire = new int[5];
    int[] bonusIce = new int[5];
    int[] bonusWind = new int[5];
    int[] rewardTable;
    public int hudMarginX = 40;
    public int hudMarginY = 60;
    boolean hudVisible = false;
    boolean saving = false;
    boolean loadingData = false;
    /**
     * Sine of 0 to 90 degrees in whole degrees, scaled so that 256 stands for 1.0; sin mirrors it
     * for the other quadrants.
     */
    private static final short[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35,
            40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100,
            104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146,
            150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187,
            190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219,
            221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242,
            243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254,
            254, 255, 255, 255, 256, 256, 256};

    /**
     * run increments this once per frame and sendHeartbeat resets it when it sends a packet.
     */
    private static int idleCount = 0;

    private static int idleLimit = 140;

    /**
     * Slide-in reward messages, at most five, shared by queueFloatText and drawFloatMessages under
     * its own lock.
     */
    private Vector messageQueue = new Vector();

    /**
     * Background music player; playBgm replaces it each time and stopBgm closes it.
     */
    private static Player bgmPlayer = null;

    private static Player[] hitPlayers = null;

    private static Player actionPlayer = null;

    /**
     * Touch input is ignored: the three pointer handlers have empty bodies.
     */
    public final void pointerDragged(int mouseX, int mouseY) {
    }

    public final void pointerPressed(int mouseX, int mouseY) {
    }

    public final void pointerReleased(int mouseX, int mouseY) {
    }

    /**
     * Returns a value in the closed range minValue to maxValue; when minValue is not below
     * maxValue it returns minValue without drawing a number.
     */
    public static int randomBetween(int minValue, int maxValue) {
        if (minValue >= maxValue) {
            return minValue;
        }
        // A new Random is seeded from the shared generator on every call, so successive calls do
        // not share one sequence.
        Random random = new Random((randomSource.nextLong()));
        int randomNumber = random.nextInt();
        if (randomNumber < 0) {
            randomNumber = -randomNumber;
        }
        // The span is max - min + 1; for 3 to 5 it is 3, so a non-negative draw gives 0, 1 or 2
        // and the result is 3, 4 or 5.
        return randomNumber % (maxValue + 1 - minValue) + minValue;
    }

    /**
     * Fills a rectangle from an ARGB array; the DirectUtils path reads only array[0] as a solid
     * colour, while drawRGB uses width entries per row.
     */
    public final void drawRgbRect(int[] array, int x, int y, int width,
            int height) {
        if (useDirectFill) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(array[0]);
            graphics.fillRect(x, y, width, height);
            return;
        }
        // A scan length of 0 makes drawRGB read the same width entries for every row, so the array
        // needs at least width colours, and alpha is honoured.
        graphics.drawRGB(array, 0, 0, x, y, width, height, true);
    }

    /**
     * Key codes not listed in keyCodes are always usable; a listed key is usable when its bit is
     * set in playerData.unlockedKeyMask, so index 3 needs mask bit 8.
     */
    public final boolean canUseKey(int keyCode) {
        byte keyIndex = -1;
        for (byte i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                keyIndex = i;
                break;
            }
        }
        // Not found in the restricted list, so no unlock is required.
        if (keyIndex == -1) {
            return true;
        }
        if (((playerData.unlockedKeyMask >> keyIndex) & 1) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Draws the bottom bar: helpText in a box at the right edge and actionText in a box at the
     * left edge, each sized at fontHeight pixels per character plus padding; nothing is drawn
     * while the saving flag is set.
     */
    public final void drawActionLabels(String helpText, String actionText) {
        if (saving) {
            return;
        }
        // Top of the bar; with a 208-pixel screen and a 14-pixel font the boxes start at y 188 and
        // are 20 pixels tall.
        int lineOffset = screenHeight - (fontHeight + 6);
        if (!helpText.equals("")) {
            drawFramedBox((byte) 16, screenWidth - (fontHeight
                    * helpText.length() + 8), lineOffset, fontHeight
                    * helpText.length() + 8, fontHeight + 6, true);
            graphics.setColor(colorPalette[2][0]);
            // The x value is the centre of the right-hand box, which starts at screenWidth minus
            // the box width.
            graphics.drawString(helpText, screenWidth - (fontHeight
                    * helpText.length() + 8) / 2, lineOffset + 3,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (!actionText.equals("")) {

            drawFramedBox((byte) 16, 0, lineOffset, fontHeight
                    * actionText.length() + 9, fontHeight + 6, true);
            // Action labels matching one of these four strings are drawn in green; any other label
            // uses palette colour 2.
            String[] arr = new String[]{"操作", "接受任务", "升级", "领取"};
            boolean isSpecialText = false;
            for (byte i = 0; i < arr.length; i++) {
                if (actionText.equals(arr[i])) {
                    isSpecialText = true;
                    break;
                }
            }
            if (isSpecialText) {
                graphics.setColor(0x00ff00);
            } else {
                graphics.setColor(colorPalette[2][0]);
            }
            graphics.drawString(actionText, (fontHeight * actionText.length() + 9) / 2,
                    lineOffset + 3, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * In menu mode 0 the dialog text is the left label; in mode 1 the left label is empty and the
     * pop-up list of menuItems is drawn above the bottom edge.
     */
    public final void drawDialogText(String hint, String dialogText) {
        drawActionLabels(hint, (menuMode == 0) ? dialogText : "");
        if (menuMode != 1) {
            return;
        }
        // The list sits flush with the bottom: three items with a 14-pixel font give a 48-pixel
        // box starting 48 pixels above the screen's bottom.
        int lineOffset = screenHeight - ((fontHeight * menuItems.length) + 6);
        int menuHeight = fontHeight * menuItems.length;
        // The box width comes from the first item's character count alone, and every item is
        // centred in that width.
        int charCount = menuItems[0].length();
        drawFramedBox((byte) 15, 0, lineOffset, fontHeight
                * charCount + 9, menuHeight + 6, true);
        graphics.setColor(0);
        // The black bar under the cursor row is drawn before the text so the item stays readable
        // on top of it.
        graphics.fillRect(2, lineOffset + 3 + (menuCursor * fontHeight),
                fontHeight * charCount + 5, fontHeight);
        graphics.setColor(colorPalette[2][0]);

        for (byte i = 0; i < menuItems.length; i++) {
            graphics.drawString(menuItems[i],
                    (fontHeight * charCount + 9) / 2, lineOffset + 3
                            + (i * fontHeight), Graphics.HCENTER
                            | Graphics.TOP);
        }
    }

    /**
     * Uses logical key codes: in mode 0 key 6 opens the list and stores the options; in mode 1
     * keys 1 and 2 move the cursor with wrap-around, key 6 is consumed, and key 7 closes. Returns
     * true when the key was consumed.
     */
    public final boolean handleMenuKey(String[] options, int keyCode) {
        if (menuMode == 0) {
            if (keyCode == 6) {
                menuCursor = 0;

                menuItems = options;
                menuMode = 1;
                return true;
            }
        } else {
            switch (keyCode) {
                case 1:
                    // With three options, moving up from index 0 gives -1, which wraps to index 2.
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (options.length - 1);
                    }
                    return true;
                case 2:
                    menuCursor++;
                    if (menuCursor > options.length - 1) {
                        menuCursor = 0;
                    }
                    return true;
                // Consumed without closing; menuCursor holds the choice for the caller to read.
                case 6:
                    return true;
                case 7:
                    menuCursor = 0;
                    menuMode = (byte) 0;
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Draws a panel: an optional gradient interior, edges tiled from strip image 36 when flag is
     * 15 and 37 otherwise, and four corners from iconImages[flag]; a box as tall as the screen is
     * shortened by the bar height so the bottom labels stay visible.
     */
    public final void drawFramedBox(byte flag, int x, int y, int boxW,
            int boxH, boolean drawClient) {
        if (boxH == screenHeight) {
            boxH -= fontHeight + 6;
        }
        int panelIndex = 0;

        int dW2 = 0;
        int dH2 = 0;
        int sW;
        int dH;
        int offsetX;

        if (drawClient) {
            drawGradientBar(x + 3, y + 3, boxW - 6, boxH - 6,
                    panelTopColors[OptionsMenu.colorTheme], panelBottomColors[OptionsMenu.colorTheme]);
        }

        // Only flag 15 selects strip 36; any other flag, such as 16 for the labels, selects strip
        // 37.
        if (flag == 15) {
            panelIndex = 36;
        } else {
            panelIndex = 37;
        }

        // top and bottom edges
        offsetX = x + 5;
        sW = boxW - 10;
        dH = boxH;
        // Tiles across the edge length; the last tile is clipped, so for a 100-pixel edge and
        // 30-pixel tiles j runs 0 to 3 and the fourth tile is 10 pixels wide.
        for (int j = 0; j < sW / (iconImages[panelIndex].getWidth()) + 1; j++) {
            dW2 = iconImages[panelIndex].getWidth();
            if ((j * iconImages[panelIndex].getWidth() + dW2) > sW) {
                dW2 = sW - j * iconImages[panelIndex].getWidth();
            }
            drawSprite(offsetX + j * iconImages[panelIndex].getWidth(), y, dW2,
                    iconImages[panelIndex].getHeight(), 0, 0,
                    iconImages[panelIndex], 0);
            // The bottom edge reuses the strip with transform 3, the MIDP 180-degree rotation,
            // placed one strip height above the bottom.
            drawSprite(offsetX + j * iconImages[panelIndex].getWidth(), y + dH
                    - iconImages[panelIndex].getHeight(), dW2,
                    iconImages[panelIndex].getHeight(), 0, 0,
                    iconImages[panelIndex], 3);
        }

        // left and right edges, drawn with the same strip rotated
        offsetX = x + 2;
        int sH = y + 5;
        int sH2 = boxW - 4;
        int dW = boxH - 10;
        for (int j = 0; j < dW / (iconImages[panelIndex].getWidth()) + 1; j++) {

            dH2 = iconImages[panelIndex].getWidth();
            if ((j * iconImages[panelIndex].getWidth() + dH2) > dW) {
                dH2 = dW - j * iconImages[panelIndex].getWidth();
            }
            // Transforms 6 and 5 are the MIDP 270 and 90 degree rotations, so the horizontal strip
            // runs down the left and right sides; the clipped length dH2 becomes the drawn height.
            drawSprite(offsetX, sH + j * iconImages[panelIndex].getWidth(),
                    dH2, iconImages[panelIndex].getHeight(), 0, 0,
                    iconImages[panelIndex], 6);
            drawSprite(offsetX + sH2 - iconImages[panelIndex].getHeight(), sH
                    + j * iconImages[panelIndex].getWidth(), dH2,
                    iconImages[panelIndex].getHeight(), 0, 0,
                    iconImages[panelIndex], 5);
        }

        int offsetX2 = x + boxW - iconImages[flag].getWidth();
        int offsetY2 = y + boxH - iconImages[flag].getHeight();
        // The loop reads the first three columns of each row: x, y and transform; transforms 0, 2,
        // 1 and 3 mirror one corner image into the four corners.
        int[][] corners = {
                {x, y, 0, 4, 4},
                {offsetX2, y, 2, 9, 4},
                {x, offsetY2, 1, 4, 9},
                {offsetX2, offsetY2, 3, 9, 9}
        };

        for (int i = 0; i < 4; i++) {
            drawSprite(corners[i][0], corners[i][1],
                    iconImages[flag].getWidth(),
                    iconImages[flag].getHeight(), 0, 0, iconImages[flag],
                    corners[i][2]);
        }

    }

    /**
     * Paged text with no face portrait; the hint flag controls the next-page arrow.
     */
    public final boolean showText(String nextText, int page,
            boolean hint) {
        return drawPagedText(nextText, page, hint, false, (byte) 4, 0,
                -1);
    }

    /**
     * Like showText but with a face portrait on the first page; drawPagedText receives true for
     * hint.
     */
    public final boolean showTextAt(String nextText, int page,
            boolean hint, int faceIndex) {
        return drawPagedText(nextText, page, true, false, (byte) 4, 0,
                faceIndex);
    }

    /**
     * Draws one page of wrapped text in a centred panel and returns true when the text spans more
     * than one page; returns false for null text, for a page past the end, or for a single-page
     * text.
     */
    private boolean drawPagedText(String text, int page, boolean hint,
            boolean recollect, byte texttype, int textOffsetY, int faceIndex) {
        // frameTick wraps from 127 back to 0 and drives the one-pixel bob of the next-page arrow.
        if (++frameTick == 127) {
            frameTick = 0;
        }
        if (text == null) {
            wrappedLines = null;
            return false;
        }
        short panelWidth = screenWidth;
        // Room for four lines plus 37 pixels of padding; with a 14-pixel font the panel is 93
        // pixels tall.
        short panelHeight = (short) ((fontHeight << 2) + 12 + 10 + 15);
        // Centred vertically and then raised by 20 pixels.
        short panelY = (short) ((screenHeight - panelHeight) / 2 - 20);

        // A face portrait needs an extra 13 pixels of indent and 10 fewer pixels of wrap width.
        short textIndentX = (short) (5 + (faceIndex == -1 ? 5 : 18));
        short textIndentY = (short) (panelY + 5 + 5);
        short wrapW = (short) (panelWidth - 10 - (faceIndex == -1 ? 10 : 20));

        int lines;
        // Page 0 rewraps only when the text changed since the last call; later pages reuse
        // wrappedLines and wrap afresh only if a null text call cleared it.
        if (page <= 0) {
            page = 0;
            if (!text.equals(lastText)) {
                pageLines = formatText(text, wrapW, true);
            }
            lines = pageLines.length;
            wrappedLines = pageLines;
        } else {
            if (wrappedLines == null) {
                wrappedLines = formatText(text, wrapW, true);
            }
            pageLines = wrappedLines;
            lines = wrappedLines.length;
        }
        lastText = text;

        drawFramedBox((byte) 15, 0, panelY, panelWidth, panelHeight, true);
        // Rounds up to whole pages of four lines: 9 lines give 2, and since 8 is less than 9 the
        // count becomes 3.
        pageCount = lines / 4;
        if ((pageCount << 2) < lines) {
            pageCount++;
        }
        // A page past the end resets GameScreen.textPage to 0; the empty panel has already been
        // drawn this frame.
        if (page >= pageCount) {
            GameScreen.textPage = 0;
            return false;
        }
        // Scrollbar: a 3-pixel black track with a 1-pixel thumb; a 93-pixel panel gives a 72-pixel
        // track, so with 3 pages the thumb is 24 pixels tall and moves 24 pixels per page.
        if (1 < pageCount && page >= 0) {
            graphics.setColor(0);
            graphics.fillRect(panelWidth + 0 - 6, panelY + 8, 3,
                    panelHeight - 19);
            graphics.setColor(15724527);
            graphics.fillRect(panelWidth + 0 - 5, panelY + 9 + (panelHeight - 21) / pageCount * page, 1,
                    (panelHeight - 21) / pageCount);
        }
        // The face sheet holds five 15-pixel faces per row, so face 7 comes from column 2, row 1,
        // at source (30, 15).
        if (page <= 0 && faceIndex != -1) {
            drawSprite(textIndentX - 15, textIndentY, 15, 15, faceIndex % 5 * 15,
                    faceIndex / 5 * 15, iconImages[13], 0);
        }

        // Four lines per page, spaced fontHeight + 3 pixels, with highlighted spans redrawn in
        // green.
        drawTextLines(pageLines, page, textIndentX, textIndentY, fontHeight + 3,
                4, true, 0);

        // The arrow shows only when a later page exists and drops one pixel on every fifth
        // frameTick.
        if (hint && page < pageCount - 1) {
            drawArrowIcon(panelWidth + 0 - 20, panelY + panelHeight
                    - ((frameTick % 5 != 0) ? 16 : 15), 2);
        }
        if (pageCount > 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws an integer with 5-by-7 digit cells from iconImages[5]; unless the anchor holds LEFT,
     * RIGHT, TOP or BOTTOM nothing is drawn.
     */
    public final void drawNumber(int x, int y, long number, int anchor) {
        if ((anchor & (4 | 8 | 16 | 32)) == 0) {
            return;
        }
        // Counts digits by repeated division: 305 gives 3.
        int digits = 1;
        long temp = Math.abs(number);

        while (temp > 9) {
            temp /= 10;
            digits++;
        }
        // RIGHT moves the start left by the full width, so 3 digits start 15 pixels left of x;
        // BOTTOM lifts the digits by their 7-pixel height.
        if ((anchor & 8) != 0) {
            x -= digits * 5;
        }
        if ((anchor & 32) != 0) {
            y -= 7;
        }
        // The minus sign is the cell at source x 75 and sits just left of the first digit.
        if (number < 0) {
            drawSprite(x - 5, y, 5, iconImages[5].getHeight(), 75, 0,
                    iconImages[5], 0);
        }

        // Digits are taken least significant first and placed from the right: for 305, 5 goes at x
        // + 10, 0 at x + 5 and 3 at x.
        for (int i = 0; i < digits; i++) {
            final int bit = (int) Math.abs(number % 10);
            number /= 10;
            drawSprite(x + (digits - 1 - i) * 5, y, 5, 7, bit * 5, 0,
                    iconImages[5], 0);
        }
    }

    /**
     * Builds the canvas in a fixed order: screen metrics and per-build settings, manifest values,
     * stored key bindings, the screens and shared arrays, and finally the login screen, which
     * becomes current before it is initialised.
     */
    protected MainGameCanvas(SFMIDlet midlet) {
        // Passing false keeps normal key events coming to keyPressed and keyReleased.
        super(false);
        this.setFullScreenMode(true);
        // These assignments override the field initialisers, so the values here are the ones the
        // rest of the class sees.
        fastMode = false;
        useDirectFill = true;
        debugOverlay = false;
        soundDisabled = false;
        altLayout = false;
        screenMode = 1;
        skillFrameCount = 87;
        roleFrameCount = 74;
        bundledMonsterMaps = new byte[]{1, 28};
        levelLimit = 60;
        Fighter.modeLimit = 15;
        screenHeight = (short) getHeight();
        screenWidth = (short) getWidth();
        // Example: a 176-pixel-wide screen is class 1 and a 240-pixel one is class 2.
        if (screenWidth < 176) {
            screenSizeClass = 0;
        } else if (screenWidth >= 176 && screenWidth < 240) {
            screenSizeClass = 1;
        } else {
            screenSizeClass = 2;
        }
        // The HUD anchor sits 40 pixels in from the right edge.
        hudMarginX = screenWidth - 40;

        this.midlet = midlet;
        MainGameCanvas.mcId = readMcId();

        // Both URL fields receive the same manifest value.
        MainGameCanvas.downloadUrl = MainGameCanvas.homeUrl = readMcUrl();
        MainGameCanvas.juuEnabled = readMcJuu();
        RecordStore rs = null;
        // Reads seven key codes from record 1 of JX2KEY in the order saveKeys writes them; on any
        // failure, including a first run with no record, the store is closed if open and the
        // current defaults are written.
        try {
            rs = RecordStore.openRecordStore("JX2KEY", true);
            byte[] keyData = rs.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(keyData);
            DataInputStream dis = new DataInputStream(bais);
            keyUp = dis.readByte();
            keyDown = dis.readByte();
            keyLeft = dis.readByte();
            keyLeftSoft = dis.readByte();
            keyFire = dis.readByte();
            keyRight = dis.readByte();
            keyRightSoft = dis.readByte();
            dis.close();

            rs.closeRecordStore();
        } catch (Exception e) {
            // rs may still be null if opening failed; the inner catch absorbs the resulting
            // exception.
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            MainGameCanvas.saveKeys();
        }

        mainScreen = new GameScreen();
        startScreen = new BattleScreen(this);

        // Fifty image slots; loadIcons and other loaders fill fixed indices, and the framing code
        // uses slots 15, 16, 36 and 37.
        iconImages = new Image[maxImages];
        loginScreen = new NoticeDialog();

        busyIconFrame = new int[5];
        priceTable = new int[5];
        statTable = new int[5];
        skillCooldown = new int[5];
        rewardTable = new int[5];
        effectCount = 0;
        // Capacity of 80 floating texts, the limit addFloatText checks.
        effectValue = new short[80];
        effectTimer = new byte[80];
        effectX = new short[80];
        effectY = new short[80];
        effectType = new byte[80];
        effectOwner = new Sprite[80];
        effectDelay = new byte[80];
        effectAccum = new byte[80];
        effectActive = new boolean[80];

        NoticeDialog.appVersion = this.midlet.getAppProperty("MIDlet-Version");
        // The login screen is made current first and then initialised with this canvas.
        currentScreen = loginScreen;
        loginScreen.init(this);
    }

    /**
     * Reads the jar manifest as one string and takes everything after the Mc-URL key, trimmed, so
     * the URL must be the last attribute; a key at the very start of the text or a read error
     * gives homeUrl.
     */
    private String readMcUrl() {
        try {
            InputStream is = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");

            byte[] buf = new byte[is.available()];
            is.read(buf);
            String bufAsString = new String(buf);
            String key = "Mc-URL:";
            int keyIndex = bufAsString.indexOf(key);
            String url = homeUrl;
            if (keyIndex > 0) {
                url = bufAsString.substring(keyIndex + key.length()).trim();
            }

            return url;

        } catch (Exception e) {
            System.out.println("mc-url error");
        }
        return homeUrl;
    }

    /**
     * The value sits between the Mc-Juu and Mc-URL keys; only "1" enables the flag, and a missing
     * Mc-URL key makes substring throw, which returns false.
     */
    private boolean readMcJuu() {
        try {
            InputStream is = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");

            byte[] buf = new byte[is.available()];
            is.read(buf);
            String bufAsString = new String(buf);
            String key = "Mc-Juu:";
            int keyIndex = bufAsString.indexOf(key);
            String juu = "0";
            if (keyIndex > 0) {
                juu = bufAsString.substring(keyIndex + key.length(),
                        bufAsString.indexOf("Mc-URL:")).trim();
            }

            return juu.equals("1");

        } catch (Exception e) {
            System.out.println("mc-juu error");
        }
        return false;
    }

    /**
     * The value sits between the Mc-ID and Mc-Juu keys; without the key, or on any error, the
     * result is "10".
     */
    private String readMcId() {
        try {
            InputStream is = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");

            byte[] buf = new byte[is.available()];
            is.read(buf);
            String bufAsString = new String(buf);
            String key = "Mc-ID:";

            int keyIndex = bufAsString.indexOf(key);
            String id = "10";
            if (keyIndex > 0) {
                id = bufAsString.substring(keyIndex + key.length(),
                        bufAsString.indexOf("Mc-Juu:")).trim();
            }

            return id;

        } catch (Exception e) {
            System.out.println("mc-id error");
        }
        return "10";

    }

    /**
     * Releases the old screen and resets the text page; leaving the main screen for the login
     * screen tears down the whole session instead of initialising the login screen, while any
     * other change calls toScreen.init.
     */
    public final void switchScreen(BaseScreen fromScreen,
            BaseScreen toScreen) {
        fromScreen.release();
        GameScreen.textPage = 0;

        if (fromScreen == mainScreen && toScreen == loginScreen) {
            // the session's network loop ends before its player is cleared: it sends no place of the new one
            resetServerLink();
            stopBgm();
            skillPage = 0;
            mainScreen.resetSession();

            settings = null;

            mainScreen.currentDialog = null;

            chatScreen = null;
            // Locked on the queue itself, the same monitor other users of eventQueue can hold.
            synchronized (eventQueue) {
                eventQueue.removeAllElements();
            }

            NetworkClient.useLongId = false;
            playerName = "";
            password = "";
            playerNote = "";
            playerTag = "";
            loadStage = (byte) 0;
            messageText = "";
            needRefresh = false;

            statusText = "";
            loginScreen.setStage((byte) 0);
            playerData = null;
            // A fresh player object with a null slotTable, so mapKeyCode skips digit-key mapping
            // until slots are filled again.
            playerData = new Fighter(this);

            playerData.slotTable = null;
            // Requests a collection before the login images are reloaded.
            System.gc();
            loginScreen.images = new Image[NoticeDialog.imagePaths.length];

            loginScreen.loadImages();
            mainScreen.flags = new boolean[7];
            startScreen.buffer = null;

        } else {
            toScreen.init(this);
        }

        currentScreen = toScreen;
    }

    /**
     * Drops the network client and clears its static session fields; nothing happens when there is
     * no link.
     */
    public final void resetServerLink() {
        if (serverLink == null) {
            return;
        }
        serverLink.thread = null;
        NetworkClient.serverStatus = 0;
        NetworkClient.accountName = "";
        NetworkClient.gameActive = false;
        serverLink = null;
    }

    /**
     * Renders one frame through the current screen and stores the Graphics in this.graphics, which
     * every drawing helper uses; an exception from render is printed and kept in errorMessage with
     * the prefix "show ".
     */
    public final void paint(Graphics graphics) {
        drawCount = 0;
        this.graphics = graphics;
        this.graphics.setFont(smallFont);
        final long start = System.currentTimeMillis();

        try {
            currentScreen.render();
        } catch (Exception ex) {
            ex.printStackTrace();
            MainGameCanvas.errorMessage = "show " + ex.toString();
        }

        // Blacks out any area right of screenWidth, which can differ from the canvas width after
        // sizeChanged.
        this.graphics.setColor(0);
        this.graphics.fillRect(screenWidth, 0, this.getWidth() - screenWidth,
                this.getHeight());

        // The rate comes from the render time alone; 50 ms gives 20 frames per second, and a 0 ms
        // render leaves fps at 0.
        final long end = System.currentTimeMillis() - start;
        int fps = 0;
        if (end != 0) {
            fps = (int) (1000 / end);
        }

        // warn the player once the frame rate stays low for a while
        if (OptionsMenu.presetLevel != 2 && OptionsMenu.speedCheck == 0
                && currentScreen == mainScreen
                && GameScreen.frameCounter % 15 == 0) {
            // Sampled every 15th game frame: a sample below 8 fps adds to lowFpsCount, and the
            // notice appears once 20 samples build up while screenCode is 0, after which the count
            // starts again.
            if (fps < 8) {
                mainScreen.lowFpsCount++;
                if (((BaseScreen) mainScreen).screenCode == 0
                        && mainScreen.lowFpsCount >= 20) {
                    mainScreen.lowFpsCount = 0;
                    mainScreen
                            .showNotice("注意!游戏帧数过低,可通过菜单[系统]->[游戏设置]->[画面设置]调整显示策略.",
                                    true);
                    return;
                }
            } else {
                // A single sample of 8 fps or more clears the count, so the samples must be
                // consecutive.
                mainScreen.lowFpsCount = 0;
            }
        }
    }

    /**
     * Starts the loop once; while gameThread is set, further calls do nothing.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Any exception from drawRegion, such as a source region outside the image, is swallowed and
     * nothing is drawn.
     */
    public final void drawImageRegion(Graphics g, int dstX, int dstY,
            int width, int height, int srcX, int srcY, Image img,
            int transform, int locate) {
        try {
            g.drawRegion(img, srcX, srcY, width, height, transform,
                    dstX, dstY, locate);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * drawImageRegion on the stored Graphics with a top-left anchor.
     */
    public final void drawSprite(int dstX, int dstY, int width, int height,
            int srcX, int srcY, Image img, int transform) {
        drawImageRegion(graphics, dstX, dstY, width, height, srcX, srcY, img,
                transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Updates the shared dimensions only; lineColors keeps the length it was created with.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        screenWidth = (short) newWidth;
        screenHeight = (short) newHeight;
    }

    /**
     * Negative device codes are made positive before remapping, matching the absolute values
     * mapKeyCode compares against.
     */
    protected final void keyPressed(int keyCode) {
        currentScreen.onKeyPress(mapKeyCode(Math.abs(keyCode)));
    }

    protected final void keyReleased(int keyCode) {
        currentScreen.onKeyRelease(mapKeyCode(Math.abs(keyCode)));
    }

    /**
     * Turns a raw key into logical codes 1 to 7 for bound keys; digit keys 1 to 8 and 0, * and #
     * can instead yield the code stored in a slot of type 3; any other key is returned unchanged.
     */
    private int mapKeyCode(int keyCode) {
        // Fire is tested first, so when two bindings share a raw code the earlier test in this
        // chain wins.
        if (keyCode == keyFire) {
            return 5;
        }
        if (keyCode == keyRight) {
            return 6;
        }
        if (keyCode == keyRightSoft) {
            return 7;
        }
        if (keyCode == keyUp) {
            return 1;
        }
        if (keyCode == keyDown) {
            return 2;
        }
        if (keyCode == keyLeft) {
            return 3;
        }
        if (keyCode == keyLeftSoft) {
            return 4;
        }
        if (playerData != null
                && playerData.slotTable != null) {
            if (keyCode >= '1' && keyCode <= '8') {
                if (((BaseScreen) mainScreen).screenCode != 7) {
                    // Example: with skillPage 0 the key '3' reads slot 2; digit shortcuts are
                    // skipped while screenCode is 7.
                    final byte pressIndex = (byte) (skillPage + keyCode - '1');
                    if (playerData.slotTable[pressIndex][1] == 3) {
                        return playerData.slotTable[pressIndex][0];
                    }
                }
            } else if (keyCode == '0' || keyCode == '*' || keyCode == '#') {
                // '0', '*' and '#' read hotkey slots 0, 1 and 2.
                int x = 0;

                switch (keyCode) {
                    case '#':
                        x = 2;
                        break;
                    case '*':
                        x = 1;
                        break;
                    case '0':
                        x = 0;
                        break;
                    default:
                        break;
                }

                if (playerData.hotkeySlots[x][1] == 3) {
                    return playerData.hotkeySlots[x][0];
                }

            }
        }
        // Unbound keys pass through, so screens see raw character codes such as '9'.
        return keyCode;
    }

    /**
     * Every packet goes to whichever screen is current at that moment.
     */
    public final void handlePacket(int socketId, int serverId,
            DataInputStream dis) {
        currentScreen.handlePacket(socketId, serverId, dis);
    }

    public final void drawColorText(String text, int x, int y, int anchor, int colorIndex) {
        // Does nothing before the first paint has supplied a Graphics.
        if (graphics == null) {
            return;
        }
        graphics.setColor(colorPalette[colorIndex][0]);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Clears the screen, draws the busy icon at the HUD anchor and shows the current text page;
     * showText and drawBusyIcon each advance frameTick too.
     */
    public final void showMessage(String text) {
        if (++frameTick == 127) {
            frameTick = 0;
        }
        clearScreen();
        drawBusyIcon(hudMarginX, hudMarginY);

        showText(text, GameScreen.textPage, true);
    }

    /**
     * Reads the recharge configuration: a URL, two skipped strings, a block of labelled menu
     * entries, then items that are either type 0 with four strings or other types with a list of
     * price tiers; an error part way through leaves the arrays partly filled and is only printed.
     */
    public static void loadGameConfig(DataInputStream dis) {
        try {

            downloadUrl = dis.readUTF();
            // Two strings in the stream are read and discarded to stay aligned with the fields
            // that follow.
            dis.readUTF();
            dis.readUTF();

            // Counts are signed bytes, so a block holds at most 127 entries.
            byte length = dis.readByte();

            RechargeMenu.menuLabels = new String[length];
            RechargeMenu.extraLabels = new String[length];
            RechargeMenu.extraNames = new String[length];
            RechargeMenu.extraBytes = new byte[length];

            for (byte i = 0; i < length; i++) {
                RechargeMenu.menuLabels[i] = dis.readUTF();
                RechargeMenu.extraLabels[i] = dis.readUTF();
                RechargeMenu.extraNames[i] = dis.readUTF();
                RechargeMenu.extraBytes[i] = dis.readByte();
            }

            // Item arrays are sized for all items, but each item fills only the fields of its own
            // type.
            byte itemCount = dis.readByte();
            RechargeMenu.itemLabels = new String[itemCount];
            RechargeMenu.itemTypes = new byte[itemCount];
            RechargeMenu.payTypes = new byte[itemCount];
            RechargeMenu.itemKinds = new byte[itemCount];
            RechargeMenu.itemNames = new String[itemCount];
            RechargeMenu.faceValues = new short[itemCount][];
            RechargeMenu.bonusPoints = new int[itemCount][];
            RechargeMenu.bonusCopper = new int[itemCount][];
            RechargeMenu.smsNumbers = new String[itemCount];
            RechargeMenu.smsCommands = new String[itemCount];
            RechargeMenu.sendMessages = new String[itemCount];

            for (byte i = 0; i < itemCount; i++) {
                RechargeMenu.itemLabels[i] = dis.readUTF();
                RechargeMenu.itemTypes[i] = dis.readByte();
                // Type 0 items leave faceValues, bonusPoints and bonusCopper null; other items
                // leave the SMS number, command and message null.
                if (RechargeMenu.itemTypes[i] == 0) {
                    RechargeMenu.itemNames[i] = dis.readUTF();

                    RechargeMenu.smsNumbers[i] = dis.readUTF();

                    RechargeMenu.smsCommands[i] = dis.readUTF();

                    RechargeMenu.sendMessages[i] = dis.readUTF();

                } else {
                    RechargeMenu.itemNames[i] = dis.readUTF();
                    RechargeMenu.itemKinds[i] = dis.readByte();
                    RechargeMenu.payTypes[i] = dis.readByte();
                    // Each tier is a short face value followed by two ints.
                    byte count = dis.readByte();
                    RechargeMenu.faceValues[i] = new short[count];
                    RechargeMenu.bonusPoints[i] = new int[count];
                    RechargeMenu.bonusCopper[i] = new int[count];
                    for (byte j = 0; j < count; j++) {
                        RechargeMenu.faceValues[i][j] = dis.readShort();
                        RechargeMenu.bonusPoints[i][j] = dis.readInt();
                        RechargeMenu.bonusCopper[i][j] = dis.readInt();
                    }
                }
            }

        } catch (Exception ex) {
            // Errors are printed and the arrays keep what was read so far.
            ex.printStackTrace();
        }
    }

    /**
     * Shorthand for drawCharacterFull with advanceAlways false, no highlight, equipment shown and
     * no blinking.
     */
    public final void drawCharacter(int x, int y, byte actorIndex, byte weaponType, byte direction,
            int[] action, int frame, int pose, int weaponFrame, int[] equipIds, byte[] equipColors,
            byte[] equipLevels, boolean advance, int[] extraAction, boolean advanceAlways, int offsetX,
            int offsetY, byte colorMode) {
        drawCharacterFull(x, y, actorIndex, weaponType, direction, action, frame, pose, weaponFrame,
                equipIds, equipColors, equipLevels, advance, false, offsetX, offsetY, colorMode,
                false, true, false);
    }

    /**
     * Draws a character in layers: weapon either first or last, a shadow, an optional set aura,
     * then the layered body, and finally advances the actor's animation state if asked.
     */
    public final void drawCharacterFull(int x, int y, byte actorIndex, byte weaponType, byte direction,
            int[] action, int frame, int pose, int weaponFrame, int[] equipIds, byte[] equipColors,
            byte[] equipLevels, boolean advance, boolean advanceAlways, int offsetX, int offsetY,
            byte colorMode, boolean highlighted, boolean showEquip, boolean blinking) {
        // Facing 3 draws mirrored with transform 2, the MIDP horizontal mirror.
        int transform = direction == 3 ? 2 : 0;
        // for some actions the weapon is drawn behind the body
        boolean weaponFirst = false;
        // Action ids repeat every 24, so action 27 gives type 3, which puts the weapon behind the
        // body.
        byte actionType = (byte) (action[1] % 24);
        switch (actionType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 15:
            case 22:
                weaponFirst = true;
                break;
            default:
                break;
        }
        if (weaponFirst) {
            actorSprites[actorIndex].drawEffect(weaponType, equipLevels[0], weaponSprites, x, y,
                    equipIds == null ? weaponFrame : equipIds[0], (byte) transform, direction, action, frame);
        }
        graphics.setColor(0);
        // A 16-by-8 black ellipse under the feet, shifted left for facing 3.
        graphics.fillArc(x + (direction == 3 ? -3 : 2), y + Fighter.shadowOffset - 2, 16, 8, 0, 360);

        // a full set of equal-grade equipment shows a set aura
        boolean fullSet = false;
        // A set aura needs grade 3 or higher in slot 0 and the same grade in slots 1 to 6, each
        // with an id whose last three digits are at most 10; all seven at grade 5 draw suitAura5.
        byte setLevel = equipLevels[0];
        if (setLevel >= 3) {
            fullSet = true;
            for (int i = 1; i < 7; i++) {
                if (equipIds[i] % 1000 > 10) {
                    fullSet = false;
                    break;
                }
                if (equipLevels[i] != setLevel) {
                    fullSet = false;
                    break;
                }
            }
        }
        // Grades 3 to 9 each have their own state array registered in loadSkillData; the aura is
        // moved 5 pixels left for facing 3.
        if (fullSet) {
            if (setLevel == 3) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura3, 0);
            } else if (setLevel == 4) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura4, 0);
            } else if (setLevel == 5) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura5, 0);
            } else if (setLevel == 6) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura6, 0);
            } else if (setLevel == 7) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura7, 0);
            } else if (setLevel == 8) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura8, 0);
            } else if (setLevel == 9) {
                skillData.drawFrameImages(x - (direction == 3 ? 5 : 0), y, skillSprites, suitAura9, 0);
            }
        }
        actorSprites[actorIndex].drawLayered(x, y, roleSprites, action, transform, equipDrawer, (byte) pose,
                (byte) weaponFrame, equipIds, equipColors, equipLevels, offsetX, offsetY, colorMode,
                highlighted, showEquip, blinking, direction, frame);
        if (!weaponFirst) {
            actorSprites[actorIndex].drawEffect(weaponType, equipLevels[0], weaponSprites, x, y,
                    equipIds == null ? weaponFrame : equipIds[0], (byte) transform, direction, action, frame);
        }

        // Either way the actor's action state advances one step only when advance is true.
        if (!advanceAlways) {
            if (advance) {
                actorSprites[actorIndex].advance(action);
                return;
            }
        } else if (advance) {
            actorSprites[actorIndex].advance(action);
        }
    }

    /**
     * Reads column 2 of the row: from skillTable when fieldType is true and from attackTable when
     * it is false.
     */
    public final int getSlotValue(boolean fieldType, byte slotIndex) {
        if (!fieldType) {
            return attackTable[slotIndex][2];
        }
        return skillTable[slotIndex][2];
    }

    /**
     * Draws the ride animation for the given row of skillTable; index -1 means no mount.
     */
    public final void drawMount(byte index, short x, short y) {
        if (index == -1) {
            return;
        }
        rideData.drawFrameImages(x, y, rideSprites, skillTable[index],
                0);
    }

    /**
     * Draws the mount of one object and, depending on drawFollowers, either its party followers or
     * its rider body; a ride appears in the follower call when its type is not enabled in
     * typeEnabled and in the other call when it is.
     */
    public final void drawMonster(int objectId, byte rideIndex, boolean drawFollowers,
            byte mountPose, byte bodyIndex, byte facing, short x, short y) {
        if (rideIndex == -1) {
            return;
        }
        // While screenCode is 4 or 5, mounts of objects other than the one whose id equals
        // NetworkClient.serverStatus are hidden.
        if (objectId != NetworkClient.serverStatus
                && (((BaseScreen) mainScreen).screenCode == 5 || ((BaseScreen) mainScreen).screenCode == 4)) {
            return;
        }
        boolean isTeamMember = playerData.isTeamMember(objectId);
        boolean visible = true;
        // playerCount 2 hides rides and riders; playerCount 1 hides those of objects outside the
        // player's team.
        if (OptionsMenu.playerCount == 2) {
            visible = false;
        }
        if (OptionsMenu.playerCount == 1 && !isTeamMember) {
            visible = false;
        }
        boolean moving = false;

        // The actor record takes the drawn world position; moving is true for type levels 2 and 3,
        // and otherwise when its x or y bounds differ.
        SpriteFrame f = mainScreen.findActor(objectId);
        if (f != null) {
            f.offsetX = x;
            f.offsetY = y;
            SpriteFrame npc = f;
            moving = lookupTypeLevel(f.level) != 3
                    && lookupTypeLevel(npc.level) != 2 ? npc.minX != npc.maxX
                    || npc.minY != npc.maxY : true;
        }
        boolean shouldDraw = lookupTypeFlag(rideIndex);
        boolean keyFound = false;

        // keyFound stays false when no entry of typeKeys matches the ride index.
        for (byte i = 0; i < typeEnabled.length; i++) {
            if (typeKeys[i] == rideIndex) {
                keyFound = typeEnabled[i];
                break;
            }
        }

        if (drawFollowers) {
            if (!keyFound && visible) {
                rideData.drawFrameImages(x - playerData.cameraX, y
                        - playerData.cameraY, rideSprites, moving ? skillTable[rideIndex]
                        : attackTable[rideIndex],
                        (facing == 3) ? 2 : 0);
            }
            // Screen position is world position minus the player's camera.
            short x1 = (short) (x - playerData.cameraX);
            short y1 = (short) (y - playerData.cameraY);
            int frame = GameScreen.frameCounter;
            SpriteFrame leader = mainScreen.findActor(objectId);
            if (leader != null && leader.count != -1) {
                byte count = 0;
                // Ids of -1 and the leader's own id are skipped, and count picks the next follower
                // offset.
                for (byte j = 0; j < leader.ids.length; j++) {
                    if (leader.ids[j] != objectId && leader.ids[j] != -1) {
                        drawCharacterFull(x1
                                + followerOffsets[facing != 3 ? 0 : 1][count][0], y1
                                + followerOffsets[facing != 3 ? 0 : 1][count][1],
                                leader.flags[j], (byte) 0, facing,
                                equipTable[leader.tags[j]], frame,
                                leader.tags[j], leader.flags[j], leader.rows[j], leader.grid[j],
                                leader.mask[j], false, false, leader.pairs[j][0],
                                leader.pairs[j][1], leader.marks[j], false, false, false);
                        count++;
                    }
                }
            }
            return;
        }
        if (keyFound && visible) {
            rideData.drawFrameImages(x - playerData.cameraX, y
                    - playerData.cameraY, rideSprites, moving ? skillTable[rideIndex]
                    : attackTable[rideIndex],
                    (facing == 3) ? 2 : 0);
        }
        if (shouldDraw && visible) {
            // A fresh state array per call with slot 1 set to -1 before setState, as the loaders
            // also prepare their state arrays.
            int[] saddle = new int[5];
            saddle[1] = -1;
            int slotValue = getSlotValue(moving, rideIndex);
            // Mount pose 1 shifts the action id by 24, the same spacing loadActorSprites uses for
            // actions 21 and 45.
            actorSprites[0].setState(21 + mountPose * 24, slotValue, saddle);
            saddle[2] = slotValue;

            // With mount pose 1 the image sets 0 and 3 swap: body 0 draws with roleSprites[3]
            // through actorSprites[0].
            byte ride = bodyIndex;
            if (bodyIndex == 0 && mountPose == 1) {
                ride = 3;
            } else if (bodyIndex == 3 && mountPose == 1) {
                ride = 0;
            }
            actorSprites[bodyIndex].drawFrameImages(x - playerData.cameraX, y
                    - playerData.cameraY,
                    roleSprites[ride], saddle,
                    (facing == 3) ? 2 : 0);
        }
    }

    /**
     * Only levels 8 and 10 have an icon, rows 0 and 1 of a 13-pixel sheet; other levels draw
     * nothing.
     */
    public final void drawLevelIcon(int x, int y, int level,
            int frameCounter) {
        if (level <= 0) {
            return;
        }
        int index;
        switch (level) {
            case 8:
                index = 0;
                break;
            case 10:
                index = 1;
                break;
            default:
                return;
        }
        // Three frames, each held for two counter ticks: counter 5 gives 5 / 2 = 2, so the source
        // x is 26.
        drawSprite(x, y, 13, 13, frameCounter / 2 % 3 * 13, index * 13,
                iconImages[10], 0);
    }

    /**
     * Writes name, password and note trimmed, the tag, loadStage and the autoBattle flag as one
     * record; record 1 is replaced, or added when the store is empty, and errors are ignored.
     */
    public final void savePlayerInfo() {
        RecordStore rs = null;
        try {

            rs = RecordStore.openRecordStore("JX2PLAYER", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(playerName.trim());
            dos.writeUTF(password.trim());
            dos.writeUTF(playerNote.trim());
            dos.writeUTF(playerTag);
            dos.writeByte(loadStage);

            dos.writeByte(autoBattle ? 1 : 0);
            dos.close();
            baos.close();

            byte[] data = baos.toByteArray();

            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }

        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Splits on every occurrence, keeping empty pieces: "a,b,,c" with "," gives "a", "b", "" and
     * "c", and text without the separator gives one piece.
     */
    public static String[] splitString(String str, String separator) {
        Vector split = new Vector();
        int prevIndex = 0;
        int index = str.indexOf(separator);

        while (index < str.length()) {
            if (index == -1) {
                break;
            }
            split.addElement(str.substring(prevIndex, index));
            prevIndex = index + separator.length();
            index = str.indexOf(separator, prevIndex);
        }
        // The text after the last separator is always added, so a trailing separator leaves an
        // empty last piece.
        split.addElement(str.substring(prevIndex));
        String[] result = new String[split.size()];
        for (int i = 0; i < split.size(); i++) {
            result[i] = (String) split.elementAt(i);
        }
        return result;
    }

    /**
     * Greedy wrap by pixel width: each line grows one character at a time until it would be wider
     * than maxWidth. With 10-pixel characters and a limit of 25, "abcde" becomes "ab", "cd" and
     * "e", and an empty string gives one empty line.
     */
    private String[] wrapText(String text, int maxWidth) {
        int totalLength = maxWidth;
        String string = text;
        short position = 0;
        short pos = 0;
        byte lineCount = 0;
        // first pass counts the lines, second pass fills them
        while (pos <= string.length()) {
            while (pos <= string.length()
                    && smallFont.stringWidth(string.substring(position, pos)) <= totalLength) {
                pos++;
            }
            lineCount++;
            // pos stopped one past the first character that did not fit, so the next line starts
            // at that character.
            position = (short) (pos - 1);
            pos = (short) (position + 1);

        }
        String[] lines = new String[lineCount];

        position = 0;
        pos = 0;
        lineCount = 0;
        int totalLength2 = text.length();
        while (pos <= totalLength2) {
            while (pos <= totalLength2
                    && smallFont.stringWidth(text.substring(position, pos)) <= maxWidth) {
                pos++;
            }
            // The assignment inside substring ends this line and starts the next one at the same
            // index.
            lines[lineCount++] = text.substring(position, position = (short) (pos - 1));
            pos = (short) (position + 1);
        }
        return lines;
    }

    /**
     * Replaces non-overlapping matches from left to right: "<N>a<N>" with "<N>" replaced by "X"
     * gives "XaX".
     */
    public static String replaceAll(String str, String raw, String replace) {
        int fromIndex = 0;
        int index = 0;
        String result = "";
        int rawLen = raw.length();
        while (index < str.length()) {
            if (str.substring(index).startsWith(raw)) {
                String before = str.substring(fromIndex, index);
                String after = before + replace;
                result += after;
                index += rawLen;
                fromIndex = index;

            } else {
                index++;
            }
        }

        result += str.substring(fromIndex);
        return result;

    }

    /**
     * With forDisplay false the text is only wrapped; otherwise placeholders are filled, each <LF>
     * segment is wrapped separately, and brace positions are recorded in markupRanges for
     * drawTextLines to highlight.
     */
    public final String[] formatText(String text, int wrapWidth,
            boolean forDisplay) {
        if (text == null) {
            return null;
        }
        if (!forDisplay) {
            return wrapText(text, wrapWidth);
        }

        // <N> becomes the player's name and <J> the player's sect name; without player data both
        // stay in the text.
        if (playerData != null) {
            text = replaceAll(replaceAll(text, "<N>", playerData.name), "<J>",
                    Fighter.sectNames[playerData.getSectIndex()]);
        }
        // Old ranges belong to the previous text and are dropped before counting again.
        if (markupRanges != null) {
            markupRanges = null;
            markupCount = 0;
        }
        // text between braces is highlighted
        if (text.indexOf("{") != -1) {
            // Counts opening braces; markupIndex tracks the absolute position after each match, so
            // "a{b}{c}" finds 2.
            int index = text.indexOf("{");
            int markupIndex = 0;
            while (index != -1) {
                markupIndex += index + 1;
                markupCount++;
                index = text.substring(markupIndex).indexOf("{");
            }
        }

        // lines ends up as the number of <LF> markers, one less than the number of segments.
        int index = text.indexOf("<LF>");
        int lines = 0;
        while (index != -1) {
            index = text.indexOf("<LF>", index + 1);
            lines++;
        }
        String[] result;
        if (lines > 0) {
            int[] positions = new int[lines];

            // For "ab<LF>cd" segment 0 wraps "ab" and segment 1 wraps "cd", taken from the text
            // after the marker.
            String[][] arr = new String[lines + 1][];
            int count = 0;
            for (int i = 0; i < lines + 1; i++) {
                if (i == 0) {
                    index = text.indexOf("<LF>");
                    positions[0] = index;
                    arr[0] = wrapText(text.substring(0, index), wrapWidth);

                    count = arr[0].length;
                } else if (i == lines) {
                    arr[lines] = wrapText(text.substring(positions[lines - 1]
                            + "<LF>".length()), wrapWidth);
                    count += arr[lines].length;

                } else {
                    index = text.indexOf("<LF>", index + 1);
                    positions[i] = index;
                    arr[i] = wrapText(text.substring(positions[i - 1]
                            + "<LF>".length(), positions[i]), wrapWidth);
                    count += arr[i].length;
                }
            }
            // All wrapped segments are joined in order into one array.
            result = new String[count];

            int offset = 0;
            for (int i = 0; i < lines + 1; i++) {
                if (i == 0) {
                    offset = arr[0].length;
                    System.arraycopy(arr[0], 0, result, 0, offset);
                } else {
                    System.arraycopy(arr[i], 0, result, offset, arr[i].length);
                    offset += arr[i].length;
                }
            }
        } else {
            result = wrapText(text, wrapWidth);
        }
        if (forDisplay && markupCount > 0) {
            // each entry packs (column << 8) | row of an opening and a closing brace
            markupRanges = new int[markupCount][2];
            // Pass 0 records opening braces in column 0 and pass 1 closing braces in column 1,
            // both in reading order, so the nth opening brace pairs with the nth closing one.
            for (int pass = 0; pass < 2; pass++) {
                int rangeIndex = 0;
                for (int row = 0; row < result.length; row++) {
                    int found = result[row].indexOf(pass == 0 ? "{" : "}");
                    int column = 0;
                    // found is relative to the substring after the previous match, so column
                    // accumulates the absolute position in the row.
                    for (; found != -1; found = result[row].substring(column).indexOf(pass == 0 ? "{" : "}")) {
                        column += found + 1;
                        markupRanges[rangeIndex][pass] = column - 1;
                        // Packs the column above the row: column 5 in row 2 gives 5 << 8 | 2 =
                        // 1282; drawTextLines keeps eight bits of each.
                        markupRanges[rangeIndex][pass] = markupRanges[rangeIndex][pass] << 8 | row;
                        rangeIndex++;
                    }
                    // Braces become spaces, so string widths and the stored columns stay valid.
                    result[row] = result[row].replace(pass == 0 ? '{' : '}', ' ');
                }
            }
        }
        return result;
    }

    /**
     * Draws page offsetTask, that is lines offsetTask * maxLines onward, in white, then when
     * drawText is set redraws the highlighted spans of the last formatText call in green over
     * them; any exception stops drawing silently.
     */
    public final void drawTextLines(String[] textArr, int offsetTask,
            int startx, int starty, int padY, int maxLines, boolean drawText,
            int anchor) {
        try {
            for (int i = 0; i < maxLines && offsetTask * maxLines + i < textArr.length; i++) {
                graphics.setColor(0xffffff);
                graphics.drawString(textArr[offsetTask * maxLines + i], startx,
                        starty + i * padY, anchor);
            }
            if (!drawText) {
                return;
            }
            graphics.setColor(0x00ff00);

            for (int i = 0; i < markupCount; i++) {

                // Unpacks the row from the low byte and the column from the next byte.
                int startRow = markupRanges[i][0] & 0xFF;
                int start = (markupRanges[i][0] >> 8) & 0xFF;
                int endRow = markupRanges[i][1] & 0xFF;
                int end = (markupRanges[i][1] >> 8) & 0xFF;
                if (startRow == endRow) {
                    // A row shows only on the current page: on page 1 with four lines per page,
                    // rows 4 to 7 are drawn at slots 0 to 3.
                    if (offsetTask * maxLines <= startRow
                            && startRow - offsetTask * maxLines < maxLines) {
                        // The span starts at the space left by the opening brace and ends before
                        // the closing one; its x is the width of the text before it.
                        graphics.drawSubstring(textArr[startRow], start, end - start,
                                startx + graphics.getFont().stringWidth(textArr[startRow].substring(0, start)),
                                starty + (startRow - offsetTask * maxLines) * padY, anchor);
                    }
                } else {
                    // A span over several rows is drawn as the tail of its first row, any whole
                    // middle rows and the head of its last row.
                    if (offsetTask * maxLines <= startRow
                            && startRow - offsetTask * maxLines < maxLines) {
                        graphics.drawSubstring(textArr[startRow], start,
                                textArr[startRow].length() - start,
                                startx + graphics.getFont().stringWidth(textArr[startRow].substring(0, start)),
                                starty + (startRow - offsetTask * maxLines) * padY, anchor);
                    }
                    if (endRow - startRow == 1) {
                        if (offsetTask * maxLines <= endRow
                                && endRow - offsetTask * maxLines < maxLines) {
                            graphics.drawSubstring(textArr[endRow], 0, end,
                                    startx, starty + (endRow - offsetTask
                                            * maxLines) * padY, anchor);
                        }
                    } else {
                        for (int j = 1; j < endRow - startRow; j++) {
                            if (offsetTask * maxLines <= startRow + j
                                    && startRow + j - offsetTask * maxLines < maxLines) {
                                graphics.drawString(textArr[startRow + j],
                                        startx,
                                        starty + (startRow - offsetTask
                                                * maxLines + j)
                                                * padY, anchor);
                            }
                        }
                        // A closing brace at column 0 leaves nothing to draw on the last row.
                        if (end > 0 && offsetTask * maxLines <= endRow
                                && endRow - offsetTask * maxLines < maxLines) {
                            graphics.drawSubstring(textArr[endRow], 0, end,
                                    startx, starty + (endRow - offsetTask
                                            * maxLines) * padY, anchor);
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Restores defaults: one shortcut and one extra key with empty arrays, both map caches
     * deleted, autoBattle on, and the OptionsMenu defaults.
     */
    public final void resetOptions() {
        shortcutCount = 1;
        shortcutKeys = new byte[50];
        extraKeyCount = 1;
        extraKeys = new byte[50];

        try {
            // Deleting a store that does not exist throws, and that is ignored.
            RecordStore.deleteRecordStore("JX2MAPYY");
            RecordStore.deleteRecordStore("JX2MAPMOD");
        } catch (Exception ex) {
        }

        autoBattle = true;
        OptionsMenu.resetDefaults();
        initLineColors();
        skillPage = 0;
    }

    /**
     * Only on the smallest screens: scrolls the map view over a virtual 176 by 220 layout using
     * logical keys; on screenCode 0 the offsets reset to 0 and scrolling is enabled.
     */
    public final void scrollMap(int keyCode) {
        if (screenSizeClass == 0) {
            if (((BaseScreen) mainScreen).screenCode == 0) {
                scrollEnabled = true;
                mapScrollY = 0;
                mapScrollX = 0;

                return;
            }
            // Key 5 turns scrolling on or off; while it is off, the other keys do nothing here.
            if (keyCode == 5) {
                scrollEnabled = scrollEnabled ? false : true;
            }
            if (!scrollEnabled) {
                return;
            }

            switch (keyCode) {
                // Up moves by 20 pixels and stops at 0.
                case 1:

                    if (mapScrollY < 0) {
                        mapScrollY += 20;

                    }
                    if (mapScrollY > 0) {
                        mapScrollY = 0;
                        return;
                    }
                    break;
                case 2:

                    // Down moves by 20 pixels and stops at screenHeight - 220: with a 160-pixel
                    // screen the limit is -60, so -50 becomes -70 and is clamped to -60.
                    if (mapScrollY > screenHeight - 220) {
                        mapScrollY -= 20;

                    }
                    if (mapScrollY < screenHeight - 220) {
                        mapScrollY = screenHeight - 220;

                        return;
                    }

                    break;
                // Left and right keys jump to the two horizontal extremes, 0 and screenWidth -
                // 176.
                case 3:
                    mapScrollX = 0;
                    return;

                case 4:
                    mapScrollX = screenWidth - 176;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads record 1 of JX2OPTION in exactly the order saveOptions writes it; any failure,
     * including a first run with no record, restores defaults and writes a fresh record.
     */
    public final void loadOptions() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JX2OPTION", true);
            byte[] datas = rs.getRecord(1);

            ByteArrayInputStream bais = new ByteArrayInputStream(datas);
            DataInputStream dis = new DataInputStream(bais);

            optionVersion = dis.readByte();
            Fighter.optionFlag = dis.readBoolean();
            displayOption = dis.readByte();
            OptionsMenu.worldMsgScroll = dis.readByte();
            OptionsMenu.teamMsgScroll = dis.readByte();
            OptionsMenu.guildMsgScroll = dis.readByte();
            OptionsMenu.privateMsgScroll = dis.readByte();
            OptionsMenu.systemMsgScroll = dis.readByte();
            OptionsMenu.sectMsgScroll = dis.readByte();
            OptionsMenu.nameDisplay = dis.readByte();
            OptionsMenu.pkModeDisplay = dis.readByte();
            OptionsMenu.guildNameDisplay = dis.readByte();
            OptionsMenu.autoWalk = dis.readByte();
            OptionsMenu.reservedSetting = dis.readByte();
            OptionsMenu.battleAssistLine = dis.readByte();
            OptionsMenu.speedCheck = dis.readByte();
            OptionsMenu.minimapDisplay = dis.readByte();

            OptionsMenu.bgMusic = dis.readByte();
            OptionsMenu.battleSound = dis.readByte();

            OptionsMenu.presetLevel = dis.readByte();
            OptionsMenu.skillEffect = dis.readByte();
            OptionsMenu.requestMode = dis.readByte();
            OptionsMenu.mountDisplay = dis.readByte();
            OptionsMenu.weatherEffect = dis.readByte();
            OptionsMenu.monsterInfoDisplay = dis.readByte();
            OptionsMenu.npcFigure = dis.readByte();

            OptionsMenu.buildingDisplay = dis.readByte();
            OptionsMenu.playerCount = dis.readByte();
            OptionsMenu.monsterFigure = dis.readByte();
            OptionsMenu.groupPreset = dis.readByte();
            OptionsMenu.npcNameDisplay = dis.readByte();
            OptionsMenu.infoScrollSpeed = dis.readByte();

            OptionsMenu.colorTheme = dis.readByte();

            OptionsMenu.equipDisplay = dis.readByte();
            OptionsMenu.nameColor = dis.readByte();
            OptionsMenu.assistEffect = dis.readByte();

            OptionsMenu.dynamicEffect = dis.readByte();
            OptionsMenu.messageReceiveSpeed = dis.readByte();
            OptionsMenu.chatReceive = dis.readByte();

            // Counts are followed by that many key bytes, the layout saveOptions writes.
            shortcutCount = dis.readByte();
            for (byte i = 0; i < shortcutCount; i++) {
                shortcutKeys[i] = dis.readByte();
            }

            extraKeyCount = dis.readByte();
            for (byte i = 0; i < extraKeyCount; i++) {
                extraKeys[i] = dis.readByte();
            }

            debugOverlay = dis.readBoolean();

            dis.close();
            bais.close();

            // Line colours depend on the loaded colour theme, so they are refreshed after the
            // read.
            initLineColors();

            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed read leaves some fields loaded and others not, which the reset below
            // overwrites.
            e.printStackTrace();
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
            resetOptions();
            saveOptions();

            return;
        }

    }

    /**
     * Recomputes both preset indexes from the current settings, then writes every option as one
     * record in the order loadOptions reads it; errors are ignored.
     */
    public final void saveOptions() {
        OptionsMenu.presetLevel = OptionsMenu.findPage1Preset();
        OptionsMenu.groupPreset = OptionsMenu.findPage2Preset();
        try {

            RecordStore rs = RecordStore.openRecordStore("JX2OPTION", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(MainGameCanvas.optionVersion);
            dos.writeBoolean(Fighter.optionFlag);
            dos.writeByte(displayOption);
            dos.writeByte(OptionsMenu.worldMsgScroll);
            dos.writeByte(OptionsMenu.teamMsgScroll);
            dos.writeByte(OptionsMenu.guildMsgScroll);
            dos.writeByte(OptionsMenu.privateMsgScroll);
            dos.writeByte(OptionsMenu.systemMsgScroll);
            dos.writeByte(OptionsMenu.sectMsgScroll);
            dos.writeByte(OptionsMenu.nameDisplay);
            dos.writeByte(OptionsMenu.pkModeDisplay);
            dos.writeByte(OptionsMenu.guildNameDisplay);
            dos.writeByte(OptionsMenu.autoWalk);
            dos.writeByte(OptionsMenu.reservedSetting);
            dos.writeByte(OptionsMenu.battleAssistLine);
            dos.writeByte(OptionsMenu.speedCheck);
            dos.writeByte(OptionsMenu.minimapDisplay);

            dos.writeByte(OptionsMenu.bgMusic);

            dos.writeByte(OptionsMenu.battleSound);

            dos.writeByte(OptionsMenu.presetLevel);
            dos.writeByte(OptionsMenu.skillEffect);
            dos.writeByte(OptionsMenu.requestMode);
            dos.writeByte(OptionsMenu.mountDisplay);
            dos.writeByte(OptionsMenu.weatherEffect);
            dos.writeByte(OptionsMenu.monsterInfoDisplay);
            dos.writeByte(OptionsMenu.npcFigure);
            dos.writeByte(OptionsMenu.buildingDisplay);
            dos.writeByte(OptionsMenu.playerCount);
            dos.writeByte(OptionsMenu.monsterFigure);
            dos.writeByte(OptionsMenu.groupPreset);
            dos.writeByte(OptionsMenu.npcNameDisplay);
            dos.writeByte(OptionsMenu.infoScrollSpeed);

            dos.writeByte(OptionsMenu.colorTheme);

            dos.writeByte(OptionsMenu.equipDisplay);
            dos.writeByte(OptionsMenu.nameColor);
            dos.writeByte(OptionsMenu.assistEffect);

            dos.writeByte(OptionsMenu.dynamicEffect);

            dos.writeByte(OptionsMenu.messageReceiveSpeed);
            dos.writeByte(OptionsMenu.chatReceive);

            // Only the first shortcutCount and extraKeyCount entries are written.
            dos.writeByte(shortcutCount);
            for (byte i = 0; i < shortcutCount; i++) {
                dos.writeByte(shortcutKeys[i]);
            }

            dos.writeByte(extraKeyCount);
            for (byte i = 0; i < extraKeyCount; i++) {
                dos.writeByte(extraKeys[i]);
            }
            dos.writeBoolean(debugOverlay);
            dos.close();
            baos.close();

            byte[] data = baos.toByteArray();

            // Record 1 is replaced, or added when the store is empty.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }

            initLineColors();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the seven key codes, one byte each, in the order the constructor reads them; errors
     * are ignored.
     */
    public static void saveKeys() {
        try {
            RecordStore rs = RecordStore.openRecordStore("JX2KEY", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(keyUp);
            dos.writeByte(keyDown);
            dos.writeByte(keyLeft);
            dos.writeByte(keyLeftSoft);
            dos.writeByte(keyFire);
            dos.writeByte(keyRight);
            dos.writeByte(keyRightSoft);
            dos.close();
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the cached map record whose id is mapId, or null when the store, the record or the
     * read fails.
     */
    public static byte[] loadMapData(byte mapId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JX2MAPYY", true);

            byte[] datas = rs.getRecord(mapId);
            rs.closeRecordStore();
            return datas;
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Same as loadMapData but for the JX2MAPMOD store.
     */
    public static byte[] loadMapModData(byte mapId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JX2MAPMOD", true);
            byte[] datas = rs.getRecord(mapId);
            rs.closeRecordStore();
            return datas;
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }

        }
        return null;
    }

    /**
     * Adds the data as a new record only when more than 1000 bytes of space would stay free
     * afterwards, and returns the new record id; otherwise, or on error, returns -1.
     */
    public static int saveModData(byte[] datas) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JX2MAPMOD", true);

            final int size = rs.getSizeAvailable();
            // Example: 5000 bytes free and 3500 to store leaves 1500, which is enough.
            if (size - datas.length > 1000) {
                return rs.addRecord(datas, 0, datas.length);
            }
        } catch (Exception ex) {

        } finally {
            // Runs after the early return too, so the store is closed on every path where it was
            // opened.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return -1;

    }

    /**
     * Same rule as saveModData, for the JX2MAPYY store.
     */
    public static int saveMapData(byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JX2MAPYY", true);
            final int size = rs.getSizeAvailable();
            if (size - data.length > 1000) {
                return rs.addRecord(data, 0, data.length);
            }

        } catch (Exception ex) {

        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return -1;
    }

    /**
     * Queues a floating number that starts on the next update.
     */
    public final void queueFloatMessage(short floatNumber, Sprite sprite,
            short x, short y, byte type) {
        addFloatText(floatNumber, sprite, x, y, type, 0);
    }

    /**
     * Adds a floating number above a sprite or at a point; values of magnitude 9999 are ignored
     * and a full list of 80 drops the new entry.
     */
    public static void addFloatText(short floatNumber, Sprite sprite,
            short x, short y, byte type, int delay) {
        if (Math.abs(floatNumber) == 9999) {
            return;
        }
        // The timer starts at 12, and delay holds the entry back for that many updates.
        if (effectCount < 80) {
            effectValue[effectCount] = floatNumber;
            effectX[effectCount] = x;
            effectY[effectCount] = y;
            effectTimer[effectCount] = 12;
            effectType[effectCount] = type;
            effectOwner[effectCount] = sprite;
            effectDelay[effectCount] = (byte) delay;
            effectAccum[effectCount] = 0;
            effectActive[effectCount] = true;
            effectCount++;
        }
    }

    /**
     * Moves and draws every live floating number once per call. The timer falls by 2 per drawn
     * frame and its positive part adds to the rise, 12 + 10 + 8 + 6 + 4 + 2 = 42 pixels, so an
     * entry is drawn at timers 12 down to -2 and removed at -4.
     */
    public final void updateFloatTexts() {
        for (byte floatTextTmp = 0; floatTextTmp < effectCount; floatTextTmp++) {
            if (!effectActive[floatTextTmp]) {
                continue;
            }

            if (effectDelay[floatTextTmp] > 0) {
                effectDelay[floatTextTmp]--;
                continue;
            }
            // Removal swaps the last entry into this slot and shrinks the list, so the order of
            // entries is not kept.
            if (effectTimer[floatTextTmp] <= -3) {
                // expired: move the last entry into this slot
                effectValue[floatTextTmp] = effectValue[effectCount - 1];
                effectX[floatTextTmp] = effectX[effectCount - 1];
                effectY[floatTextTmp] = effectY[effectCount - 1];
                effectTimer[floatTextTmp] = effectTimer[effectCount - 1];
                effectType[floatTextTmp] = effectType[effectCount - 1];
                effectDelay[floatTextTmp] = effectDelay[effectCount - 1];
                effectOwner[floatTextTmp] = effectOwner[effectCount - 1];
                effectAccum[floatTextTmp] = effectAccum[effectCount - 1];
                effectActive[floatTextTmp] = effectActive[effectCount - 1];
                effectValue[effectCount - 1] = 0;
                effectX[effectCount - 1] = 0;
                effectY[effectCount - 1] = 0;
                effectTimer[effectCount - 1] = 0;
                effectType[effectCount - 1] = 0;
                effectDelay[effectCount - 1] = 0;
                effectAccum[effectCount - 1] = 0;
                effectOwner[effectCount - 1] = null;
                effectActive[effectCount - 1] = false;
                effectCount--;
                // Stepping back one lets the loop process the moved entry this frame, except at
                // slot 0, where it waits for the next call.
                floatTextTmp = (byte) (Math.max(0, floatTextTmp - 1));
            } else {
                String str;
                // 9998 in either sign shows as Miss.
                if (Math.abs(effectValue[floatTextTmp]) == 9998) {
                    str = "Miss";
                } else {
                    // Values are taken modulo 20000, so 20150 shows as +150; positive values of
                    // type 1 and 2 get the two prefixes checked below.
                    str = (effectValue[floatTextTmp] % 20000 >= 0 ? "+" : "")
                            + (effectValue[floatTextTmp] % 20000);
                    if (effectValue[floatTextTmp] % 20000 >= 0) {
                        if (effectType[floatTextTmp] == 1) {
                            str = "气血" + str;
                        } else if (effectType[floatTextTmp] == 2) {
                            str = "内力" + str;
                        }
                    }

                }
                // Entries tied to a sprite follow it.
                if (effectOwner[floatTextTmp] != null) {
                    effectX[floatTextTmp] = effectOwner[floatTextTmp].posX;
                    effectY[floatTextTmp] = effectOwner[floatTextTmp].posY;
                }
                effectAccum[floatTextTmp] += Math.max(0,
                        effectTimer[floatTextTmp]);
                // The player's own type 0 numbers sit 12 pixels lower and drift sideways by the
                // rise instead of moving up.
                boolean isSelf = effectOwner[floatTextTmp] == playerData
                        && effectType[floatTextTmp] == 0;
                int textY = effectY[floatTextTmp]
                        - (isSelf ? -12 : effectAccum[floatTextTmp]);
                int textX = effectX[floatTextTmp]
                        + (!isSelf ? 0 : (playerData.frameCounter == 3 ? 1
                        : -1) * effectAccum[floatTextTmp]);

                effectTimer[floatTextTmp] -= 2;

                // Magnitudes above 20000 draw as combo digits, 16 by 20 pixels from image 28.
                if (Math.abs(effectValue[floatTextTmp]) > 20000) {
                    drawDigitsCentered(
                            (short) (effectValue[floatTextTmp] % 20000),
                            textX - playerData.cameraX, textY
                                    - playerData.cameraY - 16, iconImages[28], (byte) 16,
                            (byte) 20);
                } else {
                    if (!str.equals("Miss")) {
                        // Types 0 and 4 draw as digit images from sheets 30 and 31 and skip the
                        // text path.
                        if (effectType[floatTextTmp] == 0) {
                            drawDigitsCentered(effectValue[floatTextTmp],
                                    textX - playerData.cameraX, textY
                                            - playerData.cameraY - 16,
                                    iconImages[30], (byte) 11,
                                    (byte) 13);
                            continue;
                        }
                        if (effectType[floatTextTmp] == 4) {
                            drawDigitsCentered(effectValue[floatTextTmp],
                                    textX - playerData.cameraX, textY
                                            - playerData.cameraY - 16,
                                    iconImages[31], (byte) 11,
                                    (byte) 13);
                            continue;
                        }
                    }
                    // Gains with the two prefixes draw a label image and then the number from
                    // digit sheet 41.
                    if (str.startsWith("气血+")) {
                        drawSprite(textX - playerData.cameraX
                                - iconImages[42].getWidth() + 12, textY
                                - playerData.cameraY - 16
                                - 2, 45, 18, 0, 0, iconImages[42],
                                0);
                        drawDigits(
                                (short) (effectValue[floatTextTmp] % 20000),
                                textX - playerData.cameraX + 12, textY
                                        - playerData.cameraY - 16,
                                iconImages[41], (byte) 11, (byte) 13);
                    } else if (str.startsWith("内力+")) {
                        drawSprite(textX - playerData.cameraX + 12
                                - iconImages[43].getWidth(), textY
                                - playerData.cameraY - 16
                                - 2, 45, 18, 0, 0, iconImages[43],
                                0);
                        drawDigits(
                                (short) (effectValue[floatTextTmp] % 20000),
                                textX - playerData.cameraX + 12, textY
                                        - playerData.cameraY - 16,
                                iconImages[41], (byte) 11, (byte) 13);
                    } else {

                        // Other text draws twice, first in black one pixel down and right as a
                        // shadow, then in the colour chosen by type.
                        graphics.setColor(0x000000);
                        graphics.drawString(str, textX
                                - playerData.cameraX + 1, textY
                                - playerData.cameraY - 16 + 1,
                                Graphics.HCENTER | Graphics.TOP);

                        switch (effectType[floatTextTmp]) {
                            case 0:
                                graphics.setColor(16711680);
                                break;
                            case 1:
                            case 5:
                                graphics.setColor(65280);
                                break;
                            case 2:
                                graphics.setColor(10066431);
                                break;
                            case 3:
                                graphics.setColor(16711935);
                                break;
                            case 4:
                                graphics.setColor(16768256);
                                break;
                            default:
                                break;
                        }

                        graphics.drawString(str, textX
                                - playerData.cameraX, textY
                                - playerData.cameraY - 16,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        }

    }

    /**
     * Draws the absolute value with 11-by-13 digits from a sheet whose cells are 11 pixels apart.
     */
    public final void drawDigits(short number, int x, int y, Image imgIn,
            byte dist, byte width) {
        if (number < 0) {
            number = (short) -number;
        }
        short number2 = number;
        byte zero = 1;
        while ((number2 /= 10) > 0) {
            zero++;
        }
        // Least significant digit first, placed from the right: 305 puts 5 at x + 22, 0 at x + 11
        // and 3 at x.
        for (byte i = (byte) (zero - 1); i >= 0; i--) {
            drawSprite(x + i * 11, y, 11, 13, (number % 10) * 11, 0,
                    imgIn, 0);
            number /= 10;
        }
    }

    /**
     * Like drawDigits but with cells dist by width pixels, shifted left by half the extra digits,
     * rounded down.
     */
    public final void drawDigitsCentered(short number, int x, int y,
            Image imgIn, byte dist, byte width) {
        if (number < 0) {
            number = (short) -number;
        }
        short number2 = number;
        byte zero = 1;
        while ((number2 /= 10) > 0) {
            zero++;
        }
        // Four digits with 11-pixel cells shift left by (3 / 2) * 11 = 11 pixels.
        int x2 = x - ((zero - 1) / 2 * dist);
        for (byte i = (byte) (zero - 1); i >= 0; i--) {
            drawSprite(x2 + i * dist, y, dist, width, (number % 10) * dist, 0,
                    imgIn, 0);
            number /= 10;
        }
    }

    /**
     * Edges count as touching: (0, 0, 10, 10) and (10, 0, 5, 5) overlap because 10 >= 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2
                + h2;
    }

    /**
     * Linear search of typeKeys; returns the first match's level, or 0 when nothing matches.
     */
    public static byte lookupTypeLevel(byte key) {
        for (byte i = 0; i < typeLevels.length; i++) {
            if (typeKeys[i] == key) {
                return typeLevels[i];
            }
        }
        return 0;
    }

    /**
     * Returns false when the key is missing.
     */
    public static boolean lookupTypeFlag(byte key) {
        for (byte i = 0; i < typeFlags.length; i++) {
            if (typeKeys[i] == key) {
                return typeFlags[i];
            }
        }
        return false;
    }

    /**
     * Returns 0 when the key is missing.
     */
    public static byte lookupTypeValue(byte key) {
        for (byte i = 0; i < typeValues.length; i++) {
            if (typeKeys[i] == key) {
                return typeValues[i];
            }
        }
        return 0;
    }

    /**
     * Builds one actor drawer and shares it across the four slots, then registers fresh animation
     * state arrays on it and on skillData, which must already be loaded.
     */
    public final void loadActorSprites() {
        actorSprites = new SpriteDrawer[4];
        for (byte i = 0; i < 4; i++) {
            if (i == 0) {
                actorSprites[0] = new SpriteDrawer(this);
                actorSprites[0].loadFromResource("/dat/r0.dat", true, false);
                actorSprites[0].loadRotationFrames();
                actorSprites[0].loadWingFrames();
                actorSprites[0].loadCornerFrames();
                actorSprites[0].hasOverlay = true;

                // States for actions 21 and 45, the two mount poses used in drawMonster.
                petTable = new int[2][5];
                petTable[0][1] = -1;
                petTable[1][1] = -1;
                actorSprites[0].setState(21, 0, petTable[0]);
                actorSprites[0].setState(45, 0, petTable[1]);

                equipTable = new int[2][5];
                for (byte j = 0; j < 2; j++) {
                    equipTable[j][1] = -1;
                    actorSprites[0].setState(Fighter.actionFrameId((byte) 2, (byte) 1, j), 0, equipTable[j]);
                }
            } else {
                // Slots 1 to 3 alias slot 0, so any state change through one slot applies to all
                // of them.
                actorSprites[i] = actorSprites[0];
            }
        }
        // These replace the arrays from the field initialisers; skill states use actions 22 to 25
        // and the second set uses 26 to 29.
        skillLevels = new int[4][5];
        for (byte i = 0; i < skillLevels.length; i++) {
            skillLevels[i][1] = -1;
            skillData.setState(i + 22, 0, skillLevels[i]);
        }
        skillExp = new int[4][5];
        for (byte i = 0; i < skillExp.length; i++) {
            skillExp[i][1] = -1;
            skillData.setState(i + 26, 0, skillExp[i]);
        }
    }

    /**
     * Loads the equipment drawer and the four directional image sets, updating the login progress;
     * a failure is kept in errorMessage with the prefix "rolemod ".
     */
    public final void loadRoleModel() {
        try {
            DataInputStream imageDis = new DataInputStream(getClass().getResourceAsStream(
                    "/dat/w.dat"));

            equipDrawer = new SpriteDrawer(this);

            equipDrawer.loadData(imageDis, true, false, false);
            // The offsets are copied from actorSprites[0], so loadActorSprites must run first.
            equipDrawer.offsets = actorSprites[0].offsets;
            roleSprites = new Image[4][][];
            loginScreen.progressStep = 0;
            for (byte i = 0; i < 4; i++) {
                loginScreen.progressStep = i;
                roleSprites[i] = loadRoleFrames(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MainGameCanvas.errorMessage = "rolemod " + ex.toString();
        }
    }

    /**
     * Loads weapon animation data and the equipment sprite groups; errors are ignored.
     */
    public final void loadWeaponData() {
        try {
            weaponData = new SpriteDrawer(this);
            weaponData.loadFromResource("/dat/weapon.dat", true, true);

            DataInputStream equipStream = new DataInputStream(getClass()
                    .getResourceAsStream("/mod/equips.mod"));
            equipSprites = readSprites(equipStream, false);
            equipStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the skill drawer, its masks and frames, then registers each shared state array with
     * its fixed action id so later draws and steps can use it.
     */
    public final void loadSkillData() {
        try {
            skillData = new SpriteDrawer(this);
            skillData.loadFromResource("/dat/skill.dat", false, false);
            skillData.specialSprites = true;
            skillData.offsets = new byte[4];

            blackMask = Image.createImage("/img/blackmask.png");
            clockIcon = Image.createImage("/img/clock.png");
            whiteMask = Image.createImage("/img/whitemask.png");
            shortcutIcon = loadImageRes("/img/shortcut.yy");
            skillSprites = loadSkillFrames();
            // busyIconFrame is registered only while its slot 1 is not 34.
            if (busyIconFrame[1] != 34) {
                skillData.setState(34, 0, busyIconFrame);
            }
            skillData.setState(32, 0, priceTable);
            skillData.setState(33, 0, statTable);
            skillData.setState(37, 0, rewardTable);
            skillData.setState(38, 0, skillCooldown);
            skillData.setState(72, 0, equipStats);
            skillData.setState(73, 0, buffTimes);
            skillData.setState(74, 0, buffValues);
            skillData.setState(94, 0, nameIds);
            skillData.setState(96, 0, ratioTable);
            skillData.setState(97, 0, levelMods);
            skillData.setState(98, 0, spawnTable);
            skillData.setState(99, 0, eventTable);

            skillData.setState(75, 0, suitAura3);
            skillData.setState(76, 0, suitAura4);
            skillData.setState(95, 0, suitAura5);
            skillData.setState(100, 0, suitAura6);
            skillData.setState(101, 0, suitAura7);
            skillData.setState(102, 0, suitAura8);
            skillData.setState(103, 0, suitAura9);

            skillData.setState(60, 0, bonusHp);
            skillData.setState(61, 0, bonusMp);
            skillData.setState(62, 0, bonusAtk);
            skillData.setState(63, 0, bonusDef);
            skillData.setState(64, 0, bonusSpeed);
            skillData.setState(65, 0, bonusCrit);
            skillData.setState(67, 0, bonusEvade);
            skillData.setState(70, 0, bonusHit);
            skillData.setState(85, 0, bonusLuck);
            skillData.setState(86, 0, bonusFire);
            skillData.setState(91, 0, bonusIce);
            skillData.setState(89, 0, bonusWind);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads ride and mnpc drawers and sprites; their states start with slot 1 at -1 and use
     * actions 0 and 1. A failure is kept in errorMessage with the prefix "ridemod ".
     */
    public final void loadRideModels() {
        try {
            rideData = new SpriteDrawer(this);
            rideData.loadFromResource("/dat/ride.dat", false, false);
            DataInputStream rideStream = new DataInputStream(getClass().getResourceAsStream(
                    "/mod/ride.mod"));
            rideSprites = readSprites(rideStream, false);
            rideStream.close();

            mnpcData = new SpriteDrawer(this);
            mnpcData.loadFromResource("/dat/mnpc.dat", false, false);
            DataInputStream mnpcStream = new DataInputStream(getClass().getResourceAsStream(
                    "/map/mnpc.mod"));
            mnpcSprites = readSprites(mnpcStream, false);
            mnpcStream.close();

            mnpcSlots[1] = -1;
            mnpcStates[1] = -1;
            mnpcData.setState(0, 0, mnpcSlots);
            mnpcData.setState(1, 0, mnpcStates);
        } catch (Exception ex) {
            ex.printStackTrace();
            MainGameCanvas.errorMessage = "ridemod " + ex.toString();
        }
    }

    /**
     * Steps every listed skillData state array one frame forward and, when fromMnpcData is set,
     * the two mnpc states; errors are ignored. equipStats, priceTable, statTable and busyIconFrame
     * are not stepped here.
     */
    public final void releaseDataBlocks(boolean fromMnpcData) {
        try {
            if (skillData != null) {
                if (skillCooldown != null) {
                    skillData.advance(skillCooldown);
                }
                if (rewardTable != null) {
                    skillData.advance(rewardTable);
                }
                if (buffTimes != null) {
                    skillData.advance(buffTimes);
                }
                if (buffValues != null) {
                    skillData.advance(buffValues);
                }
                if (nameIds != null) {
                    skillData.advance(nameIds);
                }
                if (ratioTable != null) {
                    skillData.advance(ratioTable);
                }
                if (levelMods != null) {
                    skillData.advance(levelMods);
                }
                if (spawnTable != null) {
                    skillData.advance(spawnTable);
                }
                if (eventTable != null) {
                    skillData.advance(eventTable);
                }
                if (suitAura3 != null) {
                    skillData.advance(suitAura3);
                }
                if (suitAura4 != null) {
                    skillData.advance(suitAura4);
                }
                if (suitAura5 != null) {
                    skillData.advance(suitAura5);
                }
                if (suitAura6 != null) {
                    skillData.advance(suitAura6);
                }
                if (suitAura7 != null) {
                    skillData.advance(suitAura7);
                }
                if (suitAura8 != null) {
                    skillData.advance(suitAura8);
                }
                if (suitAura9 != null) {
                    skillData.advance(suitAura9);
                }
                if (bonusHp != null) {
                    skillData.advance(bonusHp);
                }
                if (bonusMp != null) {
                    skillData.advance(bonusMp);
                }
                if (bonusAtk != null) {
                    skillData.advance(bonusAtk);
                }
                if (bonusDef != null) {
                    skillData.advance(bonusDef);
                }
                if (bonusLuck != null) {
                    skillData.advance(bonusLuck);
                }
                if (bonusFire != null) {
                    skillData.advance(bonusFire);
                }
                if (bonusWind != null) {
                    skillData.advance(bonusWind);
                }
                if (bonusIce != null) {
                    skillData.advance(bonusIce);
                }
                if (bonusSpeed != null) {
                    skillData.advance(bonusSpeed);
                }
                if (bonusCrit != null) {
                    skillData.advance(bonusCrit);
                }
                if (bonusEvade != null) {
                    skillData.advance(bonusEvade);
                }
                if (bonusHit != null) {
                    skillData.advance(bonusHit);
                }
            }
            if (fromMnpcData && mnpcData != null) {
                if (mnpcStates != null) {
                    mnpcData.advance(mnpcStates);
                }
                if (mnpcSlots != null) {
                    mnpcData.advance(mnpcSlots);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Loads a resource stored in the signature-less image format that createImage reads.
     */
    Image loadImageRes(String name) {
        InputStream ins = getClass().getResourceAsStream(name);
        return createImage(ins);
    }

    Image createImageFromBytes(byte[] datasStr) {
        ByteArrayInputStream datasRecord = new ByteArrayInputStream(datasStr);
        DataInputStream datd = new DataInputStream(datasRecord);
        return createImage(datd);
    }

    // resources are stored as PNG data without the 8-byte signature
    private static Image createImage(InputStream ins) {
        // Reads a 4-byte big-endian length and that many bytes, then puts the PNG signature in
        // front; if the read fails, png stays null and the last line throws.
        byte[] png = null;
        try {
            DataInputStream dat = new DataInputStream(ins);
            int len = dat.readInt();
            byte[] data = new byte[len];
            dat.readFully(data);

            png = new byte[len + pngHeader.length];
            System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
            System.arraycopy(data, 0, png, pngHeader.length, data.length);

            if (ins != null) {
                dat.close();
                ins.close();
            }
        } catch (Exception ex) {
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Fills fixed slots of iconImages: slot 5 holds the small digits, 3, 6 and 40 the arrow,
     * pointer and cursor, 13 the faces, 24 to 27 skill icons per sect, and 28, 30, 31 and 41 digit
     * sheets. Any failure stops the remaining loads and is printed.
     */
    public final void loadIcons() {
        try {

            iconImages[12] = Image.createImage("/img/hole.png");
            iconImages[13] = Image.createImage("/img/face.png");
            iconImages[17] = Image.createImage("/img/sale.png");
            iconImages[18] = Image.createImage("/img/word2.png");
            iconImages[19] = Image.createImage("/img/exp1.png");
            iconImages[20] = Image.createImage("/img/shadow.png");
            iconImages[41] = Image.createImage("/img/v4.png");
            iconImages[42] = Image.createImage("/img/hpadd.png");
            iconImages[43] = Image.createImage("/img/mpadd.png");
            iconImages[44] = Image.createImage("/img/getitem.png");

            iconImages[3] = Image.createImage("/img/arrow.png");
            iconImages[6] = Image.createImage("/img/pointer.png");
            iconImages[40] = Image.createImage("/img/cursor2.png");
            iconImages[11] = Image.createImage("/img/magic.png");
            iconImages[24] = Image.createImage("/img/mc1.png");
            iconImages[25] = Image.createImage("/img/mc2.png");
            iconImages[26] = Image.createImage("/img/mc3.png");
            iconImages[27] = Image.createImage("/img/mc4.png");

            iconImages[32] = Image.createImage("/img/state_Icon.png");
            iconImages[28] = Image.createImage("/img/combo.png");
            iconImages[33] = Image.createImage("/img/hit.png");
            iconImages[34] = Image.createImage("/img/c.png");

            iconImages[29] = Image.createImage("/img/exp2.png");
            iconImages[30] = Image.createImage("/img/v2.png");
            iconImages[31] = Image.createImage("/img/v3.png");

            iconImages[8] = Image.createImage("/img/equips.png");
            iconImages[35] = Image.createImage("/img/mark.png");
            iconImages[5] = Image.createImage("/img/number.png");

            DataInputStream weaponStream = new DataInputStream(getClass()
                    .getResourceAsStream("/mod/weapon.mod"));
            weaponSprites = readSprites(weaponStream, false);
            weaponStream.close();

            // The .yy files go through createImage, unlike the plain PNG files above.
            iconImages[2] = loadImageRes("/img/05.yy");
            iconImages[4] = loadImageRes("/img/03.yy");
            iconImages[10] = loadImageRes("/img/09.yy");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocated on the first call with the current screenWidth and refilled with the theme colour
     * on every call.
     */
    private void initLineColors() {
        if (lineColors == null) {
            lineColors = new int[screenWidth];
        }

        for (int i = 0; i < screenWidth; i++) {
            lineColors[i] = modeColors[OptionsMenu.colorTheme];
        }
    }

    /**
     * Fills 30 horizontal bands: the top band uses the second colour and the bottom band the
     * first, with each channel linearly interpolated in between.
     */
    public final void drawGradientBar(int x, int y, int w, int h,
            int colorTop, int colorDown) {
        int r1 = (colorTop >> 16) & 0xFF;
        int g1 = (colorTop >> 8) & 0XFF;
        int b1 = colorTop & 0XFF;
        int r2 = (colorDown >> 16) & 0xFF;
        int g2 = (colorDown >> 8) & 0XFF;
        int b2 = colorDown & 0XFF;
        int r, g, b;
        int len = 30;
        for (int i = 0; i < len; i++) {
            int l = i;
            // Band i sits i/29 of the way from the second colour to the first.
            r = r2 + (r1 - r2) * l / (len - 1);
            g = g2 + (g1 - g2) * l / (len - 1);
            b = b2 + (b1 - b2) * l / (len - 1);

            graphics.setColor(r, g, b);
            // The first h % 30 bands are one pixel taller; for h = 65, bands 0 to 4 are 3 pixels
            // tall at y, y+3 up to y+12, band 5 starts at y+15 and the rest are 2 pixels tall.
            int hh = h / len;
            // Pre-increment makes hh the taller band height before the multiplication.
            if (h % len > i) {
                graphics.fillRect(x, y + i * ++hh, w, hh);
            } else {
                graphics.fillRect(x, y + (i - (h % len)) * hh + (h % len)
                        * (hh + 1), w, hh);
            }
        }

    }

    /**
     * num 0 to 3 selects a MIDP transform for the 14-by-8 arrow; any other num throws an index
     * exception.
     */
    public final void drawArrowIcon(int x, int y, int num) {
        byte[] trans = {0, 5, 3, 6};
        drawSprite(x, y, 14, 8, 0, 0, iconImages[3], trans[num]);
    }

    /**
     * The 20-by-25 cursor with its own transform order.
     */
    public final void drawCursorIcon(int x, int y, int num) {
        byte[] trans = {3, 6, 0, 5};
        int tmp = trans[num];
        drawSprite(x, y, 20, 25, 0, 0, iconImages[40], tmp);
    }

    /**
     * The 11-by-9 pointer with its own transform order.
     */
    public final void drawPointerIcon(int x, int y, int num) {
        byte[] trans = {6, 0, 5, 2};
        int tmp = trans[num];
        drawSprite(x, y, 11, 9, 0, 0, iconImages[6], tmp);
    }

    /**
     * Draws a 19-pixel slot frame with the skill icon from the player's sect sheet, or the
     * transform icon; shine adds a black mask and skips the skill state overlay.
     */
    public final void drawItemSlot(int x, int y, int slotIndex, boolean shine,
            boolean isTransform) {

        drawSprite(x, y, 19, 19, 0, 0, iconImages[11], 0);
        if (slotIndex >= 0) {
            if (isTransform) {
                drawSprite(x + 2, y + 2, 11, 11, 11 * 14, 0, iconImages[18], 0);
            } else {
                // Sect sheets sit in icon slots 24 to 27.
                byte rowIndex = (byte) (24 + playerData.getSectIndex());
                drawSprite(
                        x + 2,
                        y + 2,
                        15,
                        15,
                        Fighter.skillIconIndex((short) slotIndex) * 15,
                        0, iconImages[rowIndex], 0);
            }
        }
        if (shine) {
            drawSprite(x + 2, y + 2, 15, 15, 0, 0, blackMask, 0);
            return;
        }
        if (slotIndex >= 0) {
            Fighter.drawSkillState(x, y, (short) slotIndex);
        }

    }

    /**
     * Shows a three-second warning alert; Display returns to the current screen when it closes.
     */
    public final void showError(String text) {
        Alert alert = new Alert("错误", text, null, AlertType.WARNING);
        alert.setTimeout(3000);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * Draws the busy icon and steps its animation by one frame.
     */
    public final void drawBusyIcon(int x, int y) {
        if (++frameTick == 127) {
            frameTick = 0;
        }
        skillData.drawFrameImages(x, y, skillSprites, busyIconFrame, 0);
        skillData.advance(busyIconFrame);
    }

    /**
     * Accepts 3 to 8 characters after trimming.
     */
    public static boolean isValidName(String textNewName) {
        if (textNewName.trim().length() <= 8 && textNewName.trim().length() >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive bounds, measured after trimming.
     */
    public static boolean lengthInRange(String s, int min, int max) {
        if (s.trim().length() >= min && s.trim().length() <= max) {
            return true;
        }
        return false;
    }

    /**
     * Accepts any non-empty trimmed string of at most max characters.
     */
    public static boolean lengthAtMost(String s, int min, int max) {
        if (s.trim().length() > 0 && s.trim().length() <= max) {
            return true;
        }
        return false;
    }

    /**
     * Queues an action packet: the short 2001, the net flag, action type and subtype, map id,
     * player x and y, a zero byte, four content flags, sequenceNo and lastAction; nothing is sent
     * without a server link.
     */
    public final void sendAction(byte actionType, byte subtype, boolean net) {
        try {
            if (serverLink == null) {
                return;
            }
            try {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(2001);
                dos.writeByte(net ? 1 : 0);
                dos.writeByte(actionType);
                dos.writeByte(subtype);
                dos.writeInt(currentMapId);
                dos.writeShort(playerData.posX);
                dos.writeShort(playerData.posY);
                dos.writeByte(0);

                // Set before the packet is queued; drawActionLabels draws nothing while it is
                // true.
                saving = true;

                // Flags are 1 when the map cannot be used, or when NPC, building or object content
                // is not bundled and its display option is 0.
                boolean f1 = !mainScreen.canUse(currentMapId);
                boolean f2 = !hasBundledNpcs(currentMapId) && OptionsMenu.npcFigure == 0;
                boolean f3 = !hasBundledMapModule(currentMapId) && OptionsMenu.buildingDisplay == 0;
                boolean f4 = !hasBundledObjects(currentMapId) && OptionsMenu.monsterFigure == 0;

                dos.writeByte(f1 ? 1 : 0);
                dos.writeByte(f2 ? 1 : 0);
                dos.writeByte(f3 ? 1 : 0);
                dos.writeByte(f4 ? 1 : 0);
                dos.writeShort(sequenceNo);
                dos.writeByte(lastAction);

                // The bytes are taken before close, which is safe because a ByteArrayOutputStream
                // keeps its buffer.
                NetworkClient.enqueue(baos.toByteArray());

                dos.close();
            } catch (Exception ex) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the URL to the platform; failures are printed.
     */
    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when column 0 of the map's row is a bundled monster map; negative indexes give false.
     */
    public final boolean hasBundledMonsters(int targetIndex) {
        if (targetIndex < 0) {
            return false;
        }
        int l = bundledMonsterMaps.length;
        for (int i = 0; i < l; i++) {
            if (bundledMonsterMaps[i] == mapTable[targetIndex][0]) {
                return true;
            }
        }
        return false;

    }

    /**
     * True when column 3 of the map's row is a bundled object set.
     */
    public final boolean hasBundledObjects(int targetIndex) {
        if (targetIndex < 0) {
            return false;
        }

        for (int i = 0; i < bundledObjectSets.length; i++) {
            if (bundledObjectSets[i] == mapTable[targetIndex][3]) {
                return true;
            }
        }
        return false;

    }

    /**
     * Compares the map index itself with the bundled list.
     */
    public static boolean hasBundledNpcs(int targetIndex) {
        if (targetIndex < 0) {
            return false;
        }

        for (int i = 0; i < bundledNpcMaps.length; i++) {
            if (bundledNpcMaps[i] == targetIndex) {
                return true;
            }
        }
        return false;

    }

    /**
     * True when every present module id in columns 1 and 2 matches a special id: {46, -1} counts 1
     * present and 1 match; {-1, -1} counts 0 and 0, which is also true.
     */
    public final boolean hasBundledMapModule(int targetIndex) {
        if (targetIndex < 0) {
            return false;
        }
        int l = specialIds.length;
        byte count = 0;
        byte count2 = 0;
        count += mapTable[targetIndex][1] == -1 ? 0 : 1;
        count += mapTable[targetIndex][2] == -1 ? 0 : 1;
        if (count > 0) {
            for (int i = 0; i < l; i++) {
                if (specialIds[i] == mapTable[targetIndex][1]
                        || specialIds[i] == mapTable[targetIndex][2]) {
                    count2++;
                }
            }
        }

        if (count == count2) {
            return true;
        }
        return false;

    }

    // fixed-point sine, 256 == 1.0
    public static int sin(int degrees) {
        // Normalises to 0 to 359, negatives included: -90 becomes 270.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        // Each quadrant mirrors the table: 200 degrees gives -sinTable[20], which is -87.
        if (degrees <= 90) {
            return sinTable[degrees];
        }
        if (degrees <= 180) {
            return (sinTable[180 - degrees]);
        }
        if (degrees <= 270) {
            return -sinTable[degrees - 180];
        }
        return -sinTable[360 - degrees];
    }

    /**
     * Shifts by 90 degrees: cos(0) is sin(90), which is 256.
     */
    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * Integer square root by Newton's method starting at 2, stopping once the estimate no longer
     * falls or after 25 steps; 100 goes 26, 14, 10, 10 and returns 10. Zero and negatives give 0.
     */
    public static int sqrt(int a) {
        if (a <= 0) {
            return 0;
        }
        int last = 2;
        int old = 0;
        for (int i = 0; i < 25; i++) {
            last = (last + a / last) / 2;

            if (old > last || i == 0) {
                old = last;
            } else {
                break;
            }
        }
        return last;

    }

    /**
     * Maps direction to an offset: 17 for 0 and above, 19 for -1, 20 for -9 to -2, and 18 for -10
     * and below.
     */
    public final int getTextOffset(int direction) {
        if (direction >= 0) {
            return 17;
        }
        if (direction == -1) {
            return 19;
        }
        if (-9 <= direction && direction < -1) {
            return 20;
        }
        if (direction <= -10) {
            return 18;
        }

        return 18;
    }

    /**
     * Reads a notice flag and then one reward entry of a type byte and an int value, applies it to
     * the player, and shows a notice when the flag byte is 1; errors are printed.
     */
    public final void applyRewards(DataInputStream dis) {
        try {
            boolean statusBarSwitch = dis.readByte() == 1;
            String stateName = "";
            // The body runs once, for j equal to 0, so continue and return both end the call.
            for (byte j = 0; j <= 0; j++) {
                byte type = dis.readByte();
                int value = dis.readInt();
                // Type 100 ends the call without a change.
                if (type == 100) {
                    return;
                }
                if (value == 0) {
                    continue;
                }
                // The sign only picks the loss or gain prefix; the amount is applied below.
                if (value < 0) {
                    stateName += "损失";
                } else {
                    stateName += "获得";
                }
                String info = "";
                switch (type) {
                    case 0:
                        info = stateName + "铜钱";
                        // Positive money and experience also queue a slide-in message before the
                        // stat update.
                        if (value > 0) {
                            queueFloatText((byte) 0, value);
                        }
                        break;
                    case 4:
                        info = stateName + "经验";
                        if (value > 0) {
                            queueFloatText((byte) 1, value);
                        }
                        break;
                    case 12:
                        info = stateName + "状态";
                        break;
                    case 14:
                        info = stateName + "等级";
                        break;
                    case 16:
                        info = stateName + "气血";
                        break;
                    case 20:
                        info = stateName + "气血上限";
                        break;
                    case 24:
                        info = stateName + "内力";
                        break;
                    case 26:
                        info = stateName + "内力上限";
                        break;
                    case 28:
                        info = stateName + "外功";
                        break;
                    case 30:
                        info = stateName + "筋骨";
                        break;
                    case 32:
                        info = stateName + "内功";
                        break;
                    case 34:
                        info = stateName + "元气";
                        break;
                    case 36:
                        info = stateName + "配点值";
                        break;
                    case 40:
                        info = stateName + "身法";
                        break;
                    case 42:
                        info = stateName + "爆击";
                        break;
                    case 44:
                        info = stateName + "命中";
                        break;
                    case 46:
                        info = stateName + "威力";
                        break;
                    // Karma changes by the signed value and returns before the common stat path.
                    case 98:
                        info = stateName + "善恶值" + Math.abs(value);
                        playerData.karma += value;
                        if (statusBarSwitch) {
                            mainScreen.showNotice(info, false);
                        }
                        return;
                    // Positive gains of this kind queue a kind 4 message; no notice or stat update
                    // follows.
                    case 99:
                        info = stateName + "真气";
                        if (value > 0) {
                            queueFloatText((byte) 4, value);
                        }
                        return;
                    case 101:
                        queueFloatText((byte) 2, value);
                        return;
                    // Types 102 and 103 only switch on the bonus badges that drawFloatMessages
                    // draws.
                    case 102:
                        mainScreen.expBonusActive = true;
                        return;
                    case 103:
                        mainScreen.qiBonusActive = true;
                        return;
                    // Types 104 to 108 only show a notice with the absolute amount.
                    case 104:
                        info = stateName + "金晶石" + Math.abs(value);
                        if (statusBarSwitch) {
                            mainScreen.showNotice(info, false);
                        }
                        return;
                    case 105:
                        info = stateName + "木晶石" + Math.abs(value);
                        if (statusBarSwitch) {
                            mainScreen.showNotice(info, false);
                        }
                        return;
                    case 106:
                        info = stateName + "水晶石" + Math.abs(value);
                        if (statusBarSwitch) {
                            mainScreen.showNotice(info, false);
                        }
                        return;
                    case 107:
                        info = stateName + "火晶石" + Math.abs(value);
                        if (statusBarSwitch) {
                            mainScreen.showNotice(info, false);
                        }
                        return;
                    case 108:
                        info = stateName + "土晶石" + Math.abs(value);
                        if (statusBarSwitch) {
                            mainScreen.showNotice(info, false);
                        }
                        return;
                    // Unknown types fall to continue, which ends the single-pass loop.
                    default:
                        continue;
                }
                // Types 12 and 14 skip add and subtract; setValue((byte) 12, value) stores the
                // value instead.
                if (type != 12 && type != 14) {
                    if (value < 0) {
                        // A loss is capped at the current value, so 30 off 20 takes 20 and leaves
                        // 0.
                        if (-value > playerData.getValue(type)) {
                            value = -playerData.getValue(type);
                        }
                        playerData.decrease(type, -value);
                        info += (-value);
                        // After a cut to maximum HP (20) or maximum MP (26), the current HP (16)
                        // or MP (24) is lowered to the new maximum.
                        if (type == 20 && playerData.getValue((byte) 16) > playerData
                                .getValue((byte) 20)) {
                            playerData.setValue((byte) 16,
                                    playerData.getValue((byte) 20));
                        }
                        if (type == 26
                                && playerData.getValue((byte) 24) > playerData
                                .getValue((byte) 26)) {
                            playerData.setValue((byte) 24,
                                    playerData.getValue((byte) 26));
                        }
                    } else {

                        // A gain of HP or MP is capped at the missing amount: 80 of 100 with +50
                        // adds 20.
                        if (type == 16) {
                            if (value > playerData.getValue((byte) 20)
                                    - playerData.getValue((byte) 16)) {
                                value = playerData.getValue((byte) 20)
                                        - playerData.getValue((byte) 16);
                            }
                        } else if (type == 24) {
                            if (value > playerData.getValue((byte) 26)
                                    - playerData.getValue((byte) 24)) {
                                value = playerData.getValue((byte) 26)
                                        - playerData.getValue((byte) 24);
                            }
                        }
                        playerData.increase(type, value);
                        info += value;

                    }
                } else {
                    playerData.setValue((byte) 12, value);
                    info += "设为" + value;
                }
                // The notice is the finished line plus a space, shown when the flag byte is 1.
                stateName = info + " ";
                if (statusBarSwitch && stateName.trim().length() > 0) {
                    mainScreen.showNotice(stateName, false);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the logical screen area in black.
     */
    public final void clearScreen() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads one direction's numbered frames, such as /r2/005.yy for the fifth; any failure returns
     * null for the whole set.
     */
    private Image[][] loadRoleFrames(byte direction) {
        try {
            int length = roleFrameCount;
            Image[][] roleImages = new Image[length][1];
            for (int i = 0; i < length; i++) {
                // Progress runs from 40 + 15 * step up to 15 more: direction 2 at frame 5 of 74
                // gives 40 + 30 + 1 = 71.
                loginScreen.progress = (byte) (40 + 15 * loginScreen.progressStep
                        + Math.min(15 * (i + 1) / length, 15));
                // Padding with zeros and keeping the last three characters turns 5 into "005".
                String str1 = "000" + (i + 1);
                String path = "/r" + direction + "/"
                        + str1.substring(str1.length() - 3) + ".yy";
                roleImages[i][0] = loadImageRes(path);
            }
            return roleImages;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Loads the skill frames /s/001.yy onward, advancing login progress from 2 up to 32.
     */
    private Image[][] loadSkillFrames() {
        try {
            int length = skillFrameCount;
            Image[][] imgImages = new Image[length][1];
            for (int i = 0; i < length; i++) {
                loginScreen.progress = (byte) (2 + Math.min(30 * (i + 1)
                        / length, 30));
                String str1 = "000" + (i + 1);
                String path = "/s/" + str1.substring(str1.length() - 3) + ".yy";
                imgImages[i][0] = loadImageRes(path);
            }
            return imgImages;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads a short group count, then for each group a short frame count and its frames; a failure
     * prints the error and returns null.
     */
    public final Image[][] readSprites(DataInputStream imageDis, boolean allowFragEx) {
        try {
            short groupCount = imageDis.readShort();
            Image[][] imgImages = new Image[groupCount][];
            for (short i = 0; i < groupCount; i++) {
                short count = imageDis.readShort();
                // With screenMode 0 the first ten frames are kept and the rest are read and
                // discarded to stay aligned: 14 frames keep 10 and skip 4.
                if (screenMode == 0) {
                    // low memory mode keeps at most ten frames per group
                    short kept = (short) Math.min(count, 10);
                    imgImages[i] = new Image[kept];
                    for (short k = 0; k < count; k++) {
                        if (k > kept - 1) {
                            imageDis.readShort();
                            imageDis.readByte();
                            imageDis.readFully(new byte[imageDis.readShort()]);
                            imageDis.readFully(new byte[imageDis.readShort()]);
                            imageDis.readFully(new byte[imageDis.readShort()]);
                        } else {
                            imgImages[i][k] = readSpriteFrame(imageDis);
                        }
                    }
                } else {
                    imgImages[i] = new Image[count];
                    for (short k = 0; k < count; k++) {
                        imgImages[i][k] = readSpriteFrame(imageDis);
                    }
                }
            }
            return imgImages;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // a frame is stored as three chunks; the second one goes first in the image data
    private static Image readSpriteFrame(DataInputStream imageDis) throws java.io.IOException {
        // A short and a byte come before the three length-prefixed chunks and are skipped.
        imageDis.readShort();
        imageDis.readByte();
        byte[] body = new byte[imageDis.readShort()];
        imageDis.readFully(body);
        byte[] header = new byte[imageDis.readShort()];
        imageDis.readFully(header);
        byte[] tail = new byte[imageDis.readShort()];
        imageDis.readFully(tail);
        // The chunks are reassembled in the order header, body, tail.
        byte[] allByte = new byte[body.length + header.length + tail.length];
        System.arraycopy(header, 0, allByte, 0, header.length);
        System.arraycopy(body, 0, allByte, header.length, body.length);
        System.arraycopy(tail, 0, allByte, header.length + body.length, tail.length);
        return Image.createImage(allByte, 0, allByte.length);
    }

    /**
     * Sends a keep-alive packet, the short 9557 and a zero byte, once more than 140 frames have
     * passed since the last one; the count restarts on every send attempt.
     */
    public static void sendHeartbeat() {
        if (idleCount > idleLimit) {
            idleCount = 0;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeShort(9557);
                dos.writeByte(0);
                NetworkClient.enqueue(baos.toByteArray());
                dos.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Frame loop: asks for a repaint, waits the rest of frameDelay on this object's monitor or
     * yields when none is left, and shuts the app down once exitRequested is set.
     */
    public final void run() {
        while (Thread.currentThread() == gameThread) {
            try {
                long t = System.currentTimeMillis();
                // repaint only requests a paint, so the time measured here does not include the
                // render itself.
                repaint();
                long sleep = System.currentTimeMillis() - t;
                idleCount++;
                if (sleep < frameDelay) {
                    synchronized (this) {
                        this.wait(frameDelay - sleep);
                    }
                } else {
                    Thread.yield();
                }

                // Clearing gameThread ends the loop after the app is destroyed.
                if (exitRequested) {
                    gameThread = null;
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Adds a slide-in message at the right edge with speed 10, dropping the oldest when five are
     * already queued.
     */
    private void queueFloatText(byte kind, int value) {
        synchronized (messageQueue) {
            if (messageQueue.size() >= 5) {
                messageQueue.removeElementAt(0);
            }
            SpriteData msg = new SpriteData();
            msg.speed = 10;
            msg.kind = kind;
            msg.value = value;
            msg.x = screenWidth;
            messageQueue.addElement(msg);
        }
    }

    /**
     * Draws the bonus badges and the slide-in messages. Each message moves left by its speed,
     * which falls by 2 per frame, so it travels 10 + 8 + 6 + 4 + 2 = 30 pixels, holds while the
     * speed goes from -2 to -34, and is removed on the next frame.
     */
    public final void drawFloatMessages() {
        int initX = screenWidth - 60;
        // The badges bob up 2 pixels for two frames out of every four.
        int initY = 92 + ((GameScreen.frameCounter / 2 % 2 == 0) ? -2 : 0) + 12;
        if (mainScreen.expBonusActive) {
            drawSprite(initX, initY, 22, 11, 22, 0, iconImages[18], 0);
            drawSprite(initX + 22, initY, 22, 11, 132, 0, iconImages[18], 0);
            initY += 11;
        }
        if (mainScreen.qiBonusActive) {
            drawSprite(initX, initY, 22, 11, 88, 0, iconImages[18], 0);
            drawSprite(initX + 22, initY, 22, 11, 132, 0, iconImages[18], 0);
        }

        synchronized (messageQueue) {
            if (messageQueue.isEmpty()) {
                return;
            }
            // Walking backwards lets removal happen without skipping entries; the newest message
            // sits at y 90 and each older one 14 pixels higher.
            for (byte i = (byte) (messageQueue.size() - 1); i >= 0; i--) {
                SpriteData msg = (SpriteData) messageQueue.elementAt(i);

                if (msg.speed >= 0) {
                    msg.x -= msg.speed;
                } else if (msg.speed <= -35) {
                    messageQueue.removeElementAt(i);
                    continue;
                }
                msg.speed -= 2;

                // Kind 2 draws its digits and then a small sign cell from the digit sheet, with
                // its label to the left; other kinds put the label at the message x and the digits
                // left of it.
                if (msg.kind == 2) {
                    drawDigitsCentered((short) msg.value, msg.x,
                            90 - 14 * (messageQueue.size() - 1 - i) - 1, iconImages[31], (byte) 11,
                            (byte) 13);
                    drawSprite(msg.x + 5 * String.valueOf(msg.value).length(),
                            90 - 14 * (messageQueue.size() - 1 - i) + 4,
                            5, 7, 55, 0, iconImages[5], 0);
                    drawSprite(msg.x - 22, 90 - 14 * (messageQueue.size() - 1 - i), 22,
                            11, 22, 0, iconImages[18], 0);
                } else {
                    drawDigitsCentered((short) msg.value, msg.x
                            - 11 * String.valueOf(msg.value).length(),
                            90 - 14 * (messageQueue.size() - 1 - i) - 1,
                            iconImages[31], (byte) 11, (byte) 13);
                    drawSprite(msg.x, 90 - 14 * (messageQueue.size() - 1 - i),
                            22, 11, 22 * msg.kind, 0,
                            iconImages[18], 0);
                }
            }
        }
    }

    /**
     * Draws text wrapped by the same greedy rule as wrapText, one line per fontHeight, and returns
     * the number of lines drawn.
     */
    public final byte drawWrappedText(String text,
            int startX, int startY, int maxWidth) {
        String string = text;
        short position = 0;
        short pos = 0;
        byte count = 0;
        int length = string.length();
        while (pos <= length) {
            while (pos <= length
                    && smallFont.stringWidth(string.substring(position, pos)) <= maxWidth) {
                pos++;
            }
            graphics.drawString(
                    string.substring(position,
                            position = (short) (pos - 1)),
                    startX, startY + count++ * fontHeight,
                    Graphics.TOP | Graphics.LEFT);
            pos = (short) (position + 1);
        }
        return count;
    }

    /**
     * Creates the two hit players and the action player once, then realizes them and applies the
     * battle volume on every call; any failure switches battle sound off by setting battleSound to
     * 0.
     */
    public final void loadSounds() {
        try {
            if (hitPlayers == null) {

                hitPlayers = new Player[2];

                for (int i = 0; i < 2; i++) {
                    hitPlayers[i] = Manager.createPlayer(getClass()
                            .getResourceAsStream(
                                    "/sound/hit" + i + ".wav"),
                            "audio/x-wav");
                }
            }
            if (actionPlayer == null) {
                actionPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream(
                                "/sound/action02.wav"), "audio/x-wav");
            }

            for (int i = 0; i < 2; i++) {
                hitPlayers[i].realize();
                setVolume(hitPlayers[i], OptionsMenu.battleSound);
            }

            actionPlayer.realize();
            setVolume(actionPlayer, OptionsMenu.battleSound);
        } catch (Exception ex) {
            ex.printStackTrace();
            OptionsMenu.battleSound = 0;
        }
    }

    /**
     * Reloads only while battle sound is on.
     */
    public final void reloadSounds() {
        if (OptionsMenu.battleSound != 0) {
            loadSounds();
        }
    }

    /**
     * Applies the first VolumeControl found, at level times 30: level 2 gives 60.
     */
    private static void setVolume(Player p, byte level) {
        if (p == null) {
            return;
        }
        try {
            VolumeControl vc = null;
            Control[] controls = p.getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    vc = (VolumeControl) controls[i];
                    break;
                }
            }
            if (vc != null) {
                vc.setLevel(level * 30);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing while battle sound is off; loads the players if needed and alternates between
     * the two hit sounds by index parity.
     */
    public final void playHitSound(byte index) {
        if (OptionsMenu.battleSound == 0) {
            return;
        }
        try {
            if (hitPlayers == null) {
                loadSounds();
            }
            hitPlayers[index % 2].start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Indexes 0 to 3 play the same action sound; other indexes play nothing.
     */
    public final void playActionSound(byte index) {
        if (OptionsMenu.battleSound == 0) {
            return;
        }
        try {
            switch (index) {
                case 0:
                case 2:
                    if (actionPlayer == null) {
                        loadSounds();
                    }
                    actionPlayer.start();
                    break;
                case 1:
                case 3:
                    if (actionPlayer == null) {
                        loadSounds();
                    }
                    actionPlayer.start();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts background music: bg4 on maps 11 to 16, otherwise bg3 for scene 1, bg2 when
     * drawMode is not 0, else bg1, looping without end; a failure in either stage switches music
     * off by setting bgMusic to 0.
     */
    public final void playBgm() {
        if (OptionsMenu.bgMusic == 0) {
            return;
        }
        try {
            stopBgm();
            try {
                String s = "/sound/bg1.mid";
                if (currentMapId >= 11 && currentMapId <= 16) {
                    s = "/sound/bg4.mid";
                } else if (GameScreen.sceneId == 1) {
                    s = "/sound/bg3.mid";
                } else if (GameScreen.drawMode != 0) {
                    s = "/sound/bg2.mid";
                }

                InputStream ins = getClass().getResourceAsStream(s);

                bgmPlayer = Manager.createPlayer(ins, "audio/midi");
                bgmPlayer.setLoopCount(-1);
                bgmPlayer.realize();
                setVolume(bgmPlayer, OptionsMenu.bgMusic);
            } catch (Exception ex) {
                ex.printStackTrace();

                OptionsMenu.bgMusic = 0;
            }
            setVolume(bgmPlayer, OptionsMenu.bgMusic);
            bgmPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            OptionsMenu.bgMusic = 0;
        }
    }

    /**
     * Stops, closes and drops the music player, ignoring errors.
     */
    public static void stopBgm() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.close();
                bgmPlayer = null;
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Stops and drops the sound players, ignoring errors, so the next loadSounds call creates new
     * ones.
     */
    public static void stopAllSounds() {
        try {
            if (actionPlayer != null) {
                actionPlayer.stop();
                actionPlayer = null;
            }
            if (hitPlayers != null) {
                for (byte i = 0; i < hitPlayers.length; i++) {
                    if (hitPlayers[i] != null) {
                        hitPlayers[i].stop();
                        hitPlayers[i] = null;
                    }
                }
                hitPlayers = null;
            }
        } catch (Exception ex) {

        }
    }

}
