/*
 * Loads a menu description from a data stream, shows one of its entries at a time through the host
 * canvas or an LCDUI TextBox or Form, turns key and form commands into one of three command slots,
 * and either jumps to another entry, sends an action, or writes the result into a packet queued on
 * NetworkClient. load() fills per-entry parallel arrays, then enterCurrent() shows the entry whose
 * id equals the menu id. showEntry() copies that entry's command triple and item rows into the
 * current-entry fields, which onKey(), commandAction(), handleOption() and render() all read, so
 * an entry must be shown before they run. A submitted packet ends with reset(), which drops the
 * loaded menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ScriptMenu implements CommandListener{

	private MainGameCanvas			host;
	/**
	 * Cached from host.mainScreen; cast to BaseScreen, its screenCode decides what the main screen
	 * shows after each entry is set up.
	 */
	private GameScreen			commandSink;
	/**
	 * Cached from host.startScreen; supplies selectedIndex, menuCursor, the list vectors and the
	 * inventory panel used both for display and when a packet is written.
	 */
	private BattleScreen			listState;	// 列表菜单窗口

	/** 菜单信息 **/
	private short			currentId = -1;	 	// 菜单ID
	/**
	 * Read last by load(); the values 102, 104, 120, 121, 128, 130, 136, 140–144 and 146 select
	 * special handling across enterCurrent, handleOption, onKey and render.
	 */
	short			menuType = -1;			// 菜单类型

	/** 选项类菜单 **/
	private boolean			inChoiceMode;			// 如果进行选择确定
	/**
	 * Built by onKey when a dialog enters choice mode and indexed by host.startScreen.menuCursor;
	 * cleared again with key 7.
	 */
	private String[]		choices;			// 选择确定显示选项

	/** 当前显示条目信息 **/
	private int				entryId;					// 条目ID
	/**
	 * Copied from entryKinds by showEntry; values 0 to 7 pick the setup, key handling, packet body
	 * and drawing of the entry.
	 */
	byte					actionType;				// 菜单动作类型 
	String					text;				// 动作提示文字
	/**
	 * Slot i of labels, nextIds and args describes one command; handleOption indexes all three
	 * with its nCmd.
	 */
	String[]		labels;				// 命令列表(执行命令1，取消命令，执行命令2)
	private short[]			nextIds;				// 命令类型 1:跳转条目 2:提交 3:动作
	private int[]			args;					// 命令参数值

	/** 当前条目子项列表 */
	private int[]			itemIds;				// 物品ID
	private String[]		itemNames;				// 物品名称
	private String[]		itemDescs;				// 物品显示描述
	private int[]			itemKinds;				// 物品种类
	private int[]			itemValues;				// 物品值
	private int[]			itemSubIds;				// 物品子ID
	private int[]			itemFlags;				// 物品标志位 0:标准单选菜单项 >0:允许多选
	private int[]			itemCounts;				// 子项数量
	private int[]			itemLevels;				// 物品等级
	private int[]			itemPrices;				// 物品显示价格

	/** 全部条目数据 */
	private short[]			entryIds;				// 条目ID
	private byte[]			entryKinds;				// 条目动作类型
	private String[]		entryTexts;				// 条目动作显示信息
	private String[][]		entryLabels;			// 条目命令 [条目数量][3]
	private short[][]		entryNextIds;			// 条目命令类型
	private int[][]			entryArgs;				// 条目命令值型参数
	private int[][]			entryItemIds;			// 条目子菜单ID
	private String[][]		rowNames;
	private String[][]		rowDescs;
	private int[][]			rowKinds;
	private int[][]			rowValues;
	private int[][]			rowSubIds;
	private int[][]			rowFlags;
	private int[][]			rowCounts;
	private int[][]			rowLevels;
	private int[][]			rowPrices;

	/** 对话框显示信息*/
	private byte			pageIndex;				// 文本显示页号
	/**
	 * Produced in showEntry for dialogs, with the wrap width reduced when an icon is shown;
	 * render() splits it into pages.
	 */
	private String[]		pageLines;			// 当前显示页信息

	/** 输入信息 */
	private int				inputValue;				// 输入数值
	/**
	 * Trimmed TextBox content stored by commandAction before slot 2 is submitted for type 5.
	 */
	private String			inputText;				// 输入文本

	/** 控件 **/
	TextBox					textBox = null;			// 输入文本框
	Form					form = null;			// 显示表单
	/**
	 * For type 7, taken from the previous entry's itemIds at the list selection before showEntry
	 * replaces the row arrays.
	 */
	private int				selectedId = 0;			// 选择结果物品ID
	/**
	 * For type 7, the count of the new entry's first row, so that entry needs at least one row.
	 */
	private int				selectedFlag = 0;		// 选择结果物品标志位
	private ChoiceGroup		choiceGroup	= null;		// 选择结果列表
	private Command			okCommand = null;		// 表单确定按钮
	private Command			cancelCommand = null;	// 表单取消按钮

	// 是否显示图标
	private byte			iconIndex = -1;


	/**
	 * Caches host.mainScreen and host.startScreen, so both must exist on the host before this
	 * object is built.
	 */
	public ScriptMenu( MainGameCanvas host ) {
		this.host = host;
		this.commandSink = host.mainScreen;
		this.listState = host.startScreen;
	}

	/**
	 * 选择执行
	 */
	public final void commandAction( Command cmd, Displayable d ) {
		// Events arriving when neither control has been created are ignored.
		if( textBox == null && form == null ) {
			return;
		}
		if( d == textBox ){
			if( cmd == okCommand ){
				inputText = textBox.getString().trim();
				handleOption( 2 );
       } else{
				handleOption( 1 );
			}
       Display.getDisplay( host.midlet ).setCurrent( host );
		} else if( d == form ){
			if( cmd == okCommand ){
				int selectedCount = 0;
				for( int s = 0; s < choiceGroup.size(); s++ ) {
					if( choiceGroup.isSelected( s )) {
						selectedCount++;
					}
				}
				// With nothing checked the method returns before setCurrent, so the Form stays on
				// screen.
				if( selectedCount <= 0 ) {
					return;
				}
				handleOption( 2 );
       } else{
				handleOption( 1 );
			}
       Display.getDisplay( host.midlet ).setCurrent( host );
		}
	}

	/**
	 * 加载新的菜单项
	 * @param is 数据流
	 */
	public final boolean load( DataInputStream is ) {
		try {
			// Previous menu state is cleared first, so a failed read leaves no earlier entry
			// active.
			reset();
			currentId = is.readShort();
			// A menu id of -1 means no menu follows; the rest of the stream is not read.
			if( currentId == -1 ) {
				return false;
			}

			// The count is a signed byte, matching the byte loop index below, so at most 127
			// entries fit.
			byte entryCount = is.readByte();
			entryIds = new short[ entryCount ];
			entryKinds = new byte[ entryCount ];
			entryTexts = new String[ entryCount ];
			entryLabels = new String[ entryCount ][];
			entryNextIds = new short[ entryCount ][];
			entryArgs = new int[ entryCount ][];
			entryItemIds = new int[ entryCount ][];
			rowNames = new String[ entryCount ][];
			rowDescs = new String[ entryCount ][];
			rowKinds = new int[ entryCount ][];
			rowValues = new int[ entryCount ][];
			rowSubIds = new int[ entryCount ][];
			rowFlags = new int[ entryCount ][];
			rowCounts = new int[ entryCount ][];
			rowLevels = new int[ entryCount ][];
			rowPrices = new int[ entryCount ][];

			for( byte i = 0; i < entryCount; i++ ) {
				entryIds[ i ] = is.readShort();
				entryKinds[ i ] = is.readByte();
				entryTexts[ i ] = is.readUTF();
				entryLabels[ i ] = new String[ 3 ];
				entryNextIds[ i ] = new short[ 3 ];
				entryArgs[ i ] = new int[ 3 ];
				for( byte j = 0; j < 3; j++ ) {
					entryLabels[ i ][ j ] = is.readUTF();
					entryNextIds[ i ][ j ] = is.readShort();
					entryArgs[ i ][ j ] = is.readInt();
				}
				short itemCount = is.readShort();
				entryItemIds[ i ] = new int[ itemCount ];
				rowNames[ i ] = new String[ itemCount ];
				rowDescs[ i ] = new String[ itemCount ];
				rowKinds[ i ] = new int[ itemCount ];
				rowValues[ i ] = new int[ itemCount ];
				rowSubIds[ i ] = new int[ itemCount ];
				rowFlags[ i ] = new int[ itemCount ];
				rowCounts[ i ] = new int[ itemCount ];
				rowLevels[ i ] = new int[ itemCount ];
				rowPrices[ i ] = new int[ itemCount ];
				for( short j = 0; j < itemCount; j++ ) {
					entryItemIds[ i ][ j ] = is.readInt();
					rowNames[ i ][ j ] = is.readUTF();
					rowDescs[ i ][ j ] = is.readUTF();
					rowKinds[ i ][ j ] = is.readInt();
					rowValues[ i ][ j ] = is.readInt();
					rowSubIds[ i ][ j ] = is.readInt();
					rowFlags[ i ][ j ] = is.readInt();
					rowCounts[ i ][ j ] = is.readInt();
					rowLevels[ i ][ j ] = is.readInt();
					rowPrices[ i ][ j ] = is.readInt();
				}
			}
			menuType = is.readShort();
		} catch( Exception ex ) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 重置当前菜单项
	 */
	public final void reset() {
		currentId = -1;

		text = null;

		labels = null;
		nextIds = null;
		args = null;

		itemNames = null;
		itemDescs = null;
		itemKinds = null;
		itemValues = null;
		itemSubIds = null;
		itemFlags = null;
		itemCounts = null;
		itemLevels = null;
		itemPrices = null;

		entryIds = null;
		entryKinds = null;
		entryTexts = null;
		entryLabels = null;
		entryNextIds = null;
		entryArgs = null;
		entryItemIds = null;
		rowNames = null;
		rowDescs = null;
		rowKinds = null;
		rowValues = null;
		rowSubIds = null;
		rowFlags = null;
		rowCounts = null;

		System.gc();
	}


	// 主类特殊菜单处理
	public final void enterCurrent() {

		// 特殊充值界面
		if( menuType == 130 ) {
			// For menuType 130 the entries are not shown; a RechargeMenu is created once on the
			// host and the main screen switches to -37 or -36 depending on whether
			// RechargeMenu.menuLabels is empty.
			if( host.dialogScreen == null ){
				host.dialogScreen = new RechargeMenu( host );
			}
			// 充值说明 first when the config has it, then the offers
			((BaseScreen)commandSink).screenCode = (byte) (RechargeMenu.menuLabels.length > 0 ? -37 : -36);
			return;
		}

		// Nothing was loaded, or reset() ran since.
		if( currentId == -1 ) {
			return;
		}
		// The entry whose id equals the menu id is the first one shown.
		showEntry( currentId );
	}

	/**
	 * 显示菜单项某个条目项
	 * @param id 条目ID
	 */
	private void showEntry( short id ) {
		byte idx = -1;
		for( byte i = 0; i < entryIds.length; i++ ) {
			if( id == entryIds[ i ] ) {
				idx = i;
				break;
			}
		}
		if( idx == -1 ) {
			return;
		}

		// Kept for the packet header and for the menuType 120 capacity choice.
		this.entryId = id;

		// 一级条目列表
		text = entryTexts[ idx ];
		actionType = entryKinds[ idx ];
		labels = entryLabels[ idx ];
		nextIds = entryNextIds[ idx ];
		args = entryArgs[ idx ];

		// 二级信息列表
		if( actionType == 0 || actionType == 2 || actionType == 4 || actionType == 5 || actionType == 6 || actionType == 7 ) {

			// 商品选择结果
			if( actionType == 7 ) {
				// Reads the rows still held from the previous entry, so this must run before they
				// are replaced below.
				selectedId = itemIds[ listState.selectedIndex ];	// 物品ID
			}

			itemIds = entryItemIds[ idx ];			// 物品ID
			itemNames = rowNames[ idx ];				// 物品名称
			itemDescs = rowDescs[ idx ];				// 物品属性
			itemKinds = rowKinds[ idx ];
			itemValues = rowValues[ idx ];
			itemSubIds = rowSubIds[ idx ];			// 子项ID
			itemFlags = rowFlags[ idx ];				// 标志位
			itemCounts = rowCounts[ idx ];
			itemLevels = rowLevels[ idx ];
			itemPrices = rowPrices[ idx ];

			// 商品多选时暂存结果
			if( actionType == 7 ) {
				selectedFlag = itemCounts[ 0 ];
			}
		}

		// 不同类型处理情况
		switch( actionType ) {

			// 信息提示窗口
			case 1:

				// Info text always opens on its first page; blank text runs slot 1 at once.
				GameScreen.textPage = 0;
				((BaseScreen)commandSink).screenCode = -74;

				if( text.trim().length() == 0 ) {
					handleOption( 1 );
				}
				break;

			// 对话框
			case 3 :
				inChoiceMode = false;
				host.startScreen.menuCursor = 0;
				pageIndex = 0;

				// 头像
				if( text.startsWith( "@" )) {

					// For example "@07Hello" gives iconIndex 7 and text "Hello".
					iconIndex = Byte.parseByte( text.substring( 1, 3 ));
					text = text.substring( 3 );

				} else{

					iconIndex = -1;
				}

				// 文字内容
				pageLines = host.formatText( text, MainGameCanvas.screenWidth - (iconIndex != -1 ? 15 + 5 : 10), true );
				((BaseScreen)commandSink).screenCode = -74;
				break;

			// 列表选择
			case 0 :
				// The list shows each row's name with its count narrowed to short.
				listState.clearList();
				listState.listMode = -74;
				listState.listNames.removeAllElements();
				listState.listCounts.removeAllElements();
				for( byte i = 0; i < itemNames.length; i++ ) {
					listState.listNames.addElement( itemNames[ i ] );
					listState.listCounts.addElement( new Short( (short) itemCounts[ i ] ));
				}
				((BaseScreen)commandSink).screenCode = 26;
				break;

			// 背包装备
			case 2 :
			// 选择手牌
			case 4 :

				// The inventory panel is created on first use and reused afterwards.
				if( listState.inventory == null ) {
					listState.inventory = new InventoryPanel( host );
				}

				// 物品数量
				byte itemCount = (byte)itemIds.length;

				// Fixed 100-slot arrays; rows beyond the entry's count get id -1 and zero or null
				// fields. Row fields shift on the way in: the kind becomes the slot id, the value
				// the count and the sub id the sell price.
				int[] ids = new int[ 100 ];
				short[] counts = new short[ 100 ];
				int[] values = new int[ 100 ];
				String[] names = new String[ 100 ];
				String[] descs = new String[ 100 ];

				byte[] powers = new byte[ 100 ];
				byte[] levels = new byte[ 100 ];
				byte[] days = new byte[ 100 ];
				byte[] prices = new byte[ 100 ];

				// 设置物品
				for( byte i = 0; i < 100; i++ ) {
					if( i < itemCount ) {
						ids[ i ] = itemKinds[ i ];
						counts[ i ] = (short)itemValues[ i ];
						names[ i ] = itemNames[ i ];
						descs[ i ] = itemDescs[ i ];
						values[ i ] = itemSubIds[ i ];
						powers[ i ] = (byte) itemFlags[ i ];
						levels[ i ] = (byte) itemCounts[ i ];
						days[ i ] = (byte) itemLevels[ i ];
						prices[ i ] = (byte) itemPrices[ i ];

					} else{
						ids[ i ] = -1;
						counts[ i ] = 0;
						names[ i ] = null;
						descs[ i ] = null;
						values[ i ] = 0;
						powers[ i ] = 0;
						levels[ i ] = 0;
						days[ i ] = 0;
						prices[ i ] = 0;
					}
				}

				// 默认最多显示100个物品项
				byte count = 100;

				// 仓库菜单使用各仓库容量
				if( menuType == 120) {
					// Entry id 1 uses slotCountA, any other entry slotCountB.
					if( entryId == 1 ) {
						count = host.playerData.slotCountA;
					} else{
						count = host.playerData.slotCountB;
					}
				}

				// Only type 4 passes the row counts; type 2 starts every slot at zero with a fresh
				// array.
				listState.inventory.initSlots( count, ids, actionType == 4 ? counts : new short[ ids.length ]);
				listState.inventory.setItemInfo( ids, names, descs, powers, levels, days, prices );

				// 保存原始数量与售价
				for( byte i = 0; i < itemCount; i++ ) {
					// The encoded original count is kept so onKey can decode it as the upper limit
					// of the quantity input.
					listState.inventory.prevLevels[i] = (short) Sprite.encodeValue( counts[i], 2 );
					listState.inventory.sellPrices[ i ] = values[ i ];
				}

				listState.inventory.mode = 3;
				listState.inventory.filterSlot = -1;
				listState.inventory.hintLines = null;
				if( actionType == 4 ) {
					listState.inventory.resetLottery();
				}
				((BaseScreen) host.mainScreen).screenCode = -74;
				break;

			// 输入文本
			case 5 :
				((BaseScreen)commandSink).screenCode = -74;
				// Text is split at the first "〒" into prompt and default, e.g. "Name〒Bob" titles
				// the box "Name" with "Bob" prefilled.
				String defStr = "";
				if( text.indexOf( "〒" ) != -1 ) {
					defStr = text.substring( text.indexOf( "〒" ) + 1 );
					text = text.substring( 0, text.indexOf( "〒" ));
				}
				textBox = new TextBox( text, defStr, 100, TextField.ANY );

				// OK uses label slot 2 and cancel slot 1, the slots commandAction submits;
				// commands go to host.mainScreen as listener.
				okCommand = new Command( labels[2], Command.OK, 0 );
				cancelCommand = new Command( labels[1], Command.CANCEL, 1 );
				textBox.addCommand( okCommand );
				textBox.addCommand( cancelCommand );
				textBox.setCommandListener( host.mainScreen);
				Display.getDisplay( host.midlet ).setCurrent( textBox );
				break;

			// 数值输入
			case 6 :
				if (listState.inventory == null) {
					listState.inventory = new InventoryPanel( host );
				}
				// Opens number input with range 0 to 999999 and initial value 0.
				listState.inventory.openListText( text, 0, 999999, 0 );
				((BaseScreen)commandSink).screenCode = -74;
				break;

			// 物品选择
			case 7 :
				// The first row's flag decides the choice type: above 0 allows several choices,
				// otherwise one.
				form = new Form( "" );
				okCommand = new Command( labels[2], Command.OK, 0 );
				cancelCommand = new Command( labels[1], Command.CANCEL, 1 );
				choiceGroup = new ChoiceGroup( text, ( itemFlags[0] > 0 ? Choice.MULTIPLE : Choice.EXCLUSIVE ));
				for( byte i = 0; i < itemIds.length; i++ ) {
					choiceGroup.append( itemNames[ i ], null );
				}
				form.append( choiceGroup );
				form.addCommand( okCommand );
				form.addCommand( cancelCommand );
				form.setCommandListener( host.mainScreen );
				Display.getDisplay( host.midlet ).setCurrent( form );
				((BaseScreen)commandSink).screenCode = -74;
				break;
		}
	}

	/**
	 * 操作事件处理
	 * @param nCmd 0:按左功能键 1:按右功能键 2:提交输入值
	 */
	public final void handleOption( int nCmd ) {
		short nextId = nextIds[nCmd];
		int arg = args[nCmd];

		// 列表选项特殊处理
		if( actionType == 0 ) {
			if( itemIds.length == 0 ) {
				arg = args[ nCmd ];
			} else{

				switch( nCmd ) {
					case 0 : arg = itemKinds[ listState.selectedIndex ]; break;
					case 1 : arg = itemValues[ listState.selectedIndex ]; break;
					case 2 : arg = itemSubIds[ listState.selectedIndex ]; break;
				}
			}
		}

		// 按命令类型处理 1:跳转 2:提交 3:动作
		switch( nextId ) {

			// Jump: arg -1 closes the menu; otherwise menuType 120 and 121 make their own
			// requests, and any other menu shows the entry whose id is arg.
			case 1 :

				// 不发送任何事件
				if( arg == -1 ) {
					reset();
					if( menuType == 136 || menuType == 128 || menuType == 146 ) {
						if (!host.playerData.inBattle) {
							((BaseScreen) commandSink).screenCode = 2;
						} else{
							commandSink.resetSession();
						}
					} else if( menuType == 121 ) {
						if (host.startScreen.mapPanel.flightMode) {
							host.mainScreen.flagBC = false;
							host.playerData.stop();
							host.mainScreen.optionLabels = MapPanel.shopNames;
							host.startScreen.equipMode = 1;
							((BaseScreen) host.mainScreen).screenCode = GameScreen.SHOP_MENU_STATE;
						} else {
							commandSink.resetSession();
						}
					} else {
						commandSink.resetSession();
					}
					return;
				}

				// 特殊仓库切换仓库
				if( menuType == 120 ) {

					if (host.startScreen.inventory == null) {
						host.startScreen.inventory = new InventoryPanel(host);
					}
					// The first list row opens bag mode 9, any other row mode 8.
					host.startScreen.inventory.mode = listState.selectedIndex == 0 ? (byte) 9 : (byte) 8;
					host.startScreen.inventory.requestBag(host.startScreen.inventory.mode);
					host.mainScreen.setResultState(true);
					return;
				}

				// 状态面板菜单
				if( menuType == 121 ) {
					host.startScreen.mapPanel.requestCell( arg );
					host.mainScreen.setResultState( true );
					return;
				}

				// The target entry must belong to the menu already loaded.
				showEntry((short)arg);
				return;

			case 2 :
				break;

			case 3:
				// arg is narrowed to a byte; no packet is built.
				host.startScreen.sendAction((byte)arg);
				return;

			default:
				return;
		}

		// 空列表只在取消时提交
		if( (actionType == 0 || actionType == 2) && itemIds.length == 0 && nCmd != 1 ) {
			return;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream( baos );
			// Header: short 2009, int entry id, byte slot, byte action type; the body follows by
			// action type.
			dos.writeShort( 2009 );
			dos.writeInt( entryId );
			dos.writeByte( nCmd );
			dos.writeByte( actionType );
			switch( actionType ) {

				/* 列表选择 */
				case 0:
					// An empty list sends the header alone.
					if( itemIds.length == 0 ) break;	// 空列表的取消: 不带列表项
					dos.writeInt( itemIds[ listState.selectedIndex ]);
					dos.writeUTF( itemNames[ listState.selectedIndex ]);
					dos.writeUTF( itemDescs[ listState.selectedIndex ]);
					dos.writeInt( itemKinds[ listState.selectedIndex ]);
					dos.writeInt( itemValues[ listState.selectedIndex ]);
					// For menuTypes 102, 104, 132–135 and 141 the sub id field carries
					// host.startScreen.menuCursor instead.
					if( menuType != 104 && menuType != 102 && menuType != 132 && menuType != 133 && menuType != 134 && menuType != 135 && menuType != 141 ) {
						dos.writeInt( itemSubIds[ listState.selectedIndex ]);
					} else{
						dos.writeInt( host.startScreen.menuCursor );
					}
					dos.writeInt( itemFlags[ listState.selectedIndex ]);
					dos.writeInt( itemCounts[ listState.selectedIndex ]);
					dos.writeInt( itemLevels[ listState.selectedIndex ]);
					dos.writeInt( itemPrices[ listState.selectedIndex ]);
					break;

				/* 提交行为动作 */
				case 1:
				case 3 :
					// Dialog choices reach the packet through listState.menuCursor, the cursor
					// onKey moves in choice mode.
					dos.writeInt( arg );
					dos.writeInt( listState.menuCursor );
					break;

				/* 装备选择 */
				case 4 :

					// rollsDoneCount goes above the low byte, which holds 0x69; for example 2
					// gives 0x269. Ten slot levels follow the target slot.
					dos.writeInt(( listState.inventory.rollsDoneCount  ) << 8 | 0x69 );
					dos.writeShort( host.startScreen.inventory.targetSlot );
					for( byte i = 0; i < 10; i++ ) {
						dos.writeInt( listState.inventory.slotLevels[ i ]);
					}
					break;

				/* 多级存放仓库操作 */
				case 2:
					// Writes the selected count, then the item id and encoded level of each slot
					// whose decoded level is above zero.
					dos.writeInt( arg );					// 索引
					dos.writeByte( listState.inventory.selectedCount );		// 选择物品数
					for( byte i = 0; i < InventoryPanel.maxSlots; i++ ) {
						if( Sprite.decodeValue( listState.inventory.slotLevels[i], 2 ) > 0 ) {
							dos.writeInt( listState.inventory.gridItemIds[ i ]);
							dos.writeInt( listState.inventory.slotLevels[ i ]);
						}
					}
					break;

				/* 输入文本 */
				case 5 :
					dos.writeInt( arg );
					// No input yet is sent as an empty string.
					dos.writeUTF( inputText == null ? "" : inputText );
					break;

				/* 数值输入 */
				case 6 :
					dos.writeInt( arg );
					dos.writeInt( inputValue );
					break;

				/* 商品多选提交 */
				case 7 :
					// Writes the saved id and flag, a count byte, then the index of each checked
					// choice in order.
					dos.writeInt( selectedId );				// 选单ID
					dos.writeInt( selectedFlag );			// 选单标志
					byte selectNum = 0;
					for( int s = 0; s < choiceGroup.size(); s++ ){
						if (choiceGroup.isSelected(s)) {
							selectNum++;
						}
					}
					dos.writeByte( selectNum );				// 选择项数
					for( int s = 0; s < choiceGroup.size(); s++ ){
						if (choiceGroup.isSelected(s)) {
							dos.writeByte( s );				// 选中 子ID
						}
					}
					break;
			}
			NetworkClient.enqueue( baos.toByteArray());
			dos.close();

		} catch( Exception ex ) {
			ex.printStackTrace();
			return;
		}

		// 清空数据并刷新屏幕
		reset();
		// 手牌选择类型不刷新结果状态
		if( actionType != 4 ) {
			// reset() leaves actionType as it was, so this still tests the submitted type; type 4
			// leaves the result state unchanged.
			host.mainScreen.setResultState( true );
		}
	}

	/**
	 * 按键处理
	 * @param ckey
	 */
	public final void onKey( int ckey ) {
		switch( actionType ) {

			// 信息提示窗口
			case 1 :
				switch( ckey ) {
					case 1 :
						// Page 0 is the floor; paging forward is limited only when drawn.
						if( --GameScreen.textPage < 0 ) {
							GameScreen.textPage = 0;
						}
						break;
					case 2 :
					case 5 :
						GameScreen.textPage++;
						break;
					case 6 : handleOption( 2 ); break;
					case 7 : handleOption( 1 ); break;
					}
				break;

		// 对话框
		case 3 :
			if( !inChoiceMode ) {
				switch( ckey ) {
					case 1 :
						pageIndex--;
						if (pageIndex < 0) {
							pageIndex = 0;
							return;
						}
						break;
					case 2 :
						// pageIndex can pass the last page; render() clamps the page it draws.
						pageIndex++;
							break;
					case 5:
						break;
					case 6 :
						// 有操作命令时进入选项模式
						if( labels[0].trim().length() > 0 ) {

							inChoiceMode = true;
							host.startScreen.menuCursor = 0;
							// 信函查看
							if( menuType == 141 ) {
								choices = new String[ 5 ];
								choices[ 0 ] = "回复信函";
								choices[ 1 ] = "提取附件";
								choices[ 2 ] = "转发信函";
								choices[ 3 ] = "删除本封";
								choices[ 4 ] = "返回漫游";

							} else if( menuType == 142 ) {

								choices = new String[ 4 ];
								choices[ 0 ] = "填写内容";
								choices[ 1 ] = "添加物品";
								choices[ 2 ] = "发送信函";
								choices[ 3 ] = "返回漫游";

							} else if( menuType == 140 || menuType == 143 || menuType == 144 ){

								choices = new String[ 5 ];
								choices[ 0 ] = "选收信人";
								choices[ 1 ] = "填写内容";
								choices[ 2 ] = "添加物品";
								choices[ 3 ] = "发送信函";
								choices[ 4 ] = "返回漫游";

							} else if( menuType == 102 ) {

								if( listState.pickValue == 1 ){
									choices = new String[ 2 ];
									choices[ 0 ] = "自动行走";
									choices[ 1 ] = "瞬移(飞行符)";

								} else{

									choices = new String[ 4 ];
									choices[ 0 ] = "自动行走";
									choices[ 1 ] = "瞬移(飞行符)";
									choices[ 2 ] = "队伍共享";
									choices[ 3 ] = "放弃任务";
								}

							} else{
								// With the default list, cursor 0 submits slot 0 and cursor 1 slot
								// 2.
								choices = new String[ 2 ];
								choices[ 0 ] = labels[ 0 ];
								choices[ 1 ] = labels[ 2 ];
							}

						} else{
							handleOption( 2 );
						}
						break;
					case 7 : handleOption( 1 ); break;
					}
				return;

			// 选择列表
			} else{

				switch( ckey ) {
					case 1 :
						host.startScreen.menuCursor--;
						if( host.startScreen.menuCursor < 0 ) {
							// Moving up from the first choice wraps to the last; moving down past
							// it wraps to the first.
							host.startScreen.menuCursor = (byte)(choices.length - 1);
						}
						return;
					case 2 :
						host.startScreen.menuCursor++;
						if( host.startScreen.menuCursor > choices.length - 1 ) {
							host.startScreen.menuCursor = 0;
						}
						break;
					case 5 :
					case 6 :
						// 信函菜单选择返回漫游时直接退出
						if( (menuType == 140 || menuType == 142 || menuType == 141 || menuType == 143 || menuType == 144 ) && choices[ host.startScreen.menuCursor ].equals( "返回漫游" ) ) {
							reset();
							commandSink.resetSession();
							return;
						}
						if( menuType == 102 || menuType == 140 || menuType == 142 || menuType == 141 || menuType == 143 || menuType == 144 ) {
							handleOption( 2 );
							return;
						} else{
							if( host.startScreen.menuCursor == 0 ){
								handleOption( 0 );
								return;
							} else{
								handleOption( 2 );
								return;
							}
						}
					case 7 :
						// Returns to paging with the choice list discarded.
						inChoiceMode = false;
						choices = null;
						return;
					}
			}
			break;

		// 列表选择
		case 0:

			switch( ckey ) {
				case 5 : handleOption( 0 ); break;
				case 6 : handleOption( 2 ); break;
				case 7 : handleOption( 1 ); break;
			}
			break;

		// 物品列表选择
		case 2 :
			switch( ckey ) {
				case 1 :
				case 2 :
				case 3 :
				case 4 : listState.inventory.moveGridCursor( ckey ); break;

				// 数量输入选择
				case 5 :

					// The grid is ten slots wide, e.g. column 3 on row 2 is slot 23; empty slots
					// (id below 0) ignore the key.
					byte slot = (byte) (listState.mapPanel.selCol + (listState.mapPanel.selRow * 10));
					if( listState.inventory.gridItemIds[slot] >= 0 ) {
						// 当前数量与可选上限
						int current = Sprite.decodeValue( listState.inventory.slotLevels[slot], 2 );
						int limit = Sprite.decodeValue( listState.inventory.prevLevels[slot], 2 );
						// The limit is the original count saved in showEntry; a zero current count
						// opens at 1.
						listState.inventory.openListText( "数量", 0, limit, current == 0 ? 1 : current );
						((BaseScreen)commandSink).screenCode = -75;
					}
					break;

				case 6 :
					// 当选择了物品项
					if( listState.inventory.selectedCount != 0 ) {
						handleOption(2);
						return;
					}
					break;
				case 7 : handleOption( 1 ); break;
				}
			break;

		// 单行数值输入
		case 6 :
			// Result 0 confirms a positive decoded value, 1 cancels, 2 reports the allowed range
			// and keeps the input open.
			switch( host.startScreen.inventory.processNumberKey( ckey ) ) {
				case 0 :
					if( Sprite.decodeValue( host.startScreen.inventory.numberValue, 4 ) > 0 ) {
						inputValue = Sprite.decodeValue( host.startScreen.inventory.numberValue, 4 );
						handleOption(2);
						return;
					}
					break;
				case 1 :
					handleOption( 1 );
					break;
				case 2 :
					host.mainScreen.showMessage( "只能输入" + host.startScreen.inventory.minValue + "-" + host.startScreen.inventory.maxValue + "的数.", ((BaseScreen)host.mainScreen).screenCode );
					return;
				}
			break;

		// 物品选择
		case 7 :
			// Type 7 input arrives through the Form's commands, not keys.
			return;

		case 4 :

			// 调整游标
			listState.inventory.moveCursor( ckey  );
			return;

		default :
			break;
		}
	}

	/**
	 * 绘制
	 */
	public final void render() {

		switch( actionType ) {

			// 对话框
			case 3:

				host.drawFramedBox( (byte) 0xf, 0, 0, MainGameCanvas.screenWidth, MainGameCanvas.screenHeight, true);
				host.graphics.setColor( MainGameCanvas.colorPalette[2][0]);

				byte lineCount = (byte)pageLines.length;
				// For example a height of 208 and font height 16 give (208-32)/17 = 10 lines per
				// page; 23 lines then need 3 pages.
				byte linesPerPage = (byte)((MainGameCanvas.screenHeight - MainGameCanvas.fontHeight * 2) / (MainGameCanvas.fontHeight + 1));

				short pageCount = (short)(lineCount / linesPerPage);
				if( pageCount * linesPerPage < lineCount ) {
					pageCount++;
				}
				// 显示页号限制在总页数内
				byte page = pageIndex;
				if( page >= pageCount ) {
					page = (byte)(pageCount - 1);
				}

				// 取文字前面的头像
				if( page == 0 && iconIndex != -1 ) {
					// The icon shows only on the first page; index 7 takes the cell at column 2,
					// row 1 of the icon sheet.
					host.drawSprite( 3, 20, 15, 15, 15 * (iconIndex % 5), 15 * (iconIndex / 5), host.iconImages[13], 0);
				}
				host.drawTextLines( pageLines, page, (iconIndex == -1 ? 5 : 18), 20, MainGameCanvas.fontHeight + 1, linesPerPage, true, 0 );

				// 提示页码
				if( page > 0 ) {
					// The arrows bob one pixel on every sixth frame.
					host.drawArrowIcon( MainGameCanvas.screenWidth - 20, 30 + (GameScreen.frameCounter % 6 == 0 ? -1 : 1 ), 0 );
				}
				if( page < pageCount - 1 ) {
					host.drawArrowIcon( MainGameCanvas.screenWidth - 20, MainGameCanvas.screenHeight - 20 + (GameScreen.frameCounter % 6 == 0 ? 1 : -1), 2 );
				}
				if( !inChoiceMode ) {
					// The right label reads "操作" when a choice list is available, otherwise label
					// slot 2.
					host.drawActionLabels( labels[1], labels[0].trim().length() > 0  ? "操作" : labels[2]);
					return;
				} else{
					host.startScreen.drawOptionList( 1, MainGameCanvas.screenHeight - 42, host.startScreen.menuCursor, choices );
					host.drawActionLabels( "返回", "");
					return;
				}

			// 数值输入
			case 6:
				listState.inventory.drawNumberInput();
				host.drawActionLabels( "返回", "选择");
				return;

			// 物品列表选择
			case 2:
				listState.inventory.drawBag( true );
				return;

			// 物品选择列表
			case 7:
				host.showText( text, -1, true );
				return;

			// 输入文本
			case 5:
				// Nothing is drawn because the TextBox owns the display.
				return;

				// 扭蛋图画动作
				case 4:
				// The drawing appears once rollsDoneCount is non-negative; its labels depend on
				// rollsDoneCount being -1 or 3.
				if( host.startScreen.inventory.rollsDoneCount >= 0 ) {
					listState.inventory.drawLottery();
				}
				if( ((BaseScreen)host.mainScreen).screenCode == 48 ) {
					host.showText( commandSink.text, GameScreen.textPage, true );
					if( host.startScreen.inventory.rollsDoneCount == -1 ) {
						host.drawActionLabels( "离开", "确认");
						return;
					} else if(host.startScreen.inventory.rollsDoneCount == 3 ){
						host.drawActionLabels( "离开", "重开");
						return;
					}
					host.drawActionLabels( "返回", "");
					return;
				}
				break;

			case 1:
				host.showText( text, GameScreen.textPage, true );
				host.drawActionLabels( labels[1], labels[2]);

				// 搜索新任务操作提示
				if( menuType == 104 && host.playerData.searchStage == 2 && labels[2].equals( "搜索新任务" )){
					// The extra hint shows only for menuType 104 at search stage 2 when label slot
					// 2 matches the search command.
					host.startScreen.drawTextBox( -1000, (MainGameCanvas.screenHeight << 1) / 3, host.formatText( "选择左功能键-搜索新任务", MainGameCanvas.screenWidth, false ), MainGameCanvas.screenWidth, (byte) 0);
					host.drawCursorIcon( 40, MainGameCanvas.screenHeight - 50 - ( GameScreen.frameCounter / 3 % 2 == 0 ? -3 : 0 ), 2 );
				}
				return;

			default:
				return;
		}

	}
}
