/*
 * Draws and drives a skill-training screen with two modes chosen by skills.lastCode: 0 shows a
 * grid of skills held in the shared MapPanel, and 1 shows a fixed chart of nodes from nodeData
 * laid over a mirrored image. readState loads player totals and the grid from a stream and
 * switches the screen code to 7. After that, onKeyPressed routes input by key group: 7 is the main
 * view, 11 the action menu and -93 the training confirmation, while onNavigate walks an
 * eight-entry hotkey list. openTrainDialog marks the selected cell as pending in flagGrid, and the
 * confirmation either sends every pending id through NetworkClient or removes that mark again.
 * paint redraws from whatever selection, grids and screen code these calls leave behind.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keeps no grid data of its own: the selection, the grids and the countdown in skills.cursor all
 * live on the MapPanel taken from startScreen, and the screen state lives in the main screen's
 * screenCode.
 */
public final class MartialArtsMenu {

    /**
     * game.startScreen must already hold its mapPanel, because the panel reference is captured
     * only here and no shown code assigns it again.
     */
    public MartialArtsMenu(MainGameCanvas game) {
        menuItems = null;
        cursor = 0;
        confirmText = null;
        statusText = null;
        this.game = game;
        skills = game.startScreen.mapPanel;
    }

    /**
     * Renders the chart mode and keeps the grid selection in step with the chart cursor, so the
     * info box that paint draws afterwards describes the node under the cursor.
     */
    private void drawLinks() {
        // cursor is a row index into nodeData, and column 0 of that row is the skill id searched
        // for in idGrid.
        short selectedId = MartialArtsMenu.nodeData[cursor][0];
        // The break leaves only the column loop, so if two rows held the same id, the match in the
        // later row would be the one kept in selCol/selRow.
        for (byte row = 0; row < skills.grid.length; row++) {
            for (byte col = 0; col < skills.grid[row].length; col++) {
                if (skills.grid[row][col] != 0
                        && (selectedId == skills.idGrid[row][col])) {
                    skills.selCol = col;
                    skills.selRow = row;
                    break;
                }
            }
        }

        // The chart is two image widths wide (the image plus its mirror), so the origin centres
        // twice the width. For example, a 60-pixel image on a 240-pixel screen gives originX =
        // (240 - 120) / 2 = 60. paint reuses originX/originY to place the info box, so it relies
        // on this method running first in the same frame.
        originX = (MainGameCanvas.screenWidth - 2 * game.mainScreen.meridianImage
                .getWidth()) / 2;
        originY = (MainGameCanvas.screenHeight - game.mainScreen.meridianImage
                .getHeight()) / 2;
        game.drawSprite(originX, originY, game.mainScreen.meridianImage.getWidth(),
                game.mainScreen.meridianImage.getHeight(), 0, 0,
                game.mainScreen.meridianImage, 0);
        // right half is the same image drawn mirrored
        game.drawSprite(originX + game.mainScreen.meridianImage.getWidth(), originY,
                game.mainScreen.meridianImage.getWidth(), game.mainScreen.meridianImage.getHeight(), 0, 0,
                game.mainScreen.meridianImage, 2);
        // Each node draws its links before its own sprite, so lines drawn for later nodes can pass
        // over the sprites of earlier ones.
        for (int node = 0; node < MartialArtsMenu.nodeData.length; node++) {
            short nodeId = MartialArtsMenu.nodeData[node][0];
            int nodeX = originX + MartialArtsMenu.nodeData[node][2];
            int nodeY = originY + MartialArtsMenu.nodeData[node][3];
            short nodeKind = MartialArtsMenu.nodeData[node][1];
            // getLinkedSkill returns -1 for an empty slot, and those slots are skipped.
            for (byte slot = 0; slot < Fighter.getSlotCount(); slot++) {
                short linked;
                if ((linked = Fighter.getLinkedSkill(nodeId, slot)) != -1) {
                    for (int other = 0; other < MartialArtsMenu.nodeData.length; other++) {
                        if (linked == MartialArtsMenu.nodeData[other][0]) {
                            // The +2 on both ends aims each line at the middle of the 5 by 5 node
                            // sprite instead of its corner.
                            int otherX = originX + MartialArtsMenu.nodeData[other][2] + 2;
                            int otherY = originY + MartialArtsMenu.nodeData[other][3] + 2;
                            int fromX = nodeX + 2;
                            int fromY = nodeY + 2;
                            // A link is coloured when both of its endpoints report a positive
                            // getSlotValue, or when either endpoint is the selected node.
                            // Otherwise it falls through to the grey line.
                            if ((game.playerData.getSlotValue(linked) > 0
                                    && game.playerData.getSlotValue(nodeId) > 0)
                                    || selectedId == nodeId
                                    || selectedId == linked) {
                                int colorA;
                                int colorB;
                                // The selected node's links take the yellow pair, and links that
                                // are only active take the blue pair.
                                if (selectedId == nodeId
                                        || selectedId == linked) {
                                    colorA = 0x9f9c02;
                                    colorB = 0xfff844;
                                } else {
                                    colorA = 0x7297;
                                    colorB = 0x9ed1;
                                }
                                game.graphics.setColor(colorA);
                                game.graphics.drawLine(fromX, fromY, otherX, otherY);
                                // animated segment running along the link
                                int stepX = (fromX - otherX) / 4;
                                int stepY = (fromY - otherY) / 4;
                                game.graphics.setColor(colorB);
                                // phase steps through 0 to 3, changing every two frames. With
                                // fromX 40 and otherX 20, stepX is 5, so phase 2 draws x from 30
                                // to 35, and the bright piece walks from the linked node toward
                                // this one. Integer division truncates, so on short links the last
                                // piece can stop short of this node.
                                int phase = (GameScreen.frameCounter / 2) % 4;
                                game.graphics.drawLine(otherX
                                                + (phase * stepX),
                                        otherY + (phase * stepY),
                                        otherX + ((phase + 1) * stepX),
                                        otherY + ((phase + 1) * stepY));
                            } else {
                                // Neither endpoint qualifies, so a plain grey line is drawn
                                // without animation.
                                game.graphics.setColor(0xc0c0c0);
                                game.graphics.drawLine(fromX, fromY, otherX, otherY);
                            }
                            // Only the first node with the linked id gets a line.
                            break;
                        }
                    }
                }
            }
            // The kind column picks a 5-pixel-wide frame in pointImage, for example kind 2 starts
            // at x 10.
            game.drawSprite(nodeX, nodeY, 5, 5, nodeKind * 5, 0,
                    game.mainScreen.pointImage, 0);
        }
    }

    /**
     * Redraws the whole screen each frame. It draws the background box, the header totals, then
     * the grid or chart, then the info box for the selection, and finally the overlays chosen by
     * screenCode.
     */
    public final void paint() {
        // Counts the panel's cursor value down by one per paint. Every key in group 7 and
        // readState put it back to 20.
        skills.cursor--;
        // The cell pitch is the largest step that fits both axes inside a 5-pixel margin. For
        // example, on a 240 by 320 screen with 6 rows and 5 columns it is min(315 / 6, 235 / 5) =
        // min(52, 47) = 47, giving a cellSize of 23.
        skills.cellPitch = (byte) Math.min(
                (MainGameCanvas.screenHeight - 5) / skills.grid.length,
                (MainGameCanvas.screenWidth - 5) / skills.grid[0].length);
        skills.cellSize = (byte) (skills.cellPitch / 2);
        // Centres the grid using (columns - 1) pitches plus one cell. With the numbers above,
        // baseX = (240 - 47 * 4 - 23) / 2 = 14.
        int baseX = (MainGameCanvas.screenWidth - skills.cellPitch
                * (skills.grid[0].length - 1) - skills.cellSize) / 2;
        int baseY = (MainGameCanvas.screenHeight - skills.cellPitch
                * (skills.grid.length - 1) - skills.cellSize) / 2;
        game.drawFramedBox((byte) 15, 0, 0, MainGameCanvas.screenWidth,
                MainGameCanvas.screenHeight - 1, true);
        // Grid mode shows the qi and coin display values on the left and right. Chart mode shows
        // the actual qi and an opened/total count instead.
        if (skills.lastCode == 0) {
            game.drawSprite(10, 4, 22, 11, 88, 0, game.iconImages[18],
                    0);
            game.drawNumber(32, 5, game.playerData.displayQi, 20);
            game.drawSprite(MainGameCanvas.screenWidth - 10 - 40 - 23, 4, 22, 11, 0, 0,
                    game.iconImages[18], 0);
            game.drawNumber(MainGameCanvas.screenWidth - 10 - 40, 5,
                    game.playerData.displayCoins, 20);
        } else {
            game.drawSprite(10, 4, 22, 11, 88, 0, game.iconImages[18],
                    0);
            game.drawNumber(32, 5, game.playerData.qi, 20);
            // The opened/total pair is right-aligned by assuming 5 pixels per digit plus one for
            // the separator. For opened 12 and total 40 the text is 5 * (2 + 1 + 2) = 25 pixels
            // wide, so its icon sits 23 pixels further left.
            game.drawSprite(MainGameCanvas.screenWidth - 10
                    - (5 * (String.valueOf(game.playerData.meridianOpened).length() + 1
                    + String.valueOf(game.playerData.meridianTotal).length()))
                    - 23, 4, 22, 11, 110, 0, game.iconImages[18],
                    0);
            game.drawNumber(MainGameCanvas.screenWidth - 10
                            - (5 * (String.valueOf(game.playerData.meridianOpened).length() + 1 + String.valueOf(game.playerData.meridianTotal).length())),
                    5, game.playerData.meridianOpened, 20);
            // Draws the separator glyph just left of the total's digits, taken from frame x 50 of
            // iconImages[5].
            game.drawSprite(MainGameCanvas.screenWidth - 10
                    - (5 * String.valueOf(game.playerData.meridianTotal).length()) - 5, 5,
                    5, 7, 50, 0, game.iconImages[5],
                    0);
            game.drawNumber(MainGameCanvas.screenWidth - 10
                    - (5 * String.valueOf(game.playerData.meridianTotal).length()), 5,
                    game.playerData.meridianTotal, 20);
        }
        // Chart mode hands off to drawLinks, and grid mode draws the cell grid in two passes here.
        if (skills.lastCode == 1) {
            drawLinks();
        } else {
            // pass 0 draws the links, pass 1 the cells on top of them
            for (byte pass = 0; pass < 2; pass++) {
                for (byte row = 0; row < skills.grid.length; row++) {
                    for (byte col = 0; col < skills.grid[row].length; col++) {
                        if (skills.grid[row][col] != 0) {
                            if (pass == 1) {
                                // Pass 1 draws the cell frame and then the skill icon. The icon
                                // position assumes a 15-pixel icon centred in cellSize.
                                skills.drawCellBox(0, baseX, col, 0, baseY, row, 2);
                                int cellX = baseX + 0 + (skills.cellPitch * col)
                                        + (skills.cellSize - 15) / 2;
                                int cellY = baseY + 0 + (skills.cellPitch * row)
                                        + (skills.cellSize - 15) / 2;
                                // The second flag is true when the level plus the pending count is
                                // 0, which marks cells not learned and not queued.
                                game.drawItemSlot(cellX, cellY, skills.idGrid[row][col],
                                        (skills.typeGrid[row][col] + skills.flagGrid[row][col]) == 0,
                                        skills.lastCode == 1);
                                // On stage 23 in the main view, a bobbing cursor points at one
                                // skill, picked from the four-entry table by the player's sect.
                                // sect must be 0 to 3 or the lookup throws.
                                if (((BaseScreen) game.mainScreen).screenCode == 7
                                        && game.playerData.stageId == 23
                                        && ((new int[]{31, 1, 11, 21})[((Sprite) game.playerData).sect] == skills.idGrid[row][col])) {
                                    game.drawCursorIcon(cellX + 20
                                                    - ((GameScreen.frameCounter / 3 % 2 == 0) ? -3 : 0),
                                            cellY, 3);
                                }
                                // Scans the eight shortcut slots of the current page, from
                                // skillPage to skillPage + 7, for a binding to this cell's skill
                                // whose second entry is 0.
                                int found = 0;
                                byte slot = game.skillPage;
                                while (slot < 8 + game.skillPage) {
                                    if (game.playerData.slotBindings[slot][1] == 0
                                            && game.playerData.slotBindings[slot][0] == skills.idGrid[row][col]) {
                                        // A binding to a skill whose level is 0 is cleared to
                                        // -1/-1 and saved, so unlearned skills drop out of the
                                        // shortcut bar. A learned skill instead gets a digit badge
                                        // to the left of its cell, where the slot's position on
                                        // its page picks frames 1 to 8.
                                        if (skills.typeGrid[row][col] == 0) {
                                            found = 1;
                                            game.playerData.slotBindings[slot][1] = -1;
                                            game.playerData.slotBindings[slot][0] = -1;
                                        } else {
                                            game.drawSprite(baseX + 0 + (skills.cellPitch * col) - 8,
                                                    baseY + 0 + skills.cellPitch * row,
                                                    5, 7, (slot % 8 + 1) * 5, 0,
                                                    game.iconImages[5],
                                                    0);
                                        }
                                        // Stops at the first matching slot, so at most one binding
                                        // per cell is cleared or badged each frame.
                                        break;
                                    }
                                    slot++;
                                }
                                // Saves only when something was cleared, once per cell rather than
                                // once per slot.
                                if (found != 0) {
                                    game.playerData.saveShortcuts();
                                }
                            } else {
                                // Pass 0 draws a connector from each cell to every linked skill
                                // that is found in idGrid. Running it before pass 1 puts the cells
                                // on top of the lines.
                                for (byte index = 0; index < Fighter.getSlotCount(); index++) {
                                    short linked;
                                    if ((linked = Fighter.getLinkedSkill(
                                            skills.idGrid[row][col], index)) != -1) {
                                        for (byte otherRow = 0; otherRow < skills.idGrid.length; otherRow++) {
                                            for (byte otherCol = 0; otherCol < skills.idGrid[otherRow].length; otherCol++) {
                                                if (linked == skills.idGrid[otherRow][otherCol]) {
                                                    skills.drawConnector(0, baseX, col, row, 0, baseY,
                                                            otherCol, otherRow);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Tutorial hints shown in the main view: stage 23 prompts for an upgrade with the
            // centre key, and stage 16 prompts to return with the right soft key.
            if (((BaseScreen) game.mainScreen).screenCode == 7
                    && game.playerData.stageId == 23) {
                game.startScreen.drawTextBox(-1000, MainGameCanvas.screenHeight / 2,
                        game.formatText("按中心键升级武功",
                                MainGameCanvas.screenWidth, false),
                        MainGameCanvas.screenWidth, (byte) 0);
            }
            if (((BaseScreen) game.mainScreen).screenCode == 7
                    && game.playerData.stageId == 16) {
                game.startScreen.drawTextBox(-1000, MainGameCanvas.screenHeight / 2,
                        game.formatText("按右功能键返回漫游",
                                MainGameCanvas.screenWidth, false),
                        MainGameCanvas.screenWidth, (byte) 0);
            }
        }
        game.graphics.setColor(MainGameCanvas.colorPalette[5][0]);
        if (skills.lastCode == 0) {
            // Resets the clip to the full screen, because earlier drawing may have left a narrower
            // clip that would hide the bottom hint.
            game.graphics.setClip(0, 0, MainGameCanvas.screenWidth,
                    MainGameCanvas.screenHeight);
            game.graphics.drawString("按数字1-8设快捷键",
                    MainGameCanvas.screenWidth / 2,
                    MainGameCanvas.screenHeight - 20, 0x21);
        }
        int boxX;
        int boxY;
        if (skills.lastCode == 0) {
            // The grid-mode info box lists the name, the level, the required qi and the required
            // coins for the selected cell.
            String name = skills.nameGrid[skills.selRow][skills.selCol];
            byte level = skills.typeGrid[skills.selRow][skills.selCol];
            // The level packs two parts into one number: tens for 重 and units for 阶. A level of 23
            // prints as 2重3阶, and a cap of 90 prints as 9重.
            String line1 = "武功修为:" + (level / 10) + "重" + (level % 10)
                    + "阶" + "(上限"
                    + skills.levelGrid[skills.selRow][skills.selCol] / 10
                    + "重)";
            String line2 = "所需真气:"
                    + skills.valueGrid[skills.selRow][skills.selCol];
            String line3 = "所需铜钱:"
                    + skills.costGrid[skills.selRow][skills.selCol];
            // The box is as wide as its widest line plus 4 pixels of padding, measured with
            // smallFont.
            int boxWidth = Math.max(
                    Math.max(Math.max(
                            game.smallFont.stringWidth(name),
                            game.smallFont.stringWidth(line1)),
                            game.smallFont.stringWidth(line2)),
                    game.smallFont.stringWidth(line3))
                    + 4;
            // Places the box just right of the selected cell and 12 pixels below its top edge. It
            // is pulled back to the top edge if negative, and shifted left when it would pass the
            // right edge, leaving a 4-pixel gap.
            boxX = baseX + 0 + skills.cellPitch
                    * skills.selCol
                    + skills.cellSize;
            boxY = baseY + 0 + skills.cellPitch
                    * skills.selRow + 12;
            if (boxY < 0) {
                boxY = 0;
            }
            if (boxX + boxWidth > MainGameCanvas.screenWidth) {
                boxX = MainGameCanvas.screenWidth - boxWidth - 4;
            }
            game.drawRgbRect(game.lineColors, boxX, boxY,
                    boxWidth, 4 * MainGameCanvas.fontHeight);
            game.graphics.setColor(0x0);
            game.graphics.drawRect(boxX, boxY - 1, boxWidth,
                    4 * MainGameCanvas.fontHeight);
            game.graphics.setColor(MainGameCanvas.colorPalette[5][0]);
            game.graphics.drawString(name, boxX + 2, boxY, 20);
            game.graphics.drawString(line1, boxX + 2, boxY + (1 * MainGameCanvas.fontHeight),
                    20);
            game.graphics.drawString(line2, boxX + 2, boxY + (2 * MainGameCanvas.fontHeight),
                    20);
            game.graphics.drawString(line3, boxX + 2, boxY + (3 * MainGameCanvas.fontHeight),
                    20);
            game.graphics.setColor(0xffff00);
            // The selection frame pulses: on odd ticks of frameCounter / 3 it moves in 1 pixel and
            // shrinks from 17 to 15, so it appears to breathe around the cell.
            game.graphics.drawRect(baseX + 0 + skills.cellPitch * skills.selCol
                            + (GameScreen.frameCounter / 3) % 2 - 2,
                    baseY + 0 + (skills.cellPitch * skills.selRow)
                            + (GameScreen.frameCounter / 3) % 2 - 2, 17 - ((GameScreen.frameCounter / 3)
                            % 2 << 1),
                    17 - ((GameScreen.frameCounter / 3) % 2 << 1));
        } else {
            // The chart-mode box shows the level and cap as plain 重 counts without the 阶 split,
            // along with the qi and success-rate lines.
            String name = skills.nameGrid[skills.selRow][skills.selCol];
            String line1 = "穴位等级:"
                    + skills.typeGrid[skills.selRow][skills.selCol] + "重"
                    + "(最高"
                    + skills.levelGrid[skills.selRow][skills.selCol]
                    + "重)";
            // This line holds only the label. Its measured width is the x offset where the qi
            // value is drawn later.
            String line2 = "所需真气:";
            String line3 = "打通成功率:"
                    + skills.costGrid[skills.selRow][skills.selCol] + "%";
            int boxWidth = Math.max(
                    Math.max(Math.max(
                            game.smallFont.stringWidth(name),
                            game.smallFont.stringWidth(line1)),
                            game.smallFont.stringWidth(line2)),
                    game.smallFont.stringWidth(line3));
            boxWidth += 4;
            // Anchors the box at the cursor node, using the origin that drawLinks computed earlier
            // in this same paint.
            boxX = (originX + MartialArtsMenu.nodeData[cursor][2]);
            boxY = originY + MartialArtsMenu.nodeData[cursor][3];
            // The ring keeps the node's unclamped position even when the box is moved.
            int dotX = boxX;
            int dotY = boxY;
            if (boxY < 0) {
                boxY = 0;
            }
            if (boxX + boxWidth > MainGameCanvas.screenWidth) {
                boxX = MainGameCanvas.screenWidth - boxWidth - 4;
            }
            // The box and ring are drawn only when both coordinates stay above 0. A box whose top
            // had to be clamped to 0 is therefore not shown at all.
            if (boxX > 0 && boxY > 0) {
                game.drawRgbRect(game.lineColors, boxX, boxY,
                        boxWidth, 4 * MainGameCanvas.fontHeight);
                game.graphics.setColor(0x0);
                game.graphics.drawRect(boxX, boxY - 1, boxWidth,
                        4 * MainGameCanvas.fontHeight);
                game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
                game.graphics.drawString(name, boxX + 2, boxY, 20);
                game.graphics.drawString(line1, boxX + 2, boxY + (1 * MainGameCanvas.fontHeight),
                        20);
                game.graphics.drawString(line2, boxX + 2, boxY + (2 * MainGameCanvas.fontHeight),
                        20);
                game.graphics.drawString(line3, boxX + 2, boxY + (3 * MainGameCanvas.fontHeight),
                        20);
                // values are redrawn over the labels in a highlight colour
                game.graphics.setColor(MainGameCanvas.colorPalette[5][0]);
                game.graphics.drawString(
                        String.valueOf(skills.typeGrid[skills.selRow][skills.selCol]),
                        boxX + 2 + game.smallFont.stringWidth("穴位等级:"),
                        boxY + (1 * MainGameCanvas.fontHeight),
                        20);
                game.graphics.drawString(
                        String.valueOf(skills.valueGrid[skills.selRow][skills.selCol]),
                        boxX + 2 + game.smallFont.stringWidth(line2),
                        boxY + (2 * MainGameCanvas.fontHeight), 20);
                game.graphics.drawString(
                        skills.costGrid[skills.selRow][skills.selCol] + "%",
                        boxX + 2 + game.smallFont.stringWidth("打通成功率:"),
                        boxY + (3 * MainGameCanvas.fontHeight), 20);
                game.graphics.setColor(0xffff00);
                // pulse alternates 0 and 1 every four frames, growing the ring around the node
                // from 5 to 7 pixels and back.
                byte pulse = (byte) ((GameScreen.frameCounter / 4) % 2);
                game.graphics.drawArc(dotX - pulse, dotY - pulse, 5 + pulse
                        * 2, 5 + pulse * 2, 0, 360);
            }
        }
        // Screen 11 shows the action menu in the bottom-left corner, raised by 20 pixels per
        // entry. menuItems must be set before entering this screen code.
        if (((BaseScreen) game.mainScreen).screenCode == 11) {
            game.startScreen.drawOptionList(4,
                    MainGameCanvas.screenHeight - menuItems.length * 20 - 6,
                    game.startScreen.selectedIndex,
                    menuItems);
        }
        // Screen 15 is the eight-entry hotkey list with back and confirm labels. Screen -93 is the
        // training confirmation, showing confirmText, a hint for the left soft key and a bobbing
        // cursor near it.
        if (((BaseScreen) game.mainScreen).screenCode == 15) {
            game.drawActionLabels("返回", "确定");
            game.startScreen.drawOptionList(4,
                    MainGameCanvas.screenHeight - menuItems.length * 20 - 6,
                    game.startScreen.selectedIndex,
                    menuItems);
        } else if (((BaseScreen) game.mainScreen).screenCode == -93) {
            game.showText(confirmText, -1, true);
            game.drawActionLabels("返回", "确定");
            game.startScreen.drawTextBox(-1000, MainGameCanvas.screenHeight / 2,
                    game.formatText("左功能键升级",
                            MainGameCanvas.screenWidth, false),
                    MainGameCanvas.screenWidth,
                    (byte) 0);
            game.drawCursorIcon(15, MainGameCanvas.screenHeight - 50
                            - ((GameScreen.frameCounter / 3 % 2 == 0) ? -3 : 0),
                    2);
        } else {
            // Any other screen code offers only the back label, plus the operate label when in the
            // main view.
            game.drawActionLabels("返回",
                    ((BaseScreen) game.mainScreen).screenCode == 7 ? "操作" : "");
        }
        // On stage 16, in grid mode in the main view, a cursor bobs near the right soft key to
        // match the return hint above.
        if (game.playerData.stageId == 16
                && ((BaseScreen) game.mainScreen).screenCode == 7
                && skills.lastCode == 0) {
            game.drawCursorIcon(MainGameCanvas.screenWidth - 30, MainGameCanvas.screenHeight - 50
                            - ((GameScreen.frameCounter / 3 % 2 == 0) ? -3 : 0),
                    2);
        }
    }

    /**
     * Reads, in this fixed order, six ints (the header value, coins, qi, one discarded value,
     * opened and total) followed by the grid data. If any read throws, the fields read so far keep
     * their new values and screenCode stays as it was.
     */
    protected final void readState(DataInputStream in) {
        try {
            game.playerData.headerValue = in.readInt();
            game.playerData.coins = in.readInt();
            // Copies the display values from the loaded totals so the grid-mode header shows them
            // at once.
            game.playerData.displayCoins = game.playerData.coins;
            game.playerData.qi = in.readInt();
            game.playerData.displayQi = game.playerData.qi;
            in.readInt();
            game.playerData.meridianOpened = in.readInt();
            game.playerData.meridianTotal = in.readInt();
            // Grid contents come next in the stream, read by the panel itself with mode argument
            // 1.
            skills.readGrid(in, (byte) 1);
            skills.selCol = 0;
            // Picks the last non-empty column in row 0, because each later match overwrites
            // selCol. If row 0 is empty, the selection stays at column 0.
            for (byte col = 0; col < skills.grid[0].length; col++) {
                if (skills.grid[0][col] != 0) {
                    skills.selCol = col;
                }
            }
            skills.selRow = 0;
            // Restarts the panel countdown that paint decrements, then enters the main view.
            skills.cursor = 20;
            ((BaseScreen) game.mainScreen).screenCode = 7;
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the multi-line description shown from the action menu. Lines are separated by <LF>
     * and later wrapped by formatText. Grid mode and chart mode produce different layouts.
     */
    private String buildDescription() {
        if (skills.lastCode == 0) {
            short skillId = skills.idGrid[skills.selRow][skills.selCol];
            // total counts the learned level plus any pending training. It is a byte, so for
            // example a level 23 with one pending entry gives 24.
            byte total = (byte) (skills.typeGrid[skills.selRow][skills.selCol] + skills.flagGrid[skills.selRow][skills.selCol]);
            String text = Fighter.getNameById(skillId) + "<LF>";
            // Combines three one-character tags: charged or instant, enemy or ally target, and
            // group or single target.
            String kind = Fighter.isCharged(skillId) ? "蓄力" : "瞬发";
            kind = kind + (Fighter.isHostile(skillId) ? "敌" : "友");
            kind = kind + (Fighter.getTargetType(skillId) == 0 ? "群" : "单");
            String part5 = text + "武功修为:" + (total / 10) + "重"
                    + total % 10 + "阶" + "(上限"
                    + skills.getLevelById(skillId) / 10 + "重)<LF>";
            String part6;
            // For a skill not yet learned or queued, lists the required character level and each
            // prerequisite with its required and current levels, using the same tens and units
            // split. A required 12 prints as 1重2阶.
            if (total == 0) {
                String learn = part5 + "学习等级:角色{" + Fighter.getLearnLevel(skillId) + "}级<LF>";
                for (byte pre = 0; pre < Fighter.getSlotCount(); pre++) {
                    short linked;
                    if ((linked = Fighter.getLinkedSkill(
                            skills.idGrid[skills.selRow][skills.selCol], pre)) != -1) {
                        for (byte otherRow = 0; otherRow < skills.idGrid.length; otherRow++) {
                            for (byte otherCol = 0; otherCol < skills.idGrid[otherRow].length; otherCol++) {
                                if (linked == skills.idGrid[otherRow][otherCol]) {
                                    learn = learn + ("前置武功" + (pre + 1) + ":"
                                            + skills.nameGrid[otherRow][otherCol]
                                            + "{"
                                            + (Fighter.getPrereqLevel(skillId,
                                            pre) / 10) + "重"
                                            + (Fighter.getPrereqLevel(skillId,
                                            pre) % 10) + "阶}(当前{"
                                            + skills
                                            .getTypeById(skills.idGrid[otherRow][otherCol])
                                            / 10 + "重"
                                            + skills
                                            .getTypeById(skills.idGrid[otherRow][otherCol])
                                            % 10 + "阶})<LF>");
                                    break;
                                }
                            }
                        }
                    }
                }
                // The internal-power cost is computed at level 1 for an unlearned skill and at the
                // current total otherwise.
                part6 = learn + "内力消耗:" + game.playerData.calcCost(skillId, (byte) 1) + "<LF>";
            } else {
                part6 = part5 + "内力消耗:" + game.playerData.calcCost(skillId, total) + "<LF>";
            }
            // The recovery time is half the cooldown value with a floor of 1 second. A cooldown of
            // 7 prints 3, and a cooldown of 1 prints 1 instead of 0.
            String part7 = part6 + "回气时间:" + Math.max(Fighter.getCooldown(skillId) / 2, 1)
                    + "秒<LF>";
            // A damage type of 1 prints as internal, and any other value prints as external.
            String part8 = part7 + "伤害类型:" + (Fighter.getDamageType(skillId) == 1 ? "内功" : "外功") + "<LF>";
            // getElement must return a valid index into elementNames.
            String part9 = part8 + "五行属性:" + Fighter.elementNames[Fighter.getElement(skillId)] + "<LF>";
            String part10 = part9 + "作用方式:" + kind + "<LF>";
            // The qi and coin costs are appended only while total is 0, so learned skills omit
            // them.
            if (total == 0 && skills.lastCode == 0) {
                String part11 = part10 + "所需真气:" + skills.getValueById(skillId) + "<LF>";
                part10 = part11 + "所需铜钱:" + skills.getCostById(skillId) + "<LF>";
            }
            return part10 + "描述:<LF>" + skills.textGrid[skills.selRow][skills.selCol];
        }
        // Chart mode shows the acupoint level and cap as plain numbers, and prerequisites as whole
        // 重 counts without 阶.
        short skillId = skills.idGrid[skills.selRow][skills.selCol];
        byte total = (byte) (skills.typeGrid[skills.selRow][skills.selCol] + skills.flagGrid[skills.selRow][skills.selCol]);
        String head = Fighter.getNameById(skillId) + "<LF>";
        String desc = head + "穴位等级:" + total + "重" + "(最高"
                + skills.getLevelById(skillId) + "重)<LF>";
        if (total == 0) {
            desc = desc + "学习等级:角色{" + Fighter.getLearnLevel(skillId) + "}级<LF>";
            for (byte pre = 0; pre < Fighter.getSlotCount(); pre++) {
                short linked;
                if ((linked = Fighter.getLinkedSkill(
                        skills.idGrid[skills.selRow][skills.selCol], pre)) != -1) {
                    for (byte otherRow = 0; otherRow < skills.idGrid.length; otherRow++) {
                        for (byte otherCol = 0; otherCol < skills.idGrid[otherRow].length; otherCol++) {
                            if (linked == skills.idGrid[otherRow][otherCol]) {
                                desc = desc + "前置穴位" + (pre + 1) + ":"
                                        + skills.nameGrid[otherRow][otherCol]
                                        + "{"
                                        + Fighter.getPrereqLevel(skillId,
                                        pre)
                                        + "重}(当前{"
                                        + skills.getTypeById(skills.idGrid[otherRow][otherCol])
                                        + "}重)<LF>";
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Unqueued acupoints also show the qi cost and the success percentage, with both values in
        // braces.
        if (total == 0) {
            if (skills.lastCode == 0) {
                String cost = desc + "所需真气:" + skills.getValueById(skillId) + "<LF>";
                desc = cost + "所需铜钱:" + skills.getCostById(skillId) + "<LF>";
            } else {
                String cost = desc + "所需真气:{" + skills.getValueById(skillId) + "}<LF>";
                desc = cost + "打通成功率:{" + skills.getCostById(skillId) + "}%<LF>";
            }
        }
        return desc + "描述:<LF>" + skills.textGrid[skills.selRow][skills.selCol];
    }

    /**
     * Dispatches keys by group, which matches the screen code that owns them: 7 for the main view,
     * -93 for the confirmation and 11 for the action menu. Keys that no case handles are ignored.
     */
    final void onKeyPressed(byte group, int key) {
        if (group == 7) {
            // Any key in the main view restarts the countdown that paint decrements.
            skills.cursor = 20;
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (skills.lastCode == 1) {
                        // columns 4-7 of a node hold the neighbour reached by keys 1-4
                        switch (key) {
                            case 1:
                                cursor = MartialArtsMenu.nodeData[cursor][4];
                                return;
                            case 2:
                                cursor = MartialArtsMenu.nodeData[cursor][5];
                                return;
                            case 3:
                                cursor = MartialArtsMenu.nodeData[cursor][6];
                                return;
                            case 4:
                                cursor = MartialArtsMenu.nodeData[cursor][7];
                                return;
                        }
                    } else {
                        // Grid mode leaves movement to the panel, which updates selRow/selCol.
                        skills.moveCursor(key);
                    }
                    return;
                case 5:
                    // Key 5 goes straight to the training confirmation for the selected cell, as
                    // the menu's second entry also does.
                    openTrainDialog();
                    return;
                case 6:
                    // Key 6 opens the action menu only from the main view. Grid mode gets
                    // description, upgrade and hotkey entries, and chart mode gets description and
                    // open-meridian entries.
                    if (((BaseScreen) game.mainScreen).screenCode == 7) {
                        game.startScreen.selectedIndex = 0;
                        if (skills.lastCode == 0) {
                            MartialArtsMenu.this.menuItems = new String[]{
                                    "武功说明", "武功升级", "配置快捷"};
                        } else {
                            MartialArtsMenu.this.menuItems = new String[]{
                                    "经脉说明", "打通经脉"};
                        }
                        ((BaseScreen) game.mainScreen).screenCode = 11;
                        return;
                    }
                    break;
                case 7:
                    // Key 7 leaves the screen: it clears the grids, drops the menu and resets the
                    // main screen's session.
                    skills.clearGrids();
                    MartialArtsMenu.this.menuItems = null;
                    game.mainScreen.resetSession();
                    break;
                // Key codes 49 to 56 are the characters '1' to '8', mapped to hotkey indexes 0 to
                // 7, so '3' (51) binds index 2.
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    // When canSetHotkey refuses, it has already shown its message, and the key
                    // does nothing else.
                    if (canSetHotkey()) {
                        int index = 0;
                        switch (key) {
                            case 49:
                                index = 0;
                                break;
                            case 50:
                                index = 1;
                                break;
                            case 51:
                                index = 2;
                                break;
                            case 52:
                                index = 3;
                                break;
                            case 53:
                                index = 4;
                                break;
                            case 54:
                                index = 5;
                                break;
                            case 55:
                                index = 6;
                                break;
                            case 56:
                                index = 7;
                                break;
                        }
                        bindHotkey((byte) index);
                        return;
                    }
                    break;
            }
            return;
        }
        // Handles the confirmation opened by openTrainDialog.
        if (group == -93) {
            switch (key) {
                case 6:
                    // sends the ids of all entries with pending training; first pass counts them
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(bytes)).writeShort(4207);
                        out.writeByte(skills.lastCode);
                        byte count = 0;
                        // Two passes because the count must be written before the ids. With two
                        // pending cells, the body is 2 + 1 + 1 + 2 * 2 = 8 bytes.
                        for (byte pass = 0; pass < 2; pass++) {
                            for (byte row = 0; row < skills.flagGrid.length; row++) {
                                for (byte col = 0; col < skills.flagGrid[row].length; col++) {
                                    if (skills.flagGrid[row][col] > 0) {
                                        if (pass == 0) {
                                            count++;
                                        } else {
                                            out.writeShort(skills.idGrid[row][col]);
                                        }
                                    }
                                }
                            }
                            if (pass == 0) {
                                out.writeByte(count);
                                // With nothing pending, nothing is sent, and the session is reset
                                // instead of entering the result state.
                                if (count == 0) {
                                    game.mainScreen.resetSession();
                                    return;
                                }
                            }
                        }
                        // toByteArray returns a copy, so closing the stream afterwards does not
                        // affect the queued bytes.
                        NetworkClient.enqueue(bytes.toByteArray());
                        out.close();
                    } catch (Exception ignored) {
                    }
                    // Reached after a normal send and also after a swallowed exception, so the
                    // result state is entered in both cases.
                    game.mainScreen.setResultState(true);
                    return;
                case 7:
                    // Cancelling undoes the pending mark added by openTrainDialog on the same
                    // cell. The selection must not have moved in between.
                    skills.flagGrid[skills.selRow][skills.selCol]--;
                    ((BaseScreen) game.mainScreen).screenCode = 7;
                    break;
            }
            return;
        }
        // Action menu keys: 1 and 2 move the highlight and clamp it at the ends without wrapping,
        // 5 picks an entry and 7 closes the menu.
        if (group == 11) {
            l4:
            switch (key) {
                case 1:
                    game.startScreen.selectedIndex = (byte) (game.startScreen.selectedIndex - 1);
                    if (game.startScreen.selectedIndex < 0) {
                        game.startScreen.selectedIndex = 0;
                    }
                    return;
                case 2:
                    game.startScreen.selectedIndex = (byte) (game.startScreen.selectedIndex + 1);
                    if (game.startScreen.selectedIndex > MartialArtsMenu.this.menuItems.length - 1) {
                        game.startScreen.selectedIndex = (byte) (MartialArtsMenu.this.menuItems.length - 1);
                    }
                    return;
                case 5:
                    switch (game.startScreen.selectedIndex) {
                        case 0:
                            // Entry 0 wraps the description to the screen width minus 10, stores
                            // it in the panel's list and opens screen 80 from its first page.
                            skills.listItems = game.formatText(buildDescription(),
                                    MainGameCanvas.screenWidth - 10, true);
                            ((BaseScreen) game.mainScreen).screenCode = 80;
                            game.startScreen.mapPanel.pageOffset = 0;
                            // Leaves the outer switch, after which the method ends just as a
                            // return would.
                            break l4;
                        case 1:
                            openTrainDialog();
                            return;
                        // Entry 2 exists only in grid mode. It swaps in the eight digit entries
                        // and opens the hotkey list on screen 15.
                        case 2:
                            if (skills.lastCode == 0) {
                                game.startScreen.selectedIndex = 0;
                                MartialArtsMenu.this.menuItems = new String[]{
                                        "数字1", "数字2", "数字3", "数字4",
                                        "数字5", "数字6", "数字7", "数字8"};
                                ((BaseScreen) game.mainScreen).screenCode = 15;
                                return;
                            }
                            break;
                    }
                    return;
                case 7:
                    MartialArtsMenu.this.menuItems = null;
                    ((BaseScreen) game.mainScreen).screenCode = 7;
                    return;
            }
        }
    }

    /**
     * Drives the eight-entry hotkey list. Keys 1 and 2 move and wrap between 0 and 7, and key 5
     * binds the highlighted index and closes the list only when canSetHotkey agrees. Key 7 closes
     * without binding.
     */
    final void onNavigate(int key) {
        switch (key) {
            case 1:
                game.startScreen.selectedIndex = (byte) (game.startScreen.selectedIndex - 1);
                if (game.startScreen.selectedIndex < 0) {
                    game.startScreen.selectedIndex = 7;
                }
                return;
            case 2:
                game.startScreen.selectedIndex = (byte) (game.startScreen.selectedIndex + 1);
                if (game.startScreen.selectedIndex > 7) {
                    game.startScreen.selectedIndex = 0;
                }
                return;
            case 5:
                if (canSetHotkey()) {
                    bindHotkey(game.startScreen.selectedIndex);
                    break;
                }
                return;
            case 7:
                break;
            default:
                return;
        }
        ((BaseScreen) game.mainScreen).screenCode = 7;
    }

    /**
     * Opens the confirmation for the selected cell: it remembers the position by mode, marks the
     * cell pending and builds the prompt text.
     */
    private void openTrainDialog() {
        if (skills.lastCode == 1) {
            // Chart and grid modes record their last position in separate static pairs.
            MartialArtsMenu.lastSelectX = skills.selCol;
            MartialArtsMenu.lastSelectY = skills.selRow;
        } else {
            MartialArtsMenu.lastTrainX = skills.selCol;
            MartialArtsMenu.lastTrainY = skills.selRow;
        }
        short skillId = skills.idGrid[skills.selRow][skills.selCol];
        // The pending mark feeds total in paint and buildDescription. Key 6 in group -93 sends
        // every marked cell, and key 7 removes this mark.
        skills.flagGrid[skills.selRow][skills.selCol]++;
        if (skills.lastCode == 0) {
            // The grid-mode prompt names the qi and coin costs. The chart-mode prompt names the qi
            // cost and success rate, and states that a failure returns half the qi.
            confirmText = "确认修炼{" + skills.nameGrid[skills.selRow][skills.selCol]
                    + "}?(花费角色真气:{" + skills.getValueById(skillId) + "};铜币:{"
                    + skills.getCostById(skillId) + "})";
        } else {
            confirmText = "确认修炼{" + skills.nameGrid[skills.selRow][skills.selCol]
                    + "}?(耗费真气:{" + skills.getValueById(skillId) + "};成功率:{"
                    + skills.getCostById(skillId) + "%};若穴位修炼{失败},则返还所需真气的{一半})";
        }
        ((BaseScreen) game.mainScreen).screenCode = -93;
    }

    /**
     * Hotkeys are refused in chart mode, for skills whose level is 0 or less, and for skills whose
     * name ends with the passive marker. The last two refusals show a message.
     */
    private boolean canSetHotkey() {
        if (skills.lastCode == 1) {
            return false;
        }
        if (skills.typeGrid[skills.selRow][skills.selCol] <= 0) {
            game.mainScreen.showMessage("1级以上武功才能设置到快捷键.", (byte) 7);
            return false;
        }
        if (skills.nameGrid[skills.selRow][skills.selCol].endsWith("(被动)")) {
            game.mainScreen.showMessage("被动武功不能设置到快捷键.", (byte) 7);
            return false;
        }
        return true;
    }

    /**
     * The slot is offset by the current page, so index 2 on page offset 8 writes slot 10. Pressing
     * the slot that already holds this skill clears it, and any other slot is assigned this skill
     * at its current level.
     */
    private void bindHotkey(byte index) {
        byte slot = (byte) (index + game.skillPage);
        // pressing the key already bound to this skill clears it
        if (game.playerData.slotBindings[slot][1] == 0
                && game.playerData.slotBindings[slot][0] == skills.idGrid[skills.selRow][skills.selCol]) {
            game.playerData.clearSlot(slot, slot);
        } else {
            game.playerData.assignSlot(slot,
                    skills.idGrid[skills.selRow][skills.selCol], (byte) 0,
                    skills.typeGrid[skills.selRow][skills.selCol], (byte) -1,
                    (byte) -1, true);
        }
    }

    /**
     * The canvas supplying graphics, images, fonts, player data and the other screens.
     */
    private MainGameCanvas game;
    /**
     * The shared panel with the grids and selection, also used as the mapPanel of startScreen.
     */
    private MapPanel skills;
    /**
     * Entries for the current option list. It is null when no list is open, and paint reads its
     * length on screens 11 and 15.
     */
    private String[] menuItems;
    /**
     * Row index into nodeData for chart mode. It changes only through the neighbour columns, so it
     * stays within the table.
     */
    private short cursor;
    /**
     * Top-left corner of the chart, recomputed by drawLinks on each chart-mode paint.
     */
    private int originX;
    private int originY;
    /**
     * Prompt shown on screen -93, rebuilt each time openTrainDialog runs.
     */
    private String confirmText;
    /**
     * Last chart-mode and grid-mode positions passed to the confirmation. They are -1 until the
     * first training prompt in each mode.
     */
    public static byte lastSelectX = -1;
    public static byte lastSelectY = -1;
    public static byte lastTrainX = -1;
    public static byte lastTrainY = -1;
    // per node: id, kind, x, y, then the neighbour index for each of the directions 1-4
    private static short[][] nodeData = {
            {41, 1, 21, 26, 1, 4, 3, 5},
            {42, 2, 28, 13, 1, 5, 0, 2},
            {43, 0, 37, 23, 1, 6, 5, 2},
            {44, 1, 9, 48, 3, 3, 3, 4},
            {45, 1, 20, 38, 0, 9, 3, 5},
            {46, 2, 30, 30, 1, 10, 4, 6},
            {47, 0, 36, 42, 2, 11, 5, 7},
            {48, 0, 47, 38, 7, 12, 6, 12},
            {49, 1, 16, 72, 9, 13, 8, 15},
            {50, 1, 23, 59, 4, 14, 8, 10},
            {51, 2, 28, 47, 5, 15, 9, 11},
            {52, 0, 41, 67, 6, 16, 15, 11},
            {53, 0, 56, 69, 7, 12, 11, 12},
            {54, 1, 14, 88, 8, 13, 13, 14},
            {55, 1, 18, 99, 9, 17, 13, 16},
            {56, 2, 30, 69, 10, 18, 14, 16},
            {57, 0, 46, 94, 11, 19, 14, 16},
            {58, 1, 15, 134, 14, 17, 17, 19},
            {59, 2, 31, 80, 15, 18, 14, 16},
            {60, 0, 40, 116, 16, 19, 17, 19}
    };
    private String statusText;
}
