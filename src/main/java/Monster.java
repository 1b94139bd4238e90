/*
 * Each Monster is one reusable enemy slot that spawn fills from the static per-type tables,
 * indexed by typeIndex. Two methods then run it each tick. think is the AI step: it turns the AI
 * code aiState into an animation state, walks the monster toward its home or a one-shot chase
 * target, and may start an attack on a nearby player. update plays the animation for that state,
 * draws the shadow, marker, body and status mark, and turns a finished animation back into an
 * aiState for think. onEvent takes hits, with handleWall keeping knockback out of walls;
 * renderInfo and drawAim draw the overlay, and the static aggroFlags and aggroIds hold one aggro
 * claim per type slot shared by all instances.
 */
import javax.microedition.lcdui.Image;

//  Monster 怪物
public final class Monster extends Sprite {

    /**
     * Set by spawn and cleared when the death animation ends; while false, think does nothing and
     * update returns before drawing, except for a dead monster in scene 2.
     */
    private boolean spawned;
    /**
     * Horizontal facing only: update copies direction into it just when direction is 1 or 3, so
     * vertical walking keeps the last side, and a value of 3 selects drawing transform 2.
     */
    private byte facing;
    /**
     * AI code read by think: 0 idle or walk, 1 and 2 attack, 3 skill, 5 hit reaction, 7 and 8 the
     * two stages of going home; think turns it into state, and update sets it back when an
     * animation ends.
     */
    public byte aiState;
    private boolean wasHit;
    /**
     * Spawn position; the walk target whenever chasing is false, and where the monster is put back
     * when the state 3 animation ends.
     */
    public short homeX;
    public short homeY;
    /**
     * Per-type value; 1 switches the default name color from 14 to 0.
     */
    private byte hideName;
    /**
     * Per-type value; each point lowers the auto-attack chance by 5 percent from a base of 55.
     */
    private byte aggression;
    /**
     * Frames left for the aim line; drawAim counts it down by one per call while the monster is
     * visible and alive.
     */
    public byte cooldown;
    /**
     * One-shot request: the next idle think turns the monster, clears the flag and starts the
     * attack picked by behavior; while set it also doubles getPower.
     */
    public boolean chasing;
    /**
     * Direction used when a chase fires but ownerId does not match NetworkClient.serverStatus.
     */
    public byte defaultDir;
    /**
     * Read when a chase fires: 2 starts a skill with animStep 6 plus behaviorOffset, 3 starts a
     * plain attack, anything else only turns the monster.
     */
    public byte behavior;
    public byte behaviorOffset;
    /**
     * Walk destination used instead of home while chasing is set.
     */
    public short targetX;
    public short targetY;
    /**
     * Compared with NetworkClient.serverStatus to decide whether a chase turns the monster toward
     * the local player.
     */
    public int ownerId;
    public boolean dead;
    /**
     * Animation id for state 2; the frameCounter 0 pose uses animStep plus one, and a step of 8
     * also shakes the screen and applies pending stats when the animation ends.
     */
    private byte animStep;
    /**
     * Per-type value subtracted from the ticks of an action 4 hit in onEvent, never going below
     * zero.
     */
    private byte armor;
    /**
     * Distance between player and monster, refreshed at the start of every update, even for a slot
     * that is not spawned.
     */
    short distance;
    /**
     * Row into the static tables; for a non-leader it also indexes the two-entry aggro arrays, so
     * such a monster needs type 0 or 1 once the player hits it or it dies.
     */
    private byte typeIndex;
    /**
     * Status flags read by getPower, the status icon row and the name color; spawn clears every
     * one of them.
     */
    boolean frozen;
    boolean slowed;
    boolean poisoned;
    boolean stunned2;
    boolean cursed;
    boolean marked;
    boolean weakened;
    boolean confused;
    boolean raging;
    /**
     * Ticks since the monster last turned for a chase or an attack; an auto attack needs more than
     * 30.
     */
    private int idleTicks;
    /**
     * Set once the player hits this monster and cleared by spawn; keeps the status row drawn even
     * when the distance rule of mode 0 would hide it.
     */
    private boolean hasAggro;
    /**
     * Five-int animation state for the death effect, filled by skillData.setState; index 4
     * reaching zero ends the death.
     */
    int[] animValues;
    /**
     * Counts every update call; spawn resets it.
     */
    public int ticks;
    public boolean pending;
    /**
     * Two slots shared by all monsters: a flag per typeIndex says a non-leader of that type holds
     * aggro, and aggroIds keeps that monster's key so only that monster releases the slot when it
     * dies.
     */
    static boolean[] aggroFlags = new boolean[2];
    private static long[] aggroIds = new long[2];
    public static byte defaultLevel;
    /**
     * The per-type tables here are indexed by typeIndex, and spawn copies their entries into the
     * instance.
     */
    public static Image[][][] frames;   // 怪物图片资源
    /**
     * spawn stores this entry in kind.
     */
    public static short[] maxHealth;
    public static String[] names;           // 怪物名称
    /**
     * spawn stores this entry as value 14, which drawStatusAndName prints and compares with the
     * player's value 14.
     */
    public static byte[] attackValues;
    /**
     * spawn stores this entry as value 20.
     */
    public static int[] defense;
    /**
     * Becomes power, the base that getPower scales.
     */
    public static byte[] speedBase;              // 速度
    public static byte[] unusedValues;              // 未使用
    public static byte[] armorValues;          // 怪物护甲
    public static byte[] widths;                 // 怪物宽度
    /**
     * spawn derives feetOffset as this height minus 12.
     */
    public static byte[] heights;               // 怪物高度
    public static byte[] nameHiddenValues;
    public static byte[] aggressionValues;          // 怪物仇恨

    /**
     * Builds an idle, invisible slot with no name, so renderInfo and collidesWith return false
     * until spawn loads a type; the default 20 by 25 size is replaced by spawn.
     */
    public Monster(final MainGameCanvas canvas) {
        super(canvas);
        this.spawned = false;
        this.facing = 1;
        this.wasHit = false;
        this.cooldown = 0;
        this.typeIndex = 0;
        this.frozen = false;
        this.slowed = false;
        this.poisoned = false;
        this.stunned2 = false;
        this.cursed = false;
        this.marked = false;
        this.weakened = false;
        this.confused = false;
        this.hasAggro = false;
        this.animValues = new int[5];
        this.ticks = 0;
        this.name = null;
        this.dead = false;
        this.width = 20;
        this.height = 25;
        this.aiState = 0;
        // Here feetOffset is the height minus 4, while spawn uses the height minus 12.
        this.feetOffset = (byte)(this.height - 4);
        this.visible = false;
    }

    /**
     * Draws the optional line from the monster to the player's feet and runs the cooldown down;
     * the countdown happens whether or not battleAssistLine is 1, but pauses while the monster is
     * hidden or dead.
     */
    public final void drawAim() {
        if (this.cooldown > 0 && this.visible && !this.dead) {
            if (OptionsMenu.battleAssistLine == 1) {
                // The source x is the left edge when frameCounter is 3, else the middle; both ends
                // sit near the bottom of each box and are shifted by the camera.
                int srcX = this.posX + ((this.frameCounter == 3) ? 0 : (this.width / 2));
                int srcY = this.posY + this.height - 2;
                int tarX = game.playerData.posX + ScriptFighter.fighterWidth / 2;
                int tarY = game.playerData.posY + ScriptFighter.fighterHeight - 2;
                game.graphics.setColor(12040119);
                game.graphics.drawLine(srcX - game.playerData.cameraX, srcY - game.playerData.cameraY, tarX - game.playerData.cameraX, tarY - game.playerData.cameraY);
            }
            --this.cooldown;
        }
    }

    /**
     * Returns the step size for movement, and the first matching rule wins: raging triples,
     * chasing or frozen doubles, confused or aiState 1 or 4 gives one and a half, poisoned halves.
     * With power 5 these give 15, 10, 10, 7 after integer division, and 2.
     */
    protected final int getPower() {
        if (this.raging) {
            return this.power * 3;
        }
        if (this.chasing) {
            return this.power << 1;
        }
        if (this.frozen) {
            return this.power << 1;
        }
        if (this.confused || this.aiState == 1 || this.aiState == 4) {
            return this.power * 3 / 2;
        }
        if (this.poisoned) {
            return this.power / 2;
        }
        return this.power;
    }

    /**
     * Draws the status icons, value 14 and bar, then the name, and returns true only when the name
     * is drawn, which renderInfo passes on.
     */
    private boolean drawStatusAndName() {
        boolean showStatus = true;
        boolean showName = true;
        // Mode 0 limits both status and name to monsters within 60 of the player; any other mode
        // starts with both on.
        if (OptionsMenu.monsterInfoDisplay == 0) {
            showStatus = false;
            if (this.adjuster(this, game.playerData) <= 60) {
                showStatus = true;
                showName = true;
            }
            if (!showStatus) {
                showName = false;
            }
        }
        // A name with the "[头领]" suffix is always drawn and skips the shared list.
        if (this.name.endsWith("[头领]")) {
            showName = true;
        }
        else if (showName) {
            // clearedObjects acts as a once-only list of names: the first monster of a name to
            // reach here adds it and is drawn, and any later one that finds the name there hides
            // its own.
            boolean listed = false;
            int i = 0;
            while (i < NearbyObjectTracker.clearedObjects.size()) {
                if (this.name.equals((String)NearbyObjectTracker.clearedObjects.elementAt(i))) {
                    listed = true;
                    showName = false;
                    break;
                }
                else {
                    ++i;
                }
            }
            if (!listed) {
                NearbyObjectTracker.clearedObjects.addElement(this.name);
            }
        }
        boolean hideLevel;
        // Maps 236 to 249 inclusive hide value 14 and the icon beside it, and also stop the "????"
        // label.
        if (this.game.currentMapId >= 236 && this.game.currentMapId <= 249) {
            hideLevel = true;
        }
        else {
            hideLevel = false;
        }
        // hasAggro keeps the row drawn outside the mode 0 range once the player has hit this
        // monster.
        if (showStatus || this.hasAggro) {
            Monster monster = this;
            // Six slots match the six flags tested below, so the row can't overflow.
            byte[] icons = new byte[6];
            int iconCount = 0;
            if (monster.slowed) {
                icons[iconCount++] = 11;
            }
            if (monster.poisoned) {
                icons[iconCount++] = 1;
            }
            if (monster.stunned2) {
                icons[iconCount++] = 4;
            }
            if (monster.cursed) {
                icons[iconCount++] = 6;
            }
            if (monster.weakened) {
                icons[iconCount++] = 11;
            }
            if (monster.confused) {
                icons[iconCount++] = 16;
            }
            // Icons are 18 by 15 cells from iconImages[32], picked by icon number times 18 and
            // laid out 19 pixels apart: three icons start at offsets 2, 21 and 40, 37 pixels above
            // the top.
            for (int i = 0; i < iconCount; ++i) {
                this.game.drawSprite(monster.posX - this.game.playerData.cameraX + 2 + i * 19, monster.posY - this.game.playerData.cameraY - 37, 18, 15, icons[i] * 18, 0, this.game.iconImages[32], 0);
            }
            if (!hideLevel) {
                this.game.drawSprite(this.posX - this.game.playerData.cameraX - 20, this.posY - this.game.playerData.cameraY - 10, 10, 7, 95, 0, this.game.iconImages[5], 0);
                this.game.drawNumber(this.posX - this.game.playerData.cameraX, this.posY - this.game.playerData.cameraY - 10, (long)this.getValue((byte)14), 24);
            }
            // The bar gets the 127 that spawn also writes into value 16, together with the current
            // value 16.
            this.game.mainScreen.drawProgressBar(this.posX - this.game.playerData.cameraX, this.posY - this.game.playerData.cameraY - 10, 22, 5, 0, MainGameCanvas.colorPalette[4][0], 127, this.getValue((byte)16), true);
        }
        if (showName) {
            // A monster whose value 14 is more than 4 above the player's shows "????": 20 against
            // 15 gives "????", against 16 the name.
            if (this.getValue((byte)14) > this.game.playerData.getValue((byte)14) + 4 && !hideLevel) {
                byte color = 4;
                // Raging alternates color 4 for three frames and 22 for three, from
                // GameScreen.frameCounter modulo 6.
                if (this.raging) {
                    // 闪烁颜色
                    color = (byte)((GameScreen.frameCounter % 6 < 3) ? 4 : 22);
                }
                this.game.drawColorText("????", this.posX - this.game.playerData.cameraX + 1, this.posY - this.game.playerData.cameraY - 32, 0, color);
            }
            else {
                // Default color 14, 0 for hideName 1, blinking when raging; draw mode 1 uses this
                // color as it is.
                byte nameColor = 14;
                // 名字颜色
                if (this.hideName == 1) {
                    nameColor = 0;
                }
                // 闪烁颜色
                if (this.raging) {
                    nameColor = (byte)((GameScreen.frameCounter % 6 < 3) ? 4 : 22);
                }
                if (GameScreen.drawMode == 1) {
                    // 画彩色文字
                    this.game.drawColorText(this.name, this.posX - this.game.playerData.cameraX + 1, this.posY - this.game.playerData.cameraY - 32, 0, nameColor);
                }
                else {
                    byte color;
                    // Other draw modes give frozen and leader monsters color 4, then marked ones
                    // 15, before falling back to nameColor.
                    if (this.frozen || this.name.endsWith("[头领]")) {
                        color = 4;
                    }
                    else if (this.marked) {
                        color = 15;
                    }
                    else {
                        color = nameColor;
                    }
                    this.game.drawColorText(this.name, this.posX - this.game.playerData.cameraX + 1, this.posY - this.game.playerData.cameraY - 32, 0, color);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Swaps animation 6 for 7 only when direction is 0; all other ids pass through, so it matters
     * only for the skill poses of state 2.
     */
    private int adjustFrame(final byte anim) {
        if (this.direction == 0 && anim == 6) {
            return 7;
        }
        return anim;
    }

    /**
     * Returns false for an empty or dead slot; otherwise both branches draw the overlay through
     * drawStatusAndName and return whether the name was drawn.
     */
    public final boolean renderInfo() {
        if (this.name == null) {
            return false;
        }
        if (this.dead) {
            return false;
        }
        if (this.name.endsWith("[头领]")) {
            if (!this.drawStatusAndName()) {
                return false;
            }
        }
        else if (!this.drawStatusAndName()) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick animation and drawing step: it picks an animation for state, draws the monster,
     * advances its frames, and when the animation finishes turns state back into an aiState for
     * think.
     */
    public final void update() {
        ++this.idleTicks;
        ++this.ticks;
        // 计算怪物与玩家的距离
        this.distance = (short)this.adjuster(game.playerData, this);
        // In scene 2 a dead monster keeps playing its death even after it is unspawned; elsewhere
        // an unspawned slot returns at once and a spawned dead one goes to state 5.
        if (this.dead && GameScreen.sceneId == 2) {
            this.state = 5;
        }
        else {
            if (!this.spawned) {
                return;
            }
            if (this.dead) {
                this.state = 5;
            }
        }
        switch (this.state) {

            // 怪物站立或行走
            case 0: {
                // State 0 picks standing ids 1 or 0 at the destination and walking ids 3 or 2
                // elsewhere, with frameCounter 0 taking the first of each pair; setState runs only
                // when timers[1] differs, so the running animation isn't restarted every tick.
                byte anim = 0;
                // Same destination rule as think, so the walk pose shows exactly while think is
                // still moving the monster.
                int destX = this.homeX;
                int destY = this.homeY;

                if (this.chasing) {
                    destX = this.targetX;
                    destY = this.targetY;
                }
                if (this.posX == destX && this.posY == destY) {
                    switch (this.frameCounter) {
                        case 0: {
                            anim = 1;
                            if (this.timers[1] == this.adjustFrame(anim)) {
                                break;
                            }
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                            break;
                        }
                        case 1:
                        case 3: {
                            anim = 0;
                            if (this.timers[1] == this.adjustFrame(anim)) {
                                break;
                            }
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                            break;
                        }
                        case 2: {
                            anim = 0;
                            if (this.timers[1] == this.adjustFrame(anim)) {
                                break;
                            }
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                            break;
                        }
                    }
                }
                else {
                    switch (this.frameCounter) {
                        case 0: {
                            anim = 3;
                            if (this.timers[1] == this.adjustFrame(anim)) {
                                break;
                            }
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                            break;
                        }
                        case 1:
                        case 3: {
                            anim = 2;
                            if (this.timers[1] == this.adjustFrame(anim)) {
                                break;
                            }
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                            break;
                        }
                        case 2: {
                            anim = 2;
                            if (this.timers[1] == this.adjustFrame(anim)) {
                                break;
                            }
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                            break;
                        }
                    }
                }
                break;
            }

            case 1: {
                // State 1 is the attack pose: id 5 for frameCounter 0, id 4 for the other facings.
                byte anim = 0;
                switch (this.frameCounter) {
                    case 0: {
                        anim = 5;
                        if (this.timers[1] == this.adjustFrame(anim)) {
                            break;
                        }
                        this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                        break;
                    }
                    case 1:
                    case 3: {
                        anim = 4;
                        if (this.timers[1] == this.adjustFrame(anim)) {
                            break;
                        }
                        this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                        break;
                    }
                    case 2: {
                        anim = 4;
                        if (this.timers[1] == this.adjustFrame(anim)) {
                            break;
                        }
                        this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                        break;
                    }
                }
                break;
            }

            case 2: {
                // State 2 plays animStep, or animStep plus one for frameCounter 0, and animStep 8
                // shakes the screen on every tick of the state. With behaviorOffset 0, animStep is
                // 6, so frameCounter 0 plays 7 and the rest play 6, or 7 when direction is 0.
                byte anim = this.animStep;
                if (this.animStep == 8) {
                    this.game.mainScreen.startShake(20);
                }
                switch (this.frameCounter) {

                    case 0: {
                        anim = (byte)(this.animStep + 1);
                        break;
                    }
                }
                if (this.timers[1] != this.adjustFrame(anim)) {
                    this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                    break;
                }
                break;
            }

            case 3:
            case 4: {
                // States 3 and 4 both play animation 66.
                if (this.timers[1] != this.adjustFrame((byte)66)) {
                    this.drawer.setState(this.adjustFrame((byte)66), 0, this.timers);
                }
                break;
            }

            case 5: {
                // 怪物死亡动画，播放完后隐藏
                if (this.visible) {
                    if (this.animValues[1] != this.adjustFrame((byte)92)) {
                        this.game.skillData.setState(this.adjustFrame((byte)92), 0, this.animValues);
                    }
                    this.game.skillData.drawFrameImages(this.posX - this.game.playerData.cameraX + this.width / 2, this.posY - this.game.playerData.cameraY + this.height, this.game.skillSprites, this.animValues, 0);
                    this.game.skillData.advance(this.animValues);
                    if (this.animValues[4] == 0) {
                        this.visible = false;
                        this.dead = true;
                        this.spawned = false;
                        this.state = 0;
                        return;
                    }
                    return;
                }
                return;
            }

            case 112: {
                // Hit reaction: with a pending stun (action 4) or hurt (action 5) the pose is set
                // every time, even if it is already showing; otherwise setState runs only on
                // change. frameCounter 0 uses id 3, the rest id 2, and both flags are consumed
                // either way.
                if (!this.dead) {
                    if ((this.action == 4 && this.stunned) || (this.action == 5 && this.hurt)) {
                        switch (this.frameCounter) {
                            case 0:
                                this.drawer.setState(this.adjustFrame((byte)3), 0, this.timers);
                                break;
                            case 1:
                                this.drawer.setState(this.adjustFrame((byte)2), 0, this.timers);
                                break;
                            case 2:
                                this.drawer.setState(this.adjustFrame((byte)2), 0, this.timers);
                                break;
                            case 3:
                                this.drawer.setState(this.adjustFrame((byte)2), 0, this.timers);
                                break;
                        }
                        this.hurt = false;
                        this.stunned = false;
                    }
                    else {
                        byte anim = 0;
                        switch (this.frameCounter) {
                            case 0: {
                                anim = 3;
                                break;
                            }
                            case 1: {
                                anim = 2;
                                break;
                            }
                            case 2: {
                                anim = 2;
                                break;
                            }
                            case 3: {
                                anim = 2;
                                break;
                            }
                        }
                        if (this.timers[1] != this.adjustFrame(anim)) {
                            this.drawer.setState(this.adjustFrame(anim), 0, this.timers);
                        }
                        this.hurt = false;
                        this.stunned = false;
                    }
                }
                // drawAlert is called only in this state and only while the monster is visible.
                if (this.visible) {
                    this.drawAlert();
                }
                break;
            }
        }
        // facing 3 selects transform 2 for the body; other facings draw with transform 0.
        byte transform = 0;
        if (this.facing == 3) {
            transform = 2;
        }
        if (this.visible) {
            // Shadow: a black ellipse over the lower third of the box, drawn first so the body
            // covers it.
            this.game.graphics.setColor(0);
            this.game.graphics.fillArc(this.posX - this.game.playerData.cameraX, this.posY - this.game.playerData.cameraY + (this.height << 1) / 3, this.width, this.height / 3, 0, 360);
            // Target marker near the feet when this monster's key is the player's targetKey and
            // startScreen has nothing pending.
            if (ScriptFighter.showMarkers) {
                if (this.key == this.game.playerData.targetKey && this.game.startScreen.pending == null) {
                    this.game.skillData.drawFrameImages(this.posX - this.game.playerData.cameraX + this.width / 2, this.posY - this.game.playerData.cameraY + this.height - 10, this.game.skillSprites, this.game.bonusFire, 0);
                }
            }
            // 画角色
            this.drawer.drawFrameImages(this.posX - this.game.playerData.cameraX, this.posY - this.game.playerData.cameraY, this.images, this.timers, transform);
            // At most one status mark is drawn under the monster, and stunned2 wins over poisoned.
            if (this.stunned2) {
                this.game.mainScreen.drawPlayerIcon(this.posX + this.width / 2, this.posY + this.height);
            }
            else if (this.poisoned) {
                this.game.mainScreen.drawMark(this.posX + this.width / 2, this.posY + this.height);
            }
        }
        // drawEffect runs even for invisible monsters; dead ones then stop before their frames
        // advance.
        this.drawEffect();
        if (this.dead) {
            return;
        }
        // 推进动画帧
        if (this.timer <= 0) {
            this.drawer.advance(this.timers);
        }
        // 更新精灵状态
        if (this.timers[4] == 0) {
            if (this.state == 2) {
                if (this.animStep == 8) {
                    this.game.mainScreen.applyPendingStats();
                }
                this.aiState = 0;
            }
            else if (this.state == 1) {
                this.aiState = 0;
            }
            else if (this.state == 3) {
                this.posX = this.homeX;
                this.posY = this.homeY;
                this.aiState = 8;
                this.drawer.setState(this.adjustFrame((byte)0), 0, this.timers);
            }
            else if (this.state == 4) {
                this.aiState = 0;
            }
        }
        // Only horizontal moves change facing.
        if (this.direction == 3 || this.direction == 1) {
            this.facing = this.direction;
        }
    }

    /**
     * Moves one getPower step along direction unless handleWall has set the flag for that side; a
     * blocked side drops the AI back to idle. Flags 0, 1, 2 and 3 are the up, right, down and left
     * sides in handleWall.
     */
    protected final void updateUp() {
        if (this.isFlagClear((byte)0)) {
            this.posY += Sprite.DIR_DY[this.direction] * this.getPower();
        }
        else {
            this.aiState = 0;
        }
    }

    /**
     * Same as updateUp for the bottom side, flag 2.
     */
    protected final void updateDown() {
        if (this.isFlagClear((byte)2)) {
            this.posY += Sprite.DIR_DY[this.direction] * this.getPower();
        }
        else {
            this.aiState = 0;
        }
    }

    /**
     * Same pattern on the x axis for the left side, flag 3.
     */
    protected final void updateLeft() {
        if (this.isFlagClear((byte)3)) {
            this.posX += Sprite.DIR_DX[this.direction] * this.getPower();
        }
        else {
            this.aiState = 0;
        }
    }

    /**
     * Same pattern on the x axis for the right side, flag 1.
     */
    protected final void updateRight() {
        if (this.isFlagClear((byte)1)) {
            this.posX += Sprite.DIR_DX[this.direction] * this.getPower();
        }
        else {
            this.aiState = 0;
        }
    }

    /**
     * Reports dead, so a monster counts as finished as soon as dead is set, before its death
     * animation ends.
     */
    public final boolean isFinished() {
        return this.dead;
    }

    /**
     * AI step per tick for a spawned monster: maps aiState to state, handles chase triggers,
     * walking, auto attacks and the end of hit reactions, and after death releases aggro and the
     * player's lock.
     */
    public final void think() {
        if (!this.spawned) {
            return;
        }
        if (this.spawned && !this.dead) {
            // canClimb starts false after spawn, so the first think forces idle and turns climbing
            // on; until then handleWall won't slide the monster around corners.
            if (!this.canClimb) {
                this.aiState = 0;
                this.canClimb = true;
            }

            switch (this.aiState) {

                // 怪物站立时自主移动或主动攻击玩家
                case 0: {
                    // Idle always sets state 0 before deciding whether to move or attack.
                    this.state = 0;
                    short destX = this.homeX;
                    short destY = this.homeY;
                    if (this.chasing) {
                        destX = this.targetX;
                        destY = this.targetY;
                    }
                    // A chase is a single trigger: it turns the monster, clears the flag and
                    // returns, so no walking or auto attack happens in that tick.
                    if (this.chasing) {
                        this.chasing = false;
                        if (this.ownerId == NetworkClient.serverStatus) {
                            // Turns along the larger gap between the two centers, with ties going
                            // horizontal. With the monster's center 40 right of and 10 below the
                            // player's this gives direction 3; 5 right and 30 below gives
                            // direction 0.
                            if ((short)Math.abs(this.posX + this.width / 2 - this.game.playerData.posX - ScriptFighter.fighterWidth / 2) >= (short)Math.abs(this.posY + this.height / 2 - this.game.playerData.posY - ScriptFighter.fighterHeight / 2)) {
                                if (this.posX + this.width / 2 - this.game.playerData.posX - ScriptFighter.fighterWidth / 2 > 0) {
                                    this.frameCounter = 3;
                                    this.direction = 3;
                                }
                                else {
                                    this.frameCounter = 1;
                                    this.direction = 1;
                                }
                            }
                            else if (this.posY + this.height / 2 - this.game.playerData.posY - ScriptFighter.fighterHeight / 2 > 0) {
                                this.frameCounter = 0;
                                this.direction = 0;
                            }
                            else {
                                this.frameCounter = 2;
                                this.direction = 2;
                            }
                            // facing follows the horizontal side even when the vertical gap picked
                            // the direction.
                            if (this.posX + this.width / 2 - this.game.playerData.posX - ScriptFighter.fighterWidth / 2 > 0) {
                                this.facing = 3;
                            }
                            else {
                                this.facing = 1;
                            }
                        }
                        else {
                            this.frameCounter = this.defaultDir;
                            this.direction = this.defaultDir;
                        }
                        this.idleTicks = 0;
                        switch (this.behavior) {
                            case 2: {
                                this.aiState = 3;
                                // animStep is 6 plus behaviorOffset; an offset of 2 gives 8, which
                                // also brings the shake and the pending stats in update.
                                this.animStep = (byte)(6 + this.behaviorOffset);
                                return;
                            }
                            case 3: {
                                // 怪物攻击
                                this.aiState = 2;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    // 怪物移动
                    else if (this.posX != destX || this.posY != destY) {
                        // Walks the x axis first: x is chosen while its gap exceeds one step, then
                        // y once its gap is at least one step. With power 3 and gaps of 2 in x and
                        // 7 in y the monster turns to y.
                        if (Math.abs(this.posX - destX) > this.getPower()) {
                            if (this.posX < destX) {
                                this.frameCounter = 1;
                                this.direction = 1;
                            }
                            else {
                                this.frameCounter = 3;
                                this.direction = 3;
                            }
                        }
                        else if (Math.abs(this.posY - destY) >= this.getPower()) {
                            if (this.posY < destY) {
                                this.frameCounter = 2;
                                this.direction = 2;
                            }
                            else {
                                this.frameCounter = 0;
                                this.direction = 0;
                            }
                        }
                        // Blocked sides are cleared, and updateState is called only on even
                        // GameScreen.frameCounter values, once per two ticks.
                        this.clearFlags();
                        if (!(this instanceof Monster)) {
                            this.updateMovement();
                        }
                        if (GameScreen.frameCounter % 2 == 0) {
                            this.updateState();
                        }
                        // Snaps onto the destination once within one step, so the monster doesn't
                        // step past it: posX 98, destX 100 and power 3 give posX 100.
                        if (Math.abs(this.posX - destX) <= this.getPower()) {
                            this.posX = destX;
                        }
                        if (Math.abs(this.posY - destY) <= this.getPower()) {
                            this.posY = destY;
                        }
                    }
                    // 当玩家不在死亡状态且怪物不在追逐状态下，怪物会有几率进行自动攻击
                    if (!this.chasing && GameScreen.drawMode != 1 && this.idleTicks > 30 && this.game.mainScreen.idleTicks <= 300 && !this.game.playerData.isFinished()) {
                        // 玩家在攻击范围内时按几率攻击
                        if (this.adjuster(this, this.game.playerData) <= 20 && MainGameCanvas.randomBetween(1, 100) <= 55 - 5 * this.aggression) {
                            Sprite player = this.game.playerData;
                            if (player != null) {
                                // 朝向与玩家朝向相反
                                switch (player.frameCounter) {
                                    case 0:
                                        this.frameCounter = 2;
                                        break;
                                    case 1:
                                        this.frameCounter = 3;
                                        break;
                                    case 2:
                                        this.frameCounter = 0;
                                        break;
                                    case 3:
                                        this.frameCounter = 1;
                                        break;
                                }
                            }
                            this.idleTicks = 0;
                            // aiState 2 becomes state 1 on the next think, and the attack is
                            // reported with this monster's key.
                            this.aiState = 2;
                            this.game.mainScreen.sendActionReport((byte)16, 3, -1, -1, this.key);
                            break;
                        }
                        break;
                    }
                    break;
                }

                case 1: {
                    // aiState 1 keeps the idle state 0, while getPower gives one and a half times
                    // power.
                    this.state = 0;
                    break;
                }
                case 2: {
                    // Attack and skill set state only on change, so update's running animation
                    // isn't restarted.
                    if (this.state != 1) {
                        this.state = 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.state != 2) {
                        this.state = 2;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (!this.dead) {
                        // The hit reaction lasts until updateAction returns true; then the locks
                        // held on this monster by the player and by any parent are cleared, and
                        // the monster goes back to idle with action -1. A parent other than the
                        // player must be a ScriptFighter for the cast.
                        if (this.state != 112) {
                            this.state = 112;
                        }
                        if (this.updateAction()) {
                            if (this.game.playerData.lockedTarget == this) {
                                this.game.playerData.lockedTarget = null;
                            }
                            if (this.game.playerData.lockedTarget == null) {
                                this.game.playerData.lockedName = null;
                            }
                            if (this.parent != null) {
                                if (this.parent != this.game.playerData) {
                                    ((ScriptFighter)this.parent).lockedTarget = null;
                                    ((ScriptFighter)this.parent).lockedName = null;
                                }
                            }
                            this.aiState = 0;
                            this.action = -1;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    // aiState 7 starts the animation of state 3; when it ends update puts the
                    // monster at home and sets aiState 8, played as state 4 before idle. In 7 and
                    // 8 collidesWith returns false.
                    this.state = 3;
                    break;
                }
                case 8: {
                    this.state = 4;
                    break;
                }
            }

            return;
        }
        // After death a non-leader frees its type's aggro slot only if its key is the one stored
        // there, and the player's lock is cleared on every tick until the death animation unspawns
        // the slot.
        if (this.spawned && this.dead) {
            if (!this.name.endsWith("[头领]")) {
                if (aggroFlags[this.typeIndex]) {
                    if (aggroIds[this.typeIndex] == this.key) {
                        aggroFlags[this.typeIndex] = false;
                    }
                }
            }
            this.game.playerData.lockedTarget = null;
            this.game.playerData.lockedName = null;
        }
    }

    /**
     * Answers from this monster's own state only, without looking at the other sprite: invisible,
     * dead, going home, or hit reaction with action 3 all report no collision.
     */
    public final boolean collidesWith(final Sprite sprite) {
        if (!this.visible || this.dead || this.aiState == 7 || this.aiState == 8) {
            return false;
        }
        if (this.aiState == 5 && this.action == 3) {
            return false;
        }
        return true;
    }

    /**
     * Applies a hit: cuts stun ticks by armor, records player aggro, handles knockback (kind 3) or
     * skill screen effects (kind 2), then starts the hit action, which sets aiState 5. mode goes
     * back to 0 unless a skill sets it.
     */
    public final void onEvent(final Sprite attacker, final byte hitKind, final short skillId, final byte newAction, byte ticks, final byte effectId, final short damage, final boolean unused) {
        this.mode = 0;
        // A ticks value of -100 passes through unchanged; otherwise ticks 10 against armor 3
        // become 7, and armor 12 gives 0.
        if (newAction == 4 && ticks != -100) {
            ticks = (byte)Math.max(0, ticks - this.armor);
        }
        if (attacker == this.game.playerData) {
            this.hasAggro = true;
            if (!this.name.endsWith("[头领]")) {
                // The first player hit on a non-leader claims its type slot; later monsters of
                // that type don't overwrite the stored key while the flag is set.
                if (!aggroFlags[this.typeIndex]) {
                    aggroIds[this.typeIndex] = this.key;
                    aggroFlags[this.typeIndex] = true;
                }
            }
            if (hitKind == 3) {
                // Knockback follows the player's direction: handleWall first clamps or slides
                // against walls using one getPower step, then the push of twice the direction unit
                // is applied only if that side's flag stayed clear.
                this.clearFlags();
                final byte direction = this.game.playerData.direction;
                this.handleWall(direction);
                switch (direction) {
                    case 0: {
                        if (this.isFlagClear((byte)0)) {
                            this.posY += Sprite.DIR_DY[0] << 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.isFlagClear((byte)1)) {
                            this.posX += Sprite.DIR_DX[1] << 1;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.isFlagClear((byte)2)) {
                            this.posY += Sprite.DIR_DY[2] << 1;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.isFlagClear((byte)3)) {
                            this.posX += Sprite.DIR_DX[3] << 1;
                            break;
                        }
                        break;
                    }
                }
            }
            else if (hitKind == 2) {
                this.mode = ScriptFighter.getSkillMode(skillId);
                byte effect;
                // An effect above 10 shows banner number effect minus 10; 1 and 2 flash with
                // different colors, 3 shakes for 3. The roll is strict: chance 30 passes on 1 to
                // 29, which is 29 percent.
                if ((effect = ScriptFighter.getSkillEffect(skillId)) > 0) {
                    final byte chance = ScriptFighter.getSkillEffectChance(skillId);
                    if (MainGameCanvas.randomBetween(1, 100) < chance) {
                        if (effect > 10) {
                            this.game.mainScreen.startBanner(effect - 10);
                        }
                        else {
                            switch (effect) {
                                case 1: {
                                    this.game.mainScreen.startFlash(2, 0);
                                    break;
                                }
                                case 3: {
                                    this.game.mainScreen.startShake(3);
                                    break;
                                }
                                case 2: {
                                    this.game.mainScreen.startFlash(2, 16777215);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Knockback doesn't start a hit action while the monster is attacking or using a skill
        // (aiState 1, 2 or 3); other hit kinds always try.
        if (hitKind != 3 || (this.aiState != 2 && this.aiState != 3 && this.aiState != 1)) {
            if (this.startAction(attacker, hitKind, skillId, newAction, ticks, effectId, damage)) {
                this.aiState = 5;
            }
        }
    }

    /**
     * Tests the next step in direction against the map edge and blocked tiles, a tileMap value
     * below zero. A full block snaps the monster against the obstacle and sets that side's flag; a
     * corner block with canClimb slides it two units sideways without the flag, so the caller's
     * move still happens. tileIndex divided by mapColumns serves as the row, the remainder as the
     * column.
     */
    private void handleWall(byte direction) {
        switch (direction) {
            case 0: {
                // Moving up probes at the feet row, feetOffset below posY, so the upper part of
                // the sprite may overlap walls; at the top edge posY becomes minus feetOffset.
                if (this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower() <= 0) {
                    this.posY = (short)(-this.feetOffset);
                    this.setFlag((byte)0);
                    break;
                }
                // All three probes, left plus 1, right minus 1 and middle, blocked: the feet go
                // just below the blocking row. With tileHeight 16 and the probe in row 2, posY
                // becomes 48 minus feetOffset.
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + 1, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower())] < 0 && this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width - 1, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower())] < 0 && this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width / 2 - 1, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower())] < 0) {
                    this.posY = (short)(this.game.mainScreen.tileIndex(this.posX, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower()) / this.game.mainScreen.mapColumns * GameScreen.tileHeight + GameScreen.tileHeight - this.feetOffset);
                    this.setFlag((byte)0);
                    break;
                }
                // Only the left probe blocked: snap below the row and slide right, kept inside the
                // map width.
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + 1, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower())] < 0 && this.canClimb) {
                    this.posY = (short)(this.game.mainScreen.tileIndex(this.posX, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower()) / this.game.mainScreen.mapColumns * GameScreen.tileHeight + GameScreen.tileHeight - this.feetOffset);
                    this.posX += Sprite.DIR_DX[1] << 1;
                    if (this.posX + this.width >= this.game.mainScreen.mapWidth) {
                        this.posX = (short)(this.game.mainScreen.mapWidth - this.width - 1);
                    }
                    break;
                }
                // Only the right probe blocked: snap and slide left, not below 0.
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width - 1, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower())] < 0 && this.canClimb) {
                    this.posY = (short)(this.game.mainScreen.tileIndex(this.posX, this.posY + this.feetOffset + Sprite.DIR_DY[direction] * this.getPower()) / this.game.mainScreen.mapColumns * GameScreen.tileHeight + GameScreen.tileHeight - this.feetOffset);
                    this.posX += Sprite.DIR_DX[3] << 1;
                    if (this.posX < 0) {
                        this.posX = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1: {
                // Moving right probes the right edge at the feet row and the bottom row, and the
                // map edge puts the right edge on mapWidth.
                if (this.posX + Sprite.DIR_DX[direction] * this.getPower() + this.width >= this.game.mainScreen.mapWidth) {
                    this.posX = (short)(this.game.mainScreen.mapWidth - this.width);
                    this.setFlag((byte)1);
                    break;
                }
                // Both blocked: the right edge goes to the left side of the blocking column,
                // column times tileWidth minus width.
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset)] < 0 && this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.height - 1)] < 0) {
                    this.posX = (short)(this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset) % this.game.mainScreen.mapColumns * GameScreen.tileWidth - this.width);
                    this.setFlag((byte)1);
                    break;
                }
                // Only the feet probe blocked: slide down; in the next branch, only the bottom
                // probe blocked: slide up.
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset)] < 0 && this.canClimb) {
                    this.posX = (short)(this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset) % this.game.mainScreen.mapColumns * GameScreen.tileWidth - this.width);
                    this.posY += Sprite.DIR_DY[2] << 1;
                    if (this.posY + this.height >= this.game.mainScreen.mapHeight) {
                        this.posY = (short)(this.game.mainScreen.mapHeight - this.height - 1);
                    }
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.height - 1)] < 0 && this.canClimb) {
                    this.posX = (short)(this.game.mainScreen.tileIndex(this.posX + this.width + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset) % this.game.mainScreen.mapColumns * GameScreen.tileWidth - this.width);
                    this.posY += Sprite.DIR_DY[0] << 1;
                    if (this.posY < 0) {
                        this.posY = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // Moving down probes just below the bottom; a full block puts the bottom on the
                // top of the blocking row, row times tileHeight minus height, and the corner cases
                // slide as for up.
                if (this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height >= this.game.mainScreen.mapHeight) {
                    this.posY = (short)(this.game.mainScreen.mapHeight - this.height);
                    this.setFlag((byte)2);
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + 1, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height)] < 0 && this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width - 1, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height)] < 0 && this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width / 2 - 1, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height)] < 0) {
                    this.posY = (short)(this.game.mainScreen.tileIndex(this.posX, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height) / this.game.mainScreen.mapColumns * GameScreen.tileHeight - this.height);
                    this.setFlag((byte)2);
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + 1, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height)] < 0 && this.canClimb) {
                    this.posY = (short)(this.game.mainScreen.tileIndex(this.posX, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height) / this.game.mainScreen.mapColumns * GameScreen.tileHeight - this.height);
                    this.posX += Sprite.DIR_DX[1] << 1;
                    if (this.posX + this.width >= this.game.mainScreen.mapWidth) {
                        this.posX = (short)(this.game.mainScreen.mapWidth - this.width - 1);
                    }
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + this.width - 1, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height)] < 0 && this.canClimb) {
                    this.posY = (short)(this.game.mainScreen.tileIndex(this.posX, this.posY + Sprite.DIR_DY[direction] * this.getPower() + this.height) / this.game.mainScreen.mapColumns * GameScreen.tileHeight - this.height);
                    this.posX += Sprite.DIR_DX[3] << 1;
                    if (this.posX < 0) {
                        this.posX = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Moving left: a full block puts posX at the right side of the blocking column,
                // column times tileWidth plus tileWidth; the corner cases slide as for right.
                if (this.posX + Sprite.DIR_DX[direction] * this.getPower() <= 0) {
                    this.posX = 0;
                    this.setFlag((byte)3);
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset)] < 0 && this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.height - 1)] < 0) {
                    this.posX = (short)(this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset) % this.game.mainScreen.mapColumns * GameScreen.tileWidth + GameScreen.tileWidth);
                    this.setFlag((byte)3);
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset)] < 0 && this.canClimb) {
                    this.posX = (short)(this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset) % this.game.mainScreen.mapColumns * GameScreen.tileWidth + GameScreen.tileWidth);
                    this.posY += Sprite.DIR_DY[2] << 1;
                    if (this.posY + this.height >= this.game.mainScreen.mapHeight) {
                        this.posY = (short)(this.game.mainScreen.mapHeight - this.height - 1);
                    }
                    break;
                }
                if (this.game.mainScreen.tileMap[this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.height - 1)] < 0 && this.canClimb) {
                    this.posX = (short)(this.game.mainScreen.tileIndex(this.posX + Sprite.DIR_DX[direction] * this.getPower(), this.posY + this.feetOffset) % this.game.mainScreen.mapColumns * GameScreen.tileWidth + GameScreen.tileWidth);
                    this.posY += Sprite.DIR_DY[0] << 1;
                    if (this.posY < 0) {
                        this.posY = 0;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }


    /**
     * Loads a type into this slot and resets it to a fresh, visible, idle monster at x and y,
     * which also become home. The type must be a valid row of every table.
     */
    public final void spawn(final long key, final byte type, final short x, final short y) {
        this.hasAggro = false;
        this.cooldown = 0;
        this.wasHit = false;
        this.ticks = 0;
        this.typeIndex = type;
        this.name = Monster.names[this.typeIndex];
        this.kind = Monster.maxHealth[this.typeIndex];
        // Value 16 starts at 127, value 20 comes from defense and value 14 from attackValues.
        this.setValue((byte)16, 127);
        this.setValue((byte)20, Monster.defense[this.typeIndex]);
        this.setValue((byte)14, Monster.attackValues[this.typeIndex]);
        this.power = Monster.speedBase[this.typeIndex];
        this.armor = Monster.armorValues[this.typeIndex];
        this.width = (short)Monster.widths[this.typeIndex];
        this.height = (short)Monster.heights[this.typeIndex];
        this.images = Monster.frames[this.typeIndex];
        // The drawer comes from mainScreen.levels at the same type index and gets setColors.
        this.drawer = this.game.mainScreen.levels[this.typeIndex];
        this.hideName = Monster.nameHiddenValues[this.typeIndex];
        this.aggression = Monster.aggressionValues[this.typeIndex];

        this.setColors(this.drawer);
        // feetOffset follows the new height, 12 above the bottom.
        this.feetOffset = (byte)(this.height - 12);

        this.state = 0;
        this.frameCounter = 1;
        this.direction = 1;

        // A new timers array means no frame from the slot's previous type carries over; the
        // walking pose 2 starts with direction 1.
        this.timers = new int[5];
        this.drawer.setState(this.adjustFrame((byte)2), 0, this.timers);

        this.effectActive = false;
        this.chasing = false;
        this.key = key;
        this.parent = null;
        this.posX = x;
        this.posY = y;
        this.homeX = x;
        this.homeY = y;
        // canClimb false makes the first think force idle and then switch corner sliding on.
        this.canClimb = false;
        this.stunned2 = false;
        this.slowed = false;
        this.poisoned = false;
        this.weakened = false;
        this.confused = false;
        this.cursed = false;
        this.raging = false;

        // From here think and update treat the slot as active and alive.
        this.spawned = true;
        this.dead = false;
        this.visible = true;
        this.combo = 0;
        this.aiState = 0;
        this.frozen = false;
        this.marked = false;
        this.idleTicks = 0;
    }

    static {
        Monster.defaultLevel = 0;
    }
}
