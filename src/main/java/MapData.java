/*
 * Runs a two-stage character-creation screen. The first stage is a grid of eight slots, each a
 * style and gender pair taken from the parallel tables genders and styles. The second stage has
 * three sections: hair, colour and an optional nickname. render draws whichever stage detailMode
 * selects and, on each call, advances the sprite arrays, preview steps, ticker and frame counter.
 * handleKey moves the cursor or section and returns 1 when backing out of the grid, 0 when the
 * detail stage is confirmed, and -1 otherwise. showNameForm replaces the canvas with an LCDUI
 * form, and commandAction stores the validated nickname from it. The getters expose the chosen
 * values.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MapData {
    /**
     * Indexed by gender. Each entry holds the two colours passed as the last colour arguments to
     * drawCharacter for grid slots.
     */
    private static int[][] defaultColors = new int[][]{new int[]{1814269, 19900}, new int[]{16731465, 11796737}};
    /**
     * Eight-step action sequence that both previews cycle through via frameIndex. Steps 5 to 7
     * hold 0, 1 and 2, which render uses as indexes into Fighter.attackTable rather than as
     * actions.
     */
    private static byte[] previewActions = new byte[]{2, 17, 17, 17, 17, 0, 1, 2};
    private MainGameCanvas game;
    /**
     * False while the slot grid is shown. True in the hair, colour and nickname stage.
     */
    private boolean detailMode = false;
    public String nickname;
    /**
     * In the detail stage, 0 is hair, 1 is colour and 2 is nickname; 2 is reached only when
     * nameEnabled is set. In the grid it stays 0, so the title is drawn highlighted.
     */
    private byte sectionIndex;
    /**
     * Slot 0..7 into styles/genders. With four columns, the slot's row is cursorIndex / 4.
     */
    private byte cursorIndex;
    private byte selectedStyle;
    private byte selectedGender;
    private byte colorIndex;
    /**
     * Incremented at the end of each render and passed to every drawCharacter call.
     */
    private int frameCount = 0;
    private int[][] slotSprites = (int[][]) null;
    /**
     * One animated preview sprite per gender. It plays previewActions in place of the idle slot
     * sprite for the highlighted character.
     */
    private int[][] previewSprites = new int[2][5];
    private byte hairIndex;
    /**
     * Current step in previewActions for each gender's preview. It is reset to zeros by
     * resetPreviews.
     */
    private byte[] frameIndex = new byte[2];
    /**
     * X position of the scrolling hint in the bottom bar. It moves 2 px left per frame.
     */
    private int tickerX = 0;
    private int[][] headSprites;
    private int[][] cursorSprites;
    /**
     * Set by the left and right keys in the colour section. While true, render moves colorIndex
     * one cell per frame until cancelSlide clears it.
     */
    private boolean sliding = false;
    /**
     * 3 makes the slide decrease colorIndex; any other value increases it.
     */
    private byte slideDir = (byte) 0;
    /**
     * Four sprite states indexed by style. They are drawn over the highlighted character when its
     * preview sprite's element 1 is 16 or 40.
     */
    private int[][] extraSprites = new int[4][5];
    /**
     * Effect sprite for the attack preview steps. Element 1 set to -1 means no effect is playing.
     */
    private int[] attackEffect;
    private int[][] bodySprites;
    private int[][] iconSprites;
    private boolean unusedFlag = false;
    Form nameForm;
    TextField nameField;
    private Command okCommand;
    private Command backCommand;
    /**
     * Enables the nickname section, and selects which screen's listener the name form uses.
     */
    private boolean nameEnabled;
    /**
     * Parallel to styles: slot i shows gender genders[i] with style styles[i]. Slots 0-3 are
     * gender 0 and slots 4-7 are gender 1, so the two grid rows split by gender.
     */
    private static byte[] genders = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1};
    private static byte[] styles = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 0, (byte) 1, (byte) 2, (byte) 3};
    /**
     * Static top-left corner of each grid slot. It is recomputed by every constructor call from
     * the current screen metrics.
     */
    private static int[][] slotPositions = (int[][]) null;
    /**
     * Indexed [gender][style]. Each entry is a nine-int parameter row passed unchanged to
     * drawCharacter.
     */
    private static int[][][] slotParams = new int[][][]{new int[][]{new int[]{16, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, new int[]{13, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, new int[]{14, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, new int[]{11, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}}, new int[][]{new int[]{8, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, new int[]{5, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, new int[]{18, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, new int[]{7, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}}};

    /**
     * Builds all sprite states up front from actorSprites and skillData, and lays out the eight
     * grid slots for the current screen size. It must run after the canvas has loaded those sprite
     * sets.
     */
    public MapData(MainGameCanvas canvas, boolean hasName) {
        this.attackEffect = new int[5];
        this.game = canvas;
        this.nameEnabled = hasName;
        this.detailMode = false;
        this.headSprites = new int[2][5];
        // One head state per gender, both started on action 2.
        for (byte b = (byte) 0; b < (byte) 2; b++) {
            this.game.actorSprites[0].setState(Fighter.actionFrameId((byte) 2, (byte) 1, b), 0, this.headSprites[b]);
        }
        this.cursorSprites = new int[2][5];
        this.game.skillData.setState(23, 0, this.cursorSprites[0]);
        this.game.skillData.setState(25, 0, this.cursorSprites[1]);
        this.bodySprites = new int[2][5];
        for (byte b = (byte) 0; b < (byte) 2; b++) {
            this.game.actorSprites[0].setState(Fighter.actionFrameId((byte) 2, (byte) 1, b), 0, this.bodySprites[b]);
        }
        this.iconSprites = new int[4][5];
        // Icon states take skillData ids 22 to 25 in order.
        for (int i = 0; i < 4; i++) {
            this.game.skillData.setState(i + 22, 0, this.iconSprites[i]);
        }
        this.cursorIndex = (byte) 0;
        this.sectionIndex = (byte) 0;
        this.slotSprites = new int[styles.length][5];
        // Each slot is animated by the actor sprite set of its own style, started on action 2 for
        // its gender.
        for (byte b = (byte) 0; b < this.slotSprites.length; b = (byte) (b + 1)) {
            this.game.actorSprites[styles[b]].setState(Fighter.actionFrameId((byte) 2, (byte) 1, genders[b]), 0, this.slotSprites[b]);
        }
        slotPositions = new int[styles.length][2];
        // A 10 px margin on each side, split into four equal columns. Example: screenWidth 240
        // gives usableWidth 220 and columnWidth 55, so column 2 sits at x = 2*55 + 10 + 10 = 130.
        int usableWidth = MainGameCanvas.screenWidth - 20;
        int columnWidth = usableWidth / 4;
        for (byte column = (byte) 0; column < 4; column = (byte) (column + 1)) {
            for (byte row = (byte) 0; row < (byte) 2; row = (byte) (row + 1)) {
                // Index row*4+column matches the ordering of styles and genders, so row 0 holds
                // the gender-0 slots.
                slotPositions[(row * 4) + column][0] = ((column * columnWidth) + 10) + 10;
                int top = 6;
                // Larger screens leave room for the title line above the grid; smaller screens
                // start at y = 6.
                if (MainGameCanvas.screenSizeClass > 1) {
                    top = 30 + MainGameCanvas.fontHeight;
                }
                // The row pitch is the fighter height plus 40 px on size class 2, where a label is
                // drawn under each slot, and plus 12 px otherwise.
                slotPositions[(row * 4) + column][1] = top + ((Fighter.fighterHeight + (MainGameCanvas.screenSizeClass == 2 ? 40 : 12)) * row);
            }
        }
        this.frameIndex = new byte[2];
        // frameIndex is all zeros here, so both previews start on previewActions[0].
        for (byte b = (byte) 0; b < (byte) 2; b = (byte) (b + 1)) {
            this.game.actorSprites[0].setState(Fighter.actionFrameId(previewActions[this.frameIndex[b]], (byte) 1, b), 0, this.previewSprites[b]);
        }
        this.extraSprites = new int[4][5];
        for (byte b = (byte) 0; b < this.extraSprites.length; b++) {
            // Ids are 4 + 18 + b, so the four states take skillData ids 22 to 25.
            this.game.skillData.setState(this.extraSprites.length + 18 + b, 0, this.extraSprites[b]);
        }
        this.attackEffect = new int[5];
        // An empty nickname makes confirming the detail stage open the name form when names are
        // enabled.
        this.nickname = "";
    }

    /**
     * Draws one frame of the current stage and advances all animation state as it goes. It must
     * therefore be called exactly once per frame, or the previews and ticker run at the wrong
     * speed.
     */
    public final void render() {
        this.game.drawFramedBox((byte) 15, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, true);
        if (!this.detailMode) {
            // The section title is highlighted while sectionIndex is 0, which it always is in the
            // grid.
            this.game.graphics.setColor(MainGameCanvas.colorPalette[this.sectionIndex == (byte) 0 ? 2 : 0][0]);
            if (MainGameCanvas.screenSizeClass > 1) {
                String str = "选择门派";
                this.game.graphics.drawString(str, 8, 8, 0);
                this.game.graphics.drawLine(8, 8 + MainGameCanvas.fontHeight, 8 + MainGameCanvas.smallFont.stringWidth(str), 8 + MainGameCanvas.fontHeight);
            }
            for (byte b = (byte) 0; b < styles.length; b++) {
                int x = slotPositions[b][0];
                int y = slotPositions[b][1];
                if (this.cursorIndex == b) {
                    this.game.drawFramedBox((byte) 16, x - 15, y - 5, Fighter.fighterWidth + 40, Fighter.fighterHeight + 20, true);
                }
                int[] sprite = this.slotSprites[b];
                // Only the highlighted slot swaps in its gender's animated preview; the others
                // keep their idle slot sprite.
                if (b == this.cursorIndex) {
                    sprite = this.previewSprites[genders[b]];
                }
                this.game.drawCharacter(x, y, styles[b], (byte) 0, (byte) 1, sprite, this.frameCount, genders[b], styles[b], slotParams[genders[b]][styles[b]], new byte[9], new byte[9], false, new int[5], false, defaultColors[genders[b]][0], defaultColors[genders[b]][1], (byte) 0);
                // Advances the slot's own state even when the preview was drawn, so the idle
                // animation keeps running underneath.
                this.game.actorSprites[styles[b]].advance(this.slotSprites[b]);
                if (b == this.cursorIndex) {
                    // When the preview's element 1 is 16 or 40, the style's extra sprite is drawn
                    // instead of the attack effect. The attack effect is drawn only on steps 5 to
                    // 7 while it is active, and is marked finished by setting element 1 to -1 once
                    // advance leaves element 4 at 0.
                    if (sprite[1] != 16 && sprite[1] != 40) {
                        if (this.frameIndex[genders[this.cursorIndex]] >= (byte) 5 && this.attackEffect[1] != -1) {
                            this.game.skillData.drawFrameImages(x, y, this.game.skillSprites, this.attackEffect, 0);
                            this.game.skillData.advance(this.attackEffect);
                            if (this.attackEffect[4] == 0) {
                                this.attackEffect[1] = -1;
                            }
                        }
                    } else {
                        this.game.skillData.drawFrameImages(x, y, this.game.skillSprites, this.extraSprites[styles[b]], 0);
                    }
                }
                // Gender and sect labels are only drawn on size class 2, where the row pitch
                // leaves room for them.
                if (MainGameCanvas.screenSizeClass == 2) {
                    this.game.graphics.setColor(MainGameCanvas.colorPalette[b == this.cursorIndex ? 2 : 0][0]);
                    this.game.graphics.drawString(new StringBuffer().append(genders[b] == 0 ? "男" : "女").append(Fighter.sectNames[styles[b]]).toString(), x + (Fighter.fighterWidth / 2), y + (Fighter.fighterHeight + 15), 17);
                }
            }
            // Each preview moves to its next step when element 4 is 0 after advance. The step
            // wraps from 7 back to 0, and the new step's state is then set.
            for (byte b = (byte) 0; b < this.previewSprites.length; b++) {
                this.game.actorSprites[0].advance(this.previewSprites[b]);
                if (this.previewSprites[b][4] == 0) {
                    this.frameIndex[b] = (byte) (this.frameIndex[b] + 1);
                    if (this.frameIndex[b] > previewActions.length - 1) {
                        this.frameIndex[b] = (byte) 0;
                    }
                    // Only the preview whose gender matches the highlighted slot starts an effect.
                    // It does so on steps 5 to 7, keyed by the slot's style and gender and the raw
                    // step value.
                    if (genders[this.cursorIndex] == b && this.frameIndex[b] >= (byte) 5) {
                        this.attackEffect[1] = 0;
                        this.game.skillData.setState(Fighter.effectFrameId(styles[this.cursorIndex], genders[this.cursorIndex], (byte) 1, previewActions[this.frameIndex[b]]), 0, this.attackEffect);
                    }
                    this.previewSprites[b][1] = -1;
                    byte action = previewActions[this.frameIndex[b]];
                    // the later preview steps play the style's attack actions
                    if (this.frameIndex[b] >= (byte) 5) {
                        // Example: at step 5, previewActions[5] is 0, so the action is the high
                        // byte of attackTable[gender][style][0].
                        action = (byte) (Fighter.attackTable[genders[this.cursorIndex]][styles[this.cursorIndex]][action] >> 8);
                    }
                    this.game.actorSprites[0].setState(Fighter.actionFrameId(action, (byte) 1, b), 0, this.previewSprites[b]);
                }
            }
            for (byte b = (byte) 0; b < this.extraSprites.length; b++) {
                this.game.skillData.advance(this.extraSprites[b]);
            }
            // The description box sits above the 42 px bottom bar. Example: screenHeight 320 and
            // fontHeight 16 give boxHeight 44 and descY = 320 - 43 - 44 - 16 = 217.
            int boxWidth = MainGameCanvas.screenWidth - 8;
            int boxHeight = (MainGameCanvas.fontHeight * 2) + 12;
            int descY = ((MainGameCanvas.screenHeight - 43) - boxHeight) - MainGameCanvas.fontHeight;
            // On landscape screens with style 2 highlighted, the description moves to the top
            // instead.
            if (MainGameCanvas.screenWidth > MainGameCanvas.screenHeight && styles[this.cursorIndex] == 2) {
                descY = MainGameCanvas.fontHeight + 10;
            }
            this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            this.game.graphics.drawString("门派简介", 8, descY, 0);
            this.game.drawFramedBox((byte) 15, 4, descY + MainGameCanvas.fontHeight, boxWidth, boxHeight, true);
            // The clip keeps the wrapped text inside the box. It is restored to the full screen
            // right after, so later drawing is not cut off.
            this.game.graphics.setClip(8, ((descY + MainGameCanvas.fontHeight) + 6), boxWidth - 8, boxHeight - 12);
            this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            String[] lines = this.game.formatText(Fighter.sectDescriptions[styles[this.cursorIndex]], MainGameCanvas.screenWidth - 24, true);
            this.game.drawTextLines(lines, 0, 12, (descY + MainGameCanvas.fontHeight) + 6, MainGameCanvas.fontHeight + 1, 6, true, 20);
            this.game.graphics.setClip(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        } else {
            // While a left or right key is held in the colour section, colorIndex moves one cell
            // per frame. It is clamped to 0..levelGradient.length-1.
            if (this.sliding) {
                if (this.slideDir == (byte) 3) {
                    this.colorIndex = (byte) (this.colorIndex - 1);
                    if (this.colorIndex < (byte) 0) {
                        this.colorIndex = (byte) 0;
                    }
                } else {
                    this.colorIndex = (byte) (this.colorIndex + 1);
                    if (this.colorIndex > MainGameCanvas.levelGradient.length - 1) {
                        this.colorIndex = (byte) (MainGameCanvas.levelGradient.length - 1);
                    }
                }
            }
            this.game.graphics.setColor(MainGameCanvas.colorPalette[this.sectionIndex == (byte) 0 ? 2 : 0][0]);
            String hairTitle = "选择发型";
            this.game.graphics.drawString(hairTitle, 8, 8, 0);
            if (this.sectionIndex == (byte) 0) {
                this.game.graphics.drawLine(8, 8 + MainGameCanvas.fontHeight, 8 + MainGameCanvas.smallFont.stringWidth(hairTitle), 8 + MainGameCanvas.fontHeight);
            }
            // Both hair options show the same chosen character; only the last drawCharacter
            // argument, b, differs.
            for (byte b = (byte) 0; b < 2; b++) {
                // Splits the free width into three equal gaps around two fighters. Example:
                // screenWidth 240 and fighterWidth 40 give gap 53, placing the options at x = 53
                // and x = 146.
                int gap = (MainGameCanvas.screenWidth - (Fighter.fighterWidth << 1)) / 3;
                int x = gap + b * (gap + Fighter.fighterWidth);
                int y = (8 + MainGameCanvas.fontHeight) + 4;
                if (this.hairIndex == b) {
                    this.game.drawFramedBox((byte) 16, x - 15, y - 5, Fighter.fighterWidth + 40, Fighter.fighterHeight + 20, true);
                }
                byte match = (byte) 0;
                // Finds the grid slot for the chosen style and gender so its idle sprite can be
                // reused. Each pair appears in exactly one slot.
                for (byte slot = (byte) 0; slot < this.slotSprites.length; slot++) {
                    if (styles[slot] == this.selectedStyle && genders[slot] == this.selectedGender) {
                        match = slot;
                    }
                }
                int[] sprite = this.slotSprites[match];
                // The animated preview is used in the hair and nickname sections; the colour
                // section shows the idle slot sprite.
                if (this.sectionIndex != (byte) 1) {
                    sprite = this.previewSprites[this.selectedGender];
                }
                // The body colours come from the gradient cell the colour bar currently selects.
                this.game.drawCharacter(x, y, this.selectedStyle, (byte) 0, (byte) 1, sprite, this.frameCount, this.selectedGender, this.selectedStyle, slotParams[this.selectedGender][this.selectedStyle], new byte[9], new byte[9], false, new int[5], false, MainGameCanvas.levelGradient[this.colorIndex][0], MainGameCanvas.levelGradient[this.colorIndex][1], b);
                // Advanced only once, after the second option, because both options share this
                // state.
                if (b == 1) {
                    this.game.actorSprites[styles[match]].advance(this.slotSprites[match]);
                }
                if (this.sectionIndex != (byte) 1) {
                    if (sprite[1] != 16 && sprite[1] != 40) {
                        if (this.frameIndex[this.selectedGender] >= (byte) 5 && this.attackEffect[1] != -1) {
                            this.game.skillData.drawFrameImages(x, y, this.game.skillSprites, this.attackEffect, 0);
                            this.game.skillData.advance(this.attackEffect);
                            if (this.attackEffect[4] == 0) {
                                this.attackEffect[1] = -1;
                            }
                        }
                    } else {
                        this.game.skillData.drawFrameImages(x, y, this.game.skillSprites, this.extraSprites[this.selectedStyle], 0);
                    }
                }
                this.game.graphics.setColor(MainGameCanvas.colorPalette[b == this.hairIndex ? 2 : 0][0]);
                this.game.graphics.drawString(new StringBuffer().append("发型").append(b + 1).toString(), x + (Fighter.fighterWidth / 2), y + (Fighter.fighterHeight + 15), 17);
            }
            // Same step logic as the grid, keyed by the chosen gender and style instead of the
            // highlighted slot.
            for (byte b = (byte) 0; b < this.previewSprites.length; b++) {
                this.game.actorSprites[0].advance(this.previewSprites[b]);
                if (this.previewSprites[b][4] == 0) {
                    this.frameIndex[b] = (byte) (this.frameIndex[b] + 1);
                    if (this.frameIndex[b] > previewActions.length - 1) {
                        this.frameIndex[b] = (byte) 0;
                    }
                    if (this.selectedGender == b && this.frameIndex[b] >= (byte) 5) {
                        this.attackEffect[1] = 0;
                        this.game.skillData.setState(Fighter.effectFrameId(this.selectedStyle, this.selectedGender, (byte) 1, previewActions[this.frameIndex[b]]), 0, this.attackEffect);
                    }
                    this.previewSprites[b][1] = -1;
                    byte action = previewActions[this.frameIndex[b]];
                    if (this.frameIndex[b] >= (byte) 5) {
                        action = (byte) (Fighter.attackTable[this.selectedGender][this.selectedStyle][action] >> 8);
                    }
                    this.game.actorSprites[0].setState(Fighter.actionFrameId(action, (byte) 1, b), 0, this.previewSprites[b]);
                }
            }
            for (byte b = (byte) 0; b < this.extraSprites.length; b++) {
                this.game.skillData.advance(this.extraSprites[b]);
            }
            this.game.graphics.setColor(MainGameCanvas.colorPalette[this.sectionIndex == (byte) 1 ? 2 : 0][0]);
            // Places the colour title below the hair row: the top margin, two text lines, the
            // fighter height and 20 px.
            int colorTitleY = 8 + (MainGameCanvas.fontHeight << 1) + Fighter.fighterHeight + 20;
            String colorTitle = "选择个性色(按住左或右方向键滑动)";
            this.game.graphics.drawString(colorTitle, 8, colorTitleY, 0);
            if (this.sectionIndex == (byte) 1) {
                this.game.graphics.drawLine(8, colorTitleY + MainGameCanvas.fontHeight, 8 + MainGameCanvas.smallFont.stringWidth(colorTitle), colorTitleY + MainGameCanvas.fontHeight);
            }
            int barY = colorTitleY + MainGameCanvas.fontHeight + 4;
            int barWidth = MainGameCanvas.screenWidth - 20;
            int barHeight = MainGameCanvas.screenSizeClass == 2 ? 22 : 8;
            // Integer division can leave unused space at the right end of the bar. Example: a 220
            // px bar with 64 cells makes each cell 3 px wide and leaves 28 px empty.
            int cellWidth = barWidth / MainGameCanvas.levelGradient.length;
            for (int cell = 0; cell < MainGameCanvas.levelGradient.length; cell++) {
                this.game.graphics.setColor(MainGameCanvas.levelGradient[cell][0]);
                this.game.graphics.fillRect(10 + (cell * cellWidth), barY, cellWidth, barHeight);
            }
            // The darker rectangle, one pixel larger, and the lighter one on top together outline
            // the selected cell.
            this.game.graphics.setColor(2236962);
            this.game.graphics.drawRect(10 + (this.colorIndex * cellWidth), barY, cellWidth + 1, barHeight + 1);
            this.game.graphics.setColor(13487565);
            this.game.graphics.drawRect(10 + (this.colorIndex * cellWidth), barY, cellWidth, barHeight);
            if (this.nameEnabled) {
                this.game.graphics.setColor(MainGameCanvas.colorPalette[this.sectionIndex == (byte) 2 ? 2 : 0][0]);
                int nameY = colorTitleY + MainGameCanvas.fontHeight + barHeight + 5;
                String nameTitle = "江湖名号";
                this.game.graphics.drawString(nameTitle, 8, nameY, 0);
                if (this.sectionIndex == (byte) 2) {
                    this.game.graphics.drawLine(8, nameY + MainGameCanvas.fontHeight, 8 + MainGameCanvas.smallFont.stringWidth(nameTitle), nameY + MainGameCanvas.fontHeight);
                }
                this.game.drawFramedBox((byte) 16, 8, (nameY + MainGameCanvas.fontHeight) + 4, 120, MainGameCanvas.fontHeight + 8, false);
                // A blank or whitespace-only nickname leaves the box empty.
                if (this.nickname.trim().length() > 0) {
                    this.game.graphics.setColor(MainGameCanvas.colorPalette[this.sectionIndex == (byte) 2 ? 2 : 0][0]);
                    this.game.graphics.drawString(this.nickname, 16, (nameY + MainGameCanvas.fontHeight) + 5, 0);
                }
                this.game.graphics.setColor(MainGameCanvas.colorPalette[0][0]);
                int hintY = (nameY + (MainGameCanvas.fontHeight << 1)) + 12;
                // The hint text is shown only when the nickname section exists.
                this.game.drawWrappedText("这是最后一个步骤!完成后即可踏上你的江湖之路!", 8, hintY, MainGameCanvas.screenWidth - 16);
            }
        }
        // The help ticker bar sits 42 px above the bottom edge on both stages.
        this.game.drawRgbRect(this.game.lineColors, 0, MainGameCanvas.screenHeight - 42, MainGameCanvas.screenWidth, MainGameCanvas.fontHeight);
        this.game.graphics.setColor(0);
        this.game.graphics.drawRect(0, MainGameCanvas.screenHeight - 42, MainGameCanvas.screenWidth, MainGameCanvas.fontHeight);
        this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
        this.game.graphics.drawString("导航键-切换选择,左功能键-下一步.", this.tickerX, MainGameCanvas.screenHeight - 41, 20);
        this.tickerX -= 2;
        // Once the whole hint has scrolled off the left edge, it restarts from the right edge.
        if (this.tickerX + MainGameCanvas.smallFont.stringWidth("导航键-切换选择,左功能键-下一步.") <= 0) {
            this.tickerX = MainGameCanvas.screenWidth;
        }
        // The right label reads differently in the detail stage than in the grid.
        this.game.drawActionLabels("返回", this.detailMode ? "确定" : "下一步");
        this.frameCount++;
    }

    /**
     * Restarts both gender previews at step 0. attackEffect is left as it is, so an effect already
     * playing can still finish.
     */
    private void resetPreviews() {
        this.frameIndex = new byte[2];
        for (byte b = (byte) 0; b < (byte) 2; b = (byte) (b + 1)) {
            this.frameIndex[b] = (byte) 0;
            this.game.actorSprites[0].setState(Fighter.actionFrameId(previewActions[this.frameIndex[b]], (byte) 1, b), 0, this.previewSprites[b]);
        }
    }

    /**
     * Stops the colour slide, but only in the colour section of the detail stage where a slide can
     * be active.
     */
    public final void cancelSlide() {
        if (this.detailMode && this.sectionIndex == (byte) 1 && this.sliding) {
            this.sliding = false;
        }
    }

    /**
     * Key codes 1 and 2 are up and down, 3 and 4 are left and right, 5 and 6 are select and
     * confirm, and 7 is back. It returns 1 to leave the grid, 0 when the detail stage is confirmed
     * with any required nickname set, and -1 for everything else, including keys that open the
     * name form.
     */
    public final byte handleKey(int key) {
        if (!this.detailMode) {
            switch (key) {
                case 1:
                    // Up only moves from the lower row, cursorIndex 4 to 7, to the slot directly
                    // above.
                    if (this.cursorIndex >= styles.length / 2) {
                        this.cursorIndex -= (byte) (styles.length / 2);
                        resetPreviews();
                        break;
                    }
                    break;
                case 2:
                    if (this.cursorIndex < (byte) (styles.length / 2)) {
                        this.cursorIndex += (byte) (styles.length / 2);
                        resetPreviews();
                        break;
                    }
                    break;
                case 3:
                    // Left wraps across the whole grid. Example: slot 0 goes to -1, which becomes
                    // 7.
                    this.cursorIndex -= (byte) 1;
                    if (this.cursorIndex < (byte) 0) {
                        this.cursorIndex = (byte) (styles.length - 1);
                    }
                    resetPreviews();
                    break;
                case 4:
                    this.cursorIndex = (byte) (this.cursorIndex + 1);
                    if (this.cursorIndex > (byte) (styles.length - 1)) {
                        this.cursorIndex = (byte) 0;
                    }
                    resetPreviews();
                    break;
                case 5:
                case 6:
                    this.sectionIndex = (byte) 0;
                    // Copies the highlighted slot's style and gender, and resets hair, slide and
                    // section before switching to the detail stage.
                    this.selectedStyle = styles[this.cursorIndex];
                    this.selectedGender = genders[this.cursorIndex];
                    this.hairIndex = (byte) 0;
                    // The starting colour cell depends on the gender.
                    if (this.selectedGender == (byte) 0) {
                        this.colorIndex = (byte) 38;
                    } else {
                        this.colorIndex = (byte) 58;
                    }
                    this.sliding = false;
                    this.detailMode = true;
                    resetPreviews();
                    break;
                case 7:
                    return (byte) 1;
            }
        } else {
            switch (key) {
                case 1:
                    this.sectionIndex = (byte) (this.sectionIndex - 1);
                    if (this.sectionIndex < (byte) 0) {
                        this.sectionIndex = (byte) 0;
                        break;
                    }
                    break;
                case 2:
                    this.sectionIndex = (byte) (this.sectionIndex + 1);
                    // Without a nickname section, down stops at colour.
                    if (!this.nameEnabled) {
                        if (this.sectionIndex > (byte) 1) {
                            this.sectionIndex = (byte) 1;
                            break;
                        }
                    }
                    // Reaching the nickname section opens the form at once.
                    if (this.sectionIndex >= 2) {
                        this.sectionIndex = (byte) 2;
                        showNameForm();
                        break;
                    }
                    break;
                case 3:
                    // In the hair section, left and right pick option 0 or 1 directly. In the
                    // colour section they only start a slide, which render applies frame by frame.
                    if (this.sectionIndex == 0) {
                        this.hairIndex = (byte) 0;
                        break;
                    }
                    if (this.sectionIndex == 1) {
                        this.sliding = true;
                        this.slideDir = (byte) 3;
                    }
                    break;
                case 4:
                    if (this.sectionIndex == 0) {
                        this.hairIndex = (byte) 1;
                        break;
                    }
                    if (this.sectionIndex == 1) {
                        this.sliding = true;
                        this.slideDir = (byte) 4;
                    }
                    break;
                case 5:
                    // Select cycles through the sections, wrapping to hair. Landing on the
                    // nickname section opens the form.
                    this.sectionIndex = (byte) (this.sectionIndex + 1);
                    if (this.nameEnabled) {
                        if (this.sectionIndex > 2) {
                            this.sectionIndex = (byte) 0;
                        }
                    } else if (this.sectionIndex > 1) {
                        this.sectionIndex = (byte) 0;
                    }
                    if (this.sectionIndex == 2) {
                        showNameForm();
                        break;
                    }
                    break;
                case 6:
                    // Confirmation is refused while a required nickname is blank; the form is
                    // opened instead.
                    if (this.nameEnabled) {
                        if (this.nickname.trim().length() == 0) {
                            showNameForm();
                            break;
                        }
                        return (byte) 0;
                    }
                    return (byte) 0;
                case 7:
                    // Going back to the grid keeps cursorIndex, so the same slot stays
                    // highlighted.
                    this.detailMode = false;
                    this.sectionIndex = (byte) 0;
                    this.hairIndex = (byte) 0;
                    resetPreviews();
                    break;
            }
        }
        return (byte) -1;
    }

    /**
     * The choice getters are meaningful only after the grid has been confirmed into the detail
     * stage, since the selections are copied then.
     */
    public final byte getGender() {
        return this.selectedGender;
    }

    public final byte getStyle() {
        return this.selectedStyle;
    }

    public final byte getColorIndex() {
        return this.colorIndex;
    }

    public final byte getHairIndex() {
        return this.hairIndex;
    }

    public final String getNickname() {
        return this.nickname;
    }

    /**
     * Builds a fresh form on each call, with a text field limited to 8 characters and
     * TextField.ANY constraints, prefilled with the current nickname. The commands use the OK and
     * CANCEL types with priorities 0 and 1.
     */
    private void showNameForm() {
        this.okCommand = new Command("确定", 4, 0);
        this.backCommand = new Command("返回", 3, 1);
        this.nameForm = new Form("江湖名号");
        this.nameField = new TextField("角色昵称:", this.nickname, 8, 0);
        this.nameForm.append(this.nameField);
        this.nameForm.append("注意:支持3-8位字符.建议在昵称中加入特殊符号(如:*#)避免重名");
        this.nameForm.addCommand(this.okCommand);
        this.nameForm.addCommand(this.backCommand);
        if (this.nameEnabled) {
            // With names enabled, the login screen receives the form's commands; otherwise the
            // main screen does.
            this.nameForm.setCommandListener(this.game.loginScreen);
        } else {
            this.nameForm.setCommandListener(this.game.mainScreen);
        }
        Display.getDisplay(this.game.midlet).setCurrent(this.nameForm);
    }

    /**
     * Handles the name form's commands. OK stores the trimmed text only if isValidName accepts it;
     * otherwise an error is shown and the form stays current. Back discards the text, returns to
     * the hair section and shows the canvas again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.nameForm && displayable == this.nameForm) {
            if (command == this.okCommand) {
                if (!MainGameCanvas.isValidName(this.nameField.getString().trim())) {
                    this.game.showError("角色昵称长度要求3-8位.");
                    return;
                }
                this.nickname = this.nameField.getString().trim();
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
            } else if (command == this.backCommand) {
                this.sectionIndex = (byte) 0;
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
            }
        }
    }
}
