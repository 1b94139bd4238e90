/*
 * Keeps the chat history and drives every chat view on mainScreen.screenCode: 88 the message list,
 * 89 the action menu for a picked line, 91 the full text of one line, 116 the emoji picker.
 * addMessage stores up to 20 lines in each of six tabs, along with an icon, a colour, a badge
 * offset and a tag per line; paintMessages draws the current tab from bottomLine up to topLine and
 * scrolls the selected line sideways when it is too wide. Key 5 on the list parses the sender into
 * startScreen.targetName, and handleMenuKey then acts on that name through startScreen's shared
 * cursor, dispatcher and viewer. openChatInput shows an LCDUI Form, and commandAction builds a
 * local line for canvas.eventQueue and sends it to the server.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements CommandListener {

    private MainGameCanvas canvas;
    /**
     * Six tab labels drawn 20 px apart from x 23; dirty, messages, messageCounts and messageExtras
     * are sized to the same six tabs.
     */
    private static String[] channelNames = {"\u5168", "\u79c1", "\u961f", "\u5e2e",
            "\u6d3e", "\u7cfb"};
    /**
     * Ten actions. handleMenuKey runs them by cursor index in this order: full text, private chat,
     * friendView, sendName, stall view, team request 0, team request 1, packet 3702 mode 0, packet
     * 3702 mode 1, packet 3003.
     */
    String[] menuItems = {"\u67e5\u770b", "\u79c1\u804a", "\u89c2\u5bdf", "\u597d\u53cb", "\u770b\u644a",
            "\u5165\u961f", "\u9080\u961f", "\u5165\u5e2e", "\u9080\u5e2e", "\u5c4f\u853d"};
    /**
     * The shown tab, 0 to 5; cursor is the selected line in it, and topLine..bottomLine
     * (inclusive) is the visible window.
     */
    private byte tabIndex;
    private byte cursor = 0;
    private byte topLine;
    private byte bottomLine;
    /**
     * Text of the line picked with key 5; screen 91 shows it as wrappedLines.
     */
    private String selectedLine;
    private String[] wrappedLines;
    /**
     * Copied from messageExtras of the picked line for paintItemList: icon (-1 none), colour
     * index, badge x offset (-1 none).
     */
    private byte iconIndex;
    private byte colorIndex;
    private short rightIconX;
    /**
     * Auto-repeat after key 1 or 2: scrollTicks counts frames since the press, scrollDirection is
     * 1 for up and 2 for down.
     */
    boolean scrolling = false;
    private short scrollTicks;
    private byte scrollDirection;
    /**
     * Page of wrappedLines shown on screen 91; reset to 0 each time that screen is entered.
     */
    byte pageIndex;
    /**
     * Lines wider than textWidth scroll sideways when selected.
     */
    private short textWidth = (short) (MainGameCanvas.screenWidth - 15);
    private short listHeight = (short) (MainGameCanvas.screenHeight - 20 - 15);
    /**
     * Visible rows; e.g. screenHeight 208 and fontHeight 16 give listHeight 173 and (173 - 32) /
     * 16 = 8 rows.
     */
    private byte linesPerPage = (byte) ((listHeight - 2 * MainGameCanvas.fontHeight) / MainGameCanvas.fontHeight);
    /**
     * Left edge of line text; the line icon is drawn 13 px left of it.
     */
    private short textX = 14;
    /**
     * Current x of the scrolling selected line; every selection change resets it to textX and
     * waits scrollPause (8) frames before moving.
     */
    private short scrollX;
    private short scrollPause;
    private short baseY = 0;
    private short lineY;
    /**
     * y of the selected row at the last paint.
     */
    short selectedY;
    /**
     * Unread flag per tab: set by addMessage, cleared when the tab is drawn as current; unread
     * tabs blink.
     */
    private boolean[] dirty = new boolean[6];
    /**
     * Per tab, oldest line at index 0, newest at messageCounts[tab] - 1.
     */
    private String[][] messages = new String[6][20];
    private int[] messageCounts = new int[6];
    /**
     * [tab][k][line]: k 0 icon index (-1 none), 1 index into BattleScreen.colors, 2 badge x offset
     * from the text start (-1 none), 3 tag.
     */
    private short[][][] messageExtras = new short[6][4][20];
    /**
     * Frame number set by enter(); key 48 turns it into the frames elapsed since then.
     */
    private int lastTick;
    /**
     * Passed to mainScreen.sendAction when sending chat types 5 and 19.
     */
    short pendingId;
    /**
     * True when the input was opened for a named player, which makes the message private (type 4)
     * or type 3.
     */
    private boolean hasTarget;
    private String targetName;
    /**
     * Screen code restored when the form is closed by back or send.
     */
    private byte returnState;
    /**
     * Index into BattleScreen.channelNames; a value of 5 or 19 set before openChatInput limits the
     * form to one channel option.
     */
    byte chatType;
    /**
     * Last text sent; sending the same text again goes only into eventQueue, except for types 3, 5
     * and 19.
     */
    private String lastText = "";
    private ChoiceGroup channelChoice = null;
    /**
     * Channel label preselected the next time the form has more than one option.
     */
    private String lastChannel = "\u4e16\u754c";
    /**
     * Emoji grid cell, each 0 to 4, starting in the middle of the 5 x 5 grid.
     */
    private byte cursorCol = 2;
    private byte cursorRow = 2;
    private Command backCommand;

    public ChatScreen(MainGameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Opens the list on tab 0 at the newest line and clears every unread flag, including
     * mainScreen.dirty.
     */
    protected final void enter() {
        this.selectTab(0);
        this.canvas.mainScreen.dirty = false;
        this.dirty = new boolean[6];
        this.lastTick = GameScreen.frameCounter;
        ((BaseScreen) this.canvas.mainScreen).screenCode = 88;
    }

    /**
     * Keys 1 and 2 move the shared startScreen.menuCursor through the ten items with wrap-around.
     * Key 3 moves it back 8 only from 8..14, and key 4 moves it on 8 only from 0..6 and when the
     * result stays below 10, so only 8/9 and 0/1 swap. Key 5 runs the item, key 7 goes back to the
     * list.
     */
    final void handleMenuKey(int key) {
        switch (key) {
            case 1:
                --this.canvas.startScreen.menuCursor;
                if (this.canvas.startScreen.menuCursor < 0) {
                    this.canvas.startScreen.menuCursor = (byte) (this.menuItems.length - 1);
                }
                break;
            case 2:
                ++this.canvas.startScreen.menuCursor;
                if (this.canvas.startScreen.menuCursor > this.menuItems.length - 1) {
                    this.canvas.startScreen.menuCursor = 0;
                }
                break;
            case 3:
                if (this.canvas.startScreen.menuCursor - 8 < 0
                        || this.canvas.startScreen.menuCursor < 8
                        || this.canvas.startScreen.menuCursor > 14) break;
                this.canvas.startScreen.menuCursor -= 8;
                break;
            case 4:
                if (this.canvas.startScreen.menuCursor + 8 >= this.menuItems.length
                        || this.canvas.startScreen.menuCursor < 0
                        || this.canvas.startScreen.menuCursor > 6) break;
                this.canvas.startScreen.menuCursor += 8;
                break;
            case 5:
                // Created before the switch because the stall item calls it, and screen 91 expects
                // it too.
                if (this.canvas.startScreen.actionDispatcher == null) {
                    this.canvas.startScreen.actionDispatcher = new ActionDispatcher(this.canvas);
                }

                switch (this.canvas.startScreen.menuCursor) {
                    case 0:
                        this.pageIndex = 0;
                        this.wrappedLines = this.canvas.formatText(this.selectedLine, MainGameCanvas.screenWidth - 14, false);
                        ((BaseScreen) this.canvas.mainScreen).screenCode = 91;
                        return;
                    case 1:
                        // Each action below skips targets equal to the player's own name or to the
                        // name that commandAction maps to chat type 3; case 2 skips only the
                        // latter.
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            this.openChatInput(this.canvas.startScreen.targetName, (byte) 88);
                            return;
                        }

                        return;
                    case 2:
                        if (!this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            if (this.canvas.startScreen.friendView == null) {
                                this.canvas.startScreen.friendView = new FriendViewScreen(this.canvas);
                            }

                            this.canvas.startScreen.friendView.showPlayer(this.canvas.startScreen.targetName, (byte) 88);
                            return;
                        }

                        return;
                    case 3:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            GameScreen.sendName(this.canvas.startScreen.targetName);
                            // The confirmation shows without waiting for any reply from the
                            // server.
                            this.canvas.mainScreen.showMessage(new StringBuffer().append("\u6210\u529f\u5c06{").append(this.canvas.startScreen.targetName.trim()).append("}\u6dfb\u52a0\u5230\u597d\u53cb\u5217\u8868.").toString(), (byte) 88);
                            return;
                        }

                        return;
                    case 4:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            // Cleared so that viewStall opens the other player's stall rather than
                            // the player's own.
                            this.canvas.startScreen.actionDispatcher.ownStall = false;
                            this.canvas.startScreen.actionDispatcher.viewStall(this.canvas.startScreen.targetName.trim(), false);
                            return;
                        }

                        return;
                    case 5:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            // A player already in a team is told so, and no request is sent.
                            if (this.canvas.playerData.inTeam) {
                                this.canvas.mainScreen.showMessage("\u4f60\u5df2\u7ecf\u5904\u4e8e\u7ec4\u961f\u72b6\u6001.", (byte) 0);
                                return;
                            }

                            ActionDispatcher.sendTeamRequest(0, this.canvas.startScreen.targetName);
                            this.canvas.mainScreen.resetSession();
                            return;
                        }

                        return;
                    case 6:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            ActionDispatcher.sendTeamRequest(1, this.canvas.startScreen.targetName.trim());
                            this.canvas.mainScreen.resetSession();
                            return;
                        }

                        return;
                    case 7:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            if (this.canvas.playerData.squadName.length() > 0) {
                                this.canvas.mainScreen.showMessage(new StringBuffer().append("\u4f60\u5df2\u7ecf\u52a0\u5165").append(this.canvas.playerData.squadName).append(".").toString(), (byte) 0);
                                return;
                            }

                            // 3702: i16 id, u8 0, UTF target name, i32 targetGuildId, i.e. the
                            // guild of the picked player.
                            try {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                DataOutputStream out;
                                (out = new DataOutputStream(stream)).writeShort(3702);
                                out.writeByte(0);
                                out.writeUTF(this.canvas.startScreen.targetName);
                                out.writeInt(this.canvas.startScreen.targetGuildId);
                                NetworkClient.enqueue(stream.toByteArray());
                                out.close();
                            } catch (Exception e) {
                            }

                            this.canvas.mainScreen.resetSession();
                            return;
                        }

                        return;
                    case 8:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            // Only a player with a guild (guildId >= 0) whose jobCode is 13 sends
                            // mode 1, with the player's own guild id; everyone else gets the
                            // refusal text.
                            if (this.canvas.playerData.guildId >= 0 && this.canvas.playerData.jobCode == 13) {
                                try {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    DataOutputStream out;
                                    (out = new DataOutputStream(stream)).writeShort(3702);
                                    out.writeByte(1);
                                    out.writeUTF(this.canvas.startScreen.targetName);
                                    out.writeInt(this.canvas.playerData.guildId);
                                    NetworkClient.enqueue(stream.toByteArray());
                                    out.close();
                                } catch (Exception e) {
                                }

                                this.canvas.mainScreen.showMessage("\u5df2\u53d1\u9001\u5165\u5e2e\u6d3e\u9080\u8bf7.", (byte) 0);
                                return;
                            }

                            this.canvas.mainScreen.showMessage("\u5e2e\u6d3e\u9996\u9886\u624d\u53ef\u4ee5\u9080\u8bf7\u5176\u4ed6\u73a9\u5bb6\u5165\u5e2e.", (byte) 0);
                            return;
                        }

                        return;
                    case 9:
                        if (!this.canvas.startScreen.targetName.trim().equals(this.canvas.playerData.name) && !this.canvas.startScreen.targetName.trim().equals("\u7cfb\u7edf")) {
                            String name = this.canvas.startScreen.targetName;

                            try {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                DataOutputStream out;
                                (out = new DataOutputStream(stream)).writeShort(3003);
                                out.writeUTF(name.trim());
                                out.writeByte(1);
                                out.writeByte(0);
                                NetworkClient.enqueue(stream.toByteArray());
                                out.close();
                            } catch (Exception e) {
                            }

                            this.canvas.mainScreen.showMessage(new StringBuffer().append("\u5df2\u5c06[").append(this.canvas.startScreen.targetName.trim()).append("]\u5c4f\u853d.\u60a8\u53ef\u4ece\u5c4f\u853d\u5217\u8868\u4e2d\u8fdb\u884c\u89e3\u9664\u64cd\u4f5c..").toString(), (byte) 88);
                        }
                }
                break;
            // Back from the action menu to the message list.
            case 7:
                ((BaseScreen) this.canvas.mainScreen).screenCode = 88;
        }
    }

    /**
     * Puts the cursor on the newest line with the window ending on it; e.g. 20 lines and 8 rows
     * give cursor 19, bottomLine 19, topLine 12. An empty tab gives 0, 0, 0.
     */
    private void selectTab(int tab) {
        this.tabIndex = (byte) tab;
        this.cursor = (byte) (this.messageCounts[tab] - 1);
        if (this.cursor < 0) {
            this.cursor = 0;
        }

        this.bottomLine = this.cursor;
        this.topLine = 0;
        this.scrollX = this.textX;
        this.scrollPause = 8;
        // This overrides the 0 set above, which only matters if the tab has fewer lines than rows.
        this.topLine = (byte) (Math.max(this.bottomLine - this.linesPerPage + 1, 0));
    }

    /**
     * Moves the cursor up; once it passes topLine, the window slides up one and the cursor stays
     * on its top row. At topLine 0 the clamp keeps cursor 0. An empty tab is left unchanged.
     */
    private void scrollUp() {
        if (this.messageCounts[this.tabIndex] != 0) {
            --this.cursor;
            if (this.cursor < this.topLine) {
                --this.topLine;
                if (this.topLine < 0) {
                    this.topLine = 0;
                }

                this.cursor = this.topLine;
                this.bottomLine = (byte) (Math.min(this.messageCounts[this.tabIndex] - 1, this.topLine + this.linesPerPage - 1));
            }

            this.scrollX = this.textX;
            this.scrollPause = 8;
        }
    }

    /**
     * Moves the cursor down, dragging bottomLine with it and clamping both to the last line. E.g.
     * 20 lines, cursor 19: cursor 20 raises bottomLine to 20, which clamps back to 19 with cursor
     * 19. topLine then follows bottomLine.
     */
    private void scrollDown() {
        if (this.messageCounts[this.tabIndex] != 0) {
            ++this.cursor;
            if (this.cursor >= this.bottomLine) {
                if (this.cursor > this.bottomLine) {
                    ++this.bottomLine;
                }

                if (this.bottomLine > this.messageCounts[this.tabIndex] - 1) {
                    this.bottomLine = (byte) (this.messageCounts[this.tabIndex] - 1);
                    this.cursor = this.bottomLine;
                }

                this.topLine = (byte) (Math.max(this.bottomLine - this.linesPerPage + 1, 0));
            }

            this.scrollX = this.textX;
            this.scrollPause = 8;
        }
    }

    /**
     * Appends one line to a tab. For colour 3 or 16 the text first loses its "<LF>" markers and
     * both brace characters (pass 0 '{', pass 1 '}').
     */
    public final void addMessage(int channel, String text, byte color, byte icon, short badgeX, byte tag) {
    if(color == 3 || color == 16) {
        for(int pass = 0; pass < 2; ++pass) {
            text = MainGameCanvas.replaceAll(text, "<LF>", " ");
            text = text.replace(pass == 0 ? '{' : '}', ' ');
        }
    }
    this.dirty[channel] = true;
    ++this.messageCounts[channel];
    // keep at most 20 lines per channel, dropping the oldest
    if(this.messageCounts[channel] > 20) {
        System.arraycopy(this.messages[channel], 1, this.messages[channel], 0, this.messages[channel].length - 1);
        for(byte k = 0; k < 4; ++k) {
            System.arraycopy(this.messageExtras[channel][k], 1, this.messageExtras[channel][k], 0, this.messageExtras[channel][k].length - 1);
        }
        this.messageCounts[channel] = 20;
        // While a chat view shows this tab, the cursor steps back one so it stays on the same
        // message after the shift.
        if(((BaseScreen)this.canvas.mainScreen).screenCode == 88 || ((BaseScreen)this.canvas.mainScreen).screenCode == 89 || ((BaseScreen)this.canvas.mainScreen).screenCode == 91 || ((BaseScreen)this.canvas.mainScreen).screenCode == 86) {
            if(channel == this.tabIndex) {
                --this.cursor;
                if(this.cursor < this.topLine) {
                    --this.topLine;
                    if(this.topLine < 0) {
                        this.topLine = 0;
                    }
                    this.cursor = this.topLine;
                    this.bottomLine = (byte)Math.min(this.messageCounts[channel] - 1, this.topLine + this.linesPerPage - 1);
                }
            }
        }
    }
    // When the slot before the new one holds null, the line fills that slot and the count steps
    // back, so no null entry stays between lines.
    if(this.messageCounts[channel] != 1 && this.messages[channel][this.messageCounts[channel] - 2] == null) {
        this.messages[channel][this.messageCounts[channel] - 2] = text;
        this.messageExtras[channel][0][this.messageCounts[channel] - 2] = (short)icon;
        this.messageExtras[channel][1][this.messageCounts[channel] - 2] = (short)color;
        this.messageExtras[channel][2][this.messageCounts[channel] - 2] = badgeX;
        this.messageExtras[channel][3][this.messageCounts[channel] - 2] = (short)tag;
        --this.messageCounts[channel];
    } else {
        this.messages[channel][this.messageCounts[channel] - 1] = text;
        this.messageExtras[channel][0][this.messageCounts[channel] - 1] = (short)icon;
        this.messageExtras[channel][1][this.messageCounts[channel] - 1] = (short)color;
        this.messageExtras[channel][2][this.messageCounts[channel] - 1] = badgeX;
        this.messageExtras[channel][3][this.messageCounts[channel] - 1] = (short)tag;
    }
}

    private void drawBackground() {
        this.canvas.clearScreen();
        this.canvas.drawFramedBox((byte) 15, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight - 1, true);
    }

    /**
     * Draws the list screen (88). While a key is held, auto-repeat steps at ticks 10, 15, 20, 25
     * and 30, and on every even tick after 20, i.e. 10, 15, 20, 22, 24, 25, 26, 28, 30, 32...
     */
    public final void paintMessages() {
        if(this.scrolling) {
            ++this.scrollTicks;
            boolean step = false;
            if(this.scrollTicks >= 10 && this.scrollTicks <= 30 && this.scrollTicks % 5 == 0) {
                step = true;
            } else if(this.scrollTicks > 20 && this.scrollTicks % 2 == 0) {
                step = true;
            }
            if(step) {
                if(this.scrollDirection == 1) {
                    this.scrollUp();
                } else {
                    this.scrollDown();
                }
            }
        }
        this.drawBackground();
        this.baseY = (short)(MainGameCanvas.fontHeight + 4);
        this.lineY = 0;
        if(this.messageCounts[this.tabIndex] == 0) {
            this.canvas.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            this.canvas.graphics.drawString("\u65e0\u804a\u5929\u8bb0\u5f55", this.textX, this.baseY, 0);
        }
        // Rows are drawn upward from bottomLine, starting at the bottom row; e.g. fontHeight 16
        // and 8 rows give baseY 20 and a first y of 20 + 7 * 17 + 8 = 147.
        this.lineY = (short)(this.baseY + (this.linesPerPage - 1) * (MainGameCanvas.fontHeight + 1) + 8);
        for(byte line = this.bottomLine; line >= this.topLine && this.messageCounts[this.tabIndex] != 0; line--) {
            this.canvas.graphics.setColor(BattleScreen.colors[this.messageExtras[this.tabIndex][1][line]]);
            if(line == this.cursor) {
                this.selectedY = this.lineY;
                // Highlight fill; the line colour is set again afterwards because the fill changed
                // it.
                this.canvas.graphics.setColor(MainGameCanvas.colorPalette[2][1]);
                this.canvas.graphics.fillRect(3, this.lineY - 1, MainGameCanvas.screenWidth - 5, MainGameCanvas.fontHeight + 2);
            }
            this.canvas.graphics.setColor(BattleScreen.colors[this.messageExtras[this.tabIndex][1][line]]);
            int width;
            // the selected line scrolls horizontally when it is wider than the view
            if(line == this.cursor && (width = MainGameCanvas.smallFont.stringWidth(this.messages[this.tabIndex][line])) > this.textWidth) {
                if(this.scrollPause > 0) {
                    --this.scrollPause;
                } else {
                    // After the pause, the line moves left every 4th frame by
                    // (scrollStep(infoScrollSpeed) + 1) * 5 px; once it has passed fully left of
                    // textX it restarts at the right edge, textX + textWidth.
                    if(GameScreen.frameCounter % 4 == 3) {
                        this.scrollX -= (OptionsMenu.scrollStep(OptionsMenu.infoScrollSpeed) + 1) * 5;
                    }
                    if(this.scrollX < this.textX - width) {
                        this.scrollX = (short)(this.textX + this.textWidth);
                    }
                }
                this.canvas.graphics.drawString(this.messages[this.tabIndex][line], this.scrollX, this.lineY, 0);
                if(this.messageExtras[this.tabIndex][2][line] != -1) {
                    this.canvas.drawSprite(this.scrollX + this.messageExtras[this.tabIndex][2][line], this.lineY + 2, 12, 12, 216, 0, this.canvas.iconImages[8], 0);
                }
                if(this.messageExtras[this.tabIndex][0][line] != -1) {
                    // Icons are 15 px cells, five per row in iconImages[13]; e.g. icon 7 is taken
                    // from column 2, row 1, at (30, 15).
                    this.canvas.drawSprite(this.scrollX - 13, this.lineY + (MainGameCanvas.fontHeight - 15) / 2, 15, 15, this.messageExtras[this.tabIndex][0][line] % 5 * 15, this.messageExtras[this.tabIndex][0][line] / 5 * 15, this.canvas.iconImages[13], 0);
                }
            } else {
                this.canvas.graphics.drawString(this.messages[this.tabIndex][line], this.textX, this.lineY, 0);
                if(this.messageExtras[this.tabIndex][2][line] != -1) {
                    this.canvas.drawSprite(this.textX + this.messageExtras[this.tabIndex][2][line], this.lineY + 2, 12, 12, 216, 0, this.canvas.iconImages[8], 0);
                }
                if(this.messageExtras[this.tabIndex][0][line] != -1) {
                    this.canvas.drawSprite(this.textX - 13, this.lineY + (MainGameCanvas.fontHeight - 15) / 2, 15, 15, this.messageExtras[this.tabIndex][0][line] % 5 * 15, this.messageExtras[this.tabIndex][0][line] / 5 * 15, this.canvas.iconImages[13], 0);
                }
            }
            this.lineY = (short) (this.lineY - (MainGameCanvas.fontHeight + 1));
        }
        this.canvas.graphics.setColor(MainGameCanvas.colorPalette[0][0]);
        this.canvas.graphics.drawLine(3, this.baseY - 2, MainGameCanvas.screenWidth - 6, this.baseY - 2);
        for(byte tab = 0; tab < channelNames.length; ++tab) {
            if(tab == this.tabIndex) {
                // Showing tab 1 also clears mainScreen.dirty, the unread flag outside the chat.
                if(tab == 1) {
                    this.canvas.mainScreen.dirty = false;
                }
                this.canvas.graphics.setColor(MainGameCanvas.colorPalette[0][0]);
                this.dirty[tab] = false;
            } else if(this.dirty[tab] && GameScreen.frameCounter / 6 % 2 == 0) {
                this.canvas.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            } else {
                this.canvas.graphics.setColor(MainGameCanvas.colorPalette[5][1]);
            }
            this.canvas.graphics.drawString(channelNames[tab], 23 + tab * 20, 2, 0);
        }
        if(this.topLine > 0) {
            this.canvas.drawArrowIcon((MainGameCanvas.screenWidth - 14) / 2, this.baseY - 10 + (GameScreen.frameCounter % 5 == 0 ? 1 : 0), 0);
        }
        // With lines below the window: if the cursor is above the bottom row, a down arrow shows;
        // if it sits on the bottom row, the window advances one line per frame, so the view
        // follows new messages.
        if(this.bottomLine < this.messageCounts[this.tabIndex] - 1) {
            if(this.cursor < this.bottomLine) {
                this.canvas.drawArrowIcon((MainGameCanvas.screenWidth - 14) / 2, MainGameCanvas.screenHeight - 8 - (GameScreen.frameCounter % 5 == 0 ? 1 : 0), 2);
            } else {
                ++this.bottomLine;
                if(this.bottomLine > this.messageCounts[this.tabIndex] - 1) {
                    this.bottomLine = (byte)(this.messageCounts[this.tabIndex] - 1);
                }
                this.topLine = (byte)Math.max(this.bottomLine - this.linesPerPage + 1, 0);
                this.cursor = this.bottomLine;
            }
        }
        // Draws a centred hint box over the list while the player's pendingDialog is 13.
        if(this.canvas.playerData.pendingDialog == 13) {
            this.canvas.startScreen.drawTextBox(-1000, MainGameCanvas.screenHeight / 2, this.canvas.formatText("\u53f3\u529f\u80fd\u952e-\u7ee7\u7eed\u6e38\u620f", MainGameCanvas.screenWidth, false), MainGameCanvas.screenWidth, (byte)0);
        }
    }

    /**
     * Screen 91: the picked line's wrapped text, one page at a time, with its icon, colour and
     * badge.
     */
    public final void paintItemList() {
        this.drawBackground();
        if(this.iconIndex != -1) {
            this.canvas.drawSprite(1, MainGameCanvas.fontHeight + 4, 15, 15, this.iconIndex % 5 * 15, this.iconIndex / 5 * 15, this.canvas.iconImages[13], 0);
        }
        this.canvas.graphics.setColor(BattleScreen.colors[this.colorIndex]);
        byte lineCount = (byte)this.wrappedLines.length;
        byte linesPerScreen = (byte)((MainGameCanvas.screenHeight - 2 * MainGameCanvas.fontHeight) / (MainGameCanvas.fontHeight + 1));
        short pageCount;
        // pageCount is lineCount / linesPerScreen rounded up; e.g. 10 lines at 4 per page: 2 * 4 =
        // 8 < 10, so 3 pages.
        if((pageCount = (short)(lineCount / linesPerScreen)) * linesPerScreen < lineCount) {
            ++pageCount;
        }
        byte page = this.pageIndex;
        // Clamps only the page drawn; pageIndex itself is left as it is.
        if(page >= pageCount) {
            page = (byte)(pageCount - 1);
        }
        this.canvas.drawTextLines(this.wrappedLines, page, this.iconIndex != -1 ? 13 : 5, 20, MainGameCanvas.fontHeight + 1, linesPerScreen, false, 0);
        if(page > 0) {
            this.canvas.drawArrowIcon(MainGameCanvas.screenWidth - 16, 15 + (GameScreen.frameCounter % 6 == 0 ? -1 : 1), 0);
        }
        if(page < pageCount - 1) {
            this.canvas.drawArrowIcon(MainGameCanvas.screenWidth - 16, MainGameCanvas.screenHeight - 40 + (GameScreen.frameCounter % 6 == 0 ? 1 : -1), 2);
        }
        if(this.rightIconX != -1) {
            this.canvas.drawSprite(4 + this.rightIconX, MainGameCanvas.fontHeight + 4, 12, 12, 216, 0, this.canvas.iconImages[8], 0);
        }
        this.canvas.drawActionLabels("\u8fd4\u56de", "");
    }

    /**
     * Keys on the list: 1 and 2 scroll and start auto-repeat, 3 and 4 change tab with wrap-around,
     * 5 picks the selected line, 7 leaves the chat, 48 opens the input form.
     */
    protected final void handleMessageKey(int key) {
        switch(key) {
            case 1:
                this.scrollUp();
                this.scrollDirection = 1;
                this.scrolling = true;
                this.scrollTicks = 0;
                break;
            case 2:
                this.scrollDown();
                this.scrollDirection = 2;
                this.scrolling = true;
                this.scrollTicks = 0;
                break;
            case 3:
                --this.tabIndex;
                if(this.tabIndex < 0) {
                    this.tabIndex = (byte)(channelNames.length - 1);
                }
                this.selectTab(this.tabIndex);
                break;
            case 4:
                ++this.tabIndex;
                if(this.tabIndex > channelNames.length - 1) {
                    this.tabIndex = 0;
                }
                this.selectTab(this.tabIndex);
                break;
            case 5:
                if(this.messageCounts[this.tabIndex] > 0) {
                    // the sender name sits between the 4-character prefix and the ':'
                    String name;
                    // The sender is the text between index 4 (past the "[" + two-character tag +
                    // "]" prefix) and the first ':'; except for the type-3 name, only the part
                    // before its first '[' is kept.
                    if(!(name = (this.selectedLine = this.messages[this.tabIndex][this.cursor]).substring(4, this.selectedLine.indexOf(":"))).startsWith("\u7cfb\u7edf")) {
                        name = name.substring(0, name.indexOf("["));
                    }
                    this.canvas.startScreen.targetName = name;
                    if(name.equals(this.canvas.playerData.name)) {
                        break;
                    }
                    // Lines whose sender part starts with the two characters and ends with the one
                    // character that commandAction puts around the target of an outgoing private
                    // line open no menu.
                    if(name.length() >= 4 && name.substring(0, 2).equals("\u4f60\u5bf9") && name.substring(name.length() - 1, name.length()).equals("\u8bf4")) {
                        break;
                    }
                    // listMode 88 ties the shared menu to this screen; the picked line's extras
                    // are kept for paintItemList.
                    this.canvas.startScreen.listMode = 88;
                    this.canvas.startScreen.menuCursor = 0;
                    this.iconIndex = (byte)this.messageExtras[this.tabIndex][0][this.cursor];
                    this.colorIndex = (byte)this.messageExtras[this.tabIndex][1][this.cursor];
                    this.rightIconX = this.messageExtras[this.tabIndex][2][this.cursor];
                    // Lines from the type-3 name open straight in the full-text view (91); any
                    // other sender gets the action menu (89).
                    if(this.canvas.startScreen.targetName.equals("\u7cfb\u7edf")) {
                        if(this.canvas.startScreen.actionDispatcher == null) {
                            this.canvas.startScreen.actionDispatcher = new ActionDispatcher(this.canvas);
                        }
                        this.pageIndex = 0;
                        this.wrappedLines = this.canvas.formatText(this.selectedLine, MainGameCanvas.screenWidth - 14, false);
                        ((BaseScreen) this.canvas.mainScreen).screenCode = 91;
                    } else {
                        ((BaseScreen) this.canvas.mainScreen).screenCode = 89;
                    }
                }
                break;
            case 7:
                this.canvas.mainScreen.resetSession();
                break;
            case 48:
                this.lastTick = GameScreen.frameCounter - this.lastTick;
                this.openChatInput(null, (byte) 88);
        }

    }

    /**
     * Builds the input Form: a 30-character TextField (prefilled with the private label when a
     * target is given) and a one-choice ChoiceGroup of channels. A target gives one private
     * option; chatType 5 or 19 gives one option; otherwise there are two base channels, plus one
     * when guildId >= 0, plus one when inTeam, plus a final fixed entry. The Form is shown with
     * this as its CommandListener.
     */
    public final void openChatInput(String target, byte returnTo) {
        this.hasTarget = target != null && !target.equals("");
        this.returnState = returnTo;
        this.canvas.mainScreen.form = new Form("\u8f93\u5199\u804a\u5929\u4fe1\u606f");
        this.canvas.mainScreen.inputField = new TextField(this.hasTarget ? new StringBuffer().append("\u4f60\u5bf9[").append(target).append("]\u8bf4").toString() : "", "", 30, TextField.ANY);
        String[] channels = new String[]{"\u4e16\u754c", "\u533a\u57df"};
        String[] options;
        if(this.hasTarget) {
            this.targetName = target;
            options = new String[]{"\u79c1\u804a"};
        } else if(this.chatType == 5) {
            options = new String[]{"\u558a\u8bdd"};
        } else if(this.chatType == 19) {
            options = new String[]{"\u5587\u53ed"};
        } else {
            if(this.canvas.playerData.guildId >= 0) {
                if(this.canvas.playerData.inTeam) {
                    channels = new String[]{"\u4e16\u754c", "\u533a\u57df", "\u5e2e\u6d3e", "\u961f\u4f0d"};
                } else {
                    channels = new String[]{"\u4e16\u754c", "\u533a\u57df", "\u5e2e\u6d3e"};
                }
            } else if(this.canvas.playerData.inTeam) {
                channels = new String[]{"\u4e16\u754c", "\u533a\u57df", "\u961f\u4f0d"};
            }
            String[] baseChannels = channels;
            options = new String[channels.length + 1];
            System.arraycopy(baseChannels, 0, options, 0, baseChannels.length);
            options[baseChannels.length] = "\u95e8\u6d3e";
        }
        byte selected = 0;
        // lastChannel preselects its option only when there is more than one to choose from;
        // otherwise index 0 is used.
        if(options.length > 1) {
            for(byte k = 0; k < options.length; ++k) {
                if(this.lastChannel.equals(options[k])) {
                    selected = k;
                }
            }
        }
        this.channelChoice = new ChoiceGroup("", Choice.EXCLUSIVE, options, null);
        this.channelChoice.setSelectedIndex(selected, true);
        // Stored on canvas, where commandAction compares against them.
        this.canvas.emojiCommand = new Command("\u63d2\u5165\u8868\u60c5", Command.CANCEL, 0);
        this.canvas.sendCommand = new Command("\u53d1\u9001", Command.OK, 0);
        this.backCommand = new Command("\u8fd4\u56de", Command.CANCEL, 1);
        this.canvas.mainScreen.form.append(this.canvas.mainScreen.inputField);
        this.canvas.mainScreen.form.append(this.channelChoice);
        this.canvas.mainScreen.form.addCommand(this.canvas.emojiCommand);
        this.canvas.mainScreen.form.addCommand(this.canvas.sendCommand);
        this.canvas.mainScreen.form.addCommand(this.backCommand);
        this.canvas.mainScreen.form.setCommandListener(this);
        Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas.mainScreen.form);
    }

    /**
     * Emoji grid keys: 1 to 4 move the cell with wrap-around in both directions, 5 inserts the
     * cell's code, 7 goes back to the form without inserting.
     */
    public final void handleInputKey(int key) {
        switch(key) {
            case 1:
                if(--this.cursorRow < 0) {
                    this.cursorRow = 4;
                }
                return;
            case 2:
                if(++this.cursorRow > 4) {
                    this.cursorRow = 0;
                }
                return;
            case 3:
                if(--this.cursorCol < 0) {
                    this.cursorCol = 4;
                }
                return;
            case 4:
                if(++this.cursorCol > 4) {
                    this.cursorCol = 0;
                }
                return;
            case 5:
                try {
                    // Cuts the text to 28 characters so the 2-character code fits within the
                    // 30-character limit; TextField.insert throws if it would go past its maximum
                    // size.
                    if(this.canvas.mainScreen.inputField.size() > 28) {
                        this.canvas.mainScreen.inputField.delete(28, this.canvas.mainScreen.inputField.size() - 28);
                    }
                    // emoji code: '/' followed by a letter from 'a' for the picked grid cell
                    this.canvas.mainScreen.inputField.insert(new StringBuffer().append("/").append((char)(97 + this.cursorRow * 5 + this.cursorCol)).toString(), this.canvas.mainScreen.inputField.getString().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas.mainScreen.form);
                break;
            case 7:
                Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas.mainScreen.form);
        }
    }

    /**
     * Screen 116: a 5 x 5 grid with a 23 px pitch, whose top-left corner is 46 px left of and
     * above the screen centre. The cell at col, row shows the sprite at (col * 15, row * 15), the
     * same cell-to-letter order as the inserted code. The frame pulses by shrinking 1 px on each
     * side every other 2 frames.
     */
    final void paintEmojiPicker() {
        byte col;
        byte row;
        this.canvas.graphics.setColor(0);
        this.canvas.graphics.fillRect(0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight);
        int originX = MainGameCanvas.screenWidth / 2 - 46;
        int originY = MainGameCanvas.screenHeight / 2 - 46;
        for(col = 0; col < 5; ++col) {
            for(row = 0; row < 5; ++row) {
                this.canvas.drawSprite(originX + col * 23, originY + row * 23, 15, 15, col * 15, row * 15, this.canvas.iconImages[13], 0);
            }
        }
        this.canvas.graphics.setColor(MainGameCanvas.colorPalette[5][0]);
        this.canvas.graphics.drawRect(originX + this.cursorCol * 23 - 4 + GameScreen.frameCounter / 2 % 2, originY + this.cursorRow * 23 - 4 + GameScreen.frameCounter / 2 % 2, 21 - 2 * (GameScreen.frameCounter / 2 % 2), 21 - 2 * (GameScreen.frameCounter / 2 % 2));
        this.canvas.drawActionLabels("\u8fd4\u56de", "");
    }

    /**
     * The emoji command switches to the picker (116) on the canvas; back restores returnState;
     * send checks the trimmed text is not empty and at most 30 characters before going on.
     */
    public final void commandAction(Command command, Displayable displayable) {
    if(command == this.canvas.emojiCommand) {
        ((BaseScreen) this.canvas.mainScreen).screenCode = 116;
        Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas);
    } else if(command == this.backCommand) {
        ((BaseScreen) this.canvas.mainScreen).screenCode = this.returnState;
        Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas);
    } else if(command == this.canvas.sendCommand) {
        if(this.canvas.mainScreen.inputField.getString().trim().length() == 0) {
            return;
        }
        if(this.canvas.mainScreen.inputField.getString().trim().length() > 30) {
            this.canvas.showError("\u5185\u5bb9\u8fc7\u957f,\u6700\u591a\u8f93\u516530\u4e2a\u5b57.");
            return;
        }

        String message = null;
        if(!this.hasTarget) {
            // Without a target, the chat type is the BattleScreen.channelNames index whose label
            // equals the chosen option; every label except two is remembered as lastChannel.
            for(byte k = 0; k < BattleScreen.channelNames.length; ++k) {
                if(this.channelChoice.getString(this.channelChoice.getSelectedIndex()).equals(BattleScreen.channelNames[k])) {
                    if(!BattleScreen.channelNames[k].equals("\u558a\u8bdd") && !BattleScreen.channelNames[k].equals("\u5587\u53ed")) {
                        this.lastChannel = BattleScreen.channelNames[k];
                    }
                    this.chatType = k;
                }
            }
        } else if(this.targetName.toUpperCase().equals("\u7cfb\u7edf")) {
            this.chatType = 3;
        } else {
            this.chatType = 4;
        }
        String padded;
        // Two-digit level field from player value 14, keeping the last two digits; e.g. 7 becomes
        // "007" and then "07", and 123 becomes "23".
        String levelText = (padded = new StringBuffer().append("00").append(this.canvas.playerData.getValue((byte) 14)).toString()).substring(padded.length() - 2);
        String zeroText = "00";
        byte channel;
        switch(this.chatType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 19:
                channel = this.chatType;
                // World (0) and area (6) move to the team variants: teamMode 0 gives 9/10,
                // teamMode 1 gives 11/12 for teamRole 0 and 13/14 otherwise; other types keep
                // their index.
                if(this.canvas.playerData.teamMode == 0) {
                    if(channel == 0) {
                        channel = 9;
                    } else if(channel == 6) {
                        channel = 10;
                    }
                } else if(this.canvas.playerData.teamMode == 1) {
                    if(this.canvas.playerData.teamRole == 0) {
                        if(channel == 0) {
                            channel = 11;
                        } else if(channel == 6) {
                            channel = 12;
                        }
                    } else if(channel == 0) {
                        channel = 13;
                    } else if(channel == 6) {
                        channel = 14;
                    }
                }
                // Local echo "[tag]name" + title flag (1 or 0) + ":" + level + text; this gives
                // the 4-character prefix and the ':' that key 5 parses.
                message = new StringBuffer().append("[").append(BattleScreen.channelNames[channel]).append("]").append(this.canvas.playerData.name).append(this.canvas.playerData.showTitle ? "1" : "0").append(":").append(levelText).append(this.canvas.mainScreen.inputField.getString().trim()).toString();
                break;
            case 3:
                // Type 3 is echoed under channel tag 4, with "00" in place of the level.
                message = new StringBuffer().append("[").append(BattleScreen.channelNames[4]).append("]").append("\u4f60\u5bf9\u7cfb\u7edf\u8bf40:").append(zeroText).append(this.canvas.mainScreen.inputField.getString().trim()).toString();
                break;
            case 4:
                message = new StringBuffer().append("[").append(BattleScreen.channelNames[this.chatType]).append("]").append("\u4f60\u5bf9").append(this.targetName).append("\u8bf40:").append(zeroText).append(this.canvas.mainScreen.inputField.getString().trim()).toString();
                break;
            default:
                break;
        }
        synchronized(this.canvas.eventQueue) {
            // With more than 2 events queued, the echo goes in at position 1, right behind the
            // head, instead of at the end.
            if(this.canvas.eventQueue.size() > 2) {
                this.canvas.eventQueue.insertElementAt(message, 1);
            } else {
                this.canvas.eventQueue.addElement(message);
            }
        }
        if(this.chatType == 3 || this.chatType == 5 || this.chatType == 19 || !this.lastText.equals(this.canvas.mainScreen.inputField.getString().trim())) {
            this.lastText = this.canvas.mainScreen.inputField.getString().trim();
            if(this.chatType == 19) {
                // Types 19 and 5 are sent through mainScreen.sendAction with pendingId and codes
                // 107 and 18; every other type goes out as 3001: u8 chatType, UTF target (empty if
                // null), UTF text.
                this.canvas.mainScreen.sendAction(this.pendingId, (byte) 0, (byte) 107, (byte) 0, true);
            } else if(this.chatType == 5) {
                this.canvas.mainScreen.sendAction(this.pendingId, (byte) 0, (byte) 18, (byte) 0, true);
            } else {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(stream)).writeShort(3001);
                    out.writeByte(this.chatType);
                    out.writeUTF(this.targetName == null ? "" : this.targetName.trim());
                    out.writeUTF(this.canvas.mainScreen.inputField.getString().trim());
                    NetworkClient.enqueue(stream.toByteArray());
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ((BaseScreen) this.canvas.mainScreen).screenCode = this.returnState;
        Display.getDisplay(this.canvas.midlet).setCurrent(this.canvas);
        this.canvas.mainScreen.inputField.setString("");
    }
}
}
