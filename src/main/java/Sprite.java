/*
 * Models a game actor: its position, size, facing, collision rectangle and a 50-byte
 * parity-checked stat store. updateMovement probes the tile map around the sprite, where a
 * negative tile blocks, and snaps to tile edges or slides around corners; each blocked direction
 * sets a bit in flagBits. startAction records a hit by queuing a float message, starting a skill
 * effect and setting up knockback, stun or hurt. updateAction then runs that reaction on each call
 * until it returns true, and drawEffect and drawAlert render it. Every sprite reaches the map, the
 * player, skill data and graphics through one static canvas reference, which only the first
 * constructor sets.
 */
import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * Only the first constructor call assigns this, so every later sprite uses the canvas passed
     * to the very first one.
     */
    public static MainGameCanvas game = null;
    public byte moveSpeed = 30;
    /**
     * Step vectors indexed by direction: 0 is up (dy -1), 1 right, 2 down, 3 left. The direction,
     * parentDirection and surface fields all use this numbering.
     */
    public static final byte[] DIR_DX = {0, 1, 0, -1};
    public static final byte[] DIR_DY = {-1, 0, 1, 0};
    public int[] timers = new int[5];
    public int[] counters = new int[5];
    public int[] delays = new int[5];
    /**
     * State array for the running hit effect, created with 5 ints and slot 1 set to -1 on each new
     * effect, then handed to skillData; drawEffect stops the effect once slot 4 reads 0.
     */
    private int[] effectData = null;
    /**
     * Effect id from the last startAction call; ids below 4 use skill state id+18 and their own
     * draw offsets.
     */
    private byte hitEffectId;
    public boolean active = false;
    public SpriteDrawer drawer = null;
    public Image[][] images = null;
    public String text;
    public int kind;
    public String name;
    boolean dirty;
    public int lifeCount;
    public int maxLife = 5;
    public byte sect = 0;
    public byte state;
    public short posX;
    public short posY;
    public short anchorX;
    public short anchorY;
    public short width;
    public short height;
    public byte feetOffset;
    public boolean canClimb;
    public byte power;
    public byte direction = 1;
    /**
     * One bit per direction 0-3, set by updateMovement when a move that way hit the map border or
     * a wall.
     */
    private byte flagBits;
    public byte timer;
    public boolean stunned;
    private short hurtTicks;
    public boolean hurt;
    public byte action;
    /**
     * Its parity picks the axis that knockback checks on each call, and an attacker's value
     * becomes the target's knockback surface.
     */
    protected byte frameCounter = 1;
    private byte stepCount;
    public boolean effectActive = false;
    private short effectY;
    public Sprite parent = null;
    /**
     * Direction the attacker faced when the hit landed; it picks the effect draw offset and the
     * push direction after a stun.
     */
    private byte parentDirection;
    public byte mode;
    private byte wobble;
    public boolean blocked = false;
    public int score;
    public long key;
    int[] equipIds = null;
    int[] fashionIds = null;
    byte[] fashionFlags = null;
    boolean[] fashionHidden = null;
    public boolean visible = false;
    byte[] equipDurability = null;
    byte[] equipMarks = null;
    byte[] equipSellTypes = null;
    byte[] equipFlags = null;
    byte[] equipCategories = null;
    public byte colorTop;
    public byte colorBottom;
    public byte colorLeft;
    public byte colorRight;
    /**
     * Single collision rectangle {x, y, w, h} built by applyFrame, or null when the current part
     * has no area.
     */
    public short[][] bounds;
    /**
     * Line the knockback arc lands on; posY is clamped to it.
     */
    private short groundY;
    byte surface;
    private short velocityX;
    private short velocityY;
    private short accel;
    public boolean hidden = false;
    public short combo;
    public boolean finished;
    /**
     * Packed stats, read and written only through getValue and setValue; setData swaps in the
     * caller's array itself.
     */
    public byte[] dataBytes = new byte[50];

    static {
        int[][] palettes = {{5055329, 6173555, 7029118, 7621000}, {4210752, 8421504, 12632256, 15790062},
                {2228269, 4525911, 7617159, 9461408}, {14431798, 14439734, 14447989, 16707310},
                {16746240, 16776996, 16777215, 16777215}, {2097407, 2146559, 8454143, 12648447},
                {14474294, 16776996, 16645538, 16776176}, {65329, 5701238, 16777215, 170908465}};
    }

    /**
     * Copies the first four offsets of the drawer into the four color fields, in order top,
     * bottom, left, right.
     */
    public final void setColors(SpriteDrawer spritedrawer) {
        colorTop = spritedrawer.offsets[0];
        colorBottom = spritedrawer.offsets[1];
        colorLeft = spritedrawer.offsets[2];
        colorRight = spritedrawer.offsets[3];
    }

    public final void applyFrame(SpriteDrawer spritedrawer, int frame[]) {

        // frame[3] is the part index; -1 is treated as part 0 and written back into the caller's
        // array.
        if (frame[3] == -1) {
            frame[3] = 0;
        }
        try {

            // A part with zero or negative width or height gives no collision rectangle at all.
            if (spritedrawer.partBounds[frame[3]][2] <= 0 || spritedrawer.partBounds[frame[3]][3] <= 0) {
                bounds = null;
                return;
            }
            bounds = new short[1][4];
            bounds[0][0] = (short) spritedrawer.partBounds[frame[3]][0];
            bounds[0][1] = (short) spritedrawer.partBounds[frame[3]][1];
            bounds[0][2] = (short) spritedrawer.partBounds[frame[3]][2];
            bounds[0][3] = (short) spritedrawer.partBounds[frame[3]][3];
            // Only the player, and only while its state is not 2, gets the extra width from
            // getWidthBonus.
            if (this == game.playerData && ((Sprite) game.playerData).state != 2) {

                bounds[0][2] += game.playerData.getWidthBonus();
            }
        } catch (Exception exception) {
            return;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Always false here; collision is not decided by this method in the base class.
     */
    public boolean collidesWith(Sprite _sprite) {
        return false;
    }

    public Sprite(MainGameCanvas _game) {
        if (game == null) {
            game = _game;
        }
        // Nine equipment slots, each starting at -1.
        equipIds = new int[9];
        for (byte index = 0; index < equipIds.length; index++) {
            equipIds[index] = -1;
        }
        drawer = null;
    }

    public final void clearFlags() {
        flagBits = 0;
    }

    /**
     * Sets bit bt, e.g. setFlag(2) does flagBits |= 4.
     */
    public final void setFlag(byte bt) {
        flagBits |= 1 << bt;
    }

    /**
     * True when bit bt is 0; after clearFlags every direction reads clear.
     */
    public final boolean isFlagClear(byte bt) {

        if ((flagBits & 1 << bt) == 0) {
            return true;
        }
        return false;
    }

    protected int getPower() {
        return power;
    }

    /**
     * Tests a step of getPower() pixels in the current direction against the map border and tile
     * map, setting the matching flag when blocked. It works on local copies of posX and posY and
     * snaps them to tile edges. When canClimb is set and only some probes hit, it slides sideways
     * by the same speed.
     */
    public final void updateMovement() {

        short arrayA;

        short arrayB;

        int arrayC;

        int arrayD;
        arrayA = posX;
        arrayB = posY;
        arrayC = getWidth();
        arrayD = getHeight();
        // Upward moves and side walls probe from 8 px above the bottom edge, so only the lower
        // band of the sprite collides; a sprite 32 tall probes at posY+24.
        int _height = (short) (getHeight() - 8);
        byte speed = (byte) getPower();

        boolean mounted = false;
        // The mount test reads the player's mountIndex, not this sprite's; while it holds, the
        // probe box is shifted 15 px left.
        if (this instanceof Fighter && game.playerData.mountIndex != -1) {
            arrayA -= 15;
            mounted = true;
        }
        // With a mount whose type level is 2, only the map border is tested, tiles are ignored,
        // and the method returns before any position is stored.
        if (this instanceof Fighter && game.playerData.mountIndex != -1 && MainGameCanvas.lookupTypeLevel(game.playerData.mountType) == 2) {

            switch (direction) {
                case 0:
                    if (arrayB + _height + DIR_DY[direction] * getPower() <= 0) {
                        setFlag((byte) 0);
                        return;
                    }
                    break;

                case 1:
                    // Unlike the other three directions this sets its flag without returning, but
                    // it still reaches the return below.
                    if (arrayA + DIR_DX[direction] * getPower() + arrayC >= game.mainScreen.mapWidth) {
                        setFlag((byte) 1);
                    }
                    break;

                case 2:
                    if (arrayB + DIR_DY[direction] * getPower() + arrayD >= game.mainScreen.mapHeight) {
                        setFlag((byte) 2);
                        return;
                    }
                    break;

                case 3:
                    if (arrayA + DIR_DX[direction] * getPower() <= 0) {
                        setFlag((byte) 3);
                        return;
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        // Without a tile map no probe runs and no flag is set.
        if (game.mainScreen.tileMap == null) {
            return;
        }
        switch (direction) {

            case 0: {
                // Three probes along the feet-band row one step up: left at x+1, middle at
                // x+w/2-1, right at x+w-1.
                boolean leftBlocked = game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + 1, arrayB + _height + DIR_DY[direction] * getPower())] < 0;

                boolean midBlocked = game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC / 2 - 1, arrayB + _height + DIR_DY[direction] * getPower())] < 0;

                boolean rightBlocked = game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC - 1, arrayB + _height + DIR_DY[direction] * getPower())] < 0;
                // Crossing the top border clamps so that posY+_height lands on 0.
                if (arrayB + _height + DIR_DY[direction] * getPower() <= 0) {
                    arrayB = (short) -_height;
                    setFlag((byte) 0);
                    break;
                }
                // While mounted only the middle probe counts, otherwise all three must hit
                if (mounted ? midBlocked : leftBlocked && rightBlocked && midBlocked) {
                    // tileIndex divided by mapColumns gives the blocking row, and posY becomes
                    // row*tileHeight + tileHeight - _height so the probe row rests on the tile's
                    // bottom edge. With tileHeight 16 and _height 24, row 3 gives 48+16-24 = 40,
                    // and 40+24 = 64.
                    arrayB = (short) ((game.mainScreen.tileIndex(arrayA, arrayB + _height + DIR_DY[direction] * getPower()) / game.mainScreen.mapColumns) * GameScreen.tileHeight + (GameScreen.tileHeight - _height));
                    setFlag((byte) 0);
                    break;
                }
                // Corner slide: the left probe is blocked but not all three, so the sprite snaps
                // vertically and steps right by speed, clamped one pixel inside the right border.
                // A slide sets no flag.
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + 1, arrayB + _height + DIR_DY[direction] * getPower())] < 0 && canClimb) {
                    arrayB = (short) ((game.mainScreen.tileIndex(arrayA, arrayB + _height + DIR_DY[direction] * getPower()) / game.mainScreen.mapColumns) * GameScreen.tileHeight + (GameScreen.tileHeight - _height));
                    arrayA += DIR_DX[1] * speed;
                    if (arrayA + arrayC >= game.mainScreen.mapWidth) {
                        arrayA = (short) (game.mainScreen.mapWidth - arrayC - 1);
                    }
                    break;
                }
                // Mirror case: the right probe is blocked, so the sprite steps left, clamped at 0.
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC - 1, arrayB + _height + DIR_DY[direction] * getPower())] < 0 && canClimb) {
                    arrayB = (short) ((game.mainScreen.tileIndex(arrayA, arrayB + _height + DIR_DY[direction] * getPower()) / game.mainScreen.mapColumns) * GameScreen.tileHeight + (GameScreen.tileHeight - _height));
                    arrayA += DIR_DX[3] * speed;
                    if (arrayA < 0) {
                        arrayA = 0;
                    }
                }
                break;
            }

            case 1:

                // Past the right border the right edge is clamped to mapWidth.
                if (arrayA + DIR_DX[direction] * getPower() + arrayC >= game.mainScreen.mapWidth) {
                    arrayA = (short) (game.mainScreen.mapWidth - arrayC);
                    setFlag((byte) 1);
                    break;
                }
                // Probes the new right edge at the feet-band top (y+_height) and at the bottom
                // pixel (y+h-1); both blocked snaps x to col*tileWidth - width, so the right edge
                // touches the blocking column.
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + _height)] < 0 && game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + arrayD - 1)] < 0) {
                    arrayA = (short) ((game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + _height) % game.mainScreen.mapColumns) * GameScreen.tileWidth - arrayC);
                    setFlag((byte) 1);
                    break;
                }
                // Only the upper probe is blocked, so the sprite slides down by speed; the next
                // case, with only the lower probe blocked, slides it up.
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + _height)] < 0 && canClimb) {
                    arrayA = (short) ((game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + _height) % game.mainScreen.mapColumns) * GameScreen.tileWidth - arrayC);
                    arrayB += DIR_DY[2] * speed;
                    if (arrayB + arrayD >= game.mainScreen.mapHeight) {
                        arrayB = (short) (game.mainScreen.mapHeight - arrayD - 1);
                    }
                    break;
                }
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + arrayD - 1)] < 0 && canClimb) {
                    arrayA = (short) ((game.mainScreen.tileIndex(arrayA + arrayC + DIR_DX[direction] * getPower(), arrayB + _height) % game.mainScreen.mapColumns) * GameScreen.tileWidth - arrayC);
                    arrayB += DIR_DY[0] * speed;
                    if (arrayB < 0) {
                        arrayB = 0;
                    }
                }
                break;
            case 2: {

                // Downward probes sit on the bottom edge after the step, not on the feet-band row.
                boolean leftBlocked = game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + 1, arrayB + arrayD + DIR_DY[direction] * getPower())] < 0;

                boolean midBlocked = game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC / 2 - 1, arrayB + arrayD + DIR_DY[direction] * getPower())] < 0;

                boolean rightBlocked = game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC - 1, arrayB + arrayD + DIR_DY[direction] * getPower())] < 0;

                if (arrayB + DIR_DY[direction] * getPower() + arrayD >= game.mainScreen.mapHeight) {
                    arrayB = (short) (game.mainScreen.mapHeight - arrayD);
                    setFlag((byte) 2);
                    break;
                }
                if (mounted ? midBlocked : leftBlocked && rightBlocked && midBlocked) {
                    // The bottom edge is placed on top of the blocking row: row 5 with tileHeight
                    // 16 and height 32 gives posY 80-32 = 48.
                    arrayB = (short) ((game.mainScreen.tileIndex(arrayA, arrayB + DIR_DY[direction] * getPower() + arrayD) / game.mainScreen.mapColumns) * GameScreen.tileHeight - arrayD);
                    setFlag((byte) 2);
                    break;
                }
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + 1, arrayB + DIR_DY[direction] * getPower() + arrayD)] < 0 && canClimb) {
                    arrayB = (short) ((game.mainScreen.tileIndex(arrayA, arrayB + DIR_DY[direction] * getPower() + arrayD) / game.mainScreen.mapColumns) * GameScreen.tileHeight - arrayD);
                    arrayA += DIR_DX[1] * speed;
                    if (arrayA + arrayC >= game.mainScreen.mapWidth) {
                        arrayA = (short) (game.mainScreen.mapWidth - arrayC - 1);
                    }
                    break;
                }
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + arrayC - 1, arrayB + DIR_DY[direction] * getPower() + arrayD)] < 0 && canClimb) {
                    arrayB = (short) ((game.mainScreen.tileIndex(arrayA, arrayB + DIR_DY[direction] * getPower() + arrayD) / game.mainScreen.mapColumns) * GameScreen.tileHeight - arrayD);
                    arrayA += DIR_DX[3] * speed;
                    if (arrayA < 0) {
                        arrayA = 0;
                    }
                }
                break;
            }
            case 3:

                // Reaching x 0 or below clamps to 0.
                if (arrayA + DIR_DX[direction] * getPower() <= 0) {
                    arrayA = 0;
                    setFlag((byte) 3);
                    break;
                }
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + _height)] < 0 && game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + arrayD - 1)] < 0) {
                    // The left edge is snapped to the right side of the blocking column:
                    // col*tileWidth + tileWidth.
                    arrayA = (short) ((game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + _height) % game.mainScreen.mapColumns) * GameScreen.tileWidth + GameScreen.tileWidth);
                    setFlag((byte) 3);
                    break;
                }
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + _height)] < 0 && canClimb) {
                    arrayA = (short) ((game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + _height) % game.mainScreen.mapColumns) * GameScreen.tileWidth + GameScreen.tileWidth);
                    arrayB += DIR_DY[2] * speed;
                    if (arrayB + arrayD >= game.mainScreen.mapHeight) {
                        arrayB = (short) (game.mainScreen.mapHeight - arrayD - 1);
                    }
                    break;
                }
                if (game.mainScreen.tileMap[game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + arrayD - 1)] < 0 && canClimb) {
                    arrayA = (short) ((game.mainScreen.tileIndex(arrayA + DIR_DX[direction] * getPower(), arrayB + _height) % game.mainScreen.mapColumns) * GameScreen.tileWidth + GameScreen.tileWidth);
                    arrayB += DIR_DY[0] * speed;
                    if (arrayB < 0) {
                        arrayB = 0;
                    }
                }
                break;

            default:
                break;
        }
        // The adjusted position is only written back for a mounted fighter
        if (this instanceof Fighter && game.playerData.mountIndex != -1) {
            posX = (short) (arrayA + 15);
            posY = arrayB;
        }
    }

    /**
     * Returns the distance between the two sprites' bottom-centre points. Sprite A at (0,0) and
     * sprite B at (30,40), both 10 wide and 20 tall, give (5,20) and (35,60), so 30*30+40*40 =
     * 2500 is passed to MainGameCanvas.sqrt.
     */
    public static int adjuster(Sprite obj1, Sprite obj2) {

        int xFactor1 = obj1.posX + obj1.width / 2;
        int xFactor2 = obj1.posY + obj1.getHeight();
        int yFactor1 = obj2.posX + obj2.width / 2;
        int yFactor2 = obj2.posY + obj2.getHeight();
        return MainGameCanvas.sqrt((xFactor1 - yFactor1) * (xFactor1 - yFactor1) + (xFactor2 - yFactor2) * (xFactor2 - yFactor2));
    }

    protected final void updateState() {
        // The player's previous position is saved before the move hook runs.
        if (this == game.playerData) {
            game.playerData.prevX = game.playerData.posX;
            game.playerData.prevY = game.playerData.posY;
        }
        // Dispatches to the per-direction hooks, which are empty here, so only an overriding
        // subclass adds movement.
        switch (direction) {
            case 0:
                updateUp();
                return;

            case 1:
                updateRight();
                return;

            case 2:
                updateDown();
                return;

            case 3:
                updateLeft();
                break;

            default:
                break;
        }
    }

    public void onEvent(Sprite event1, byte event2, short event3, byte event4, byte delay, byte bakedDelay, short event7, boolean event8) {
    }

    /**
     * Applies a hit. Returns false when action 6 is refused, when a monster gets only the effect
     * (actionValue -100), and when the player takes damage. Otherwise returns true, and newAction
     * is applied only if damage is positive.
     */
    protected final boolean startAction(Sprite attacker, byte hitKind, short hitValue, byte newAction, byte actionValue, byte effectId, short damage) {
        this.hitEffectId = effectId;
        // Action 6 is refused before anything but hitEffectId is changed.
        if (newAction == 6) {
            return false;
        }
        if (attacker instanceof Fighter) {
            // For any Fighter attacker the sound variant comes from the player's sect parity, not
            // the attacker's.
            game.playHitSound((byte) (((Sprite) game.playerData).sect % 2));
        }
        this.parent = attacker;
        if (attacker != null) {
            this.parentDirection = attacker.direction;
        }
        // For the player, parentDirection is overwritten with its frameCounter instead of the
        // attacker's direction.
        if (this == game.playerData) {
            this.parentDirection = game.playerData.frameCounter;
        }
        // Zero damage queues the fixed code 9998 in place of a number; message style is 4 for
        // monsters and 0 otherwise.
        if (damage == 0) {
            game.queueFloatMessage((short) 9998, this, this.posX, this.posY, (byte) (this instanceof Monster ? 4 : 0));
        } else {
            game.queueFloatMessage((short) -damage, this, this.posX, this.posY, (byte) (this instanceof Monster ? 4 : 0));
        }
        // A monster in aiState 3, or one hit with actionValue -100, shows an effect one third down
        // its body; with -100 the method stops there, so no knockback, stun or hurt follows.
        if (this instanceof Monster && (((Monster) this).aiState == 3 || actionValue == -100)) {

            this.effectActive = true;

            if (this.effectActive) {
                this.effectY = (short) (this.posY + this.height / 3);
                this.effectData = new int[5];
                this.effectData[1] = -1;
                if (effectId < 4) {
                    game.skillData.setState(effectId + 18, 0, this.effectData);
                } else {
                    game.skillData.setState(effectId, 0, this.effectData);
                }
            }

            if (actionValue == -100) {
                return false;
            }
        }

        if (damage > 0) {
            // The player only gets an effect at its top edge; its action is left unchanged.
            if (this == game.playerData) {
                this.effectActive = true;
                this.effectY = this.posY;
                this.effectData = new int[5];
                this.effectData[1] = -1;
                if (effectId < 4) {
                    game.skillData.setState(effectId + 18, 0, this.effectData);
                } else {
                    game.skillData.setState(effectId, 0, this.effectData);
                }

                return false;
            }
            // Knockback direction comes from the attacker's frameCounter; with no attacker the
            // previous surface is kept.
            if (attacker != null) {
                this.surface = attacker.frameCounter;
            }
            // Horizontal pushes (1 or 3) keep the ground at posY; a push down (2) lowers it 20 px,
            // and any other value raises it 20 px, giving a short arc.
            if (this.surface != 3 && this.surface != 1) {
                if (this.surface == 2) {
                    this.groundY = (short) (this.posY + 20);
                } else {
                    this.groundY = (short) (this.posY - 20);
                }
            } else {
                this.groundY = this.posY;
            }
            this.effectActive = true;
            switch (newAction) {
                // Knockback at speed 3 along the surface direction with no acceleration, over 3
                // steps; surface 3 gives velocityX -3.
                case 3:
                    this.velocityX = (short) this.surface;
                    this.accel = 0;
                    switch (this.surface) {
                        case 0:
                            this.velocityX = 0;
                            this.velocityY = -3;
                            break;

                        case 1:
                            this.velocityX = 3;
                            this.velocityY = 0;
                            break;

                        case 2:
                            this.velocityX = 0;
                            this.velocityY = 3;
                            break;

                        case 3:
                            this.velocityX = -3;
                            this.velocityY = 0;
                            break;

                        default:
                            break;
                    }
                    this.stepCount = 3;
                    break;

                case 4:
                    // The stun length comes straight from actionValue.
                    this.timer = actionValue;
                    this.stunned = true;
                    break;

                case 5:
                    // A non-negative actionValue sets the countdown; a negative one adds its size
                    // only while the countdown is under 30, so 25 with -10 becomes 35.
                    if (actionValue >= 0) {
                        this.hurtTicks = actionValue;
                    } else if (this.hurtTicks < 30) {
                        this.hurtTicks -= actionValue;
                    }
                    // This reads the old action, which is why action is assigned last; repeated
                    // hurts in state 112 grow the combo, and anything else restarts it at 1.
                    if (this.state == 112 && this.action == 5) {
                        this.combo++;
                    } else {
                        this.combo = 1;
                    }
                    this.hurt = true;
                    break;

                default:
                    break;
            }
            // Each positive-damage hit restarts the effect with a new data array, replacing any
            // that was running.
            if (this.effectActive) {
                this.effectY = (short) (this.posY + this.height / 3);
                this.effectData = new int[5];
                this.effectData[1] = -1;
                if (effectId < 4) {
                    game.skillData.setState(effectId + 18, 0, this.effectData);
                } else {
                    game.skillData.setState(effectId, 0, this.effectData);
                }
            }
            this.action = newAction;
        }

        return true;
    }

    protected final void drawEffect() {
        int anchor;
        int drawX;
        int drawY;
        try {
            if (this.effectActive) {
                anchor = 0;
                drawX = 0;
                drawY = 0;
                // Offsets depend on the attacker's direction: ids below 4 shift for directions 0,
                // 2 and 3, the rest only for 3; direction 1 draws at (0,0) with anchor 0.
                if (this.hitEffectId < 4) {
                    switch (this.parentDirection) {
                        case 0:
                            drawY = 20;
                            anchor = 6;
                            break;

                        case 2:
                            drawX = 20;
                            anchor = 5;
                            break;

                        case 3:
                            anchor = 2;
                            drawX = 28;
                            break;

                        default:
                            break;
                    }
                } else {
                    switch (this.parentDirection) {
                        case 3:
                            drawX = 18;
                            anchor = 2;
                            break;

                        default:
                            break;
                    }
                }
                // Only the first effect kinds are ever drawn, depending on the option setting
                boolean flag = false;
                if (this.hitEffectId < 4) {
                    if (OptionsMenu.assistEffect == 0) {
                        flag = true;
                    } else if (OptionsMenu.assistEffect == 2) {
                        flag = false;
                    } else if (OptionsMenu.assistEffect == 1 && this.parent == game.playerData) {
                        flag = true;
                    }
                }
                if (flag) {
                    // World coordinates become screen coordinates by subtracting the player's
                    // camera.
                    game.skillData.drawFrameImages(this.posX + drawX - game.playerData.cameraX, this.effectY - game.playerData.cameraY + drawY, game.skillSprites, this.effectData, anchor);
                }
                // Advancing runs whether or not the effect was drawn, so a hidden effect still
                // times out.
                game.skillData.advance(this.effectData);
                if (this.effectData[4] == 0) {
                    this.effectActive = false;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Runs one step of the current reaction and returns true when it has finished; actions it does
     * not handle return false.
     */
    protected final boolean updateAction() {
        switch (this.action) {
            case 3:
                // Even frameCounter values check vertical movement, odd ones horizontal;
                // frameCounter is not changed here.
                if (this.frameCounter % 2 == 0) {
                    // While the vertical step stays inside the map, three probes at
                    // groundY+velocityY+feetOffset are checked; any blocked one stops vertical
                    // motion and resets the ground to posY. Leaving the map stops vertical motion
                    // too.
                    if (this.posY + this.velocityY + 1 >= 0 && this.posY + this.velocityY + this.height - 1 <= game.mainScreen.mapHeight) {
                        if (game.mainScreen.tileMap[game.mainScreen.tileIndex(this.posX + this.velocityX + 1, this.groundY + this.velocityY + this.feetOffset)] < 0 || game.mainScreen.tileMap[game.mainScreen.tileIndex(this.posX + this.velocityX + this.width - 1, this.groundY + this.velocityY + this.feetOffset)] < 0 || game.mainScreen.tileMap[game.mainScreen.tileIndex(this.posX + this.velocityX + this.width / 2 - 1, this.groundY + this.velocityY + this.feetOffset)] < 0) {

                            this.velocityY = 0;
                            this.groundY = this.posY;
                        }
                    } else {
                        this.velocityY = 0;
                    }
                } else if (this.posX + this.velocityX + 1 >= 0 && this.posX + this.velocityX + this.width - 1 <= game.mainScreen.mapWidth) {
                    // The horizontal probes use the ground line rather than posY, so the arc
                    // height does not affect wall hits.
                    if (game.mainScreen.tileMap[game.mainScreen.tileIndex(this.posX + this.velocityX + 1, this.groundY + this.feetOffset)] < 0 || game.mainScreen.tileMap[game.mainScreen.tileIndex(this.posX + this.velocityX + this.width - 1, this.groundY + this.feetOffset)] < 0 || game.mainScreen.tileMap[game.mainScreen.tileIndex(this.posX + this.velocityX + this.width / 2 - 1, this.groundY + this.feetOffset)] < 0) {

                        this.velocityX = 0;
                    }
                } else {
                    this.velocityX = 0;
                }
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                // Landing clamps posY to the ground; in the air velocityY gains accel, which then
                // drifts by one.
                if (this.posY >= this.groundY) {
                    this.posY = this.groundY;
                } else {
                    this.velocityY += this.accel;
                    if (this.velocityY >= 0) {
                        this.accel--;
                    } else {
                        this.accel++;
                    }
                }
                if (this.action == 3) {
                    this.stepCount--;
                    // Damping on the push axis: surface 1 with velocityX 3 and 3 steps moves 3, 2,
                    // then 1 px and returns true on the third call, 6 px in all unless a wall
                    // zeroes it.
                    if (this.surface != 3 && this.surface != 1) {
                        if (this.velocityY > 0) {
                            this.velocityY--;
                        } else if (this.velocityY < 0) {
                            this.velocityY++;
                        }
                        if (this.velocityY == 0 && this.stepCount <= 0) {
                            return true;
                        }
                        return false;
                    }
                    if (this.velocityX > 0) {
                        this.velocityX--;
                    } else if (this.velocityX < 0) {
                        this.velocityX++;
                    }
                    if (this.velocityX == 0 && this.stepCount <= 0) {
                        return true;
                    }
                    return false;
                }
                return false;

            case 4:
                // Stun countdown; when it runs out, a monster stunned by the player may turn the
                // stun into a push or a shake.
                this.timer--;
                if (this.timer <= 0) {
                    if (this instanceof Monster && this.parent == game.playerData) {
                        switch (this.mode) {
                            case 1:
                            case 2: {
                                int speed = 3;
                                int steps = 3;
                                // Mode 1 pushes 3 px over 3 steps and mode 2 pushes 8 px over 10
                                // steps, both through the knockback action.
                                if (this.mode == 2) {
                                    speed = 8;
                                    steps = 10;
                                }
                                this.velocityX = (short) this.parentDirection;
                                this.accel = 0;
                                switch (this.parentDirection) {
                                    case 0:
                                        this.velocityX = 0;
                                        this.velocityY = (byte) -speed;
                                        break;

                                    case 1:
                                        this.velocityX = (short) speed;
                                        this.velocityY = 0;
                                        break;

                                    case 2:
                                        this.velocityX = 0;
                                        this.velocityY = (short) speed;
                                        break;

                                    case 3:
                                        this.velocityX = (byte) -speed;
                                        this.velocityY = 0;
                                        break;

                                    default:
                                        break;
                                }
                                this.stepCount = (byte) steps;
                                this.action = 3;
                                break;
                            }

                            case 3:
                                this.action = 7;
                                this.wobble = 0;
                                break;

                            default:
                                return true;
                        }
                        // This break leaves the outer switch and runs the shake step below, so
                        // this call also moves posX by 2 px. It returns true only if wobble
                        // already exceeds 4; mode 3 reset it to 0, so it returns false.
                        break;
                    }
                    return true;
                }
                return false;

            case 5:
                // With slot 16 at 0 or below the hurt ends at once: the countdown drops to -1 and
                // the method returns true.
                if (getValue((byte) 16) <= 0) {
                    this.hurtTicks = 0;
                }
                this.hurtTicks--;
                if (this.hurtTicks <= 0) {
                    return true;
                }
                return false;

            case 7:
                break;

            default:
                return false;
        }
        // Shake: posX moves 2 px right or left by the game frame parity; starting from wobble 0,
        // the fifth call returns true.
        this.wobble++;
        this.posX += GameScreen.frameCounter % 2 == 0 ? 2 : -2;

        if (this.wobble > 4) {
            return true;
        }
        return false;
    }

    public final void drawAlert() {
        // Shown only while hurt and slot 16 is positive; the mark rises 3 px on every sixth game
        // frame.
        if (this.action == 5 && getValue((byte) 16) > 0) {
            game.graphics.setColor(16776960);
            game.graphics.drawString("!", this.posX + 6 - game.playerData.cameraX, this.posY - 6 - game.playerData.cameraY + ((GameScreen.frameCounter % 6 == 0) ? -3 : 0), 33);
        }
    }

    public final void setDrawer(SpriteDrawer spritedrawer) {
        this.drawer = spritedrawer;
    }

    protected void updateUp() {
    }

    protected void updateDown() {
    }

    protected void updateLeft() {
    }

    protected void updateRight() {
    }

    /**
     * Collision in updateMovement goes through this getter, while knockback reads the height field
     * directly.
     */
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public final void setData(byte[] data) {
        dataBytes = data;
    }

    /**
     * The sum goes through setValue, so its clamps and caps apply.
     */
    public final void increase(byte slot, int _value) {
        int i = getValue(slot);
        setValue(slot, i + _value);
    }

    /**
     * Floors at 0, so 5 minus 8 stores 0.
     */
    public final void decrease(byte slot, int _value) {
        int i = getValue(slot);
        int j = i - _value;
        if (j <= 0) {
            j = 0;
        }
        setValue(slot, j);
    }

    /**
     * slot is the first byte offset. Slots 0, 4, 16 and 20 span 4 bytes and every other slot spans
     * 2, so neighbouring slots must not overlap.
     */
    public final void setValue(byte slot, int value) {
        byte size = (byte) (2 + ((slot != 4 && slot != 0 && slot != 0x10 && slot != 0x14) ? 0 : 2));

        byte[] buffer = dataBytes;
        int i = value;
        if (i >= 0); else {
            i = 0;
        }
        switch (slot) {
            case 24:
                int cap;
                // Slot 24 is capped by slot 26 when that is positive, and slot 26 itself is capped
                // at 9999.
                if ((cap = getValue((byte) 26)) > 0 && i > cap) {
                    i = cap;
                }
                break;
            case 26:
                if (i > 9999) {
                    i = 9999;
                }
                break;
            default:
                break;
        }

        // After encoding, a 2-byte slot keeps values 0-16383 and a 4-byte slot keeps 0-1073741823;
        // larger values read back wrongly.
        int encoded = encodeValue(i, size);
        // The low byte goes first: encoded 32779 (0x800B) puts 0x0B at slot and 0x80 at slot+1.
        for (byte b = (byte) (size - 1); b >= 0; b--) {
            buffer[slot + b] = (byte) (encoded >> b * 8);
        }
    }

    public final int getValue(byte slot) {
        byte size = (byte) (2 + ((slot != 4 && slot != 0 && slot != 0x10 && slot != 0x14) ? 0 : 2));

        byte[] buffer = dataBytes;
        int raw = 0;
        // Reads from the top byte down, turning each signed byte into 0-255. The bytes 0x0B and
        // 0x80 rebuild 32779, which decodes to 5; an all-zero span fails parity and reads 0.
        for (byte b = (byte) (size - 1); b >= 0; b--) {
            raw = raw << 8 | buffer[b + slot] + ((buffer[b + slot] < 0) ? 256 : 0);
        }

        return decodeValue(raw, size);
    }

    /**
     * Counts set bits by summing pairs, then nibbles, then bytes and halves; the 0x3F mask keeps
     * the result 0-32.
     */
    private static int bitCount(int i) {
        i -= (i >> 1) & 0x55555555;
        i = (i & 0x33333333) + ((i >> 2) & 0x33333333);
        i = i + (i >> 4) & 0x0F0F0F0F;
        i += i >> 8;
        i += i >> 16;
        return i & 0x3F;
    }

    // Shifts the value left by one and sets the top and bottom bits so both halves have odd parity
    public static int encodeValue(int i, int j) {
        // With value 5 and size 2: 5<<1 = 10; the high byte has no set bits, so bit 15 is added,
        // giving 32778. The low byte 10 has two set bits, so bit 0 is added, giving 32779.
        i <<= 1;
        if ((((j == 2) ? bitCount(i & 0xFF00) : bitCount(i & 0xFFFF0000)) & 1) == 0) {
            if (j == 4) {
                i |= 0x80000000;
            } else {
                i |= 32768;
            }
        }
        if ((((j == 2) ? bitCount(i & 0xFF) : bitCount(i & 0xFFFF)) & 1) == 0) {
            i |= 1;
        }
        return i;
    }

    // Returns 0 when either half fails the parity check
    public static int decodeValue(int i, int j) {
        if (j == 2) {
            // 32779 passes, with one bit in the high byte and three in the low one, and (32779 &
            // 0x7FFE)>>1 gives 5; flipping any one bit breaks its half's parity.
            if ((bitCount(i & 0xFF00) & 1) != 0 && (bitCount(i & 0xFF) & 1) != 0) {
                return (i & 0x7FFE) >> 1;
            }
        } else {
            if ((bitCount(i & 0xFFFF0000) & 1) != 0 && (bitCount(i & 0xFFFF) & 1) != 0) {
                return (i & 0x7FFFFFFE) >> 1;
            }
        }
        return 0;
    }
}
