import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Fighter extends ScriptFighter {

    static final int SKILL_COUNT = 128;
    static final int EFFECT_COUNT = 64;
    // skillInfo columns
    private static final byte LEARN_LEVEL = 0;
    private static final byte COOLDOWN = 1;
    private static final byte DAMAGE_TYPE = 2;
    private static final byte ELEMENT = 3;
    private static final byte CHARGED = 4;
    private static final byte HOSTILE = 5;
    private static final byte TARGET_TYPE = 6;
    private static final byte ICON = 7;
    private static final byte QI_BASE = 8;
    private static final byte QI_PER_LEVEL = 9;
    private static final byte PREREQ_SLOTS = 2;
    // view of a facing (up, right, down, left): 0 back, 1 side, 2 front
    private static final byte[] FACING_VIEW = {0, 1, 2, 1};

    public static String[] sectNames = {"门派一", "门派二", "门派三", "门派四"};
    public static String[] sectDescriptions = {"", "", "", ""};
    public static String[] elementNames = {"无", "金", "木", "水", "火", "土"};
    // per body variant, style and attack: body action << 8 | skill effect group
    public static int[][][] attackTable = new int[2][4][3];
    // per effect id: hit frame, hit count, point count, span x, span y, target x, target y, player side
    public static short[][] effectTable = new short[EFFECT_COUNT][8];
    // per skill id, columns above
    static short[][] skillInfo = new short[SKILL_COUNT][10];
    static String[] skillNames = new String[SKILL_COUNT];
    // per skill id and prerequisite slot: {skill id or -1, level}
    static short[][][] skillLinks = new short[SKILL_COUNT][PREREQ_SLOTS][2];
    // per effect id: the BattleAnimator drawing of the skill
    static byte[] effectKinds = new byte[EFFECT_COUNT];
    public static boolean modeFlag = true;
    public static byte modeLimit;
    public static boolean optionFlag;
    public static final short halfWidth = fighterWidth / 2;
    public static final short shadowOffset = fighterHeight - 4;

    static {
        for (int id = 0; id < SKILL_COUNT; id++) {
            skillNames[id] = "";
            for (int slot = 0; slot < PREREQ_SLOTS; slot++) {
                skillLinks[id][slot][0] = -1;
            }
        }
        for (byte variant = 0; variant < 2; variant++) {
            for (byte style = 0; style < 4; style++) {
                for (byte attack = 0; attack < 3; attack++) {
                    // The high byte holds the body action 2 to 4, the low byte the effect group 39
                    // to 50. Style 1, attack 2 gives 4 << 8 | 44.
                    attackTable[variant][style][attack] = (2 + attack) << 8 | (39 + style * 3 + attack);
                }
            }
        }
    }

    // camera: world position of the screen's top-left corner
    public short cameraX;
    public short cameraY;
    public short prevX;
    public short prevY;
    // body variant (0 male, 1 female): 24 animation groups each
    public byte appearance;
    public int bodyStyle;
    public int headStyle;
    public byte weaponStyle;
    public int[] equipStats = new int[9];
    public byte[] equipLevels = new byte[9];
    public byte[] equipGems = new byte[9];
    public boolean autoMove;
    // the exit of this map auto-walk heads for (a tile), -1 until the server names it
    public int waypoint = -1;
    public byte moveState;
    public int targetId = -1;
    public long actionTime;
    public int followIndex = -1;
    public Sprite lastTarget;
    public Sprite focusTarget;
    public long lastTickA = -1L;
    public long lastTickB = -1L;
    public long targetKey = -1;
    public long selectedKey = -1;
    public int gold;
    public int coins;
    public int displayCoins;
    public int qi;
    public int displayQi;
    public int headerValue;
    public int meridianOpened;
    public int meridianTotal;
    public int karma;
    public int ticketCount;
    public int captchaSeed;
    public String referralCode = "";
    public int playerId;
    public int guildId = -1;
    public byte jobCode;
    public boolean inGuild;
    public boolean isOfficer;
    public boolean isLeader;
    public boolean inTeam;
    public String squadName = "";
    public byte teamMode;
    public byte teamRole;
    public int[] teamIds = new int[0];
    public String[] friendSlots = new String[12];
    public byte selectedSlot;
    public boolean inBattle;
    public boolean stalling;
    public byte stallLimitFlag = -1;
    public byte slotCountA;
    public byte slotCountB;
    public int mountId = -1;
    public byte mountIndex = -1;
    public byte mountType;
    public long statusFlags;
    public byte stageId;
    public byte searchStage;
    public byte pendingDialog;
    public short pendingValue;
    public int hpCooldown;
    public int mpCooldown;
    public boolean showTitle;
    public boolean needsSync;
    public boolean locked;
    public int unlockedKeyMask;
    public BattleAnimator playerAnimator;
    // the shortcut bar: two pages of eight keys, {id, type}: type 0 skill, 1 item, -1 empty
    public int[][] slotBindings = new int[16][2];
    // keys 0, * and #
    public int[][] hotkeySlots = new int[3][2];
    // digit keys bound to other key codes (type 3); null until the server sends them
    public int[][] slotTable = null;

    public Fighter(MainGameCanvas _game) {
        super(_game);
        width = fighterWidth;
        height = fighterHeight;
        // pixels a step
        power = 4;
        fashionIds = new int[7];
        for (byte i = 0; i < fashionIds.length; i++) {
            fashionIds[i] = -1;
        }
        fashionFlags = new byte[7];
        fashionHidden = new boolean[7];
        equipDurability = new byte[9];
        equipMarks = new byte[9];
        equipSellTypes = new byte[9];
        equipFlags = new byte[9];
        equipCategories = new byte[9];
        for (byte i = 0; i < slotBindings.length; i++) {
            slotBindings[i][0] = -1;
            slotBindings[i][1] = -1;
        }
        for (byte i = 0; i < hotkeySlots.length; i++) {
            hotkeySlots[i][0] = -1;
            hotkeySlots[i][1] = -1;
        }
    }

    // animation group of an action: directional actions have a back, side and front view,
    // the others one group; 24 groups per body variant
    public static int actionFrameId(byte action, byte facing, byte variant) {
        // Directional actions (below 7) take three groups, picked by FACING_VIEW; facing must be 0
        // to 3. Action 2 facing left is 2 * 3 + 1 = 7, and variant 1 adds 24, giving 31.
        int group = action < 7 ? action * 3 + FACING_VIEW[facing] : action - 1;
        return group + variant * 24;
    }

    // skill effect group of a style's attack
    public static int effectFrameId(byte style, byte variant, byte facing, byte attack) {
        // Only the low byte is read, so the body action in the high byte never reaches the caller.
        return attackTable[variant][style][attack] & 0xff;
    }

    // the skill table that ships with the game, /dat/skills.txt: a row a skill, comma separated, '#' comments:
    // id (also its effect id), name, the ten skillInfo columns, hit count, targets, range x, range y
    // (effectTable 1-4), mode, effect, chance (skillEffects), effect kind
    public static void loadSkillTable() {
        try {
            java.io.InputStream in = Fighter.class.getResourceAsStream("/dat/skills.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // One try spans the whole file: the first bad row, or a missing resource (null
            // stream), stops loading there. Earlier rows stay loaded and later skills keep their
            // defaults.
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // Exactly twenty fields are read, so a name must not contain a comma.
                String[] f = new String[20];
                for (int i = 0, from = 0; i < f.length; i++) {
                    int comma = line.indexOf(',', from);
                    f[i] = line.substring(from, comma < 0 ? line.length() : comma).trim();
                    from = comma + 1;
                }
                // The id also indexes effectTable and effectKinds, which hold EFFECT_COUNT rows.
                // An id of 64 or more throws here, after its name and skillInfo row are already
                // set.
                short id = Short.parseShort(f[0]);
                skillNames[id] = f[1];
                for (int c = 0; c < 10; c++) {
                    skillInfo[id][c] = Short.parseShort(f[2 + c]);
                }
                for (int c = 0; c < 4; c++) {
                    // Only effectTable columns 1 to 4 come from the file. The hit frame and the
                    // columns from 5 on stay 0 unless set elsewhere.
                    effectTable[id][1 + c] = Short.parseShort(f[12 + c]);
                }
                for (int c = 0; c < 3; c++) {
                    skillEffects[id][c] = Byte.parseByte(f[16 + c]);
                }
                effectKinds[id] = Byte.parseByte(f[19]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte getEffectKind(short effectId) {
        return effectKinds[effectId];
    }

    public static String getNameById(short skillId) {
        return skillNames[skillId];
    }

    public static int getLearnLevel(short skillId) {
        return skillInfo[skillId][LEARN_LEVEL];
    }

    public static int getCooldown(short skillId) {
        return skillInfo[skillId][COOLDOWN];
    }

    public static int getDamageType(short skillId) {
        return skillInfo[skillId][DAMAGE_TYPE];
    }

    // index into elementNames
    public static int getElement(short skillId) {
        return skillInfo[skillId][ELEMENT];
    }

    public static boolean isCharged(short skillId) {
        return skillInfo[skillId][CHARGED] != 0;
    }

    public static boolean isHostile(short skillId) {
        return skillInfo[skillId][HOSTILE] != 0;
    }

    public static int getTargetType(short skillId) {
        return skillInfo[skillId][TARGET_TYPE];
    }

    public static int skillIconIndex(short skillId) {
        return skillInfo[skillId][ICON];
    }

    public static int getSlotCount() {
        return PREREQ_SLOTS;
    }

    public static short getLinkedSkill(short skillId, byte slot) {
        return skillLinks[skillId][slot][0];
    }

    public static int getPrereqLevel(short skillId, byte slot) {
        return skillLinks[skillId][slot][1];
    }

    public final int calcCost(short skillId, byte level) {
        // Level 1 costs the base alone. Base 10 and 3 per level cost 10 + 3 * 3 = 19 at level 4;
        // level 0 would go below the base.
        return skillInfo[skillId][QI_BASE] + skillInfo[skillId][QI_PER_LEVEL] * (level - 1);
    }

    public static int getHitFrame(short effectId) {
        return effectTable[effectId][0];
    }

    public static int getHitCount(short effectId) {
        return effectTable[effectId][1];
    }

    public static byte getPointCount(short effectId) {
        return (byte) effectTable[effectId][2];
    }

    public static int getSpanX(short effectId) {
        return effectTable[effectId][3];
    }

    public static int getSpanY(short effectId) {
        return effectTable[effectId][4];
    }

    public static int getTargetX(short effectId) {
        return effectTable[effectId][5];
    }

    public static int getTargetY(short effectId) {
        return effectTable[effectId][6];
    }

    public static boolean isPlayerSide(short effectId) {
        return effectTable[effectId][7] != 0;
    }

    // marks a skill icon with the number of the key it is bound to
    public static void drawSkillState(int x, int y, short skillId) {
        byte slot = game.playerData.findShortcut(skillId, (byte) 0);
        if (slot >= 0) {
            // Both pages number their keys 1 to 8. Slot 10 is key 3 of the second page, read from
            // x = 15 of the 5-pixel-wide digit strip.
            game.drawSprite(x, y, 5, 7, (slot % 8 + 1) * 5, 0, game.iconImages[5], 0);
        }
    }

    public final int getSectIndex() {
        return sect;
    }

    // learned level of a skill or meridian node
    public final int getSlotValue(short skillId) {
        return game.startScreen.mapPanel.getTypeById(skillId);
    }

    // a mount widens the body
    public final int getWidthBonus() {
        // Any mount index other than -1 counts, including 0.
        return mountIndex != -1 ? 15 : 0;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isTeamMember(int objectId) {
        for (int i = 0; i < teamIds.length; i++) {
            if (teamIds[i] == objectId) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAutoRecover() {
        return hpCooldown > 0 || mpCooldown > 0;
    }

    public final void onFullRestore() {
        hpCooldown = 0;
        mpCooldown = 0;
    }

    public final void select(byte slot) {
        selectedSlot = slot;
    }

    // one step in the facing direction (after updateMovement set the blocked directions): a blocked tile stops
    // the player (and ends auto-walk), the map's edge takes it through the exit to the next map (2001 enter
    // with the position it leaves from, the server answers the other map's scene); the camera follows
    protected final void updateUp() {
        step((byte) 0);
    }

    protected final void updateDown() {
        step((byte) 2);
    }

    protected final void updateLeft() {
        step((byte) 3);
    }

    protected final void updateRight() {
        step((byte) 1);
    }

    private void step(byte dir) {
        // The target is computed before the check. It is used only if the way is free; otherwise
        // it only decides whether the step would cross the map's edge.
        int x = posX + DIR_DX[dir] * getPower();
        int y = posY + DIR_DY[dir] * getPower();
        if (isFlagClear(dir)) {
            setPosition((short) x, (short) y);
        } else if (x <= 0 || y + height - 8 <= 0 || x + width >= game.mainScreen.mapWidth
                || y + height >= game.mainScreen.mapHeight) {
            // The step is dropped and the screen waits (code 4) for the next map's scene.
            moveState = 0;
            ((BaseScreen) game.mainScreen).screenCode = 4;
            game.sendAction((byte) 1, (byte) 0, false);
        } else if (moveState == 2) {
            stop();
        }
    }

    public final void setPosition(short x, short y) {
        posX = x;
        posY = y;
        // Resetting the previous position too means a jump is not treated as movement.
        prevX = x;
        prevY = y;
        // The camera centres on the player but stays inside the map. With a screen 240 wide and a
        // map 640 wide, x = 100 gives 0 and x = 600 gives 400. A map narrower than the screen
        // gives 0.
        cameraX = (short) Math.max(0, Math.min(x - MainGameCanvas.screenWidth / 2, game.mainScreen.mapWidth - MainGameCanvas.screenWidth));
        cameraY = (short) Math.max(0, Math.min(y - MainGameCanvas.screenHeight / 2, game.mainScreen.mapHeight - MainGameCanvas.screenHeight));
    }

    public final void stop() {
        autoMove = false;
        moveState = 0;
    }

    public final void cancelMode() {
        mode = 0;
    }

    // resumes walking to the world-map waypoint: asks the server (1005 -10) for this map's exit on the way to the
    // destination map (targetId); its answer sets waypoint
    public final void pathToWaypoint(boolean resume) {
        autoMove = resume;
        actionTime = System.currentTimeMillis();
        // Cleared so walkToWaypoint does nothing until the server's answer arrives.
        waypoint = -1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(1005);
            out.writeByte(-10);
            out.writeShort(game.currentMapId);
            // The tile under the horizontal centre of the body, at its top edge.
            out.writeShort(game.mainScreen.tileIndex(posX + halfWidth, posY));
            out.writeShort(-1);
            out.writeShort(targetId);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    // auto-walk, a frame: towards the waypoint, first along the border the exit is in until the feet stand in its
    // row (column), then through it; the map's edge takes the player on (step)
    public final void walkToWaypoint() {
        if (waypoint < 0) {
            return;
        }
        int cols = game.mainScreen.mapColumns;
        // The target pixel is the tile's left edge, with the feet on the tile's bottom. Waypoint
        // 59 on a map 20 columns wide is column 19, row 2.
        int dx = waypoint % cols * GameScreen.tileWidth - posX;
        int dy = (waypoint / cols + 1) * GameScreen.tileHeight - height - posY;
        // An exit in the first or last column lies on a side border: walk vertically until within
        // a step of its row, then sideways. For top and bottom exits it is the other way round.
        boolean side = waypoint % cols == 0 || waypoint % cols == cols - 1;
        boolean vertical = side ? Math.abs(dy) >= getPower() : Math.abs(dx) < getPower();
        direction = (byte) (vertical ? (dy > 0 ? 2 : 0) : (dx > 0 ? 1 : 3));
        // Restarting the frame counter at the direction keeps the walk animation in step with the
        // new heading.
        frameCounter = direction;
        moveState = 2;
    }

    public final void setEquipStats(int[] stats) {
        equipStats = stats;
    }

    public final void setEquipLevels(byte[] levels) {
        equipLevels = levels;
    }

    public final void setEquipGems(byte[] gems) {
        equipGems = gems;
    }

    // the bag reply carries the gold before the coins
    public final void readExtra(DataInputStream in) throws java.io.IOException {
        // Only the gold is read here; the caller must read the coins that follow.
        gold = in.readInt();
    }

    public final void drawItemMark(int x, int y, int itemId) {
        for (byte i = 0; i < equipIds.length; i++) {
            // Only the first equipped copy with a mark is drawn.
            if (equipIds[i] == itemId && equipMarks[i] != 0) {
                game.drawSprite(x + 12, y + 10, 5, 7, 95, 0, game.iconImages[5], 0);
                return;
            }
        }
    }

    public final byte findShortcut(int id, byte type) {
        for (byte i = 0; i < slotBindings.length; i++) {
            // Returns the first matching key, counting across both pages (0 to 15).
            if (slotBindings[i][1] == type && slotBindings[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    public final void assignSlot(byte slot, int id, byte type, byte level, byte itemType, byte flag, boolean save) {
        // an id sits on one key only
        for (byte i = 0; i < slotBindings.length; i++) {
            if (slotBindings[i][1] == type && slotBindings[i][0] == id) {
                slotBindings[i][0] = -1;
                slotBindings[i][1] = -1;
            }
        }
        // The slot must be 0 to 15.
        slotBindings[slot][0] = id;
        slotBindings[slot][1] = type;
        if (save) {
            saveShortcuts();
        }
    }

    public final void clearSlot(byte from, byte to) {
        // Both ends are inclusive, and the bar is sent once for the whole range.
        for (byte i = from; i <= to; i++) {
            slotBindings[i][0] = -1;
            slotBindings[i][1] = -1;
        }
        saveShortcuts();
    }

    // sends the shortcut bar to the server
    public final void saveShortcuts() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(1005);
            out.writeByte(-6);
            // All 16 keys are always sent, 5 bytes each, even empty ones (-1, -1).
            for (byte i = 0; i < slotBindings.length; i++) {
                out.writeInt(slotBindings[i][0]);
                out.writeByte(slotBindings[i][1]);
            }
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
    }

    public final void useItem(int id, byte type, boolean confirm) {
        game.mainScreen.sendAction(id, type, (byte) 0, (byte) 0, confirm);
    }

    // a negative id asks for the repair of that item; the reply (4202) comes back to the equipment or the bag
    public final void repairItem(int id, boolean confirm) {
        // The current screen code is sent so the reply returns to the screen that asked.
        game.mainScreen.sendAction(id, (byte) 0, (byte) 0, ((BaseScreen) game.mainScreen).screenCode, confirm);
    }
}
