/*
 * Shows a character profile panel, either for the local player (self mode) or for another player
 * reached through the friend view, and lets the local player spread attribute points over four
 * rows. setup copies the profile values into fields, resets the shared cursor and map scroll, and
 * switches the main screen to code 13. paint then draws the header, vitals, attribute rows and
 * extras, with drawStats reading the rowOffset that paint has built up. In self mode, handleKey
 * moves the shared startScreen.menuCursor over the four rows and moves points between pointsLeft
 * and allocated; a confirmed key 6 calls submitPoints, which queues the allocations as a message
 * and clears them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class AttributePointsPanel
{
    /**
     * Shared canvas; all drawing, player data, screen switching and the cursor used by this panel
     * go through it.
     */
    private MainGameCanvas game;
    /**
     * 0 or 1; key 1 sets it to 1 only when player value 36 is zero, which blinks the first header
     * icon and shows the tip box, and key 2 returns it to 0.
     */
    private int mode;
    /**
     * True while the yes/no prompt is shown; keys 1 to 5 then do nothing, key 6 answers yes and
     * key 7 answers no.
     */
    private boolean confirming;
    /**
     * One pair per attribute row: [0] is always drawn, and [1] follows a separator sprite only
     * when it is larger and points are not being allocated.
     */
    private int[][] attrRanges;
    private int[] attrExtras;
    private boolean selfMode;
    private String name;
    private String guild;
    private String title;
    private String className;
    private int level;
    private int coins;
    private byte sect;
    private byte gender;
    private int[] vitals;
    private int[] vitalsMax;
    private int[] innerPower;
    /**
     * A value of 1 makes paint show the role status list instead of the panel; key 2 sets it, and
     * keys 1 or 2 clear it again.
     */
    private byte pendingStep;
    /**
     * Layout cursor rebuilt on every paint call: it starts at 70 and grows section by section, and
     * drawStats reads it, so drawStats must run after the vitals rows.
     */
    private short rowOffset;
    private short rowHeight;
    private String remark;
    private int bodyColour;
    private int headColour;
    private byte hair;
    private int[] crystals;
    private int intimacy;
    private String partner;
    private int bondLevel;
    private byte relation;
    private int bondBonus;
    /**
     * Points added to each of the four rows but not yet sent; as bytes they are capped at 127 by
     * key 4, and submitPoints and key 7 zero them.
     */
    private byte[] allocated;
    /**
     * Points not yet placed in allocated; keys 3 and 4 move one point at a time between this field
     * and allocated, so their sum stays unchanged.
     */
    private short pointsLeft;
    private static final String[] attrNames;
    /**
     * Set by setup when player value 14 is below 5, flipped by key 5 outside mode 1, and cleared
     * by every other key in self mode.
     */
    private boolean flagToggled;

    /**
     * Allocates the fixed-size arrays here so that paint and handleKey can index them even before
     * setup replaces attrRanges and attrExtras.
     */
    public AttributePointsPanel(MainGameCanvas game) {
        this.mode = 0;
        this.confirming = false;
        this.className = null;
        this.vitals = new int[2];
        this.vitalsMax = new int[2];
        this.innerPower = new int[2];
        this.pendingStep = 0;
        this.allocated = new byte[4];
        this.attrRanges = new int[4][2];
        this.attrExtras = new int[4];
        this.game = game;
    }

    /**
     * Keeps the caller's arrays (attrRanges, attrExtras, crystals) by reference rather than
     * copying them. In self mode it seeds pointsLeft from player value 36.
     */
    public final void setup(final boolean selfMode, final String name, final int level, final byte sect, final String guild, final byte gender, final int coins, final int innerPower0, final int innerPower1, final int[][] attrRanges, final int[] attrExtras, final int health, final int inner, final int healthMax, final int innerMax, final String remark, final int bodyColour, final int headColour, final byte hair, final String title, final int[] crystals, final int intimacy, final String partner, final int bondLevel, final byte relation, final int bondBonus) {
        this.mode = 0;
        this.confirming = false;
        this.selfMode = selfMode;
        this.name = name;
        this.level = level;
        this.sect = sect;
        this.gender = gender;
        // sect indexes the name table directly, so it must be a valid index or the lookup throws.
        this.className = Fighter.sectNames[sect];
        this.guild = guild;
        this.title = title;
        this.coins = coins;
        this.innerPower[0] = innerPower0;
        this.innerPower[1] = innerPower1;
        this.attrRanges = attrRanges;
        this.attrExtras = attrExtras;
        this.vitals[0] = health;
        this.vitals[1] = inner;
        this.vitalsMax[0] = healthMax;
        this.vitalsMax[1] = innerMax;
        this.remark = remark;
        this.game.startScreen.menuCursor = 0;
        this.game.scrollEnabled = true;
        // The chained assignment zeroes both scroll offsets.
        this.game.mapScrollY = (this.game.mapScrollX = 0);
        ((BaseScreen) this.game.mainScreen).screenCode = 13;
        this.bodyColour = bodyColour;
        this.headColour = headColour;
        this.hair = hair;
        this.crystals = crystals;
        this.intimacy = intimacy;
        this.partner = partner;
        this.bondLevel = bondLevel;
        this.relation = relation;
        this.bondBonus = bondBonus;
        if (this.selfMode) {
            this.pointsLeft = (short) this.game.playerData.getValue((byte)36);
            if (this.game.playerData.getValue((byte)14) < 5) {
                this.flagToggled = true;
            }
        }
    }

    /**
     * canAllocate becomes 1 only in self mode with player value 36 above zero; it picks the hint
     * text and enables allocation markers in drawStats. The prompt labels at the end are drawn in
     * every branch.
     */
    public final void paint(final int x, final int y) {
        int canAllocate = 0;
        if (this.selfMode && (short) this.game.playerData.getValue((byte)36) > 0) {
            canAllocate = 1;
        }
        this.rowOffset = 70;
        this.rowHeight = (short)(MainGameCanvas.fontHeight + 3);
        // Box height grows with the rows. For example, with a fontHeight of 12 the rowHeight is
        // 15, and a self-mode panel passes y + 70 + 90 + 10 + 140 = y + 310.
        this.game.drawFramedBox((byte)15, x, y, 176, y + this.rowOffset + 6 * this.rowHeight + 10 + (this.selfMode ? 140 : 80), true);
        // A nonzero pendingStep outside self mode falls through to the normal panel.
        if (this.pendingStep != 0 && this.selfMode) {
            if (this.pendingStep == 1) {
                this.drawRoleStatus(x, y);
                this.game.drawArrowIcon(82, 4 + GameScreen.frameCounter / 3 % 2, 0);
            }
        }
        else {
            // With nothing to allocate, pointsLeft is resynced from the player value on every
            // frame.
            if (this.selfMode && canAllocate == 0) {
                this.pointsLeft = (short) this.game.playerData.getValue((byte)36);
            }
            if (this.selfMode) {
                // Four icons go 39 px apart at x = 20, 59, 98 and 137. The last three get an
                // overlay rectangle, and only the first blinks an outline, every 5 frames in mode
                // 1.
                int iconX = 20;
                final int[] iconFrames = { 12, 12, 31, 32 };
                for (byte b = 0; b < 4; ++b) {
                    this.game.drawSprite(iconX, 7, 19, 19, 0, 0, this.game.iconImages[11], 0);
                    this.game.drawSprite(iconX + 2, 9, 15, 15, 15 * iconFrames[b], 0, this.game.iconImages[2], 0);
                    if (b > 0) {
                        this.game.drawRgbRect(this.game.lineColors, iconX + 2, 9, 15, 15);
                    }
                    if (b == 0 && this.mode == 1) {
                        this.game.graphics.setColor(MainGameCanvas.colorPalette[0][0]);
                        if (GameScreen.frameCounter / 5 % 2 == 0) {
                            this.game.graphics.drawRect(iconX + 2, 9, 15, 15);
                        }
                    }
                    iconX += 39;
                }
            }
            // The header moves down 20 px in self mode to clear the icon strip.
            final int top = y + (this.selfMode ? 20 : 0);
            int left = x;
            if (this.selfMode) {
                if (this.game.bannerImage != null) {
                    // The pointer shows under the same conditions in which key 5 opens viewPlayer
                    // (mode 0, banner present, value 36 zero).
                    if (this.mode == 0 && this.game.playerData.getValue((byte)36) == 0) {
                        this.game.drawPointerIcon(left + 8 + GameScreen.frameCounter / 3 % 2 + this.game.bannerImage.getWidth(), top + 5 + this.game.bannerImage.getHeight() / 2, 3);
                    }
                    this.game.graphics.drawImage(this.game.bannerImage, left + 8, top + 8, 0);
                }
                else {
                    this.game.mainScreen.drawPortrait(left + 20, top + 10);
                }
            }
            else if (this.game.iconImage != null) {
                this.game.drawPointerIcon(left + 8 + GameScreen.frameCounter / 3 % 2 + this.game.iconImage.getWidth(), top + 5 + this.game.iconImage.getHeight() / 2, 3);
                // Drawn at fixed 8,8 rather than relative to x and y.
                this.game.graphics.drawImage(this.game.iconImage, 8, 8, 0);
            }
            else {
                this.drawFigure(20, 10);
            }
            this.game.drawSprite(left + 8, top + 61, 22, 11, 66, 0, this.game.iconImages[18], 0);
            this.game.drawSprite(left + 64, top + 61, 12, 12, 12, 0, this.game.iconImages[8], 0);
            this.game.drawNumber(left + 30, top + 63, this.level, 20);
            this.game.drawNumber(left + 80, top + 63, this.coins, 20);
            // Three header text lines, 18 px apart.
            final int[] lineY = { top + 4, top + 22, top + 40 };
            if (this.selfMode) {
                this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
                this.game.graphics.drawString(this.guild, left + 74, lineY[0], 0);
                this.game.graphics.drawString(this.title + " " + this.name, left + 74, lineY[1], 0);
                // In self mode the third line shows the point count only while points remain; the
                // class name appears only for other players.
                if (this.pointsLeft > 0) {
                    this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
                    this.game.graphics.drawString("属性点", left + 74, lineY[2], 20);
                    this.game.drawColorText("" + this.pointsLeft, left + 74 + MainGameCanvas.smallFont.stringWidth("属性点"), lineY[2], 20, 4);
                    this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
                }
            }
            else {
                this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
                this.game.graphics.drawString(this.guild, left + 74, lineY[0], 0);
                this.game.graphics.drawString(this.title + " " + this.name, left + 74, lineY[1], 0);
                this.game.graphics.drawString(this.className, left + 74, lineY[2], 0);
            }
            // The remark icon starts just after the title and name. It is clamped to screenWidth -
            // 100 so it stays on screen, and the remark box sits 50 px further right on the third
            // line: with screenWidth 240 and remarkX 200, the icon goes at 140 and the box at 190.
            int remarkX = left + 74 + MainGameCanvas.smallFont.stringWidth(this.title + " " + this.name) + 2;
            if (this.remark != null && this.remark.trim().length() > 0) {
                this.game.drawSprite(Math.min(remarkX, MainGameCanvas.screenWidth - 100), lineY[1], 15, 15, 360, 0, this.game.iconImages[2], 0);
                remarkX = Math.min(remarkX, MainGameCanvas.screenWidth - 100) + 50;
                this.game.startScreen.drawTextBox(remarkX, lineY[2], this.game.formatText(this.remark, 100, false), 100, (byte)1);
            }
            this.rowOffset += 5;
            // Row 0 is health and row 1 is inner power: value, separator, maximum, then a 35 px
            // bar drawn from vitalsMax and vitals in palette colour 4 - row.
            for (int row = 0; row < 2; ++row) {
                this.game.drawColorText((row == 0) ? "气血" : "内力", left + 5, top + this.rowOffset + this.rowHeight * row, 0, 2);
                this.game.drawNumber(left + 107, top + this.rowOffset + this.rowHeight * row + 4, this.vitals[row], 24);
                this.game.drawSprite(left + 108, this.rowOffset + this.rowHeight * row + top + 4, 5, 7, 50, 0, this.game.iconImages[5], 0);
                this.game.drawNumber(left + 112, this.rowOffset + this.rowHeight * row + top + 4, this.vitalsMax[row], 20);
                this.game.mainScreen.drawProgressBar(left + 45, this.rowOffset + this.rowHeight * row + top + 5, 35, 4, MainGameCanvas.colorPalette[5][1], MainGameCanvas.colorPalette[4 - row][0], this.vitalsMax[row], this.vitals[row], true);
                // The innerPower icon and number appear only for positive values.
                if (this.innerPower[row] > 0) {
                    this.game.drawSprite(left + 125, this.rowOffset + this.rowHeight * row + top - 3, 15, 15, 0 + row * 15, 0, this.game.iconImages[2], 0);
                    this.game.drawNumber(left + 140, this.rowOffset + this.rowHeight * row + top + 4, this.innerPower[row], 20);
                }
            }
            // Skips the two vitals rows, plus 20 px in self mode, so the attribute grid starts
            // below them.
            this.rowOffset += (short)((this.rowHeight << 1) + (this.selfMode ? 20 : 0));
            this.drawStats(x, y, (byte)canAllocate);
            if (this.selfMode) {
                if (!this.game.playerData.isLocked() && this.pointsLeft > 0) {
                    // The hint wording depends on canAllocate; it is drawn only when the player
                    // data is not locked and points remain.
                    this.game.startScreen.drawTextBox(-1000, MainGameCanvas.screenHeight - 5 * MainGameCanvas.fontHeight, this.game.formatText((canAllocate == 0) ? "按数字4、6或左右方向键分配点数" : "按数字键4/6或导航键左/右分配点数,左软键保存设置", MainGameCanvas.screenWidth - 10, true), MainGameCanvas.screenWidth - 10, (byte)0);
                }
                if (this.mode == 1) {
                    // The tip text is chosen by whether player value 14 has reached 20.
                    final String[] tipLines = this.game.formatText((this.game.playerData.getValue((byte)14) >= 20) ? "乾坤大挪移<LF>气血上限提高10%." : "乾坤大挪移<LF>人物达到20级时,会突破后天境界.达到先天境界,并获得神秘惊喜.", MainGameCanvas.screenWidth, true);
                    this.game.startScreen.drawTextBox(-1000, 22, tipLines, MainGameCanvas.screenWidth, (byte)0);
                }
                if (this.game.playerData.statusFlags > 0L) {
                    this.game.drawArrowIcon(82, 191 - GameScreen.frameCounter / 3 % 2, 2);
                }
            }
            else {
                this.game.drawArrowIcon(163 + GameScreen.frameCounter / 3 % 2, 110, 1);
            }
        }
        // The right label reads 加点 only when pointsLeft is below player value 36, meaning at least
        // one point sits in allocated, which is the same test key 6 uses before submitting.
        if (this.selfMode) {
            if (this.confirming) {
                this.game.showText("是否执行属性加点?", -1, false);
                this.game.drawActionLabels("否", "是");
            }
            else {
                this.game.drawActionLabels("返回", (this.pointsLeft < (short) this.game.playerData.getValue((byte)36)) ? "加点" : "");
            }
        }
    }

    /**
     * Combines this panel's sect, gender, colours and hair with the equipment arrays held by the
     * friend view.
     */
    public final void drawFigure(final int x, final int y) {
        this.game.drawCharacter(x, y, this.sect, this.game.startScreen.friendView.weaponTypes[0], (byte)2, this.game.mainScreen.portraitAction, GameScreen.frameCounter, this.gender, this.sect, this.game.startScreen.friendView.equipIds, this.game.startScreen.friendView.equipIcons, this.game.startScreen.friendView.equipLevels, true, this.game.mainScreen.portraitExtraAction, false, this.bodyColour, this.headColour, this.hair);
    }

    /**
     * Lists a label for each set bit 1..buffIconCount of statusFlags, in two 88 px columns with
     * rows 20 px apart. For example, the third set bit has count 2, so it lands in column 0 at y +
     * 45.
     */
    private void drawRoleStatus(final int x, final int y) {
        this.game.graphics.setColor(16777215);
        this.game.graphics.drawString("角色状态", x + 88, y + 10, 17);
        final byte[] shown = new byte[BattleScreen.buffIconCount];
        byte count = 0;
        for (byte bit = 1; bit < BattleScreen.buffIconCount + 1; ++bit) {
            if (BattleScreen.isBitSet(this.game.playerData.statusFlags, bit)) {
                shown[count] = BattleScreen.buffIconIds[bit - 1];
                this.game.graphics.drawString(BattleScreen.keyLabels[shown[count]], x + 8 + count % 2 * 176 / 2, y + 25 + count / 2 * 20, 20);
                ++count;
            }
        }
    }

    /**
     * Two passes of four rows: attrNames[j + i*4] gives names 0-3 to the left column and 4-7 to
     * the right. The attrRanges numbers sit at x + 55 on both passes, while attrExtras appear only
     * under the right column.
     */
    private void drawStats(final int x, final int y, final byte allocating) {
        // Maps row j to the attribute type passed to hasAttributeBonus and to the switch below.
        final byte[] attrTypes = { 2, 4, 3, 5 };
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Colour 1 marks a left-column name whose row already has allocated points; every
                // other name uses colour 2.
                this.game.drawColorText(AttributePointsPanel.attrNames[j + (i << 2)], x + 5 + i * 88, y + this.rowOffset + this.rowHeight * j, 0, (i == 0 && this.allocated[j] > 0) ? 1 : 2);
                if (this.attrRanges[j][1] > this.attrRanges[j][0] && allocating == 0) {
                    this.game.drawNumber(x + 55, y + this.rowOffset + 5 + this.rowHeight * j, this.attrRanges[j][0], 24);
                    this.game.drawSprite(x + 60, y + this.rowOffset + 5 + this.rowHeight * j, 5, 7, 75, 0, this.game.iconImages[5], 0);
                    this.game.drawNumber(x + 70, y + this.rowOffset + 5 + this.rowHeight * j, this.attrRanges[j][1], 20);
                }
                else {
                    this.game.drawNumber(x + 55, y + this.rowOffset + 5 + this.rowHeight * j, this.attrRanges[j][0], 24);
                }
                if (i == 1) {
                    this.game.drawNumber(x + 55 + 88, y + this.rowOffset + 5 + this.rowHeight * j, this.attrExtras[j], 24);
                }
                if (this.selfMode) {
                    final int rowY = y + this.rowOffset + 5 + this.rowHeight * j;
                    final byte attrType = attrTypes[j];
                    if (this.game.mainScreen.hasAttributeBonus(attrType)) {
                        // The bonus goes just right of the column's number, at x + 67 + i*88, and
                        // the value starts 7 px past its sign sprite.
                        int bonusX = x + 45 + i * 88 + 20 + 2;
                        this.game.drawSprite(bonusX, rowY, 5, 7, 85, 0, this.game.iconImages[5], 0);
                        bonusX += 7;
                        // player value key holding the bonus for this attribute
                        int valueKey = -1;
                        switch (attrType) {
                            case 2:
                                valueKey = 28;
                                break;
                            case 3:
                                valueKey = 30;
                                break;
                            case 4:
                                valueKey = 32;
                                break;
                            case 5:
                                valueKey = 34;
                                break;
                            default:
                                break;
                        }
                        // The bonus is the value doubled and then integer-divided by 10, so 47
                        // becomes 94 / 10 = 9.
                        this.game.drawNumber(bonusX, rowY, (this.game.playerData.getValue((byte)valueKey) << 1) / 10, 20);
                    }
                }
                // The allocation marker always shows for rows that already hold points; on the
                // cursor row with none allocated, it blinks every 3 frames while points remain.
                if (allocating == 1 && !this.game.playerData.isLocked() && (this.allocated[j] > 0 || (this.allocated[j] == 0 && this.pointsLeft > 0 && j == this.game.startScreen.menuCursor && GameScreen.frameCounter / 3 % 2 == 0))) {
                    this.game.drawSprite(x + 64, y + this.rowOffset + 5 + this.rowHeight * j, 5, 7, 85, 0, this.game.iconImages[5], 0);
                    this.game.drawNumber(x + 75, y + this.rowOffset + 5 + this.rowHeight * j, this.allocated[j], 20);
                }
            }
        }
        if (allocating == 1 && !this.game.playerData.isLocked()) {
            this.game.graphics.setColor(16776960);
            final byte blink = (byte)(GameScreen.frameCounter / 4 % 2);
            // The cursor rectangle alternates every 4 frames between 90x20 and an inset 88x18 box
            // on the menuCursor row.
            this.game.graphics.drawRect(x + 1 + blink, y - 2 + blink + this.rowOffset + this.rowHeight * this.game.startScreen.menuCursor, 90 - blink * 2, 20 - blink * 2);
        }
        // The five crystal counts (crystals needs at least five entries) and intimacy fill a 2x3
        // grid, followed by relation lines that start four rows below rowOffset.
        if (this.selfMode && this.crystals != null) {
            final String[] stoneNames = { "金晶石", "木晶石", "水晶石", "火晶石", "土晶石", "亲密" };
            final int extraY = y - 2 + this.rowOffset + (this.rowHeight << 2);
            for (int k = 0; k < stoneNames.length; ++k) {
                final int colX = x + 5 + k % 2 * 88;
                this.game.drawColorText(stoneNames[k], colX, extraY + this.rowHeight * (k / 2), 0, 2);
                if (k == 5) {
                    this.game.drawNumber(colX + 50, extraY + this.rowHeight * (k / 2), this.intimacy, 20);
                }
                else {
                    this.game.drawNumber(colX + 50, extraY + this.rowHeight * (k / 2), this.crystals[k], 20);
                }
            }
            // Relation 1 adds the partner line and the 师德 level, relation 0 only the partner line,
            // and any other value only the bonus line, which always comes last.
            if (this.relation == 1) {
                this.game.drawColorText("徒弟 " + this.partner, x + 5, extraY + this.rowHeight * 3, 0, 2);
                this.game.drawColorText("师德 ", x + 5, extraY + (this.rowHeight << 2), 0, 2);
                this.game.drawNumber(x + 5 + 50, extraY + (this.rowHeight << 2), this.bondLevel, 20);
                this.game.drawColorText("情侣攻防加成 " + this.bondBonus + "%", x + 5, extraY + this.rowHeight * 5, 0, 2);
            }
            else if (this.relation == 0) {
                this.game.drawColorText("师父 " + this.partner, x + 5, extraY + this.rowHeight * 3, 0, 2);
                this.game.drawColorText("情侣攻防加成 " + this.bondBonus + "%", x + 5, extraY + (this.rowHeight << 2), 0, 2);
            }
            else {
                this.game.drawColorText("情侣攻防加成 " + this.bondBonus + "%", x + 5, extraY + this.rowHeight * 3, 0, 2);
            }
        }
        else {
            // For other players only intimacy is shown, 6 px lower, followed by the same relation
            // lines.
            final int extraY = y - 2 + this.rowOffset + (this.rowHeight << 2) + 6;
            final int colX = x + 5;
            this.game.drawColorText("亲密", colX, extraY, 0, 2);
            this.game.drawNumber(colX + 50, extraY, this.intimacy, 20);
            if (this.relation == 1) {
                this.game.drawColorText("徒弟 " + this.partner, colX, extraY + this.rowHeight, 0, 2);
                this.game.drawColorText("师德 ", colX, extraY + (this.rowHeight << 1), 0, 2);
                this.game.drawNumber(colX + 50, extraY + (this.rowHeight << 1), this.bondLevel, 20);
                this.game.drawColorText("情侣攻防加成 " + this.bondBonus + "%", colX, extraY + this.rowHeight * 3, 0, 2);
            }
            else if (this.relation == 0) {
                this.game.drawColorText("师父 " + this.partner, colX, extraY + this.rowHeight, 0, 2);
                this.game.drawColorText("情侣攻防加成 " + this.bondBonus + "%", colX, extraY + (this.rowHeight << 1), 0, 2);
            }
            else {
                this.game.drawColorText("情侣攻防加成 " + this.bondBonus + "%", colX, extraY + this.rowHeight, 0, 2);
            }
        }
    }

    /**
     * Outside self mode: key 5 opens the viewed player when an icon image exists; key 4 switches
     * to screen code 14; key 7 sets the friend view's return screen and then, if that id is zero,
     * resets the session.
     */
    protected final void handleKey(final int key) {
        if (!this.selfMode) {
            final FriendViewScreen friendView = this.game.startScreen.friendView;
            switch (key) {
                case 5: {
                    if (friendView.game.iconImage != null) {
                        friendView.game.mainScreen.viewPlayer(friendView.playerName);
                        break;
                    }
                    break;
                }
                case 7: {
                    ((BaseScreen) friendView.game.mainScreen).screenCode = friendView.returnScreenId;
                    break;
                }
            }
            if (key == 4) {
                this.game.startScreen.ready = false;
                ((BaseScreen) this.game.mainScreen).screenCode = 14;
                return;
            }
            if (key == 7) {
                if (this.game.startScreen.friendView.returnScreenId != 0) {
                    ((BaseScreen) this.game.mainScreen).screenCode = this.game.startScreen.friendView.returnScreenId;
                    return;
                }
                this.game.mainScreen.resetSession();
            }
            return;
        }
        // Every self-mode key except 5 clears flagToggled before it is handled.
        if (key != 5) {
            this.flagToggled = false;
        }
        switch (key) {
            case 1: {
                if (this.confirming) {
                    return;
                }
                if (!this.game.playerData.isLocked()) {
                    // The cursor wraps over rows 0..3: moving back from 0 gives 3.
                    --this.game.startScreen.menuCursor;
                    if (this.game.startScreen.menuCursor < 0) {
                        this.game.startScreen.menuCursor = 3;
                    }
                    // Key 1 first leaves the status view; otherwise it enters mode 1 only when no
                    // points remain.
                    if (this.pendingStep == 1) {
                        this.pendingStep = 0;
                        break;
                    }
                    if (this.game.playerData.getValue((byte)36) == 0) {
                        this.mode = 1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.confirming) {
                    return;
                }
                if (!this.game.playerData.isLocked()) {
                    ++this.game.startScreen.menuCursor;
                    if (this.game.startScreen.menuCursor > 3) {
                        this.game.startScreen.menuCursor = 0;
                    }
                    // While the status view is open or points remain, key 2 only clears
                    // pendingStep. Otherwise, in mode 0 it opens the status view if any status
                    // flag is set, and in mode 1 it returns to mode 0.
                    if (this.pendingStep != 0 || this.game.playerData.getValue((byte)36) != 0) {
                        this.pendingStep = 0;
                        break;
                    }
                    if (this.mode == 0) {
                        if (this.game.playerData.statusFlags > 0L) {
                            this.pendingStep = 1;
                            break;
                        }
                        break;
                    }
                    else if (this.mode == 1) {
                        this.mode = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.confirming) {
                    return;
                }
                // Returns one point from the cursor row to pointsLeft, but only if that row holds
                // any.
                if (!this.game.playerData.isLocked() && this.allocated[this.game.startScreen.menuCursor] > 0) {
                    --this.allocated[this.game.startScreen.menuCursor];
                    ++this.pointsLeft;
                    break;
                }
                break;
            }
            case 4: {
                if (this.confirming) {
                    return;
                }
                // The cap of 127 keeps the byte counter from wrapping negative.
                if (!this.game.playerData.isLocked() && this.pointsLeft > 0 && this.allocated[this.game.startScreen.menuCursor] < 127) {
                    ++this.allocated[this.game.startScreen.menuCursor];
                    --this.pointsLeft;
                    break;
                }
                break;
            }
            case 5: {
                if (this.confirming) {
                    return;
                }
                // With no points to spend, key 5 opens the player's own view, matching the pointer
                // drawn in paint; otherwise it flips flagToggled unless in mode 1.
                if (this.mode == 0 && this.game.bannerImage != null && this.game.playerData.getValue((byte)36) == 0) {
                    this.game.mainScreen.viewPlayer(this.game.playerData.name);
                    break;
                }
                if (this.mode != 1) {
                    this.flagToggled = !this.flagToggled;
                    break;
                }
                break;
            }
            // The first press opens the prompt; the second submits if anything is allocated and
            // then closes it. Nothing happens while player value 36 is zero.
            case 6: {
                if (this.selfMode) {
                    if (this.game.playerData.getValue((byte)36) == 0) {
                        return;
                    }
                    if (this.confirming) {
                        if (this.pointsLeft < this.game.playerData.getValue((byte)36)) {
                            this.submitPoints();
                        }
                        this.confirming = false;
                        break;
                    }
                    this.confirming = true;
                    break;
                }
                break;
            }
            // While the prompt is open, key 7 only dismisses it. Otherwise it discards all
            // allocations, resyncs pointsLeft, and then either sends the pending noticeId action
            // once or resets the session.
            case 7: {
                if (this.confirming) {
                    this.confirming = false;
                    return;
                }
                this.game.startScreen.menuCursor = 0;
                for (int i = 0; i < 4; ++i) {
                    this.allocated[i] = 0;
                }
                this.pointsLeft = (short) this.game.playerData.getValue((byte)36);
                if (this.game.mainScreen.sendOnClose) {
                    this.game.mainScreen.sendOnClose = false;
                    this.game.startScreen.sendAction(this.game.mainScreen.noticeId);
                    return;
                }
                this.game.mainScreen.resetSession();
                break;
            }
        }
    }

    /**
     * Writes a 2-byte big-endian code followed by one byte per row, zeroing each allocation as it
     * is written. Exceptions are swallowed, and setResultState(true) runs either way; pointsLeft
     * is left unchanged here.
     */
    public final void submitPoints() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(1015);
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeByte(this.allocated[i]);
                this.allocated[i] = 0;
            }
            // toByteArray copies the buffer, so closing the stream afterwards does not affect the
            // queued bytes.
            NetworkClient.enqueue(byteArrayOutputStream.toByteArray());
            dataOutputStream.close();
        }
        catch (Exception ex) {}
        this.game.mainScreen.setResultState(true);
    }

    static {
        // Eight labels: the first four name the left-column rows that receive points, and the last
        // four the right column.
        attrNames = new String[] { "外功", "内功", "筋骨", "元气", "帮贡", "善恶", "身法", "精气" };
    }
}
