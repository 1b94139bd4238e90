public final class SnowEffect {
	private MainGameCanvas game;

	private byte mode;

	private byte subMode;
	
	// 砖儿宽度
	private int cellWidth = 60;

	// 砖儿高度
	private int cellHeight = 60;

	// 雪下落速度
	private int fallSpeed = 10;

	private int drift = 2;

	private int cellFields = 5;

	private int[][][] cells;

	public SnowEffect(MainGameCanvas game) {
		this.game = game;
	}

	public final void update() {
		int playerLeft = 0;
		int playerTop = 0;
		int rand = 0;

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
                        cells[col][row][2] = fallSpeed / 2;
                    }
					if ((rand = Math.abs(cells[col][row][2] - (cells[col][row][4] % cells[col][row][2] << 1))) == 0
							&& MainGameCanvas.randomBetween(0, 3) == 0) {
                        cells[col][row][2] = MainGameCanvas.randomBetween(fallSpeed / 2, fallSpeed);
                    }
					cells[col][row][4]--;
					cells[col][row][1] += MainGameCanvas.randomBetween(drift + cells[col][row][3], (drift + 1) + cells[col][row][3]);
					if (cells[col][row][4] <= 0) {
                        resetCell(col, row, true);
                    }
					playerLeft = Math.abs((cells[col][row][0] + rand - game.playerData.cameraX + MainGameCanvas.screenWidth * 10) % MainGameCanvas.screenWidth);
					playerTop = Math.abs(cells[col][row][1] - game.playerData.cameraY + MainGameCanvas.screenHeight * 10) % MainGameCanvas.screenHeight;
					game.graphics.setColor(0xDDE5E2);
					game.graphics.fillRect(playerLeft - 1, playerTop - 1, 2, 2);
					if ((byte) cells[col][row][3] == 1) {
						game.graphics.setColor(0xDDE5E2);
						game.graphics.fillRect(playerLeft - 1, playerTop - 1, 3, 3);
						game.graphics.drawLine(playerLeft, playerTop - 2, playerLeft, playerTop);
						game.graphics.drawLine(playerLeft - 2, playerTop, playerLeft + 2, playerTop);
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
					cells[col][row][3]--;
					if (cells[col][row][3] % 6 == 0) {
						if (cells[col][row][2] == 1) {
							cells[col][row][2] = 0;
							drawFlake(Math.abs((cells[col][row][0] - game.playerData.cameraX + MainGameCanvas.screenWidth * 10) % MainGameCanvas.screenWidth), Math.abs(cells[col][row][1] - game.playerData.cameraY + MainGameCanvas.screenHeight * 10) % MainGameCanvas.screenHeight, 20 + subMode);
						}
						resetCell(col, row, false);
					}
					cells[col][row][1] += fallSpeed;
					cells[col][row][0] -= fallSpeed / 3;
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

	private void init() {
		int rand = ((MainGameCanvas.screenWidth * 3 / 2) / cellWidth);
		int rand2 = ((MainGameCanvas.screenHeight) / cellHeight) + 1;
		if (mode == 3) {
            rand2 = 1;
        }
		if (cells == null) {
			cells = new int[rand][rand2][cellFields];
			for (int col = 0; col < rand; col++) {
				for (int row = 0; row < rand2; row++) {
					resetCell(col, row, false);
				}
			}
		}
	}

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
			cells[col][row][0] += cellWidth;
			cells[col][row][1] = (top ? 0 : MainGameCanvas.randomBetween(0, cellHeight));
			cells[col][row][2] = MainGameCanvas.randomBetween(0, 80);
			break;
		}
	}

	private void drawFlake(int xWindow, int yWindow, int imgWindow) {
		game.graphics.setColor(MainGameCanvas.randomBetween(0, 1) == 0 ? 0xB5B5B9 : 0x9A9A9C);
		int rand = MainGameCanvas.randomBetween(0, 1);
		int[][] data = {
			{6, 28},
			{4, 18}
		};
		int rand2 = 0, rand3 = 1;
		if (imgWindow / 10 == 2) {
			rand2 = 1;
			rand3 = 0;
		} else {
			game.graphics.drawLine(xWindow + data[rand][0], yWindow, xWindow, yWindow + data[rand][1]);
		}
		game.graphics.setColor(0xB5B5BD);
		if (imgWindow / 10 > 0) {
			game.graphics.drawLine(xWindow - 3 + rand3, yWindow + data[rand][1] + rand3, (xWindow - 3) - 2 + rand3, (yWindow + data[rand][1]) - 2 - (imgWindow % 10) - rand2 + rand3);
			game.graphics.drawLine(xWindow + 2 - rand3, yWindow + data[rand][1] + rand3, (xWindow + 2) + 2 - rand3, (yWindow + data[rand][1]) - 2 - (imgWindow % 10) - rand2 + rand3);
		}
	}
}
