/**
 * Draws procedural and sprite-based battle effects onto the host canvas's graphics and reports
 * per-effect hit boxes. configure() stores the facing direction and origin, start() fixes the
 * effect id, kind, colour row and level and builds the anchor points, optional particle set and
 * jagged line data, and render() is then called once per frame until it returns true. Each render
 * call draws every anchor point according to effectKind, advances the particle set, and counts
 * tick and stepTicks up only while some point is still unfinished. Per-effect state such as tick,
 * frame, drops, sway and the particle arrays lives in fields and is shared by all points of the
 * current effect, so only one effect runs per instance, which the busy flag enforces.
 * getScreenPoints() turns the Fighter tables into origin-relative hit rectangles on the step that
 * matches the effect's hit frame.
 */
public final class BattleAnimator {
	/**
	 * Canvas that supplies the graphics object, the camera position in playerData, the skill
	 * sprite helpers and the screen shake used by several kinds.
	 */
	private MainGameCanvas host = null;
	/**
	 * Twelve offsets, each about 5 pixels long, spaced roughly 30 degrees apart; kinds 13 and 26
	 * pick one modulo 12 and scale it by a radius to place circles on an orbit.
	 */
	private static int[][] directionOffsets = { { -5, 0 }, { -4, 3 }, { -3, 4 }, { 0, 5 }, { 3, 4 }, { 4, 3 }, { 5, 0 }, { 4, -3 }, { 3, -4 }, { 0, -5 }, { -3, -4 }, { -4, -3 } };
	private short effectId;
	/**
	 * Effect strength; start() clamps values of zero or below to 1, and it selects point counts,
	 * particle scales and how many copies many kinds draw.
	 */
	private byte level = 1;
	/**
	 * Values 0 to 3. buildPoints spreads points along x for 1 and 3 (negated for 3) and along y
	 * for 0 and 2 (negated for 0); type 1 particles map 0, 1, 2, 3 to base angles 270, 360, 90 and
	 * 180.
	 */
	private byte direction;
	private short originX;
	private short originY;
	/**
	 * When true, render() copies the origin it is given and rebuilds the points every frame so the
	 * effect tracks a moving fighter.
	 */
	private boolean followOrigin;
	/**
	 * Ten rows of four packed colour ints handed to setColor; colorIndex picks the row and the
	 * drawing code picks the column, usually 0 for the outer layer and 3 for the innermost.
	 */
	private static int[][] PALETTES = { { 5055329, 6173555, 7029118, 7621000 }, { 4210752, 8421504, 12632256, 15790062 }, { 2228269, 4525911, 7617159, 9461408 }, { 14431798, 14439734, 14447989, 16707310 }, { 16746240, 16776996, 16777215, 16777215 }, { 2097407, 2146559, 8454143, 12648447 }, { 14474294, 16776996, 16645538, 16776176 }, { 65329, 5701238, 16777215, 170908465 }, { 45069, 58886, 10354571, 16777215 }, { 16777215, 1713194, 2174517, 15003895 } };
	/**
	 * Five-int state passed to host.skillData for sprite kinds (effectKind of zero or below);
	 * render() reads element 4 to detect the end of a sprite loop and writes -1 to element 1
	 * before restarting it.
	 */
	private int[] spriteData = null;
	private byte subType = 0;
	/**
	 * True while a particle set is alive; spawnParticles sets it and updateParticles clears it,
	 * and while true no point can finish.
	 */
	private boolean animating = false;
	/**
	 * Render calls since the last spawnParticles; particle sets end once it reaches 8, or passes
	 * 40 for type 5.
	 */
	private short frame = 0;
	/**
	 * Particle positions, headings in degrees, and lifetimes, all indexed [anchor
	 * point][particle]; lifetime also serves as speed, so particles slow down as they fade.
	 */
	private short[][] xs = null;
	private short[][] ys = null;
	private short[][] angles = null;
	private byte[][] lifetimes = null;
	private byte particleType;
	/**
	 * Anchor positions in world coordinates, [count][x, y]; point 0 is always the position passed
	 * to start() or render().
	 */
	private short[][] points = null;
	/**
	 * Steps since start(); every kind's timeline switches on it, and it is only reset by start()
	 * and by the kind 26 handoff.
	 */
	private short tick = 0;
	/**
	 * Steps since start() or since the last completed sprite loop; getScreenPoints emits hit boxes
	 * only when it equals Fighter.getHitFrame.
	 */
	private short stepTicks = 0;
	/**
	 * Positive values select a procedural drawing in render(); zero or negative values select a
	 * sprite animation whose state number is the negated value.
	 */
	private byte effectKind = 0;
	private boolean sideIsPlayer = false;
	/**
	 * Sprite loops completed so far; the sprite effect ends when it reaches Fighter.getHitCount
	 * for the effect id.
	 */
	private byte hits = 0;
	/**
	 * Row of PALETTES used for drawing; kinds 10 and 11 overwrite it at their first step with rows
	 * 5 and 4.
	 */
	private byte colorIndex = 0;
	/**
	 * Set by start() and recomputed at the end of each render(); while true, further start() calls
	 * are ignored.
	 */
	public boolean busy;
	/**
	 * Per-point jagged vertical lines for kinds 9 and 22: waveX holds x jitter added to the
	 * point's screen x, and waveY holds absolute screen y values running from 0 to the point's
	 * screen y.
	 */
	private short[][] waveX = null;
	private short[][] waveY = null;
	/**
	 * Falling or rising items for kinds 10, 11 and 19: x offset, for kind 11 a y offset, and a
	 * countdown that decides when each item is drawn.
	 */
	private byte[][] drops;
	/**
	 * Row 0 gives each string's x offset, row 1 its length, row 2 how far it rises per step, and
	 * row 3 its starting rise; drawStrings uses column i for string i.
	 */
	public static final byte[][] SWAY_TABLE = { { -12, -6, 0, 6, 10, 14 }, { 13, 21, 8, 26, 30, 16 }, { 6, 4, 8, 5, 3, 7 }, { 0, 8, 0, 0, 6, 0 } };
	/**
	 * Current rise of each of the six strings drawn by kind 23, loaded from row 3 of SWAY_TABLE.
	 */
	private int[] sway = new int[6];
	/**
	 * Set by kind 24; it makes type 1 particles start clustered at point 0 and makes point k's
	 * particles wait until tick exceeds k, giving a staggered release.
	 */
	private boolean spread = false;
	
	public BattleAnimator(MainGameCanvas canvas) {
		host = canvas;
	}
	
	/**
	 * Stores the facing direction, the origin and the follow mode; start() reads direction when it
	 * builds points, so this has to run before start().
	 */
	public final void configure(byte dir, short ox, short oy, short targetX, short targetY, boolean right, byte srcIdx, boolean follow) {
		direction = dir;
		originX = ox;
		originY = oy;
		followOrigin = follow;
	}
	
	/**
	 * Sets up one effect and marks the animator busy; it does nothing while another effect is
	 * still busy or when the id is outside 1 to effectTable.length - 1.
	 */
	public final void start(short id, byte kind, int x, int y, byte color, byte lv) {
		spread = false;
		byte count = 1;
		level = lv <= 0 ? (byte) 1 : lv;
		if (busy) {
			return;
		}
		if (id <= 0 || id > Fighter.effectTable.length - 1) {
			return;
		}
		effectId = id;
		sideIsPlayer = Fighter.isPlayerSide(id);
		effectKind = kind;
		colorIndex = color;
		hits = 0;
		stepTicks = 0;
		tick = 0;
		// Kinds 14 and 15 move the anchor left by 10 and up by the fighter height; drawFlash adds
		// half the fighter width and height minus 8 back when it draws.
		if (effectKind == 14 || effectKind == 15) {
			x -= 10;
			y -= Fighter.fighterHeight;
		}
		// Point count per kind: kind 9 uses level + 1 (level 2 gives 3 points), kind 24 uses 5 ×
		// level (level 3 gives 15), kind 22 uses level, kinds 2 and 4 above level 2 use level - 1,
		// and every other kind keeps 1; kind 23 only reloads the string rises.
		if (effectKind == 9) {
			count = (byte) (level + 1);
		} else if (effectKind == 24) {
			count = (byte) (5 * level);
		} else if (effectKind == 22) {
			count = level;
		} else if (effectKind == 23) {
			for (int i = 0; i < 6; i++) {
				sway[i] = SWAY_TABLE[3][i];
			}
		} else if ((effectKind == 2 || effectKind == 4) && level > 2) {
			count = (byte) (level - 1);
		}
		// Sprite kinds use one point per level; buildPoints then replaces the random scatter with
		// the fixed arc layout for the sprite kinds it lists.
		if (effectKind <= 0) {
			count = level;
		}
		points = buildPoints(x, y, count);
		// Clears any particle set left over from a previous effect, so particles are only drawn
		// once this effect spawns its own.
		animating = false;
		switch (effectKind) {
			case 1:
				// Kind 1 starts with type 6 particles at a scale of twice the level, so level 2
				// gives 50 / 2 = 25 particles per point.
				spawnParticles((short) 0, (short) 0, (byte) 6, 0, level << 1);
				break;
			case 4:
				spawnParticles((short) 0, (short) -23, (byte) 2, direction, 1 + level);
				break;
			case 5:
				if (level > 1) {
					spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
				}
				// For directions 0 and 2 the points move 15 right; render()'s kind 5 subtracts 15
				// again for the pillars, so only particles spawned from the points keep the shift.
				if (direction % 2 == 0) {
					for (byte j = 0; j < points.length; j++) {
						points[j][0] += 15;
					}
				}
				break;
			case 9:
			case 22:
				// Extra points are re-scattered tightly around point 0, within ±15 in x and ±7 in
				// y, replacing the ±20 scatter from buildPoints.
				for (byte j = 1; j < points.length; j++) {
					points[j][0] = (short) (MainGameCanvas.randomBetween(-15, 15) + points[0][0]);
					points[j][1] = (short) (MainGameCanvas.randomBetween(-7, 7) + points[0][1]);
				}
				// One line segment per 20 pixels of screen height, so a 320-pixel screen gives 16
				// segments per jagged line.
				byte segments = (byte) (MainGameCanvas.screenHeight / 20);
				waveX = new short[count][segments];
				waveY = new short[count][segments];
				for (byte k = 0; k < count; k++) {
					updateWaves(k);
				}
				for (byte k = 0; k < count; k++) {
					updateWaves(k);
				}
				// Kind 9 also starts type 1 particles; with dir 0 their base angle is 270.
				if (effectKind == 9) {
					spawnParticles((short) 0, (short) 0, (byte) 1, 0, 2);
				}
				break;
			default:
				animating = false;
				// Sprite kinds store the positive state number, create fresh sprite state with
				// element 1 set to -1, and hand it to skillData before the first frame.
				if (effectKind <= 0) {
					subType = (byte) -effectKind;
					spriteData = new int[5];
					spriteData[1] = -1;
					host.skillData.setState(subType, 0, spriteData);
				}
				break;
		}
		busy = true;
	}
	
	/**
	 * Rebuilds one jagged line from the top of the screen (y 0) down to the point's screen y. Each
	 * interior y is drawn between the previous y and 30 more, then clamped to the end y, so with
	 * an end y of 100 the line reaches the bottom within about four segments and stays there. The
	 * row length is taken from row 0, so every row must have the same segment count.
	 */
	private void updateWaves(byte index) {
		byte segments = (byte) this.waveX[0].length;
		this.waveX[index][0] = (short) MainGameCanvas.randomBetween(-8, 8);
		this.waveX[index][segments - 1] = (short) MainGameCanvas.randomBetween(-8, 8);
		this.waveY[index][0] = 0;
		this.waveY[index][segments - 1] = (short) (this.points[index][1] - this.host.playerData.cameraY);
		for (byte k = 1; k < segments - 1; k++) {
			this.waveX[index][k] = (short) MainGameCanvas.randomBetween(-10, 10);
			this.waveY[index][k] = (short) MainGameCanvas.randomBetween(this.waveY[index][k - 1], this.waveY[index][k - 1] + 30);
			if (this.waveY[index][k] > this.waveY[index][segments - 1]) {
				this.waveY[index][k] = this.waveY[index][segments - 1];
			}
		}
	}
	
	/**
	 * Point 0 is (x, y), and each further point is offset by up to 20 along both axes, mapped
	 * through direction. For the sprite kinds 0, -1, -2, -3, -4 and -7 the switch runs after the
	 * scatter in each iteration and replaces the whole array with arc points, so no random offset
	 * survives; with a count of 1 the loop never runs and the single point stays at (x, y).
	 */
	private short[][] buildPoints(int x, int y, byte count) {
		short[][] result = new short[count][2];
		result[0][0] = (short) x;
		result[0][1] = (short) y;
		for (byte k = 1; k < count; k++) {
			short dx = (short) MainGameCanvas.randomBetween(-20, 20);
			short dy = (short) MainGameCanvas.randomBetween(-20, 20);
			if (this.direction == 3 || this.direction == 1) {
				result[k][0] = (short) (result[0][0] + dx * (this.direction == 3 ? -1 : 1));
				result[k][1] = (short) (result[0][1] + dy);
			} else {
				result[k][0] = (short) (result[0][0] + dy);
				result[k][1] = (short) (result[0][1] + dx * (this.direction == 0 ? -1 : 1));
			}
			switch (this.effectKind) {
				case 0:
					result = makeArcPoints(count, x, y, 16, 16, 12);
					break;
				case -7:
				case -1:
					result = makeArcPoints(count, x, y, 10, 10, 4);
					break;
				case -4:
				case -2:
					result = makeArcPoints(count, x, y, 10, 12, 0);
					break;
				case -3:
					result = makeArcPoints(count, x, y, 12, 16, 4);
					break;
			}
		}
		return result;
	}
	
	/**
	 * Lays out two or three points in a fixed arc. Two points sit spanA to each side on the same
	 * y; otherwise the outer points sit spanB to each side and spanC lower while the middle one
	 * sits spanC higher, so kind 0 at (100, 50) gives (84, 62), (100, 38) and (116, 62).
	 */
	private static short[][] makeArcPoints(byte count, int x, int y, int spanA, int spanB, int spanC) {
		short[][] result = new short[count][2];
		if (count == 2) {
			result[0][0] = (short) (x - spanA);
			result[0][1] = (short) y;
			result[1][0] = (short) (x + spanA);
			result[1][1] = (short) y;
		} else {
			result[0][0] = (short) (x - spanB);
			result[0][1] = (short) (y + spanC);
			result[1][0] = (short) x;
			result[1][1] = (short) (y - spanC);
			result[2][0] = (short) (x + spanB);
			result[2][1] = (short) (y + spanC);
		}
		return result;
	}
	
	/**
	 * Replaces any current particle set with a new one of perPoint particles around every anchor
	 * point, offset by (dx, dy). perPoint is scale × 25 / 2, so scale 2 gives 25. Type 4 doubles
	 * this to 50, type 5 uses screenHeight / 10, and types 6 and 8 halve it to 12. Resetting frame
	 * and setting animating here makes the set live for the following frames.
	 */
	private void spawnParticles(short dx, short dy, byte type, int dir, int scale) {
		byte perPoint = (byte) (scale * 25 / 2);
		if (type == 4) {
			perPoint = (byte) (perPoint << 1);
		} else if (type == 5) {
			perPoint = (byte) (MainGameCanvas.screenHeight / 10);
		} else if (type == 6 || type == 8) {
			perPoint = (byte) (perPoint / 2);
		}
		this.particleType = type;
		this.xs = new short[this.points.length][perPoint];
		this.ys = new short[this.points.length][perPoint];
		this.lifetimes = new byte[this.points.length][perPoint];
		this.angles = new short[this.points.length][perPoint];
		for (byte k = 0; k < this.points.length; k++) {
			for (byte j = 0; j < perPoint; j++) {
				switch (type) {
					case 0:
						// Type 0 splits each point's particles: the first half start 5 to 15 left
						// with headings 280 to 330, the rest start 5 to 15 right with headings 210
						// to 260, all up to 25 above the point.
						if (j < perPoint / 2) {
							this.xs[k][j] = (short) (this.points[k][0] + dx + MainGameCanvas.randomBetween(-15, -5));
							this.angles[k][j] = (short) MainGameCanvas.randomBetween(280, 330);
						} else {
							this.xs[k][j] = (short) (this.points[k][0] + dx + MainGameCanvas.randomBetween(5, 15));
							this.angles[k][j] = (short) MainGameCanvas.randomBetween(210, 260);
						}
						this.ys[k][j] = (short) (this.points[k][1] + dy + MainGameCanvas.randomBetween(-25, 0));
						this.lifetimes[k][j] = (byte) (4 + MainGameCanvas.randomBetween(0, 12));
						break;
					case 1: {
						int base = 0;
						// Any dir value other than 0 to 3 leaves the base heading at 0.
						switch (dir) {
							case 0:
								base = 270;
								break;
							case 1:
								base = 360;
								break;
							case 2:
								base = 90;
								break;
							case 3:
								base = 180;
								break;
						}
						int angle = MainGameCanvas.randomBetween(base - 20, base + 20);
						this.angles[k][j] = (short) angle;
						// With spread on, every point's particles start near point 0, within 10 to
						// the right and 6 below, instead of at their own point.
						this.xs[k][j] = this.spread ? (short) (this.points[0][0] + MainGameCanvas.randomBetween(0, 10) + dx) : (short) (this.points[k][0] + dx);
						this.ys[k][j] = this.spread ? (short) (this.points[0][1] + MainGameCanvas.randomBetween(0, 6) + dy) : (short) (this.points[k][1] + dy);
						// Particles heading within 12 degrees of the base get a minimum lifetime
						// of 5 instead of 4, so the core of the jet carries a little further.
						if (Math.abs(base - angle) < 12) {
							this.lifetimes[k][j] = (byte) MainGameCanvas.randomBetween(5, 16);
							break;
						}
						this.lifetimes[k][j] = (byte) MainGameCanvas.randomBetween(4, 16);
						break;
					}
					case 2:
						this.xs[k][j] = (short) (this.points[k][0] + dx);
						this.angles[k][j] = (short) MainGameCanvas.randomBetween(0, 360);
						this.ys[k][j] = (short) (this.points[k][1] + dy - 10);
						this.lifetimes[k][j] = (byte) (4 + MainGameCanvas.randomBetween(0, 12));
						break;
					case 3:
						this.xs[k][j] = (short) (this.points[k][0] + dx);
						// Type 3 headings depend on the effect's direction field rather than the
						// dir argument.
						if (this.direction == 2) {
							this.angles[k][j] = (short) MainGameCanvas.randomBetween(20, 160);
						} else if (this.direction == 0) {
							this.angles[k][j] = (short) MainGameCanvas.randomBetween(200, 340);
						} else if (this.direction == 3) {
							this.angles[k][j] = (short) MainGameCanvas.randomBetween(120, 250);
						} else {
							this.angles[k][j] = (short) MainGameCanvas.randomBetween(-70, 70);
						}
						this.ys[k][j] = (short) (this.points[k][1] + dy - 10 + MainGameCanvas.randomBetween(-5, 5));
						this.lifetimes[k][j] = (byte) (4 + MainGameCanvas.randomBetween(0, 12));
						break;
					case 4: {
						this.lifetimes[k][j] = (byte) (4 + MainGameCanvas.randomBetween(0, 12));
						// Type 4 starts each particle 50 to 80 pixels out at a random heading and
						// points it back by adding 180 degrees, so the particles converge on the
						// anchor. The cos and sin results are divided by 256 here and in
						// updateParticles.
						short ang = (short) MainGameCanvas.randomBetween(0, 360);
						short len = (short) MainGameCanvas.randomBetween(50, 80);
						this.xs[k][j] = (short) (this.points[k][0] + dx + len * MainGameCanvas.cos(ang) / 256);
						this.ys[k][j] = (short) (this.points[k][1] + dy + len * MainGameCanvas.sin(ang) / 256);
						this.angles[k][j] = (short) (ang + 180);
						break;
					}
					case 6:
						this.xs[k][j] = (short) (this.points[k][0] + dx + MainGameCanvas.randomBetween(-15, 15));
						// Type 6 particles all share heading 270 and type 8 heading 90, so each
						// set moves in a single direction with short lifetimes of 3 to 7.
						this.angles[k][j] = 270;
						this.ys[k][j] = (short) (this.points[k][1] + dy + MainGameCanvas.randomBetween(-8, 0));
						this.lifetimes[k][j] = (byte) MainGameCanvas.randomBetween(3, 7);
						break;
					case 7:
						this.xs[k][j] = (short) (this.points[k][0] + dx);
						this.angles[k][j] = (short) MainGameCanvas.randomBetween(0, 360);
						this.ys[k][j] = (short) (this.points[k][1] + dy - 10);
						// Type 7 lives 20 to 30, but updateParticles subtracts 3 per frame and
						// only moves it by half its lifetime.
						this.lifetimes[k][j] = (byte) (20 + MainGameCanvas.randomBetween(0, 10));
						break;
					case 8:
						this.xs[k][j] = (short) (this.points[k][0] + dx + MainGameCanvas.randomBetween(-15, 15));
						this.angles[k][j] = 90;
						this.ys[k][j] = (short) (this.points[k][1] + dy + MainGameCanvas.randomBetween(0, 8));
						this.lifetimes[k][j] = (byte) MainGameCanvas.randomBetween(3, 7);
						break;
				}
			}
		}
		this.frame = 0;
		this.animating = true;
	}
	
	/**
	 * Draws and moves the particles of one anchor point. It returns true when no particle set is
	 * alive, and false otherwise, including on the call that ends the set. Because animating is
	 * shared, once the first point's call ends the set the remaining points return true in the
	 * same frame.
	 */
	private boolean updateParticles(byte index) {
		if (!this.animating) {
			return true;
		}
		for (byte k = 0; k < this.xs[index].length; k++) {
			switch (this.particleType) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4: {
					// With spread on, point k's particles stay hidden and frozen until tick
					// exceeds k.
					if (this.spread && this.tick <= index) {
						break;
					}
					if (this.lifetimes[index][k] > 0) {
						// Drawn size is half the lifetime, at least 1, or half the lifetime plus
						// 2, at least 2, when spread is on.
						short size = (short) Math.max(this.spread ? 2 : 1, this.spread ? this.lifetimes[index][k] / 2 + 2 : this.lifetimes[index][k] / 2);
						if (this.spread) {
							for (int n = 0; n < this.level; n++) {
								this.drawRings(this.xs[index][k] - this.host.playerData.cameraX + n * 10 - 10 * (n - 1), this.ys[index][k] - this.host.playerData.cameraY, size, size - 2, size - 4);
							}
						} else {
							this.drawRings(this.xs[index][k] - this.host.playerData.cameraX, this.ys[index][k] - this.host.playerData.cameraY, size, size - 2, size - 4);
						}
						// Each step moves a particle by its current lifetime and then lowers that
						// lifetime by 2. A lifetime of 10 moves 10, 8, 6, 4 and 2 pixels and
						// shrinks in size from 5 to 1, and the longest lifetime of 16 reaches 0
						// after eight steps, which matches the cut-off at frame 8.
						this.xs[index][k] = (short) (this.xs[index][k] + this.lifetimes[index][k] * MainGameCanvas.cos(this.angles[index][k]) / 256);
						this.ys[index][k] = (short) (this.ys[index][k] + this.lifetimes[index][k] * MainGameCanvas.sin(this.angles[index][k]) / 256);
						this.lifetimes[index][k] = (byte) (this.lifetimes[index][k] - 2);
						if (this.lifetimes[index][k] < 0) {
							this.lifetimes[index][k] = 0;
						}
					}
					// The set ends on the last particle once frame reaches 8, whatever lifetimes
					// are left.
					if (this.frame >= 8 && k == this.xs[index].length - 1) {
						this.animating = false;
					}
					break;
				}
				case 5: {
					this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
					int size;
					// Type 5 draws flat ellipses, 20 wide while lifetime is over 25 and 10 wide
					// otherwise, moves them without slowing, and ends the set after frame 40.
					if (this.lifetimes[index][k] > 25) {
						size = 20;
					} else {
						size = 10;
					}
					this.host.graphics.fillArc(this.xs[index][k] - this.host.playerData.cameraX, this.ys[index][k] - this.host.playerData.cameraY, size, size / 3, 0, 360);
					this.xs[index][k] = (short) (this.xs[index][k] + this.lifetimes[index][k] * MainGameCanvas.cos(this.angles[index][k]) / 256);
					this.ys[index][k] = (short) (this.ys[index][k] + this.lifetimes[index][k] * MainGameCanvas.sin(this.angles[index][k]) / 256);
					if (this.frame > 40) {
						this.animating = false;
					}
					break;
				}
				case 6:
				case 8: {
					if (this.lifetimes[index][k] > 0) {
						int x1;
						int y1;
						int x2;
						int y2;
						int x3;
						int y3;
						int x4;
						int y4;
						if (this.lifetimes[index][k] >= 2) {
							if (this.lifetimes[index][k] > 3) {
								this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							} else {
								this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
							}
							// The sparkle cross alternates each frame between an upright and a
							// diagonal shape, offset by particle index so neighbouring particles
							// differ; it is drawn only while lifetime is at least 2.
							if ((this.frame + k) % 2 == 0) {
								y1 = this.ys[index][k] - 2;
								x1 = this.xs[index][k];
								x2 = this.xs[index][k];
								y2 = this.ys[index][k] + 3;
								x3 = this.xs[index][k] - 2;
								y3 = this.ys[index][k];
								x4 = this.xs[index][k] + 3;
								y4 = this.ys[index][k];
							} else {
								x1 = this.xs[index][k] - 2;
								y1 = this.ys[index][k] - 2;
								x2 = this.xs[index][k] + 3;
								y2 = this.ys[index][k] + 3;
								x3 = this.xs[index][k] + 2;
								y3 = this.ys[index][k] - 2;
								x4 = this.xs[index][k] - 3;
								y4 = this.ys[index][k] + 3;
							}
							this.host.graphics.drawLine(x1 - this.host.playerData.cameraX, y1 - this.host.playerData.cameraY, x2 - this.host.playerData.cameraX, y2 - this.host.playerData.cameraY);
							this.host.graphics.drawLine(x3 - this.host.playerData.cameraX, y3 - this.host.playerData.cameraY, x4 - this.host.playerData.cameraX, y4 - this.host.playerData.cameraY);
						}
						this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
						int size = 4;
						// The centre dot shrinks from 4 pixels to 3 once lifetime drops below 4,
						// and to 2 below 2.
						if (this.lifetimes[index][k] < 2) {
							size = 2;
						} else if (this.lifetimes[index][k] < 4) {
							size = 3;
						}
						this.host.graphics.fillArc(this.xs[index][k] - size / 2 - this.host.playerData.cameraX, this.ys[index][k] - size / 2 - this.host.playerData.cameraY, size, size, 0, 360);
						this.xs[index][k] = (short) (this.xs[index][k] + this.lifetimes[index][k] * MainGameCanvas.cos(this.angles[index][k]) / 256);
						this.ys[index][k] = (short) (this.ys[index][k] + this.lifetimes[index][k] * MainGameCanvas.sin(this.angles[index][k]) / 256);
						// Lifetime only drops on even frames, so these particles move at a
						// constant speed for two frames at a time.
						if (this.frame % 2 == 0) {
							this.lifetimes[index][k]--;
						}
						if (this.lifetimes[index][k] < 0) {
							this.lifetimes[index][k] = 0;
						}
					}
					if (this.frame >= 8 && k == this.xs[index].length - 1) {
						this.animating = false;
					}
					break;
				}
				case 7: {
					if (this.lifetimes[index][k] > 0) {
						short size = (short) Math.max(1, this.lifetimes[index][k] / 2);
						this.drawRings(this.xs[index][k] - this.host.playerData.cameraX, this.ys[index][k] - this.host.playerData.cameraY, size, size - 2, size - 4);
						// Type 7 moves by half its lifetime per step and loses 3 lifetime per
						// frame.
						this.xs[index][k] = (short) (this.xs[index][k] + this.lifetimes[index][k] / 2 * MainGameCanvas.cos(this.angles[index][k]) / 256);
						this.ys[index][k] = (short) (this.ys[index][k] + this.lifetimes[index][k] / 2 * MainGameCanvas.sin(this.angles[index][k]) / 256);
						this.lifetimes[index][k] = (byte) (this.lifetimes[index][k] - 3);
						if (this.lifetimes[index][k] < 0) {
							this.lifetimes[index][k] = 0;
						}
					}
					if (this.frame >= 8 && k == this.xs[index].length - 1) {
						this.animating = false;
					}
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null when no effect is running; otherwise each row is x, y, width and height
	 * relative to the origin. Rows stay all zero except on the step where stepTicks equals the
	 * effect's hit frame. For direction 1 with the point at the origin, target (10, -20) and span
	 * (40, 30), the row is 10, -20, 40, 30; direction 3 mirrors it to -50, -20, 40, 30, and
	 * directions 0 and 2 swap width and height.
	 */
	public final short[][] getScreenPoints() {
		short[][] screen = null;
		if (this.busy) {
			screen = new short[this.points.length][4];
			for (byte k = 0; k < this.points.length; k++) {
				short sx = (short) (this.points[k][0] - this.originX);
				short sy = (short) (this.points[k][1] - this.originY);
				if (this.stepTicks == Fighter.getHitFrame(this.effectId)) {
					short tx = (short) Fighter.getTargetX(this.effectId);
					short ty = (short) Fighter.getTargetY(this.effectId);
					short sw = (short) Fighter.getSpanX(this.effectId);
					short sh = (short) Fighter.getSpanY(this.effectId);
					// A span of 120 or more is widened to the screen height.
					if (sw >= 120) {
						sw = MainGameCanvas.screenHeight;
					}
					if (sh >= 120) {
						sh = MainGameCanvas.screenHeight;
					}
					// A target x of -120 or less replaces the point offset with the camera edge.
					// The box starts at the camera's left edge for directions 1 and 3 and at its
					// top edge for direction 0, while direction 2 uses the top edge with the -20
					// applied below.
					if (tx <= -120) {
						if (this.direction % 2 == 0) {
							if (this.direction == 0) {
								sy = sw;
								tx = (short) (this.originY - this.host.playerData.cameraY);
							} else {
								sy = 0;
								tx = (short) (this.host.playerData.cameraY - this.originY);
							}
						} else {
							if (this.direction == 3) {
								sx = sw;
								tx = (short) (this.originX - this.host.playerData.cameraX);
							} else {
								sx = 0;
								tx = (short) (this.host.playerData.cameraX - this.originX);
							}
						}
					}
					// A target y of -120 or less pins the other axis: to the camera's left edge
					// for directions 0 and 2, and to its top edge for directions 1 and 3.
					if (ty <= -120) {
						if (this.direction % 2 == 0) {
							sx = 0;
							ty = (short) (this.host.playerData.cameraX - this.originX);
						} else {
							sy = 0;
							ty = (short) (this.host.playerData.cameraY - this.originY);
						}
					}
					switch (this.direction) {
						case 0:
							screen[k][0] = (short) (sx + ty);
							screen[k][1] = (short) (sy - tx - sw);
							screen[k][2] = sh;
							screen[k][3] = sw;
							break;
						case 1:
							screen[k][0] = (short) (sx + tx);
							screen[k][1] = (short) (sy + ty);
							screen[k][2] = sw;
							screen[k][3] = sh;
							break;
						case 2:
							screen[k][0] = (short) (sx + ty);
							screen[k][1] = (short) (sy + tx - 20);
							screen[k][2] = sh;
							screen[k][3] = sw;
							break;
						case 3:
							screen[k][0] = (short) (sx - tx - sw);
							screen[k][1] = (short) (sy + ty);
							screen[k][2] = sw;
							screen[k][3] = sh;
							break;
					}
				}
			}
		}
		return screen;
	}
	
	/**
	 * Three concentric filled circles of the given diameters in palette columns 0, 1 and 3, drawn
	 * largest first so each smaller one lies on top.
	 */
	private void drawRings(int x, int y, int size1, int size2, int size3) {
		this.drawLayeredCircles(x, y, size1, size2, size3, PALETTES[this.colorIndex][0], PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][3]);
	}
	
	private void drawLayeredCircles(int x, int y, int size1, int size2, int size3, int color1, int color2, int color3) {
		this.host.graphics.setColor(color1);
		this.host.graphics.fillArc(x - size1 / 2, y - size1 / 2, size1, size1, 0, 360);
		this.host.graphics.setColor(color2);
		this.host.graphics.fillArc(x - size2 / 2, y - size2 / 2, size2, size2, 0, 360);
		this.host.graphics.setColor(color3);
		this.host.graphics.fillArc(x - size3 / 2, y - size3 / 2, size3, size3, 0, 360);
	}
	
	/**
	 * Draws one frame of the running effect and returns true once it is over, or when no points
	 * exist. A point counts as done only when its kind reports finished and no particle set is
	 * alive. tick and stepTicks advance only when some point is still unfinished, so the frame
	 * that returns true leaves them unchanged.
	 */
	public final boolean render(short ox, short oy, boolean isBoss, boolean isLocalPlayer) {
		// skill sprites are drawn always (0), only for the local player (1) or never (2)
		boolean showSkill = false;
		if (OptionsMenu.skillEffect == 0) {
			showSkill = true;
		} else if (OptionsMenu.skillEffect == 2) {
			showSkill = false;
		} else if (OptionsMenu.skillEffect == 1 && isLocalPlayer) {
			showSkill = true;
		}
		if (this.followOrigin) {
			this.originX = ox;
			this.originY = oy;
			// The rebuild uses the point count from Fighter.getPointCount and re-rolls any random
			// scatter every frame, replacing the positions set up in start().
			this.points = this.buildPoints(this.originX, this.originY, Fighter.getPointCount(this.effectId));
		}
		if (this.points == null) {
			return true;
		}
		boolean[] done_set = new boolean[this.points.length];
		for (byte k = 0; k < this.points.length; k++) {
			short sx = (short) (this.points[k][0] - this.host.playerData.cameraX);
			short sy = (short) (this.points[k][1] - this.host.playerData.cameraY);
			// Direction 3 shifts drawing 5 pixels left; kinds 14 and 15 use the world point
			// instead and ignore this shift.
			short px = (short) (sx - (this.direction == 3 ? 5 : 0));
			short py = sy;
			boolean finished = false;
			switch (this.effectKind) {
				case 1: {
					short ry = (short) (sy - 12);
					// Ticks 0 to 3 stack 0 to 3 rings, and ticks 4 to 7 show 4, 3, 2 and 1 rings
					// while the stack rises 10 pixels per tick; tick 5, for example, shows 3 rings
					// lifted 10. Only level 3 draws them, and the kind finishes at tick 8.
					if (this.tick < 8) {
						int shown = this.tick;
						if (this.tick > 3) {
							shown = 4 - this.tick % 4;
							ry = (short) (ry - (this.tick % 4 * 10));
						}
						if (this.level == 3) {
							for (int idx = 0; idx < shown; idx++) {
								// idx % 2 * 3 alternates palette columns 0 and 3 between stacked
								// rings.
								this.host.graphics.setColor(PALETTES[this.colorIndex][idx % 2 * 3]);
								this.host.graphics.drawArc(px - 17, ry - 7 - idx * 10, 34, 14, 0, 360);
							}
						}
						break;
					}
					finished = true;
					break;
				}
				case 2:
					finished = drawBurst(px, (short) (sy - 50), this.level == 1 ? 1 : 2);
					break;
				case 3: {
					short ry = py;
					switch (this.tick) {
						case 0:
							// The burst grows as filled discs for ticks 0 to 2, becomes outlines
							// for ticks 3 to 5, and finishes at tick 6.
							this.fillEllipse(px, ry, 5, 5, PALETTES[this.colorIndex][2]);
							break;
						case 1:
							this.fillEllipse(px, ry, 9, 9, PALETTES[this.colorIndex][1]);
							this.fillEllipse(px, ry, 5, 5, PALETTES[this.colorIndex][2]);
							break;
						case 2:
							this.fillEllipse(px, ry, 16, 16, PALETTES[this.colorIndex][0]);
							this.fillEllipse(px, ry, 9, 9, PALETTES[this.colorIndex][1]);
							this.fillEllipse(px, ry, 5, 5, PALETTES[this.colorIndex][2]);
							break;
						case 3:
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							this.drawArcOutline(px, ry, 20, 20, 0, 360, false);
							break;
						case 4:
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							this.drawArcOutline(px, ry, 20, 20, 0, 360, false);
							this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							this.drawArcOutline(px, ry, 24, 24, 0, 360, false);
							break;
						case 5:
							this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							this.drawArcOutline(px, ry, 24, 24, 0, 360, false);
							break;
						default:
							finished = true;
							break;
					}
					break;
				}
				case 4: {
					short ry = (short) (sy - 8);
					// Ticks 2 to 4 draw shrinking rings with diameters (6 - tick) × 10, 7 and 5,
					// so tick 2 gives 40, 28 and 20.
					if (this.tick > 1 && this.tick < 5) {
						this.drawRings(px, (short) (ry - 12), (6 - this.tick) * 10, (6 - this.tick) * 7, (6 - this.tick) * 5);
					}
					if (this.tick > 0 && this.tick < 4) {
						// Ticks 1 to 3 draw three nested columns from the top of the screen whose
						// widths shrink each tick; the outer width is 10 - tick - tick / 3, giving
						// 9, 8 and 6.
						int r1 = 10 - this.tick - this.tick / 3;
						this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
						this.drawBar(px, (short) (ry - 10), r1);
						int r2 = 6 - this.tick - this.tick / 3;
						this.host.graphics.setColor(PALETTES[this.colorIndex][this.tick == 1 ? 1 : 2]);
						this.drawBar(px, (short) (ry - 5), r2);
						int r3 = 4 - this.tick - this.tick / 3;
						this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
						this.drawBar(px, ry, r3);
						this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
						// Above level 1, five small open arcs are spaced 20 pixels apart from 120
						// above the anchor and drift down one pixel per tick.
						if (this.level > 1) {
							for (int i = 0; i < 5; i++) {
								this.drawArcOutline(px, ry - 120 + i * 20 + this.tick, 10, 4, 75, -330, true);
							}
						}
					}
					if (this.tick > 3 && this.tick < 6) {
						this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
						this.drawBar(px, ry, 2);
					}
					if (this.tick <= 5) {
						break;
					}
					finished = true;
					break;
				}
				case 5: {
					// Undoes the 15-pixel shift that start() applied to the points for directions
					// 0 and 2.
					short bx = (short) (px - (this.direction % 2 == 0 ? 15 : 0));
					if (this.level > 1 && this.tick == 4) {
						this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
					}
					// Level sets the pillar count: one, two at ±8, or three at -15, 0 and +15. All
					// pillars share tick, so the last one's result decides when the kind finishes.
					if (this.level == 1) {
						finished = drawPillar(bx, py);
						break;
					}
					if (this.level == 2) {
						this.drawPillar(bx - 8, py);
						finished = this.drawPillar(bx + 8, py);
						break;
					}
					if (this.level != 3) {
						break;
					}
					this.drawPillar(bx - 15, py);
					this.drawPillar(bx + 15, py);
					finished = this.drawPillar(bx, py);
					break;
				}
				case 6: {
					short ry = (short) (sy + 20);
					switch (this.tick) {
						case 0:
						case 1: {
							this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
							// Ticks 0 and 1 grow a three-layer orb raised by the fighter height,
							// tick 2 shows it at full size, ticks 3 and 4 shrink it (outer
							// diameter 20 / (tick - 2), that is 20 then 10), tick 5 leaves a
							// 4-pixel dot, and tick 6 finishes.
							int r1 = 10 + 20 * this.tick;
							this.host.graphics.fillArc(px - r1 / 2, ry - Fighter.fighterHeight - r1 / 2, r1, r1, 0, 360);
							this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							int r2 = 8 + 16 * this.tick;
							this.host.graphics.fillArc(px - r2 / 2, ry - Fighter.fighterHeight - r2 / 2, r2, r2, 0, 360);
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							int r3 = 4 + 14 * this.tick;
							this.host.graphics.fillArc(px - r3 / 2, ry - Fighter.fighterHeight - r3 / 2, r3, r3, 0, 360);
							break;
						}
						case 2:
							this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
							this.host.graphics.fillArc(px - 25, ry - Fighter.fighterHeight - 25, 50, 50, 0, 360);
							this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							this.host.graphics.fillArc(px - 20, ry - Fighter.fighterHeight - 20, 40, 40, 0, 360);
							this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
							this.host.graphics.fillArc(px - 15, ry - Fighter.fighterHeight - 15, 30, 30, 0, 360);
							break;
						case 3:
						case 4: {
							this.host.graphics.setColor(PALETTES[this.colorIndex][this.tick - 2]);
							int r1 = 20 / (this.tick - 2);
							this.host.graphics.fillArc(px - r1 / 2, ry - Fighter.fighterHeight - r1 / 2, r1, r1, 0, 360);
							this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
							int r2 = 14 - 8 * (this.tick - 3);
							this.host.graphics.fillArc(px - r2 / 2, ry - Fighter.fighterHeight - r2 / 2, r2, r2, 0, 360);
							break;
						}
						case 5:
							this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
							this.host.graphics.fillArc(px - 2, ry - Fighter.fighterHeight - 2, 4, 4, 0, 360);
							break;
						default:
							finished = true;
							break;
					}
					break;
				}
				case 7: {
					short ry = sy;
					int top = sy - this.tick;
					switch (this.tick) {
						case 0:
							if (this.level > 2) {
								this.fillEllipse(px, ry, 18, 6, PALETTES[this.colorIndex][3]);
							}
							break;
						case 1:
							if (this.level > 2) {
								this.fillEllipse(px, ry, 24, 10, PALETTES[this.colorIndex][2]);
							}
							break;
						case 2:
							if (this.level > 2) {
								this.fillEllipse(px, ry, 30, 12, PALETTES[this.colorIndex][1]);
							}
							break;
						case 3:
							// Only the animator stored as the player's own animator shakes the
							// screen.
							if (this == this.host.playerData.playerAnimator) {
								this.host.mainScreen.startShake(6);
							}
							this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
							this.drawArcOutline(px, ry, 26, 6, 0, 360, false);
							this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							this.drawArcOutline(px, ry, 32, 9, 0, 360, false);
							break;
						case 4:
							this.host.graphics.setColor(PALETTES[this.colorIndex][1]);
							this.drawArcOutline(px, ry, 30, 8, 0, 360, false);
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							this.drawArcOutline(px, ry, 36, 11, 0, 360, false);
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							for (int idx = 0; idx < 4; idx++) {
								int dx = MainGameCanvas.randomBetween(-20, 20);
								int dy = MainGameCanvas.randomBetween(-60, -20);
								this.host.graphics.drawLine(px + dx, top + dy, px + dx, top + dy + MainGameCanvas.randomBetween(10, 20));
							}
							break;
						// Case 5 has no break, so tick 5 also draws the streaks of ticks 6 and 7
						// and may respawn particles; each respawn restarts the particle set.
						case 5:
							this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
							this.drawArcOutline(px, ry, 35, 13, 0, 360, false);
						case 6:
						case 7:
							if (this.level > 1) {
								this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
							}
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							for (int idx = 0; idx < 4; idx++) {
								int dx = MainGameCanvas.randomBetween(-20, 20);
								int dy = MainGameCanvas.randomBetween(-60, -20);
								this.host.graphics.drawLine(px + dx, top + dy, px + dx, top + dy + MainGameCanvas.randomBetween(10, 20));
							}
							break;
						default:
							finished = true;
							break;
					}
					break;
				}
				case 9: {
					// Kind 9 finishes at tick 11. Particles respawn at ticks 0 and 6, and only
					// point 0 draws the four cycling rings; with j = 0 the ring is 42 wide and 13
					// high.
					if (this.tick > 10) {
						finished = true;
						break;
					}
					if (this.tick % 6 == 0) {
						this.spawnParticles((short) 0, (short) 0, (byte) 1, 0, 2);
					}
					if (k == 0) {
						for (byte j = 0; j < 4; j = (byte) (j + 1)) {
							this.host.graphics.setColor(PALETTES[this.colorIndex][(j + this.tick) % 4]);
							this.host.graphics.drawArc(px - (64 - j * j) / 3, sy - (20 - j * j) / 3 - (((j + this.tick) % 4) << 1), (64 - j * j << 1) / 3, (20 - j * j << 1) / 3, 0, 360);
						}
					}
					this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
					this.host.graphics.fillArc(px - 6, sy - 3, 12, 6, 0, 360);
					this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
					this.host.graphics.fillArc(px - 4, sy - 2, 8, 4, 0, 360);
					// Each segment is drawn three times, one pixel apart, with palette column 3 in
					// the middle line; waveY already holds screen y, so only x is offset by px.
					for (byte j = 1; j < this.waveX[k].length; j = (byte) (j + 1)) {
						for (byte m = 0; m < 3; m = (byte) (m + 1)) {
							if (m == 1) {
								this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
							} else {
								this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
							}
							this.host.graphics.drawLine(px + this.waveX[k][j - 1] + m, this.waveY[k][j - 1], px + this.waveX[k][j] + m, this.waveY[k][j]);
						}
					}
					// The line is rebuilt after drawing, so it flickers to a new shape every
					// frame.
					this.updateWaves(k);
					break;
				}
				case 10:
					finished = drawShards((short) (px - 10), (short) (sy - 95));
					break;
				case 11:
					finished = this.drawLeaves(px, (short) (sy - 45));
					break;
				case 12: {
					// Ticks 0 to 3 move rings inward from 80 pixels out by 20 per tick while they
					// grow. Level 1 draws the top ring and the two lower diagonals, level 2 the
					// four diagonals, and level 3 all eight directions. Ticks 4 to 6 shrink a
					// central ring, and tick 7 finishes.
					short ry = (short) (sy - (this.direction % 2 == 0 ? 20 : 19));
					switch (this.tick) {
						case 0:
						case 1:
						case 2:
						case 3:
							if (this.level != 2) {
								this.drawRings(px, ry + this.tick * 20 - 80, this.tick << 2, this.tick << 1, this.tick);
							}
							if (this.level == 3) {
								this.drawRings(px, ry - this.tick * 20 + 80, this.tick << 2, this.tick << 1, this.tick);
								this.drawRings(px - this.tick * 20 + 80, ry, this.tick << 2, this.tick << 1, this.tick);
								this.drawRings(px + this.tick * 20 - 80, ry, this.tick << 2, this.tick << 1, this.tick);
							}
							if (this.level != 1) {
								this.drawRings(px - this.tick * 20 + 80, ry + this.tick * 20 - 80, this.tick << 2, this.tick << 1, this.tick);
								this.drawRings(px + this.tick * 20 - 80, ry + this.tick * 20 - 80, this.tick << 2, this.tick << 1, this.tick);
							}
							this.drawRings(px - this.tick * 20 + 80, ry - this.tick * 20 + 80, this.tick << 2, this.tick << 1, this.tick);
							this.drawRings(px + this.tick * 20 - 80, ry - this.tick * 20 + 80, this.tick << 2, this.tick << 1, this.tick);
							if (this.tick == 2) {
								this.spawnParticles((short) 0, (short) -10, (byte) 2, this.direction, 2);
							}
							break;
						case 4:
						case 5:
						case 6:
							this.drawRings(px, ry, (8 - this.tick) * 10, (8 - this.tick) * 7, (8 - this.tick) * 5);
							break;
						default:
							finished = true;
							break;
					}
					break;
				}
				case 13: {
					short ry = (short) (sy - 20);
					// Circles orbit while tick / 2 is below 6, that is up to tick 11. The radius
					// shrinks by 1 every two ticks, and level 3 adds 1. Level 1 draws 2 rings 6
					// offsets apart and other levels draw 3 rings 4 apart, each with three layers
					// trailing one step behind. Level 1 at tick 0 puts the lead circle at offset
					// 2, that is (-3, 4) × 5 = (-15, 20).
					if (this.tick / 2 < 6) {
						int radius = 5 - this.tick / 2 + this.level / 3;
						int ringCount = this.level == 1 ? 2 : 3;
						for (int ringIdx = 0; ringIdx < ringCount; ringIdx++) {
							for (int layer = 0; layer < 3; layer++) {
								this.drawLayeredCircles(px + directionOffsets[(this.tick + 2 - layer + ringIdx * (12 / ringCount)) % 12][0] * radius, ry + directionOffsets[(this.tick + 2 - layer + ringIdx * (12 / ringCount)) % 12][1] * radius, 10 - layer * 3 + (this.level / 3 << 1), 8 - layer * 2 + this.level / 3, 4 - layer + this.level / 3, PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][2], PALETTES[this.colorIndex][3]);
							}
						}
					}
					if (this.tick == 11) {
						this.spawnParticles((short) 0, (short) -16, (byte) 6, 0, 2);
					}
					// Particles spawn at tick 11, and the kind finishes at tick 14, once the
					// particle set has also ended.
					if (this.tick <= 13) {
						break;
					}
					finished = true;
					break;
				}
				case 14:
					if (this.tick == 1 && this == this.host.playerData.playerAnimator) {
						this.host.mainScreen.startShake(6);
					}
					// The flash is drawn at the world point, since drawFlash subtracts the camera
					// itself.
					finished = drawFlash(this.points[k][0], this.points[k][1], true);
					break;
				case 15:
					if (this.tick == 1 && this == this.host.playerData.playerAnimator) {
						this.host.mainScreen.startShake(6);
					}
					finished = drawFlash(this.points[k][0], this.points[k][1], false);
					break;
				case 16:
					finished = drawSwirl((short) (px + 15), py);
					break;
				case 17:
					finished = this.drawBeams(px, (short) (py - 10));
					break;
				case 18: {
					short ry = (short) (sy - 12);
					// Kind 18 spends tick 0 spawning 37 type 6 particles, then draws the same
					// rising ring stack as kind 1 for every level and finishes at tick 8.
					if (this.tick == 0) {
						this.spawnParticles((short) 0, (short) 0, (byte) 6, 0, 6);
						break;
					}
					if (this.tick < 8) {
						int shown = this.tick;
						if (this.tick > 3) {
							shown = 4 - this.tick % 4;
							ry = (short) (ry - (this.tick % 4 * 10));
						}
						for (int idx = 0; idx < shown; idx++) {
							this.host.graphics.setColor(PALETTES[this.colorIndex][idx % 2 * 3]);
							this.host.graphics.drawArc(px - 17, ry - 7 - idx * 10, 34, 14, 0, 360);
						}
						break;
					}
					finished = true;
					break;
				}
				case 19:
					finished = drawDrops(px, (short) (py - 95));
					break;
				case 20:
					finished = this.drawTrail(px, py);
					break;
				case 21:
					finished = this.drawRipples(px, py - 5);
					break;
				case 22:
					// Ticks 0 to 2 grow discs around point 0 only. Ticks 3 to 5 draw every point's
					// jagged line with an extra highlight line and re-roll it, tick 6 draws a
					// straight three-pixel beam from y 30 down to the point and restarts
					// particles, and the kind finishes from tick 7.
					switch (this.tick) {
						case 0:
							if (k == 0) {
								this.drawDisc(px, py, 26, 32, 4, PALETTES[this.colorIndex][0]);
							}
							break;
						case 1:
							if (k == 0) {
								this.drawDisc(px, py, 40, 40, 4, PALETTES[this.colorIndex][0]);
								this.drawDisc(px, py, 36, 32, 3, PALETTES[this.colorIndex][2]);
								this.drawDisc(px, py, 30, 28, 3, PALETTES[this.colorIndex][3]);
							}
							break;
						case 2:
							if (k == 0) {
								this.drawDisc(px, py, 50, 50, 4, PALETTES[this.colorIndex][0]);
								this.drawDisc(px, py, 46, 42, 3, PALETTES[this.colorIndex][2]);
								this.drawDisc(px, py, 40, 38, 3, PALETTES[this.colorIndex][3]);
							}
							break;
						case 3:
						case 4:
						case 5:
							for (byte j = 1; j < this.waveX[k].length; j = (byte) (j + 1)) {
								for (byte m = 0; m < 3; m = (byte) (m + 1)) {
									if (m == 1) {
										this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
									} else {
										this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
									}
									this.host.graphics.drawLine(px + this.waveX[k][j - 1] + m, this.waveY[k][j - 1], px + this.waveX[k][j] + m, this.waveY[k][j]);
									if (m != 1) {
										this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
										this.host.graphics.drawLine(px + this.waveX[k][j - 1] + m + 1, this.waveY[k][j - 1], px + this.waveX[k][j] + m + 1, this.waveY[k][j]);
									}
								}
							}
							this.updateWaves(k);
							break;
						case 6:
							if (k == 0) {
								this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
							}
							this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
							this.host.graphics.drawLine(px + this.waveX[k][1], 30, px + this.waveX[k][1], py);
							this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
							this.host.graphics.drawLine(px + this.waveX[k][1] + 1, 30, px + this.waveX[k][1] + 1, py);
							this.host.graphics.setColor(PALETTES[this.colorIndex][3]);
							this.host.graphics.drawLine(px + this.waveX[k][1] + 2, 30, px + this.waveX[k][1] + 2, py);
							break;
						default:
							break;
					}
					if (this.tick > 6) {
						finished = true;
					}
					break;
				case 23:
					finished = this.drawStrings(px, (short) (py + 40));
					break;
				case 24:
					finished = this.beginSpread();
					break;
				case 25: {
					short ry = (short) (sy - 25);
					if (this.tick == 0) {
						// Kind 25 mirrors kind 18: it spawns type 8 particles 30 above at tick 0,
						// and its rings stack and move downward instead of up.
						this.spawnParticles((short) 0, (short) -30, (byte) 8, 0, 6);
						break;
					}
					if (this.tick < 8) {
						int shown = this.tick;
						if (this.tick > 3) {
							shown = 4 - this.tick % 4;
							ry = (short) (ry + (this.tick % 4 * 10));
						}
						for (int idx = 0; idx < shown; idx++) {
							this.host.graphics.setColor(PALETTES[this.colorIndex][idx % 2 * 3]);
							this.host.graphics.drawArc(px - 17, ry - 7 + idx * 10, 34, 14, 0, 360);
						}
						break;
					}
					finished = true;
					break;
				}
				case 26: {
					short ry = (short) (sy - 20);
					if (this.tick / 2 < 6) {
						int radius = 5 - this.tick / 2 + this.level / 3;
						int ringCount = this.level == 1 ? 2 : 3;
						for (int ringIdx = 0; ringIdx < ringCount; ringIdx++) {
							for (int layer = 0; layer < 3; layer++) {
								this.drawLayeredCircles(px + directionOffsets[(this.tick + 2 - layer + ringIdx * (12 / ringCount)) % 12][0] * radius, ry + directionOffsets[(this.tick + 2 - layer + ringIdx * (12 / ringCount)) % 12][1] * radius, 10 - layer * 3 + (this.level / 3 << 1), 8 - layer * 2 + this.level / 3, 4 - layer + this.level / 3, PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][2], PALETTES[this.colorIndex][3]);
							}
						}
					}
					// Until tick 14 this is identical to kind 13; after that it switches to the
					// pillar kind.
					if (this.tick == 11) {
						this.spawnParticles((short) 0, (short) -16, (byte) 6, 0, 2);
					}
					if (this.tick <= 13) {
						break;
					}
					if (this.level > 1) {
						this.spawnParticles((short) 0, (short) 0, (byte) 0, 0, 2);
					}
					// Same 15-pixel shift as start() applies for kind 5, so the pillar drawing's
					// -15 lands back on the original point.
					if (this.direction % 2 == 0) {
						for (byte j = 0; j < this.points.length; j = (byte) (j + 1)) {
							this.points[j][0] = (short) (this.points[j][0] + 15);
						}
					}
					// continue as the pillar effect
					this.tick = 0;
					// tick is set to 0, but the increment at the end of this render call runs
					// before the next frame, so the pillar is first drawn at tick 1.
					this.effectKind = 5;
					break;
				}
				default:
					// Any positive kind without a case finishes at once.
					if (this.effectKind > 0) {
						finished = true;
						break;
					}
					if (showSkill) {
						// The transform passed to drawFrameImages is 2 for direction 3, and for
						// the player's side 5 for direction 2 and 6 for direction 0; every other
						// combination uses 0.
						int transform = 0;
						if (this.direction == 3) {
							transform = 2;
						} else if (this.sideIsPlayer) {
							if (this.direction == 2) {
								transform = 5;
							} else if (this.direction == 0) {
								transform = 6;
							}
						}
						this.host.skillData.drawFrameImages(px, sy, this.host.skillSprites, this.spriteData, transform);
					}
					// Sprite state is shared by all points, so only point 0 advances it and counts
					// hits, which keeps it to one step per frame.
					if (k == 0) {
						this.host.skillData.advance(this.spriteData);
					}
					// A zero in element 4 marks the end of a sprite loop. The point finishes once
					// the hit count is reached; otherwise the sprite state is reset to restart the
					// loop.
					if (this.spriteData[4] == 0) {
						if (k == 0) {
							this.hits = (byte) (this.hits + 1);
							this.stepTicks = 0;
						}
						if (this.hits >= Fighter.getHitCount(this.effectId)) {
							finished = true;
							break;
						}
						this.spriteData[1] = -1;
						this.host.skillData.setState(this.subType, 0, this.spriteData);
						break;
					}
					break;
			}
			// A point is done only if its kind finished and updateParticles reports no live
			// particle set.
			if (!this.updateParticles(k) || !finished) continue;
			done_set[k] = true;
		}
		++this.frame;
		// busy stays true while any point is not done, and start() is blocked until then.
		this.busy = false;
		for (byte k = 0; k < done_set.length; k = (byte) (k + 1)) {
			if (done_set[k]) continue;
			this.busy = true;
		}
		if (!this.busy) {
			return true;
		}
		++this.tick;
		++this.stepTicks;
		return false;
	}
	
	/**
	 * Ignores tick and uses the global frame counter: raw phases 7 to 13 of each 14-frame cycle
	 * draw nothing, and phases 0 to 6 draw ellipses that grow for out or run in reverse for in,
	 * because the phase becomes 7 - phase. It returns true when the used phase is 6 or more, which
	 * is raw phase 6 for out and raw phases 0 or 1 for in. The palette row is fixed at 3 or 5,
	 * whatever colorIndex holds.
	 */
	private boolean drawFlash(short x, short y, boolean out) {
		int cx;
		int cy;
		int phase;
		byte palette = (byte) (out ? 3 : 5);
		cx = x - this.host.playerData.cameraX + Fighter.fighterWidth / 2;
		cy = y - this.host.playerData.cameraY + Fighter.fighterHeight - 8;
		if ((phase = GameScreen.frameCounter % 14) > 6) {
			return false;
		}
		switch (phase = out ? phase : 7 - phase) {
			case 0:
				this.host.graphics.setColor(PALETTES[palette][3]);
				this.drawArcOutline(cx, cy, 8, 4, 0, 360, false);
				break;
			case 1:
				this.host.graphics.setColor(PALETTES[palette][0]);
				this.drawArcOutline(cx, cy, 12, 4, 0, 360, false);
				break;
			case 2:
				this.host.graphics.setColor(PALETTES[palette][0]);
				this.drawArcOutline(cx, cy, 16, 4, 0, 360, false);
				this.host.graphics.setColor(PALETTES[palette][1]);
				this.drawArcOutline(cx, cy, 23, 7, 0, 360, false);
				break;
			case 3:
				this.host.graphics.setColor(PALETTES[palette][1]);
				this.drawArcOutline(cx, cy, 23, 7, 0, 360, false);
				break;
			case 4:
				this.host.graphics.setColor(PALETTES[palette][1]);
				this.drawArcOutline(cx, cy, 23, 7, 0, 360, false);
			// Phase 4 falls through and also draws phase 5's largest ellipse.
			case 5:
				this.host.graphics.setColor(PALETTES[palette][2]);
				this.drawArcOutline(cx, cy, 28, 12, 0, 360, false);
		}
		if (phase >= 6) {
			return true;
		}
		return false;
	}
	
	private void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		this.host.graphics.setColor(color);
		this.host.graphics.drawLine(x1, y1, x2, y2);
		this.host.graphics.drawLine(x2, y2, x3, y3);
		this.host.graphics.drawLine(x3, y3, x1, y1);
	}
	
	/**
	 * rx and ry are radii, so the arc's box is 2 × rx by 2 × ry. Shading adds a second arc inset
	 * by one pixel to thicken the line.
	 */
	private void drawArcOutline(int x, int y, int rx, int ry, int startAngle, int arcAngle, boolean shading) {
		this.host.graphics.drawArc(x - rx, y - ry, rx << 1, ry << 1, startAngle, arcAngle);
		if (shading) {
			this.host.graphics.drawArc(x - rx + 1, y + 1 - ry, rx - 1 << 1, ry - 1 << 1, startAngle, arcAngle);
		}
	}
	
	/**
	 * w and h are radii, so the filled box is twice each.
	 */
	private void fillEllipse(int x, int y, int w, int h, int color) {
		this.host.graphics.setColor(color);
		this.host.graphics.fillArc(x - w, y - h, w << 1, h << 1, 0, 360);
	}
	
	/**
	 * Fills a column w wide, centred on x, from the top of the screen down to 15 pixels above y.
	 */
	private void drawBar(int x, int y, int w) {
		this.host.graphics.fillRect(x + -w / 2, 0, w, y - 15);
	}
	
	/**
	 * Tick 0 draws a small base, ticks 1 and 2 draw nested beams that stretch upward as they
	 * narrow (inner widths 6 / tick and 4 / tick), tick 3 draws a single thin beam, ticks 4 and 5
	 * draw fading streaks, and tick 6 onward returns true.
	 */
	private boolean drawPillar(int x, int y) {
		switch (this.tick) {
			case 0:
				this.fillEllipse(x, y, 5, 5, PALETTES[this.colorIndex][3]);
				break;
			case 1:
			case 2:
				this.fillEllipse(x, y - this.tick, 12 + this.tick, 5 + this.tick, PALETTES[this.colorIndex][3]);
				this.fillEllipse(x, y - 27 - 8 * this.tick, 12 - 3 * this.tick, 27 + 8 * this.tick, PALETTES[this.colorIndex][0]);
				this.fillEllipse(x, y - 22 - 8 * this.tick, 6 / this.tick, 22 + 8 * this.tick, PALETTES[this.colorIndex][1]);
				this.fillEllipse(x, y - 15 - 8 * this.tick, 4 / this.tick, 15 + 8 * this.tick, PALETTES[this.colorIndex][2]);
				break;
			case 3:
				this.fillEllipse(x, y - 54, 3, 54, PALETTES[this.colorIndex][1]);
				break;
			case 4:
				this.fillEllipse(x - 5, y - 52, 1, 18, PALETTES[this.colorIndex][2]);
				this.fillEllipse(x, y - 45, 1, 15, PALETTES[this.colorIndex][2]);
				this.fillEllipse(x, y - 66, 1, 20, PALETTES[this.colorIndex][2]);
				break;
			case 5:
				this.fillEllipse(x - 5, y - 32, 1, 27, PALETTES[this.colorIndex][3]);
				this.fillEllipse(x, y - 60, 1, 10, PALETTES[this.colorIndex][3]);
				break;
			default:
				return true;
		}
		return false;
	}
	
	/**
	 * Ticks 0 to 5 draw a column of seven jittered rings that moves down 5 pixels per tick. At
	 * scale 2 the bottom ring has diameters 18, 14 and 10, and the top one (k = 5) has 3, -2 and
	 * -3. Tick 4 spawns type 2 particles, ticks 6 and 7 draw a widening ring 30 lower, and tick 8
	 * returns true.
	 */
	private boolean drawBurst(int x, int y, int scale) {
		switch (this.tick) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (this.tick == 4) {
					this.spawnParticles((short) 0, (short) -15, (byte) 2, this.direction, this.level == 1 ? 2 : this.level);
				}
				int top = y + 5 * this.tick;
				for (byte k = 5; k >= 0; k = (byte) (k - 1)) {
					this.drawRings(x + MainGameCanvas.randomBetween(-4, 4), top - k * 6 + MainGameCanvas.randomBetween(-4, 4), (18 - k * 3) * scale / 2, (18 - k * 3 - 5) * scale / 2, (18 - k * 3 - 6) * scale / 2);
				}
				this.drawRings(x, top, 18 * scale / 2, 14 * scale / 2, 10 * scale / 2);
				break;
			case 6:
			case 7:
				y += 30;
				this.drawRings(x, y, this.tick * 3 * scale / 2, (this.tick << 1) * scale / 2, this.tick * scale / 2);
				break;
			default:
				return true;
		}
		return false;
	}
	
	/**
	 * Tick 0 switches to palette row 5, starts type 4 particles converging on a spot 125 above,
	 * and creates level + 2 shards with countdowns of 10 + 2 × index plus 0 or 1. Each later call
	 * lowers every countdown by one, draws a shard while its count is 5 to 9 (stepping 24 pixels
	 * down per count), spawns impact particles at count 4, and returns true once every count is 0
	 * or below.
	 */
	private boolean drawShards(int x, int y) {
		switch (this.tick) {
			case 0: {
				this.colorIndex = 5;
				this.spawnParticles((short) 4, (short) -125, (byte) 4, this.direction, 2);
				this.drops = new byte[this.level + 2][2];
				for (int idx = 0; idx < this.drops.length; idx++) {
					this.drops[idx][0] = (byte) MainGameCanvas.randomBetween(-6 * (this.level + 2), 6 * (this.level + 2));
					this.drops[idx][1] = (byte) (10 + idx * 2 + MainGameCanvas.randomBetween(0, 1));
				}
				return false;
			}
		}
		boolean allDone = true;
		for (int idx = 0; idx < this.drops.length; idx++) {
			this.drops[idx][1]--;
			if (this.drops[idx][1] > 4 && this.drops[idx][1] < 10) {
				int baseX = x + this.drops[idx][0];
				int baseY = y - 20 + (9 - this.drops[idx][1]) * 24;
				int x0 = baseX;
				BattleAnimator self = this;
				int y1 = baseY + 11;
				int x1 = x0 + 4;
				int x2 = x0 + 10;
				int y2 = baseY + 11;
				int x3 = x0 + 5;
				int colA = PALETTES[self.colorIndex][2];
				int colB = PALETTES[self.colorIndex][1];
				int colC = PALETTES[self.colorIndex][0];
				int colD = PALETTES[self.colorIndex][1];
				int colE = PALETTES[self.colorIndex][2];
				int fillD = colD;
				int fillC = colC;
				int fillB = colB;
				int fillA = colA;
				int y4 = baseY + 13;
				int x4 = x0 + 5;
				int y5 = baseY + 40;
				int x3b = x3;
				int y2b = y2;
				int x2b = x2;
				int y1b = y1;
				int x1b = x1;
				int y0b = baseY;
				int x0b = x0;
				BattleAnimator self2 = this;
				// A palette value of -1 would select a two-triangle fill; otherwise the shard gets
				// four shaded facets meeting at a centre point 13 below its top, then a palette
				// column 2 outline.
				if (fillB == -1) {
					self2.host.graphics.setColor(fillA);
					self2.host.graphics.fillTriangle(x0b, y1b, x1b, y0b, x2b, y2b);
					self2.host.graphics.fillTriangle(x0b, y1b, x3b, y5, x2b, y2b);
				} else {
					self2.host.graphics.setColor(fillA);
					self2.host.graphics.fillTriangle(x0b, y1b, x1b, y0b, x4, y4);
					self2.host.graphics.setColor(fillB);
					self2.host.graphics.fillTriangle(x2b, y2b, x1b, y0b, x4, y4);
					self2.host.graphics.setColor(fillC);
					self2.host.graphics.fillTriangle(x2b, y2b, x3b, y5, x4, y4);
					self2.host.graphics.setColor(fillD);
					self2.host.graphics.fillTriangle(x0b, y1b, x3b, y5, x4, y4);
				}
				self2.drawTriangle(x0b, y1b, x1b, y0b, x4, y4, colE);
				self2.drawTriangle(x2b, y2b, x1b, y0b, x4, y4, colE);
				self2.drawTriangle(x2b, y2b, x3b, y5, x4, y4, colE);
				self2.drawTriangle(x0b, y1b, x3b, y5, x4, y4, colE);
			}
			if (this.drops[idx][1] == 4) {
				this.spawnParticles((short) this.drops[idx][0], (short) MainGameCanvas.randomBetween(0, 18), (byte) 6, 0, 2);
			}
			if (!allDone || this.drops[idx][1] <= 0) continue;
			allDone = false;
		}
		return allDone;
	}
	
	/**
	 * Works like drawShards with palette row 4 and a random y offset per item, but the leaves move
	 * up 24 pixels per count instead of down, and no particles are spawned.
	 */
	private boolean drawLeaves(int x, int y) {
		switch (this.tick) {
			case 0: {
				this.colorIndex = 4;
				this.drops = new byte[this.level + 2][3];
				for (int idx = 0; idx < this.drops.length; idx++) {
					this.drops[idx][0] = (byte) MainGameCanvas.randomBetween(-8 * (this.level + 2), 8 * (this.level + 2));
					this.drops[idx][1] = (byte) MainGameCanvas.randomBetween(-4 * (this.level + 2), 4 * (this.level + 2));
					this.drops[idx][2] = (byte) (10 + idx * 2 + MainGameCanvas.randomBetween(0, 1));
				}
				return false;
			}
		}
		boolean allDone = true;
		for (int idx = 0; idx < this.drops.length; idx++) {
			this.drops[idx][2]--;
			if (this.drops[idx][2] > 4 && this.drops[idx][2] < 10) {
				int px = x + this.drops[idx][0];
				int py = y - (9 - this.drops[idx][2]) * 24 + this.drops[idx][1];
				int x0 = px;
				BattleAnimator self = this;
				this.host.graphics.setColor(PALETTES[self.colorIndex][0]);
				self.host.graphics.fillTriangle(x0, py + 52, x0 + 4, py + 22, x0 - 4, py + 22);
				self.host.graphics.fillArc(x0 - 5, py + 10, 9, 22, 0, 360);
				for (int j = 0; j < 2; j++) {
					self.host.graphics.fillRect(x0 + MainGameCanvas.randomBetween(-5, 5), py + MainGameCanvas.randomBetween(52, 60), MainGameCanvas.randomBetween(1, 3), MainGameCanvas.randomBetween(1, 3));
				}
				self.host.graphics.setColor(PALETTES[self.colorIndex][2]);
				self.host.graphics.fillTriangle(x0, py + 40, x0 + 1, py + 24, x0 - 2, py + 24);
				self.host.graphics.fillArc(x0 - 3, py + 12, 5, 20, 0, 360);
			}
			if (!allDone || this.drops[idx][2] <= 0) continue;
			allDone = false;
		}
		return allDone;
	}
	
	private boolean drawRipples(int x, int y) {
		int outerShade = PALETTES[this.colorIndex][1];
		int base = PALETTES[this.colorIndex][1];
		int divisor = 12;
		// per-channel twelfth of the base colour, used to fade the arc segments
		int deltaPacked = (0xFF & base) / divisor | (base >> 8 & 0xFF) / divisor << 8 | (base >> 16 & 0xFF) / divisor << 16;
		if (this.level > 1) {
			// Twelve 30-degree arcs are each darkened by one more twelfth per channel. Twelve
			// subtractions of floor(channel / 12) never take a channel below zero, so nothing
			// borrows into the next channel. The start angle advances 30 degrees per tick, and a
			// 10-degree highlight marks the leading edge.
			for (int idx = 11 + this.tick; idx >= this.tick; idx--) {
				outerShade -= deltaPacked;
				this.host.graphics.setColor(outerShade);
				this.drawArcOutline(x, y, 25, 11, idx * 30, 30, true);
			}
			this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
			this.drawArcOutline(x, y, 25, 11, 30 * this.tick, 10, true);
		}
		// Level 1 draws only the inner ellipse, level 2 only the outer, and level 3 both; the
		// ripple finishes after tick 16.
		if (this.level != 2) {
			int shade = PALETTES[this.colorIndex][1];
			for (int idx = 11 + this.tick; idx >= this.tick; idx--) {
				shade -= deltaPacked;
				this.host.graphics.setColor(shade);
				this.drawArcOutline(x, y, 15, 6, idx * 30, 30, true);
			}
			this.host.graphics.setColor(PALETTES[this.colorIndex][2]);
			this.drawArcOutline(x, y, 15, 6, 30 * this.tick, 10, true);
		}
		if (this.tick > 16) {
			return true;
		}
		return false;
	}
	
	/**
	 * Level picks the splash sizes: ticks 4 to 8 draw discs around the impact, tick 9 draws a flat
	 * line and spawns particles, and the trail finishes after tick 13. Levels other than 1 to 3
	 * draw nothing but still finish at that time.
	 */
	private boolean drawTrail(int x, int y) {
		switch (this.level) {
			case 1: {
				switch (this.tick) {
					case 4:
						this.drawDisc(x, y, 24, 12, 8, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 20, 8, 6, PALETTES[this.colorIndex][3]);
						break;
					case 5:
					case 6:
						this.drawDisc(x, y, 18, 12, 8, PALETTES[this.colorIndex][0]);
						break;
					case 7:
						this.drawDisc(x, y, 40, 16, 10, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 30, 10, 8, PALETTES[this.colorIndex][3]);
						break;
					case 8:
						this.drawDisc(x, y, 60, 8, 8, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 50, 4, 4, PALETTES[this.colorIndex][3]);
						break;
					case 9:
						this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
						this.host.graphics.fillRect(x - 20, y, 40, 2);
						this.spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
						break;
				}
				break;
			}
			case 2: {
				switch (this.tick) {
					case 4:
						this.drawDisc(x, y, 40, 30, 16, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 30, 20, 10, PALETTES[this.colorIndex][3]);
						break;
					case 5:
					case 6:
						this.drawDisc(x, y, 20, 15, 8, PALETTES[this.colorIndex][0]);
						break;
					case 7:
						this.drawDisc(x, y, 60, 20, 16, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 50, 12, 8, PALETTES[this.colorIndex][3]);
						break;
					case 8:
						this.drawDisc(x, y, 80, 8, 8, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 60, 4, 4, PALETTES[this.colorIndex][3]);
						break;
					case 9:
						this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
						this.host.graphics.fillRect(x - 25, y, 50, 2);
						this.spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
						break;
				}
				break;
			}
			case 3: {
				switch (this.tick) {
					case 4:
						this.drawDisc(x, y, 60, 45, 20, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 50, 40, 15, PALETTES[this.colorIndex][3]);
						break;
					case 5:
					case 6:
						this.drawDisc(x, y, 20, 15, 8, PALETTES[this.colorIndex][0]);
						break;
					case 7:
						this.drawDisc(x, y, 70, 24, 18, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 54, 14, 10, PALETTES[this.colorIndex][3]);
						break;
					case 8:
						this.drawDisc(x, y, 100, 8, 8, PALETTES[this.colorIndex][0]);
						this.drawDisc(x, y, 70, 4, 4, PALETTES[this.colorIndex][3]);
						break;
					case 9:
						this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
						this.host.graphics.fillRect(x - 35, y, 70, 2);
						this.spawnParticles((short) 0, (short) 5, (byte) 0, 0, 2);
						break;
				}
				break;
			}
		}
		// Ticks 0 to 3 draw a falling drop that starts 120 above and moves 40 per tick, reaching
		// the impact point at tick 3.
		if (this.tick < 4) {
			switch (this.level) {
				case 1: {
					int yy = y - 120 + this.tick * 40;
					int xx = x;
					BattleAnimator self = this;
					this.host.graphics.setColor(PALETTES[self.colorIndex][0]);
					self.host.graphics.fillTriangle(xx, yy - 30, xx + 5, yy, xx - 5, yy);
					self.host.graphics.fillArc(xx - 5, yy - 10, 10, 20, 180, 360);
					for (int idx = 0; idx < 2; idx++) {
						self.host.graphics.fillRect(xx + MainGameCanvas.randomBetween(-5, 5), yy + 15 - MainGameCanvas.randomBetween(52, 60), MainGameCanvas.randomBetween(1, 3), MainGameCanvas.randomBetween(1, 3));
					}
					self.host.graphics.setColor(PALETTES[self.colorIndex][2]);
					self.host.graphics.fillTriangle(xx, yy - 18, xx + 2, yy, xx - 2, yy);
					self.host.graphics.fillArc(xx - 2, yy - 8, 4, 16, 180, 360);
					break;
				}
				case 2: {
					int yy = y - 120 + this.tick * 40;
					int xx = x;
					BattleAnimator self = this;
					this.host.graphics.setColor(PALETTES[self.colorIndex][0]);
					self.host.graphics.fillTriangle(xx, yy - 36, xx + 6, yy, xx - 6, yy);
					self.host.graphics.fillArc(xx - 6, yy - 12, 12, 24, 180, 360);
					for (int idx = 0; idx < 2; idx++) {
						self.host.graphics.fillRect(xx + MainGameCanvas.randomBetween(-5, 5), yy + 15 - MainGameCanvas.randomBetween(52, 60), MainGameCanvas.randomBetween(1, 3), MainGameCanvas.randomBetween(1, 3));
					}
					self.host.graphics.setColor(PALETTES[self.colorIndex][2]);
					self.host.graphics.fillTriangle(xx, yy - 22, xx + 4, yy, xx - 4, yy);
					self.host.graphics.fillArc(xx - 4, yy - 10, 8, 20, 180, 360);
					break;
				}
				case 3: {
					int yy = y - 120 + this.tick * 40;
					int xx = x;
					BattleAnimator self = this;
					this.host.graphics.setColor(PALETTES[self.colorIndex][0]);
					self.host.graphics.fillTriangle(xx, yy - 40, xx + 8, yy, xx - 8, yy);
					self.host.graphics.fillArc(xx - 8, yy - 15, 16, 30, 180, 360);
					for (int idx = 0; idx < 2; idx++) {
						self.host.graphics.fillRect(xx + MainGameCanvas.randomBetween(-5, 5), yy + 15 - MainGameCanvas.randomBetween(52, 60), MainGameCanvas.randomBetween(1, 3), MainGameCanvas.randomBetween(1, 3));
					}
					self.host.graphics.setColor(PALETTES[self.colorIndex][2]);
					self.host.graphics.fillTriangle(xx, yy - 22, xx + 4, yy, xx - 4, yy);
					self.host.graphics.fillArc(xx - 4, yy - 10, 8, 20, 180, 360);
					break;
				}
			}
		}
		if (this.tick > 13) {
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the top half of an ellipse h1 high together with a full ellipse h2 high, both w wide,
	 * so h1 sets the dome height and h2 the base.
	 */
	private void drawDisc(int x, int y, int w, int h1, int h2, int color) {
		this.host.graphics.setColor(color);
		this.host.graphics.fillArc(x - w / 2, y - h1 / 2, w, h1, 0, 180);
		this.host.graphics.fillArc(x - w / 2, y - h2 / 2, w, h2, 180, 360);
	}
	
	/**
	 * Same countdown scheme as drawShards, using the current colorIndex; each visible item is a
	 * pair of large arrows 6 pixels apart, and impact particles spawn at count 4.
	 */
	private boolean drawDrops(int x, int y) {
		switch (this.tick) {
			case 0: {
				this.drops = new byte[this.level + 2][2];
				for (int idx = 0; idx < this.drops.length; idx++) {
					this.drops[idx][0] = (byte) MainGameCanvas.randomBetween(-6 * (this.level + 2), 6 * (this.level + 2));
					this.drops[idx][1] = (byte) (10 + idx * 2 + MainGameCanvas.randomBetween(0, 1));
				}
				return false;
			}
		}
		boolean allDone = true;
		for (int idx = 0; idx < this.drops.length; idx++) {
			this.drops[idx][1]--;
			if (this.drops[idx][1] > 4 && this.drops[idx][1] < 10) {
				this.drawArrow(x + this.drops[idx][0], y - 20 + (9 - this.drops[idx][1]) * 24, 6);
				this.drawArrow(x + this.drops[idx][0], y - 20 + (9 - this.drops[idx][1]) * 24 - 6, 6);
			}
			if (this.drops[idx][1] == 4) {
				this.spawnParticles((short) this.drops[idx][0], (short) MainGameCanvas.randomBetween(0, 18), (byte) 6, 0, 2);
			}
			if (!allDone || this.drops[idx][1] <= 0) continue;
			allDone = false;
		}
		return allDone;
	}
	
	/**
	 * Ticks 0 and 1 draw level leaves moving inward from both sides by 12 pixels per tick, ticks 2
	 * and 3 draw blades crossing outward, tick 4 draws nothing, and tick 5 returns true.
	 */
	private boolean drawSwirl(int x, int y) {
		switch (this.tick) {
			case 0:
			case 1:
				for (int idx = 0; idx < this.level; idx++) {
					this.drawLeaf(x - 40 + this.tick * 12 - idx * 7, y - 35 + this.tick * 12 - idx * 10, false);
				}
				for (int idx = 0; idx < this.level; idx++) {
					this.drawLeaf(x - this.tick * 12 - 20 + idx * 7, y - 50 + this.tick * 12 - idx * 10, true);
				}
				break;
			case 2:
			case 3:
				for (int idx = 0; idx < this.level; idx++) {
					this.drawBlade(x + this.tick * 12 - 33 + idx * 7, y + this.tick * 12 - 35 + idx * 10, true);
					this.drawBlade(x - this.tick * 12 - 13 - idx * 7, y + this.tick * 12 - 48 + idx * 10, false);
				}
				break;
			case 5:
				return true;
		}
		return false;
	}
	
	private void drawLeaf(int x, int y, boolean right) {
		if (right) {
			this.drawQuad(x + 14, y + 1, x + 30, y, x + 10, y + 16, x, y + 30, 0xFFFFFF, 0xB8B8B8);
			return;
		}
		this.drawQuad(x, y, x + 15, y + 1, x + 20, y + 15, x + 30, y + 30, 0xFFFFFF, 0xB8B8B8);
	}
	
	private void drawBlade(int x, int y, boolean right) {
		this.host.graphics.setColor(0xFFFFFF);
		if (right) {
			this.drawQuad(x + 3, y, x, y + 7, x + 7, y + 12, x + 15, y + 22, 0xFFFFFF, 0xB8B8B8);
			return;
		}
		this.drawQuad(x + 11, y, x + 15, y + 6, x + 8, y + 12, x, y + 22, 0xFFFFFF, 0xB8B8B8);
	}
	
	/**
	 * Fills the two triangles that share the edge from point 3 to point 4, then outlines only the
	 * edges from point 1 and point 2 to point 4.
	 */
	private void drawQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int fillColor, int lineColor) {
		this.host.graphics.setColor(fillColor);
		this.host.graphics.fillTriangle(x1, y1, x4, y4, x3, y3);
		this.host.graphics.fillTriangle(x2, y2, x4, y4, x3, y3);
		this.host.graphics.setColor(lineColor);
		this.host.graphics.drawLine(x1, y1, x4, y4);
		this.host.graphics.drawLine(x2, y2, x4, y4);
	}
	
	/**
	 * Kinds 0 to 2 are two-line chevrons pointing left, down and right; kinds 3 to 5 are filled
	 * quads pointing the same ways; kind 6 is a large downward quad. Any other kind draws nothing.
	 */
	private void drawArrow(int x, int y, int kind) {
		switch (kind) {
			case 0:
				this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
				this.host.graphics.drawLine(x - 7, y, x, y - 5);
				this.host.graphics.drawLine(x - 7, y, x, y + 5);
				return;
			case 1:
				this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
				this.host.graphics.drawLine(x, y + 4, x - 8, y);
				this.host.graphics.drawLine(x, y + 4, x + 8, y);
				return;
			case 2:
				this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
				this.host.graphics.drawLine(x + 7, y, x, y - 5);
				this.host.graphics.drawLine(x + 7, y, x, y + 5);
				return;
			case 3:
				this.drawQuad(x, y - 8, x, y + 8, x - 10, y, x - 17, y, PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][0]);
				return;
			case 4:
				this.drawQuad(x - 12, y, x + 12, y, x, y + 6, x, y + 10, PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][0]);
				return;
			case 5:
				this.drawQuad(x, y - 8, x, y + 8, x + 10, y, x + 17, y, PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][0]);
				return;
			case 6:
				this.drawQuad(x - 12, y - 3, x + 12, y - 3, x, y + 20, x, y + 26, PALETTES[this.colorIndex][1], PALETTES[this.colorIndex][0]);
		}
	}
	
	/**
	 * Draws one arrow per level on each side of the fighter and one below it. Tick 0 shows
	 * chevrons, ticks 1 and 2 show filled arrows pushed out by 3 then 6 pixels per tick, tick 3
	 * shows chevrons further out, and tick 5 returns true.
	 */
	private boolean drawBeams(int x, int y) {
		switch (this.tick) {
			case 0:
				for (int idx = 0; idx < this.level; idx++) {
					this.drawArrow(x - Fighter.fighterWidth / 2 - idx * 5, y, 0);
					this.drawArrow(x, y + 10 + idx * 3, 1);
					this.drawArrow(x + Fighter.fighterWidth / 2 + idx * 5, y, 2);
				}
				break;
			case 1:
				for (int idx = 0; idx < this.level; idx++) {
					this.drawArrow(x - Fighter.fighterWidth / 2 - this.tick * 3 - idx * 6, y, 3);
					this.drawArrow(x, y + 10 + (this.tick << 1) + (idx << 2), 4);
					this.drawArrow(x + Fighter.fighterWidth / 2 + this.tick * 3 + idx * 6, y, 5);
				}
				break;
			case 2:
				for (int idx = 0; idx < this.level; idx++) {
					this.drawArrow(x - Fighter.fighterWidth / 2 - this.tick * 6 - idx * 6, y, 3);
					this.drawArrow(x, y + 10 + (this.tick << 2) + (idx << 2), 4);
					this.drawArrow(x + Fighter.fighterWidth / 2 + this.tick * 6 + idx * 6, y, 5);
				}
				break;
			case 3:
				for (int idx = 0; idx < this.level; idx++) {
					this.drawArrow(x - Fighter.fighterWidth / 2 - this.tick * 6 - idx * 6, y, 0);
					this.drawArrow(x, y + 10 + (this.tick << 2) + (idx << 2), 1);
					this.drawArrow(x + Fighter.fighterWidth / 2 + this.tick * 6 + idx * 6, y, 2);
				}
				break;
			case 5:
				return true;
		}
		return false;
	}
	
	private boolean drawStrings(int x, int y) {
		if (this.tick > 20) {
			return true;
		}
		// The clip window is 30 wide and covers 100 to 40 pixels above y, so a string shows only
		// while part of it is above y - 40. String 0, rising 6 per call with length 13, first
		// shows once its rise passes 27, after five calls.
		this.host.graphics.setClip(x - 15, y - 100, 30, 60);
		if (this.sway[4] > 100) {
			for (int i = 0; i < 6; i++) {
				this.sway[i] = SWAY_TABLE[3][i];
			}
		}
		this.host.graphics.setColor(PALETTES[this.colorIndex][0]);
		for (int idx = 0; idx < SWAY_TABLE[0].length; idx++) {
			this.sway[idx] += SWAY_TABLE[2][idx];
			this.host.graphics.drawLine(x + SWAY_TABLE[0][idx], y - this.sway[idx], x + SWAY_TABLE[0][idx], y - this.sway[idx] - SWAY_TABLE[1][idx]);
		}
		// Restores a full-screen clip so later drawing is not cut off.
		this.host.graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
		return false;
	}
	
	private boolean beginSpread() {
		// spread is set before the particles spawn so that they start clustered at point 0 and are
		// released one point per tick.
		this.spread = true;
		if (this.tick > 10) {
			return true;
		}
		if (this.tick == 0) {
			this.spawnParticles((short) -15, (short) -12, (byte) 1, 0, this.level);
		}
		return false;
	}
}
