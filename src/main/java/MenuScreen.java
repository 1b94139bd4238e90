/**
 * Draws a paged notice whose text, face icon and options come from the shared GameScreen, and
 * turns key presses into paging or option actions. A notice with noticeStyle 1 is handed to
 * showTextAt; any other style is wrapped once into cached lines and split into pages by how many
 * rows fit the screen, with the face icon only on the first page. The current page lives in the
 * static GameScreen.textPage: handleKey moves it and draw clamps it to the last page. When there
 * are several options, key 6 opens a cursor-driven sub-menu; a single option runs at once.
 */
public final class MenuScreen {
    private MainGameCanvas game;
    private GameScreen mainScreen;
    /**
     * While true, keys move the cursor and pick options instead of turning pages.
     */
    private boolean inSubMenu = false;
    byte cursor = 0;
    /**
     * Wrapped notice text, built on the first draw of a non-style-1 notice and reused on later
     * frames.
     */
    private String[] lines = null;

    public MenuScreen(MainGameCanvas game) {
        this.game = game;
        this.mainScreen = game.mainScreen;
    }

    public final void draw() {
        if (this.mainScreen.noticeStyle == 1) {
            this.game.showTextAt(this.mainScreen.noticeBody, GameScreen.textPage, true, this.mainScreen.noticeFace);
        } else {
            if (this.lines == null) {
                // Wrap width leaves 20 pixels with a face icon and 10 without, matching the text x
                // of 18 or 5.
                this.lines = this.game.formatText(this.mainScreen.noticeBody,
                    MainGameCanvas.screenWidth - (this.mainScreen.noticeFace != -1 ? 20 : 10), true);
            }

            this.game.drawFramedBox((byte) 15, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, true);
            this.game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);

            byte count = (byte) this.lines.length;
            // Rows that fit between top and bottom margins; for example, height 208 and font
            // height 12 give (208 - 24) / 13 = 14 rows.
            byte rows = (byte) ((MainGameCanvas.screenHeight - 2 * MainGameCanvas.fontHeight) / (MainGameCanvas.fontHeight + 1));

            short pages;
            // Ceiling division: 30 lines with 14 rows gives 2 pages, and 2 * 14 < 30 raises it to
            // 3.
            if ((pages = (short) (count / rows)) * rows < count) {
                pages++;
            }

            byte page;
            // handleKey raises textPage without an upper limit, so it is pulled back to the last
            // page here.
            if ((page = GameScreen.textPage) >= pages) {
                GameScreen.textPage = page = (byte) (pages - 1);
            }

            if (page == 0 && this.mainScreen.noticeFace != -1) {
                // Faces sit five to a row as 15-pixel cells; face 7 is cut from x 30, y 15.
                this.game.drawSprite(3, 20, 15, 15,
                    this.mainScreen.noticeFace % 5 * 15,
                    this.mainScreen.noticeFace / 5 * 15,
                    this.game.iconImages[13], 0);
            }

            this.game.drawTextLines(this.lines, page, this.mainScreen.noticeFace != -1 ? 18 : 5, 20,
                MainGameCanvas.fontHeight + 1, rows, true, 0);

            // The up and down arrows shift one pixel in opposite directions, depending on
            // frameCounter modulo 6.
            if (page > 0) {
                this.game.drawArrowIcon(MainGameCanvas.screenWidth - 20, 30 + (GameScreen.frameCounter % 6 == 0 ? -1 : 1), 0);
            }

            if (page < pages - 1) {
                this.game.drawArrowIcon(MainGameCanvas.screenWidth - 20, MainGameCanvas.screenHeight - 20 + (GameScreen.frameCounter % 6 == 0 ? 1 : -1), 2);
            }
        }

        if (this.inSubMenu) {
            this.game.drawActionLabels("返回", "选择");
            this.game.startScreen.drawOptionList(1, MainGameCanvas.screenHeight - 42, this.cursor,
                this.mainScreen.noticeOptions);
        } else {
            // With several actions the right label is fixed text; with one it is that option's own
            // text.
            this.game.drawActionLabels(this.mainScreen.leftActionLabel, this.mainScreen.optionActions.length > 1 ? "操作" : this.mainScreen.noticeOptions[0]);
        }
    }

    /**
     * Runs the action code stored for the chosen option; a notice whose only option is blank does
     * nothing.
     */
    private void executeOption(byte index) {
        if (this.mainScreen.noticeOptions.length == 1 && this.mainScreen.noticeOptions[0].trim().length() == 0) {
            return;
        }

        switch (this.mainScreen.optionActions[index]) {
            case 0:
                // Closing sends the notice id once if sendOnClose is set; otherwise it resets the
                // session.
                if (this.mainScreen.sendOnClose) {
                    this.mainScreen.sendOnClose = false;
                    this.game.startScreen.sendAction(this.mainScreen.noticeId);
                    return;
                }

                this.mainScreen.resetSession();
                return;
            case 2:
                ((BaseScreen) this.mainScreen).screenCode = 5;
                // Stores the option's map id and sequence number in shared state, then switches to
                // state 4 and clears the lock.
                this.mainScreen.pageIndex = this.mainScreen.optionMapIds[index];
                this.game.sequenceNo = this.mainScreen.optionSequenceNos[index];
                this.mainScreen.changeState(4);
                this.mainScreen.locked = false;
                return;
            case 3:
                this.game.openUrl(this.mainScreen.optionUrls[index]);
                return;
            case 4:
                // The stored value is cast to byte, so 200 would be sent as -56.
                this.game.startScreen.sendAction((byte) this.mainScreen.optionValues[index]);
                break;
            case 5:
                this.game.startScreen.sendRequest(147);
                return;
            default:
                break;
        }
    }

    /**
     * Outside the sub-menu, key 1 goes back a page, keys 2 and 5 go forward, 6 acts on the options
     * and 7 backs out.
     */
    public final void handleKey(int key) {
        if (this.inSubMenu) {
            switch (key) {
                case 1:
                    this.cursor--;
                    if (this.cursor < 0) {
                        // The cursor wraps: with three actions, moving up from 0 lands on 2.
                        this.cursor = (byte) (this.mainScreen.optionActions.length - 1);
                        return;
                    }
                    break;
                case 2:
                    this.cursor++;
                    if (this.cursor > this.mainScreen.optionActions.length - 1) {
                        this.cursor = 0;
                        return;
                    }
                    break;
                case 5:
                case 6:
                    this.executeOption(this.cursor);
                    return;
                case 7:
                    this.inSubMenu = false;
                    break;
                default:
                    break;
            }

            return;
        }

        switch (key) {
            case 1:
                // Pre-decrements, then clamps at zero; the upper bound is handled by draw.
                if (--GameScreen.textPage < 0) {
                    GameScreen.textPage = 0;
                    return;
                }
                break;
            case 2:
            case 5:
                GameScreen.textPage++;
                return;
            case 6:
                if (this.mainScreen.optionActions.length == 1) {
                    this.executeOption((byte) 0);
                    return;
                }

                // Several actions open the list with the cursor reset to the first entry.
                this.inSubMenu = true;
                this.cursor = 0;
                return;
            case 7:
                // backMode 0 closes the same way as action 0, backMode 1 asks mainScreen to send
                // the notice back, and other values ignore the key.
                if (this.mainScreen.backMode == 0) {
                    if (this.mainScreen.sendOnClose) {
                        this.mainScreen.sendOnClose = false;
                        this.game.startScreen.sendAction(this.mainScreen.noticeId);
                        return;
                    }

                    this.mainScreen.resetSession();
                    return;
                }

                if (this.mainScreen.backMode == 1) {
                    this.game.mainScreen.sendNoticeBack();
                }
                break;
            default:
                break;
        }
    }
}
