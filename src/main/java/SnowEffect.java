/**
 * Draws a full-screen overlay of moving particles into the game's graphics on each update call.
 * setMode takes a two-digit code, the tens digit picking the effect and the units digit its
 * density; it sets cell size and speeds and rebuilds a grid holding one particle per cell. update
 * then moves and draws every particle. Positions are kept in world coordinates and wrapped onto
 * the screen through the player's camera, so the overlay scrolls with the view and repeats across
 * it.
 */
public final class SnowEffect {
	private MainGameCanvas game;

	/**
	 * Tens digit of the setMode code: 1 swaying dots, 2 slanted streaks, 3 nothing drawn, 0 off.
	 */
	private byte mode;

	/**
	 * Units digit; selects density and, in mode 2, also lengthens the short strokes.
	 */
	private byte subMode;
	
	// 砖儿宽度
	private int cellWidth = 60;

	// 砖儿高度
	private int cellHeight = 60;

	// 雪下落速度
	private int fallSpeed = 10;

	/**
	 * Base downward step per tick in mode 1; mode 3 stores the subMode here.
	 */
	private int drift = 2;

	/**
	 * Ints per particle: 5 in mode 1, 4 in mode 2, 3 in mode 3.
	 */
	private int cellFields = 5;

	/**
	 * Indexed [column][row][field]; field 0 is x and 1 is y in world pixels, the rest depend on
	 * mode (mode 1: sway period, size flag, remaining ticks; mode 2: end-mark flag, countdown;
	 * mode 3: a random 0 to 80 value).
	 */
	private int[][][] cells;

	public SnowEffect(MainGameCanvas game) {
		this.game = game;
	}

	public final void update() {
		int flakeX = 0;
		int flakeY = 0;
		int rand = 0;

		// Nothing is drawn until setMode has built the grid, and mode 0 disables the effect
		// without discarding it.
		if (cells == null || mode == 0) {
			return;
		}
		switch (mode) {
		case 1:
			if (cells == null) {
                init();
            }
			for (int col = 0; col < cells.length; col++) {
				for (int row = 0; row < cells[col].length; row++) {
					if (cells[col][row][2] == 0) {
                        // A zero period would make the modulo below divide by zero.
                        cells[col][row][2] = fallSpeed / 2;
                    }
					// Sway offset as a triangle wave over the remaining ticks, |p - 2*(life % p)|.
					// Example: p = 20, life = 25 gives |20 - 10| = 10. When it reaches 0 and
					// randomBetween(0, 3) returns 0, a new period is picked.
					if ((rand = Math.abs(cells[col][row][2] - (cells[col][row][4] % cells[col][row][2] << 1))) == 0
							&& MainGameCanvas.randomBetween(0, 3) == 0) {
                        cells[col][row][2] = MainGameCanvas.randomBetween(fallSpeed / 2, fallSpeed);
                    }
					cells[col][row][4]--;
					// Moves down by drift plus the size flag, or one more, so size-1 particles
					// fall faster.
					cells[col][row][1] += MainGameCanvas.randomBetween(drift + cells[col][row][3], (drift + 1) + cells[col][row][3]);
					// Expired particles respawn in the top band.
					if (cells[col][row][4] <= 0) {
                        resetCell(col, row, true);
                    }
					// World to screen: adding ten screen widths keeps the sum positive for camera
					// offsets under that before the modulo wraps it. Example: width 240, x 100,
					// sway 0, camera 500 gives (100 - 500 + 2400) % 240 = 80.
					flakeX = Math.abs((cells[col][row][0] + rand - game.playerData.cameraX + MainGameCanvas.screenWidth * 10) % MainGameCanvas.screenWidth);
					flakeY = Math.abs(cells[col][row][1] - game.playerData.cameraY + MainGameCanvas.screenHeight * 10) % MainGameCanvas.screenHeight;
					game.graphics.setColor(0xDDE5E2);
					game.graphics.fillRect(flakeX - 1, flakeY - 1, 2, 2);
					// Size flag 1 adds a 3x3 block and a cross over the 2x2 dot.
					if ((byte) cells[col][row][3] == 1) {
						game.graphics.setColor(0xDDE5E2);
						game.graphics.fillRect(flakeX - 1, flakeY - 1, 3, 3);
						game.graphics.drawLine(flakeX, flakeY - 2, flakeX, flakeY);
						game.graphics.drawLine(flakeX - 2, flakeY, flakeX + 2, flakeY);
					}
				}
			}
			break;
		case 2:
			if (cells == null) {
                init();
            }
			for (int col = 0; col < cells.length; col++) {
				for (int row = 0; row < cells[col].length; row++) {
					// Countdown to respawn; it stops at the next value divisible by 6, so a
					// particle lives at most 6 ticks (start 10 stops at 6, start 3 at 0, start 0
					// at -6).
					cells[col][row][3]--;
					if (cells[col][row][3] % 6 == 0) {
						// A particle marked on an earlier tick gets its end mark (kind 20 +
						// subMode) drawn at its final position before respawning.
						if (cells[col][row][2] == 1) {
							cells[col][row][2] = 0;
							drawFlake(Math.abs((cells[col][row][0] - game.playerData.cameraX + MainGameCanvas.screenWidth * 10) % MainGameCanvas.screenWidth), Math.abs(cells[col][row][1] - game.playerData.cameraY + MainGameCanvas.screenHeight * 10) % MainGameCanvas.screenHeight, 20 + subMode);
						}
						resetCell(col, row, false);
					}
					// Falls fallSpeed and moves left a third of that per tick.
					cells[col][row][1] += fallSpeed;
					cells[col][row][0] -= fallSpeed / 3;
					// On a tick whose countdown leaves remainder 1, kind is randomly subMode or 10
					// + subMode; the latter draws the two strokes and marks the particle for an
					// end mark at reset.
					rand = (cells[col][row][3] % 6 == 1 ? (MainGameCanvas.randomBetween(0, 1) * 10) + subMode : subMode);
					if (rand / 10 == 1) {
                        cells[col][row][2] = 1;
                    }
					drawFlake(Math.abs((cells[col][row][0] - game.playerData.cameraX + MainGameCanvas.screenWidth * 10) % MainGameCanvas.screenWidth), Math.abs(cells[col][row][1] - game.playerData.cameraY + MainGameCanvas.screenHeight * 10) % MainGameCanvas.screenHeight, (byte) rand);
				}
			}
			break;
		case 3:
			break;
		}
	}

	/**
	 * Example: 21 gives mode 2, subMode 1, 80-pixel cells and fallSpeed 16. A subMode outside 0 to
	 * 2 keeps the previous sizes. Modes 1 to 3 null the grid first because init only builds when
	 * cells is null.
	 */
	public final void setMode(byte mode_) {
		mode = (byte) (mode_ / 10);
		subMode = (byte) (mode_ % 10);
		switch (mode) {
		case 1:
			cellFields = 5;
			switch (subMode) {
			case 0:
				cellWidth = 60;
				cellHeight = 60;
				fallSpeed = 50;
				drift = 2;
				break;
			case 1:
				cellWidth = 45;
				cellHeight = 45;
				fallSpeed = 40;
				drift = 2;
				break;
			case 2:
				cellWidth = 35;
				cellHeight = 30;
				fallSpeed = 30;
				drift = 3;
				break;
			}
			cells = null;
			init();
			break;
		case 2:
			cellFields = 4;
			switch (subMode) {
			case 0:
				cellWidth = 100;
				cellHeight = 100;
				fallSpeed = 14;
				break;
			case 1:
				cellWidth = 80;
				cellHeight = 80;
				fallSpeed = 16;
				break;
			case 2:
				cellWidth = 60;
				cellHeight = 60;
				fallSpeed = 18;
				break;
			}
			cells = null;
			init();
			break;
		case 3:
			cellFields = 3;
			drift =  subMode;
			cellHeight = MainGameCanvas.screenHeight;
			// Higher subMode gives narrower cells and so more columns.
			switch (drift) {
			case 0:
				cellWidth = MainGameCanvas.screenWidth;
				fallSpeed = 20;
				break;
			case 1:
				cellWidth = MainGameCanvas.screenWidth * 3 / 5;
				fallSpeed = 22;
				break;
			case 2:
				cellWidth = (MainGameCanvas.screenWidth << 1) / 5;
				fallSpeed = 24;
				break;
			}
			cells = null;
			init();
			break;
		}
	}

	/**
	 * The grid spans 1.5 screen widths and one row more than fits the screen height. Example: a
	 * 240x320 screen with 60x60 cells gives 360 / 60 = 6 columns and 320 / 60 + 1 = 6 rows. Mode 3
	 * uses a single row.
	 */
	private void init() {
		int cols = ((MainGameCanvas.screenWidth * 3 / 2) / cellWidth);
		int rows = ((MainGameCanvas.screenHeight) / cellHeight) + 1;
		if (mode == 3) {
            rows = 1;
        }
		if (cells == null) {
			cells = new int[cols][rows][cellFields];
			for (int col = 0; col < cols; col++) {
				for (int row = 0; row < rows; row++) {
					resetCell(col, row, false);
				}
			}
		}
	}

	/**
	 * Places the particle at a random x 2 to cellWidth - 5 pixels into its column and a y in its
	 * row band, or in the first band when top is set, offset by cameraY.
	 */
	private void resetCell(int col, int row, boolean top) {
		cells[col][row][0] = col * cellWidth + MainGameCanvas.randomBetween(2, cellWidth - 5);
		cells[col][row][1] = (top ? 0 : row * cellHeight) + MainGameCanvas.randomBetween(0, cellHeight) + game.playerData.cameraY;
		switch (mode) {
		case 1:
			cells[col][row][2] = MainGameCanvas.randomBetween(fallSpeed / 2, fallSpeed);
			cells[col][row][3] = MainGameCanvas.randomBetween(0, 1);
			cells[col][row][4] = MainGameCanvas.randomBetween(30, MainGameCanvas.screenHeight / 2);
			break;
		case 2:
			cells[col][row][3] = MainGameCanvas.randomBetween(0, 10);
			break;
		case 3:
			// Mode 3 shifts x one cell right and keeps y in screen space, ignoring the camera.
			cells[col][row][0] += cellWidth;
			cells[col][row][1] = (top ? 0 : MainGameCanvas.randomBetween(0, cellHeight));
			cells[col][row][2] = MainGameCanvas.randomBetween(0, 80);
			break;
		}
	}

	/**
	 * kind / 10 picks the shape: 0 a streak only, 1 a streak with two short strokes at its foot, 2
	 * the strokes only, offset by one pixel; kind % 10 lengthens the strokes. The streak size
	 * comes at random from one of the two rows of streaks.
	 */
	private void drawFlake(int x, int y, int kind) {
		game.graphics.setColor(MainGameCanvas.randomBetween(0, 1) == 0 ? 0xB5B5B9 : 0x9A9A9C);
		int rand = MainGameCanvas.randomBetween(0, 1);
		int[][] streaks = {
			{6, 28},
			{4, 18}
		};
		int shorten = 0, shift = 1;
		if (kind / 10 == 2) {
			shorten = 1;
			shift = 0;
		} else {
			game.graphics.drawLine(x + streaks[rand][0], y, x, y + streaks[rand][1]);
		}
		game.graphics.setColor(0xB5B5BD);
		if (kind / 10 > 0) {
			game.graphics.drawLine(x - 3 + shift, y + streaks[rand][1] + shift, (x - 3) - 2 + shift, (y + streaks[rand][1]) - 2 - (kind % 10) - shorten + shift);
			game.graphics.drawLine(x + 2 - shift, y + streaks[rand][1] + shift, (x + 2) + 2 - shift, (y + streaks[rand][1]) - 2 - (kind % 10) - shorten + shift);
		}
	}
}
