/*
 * Keeps the selection state of a two-level in-game menu, draws that menu with its popup submenus,
 * and turns key actions into screen-code changes on the main screen or into queued network
 * messages. It also reads a grid-shaped region map from a server stream, draws it with a blinking
 * player cell and a pulsing selection box, and sends walk or teleport requests for the chosen
 * cell. Key handlers and draw methods share tabIndex, itemIndex, cursor, the selection pair
 * selRow/selCol and the grids. readHeader or readGrid must fill the grids before drawMap,
 * moveCursor, handleMoveKey or the id lookups run, and clearGrids drops them again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds no network connection of its own: every request goes through NetworkClient.enqueue or
 * through methods on the shared game object.
 */
public final class MapPanel {

	/**
	 * Index into tabNames and the matching row of subTabNames; handleListCommand reuses it as an
	 * index into the player's friend slots.
	 */
	public byte tabIndex;
	/**
	 * Row inside subTabNames[tabIndex]; handleTabChange resets it to 0 so it never points past the
	 * end of a shorter tab row.
	 */
	public byte itemIndex;
	public static final String[] tabNames = { "人物", "物品", "交流", "社会", "商城", "系统" };
	/**
	 * One row per entry of tabNames, in the same order; rows have 6, 5, 6, 6, 7 and 5 entries, so
	 * item wrapping always uses the current row's length.
	 */
	private static String[][] subTabNames = { { "人物属性", "门派武功", "奇经八脉", "装备信息", "任务信息", "P K模式" },
			{ "背包行囊", "摆摊出售", "装备打造", "世界地图", "寻路司南" }, { "我要发言", "聊天记录", "好友列表", "屏蔽列表", "江湖活动", "江湖布告" },
			{ "附近玩家", "队伍成员", "帮派相关", "骑乘相关", "江湖排行", "请求列表" },
			{ "兑换元宝", "奇珍异宝", "查询中心", "随身商店", "随身邮箱", "随身仓库", "元宝市场" }, { "游戏设置", "快捷配置", "卡图复位", "联系客服", "退出游戏" } };
	public static final String[] guildNames = { "帮派公告", "帮派成员", "帮派关系", "帮派金库", "帮派升级", "请求退帮", "强制退帮" };
	public static final String[] memberActions = { "成员", "退队" };
	private static String[] recommendNames = { "立刻推荐", "功能介绍" };
	public static final String[] settingsNames = { "综合设置", "画面设置", "流量设置", "聊天设置", "音乐设置" };
	public static final String[] hotbarNames = { "快捷栏1", "快捷栏2", "右快捷栏", "其他快捷" };
	public static final String[] shopNames = { "买入物品", "卖出物品", "修理装备", "快售白装", "区域传送" };
	private MainGameCanvas game;
	/**
	 * Row in an open popup submenu; while the map is shown it instead counts frames down from 20,
	 * and the cell name tooltip is drawn only while it is above zero.
	 */
	byte cursor;
	/**
	 * handleCommand wraps cursor over this array's length, so it must be set before actions 1 or 2
	 * reach that method.
	 */
	String[] menuEntries = null;
	/**
	 * Page number for listItems in drawBottomMenu; one page holds as many lines as fit on the
	 * screen.
	 */
	byte pageOffset = 0;
	String[] listItems = null;
	/**
	 * One byte per map cell, where 0 marks an empty cell that is neither drawn nor selectable.
	 */
	byte[][] grid;
	/**
	 * Region type code per cell; codes 1 to 6 pick the fill colour, and codes 1 and 2 decide
	 * whether a teleport or walk is allowed.
	 */
	private byte[][] colorGrid;
	/**
	 * Map id per cell, compared with the current map id so that confirming the player's own map
	 * does nothing.
	 */
	int[][] targetIds;
	String[][] nameGrid;
	String[][] textGrid;
	/**
	 * Filled only in mode 1 of readGrid; moveCursor treats cells with a negative id as empty.
	 */
	short[][] idGrid;
	byte[][] typeGrid;
	int[][] valueGrid;
	int[][] costGrid;
	short[][] levelGrid;
	byte[][] flagGrid;
	/**
	 * -1 when no request is outstanding; requestCell sets it, and readHeader uses it to decide
	 * whether the back action returns to the world map.
	 */
	private int pendingId = -1;
	public byte lastCode;
	/**
	 * Set by readHeader so that the next drawMap moves the selection onto the player's cell once.
	 */
	private boolean needsInit;
	/**
	 * Both values are recomputed on every drawMap call from the screen and grid size, so these
	 * defaults only apply before the first map frame.
	 */
	byte cellPitch = 15;
	byte cellSize = 10;
	/**
	 * Static, so all instances share the last region name that readHeader read.
	 */
	private static String regionName = "弗尼斯大陆东部";
	byte selCol;
	byte selRow;
	/**
	 * Switches the confirm and back actions and the allowed region types between two travel modes;
	 * in flight mode region type 2 is also accepted.
	 */
	boolean flightMode;
	/**
	 * Computed once in readHeader, before the grid is read, from whether pendingId was set.
	 */
	boolean canExit;

	public MapPanel(MainGameCanvas game) {
		this.game = game;
	}

	/**
	 * Draws the popup for the selected tab/item pair; one of the six pairs tested here must hold,
	 * because subMenu is dereferenced without a null check.
	 */
	private void drawSubMenu() {
		int teamMenu = (tabIndex == 3 && itemIndex == 1) ? 1 : 0;
		int guildMenu = (tabIndex == 3 && itemIndex == 2) ? 1 : 0;
		int recommendMenu = (tabIndex == 5 && itemIndex == 4) ? 1 : 0;
		int hotbarMenu = (tabIndex == 5 && itemIndex == 1) ? 1 : 0;
		int ridingMenu = (tabIndex == 3 && itemIndex == 3) ? 1 : 0;
		int settingsMenu = (tabIndex == 5 && itemIndex == 0) ? 1 : 0;
		String[] subMenu = null;
		if (teamMenu != 0) {
			subMenu = MapPanel.memberActions;
		} else if (guildMenu != 0) {
			subMenu = MapPanel.guildNames;
		} else if (recommendMenu != 0) {
			subMenu = MapPanel.recommendNames;
		} else if (hotbarMenu != 0) {
			subMenu = MapPanel.hotbarNames;
		} else if (ridingMenu != 0) {
			subMenu = new String[] { "骑乘成员", "解除共骑" };
		} else if (settingsMenu != 0) {
			subMenu = MapPanel.settingsNames;
		}
		// Popup width w is fontHeight*2+6 for the team menu and fontHeight*4+6 otherwise, and x is
		// min(3w, screenWidth)-2w; with fontHeight 12 and a 240 px screen, w=54 and x=162-108=54,
		// while a 150 px screen gives 150-108=42, so the popup slides left on narrow screens.
		int panelX = Math.min(3 * (MapPanel.this.game.fontHeight * ((teamMenu != 0) ? 2 : 4) + 6), MainGameCanvas.screenWidth) - 2 * (MapPanel.this.game.fontHeight * ((teamMenu != 0) ? 2 : 4) + 6);
		int panelWidth = MapPanel.this.game.fontHeight * ((teamMenu != 0) ? 2 : 4) + 6;
		// Lines the popup up with the selected item row but clamps it so the whole box ends at
		// least 5 px above the bottom of the screen.
		int panelY = Math.min(itemIndex * MapPanel.this.game.fontHeight, MainGameCanvas.screenHeight - subMenu.length * MapPanel.this.game.fontHeight - 5);
		this.game.drawFramedBox((byte) 15, 57 + panelX, panelY, panelWidth,
				subMenu.length * MapPanel.this.game.fontHeight + 4, true);
		for (int index = 0; index < subMenu.length; ++index) {
			this.game.graphics.setColor(MapPanel.this.game.colorPalette[2][0]);
			// The highlight bar is drawn only while the main screen is in one of the popup screen
			// codes, so a popup that is only being previewed shows no selection.
			if (index == cursor
					&& ((((BaseScreen) this.game.mainScreen).screenCode == 56) || ((BaseScreen) this.game.mainScreen).screenCode == 55
							|| (((BaseScreen) this.game.mainScreen).screenCode == -87)
							|| (((BaseScreen) this.game.mainScreen).screenCode == -104)
							|| (((BaseScreen) this.game.mainScreen).screenCode == -94)
							|| (((BaseScreen) this.game.mainScreen).screenCode == -99))) {
				this.game.drawGradientBar(61 + panelX + 4, 3 + panelY + index * MapPanel.this.game.fontHeight, panelWidth - 6
						- 8, MapPanel.this.game.fontHeight - 2, 15367169, 16560896);
				this.game.graphics.setColor(MapPanel.this.game.colorPalette[2][0]);
			}
			String label = subMenu[index];
			// Team menu labels start at the box edge, while the wider popups indent their labels
			// by 10 px.
			this.game.graphics.drawString(label, panelX + 63 + ((teamMenu != 0) ? 0 : 10),
					panelY + 1 + index * MapPanel.this.game.fontHeight, 20);
		}
	}

	/**
	 * Handles a choice from the player list menu: 0 opens a private chat with the selected name
	 * and 1 opens the friend view, creating it on first use.
	 */
	final void handleMenuAction(int action) {
		// Only a leader's action 2 sends message 3507 with player id, server status and the
		// selected name; the name is removed from the local list even if building the message
		// throws, and the list screen (code 26) is shown again.
		if (this.game.playerData.isLeader && action == 2) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream out;
				(out = new DataOutputStream(buffer)).writeShort(3507);
				out.writeInt(this.game.playerData.playerId);
				out.writeInt(NetworkClient.serverStatus);
				out.writeUTF(this.game.startScreen.selectedName);
				NetworkClient.enqueue(buffer.toByteArray());
				// The bytes are copied out by toByteArray before close, so closing afterwards does
				// not affect the queued message.
				out.close();
			} catch (Exception e) {
			}
			this.game.startScreen.listNames.removeElement(this.game.startScreen.selectedName);
			this.game.startScreen.clearList();
			((BaseScreen) this.game.mainScreen).screenCode = 26;
		}
		switch (action) {
		case 0: {
			this.game.chatScreen.openChatInput(this.game.startScreen.selectedName, (byte) 0);
			break;
		}
		case 1: {
			if (this.game.startScreen.friendView == null) {
				this.game.startScreen.friendView = new FriendViewScreen(this.game);
			}
			this.game.startScreen.friendView.showPlayer(this.game.startScreen.selectedName, (byte) 26);
			break;
		}
		}
	}

	/**
	 * Drives the open popup: actions 1 and 2 move cursor with wrap-around, 3 and 7 return to the
	 * item column (screen code 2), and 5 runs the entry under cursor for the popup named by
	 * screenCode.
	 */
	final void handleCommand(byte screenCode, int action) {
		handled: {
			switch (action) {
			case 1: {
				--cursor;
				if (cursor >= 0) {
					return;
				}
				// cursor is a byte, so stepping back from 0 gives -1 and wraps to the last entry;
				// for a 7-entry menu it becomes 6.
				cursor = (byte) (menuEntries.length - 1);
				return;
			}
			case 2: {
				++cursor;
				if (cursor <= (byte) (menuEntries.length - 1)) {
					return;
				}
				cursor = 0;
				return;
			}
			// Closing a popup puts focus back on the item column without resetting cursor.
			case 3:
			case 7: {
				((BaseScreen) this.game.mainScreen).screenCode = 2;
				return;
			}
			// A screenCode that matches none of the branches below leaves the method without doing
			// anything.
			case 5: {
				if (screenCode == 56) {
					switch (cursor) {
					case 0: {
						this.refreshMembers(false);
						break;
					}
					case 1: {
						// Leaving is refused while GameScreen.drawMode is 1 or the player is an
						// officer; this entry leaves only when both are false.
						if (GameScreen.drawMode == 1) {
							return;
						}
						if (this.game.playerData.isOfficer) {
							return;
						}
						this.game.mainScreen.flagBD = false;
						this.game.mainScreen.leaveGroup();
						this.game.mainScreen.resetSession();
						return;
					}
					}
					return;
				}
				if (screenCode == -99) {
					switch (cursor) {
					case 0: {
						this.refreshMembers(true);
						break;
					}
					case 1: {
						if (GameScreen.drawMode == 1) {
							return;
						}
						// Mirror of the 56 case: here leaving requires being in the guild and
						// being an officer.
						if (!this.game.playerData.inGuild) {
							return;
						}
						if (!this.game.playerData.isOfficer) {
							return;
						}
						this.game.mainScreen.flagBD = false;
						this.game.mainScreen.leaveGroup();
						this.game.mainScreen.resetSession();
						return;
					}
					}
					return;
				}
				// Every guild entry first needs a guild id of 0 or more; otherwise only a message
				// is shown.
				if (screenCode == 55) {
					if (this.game.playerData.guildId < 0) {
						this.game.mainScreen.showMessage("你还未加入帮派.", (byte) 0);
						return;
					}
					switch (cursor) {
					case 0: {
						this.game.startScreen.sendRequest(109);
						this.game.mainScreen.setResultState(true);
						break;
					}
					case 1: {
						// The menu items are set before message 3710 is queued, so the member list
						// built from the reply offers private chat, view, appoint and kick.
						this.game.startScreen.menuItems = new String[] { "私聊", "观察", "委任", "踢出" };
						try {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							DataOutputStream out;
							(out = new DataOutputStream(buffer)).writeShort(3710);
							out.writeInt(this.game.playerData.guildId);
							NetworkClient.enqueue(buffer.toByteArray());
							out.close();
						} catch (Exception ex) {
						}
						this.game.mainScreen.setResultState(true);
						break;
					}
					case 2: {
						this.game.startScreen.sendRequest(107);
						break;
					}
					case 3: {
						this.game.startScreen.sendRequest(122);
						break;
					}
					case 4: {
						this.game.startScreen.sendRequest(177);
						break;
					}
					case 5: {
						// jobCode 13 blocks the leave request with a message, and no message 3706
						// is sent.
						if (this.game.playerData.jobCode == 13) {
							this.game.mainScreen.showMessage("帮派长不能退会.", (byte) 0);
							return;
						}
						try {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							DataOutputStream out;
							(out = new DataOutputStream(buffer)).writeShort(3706);
							out.writeInt(this.game.playerData.guildId);
							NetworkClient.enqueue(buffer.toByteArray());
							out.close();
						} catch (Exception ex2) {
						}
						this.game.mainScreen.showMessage("已发送退会申请.", (byte) 0);
						break;
					}
					case 6: {
						((BaseScreen) this.game.mainScreen).screenCode = 32;
						break;
					}
					}
					return;
				}
				// Entry 0 builds a caption from the player's referral code and player tag and
				// moves to screen -88; entry 1 sends request 126.
				if (screenCode == -87) {
					switch (cursor) {
					case 0: {
						GameScreen.textPage = 0;
						this.game.mainScreen.caption = new StringBuffer().append("你的{好友推荐码}为:{")
								.append(this.game.playerData.referralCode).append("}.是否通过短信方式发送给好友?(若发送失败,请推荐好友登陆剑侠OL{官网:http://game.example}免费下载客户端,并务必让其在注册时选择{")
								.append(this.game.playerTag).append("}(和您相同的游戏区),并{填入好友推荐码})").toString();
						((BaseScreen) this.game.mainScreen).screenCode = -88;
						// Leaving the labelled block reaches the final return, so this has the
						// same effect as returning here.
						break handled;
					}
					case 1: {
						this.game.startScreen.sendRequest(126);
						break;
					}
					}
					return;
				}
				if (screenCode == -104) {
					switch (cursor) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4: {
						// The options menu object is created on first use and kept on the game
						// object; cursor 0 to 4 maps straight to its page number.
						if (this.game.settings == null) {
							this.game.settings = new OptionsMenu(this.game);
						}
						this.game.settings.setPage(cursor);
						break handled;
					}
					}
					return;
				}
				// Screen -94 is the last handled code; entries 0 to 3 send requests 132 to 135,
				// for example cursor 2 sends 134.
				if (screenCode != -94) {
					break;
				}
				switch (cursor) {
				case 0:
				case 1:
				case 2:
				case 3: {
					this.game.startScreen.sendRequest(132 + cursor);
					return;
				}
				}
			}
			}
		}
		return;
	}

	/**
	 * Shows the guild member list with officerFlag true for screen -99 and false for screen 56; it
	 * does nothing unless the player is in a guild and isOfficer equals officerFlag.
	 */
	private void refreshMembers(boolean officerFlag) {
		if (!this.game.playerData.inGuild) {
			return;
		}
		// This match mirrors the greying in drawMainMenu: non-officers use the 56 path and
		// officers use the -99 path.
		if (officerFlag != this.game.playerData.isOfficer) {
			return;
		}
		this.game.startScreen.clearList();
		this.game.startScreen.listMode = -17;
		if (this.game.playerData.isLeader) {
			this.game.startScreen.menuItems = new String[] { "私聊", "观察", "踢出" };
		} else {
			this.game.startScreen.menuItems = new String[] { "私聊", "观察" };
		}
		this.game.startScreen.listNames.removeAllElements();
		// Copies every member name into the shared list before switching to the list screen (code
		// 26); only a leader's menu includes the kick entry.
		for (byte index = 0; index < this.game.startScreen.memberNames.length; ++index) {
			this.game.startScreen.listNames.addElement(this.game.startScreen.memberNames[index]);
		}
		((BaseScreen) this.game.mainScreen).screenCode = 26;
	}

	/**
	 * Draws listItems full screen one page at a time, with a page arrow and a back label.
	 */
	final void drawBottomMenu() {
		this.game.drawFramedBox((byte) 15, 0, 0, this.game.screenWidth, this.game.screenHeight, true);
		// Lines per page: with screenHeight 320 and fontHeight 12 this is (320-24)/13 = 22;
		// fontHeight must leave at least one line, or the later division by rows fails.
		byte rows = (byte) ((this.game.screenHeight - 2 * this.game.fontHeight) / (this.game.fontHeight + 1));
		// Steps back only one page per frame when the list has shrunk below the current page
		// start.
		if (pageOffset * rows > listItems.length) {
			--pageOffset;
		}
		// The arrow's y changes by one pixel on every fifth frame, making it bob; an up arrow
		// shows on later pages, and a down arrow on page 0 once the list has at least one page of
		// entries.
		if (pageOffset > 0) {
			this.game.drawArrowIcon(this.game.screenWidth / 2 - 10, GameScreen.frameCounter % 5 != 0 ? 6 : 5, 0);
		} else if (pageOffset == 0 && listItems.length / rows > 0) {
			this.game.drawArrowIcon(this.game.screenWidth / 2 - 10,
					this.game.screenHeight - 40 + (GameScreen.frameCounter % 5 != 0 ? 6 : 5), 2);
		}
		this.game.graphics.setColor(this.game.colorPalette[2][0]);
		this.game.drawTextLines(listItems, pageOffset, 5, 15, this.game.fontHeight + 1, rows, true, 0);
		this.game.drawActionLabels("返回", "");
	}

	/**
	 * Splits items into two side-by-side framed columns of items.length/2 rows each and highlights
	 * the row equal to tabIndex.
	 */
	final void drawTwoColumn(String[] items) {
		int half = items.length / 2;
		int width = 4 * this.game.fontHeight + 17;
		int startY = this.game.screenHeight - half * this.game.fontHeight - 4;
		for (int col = 0; col < 2; ++col) {
			// Column 0 starts two widths from the right edge and column 1 one width from it, with
			// a 3 px overlap between the boxes.
			int colX = this.game.screenWidth - (width - 3) * (2 - col);
			this.game.drawFramedBox((byte) 15, colX, startY, width, half * this.game.fontHeight + 4, true);
			// row % half gives the position within the column: with 6 items, half is 3 and item 4
			// is drawn in column 1 at position 1.
			for (int row = col * half; row < (col + 1) * half; ++row) {
				if (row == tabIndex) {
					this.game.drawGradientBar(colX + 3 + 4, startY + 3 + row % half * this.game.fontHeight, width - 6 - 8,
							this.game.fontHeight - 1, 15367169, 16560896);
				}
				this.game.graphics.setColor(this.game.colorPalette[2][0]);
				this.game.graphics.drawString(items[row], colX + width / 2, startY + 2 + row % half * this.game.fontHeight,
						17);
			}
		}
	}

	/**
	 * Draws the tab column on the left and the current tab's item column beside it, then the popup
	 * that the selection or the screen code calls for.
	 */
	final void drawMainMenu(boolean unusedFlag, String[] items) {
		// On size class 0 the menu moves up 20 px per two tabs, computed as (-tabIndex)/2*20: tab
		// 3 gives -20 and tab 5 gives -40.
		int offsetY = (MainGameCanvas.screenSizeClass == 0) ? (-tabIndex / 2 * 20) : 0;
		int offsetX = (MainGameCanvas.screenSizeClass == 0 && ((BaseScreen) this.game.mainScreen).screenCode == 2) ? -30 : 0;
		// Size classes 0 and 1 give an x offset of 10, and classes 2 and 3 give 13.
		int panelOffset = 10 + MainGameCanvas.screenSizeClass / 2 * 3;
		int menuX = offsetX + panelOffset;
		int menuY = offsetY;
		this.game.drawFramedBox((byte) 15, menuX, menuY, 57, items.length * this.game.fontHeight + 4, true);
		for (int row = 0; row < items.length; ++row) {
			if (row == tabIndex) {
				this.game.drawGradientBar(menuX + 3 + 4, menuY + 3 + row * this.game.fontHeight, 43,
						this.game.fontHeight - 1, 15367169, 16560896);
			}
			this.game.graphics.setColor(this.game.colorPalette[2][0]);
			this.game.graphics.drawString(items[row], menuX + 28, menuY + 2 + row * this.game.fontHeight, 17);
		}
		int panelWidth = 4 * this.game.fontHeight + 17;
		// The item column sits at y 0 and ignores offsetY; it overlaps the 57 px tab column by one
		// pixel.
		this.game.drawFramedBox((byte) 15, offsetX + panelOffset + 56, 0, panelWidth,
				subTabNames[tabIndex].length * this.game.fontHeight + 4, true);
		for (int item = 0; item < subTabNames[tabIndex].length; ++item) {
			this.game.graphics.setColor(this.game.colorPalette[2][0]);
			// entries that are unavailable in the current guild/riding state are greyed out
			if (tabIndex == 3 && item == 1) {
				if (!this.game.playerData.inGuild || this.game.playerData.isOfficer) {
					this.game.graphics.setColor(this.game.colorPalette[5][1]);
				}
			} else if (tabIndex == 3 && item == 3) {
				if (!this.game.playerData.inGuild || !this.game.playerData.isOfficer) {
					this.game.graphics.setColor(this.game.colorPalette[5][1]);
				}
			} else if (tabIndex == 3 && item == 2 && this.game.playerData.guildId < 0) {
				this.game.graphics.setColor(this.game.colorPalette[5][1]);
			}

			// Screen code 1 means focus is on the tab column, so the item row is not highlighted
			// then.
			if (item == itemIndex && ((BaseScreen) this.game.mainScreen).screenCode != 1) {
				this.game.drawGradientBar(offsetX + panelOffset + 59 + 4, 3 + item * this.game.fontHeight, panelWidth - 6 - 8,
						this.game.fontHeight - 2, 15367169, 16560896);
				this.game.graphics.setColor(this.game.colorPalette[2][0]);
			}
			this.game.graphics.drawString(subTabNames[tabIndex][item], offsetX + panelOffset + 55 + panelWidth / 2,
					1 + item * this.game.fontHeight, 17);
			// Each popup shows either when its tab/item pair is selected and the guild state
			// allows that entry, or when its own popup screen code is active.
			if (((this.game.playerData.inGuild && !this.game.playerData.isOfficer && this.game.startScreen.mapPanel.tabIndex == 3
					&& this.game.startScreen.mapPanel.itemIndex == 1) || ((BaseScreen) this.game.mainScreen).screenCode == 56)) {
				this.drawSubMenu();
			} else if (((this.game.playerData.guildId >= 0 && this.game.startScreen.mapPanel.tabIndex == 3
					&& this.game.startScreen.mapPanel.itemIndex == 2) || ((BaseScreen) this.game.mainScreen).screenCode == 55)) {
				this.drawSubMenu();
			} else if (((this.game.playerData.inGuild && this.game.playerData.isOfficer
					&& this.game.startScreen.mapPanel.tabIndex == 3 && this.game.startScreen.mapPanel.itemIndex == 3)
					|| ((BaseScreen) this.game.mainScreen).screenCode == -99)) {
				this.drawSubMenu();
			} else if ((this.game.startScreen.mapPanel.tabIndex != 5 || this.game.startScreen.mapPanel.itemIndex != 4)
					&& ((BaseScreen) this.game.mainScreen).screenCode != -87) {
				if (((this.game.startScreen.mapPanel.tabIndex == 5 && this.game.startScreen.mapPanel.itemIndex == 0
						&& ((BaseScreen) this.game.mainScreen).screenCode == 2) || ((BaseScreen) this.game.mainScreen).screenCode == -104)) {
					this.drawSubMenu();
				} else if (((this.game.startScreen.mapPanel.tabIndex == 5 && this.game.startScreen.mapPanel.itemIndex == 1)
						|| ((BaseScreen) this.game.mainScreen).screenCode == -94)) {
					this.drawSubMenu();
				}
			}
		}
	}

	/**
	 * Moves within the item column: 1 and 2 wrap itemIndex over the current tab's row, 3 and 7 go
	 * back to the tab column, 4 opens a popup where one exists, and 5 opens the selected entry.
	 */
	final void handleItemAction(int action) {
		switch (action) {
		case 1: {
			--itemIndex;
			if (itemIndex >= 0) {
				return;
			}
			// The wrap uses the current tab's row length, for example 6 for the last index of the
			// shop tab with 7 entries.
			itemIndex = (byte) (subTabNames[tabIndex].length - 1);
			return;
		}
		case 2: {
			++itemIndex;
			if (itemIndex <= (byte) (subTabNames[tabIndex].length - 1)) {
				return;
			}
			itemIndex = 0;
			return;
		}
		case 3:
		case 7: {
			itemIndex = 0;
			((BaseScreen) this.game.mainScreen).screenCode = 1;
			return;
		}
		// Popups open only under the same guild conditions that drawMainMenu uses to leave the
		// entry ungreyed; any other pair leaves the switch with no action.
		case 4: {
			if (tabIndex == 3) {
				if (itemIndex == 1 && this.game.playerData.inGuild && !this.game.playerData.isOfficer) {
					this.game.startScreen.sendAction((byte) 31);
					return;
				}
				if (itemIndex == 2 && this.game.playerData.guildId >= 0) {
					this.game.startScreen.sendAction((byte) 32);
					return;
				}
				if (itemIndex == 3 && this.game.playerData.inGuild && this.game.playerData.isOfficer) {
					this.game.startScreen.sendAction((byte) 33);
					return;
				}
				break;
			} else {
				if (tabIndex != 5) {
					break;
				}
				if (itemIndex == 1) {
					this.game.startScreen.sendAction((byte) 51);
					return;
				}
				if (itemIndex == 0) {
					this.game.startScreen.sendAction((byte) 50);
				}
				break;
			}
		}
		// Entry code is tabIndex*10+itemIndex, for example tab 1 item 3 gives 13; the largest
		// value, 5*10+6, still fits in a byte.
		case 5: {
			this.game.startScreen.sendAction((byte) (tabIndex * 10 + itemIndex));
			return;
		}
		}
	}

	/**
	 * Moves between tabs: 1 and 2 wrap over the six tabs, 4 and 5 move focus into the item column,
	 * and 7 resets the session.
	 */
	final void handleTabChange(int action) {
		// Resetting first keeps itemIndex valid when the new tab has fewer items.
		itemIndex = 0;
		switch (action) {
		case 1: {
			--tabIndex;
			if (tabIndex < 0) {
				tabIndex = (byte) (MapPanel.tabNames.length - 1);
				break;
			}
			break;
		}
		case 2: {
			++tabIndex;
			// Reaching six tabs wraps back to 0.
			if (tabIndex == MapPanel.tabNames.length) {
				tabIndex = 0;
				return;
			}
			break;
		}
		// Every valid tab index from 0 to 5 sets screen code 2; any other value leaves the screen
		// unchanged.
		case 4:
		case 5: {
			switch (tabIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				((BaseScreen) this.game.mainScreen).screenCode = 2;
				return;
			}
			}
			return;
		}
		case 7: {
			this.game.mainScreen.resetSession();
			break;
		}
		}
	}

	/**
	 * Uses tabIndex as a friend slot index laid out as two columns of six: 0 to 5 on the left and
	 * 6 to 11 on the right.
	 */
	final void handleListCommand(int action) {
		switch (action) {
		case 1: {
			--tabIndex;
			if (tabIndex < 0) {
				tabIndex = (byte) (this.game.playerData.friendSlots.length - 1);
				break;
			}
			break;
		}
		case 2: {
			++tabIndex;
			if (tabIndex == this.game.playerData.friendSlots.length) {
				tabIndex = 0;
				return;
			}
			break;
		}
		case 3: {
			// Jumps to the same row in the left column, for example slot 8 becomes 2; slots
			// outside 6 to 11 are left alone.
			if (tabIndex >= 6 && tabIndex < 12) {
				tabIndex -= 6;
				return;
			}
			return;
		}
		case 4: {
			// Jumps to the same row in the right column, for example slot 2 becomes 8.
			if (tabIndex >= 0 && tabIndex < 6) {
				tabIndex += 6;
				return;
			}
			return;
		}
		case 5: {
			this.game.playerData.select(tabIndex);
			return;
		}
		case 6:
		case 7: {
			this.game.mainScreen.resetSession();
			break;
		}
		}
	}

	/**
	 * Moves the selection over idGrid to the nearest cell with an id of 0 or more, without
	 * wrapping; if nothing qualifies the selection stays put.
	 */
	final void moveCursor(int action) {
		switch (action) {
		case 1: {
			// Actions 1 and 2 search only the current column, upward or downward.
			byte row = this.selRow;
			while (row > 0) {
				--row;
				if (idGrid[row][this.selCol] >= 0) {
					this.selRow = row;
					return;
				}
			}
			break;
		}
		case 2: {
			byte row = this.selRow;
			while (row < idGrid.length - 1) {
				++row;
				if (idGrid[row][this.selCol] >= 0) {
					this.selRow = row;
					return;
				}
			}
			break;
		}
		// Scans rows from the current one upward, each from selCol-1 leftward, then rows from the
		// current one downward; for selRow 2 and selCol 3 it checks (2,2), (2,1), (2,0), (1,2) and
		// so on.
		case 3: {
			for (byte row = this.selRow; row >= 0; --row) {
				byte col = this.selCol;
				while (col > 0) {
					--col;
					if (idGrid[row][col] >= 0) {
						this.selCol = col;
						this.selRow = row;
						return;
					}
				}
			}
			// The second pass starts at the current row again, so it repeats the first pass's row
			// before going down.
			for (byte row = this.selRow; row < idGrid.length; ++row) {
				byte col = this.selCol;
				while (col > 0) {
					--col;
					if (idGrid[row][col] >= 0) {
						this.selCol = col;
						this.selRow = row;
						return;
					}
				}
			}
			break;
		}
		// Mirror of action 3, looking at columns to the right of selCol.
		case 4: {
			for (byte row = this.selRow; row >= 0; --row) {
				byte col = this.selCol;
				while (col < idGrid[row].length - 1) {
					++col;
					if (idGrid[row][col] >= 0) {
						this.selCol = col;
						this.selRow = row;
						return;
					}
				}
			}
			for (byte row = this.selRow; row < idGrid.length; ++row) {
				byte col = this.selCol;
				while (col < idGrid[row].length - 1) {
					++col;
					if (idGrid[row][col] >= 0) {
						this.selCol = col;
						this.selRow = row;
						return;
					}
				}
			}
			break;
		}
		}
	}

	/**
	 * Linear search of idGrid that returns the first matching cell's type, or -1 when no cell
	 * holds the id; it relies on the mode 1 grids, which all share typeGrid's shape.
	 */
	final byte getTypeById(short id) {
		for (byte row = 0; row < typeGrid.length; ++row) {
			for (byte col = 0; col < typeGrid[row].length; ++col) {
				if (id == idGrid[row][col]) {
					return typeGrid[row][col];
				}
			}
		}
		return -1;
	}

	final short getLevelById(short id) {
		for (byte row = 0; row < typeGrid.length; ++row) {
			for (byte col = 0; col < typeGrid[row].length; ++col) {
				if (id == idGrid[row][col]) {
					return levelGrid[row][col];
				}
			}
		}
		return -1;
	}

	/**
	 * The stored int is narrowed to short, so callers get only its low 16 bits.
	 */
	final short getValueById(short id) {
		for (byte row = 0; row < typeGrid.length; ++row) {
			for (byte col = 0; col < typeGrid[row].length; ++col) {
				if (id == idGrid[row][col]) {
					return (short) valueGrid[row][col];
				}
			}
		}
		return -1;
	}

	final int getCostById(short id) {
		for (byte row = 0; row < typeGrid.length; ++row) {
			for (byte col = 0; col < typeGrid[row].length; ++col) {
				if (id == idGrid[row][col]) {
					return costGrid[row][col];
				}
			}
		}
		return -1;
	}

	/**
	 * Handles keys on the region map: directions move the selection, 5 confirms a destination, and
	 * 7 goes back.
	 */
	final void handleMoveKey(int action) {
		// Any key restarts the 20-frame name tooltip.
		cursor = 20;
		switch (action) {
		case 1:
		case 2:
		case 3:
		case 4: {
			// step in the pressed direction, wrapping around, until a non-empty cell is found
			switch (action) {
			case 1: {
				// Tries at most grid.length steps; on a 5-row grid, starting at row 2 with no
				// other filled cell in that column, it visits 1, 0, 4, 3 and ends back on 2.
				for (int step = 0; step < grid.length; ++step) {
					--selRow;
					if (selRow < 0) {
						selRow = (byte) (grid.length - 1);
					}
					if (grid[selRow][selCol] != 0) {
						break;
					}
				}
				return;
			}
			case 2: {
				for (int step = 0; step < grid.length; ++step) {
					++selRow;
					if (selRow > grid.length - 1) {
						selRow = 0;
					}
					if (grid[selRow][selCol] != 0) {
						break;
					}
				}
				return;
			}
			case 3: {
				for (int step = 0; step < grid[selRow].length; ++step) {
					--selCol;
					if (selCol < 0) {
						selCol = (byte) (grid[selRow].length - 1);
					}
					if (grid[selRow][selCol] != 0) {
						break;
					}
				}
				return;
			}
			case 4: {
				for (int step = 0; step < grid[selRow].length; ++step) {
					++selCol;
					if (selCol > grid[selRow].length - 1) {
						selCol = 0;
					}
					if (grid[selRow][selCol] != 0) {
						break;
					}
				}
				break;
			}
			}
			return;
		}
		// Confirm has two paths: a map opened through requestCell (pendingId set) travels or shows
		// a notice, while any other map queues a walk request.
		case 5: {
			// In flight mode the first path also needs an inventory whose memberId is above 0.
			if (pendingId >= 0
					&& (!flightMode || (game.startScreen.inventory != null && game.startScreen.inventory.memberId > 0))) {
				// Travel needs a different map and a type 1 region, or a type 2 region in flight
				// mode.
				if (game.currentMapId != targetIds[selRow][selCol]
						&& (colorGrid[selRow][selCol] == 1 || (flightMode && colorGrid[selRow][selCol] == 2))) {
					pendingId = -1; // one teleport a region menu choice
					// Flight sends the inventory member id with action 80 for raid items and 17
					// otherwise, then clears the listed main screen flags before waiting for the
					// reply.
					if (flightMode) {
						if (game.startScreen.inventory.isRaid) {
							game.mainScreen.sendAction(game.startScreen.inventory.memberId, (byte) 0, (byte) 80, (byte) 0,
									false);
						} else {
							game.mainScreen.sendAction(game.startScreen.inventory.memberId, (byte) 0, (byte) 17, (byte) 0,
									false);
						}
						game.mainScreen.finished = false;
						game.mainScreen.dirty2 = false;
						game.touchEnabled = true;
						game.mainScreen.clearSelection();
						game.saving = true;
						game.mainScreen.setResultState(false);
					} else {
						((BaseScreen) game.mainScreen).screenCode = 5;
						// Region travel switches to screen 5 and hands the target map id to the
						// main screen as pageIndex.
						int id = targetIds[selRow][selCol];
						game.mainScreen.pageIndex = id;
						game.mainScreen.changeState(0);
						game.mainScreen.locked = true;
						return;
					}
					return;
				}
				String text;
				if (flightMode) {
					text = "{飞行符}可以将你传送至安全区域(世界地图->{绿色区域})或常规野外区域(世界地图->{蓝色区域}).";
				} else {
					text = "{区域传送}只能将你传送至安全区域(世界地图->{绿色区域}).(主菜单->商城->{飞行符}具备更强能力,可传送至{任意}非副本区域)";
				}
				pendingId = -1; // the message goes back to the map: the region menu choice ends here too
				game.mainScreen.showMessage(text, (byte) 0);
			} else {
				// Walk requests accept type 1 or 2 regions; the same map or any other type does
				// nothing.
				if (game.currentMapId != targetIds[selRow][selCol]
						&& (colorGrid[selRow][selCol] == 1 || colorGrid[selRow][selCol] == 2)) {
					try {
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						DataOutputStream out;
						(out = new DataOutputStream(buffer)).writeShort(1005);
						out.writeByte(-10);
						out.writeShort(game.currentMapId);
						// Tile index = (posX+halfWidth)/tileWidth*mapColumns + posY/tileWidth;
						// with a sum of 100, tileWidth 16, 40 columns and posY 50 it is 6*40+3 =
						// 243.
						out.writeShort(
								(game.playerData.posX + Fighter.halfWidth) / GameScreen.tileWidth * game.mainScreen.mapColumns
										+ game.playerData.posY / GameScreen.tileWidth);
						out.writeShort(-1);
						out.writeShort(targetIds[selRow][selCol]);
						NetworkClient.enqueue(buffer.toByteArray());
						out.close();
					} catch (Exception ex) {
					}
					game.mainScreen.setResultState(true);
				}
			}
			return;
		}
		// Flight mode goes back to world map view 1; a map opened through requestCell goes back to
		// view 0 and clears the request; otherwise the grids are dropped and the session reset.
		case 7: {
			if (this.flightMode) {
				this.game.startScreen.showWorldMap(1);
				return;
			}
			if (this.canExit) {
				pendingId = -1;
				this.game.startScreen.showWorldMap(0);
				return;
			}
			this.clearGrids();
			this.game.mainScreen.resetSession();
			break;
		}
		}
	}

	/**
	 * After this the map draw and move methods must not run until readGrid has allocated the grids
	 * again, because they read them without null checks.
	 */
	final void clearGrids() {
		pendingId = -1;
		selCol = 0;
		selRow = 0;
		cursor = 0;
		grid = null;
		colorGrid = null;
		targetIds = null;
		nameGrid = null;
		idGrid = null;
		textGrid = null;
		typeGrid = null;
		valueGrid = null;
		costGrid = null;
		levelGrid = null;
		flagGrid = null;
	}

	/**
	 * Queues message 2008 for the given id and records the id even if building the message threw.
	 */
	final void requestCell(int id) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeShort(2008);
			out.writeInt(id);
			NetworkClient.enqueue(buffer.toByteArray());
			out.close();
		} catch (Exception ex) {
		}
		// readHeader later reads this to set canExit.
		pendingId = id;
	}

	/**
	 * Records the code before sending, so lastCode holds it even when queuing fails.
	 */
	final void sendCode(byte code) {
		try {
			lastCode = code;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).writeShort(2011);
			out.writeByte(lastCode);
			NetworkClient.enqueue(buffer.toByteArray());
			out.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads a row-count and column-count byte, then per cell a grid byte followed by mode-specific
	 * fields, in exactly the order the stream was written; a failure part way leaves the remaining
	 * cells at their defaults.
	 */
	protected final void readGrid(DataInputStream stream, byte mode) {
		try {
			// Negative counts make the array allocation throw, which is caught and printed below.
			byte rows = stream.readByte();
			byte cols = stream.readByte();
			targetIds = new int[rows][cols];
			grid = new byte[rows][cols];
			colorGrid = new byte[rows][cols];
			nameGrid = new String[rows][cols];
			// Mode 0 does not reallocate the mode 1 grids, so they keep the contents of the last
			// mode 1 read.
			if (mode == 1) {
				idGrid = new short[rows][cols];
				typeGrid = new byte[rows][cols];
				flagGrid = new byte[rows][cols];
				textGrid = new String[rows][cols];
				valueGrid = new int[rows][cols];
				costGrid = new int[rows][cols];
				levelGrid = new short[rows][cols];
			}
			for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < cols; ++col) {
					grid[row][col] = stream.readByte();
					// Mode 0 cell: map id int, name string, region type byte; mode 1 cell: id
					// short, text string, type byte, level short, value int, cost int.
					if (mode == 0) {
						targetIds[row][col] = stream.readInt();
						nameGrid[row][col] = stream.readUTF();
						colorGrid[row][col] = stream.readByte();
					} else {
						idGrid[row][col] = stream.readShort();
						textGrid[row][col] = stream.readUTF();
						typeGrid[row][col] = stream.readByte();
						levelGrid[row][col] = stream.readShort();
						valueGrid[row][col] = stream.readInt();
						costGrid[row][col] = stream.readInt();
						flagGrid[row][col] = 0;
						// Names are looked up only for cells where the grid byte or the id is
						// non-zero; other cells keep a null name.
						if (grid[row][col] != 0 || idGrid[row][col] != 0) {
							nameGrid[row][col] = Fighter.getNameById(idGrid[row][col]);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the region name and a mode 0 grid, then arms the selection reset and tooltip timer and
	 * switches the main screen to code 3.
	 */
	protected final void readHeader(DataInputStream stream) {
		try {
			regionName = stream.readUTF();
			canExit = pendingId >= 0; // opened from the region menu: the right soft key goes back to it
			readGrid(stream, (byte) 0);
			needsInit = true;
			cursor = 20;
			((BaseScreen) game.mainScreen).screenCode = 3;
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws one cell square at its grid position in colour value 2; the parameters named unused
	 * are ignored.
	 */
	public final void drawCellBox(int unused0, int baseX, int col, int unused1, int baseY, int row, int unused2) {
		drawRect(baseX + 0 + cellPitch * col, baseY + 0 + cellPitch * row, cellSize, 2);
	}

	/**
	 * Joins two cell centres with an elbow line: a vertical stroke from each centre to midY, then
	 * a horizontal stroke between them at midY.
	 */
	public final void drawConnector(int unused0, int baseX, int col1, int row1,
			int unused1, int baseY, int col2, int row2) {
		int x1 = baseX + 0 + cellPitch * col1 + cellSize / 2;
		int y1 = baseY + 0 + cellPitch * row1 + cellSize / 2;
		int x2 = baseX + 0 + cellPitch * col2 + cellSize / 2;
		int y2 = baseY + 0 + cellPitch * row2 + cellSize / 2;
		// midY is halfway between the two centres, for example y1 40 and y2 70 give 40+15 = 55.
		int midY = ((y1 >= y2) ? y2 : y1) + Math.abs(y1 - y2) / 2;
		game.graphics.setColor(4999232);
		game.graphics.drawLine(x1, y1, x1, midY);
		game.graphics.drawLine(x1 + 1, y1 + 1, x1 + 1, midY + 1);
		game.graphics.setColor(13355448);
		game.graphics.drawLine(x1 + 2, y1 + 2, x1 + 2, midY + 2);
		game.graphics.setColor(4999232);
		game.graphics.drawLine(x2, y2, x2, midY);
		game.graphics.drawLine(x2 + 1, y2 + 1, x2 + 1, midY + 1);
		game.graphics.setColor(13355448);
		game.graphics.drawLine(x2 + 2, y2 + 2, x2 + 2, midY + 2);
		game.graphics.setColor(4999232);
		game.graphics.drawLine(x2, midY, x1, midY);
		game.graphics.drawLine(x2 + 1, midY + 1, x1 + 1, midY + 1);
		game.graphics.setColor(13355448);
		game.graphics.drawLine(x2 + 2, midY + 2, x1 + 2, midY + 2);
	}

	/**
	 * Draws one frame of the region map; grid must hold at least one row, because the width is
	 * read from grid[0].
	 */
	public final void drawMap() {
		// One tooltip frame elapses per draw, counting down from the 20 set by key presses.
		--cursor;
		// Pitch is the smaller of height and width per cell: a 240x320 screen with 8 rows and 6
		// columns gives min(315/8, 235/6) = 39, and cells are 19 px.
		cellPitch = (byte) Math.min((game.screenHeight - 5) / grid.length,
				(game.screenWidth - 5) / grid[0].length);
		cellSize = (byte) (cellPitch / 2);
		// baseX centres the grid: (240-39*5-19)/2 = 13; baseY places it 6 px above the bottom
		// edge: 320-39*7-19-6 = 22.
		int baseX = (game.screenWidth - cellPitch * (grid[0].length - 1) - cellSize) / 2;
		int baseY = game.screenHeight - cellPitch * (grid.length - 1) - cellSize - 6;
		game.drawFramedBox((byte) 15, 0, 0, game.screenWidth, game.screenHeight - 1, true);
		for (byte row = 0; row < grid.length; ++row) {
			for (byte col = 0; col < grid[row].length; ++col) {
				// bit 0 marks the player's cell, bits 1-4 the links to neighbours, bits 5-7 the map exit side
				byte cell;
				int exitDir = ((cell = grid[row][col]) >> 5) & 7;
				if (cell != 0) {
					int fillColor = 1579806;
					// The player's cell blinks: for two of every three 2-frame steps it shows its
					// region colour, otherwise the default fill.
					if ((cell & 1) == 1) {
						if (GameScreen.frameCounter / 2 % 3 != 0) {
							switch (colorGrid[row][col]) {
							case 1: {
								fillColor = 6012203;
								break;
							}
							case 2: {
								fillColor = 17578;
								break;
							}
							case 3: {
								fillColor = 14614569;
								break;
							}
							case 4: {
								fillColor = 16711935;
								break;
							}
							case 5: {
								fillColor = 16740864;
								break;
							}
							case 6: {
								fillColor = 16711680;
								break;
							}
							}
						}
						// Runs on the first frame after readHeader so the selection starts on the
						// player's cell.
						if (needsInit) {
							selCol = col;
							selRow = row;
							needsInit = false;
						}
					} else if (colorGrid[row][col] != 0) {
						switch (colorGrid[row][col]) {
						case 1: {
							fillColor = 6012203;
							break;
						}
						case 2: {
							fillColor = 17578;
							break;
						}
						case 3: {
							fillColor = 14614569;
							break;
						}
						case 4: {
							fillColor = 16711935;
							break;
						}
						case 5: {
							fillColor = 16740864;
							break;
						}
						case 6: {
							fillColor = 16711680;
							break;
						}
						}
					}
					byte cellByte = cell;
					int fill = fillColor;
					byte rowCopy = row;
					int baseYCopy = baseY;
					byte colCopy = col;
					int baseXCopy = baseX;
					MapPanel self;
					// Draws the cell, then short link strokes into the gaps between neighbours:
					// bit 1 above, bit 4 left, bit 3 below and bit 2 right.
					drawRect(baseXCopy + 0 + (self = this).cellPitch * colCopy, baseYCopy + 0 + self.cellPitch * rowCopy, self.cellSize,
							fill);
					int hasUp;
					if ((hasUp = ((cellByte >> 1) & 1) == 1 ? 1 : 0) != 0) {
						self.drawArrowLine(baseXCopy + 0 + self.cellPitch * colCopy + self.cellSize / 2,
								baseYCopy + 0 + self.cellPitch * rowCopy, baseXCopy + 0 + self.cellPitch * colCopy + self.cellSize / 2,
								baseYCopy + 0 + self.cellPitch * rowCopy - (self.cellPitch - self.cellSize), 0);
					}
					int hasLeft;
					if ((hasLeft = ((cellByte >> 4) & 1) == 1 ? 1 : 0) != 0) {
						self.drawArrowLine(
								baseXCopy + 0 + self.cellPitch * colCopy - (self.cellPitch - self.cellSize),
								baseYCopy + 0 + self.cellPitch * rowCopy + self.cellSize / 2,
								baseXCopy + 0 + self.cellPitch * colCopy,
								baseYCopy + 0 + self.cellPitch * rowCopy + self.cellSize / 2, 0);
					}
					int hasDown;
					// Spans the gap from the next row's top back up toward this cell's bottom
					// edge.
					if ((hasDown = ((cellByte >> 3) & 1) == 1 ? 1 : 0) != 0) {
						self.drawArrowLine(baseXCopy + 0 + self.cellPitch * colCopy + self.cellSize / 2,
								baseYCopy + 0 + self.cellPitch * rowCopy + self.cellPitch,
								baseXCopy + 0 + self.cellPitch * colCopy + self.cellSize / 2,
								(hasDown != 0) ? (baseYCopy + 0 + self.cellPitch * rowCopy + (self.cellPitch - self.cellSize)) : 0,
								0);
					}
					int hasRight;
					if ((hasRight = ((cellByte >> 2) & 1) == 1 ? 1 : 0) != 0) {
						self.drawArrowLine(
								baseXCopy + 0 + self.cellPitch * colCopy + self.cellSize,
								baseYCopy + 0 + self.cellPitch * rowCopy + self.cellSize / 2,
								baseXCopy + 0 + self.cellPitch * colCopy + self.cellPitch,
								baseYCopy + 0 + self.cellPitch * rowCopy + self.cellSize / 2, 0);
					}
					// Exit lines run from the cell to the screen edge: 1 top, 2 right, 3 bottom, 4
					// left; 0 and 5 to 7 draw nothing.
					switch (exitDir) {
					case 1: {
						drawArrowLine(baseX + 0 + cellPitch * col + cellSize / 2, baseY + 0 + cellPitch * row,
								baseX + 0 + cellPitch * col + cellSize / 2, 0, 0);
						break;
					}
					case 2: {
						drawArrowLine(baseX + 0 + cellPitch * col + cellSize, baseY + 0 + cellPitch * row + cellSize / 2,
								game.screenWidth, baseY + 0 + cellPitch * row + cellSize / 2, 0);
						break;
					}
					case 3: {
						drawArrowLine(baseX + 0 + cellPitch * col + cellSize / 2, baseY + 0 + cellPitch * row + cellSize,
								baseX + 0 + cellPitch * col + cellSize / 2, game.screenHeight, 0);
						break;
					}
					case 4: {
						drawArrowLine(baseX + 0 + cellPitch * col, baseY + 0 + cellPitch * row + cellSize / 2, 0,
								baseY + 0 + cellPitch * row + cellSize / 2, 0);
						break;
					}
					}
				}
			}
		}
		int cursorY = baseY;
		int cursorX = baseX;
		MapPanel self;
		(self = this).game.graphics.setColor(16776960);
		// The selection box insets by frameCounter/3%2, so it pulses by one pixel every three
		// frames; nothing is drawn on an empty cell.
		if (self.grid[self.selRow][self.selCol] != 0) {
			self.game.graphics.drawRect(
					cursorX + 0 + self.cellPitch * self.selCol + GameScreen.frameCounter / 3 % 2,
					cursorY + 0 + self.cellPitch * self.selRow + GameScreen.frameCounter / 3 % 2,
					self.cellSize - (GameScreen.frameCounter / 3 % 2 << 1),
					self.cellSize - (GameScreen.frameCounter / 3 % 2 << 1));
			// The tooltip goes below the cell unless that would come within 40 px of the screen
			// bottom, in which case it goes 20 px above.
			if (self.cursor > 0) {
				String text = self.nameGrid[self.selRow][self.selCol];
				self.game.startScreen.drawTextBox(-1000,
						(MainGameCanvas.screenHeight - 40 < cursorY + 0 + 2 + self.cellPitch * self.selRow + self.cellSize)
								? (cursorY + 0 + self.cellPitch * self.selRow - 20)
								: (cursorY + 0 + 2 + self.cellPitch * self.selRow + self.cellSize),
						self.game.formatText(text, MainGameCanvas.screenWidth - 10, true), 150, (byte) 0);
			}
		}
		// The region name is always drawn at the top, with a width of 20 px per character.
		this.game.startScreen.drawTextBox(-1000, 1,
				this.game.formatText(regionName, MainGameCanvas.screenWidth - 10, true), regionName.length() * 20,
				(byte) 0);
		// The walk hint is shown only outside flight mode.
		if (!flightMode) {
			String text = "按确认键可自动行走至目的地.";
			this.game.startScreen.drawTextBox(-1000, MainGameCanvas.screenHeight - this.game.fontHeight - 2,
					this.game.formatText(text, MainGameCanvas.screenWidth - 10, true), text.length() * 20,
					(byte) 0);
		}
	}

	/**
	 * Draws three parallel 1 px strokes offset by 0, 1 and 2; only vertical or horizontal lines
	 * are drawn, and any other pair draws nothing.
	 */
	private void drawArrowLine(int x1, int y1, int x2, int y2, int unused) {
		for (int offset = 0; offset < 3; ++offset) {
			// |offset-1| times the chosen colour gives the first colour at offset 0, colour 0 at
			// offset 1, and the second colour at offset 2.
			game.graphics.setColor(
					Math.abs(offset - 1) * ((offset == 0) ? 4999232 : 13355448));
			if (x1 == x2) {
				game.graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
			} else if (y1 == y2) {
				game.graphics.drawLine(x1, y1 + offset, x2, y2 + offset);
			}
		}
	}

	/**
	 * Draws a bevelled square: outer outline, a second-colour bottom edge, then a fill and inner
	 * outline inset by one pixel; size needs to be at least 2.
	 */
	public final void drawRect(int x, int y, int size, int color) {
		game.graphics.setColor(4999232);
		game.graphics.drawRect(x, y, size, size);
		game.graphics.setColor(13355448);
		game.graphics.drawLine(x, y + size, x + size, y + size);
		game.graphics.setColor(color);
		game.graphics.fillRect(x + 1, y + 1, size - 2, size - 2);
		game.graphics.setColor(131328);
		game.graphics.drawRect(x + 1, y + 1, size - 2, size - 2);
	}
}
