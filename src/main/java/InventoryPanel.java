/*
 * Drives every item grid the player sees: the bag and its item menus, the equipment and fashion
 * slots, shops, the player's own stall and other stalls, the warehouse, a two-sided trade window
 * and a ten-cell lottery wheel. Server replies arrive through handlePacket, which rebuilds
 * parallel per-cell arrays (gridItemIds, slotLevels, prevLevels, prices) with initSlots and a
 * catalogue sorted by id with setItemInfo. The draw methods render those arrays each frame, and
 * the handle methods turn key codes into picks, counts and outgoing packets. Each request is a
 * short message code plus fields queued on NetworkClient, and screens change by setting the main
 * screen's screenCode.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Item grids for the bag, equipment, shops, stalls, warehouse, trading and the lottery.
 */
public final class InventoryPanel {
    /**
     * The canvas that owns graphics, player data and the screens; every draw call, message, packet
     * flag and screen switch in this class goes through it.
     */
    private MainGameCanvas game;
    /**
     * Selects how the grid behaves, and drawBag, readBag and the key handlers branch on it. Values
     * set here: 0 plain bag, 2 picking equipment for one slot, 4 browsing a stall, 7 choosing
     * items for a trade offer; readBag also routes 1, 3 and 6 (shop sell list) and 8 and 9, which
     * feed the two warehouse screens -96 and -95. sendSort and the move packet send the current
     * value to the server.
     */
    byte mode;
    /**
     * 0 for normal use, 1 while a worn item is chosen for repair on the equipment screen, 2 while
     * a bag item is chosen for repair. A repair request and the exit keys of the equipment, bag
     * and warehouse screens put it back to 0.
     */
    byte stage;
    /**
     * Equipment screen actions (repair, unequip, filtering the bag, switching to the fashion tab)
     * only run while this is true. An equip reply that returns to the equipment screen clears it,
     * unless that reply's remaining count is already 0 or less, in which case it is set again at
     * once.
     */
    boolean canTrade;
    /**
     * -1 means no filter. Otherwise the bag shows only equipment whose itemCategoryOf equals this
     * value; handleSlotKey sets it from slotOrder[focusIndex], adding 9 on the fashion tab, and
     * drawItemTip draws nothing while it is set.
     */
    byte filterSlot;
    /**
     * Wrapped text of the currently worn item, set when the bag is filtered from the equipment
     * submenu so the replacement can be compared; readBag and the plain filter set it back to
     * null.
     */
    String[] hintLines;
    /**
     * Screen code passed to openList and held while the text list (screen 114) is up; each caller
     * passes the code of the screen it opened the list from.
     */
    byte pendingAction;
    /**
     * Balance that shop and stall picks are checked against. readShopData reads it from the shop
     * packet; a stall reply copies the player's value getValue(0).
     */
    private long coins = 0L;
    /**
     * Second balance for stall purchases, copied from playerData.gold when a stall opens; a stall
     * pick whose selected flag is true is paid from this one at buyPrices.
     */
    private int goldCoins = 0;
    /**
     * Number of picked cells in the pick modes, that is cells whose slotLevels count is above zero
     * after a selection pass. Count handlers add one when a cell goes from zero to a positive
     * count and remove one on the way back. The buy, sell and stall packets write it as their
     * entry count, so it has to equal the number of entries their loops write after it.
     */
    short selectedCount = 0;
    /**
     * Shop or stall picks whose item id is not yet in the bag snapshot; handleMenu subtracts it
     * from the free bag slots so a pick that would need a slot the bag lacks is refused.
     */
    private byte newItemCount = 0;
    /**
     * Catalogue arrays kept in the same order and sorted by itemIds so findIndex can binary-search
     * them; setItemInfo rebuilds them, and they are looked up by item id rather than by grid cell.
     */
    private int[] itemIds = null;
    private String[] itemNames = null;
    private String[] itemDescs = null;
    private byte[] itemTypes = null;
    private byte[] itemFlags = null;
    private byte[] itemSellTypes = null;
    private byte[] itemCategories = null;
    /**
     * Item id per grid cell, -1 for an empty cell; cell i is drawn at column i % 10 and row i / 10
     * of the 17-pixel grid, so cell 23 sits in column 3 of row 2.
     */
    int[] gridItemIds = null;
    // Slot counts are stored through Sprite.encodeValue; Sprite.decodeValue gives the plain number.
    short[] slotLevels = null;
    /** the shop's 快售白装: the sell list that comes next chooses the plain equipment */
    boolean quickSell;
    /**
     * Counts held before a selection pass: readBag and the stall reply move the bag or stock
     * counts here and zero slotLevels, so this is the most that can be picked from a cell and the
     * number drawn when the cell is unpicked.
     */
    short[] prevLevels = null;
    /**
     * Shop preview data per cell: slotQuality is the index in previewEquipStats the item fills,
     * slotValues the value written there, slotGroups a set id matched against groupIds, with 0 or
     * less meaning no set.
     */
    byte[] slotQuality = null;
    short[] slotValues = null;
    short[] slotGroups = null;
    /**
     * First price per cell. In shops it is the price charged and counted against coins; in stalls
     * it is the price in coins; on the shop sell list it is what the shop pays for one item.
     */
    int[] sellPrices = null;
    /**
     * Second price per cell. In shops it is drawn struck through when it is above sellPrices; in
     * stalls it is the price in gold.
     */
    int[] buyPrices = null;
    /**
     * Per stall cell: true when the pick is paid in gold at buyPrices, false when paid in coins at
     * sellPrices; handleMenu sets it from the option chosen.
     */
    boolean[] selected = null;
    /**
     * Cells filled by the last initSlots; the buy packet loops stop here.
     */
    private byte slotCount;
    /**
     * Index into slotLayout and slotOrder of the highlighted equipment cell.
     */
    byte focusIndex;
    /**
     * Cells this grid offers: drawGrid paints cells past it in the inactive colour and
     * moveGridCursor will not enter them, except on shop screen 71, which allows all 100.
     */
    private byte capacity = 50;
    /**
     * Size of the framed panel drawGrid draws around the 170-pixel grid, 176 by 177 plus 12 pixels
     * of title room.
     */
    public static short PANEL_WIDTH = 176;
    private static short PANEL_HEIGHT = 177;
    /**
     * 0 shows only the item name in tooltips, 1 the name plus description; key handlers flip it,
     * and TAB_LABELS[tabIndex] labels the toggle.
     */
    byte tabIndex = 0;
    /**
     * Two labels indexed by tabIndex, used as the right-hand action label for the tooltip toggle.
     */
    static final String[] TAB_LABELS = {"\u8be6\u7ec6", "\u7cbe\u7b80"};
    /**
     * Lottery cell index: the prize cell chosen by resetLottery while the wheel spins, and the
     * player's cursor once it stops.
     */
    private byte cursorSlot;
    /**
     * Offsets of the ten lottery cells inside the 128-pixel box, running clockwise around a ring
     * from the top-left: top row left to right, right column down, bottom row right to left, left
     * column up. Stepping an index by one therefore walks clockwise, which the spinning highlight
     * relies on.
     */
    private byte[][] gridPositions = {
        {15, 10}, {55, 10}, {95, 10}, {95, 40}, {95, 70},
        {95, 100}, {55, 100}, {15, 100}, {15, 70}, {15, 40}
    };
    /**
     * The same ten cells rotated by one so index 0 is the upper cell of the left column. The trade
     * screen draws the entries counted by tradeCount in indices 0 to 4 (upper half) and this
     * client's own entries in 5 to 9 (lower half).
     */
    private byte[][] gridOrder = {
        gridPositions[9], gridPositions[0], gridPositions[1],
        gridPositions[2], gridPositions[3], gridPositions[4],
        gridPositions[5], gridPositions[6], gridPositions[7], gridPositions[8]
    };
    /**
     * Spin frames counted while gachaState is 0, capped at 320; its size decides how fast the
     * highlight moves.
     */
    private int animTicks;
    /**
     * Lottery phase: 0 spinning, 1 stopped with the result shown, 2 choosing a cell to remove, 3
     * confirming the removal; a confirmed removal returns to 0 and the wheel spins again.
     */
    private byte gachaState;
    /**
     * Set when the cost text is shown from phase 1; the dialog's confirm moves to phase 2 only
     * while it is set.
     */
    private boolean confirmPending = false;
    /**
     * Number of entries in the offer* arrays, drawn in the upper five trade cells.
     */
    byte tradeCount = 0;
    /**
     * Entries for the upper trade cells, five each; offerLevels 0 means an item drawn with its
     * count, any other value a currency icon. These arrays are only drawn and read here.
     */
    byte[] offerLevels = null, offerStates = null, offerFlags = null, offerLocks = null;
    int[] offerValues = null;
    String[] offerNames = null, offerDescs = null;
    byte[] offerTypes = null;
    short[] offerPrices = null;
    int[] offerCounts = null;
    /**
     * Entries in this client's offer (the bag* arrays), five at most: the menu refuses a new
     * currency entry at five and the stall picker limits item picks to 5 minus this.
     */
    private byte offerSize = 0;
    /**
     * This client's trade offer, kept in step by index: bagTypes is 0 for an item, 1 for coins and
     * 2 for gold; items keep their encoded count in bagLevels, currencies their amount in
     * bagCounts. Removing an entry shifts every later one down across all ten arrays.
     */
    private byte[] bagTypes = null;
    private int[] bagIds = null;
    private String[] bagNames = null, bagDescs = null;
    private byte[] bagQuals = null, bagSlotTypes = null, bagSubTypes = null, bagFlags = null;
    private short[] bagLevels = null;
    private int[] bagCounts = null;
    /**
     * Whether the amount entry on screen -78 is for gold (true) or coins.
     */
    private boolean addingGold = false;
    /**
     * Trade cursor, an index into gridOrder; 0 to 4 are the upper entries, 5 to 9 this client's
     * entries.
     */
    private byte offerCursor;
    /**
     * Options of the trade menu (screen -77); its length bounds menuIndex there.
     */
    String[] activeOptions;
    /**
     * Trade menu entries, whose positions handleTradeInput acts on: 0 asks for the bag to add
     * items, 1 adds coins, 2 adds gold, 3 locks and sends the offer, 4 leaves the trade.
     */
    public String[] addOptions = {
        "\u6dfb\u52a0\u7269\u54c1", "\u6dfb\u52a0\u94dc\u94b1", "\u6dfb\u52a0\u5143\u5b9d",
        "\u9501\u5b9a\u4ea4\u6362", "\u9000\u51fa\u4ea4\u6362"
    };
    public String[] confirmOptions = {"\u786e\u8ba4\u4ea4\u6362", "\u9000\u51fa\u4ea4\u6362"};
    /**
     * Offsets of the nine equipment cells relative to the panel origin plus (23, 13); the fashion
     * tab draws only the first seven.
     */
    private static short[][] slotLayout = {
        {56, 8}, {9, 39}, {101, 39}, {9, 63}, {101, 63},
        {9, 87}, {101, 87}, {35, 115}, {75, 115}
    };
    /**
     * Equipment array index for each screen cell; the first seven values are all below 7, so the
     * same mapping also indexes the seven fashion arrays.
     */
    static final byte[] slotOrder = {3, 4, 5, 6, 1, 0, 2, 7, 8};
    /**
     * Set when an equip or unequip targets a fashion slot; readBag in mode 2 copies it into
     * equipTab so the reopened equipment screen shows the same tab, then clears it.
     */
    boolean pendingFlag = false;
    /**
     * True while the fashion tab is shown: seven cells are drawn and focusIndex wraps at the
     * fashion array length.
     */
    boolean equipTab = false;
    /**
     * Bag items that matched filterSlot in the last drawBag; in mode 2 a value of 0 means nothing
     * matched, so a message replaces the cursor.
     */
    private byte matchCount;
    /**
     * Cell index saved by each moveGridCursor. readBag and the equip reply restore the cursor from
     * it when it is above 0 (index 0 needs no restore because initSlots already puts the cursor
     * there); the request methods set it to -1 so a fresh load starts at the top.
     */
    private int savedIndex;
    /**
     * Cell count of the last initSlots, shared statically; loops that visit every cell use it.
     */
    public static byte maxSlots = 0;
    int stallOwnerId = -1;
    /**
     * Shop kind from the shop packet. Kind 6 sends per-cell stock, 1 an optional message, 2 set
     * bonuses and a character preview, 5 a mount preview; the kind also picks the currency icons,
     * the options on the shop menu and where leaving the shop goes.
     */
    public byte shopType;
    /**
     * Message sent with a kind-1 shop, or null when it was blank.
     */
    String shopMessage;
    /**
     * Set data for shop kind 2: bonusValues[g] holds the bonus values for set groupIds[g], one for
     * each preview slot index from 1 to 6.
     */
    private int[] groupIds = null;
    private int[][] bonusValues = null;
    /**
     * Stock left per cell for shop kind 6, drawn when a cell is unpicked and used to cap the buy
     * count.
     */
    private byte[] stockCounts = null;
    /**
     * Preview outfit for shop kind 2; drawShop rebuilds previewEquipStats (7 entries) and
     * previewEquipGems each frame from the cursor cell and the picked cells.
     */
    private int[] previewEquipStats = new int[7];
    /**
     * Animation state arrays handed to the preview actor and effect through setState,
     * drawCharacter and advance; drawShop watches bagAuxCounts[1] and bagAuxCounts[4] to decide
     * when to draw the effect and when to switch action.
     */
    private int[] bagAuxCounts = new int[5];
    private byte[] previewEquipGems = new byte[9];
    private byte[] previewEquipLevels = new byte[9];
    private int[] previewExtraState = new int[5];
    private int[] effectAnimState = new int[5];
    /**
     * Index into GameScreen.cycleBytes of the action the preview actor plays; it starts random and
     * steps by one, wrapping, each time an action ends.
     */
    private byte previewActionIndex;
    /**
     * Count entered in handleCountInput, kept until the price entry confirms and then stored in
     * the cell; counts fit in a byte because bag amounts arrive as bytes.
     */
    private byte lastCount;
    /**
     * Title of the digit-by-digit number entry that openListText starts; drawNumberInput writes it
     * at the left of the box.
     */
    private String promptTitle = null;
    /**
     * The entry as a zero-padded string exactly digitCount long, rebuilt from numberValue after
     * each change.
     */
    private String numberText;
    /**
     * Position of the digit being edited, from 0 to digitCount - 1, and that digit's value.
     */
    private byte digitCursor;
    private byte digitValue;
    /**
     * True while digits can be edited; drawNumberInput draws the separate digits and arrows only
     * then.
     */
    private boolean numberActive;
    /**
     * Digits in the entry, taken from the length of the maximum, e.g. 3 for a maximum of 250.
     */
    private byte digitCount;
    /**
     * Bounds checked on each digit step and on confirm; openListText sets the minimum to 0.
     */
    int minValue;
    int maxValue;
    /**
     * Current entry value in Sprite.encodeValue(…, 4) form; every reader decodes it with
     * decodeValue(numberValue, 4).
     */
    int numberValue;
    public int pendingCount = 0;
    public boolean isBusy = false;
    /**
     * Choice on screen -114: 0 filters the bag for a replacement, 1 unequips.
     */
    byte subMenuIndex = 0;
    /**
     * Lottery rounds completed. Below 3 the player may remove a cell and spin again; at 3 the
     * round is over and the next confirm asks for a new one. The dialog also handles -1.
     */
    byte rollsDoneCount = 0;
    /**
     * Used as the item id whose bag count may stand in for the ticket count when the lottery
     * continues.
     */
    int targetSlot = 0;
    private boolean shouldReturn = false;
    /**
     * Bag cells with an item and a positive amount in the last bag read; 0 makes tryStartSell
     * refuse to open a stall, and handleMenu counts free bag slots from it.
     */
    private byte filledCount;
    /**
     * Snapshot of the bag from the last bag reply, in bag order. clearItems and shop or stall
     * loads leave it alone, so bagCountOf, itemCategoryOf, itemTierOf and indexOfItem read the
     * real bag even while the grid shows other goods.
     */
    int[] slotItemIds = null;
    short[] slotAmounts = null;
    /**
     * Per bag entry: slot category, level, tier and a flag byte; a 1 in itemLocked makes
     * drawEquipment blink a marker on the matching equipment slot.
     */
    byte[] itemSlotTypes = null, itemLevel = null, itemTier = null, itemLocked = null;
    /**
     * True between choosing the move option and picking the target cell; the next confirm on
     * another cell sends the move, on the same cell it cancels.
     */
    boolean awaitingSwap;
    int memberId;
    boolean isRaid;
    /**
     * Source and target cells of a pending move; swapTo stays -1 until a target is chosen.
     */
    byte swapFrom, swapTo;

    /**
     * Keeps only the canvas; the grid, catalogue and trade arrays stay null until a reply or
     * openTrade fills them.
     */
    public InventoryPanel(MainGameCanvas game) {
        this.game = game;
    }

    /**
     * Resets the grid to count cells: copies ids and counts, makes fresh zeroed price, pick and
     * preview arrays, and puts the cursor on the top-left cell. ids and values need at least count
     * entries. The count also becomes capacity and the static maxSlots, so a 45-entry bag gives a
     * 45-cell grid and a shop gives 100.
     */
    public final void initSlots(byte count, int[] ids, short[] values) {
        slotCount = 0;
        capacity = count;
        maxSlots = capacity;
        gridItemIds = new int[maxSlots];
        slotLevels = new short[maxSlots];
        sellPrices = new int[maxSlots];
        buyPrices = new int[maxSlots];
        selected = new boolean[maxSlots];
        prevLevels = new short[maxSlots];
        slotQuality = new byte[maxSlots];
        slotValues = new short[maxSlots];
        slotGroups = new short[maxSlots];
        byte total = maxSlots;
        for (byte i = 0; i < total; i++) {
            gridItemIds[i] = ids[i];
            // A raw 0 is stored as the encoded zero so every later decodeValue call reads 0; the
            // shop and stall loads pass arrays of zeros and depend on this.
            if (values[i] == 0) {
                slotLevels[i] = (short) Sprite.encodeValue(0, 2);
            } else {
                slotLevels[i] = values[i];
            }
        }
        slotCount = total;
        // The cursor lives on the shared MapPanel, created here if no other screen has made it
        // yet, and starts at column 0, row 0.
        if (game.startScreen.mapPanel == null) {
            game.startScreen.mapPanel = new MapPanel(game);
        }
        game.startScreen.mapPanel.selCol = 0;
        game.startScreen.mapPanel.selRow = 0;
        // Picks start empty; pick modes zero slotLevels after this in readBag.
        selectedCount = 0;
    }

    /**
     * Builds the catalogue: a first pass counts ids of 0 or more, a second copies those entries
     * into compact arrays, dropping the -1 padding of shop and stall cells, and then the seven
     * arrays are sorted together by id. Each input array must be at least as long as ids.
     */
    public final void setItemInfo(int[] ids, String[] names, String[] descs, byte[] types,
            byte[] flags, byte[] sellTypes, byte[] categories) {
        byte n = 0;
        for (byte i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) n += 1;
        }
        itemIds = new int[n];
        itemNames = new String[n];
        itemDescs = new String[n];
        itemTypes = new byte[n];
        itemFlags = new byte[n];
        itemSellTypes = new byte[n];
        itemCategories = new byte[n];
        byte m = 0;
        for (byte i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) {
                itemIds[m] = ids[i];
                itemNames[m] = names[i];
                itemDescs[m] = descs[i];
                itemTypes[m] = types[i];
                itemFlags[m] = flags[i];
                itemSellTypes[m] = sellTypes[i];
                itemCategories[m] = categories[i];
                m += 1;
            }
        }
        // Sort by id so findIndex can binary-search.
        for (short i = 0; i < itemIds.length - 1; i++) {
            for (short j = (short)(i + 1); j < itemIds.length; j++) {
                // All seven arrays swap together so index k keeps describing one item. The
                // exchange sort compares every pair, so 100 entries take 100 × 99 / 2 = 4,950
                // comparisons.
                if (itemIds[i] > itemIds[j]) {
                    int t = itemIds[i]; itemIds[i] = itemIds[j]; itemIds[j] = t;
                    String s2 = itemNames[i]; itemNames[i] = itemNames[j]; itemNames[j] = s2;
                    String s3 = itemDescs[i]; itemDescs[i] = itemDescs[j]; itemDescs[j] = s3;
                    byte b2 = itemTypes[i]; itemTypes[i] = itemTypes[j]; itemTypes[j] = b2;
                    byte b3 = itemFlags[i]; itemFlags[i] = itemFlags[j]; itemFlags[j] = b3;
                    byte b4 = itemSellTypes[i]; itemSellTypes[i] = itemSellTypes[j]; itemSellTypes[j] = b4;
                    byte b5 = itemCategories[i]; itemCategories[i] = itemCategories[j]; itemCategories[j] = b5;
                }
            }
        }
    }

    /**
     * Name only, or null when the id is not in the catalogue; callers that build text from it get
     * the null as well.
     */
    private String itemLabel(int id) {
        short idx = findIndex(itemIds, id);
        String s = "";
        if (idx != -1) {
            return s + itemNames[idx];
        }
        return null;
    }

    /**
     * Name and description joined by the <LF> marker used in the other item texts here, or an
     * empty string when the id is unknown.
     */
    public final String itemText(int id) {
        short idx;
        if ((idx = findIndex(itemIds, id)) >= 0) {
            return itemNames[idx] + "<LF>" + itemDescs[idx];
        }
        return "";
    }

    /**
     * The lookups here share one pattern: binary search by id, then the matching array entry. A
     * missing id gives -1, except in itemCategory, which gives 0.
     */
    private byte itemFlag(int id) {
        short idx;
        if ((idx = findIndex(itemIds, id)) >= 0) {
            return itemFlags[idx];
        }
        return -1;
    }

    /**
     * Unlike the other lookups it returns -1 when the catalogue has been cleared, so it may be
     * called after clearItems.
     */
    public final byte itemType(int id) {
        if (itemIds == null) return -1;
        short idx;
        if ((idx = findIndex(itemIds, id)) >= 0) {
            return itemTypes[idx];
        }
        return -1;
    }

    private byte itemSellType(int id) {
        short idx;
        if ((idx = findIndex(itemIds, id)) >= 0) {
            return itemSellTypes[idx];
        }
        return -1;
    }

    private byte itemCategory(int id) {
        short idx;
        if ((idx = findIndex(itemIds, id)) >= 0) {
            return itemCategories[idx];
        }
        return 0;
    }

    /**
     * Handles packet 6706. A leading 1 means an error text follows and is shown as it is;
     * otherwise a stat code byte and a short amount follow, the amount is added to that player
     * stat, and the stat's fixed label plus " +amount" is shown.
     */
    private void readMessage(DataInputStream stream) {
        try {
            if (stream.readByte() == 1) {
                game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                return;
            }
            byte stat = stream.readByte();
            short amount = stream.readShort();
            // The stat changes before the label is chosen, so a code outside the listed cases
            // still takes effect and shows only " +amount" with an empty label.
            game.playerData.increase(stat, amount);
            String label = "";
            switch (stat) {
                case 0:
                    label = label + "\u94dc\u94b1";
                    break;
                case 4:
                    label = label + "\u7ecf\u9a8c";
                    break;
                case 12:
                    label = label + "\u72b6\u6001";
                    break;
                case 14:
                    label = label + "\u7b49\u7ea7";
                    break;
                case 16:
                    label = label + "\u6c14\u8840";
                    break;
                case 20:
                    label = label + "\u6c14\u8840\u4e0a\u9650";
                    break;
                case 24:
                    label = label + "\u5185\u529b";
                    break;
                case 26:
                    label = label + "\u5185\u529b\u4e0a\u9650";
                    break;
                case 28:
                    label = label + "\u5916\u529f";
                    break;
                case 30:
                    label = label + "\u7b4b\u9aa8";
                    break;
                case 32:
                    label = label + "\u5185\u529f";
                    break;
                case 34:
                    label = label + "\u5143\u6c14";
                    break;
                case 36:
                    label = label + "\u914d\u70b9\u503c";
                    break;
                case 40:
                    label = label + "\u8eab\u6cd5";
                    break;
                case 42:
                    label = label + "\u7206\u51fb";
                    break;
                case 44:
                    label = label + "\u547d\u4e2d";
                    break;
                case 46:
                    label = label + "\u5a01\u529b";
                    break;
                default:
                    break;
            }
            String text = label + " +" + amount;
            game.mainScreen.showMessage(text, (byte) 0);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws the tooltip for item id 30 pixels below y. Negative ids and an active bag filter draw
     * nothing; tabIndex 1 shows the wrapped name and description, otherwise just the name.
     */
    private void drawItemTip(int id, int y) {
        y += 30;
        if (id >= 0) {
            if (filterSlot != -1) {
                return;
            }
            String[] lines = tabIndex == 1 ? game.formatText(itemText(id), 115, true) : new String[]{itemLabel(id)};
            // Keeps the box on screen: with a screen 208 high, 13-pixel lines and 3 lines, y 190
            // would end at 229, so it moves up to 208 - 39 - 1 = 168.
            if (y + MainGameCanvas.fontHeight * lines.length > MainGameCanvas.screenHeight) {
                y = MainGameCanvas.screenHeight - MainGameCanvas.fontHeight * lines.length - 1;
            }
            game.startScreen.drawTooltip(44, y, lines, 120, (byte) 1, true, itemSellType(id));
        }
    }

    /**
     * Tooltip for a grid cell that adds a line for each of its two prices above 0; drawBag uses it
     * on stall screens 6 and 10. Unlike drawItemTip it ignores filterSlot and tabIndex.
     */
    private void drawPriceTip(int index, int y) {
        y += 30;
        if (gridItemIds[index] >= 0) {
            String s = itemLabel(gridItemIds[index]);
            if (sellPrices[index] > 0) {
                s = s + "<LF>\u94dc\u94b1\u552e\u4ef7:" + sellPrices[index];
            }
            if (buyPrices[index] > 0) {
                s = s + "<LF>\u5143\u5b9d\u552e\u4ef7:" + buyPrices[index];
            }
            String[] lines = game.formatText(s, 115, true);
            if (y + MainGameCanvas.fontHeight * lines.length > MainGameCanvas.screenHeight) {
                y = MainGameCanvas.screenHeight - MainGameCanvas.fontHeight * lines.length - 1;
            }
            game.startScreen.drawTooltip(44, y, lines, 120, (byte) 1, false, 0);
        }
    }

    /**
     * Draws the 10 by 10 grid of 17-pixel cells. The whole 170-pixel square is filled grey (or the
     * active colour when active), then the usable cells are repainted in the active colour:
     * capacity / 10 full rows plus capacity % 10 cells of the next row. With capacity 45 that is 4
     * rows (68 pixels) and 5 more cells.
     */
    private void drawGrid(int x, int y, boolean active) {
        game.drawFramedBox((byte) 15, x - 2, y - 13, PANEL_WIDTH, PANEL_HEIGHT + 12, true);
        game.graphics.setColor(!active ? 8947848 : MainGameCanvas.colorPalette[2][1]);
        game.graphics.fillRect(x, y, 170, 170);
        game.graphics.setColor(MainGameCanvas.colorPalette[2][1]);
        game.graphics.fillRect(x, y, 170, capacity / 10 * 17);
        if (capacity % 10 > 0) {
            game.graphics.fillRect(x, y + capacity / 10 * 17, capacity % 10 * 17, 17);
        }
        // Every one of the hundred cells gets a black inner outline and a palette outer one,
        // usable or not.
        for (byte col = 0; col < 10; col += 1) {
            for (byte row = 0; row < 10; row += 1) {
                game.graphics.setColor(0);
                game.graphics.drawRect(x + col * 17 + 1, y + row * 17 + 1, 16, 16);
                game.graphics.setColor(MainGameCanvas.colorPalette[5][1]);
                game.graphics.drawRect(x + col * 17, y + row * 17, 17, 17);
            }
        }
    }

    /**
     * Renders the lottery wheel, advances its spin and detects when the highlight stops. Cell
     * states live in slotLevels as plain numbers, not encoded counts: 1 and 2 are framed red (2
     * only after the wheel stops), 2 and 3 are cells the highlight can land on, and 4 hides the
     * item.
     */
    public final void drawLottery() {
        int x = (MainGameCanvas.screenWidth - 128) / 2;
        int y;
        // On small screens the box moves up 25 pixels when the cursor is on the bottom row (cells
        // 5 to 7) after the stop, leaving room for the tooltip below it.
        if (MainGameCanvas.screenSizeClass == 0) {
            y = gachaState != 0 && cursorSlot > 4 && cursorSlot < 8 ? -25 : 0;
        } else {
            y = 35;
        }
        game.drawFramedBox((byte) 15, x, y, 128, 127, true);
        for (byte i = 0; i < 10; i += 1) {
            int color;
            if ((slotLevels[i] == 2 && gachaState != 0) || slotLevels[i] == 1) {
                color = 16711680;
            } else {
                color = 1579806;
            }
            game.startScreen.mapPanel.drawRect(gridPositions[i][0] + x, gridPositions[i][1] + y, 19, color);
            if (slotLevels[i] != 4) {
                game.mainScreen.drawItem(gridPositions[i][0] + x + 2, gridPositions[i][1] + y + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
            }
        }
        // The highlight spins and slows down until it stops on the prize slot.
        if (animTicks < 320 && gachaState == 0) {
            animTicks++;
        }
        // The highlight changes every tick up to tick 20, every 2 ticks up to 40, every 4 up to
        // 80, every 8 up to 160 and every 16 after that; at tick 100 it is 100 / 8 % 10 = 2.
        int shown = animTicks % 10;
        if (animTicks > 160) {
            shown = animTicks / 16 % 10;
        } else if (animTicks > 80) {
            shown = animTicks / 8 % 10;
        } else if (animTicks > 40) {
            shown = animTicks / 4 % 10;
        } else if (animTicks > 20) {
            shown = animTicks / 2 % 10;
        }
        // The highlight then moves clockwise to the next cell in state 2 or 3, giving up after ten
        // tries, so cells in states 1 and 4 are passed over.
        int tries = 0;
        while (tries < 10 && slotLevels[shown] != 3 && slotLevels[shown] != 2) {
            shown++;
            shown %= 10;
            tries++;
        }
        // The wheel stops only after 60 ticks and when the highlight reaches cursorSlot, the prize
        // cell chosen by resetLottery; the result text is shown on screen 48.
        if (gachaState == 0 && animTicks > 60 && shown == cursorSlot) {
            GameScreen.textPage = 0;
            // From the third round on, the message lists every cell in state 1 or 2; earlier
            // rounds name only the cell under the highlight.
            if (rollsDoneCount >= 3) {
                String s = "";
                for (int i = 0; i < 10; i += 1) {
                    if (slotLevels[i] == 2 || slotLevels[i] == 1) {
                        s = s + "{" + itemLabel(gridItemIds[i]) + "},";
                    }
                }
                game.mainScreen.text = "\u606d\u559c!\u4f60\u83b7\u5f97\u4e86" + s + "\u672c\u6b21\u62bd\u5956\u5df2\u7ed3\u675f,\u70b9\u51fb{\u91cd\u5f00}\u8fdb\u884c\u65b0\u4e00\u8f6e\u62bd\u5956.";
            } else {
                game.mainScreen.text = "\u606d\u559c!\u4f60\u83b7\u5f97\u4e86{" + itemLabel(gridItemIds[shown]) + "}!(\u5df2\u53d1\u9001\u5230\u90ae\u7bb1)\u70b9\u51fb{\u7ee7\u7eed}\u53ef\u53bb\u9664\u4e00\u4ef6\u7269\u54c1\u5e76\u5728\u5269\u4f59\u7269\u54c1\u4e2d\u7ee7\u7eed\u62bd\u5956,{\u83b7\u5956\u7387\u5c06\u6781\u5927\u63d0\u9ad8}!";
            }
            gachaState = 1;
            ((BaseScreen) game.mainScreen).screenCode = 48;
        }
        // Once stopped, the highlight follows the player's cursor and alternates between a 21- and
        // a 19-pixel frame every three frames.
        if (gachaState != 0) {
            shown = cursorSlot;
        }
        game.graphics.setColor(16776960);
        if (gachaState != 0 && GameScreen.frameCounter / 3 % 2 == 0) {
            game.graphics.drawRect(gridPositions[shown][0] - 1 + x, gridPositions[shown][1] - 1 + y, 21, 21);
        } else {
            game.graphics.drawRect(gridPositions[shown][0] + x, gridPositions[shown][1] + y, 19, 19);
        }
        // Phase 3 shows the confirm box instead of a tooltip; the action labels depend on the
        // phase and on whether rounds remain.
        if (gachaState != 0 && gachaState != 3) {
            drawItemTip(gridItemIds[cursorSlot], gridPositions[cursorSlot][1] + y + 2 + 19);
        }
        if (gachaState == 1) {
            if (((BaseScreen) game.mainScreen).screenCode != 48) {
                game.drawActionLabels("\u79bb\u5f00", rollsDoneCount < 3 ? "\u7ee7\u7eed" : "\u91cd\u5f00");
                return;
            }
            if (rollsDoneCount < 3 && confirmPending) {
                game.drawActionLabels("", "\u786e\u8ba4");
                return;
            }
        } else {
            if (gachaState == 2 && rollsDoneCount < 3) {
                game.drawActionLabels("\u8fd4\u56de", "\u53bb\u9664");
                return;
            }
            if (gachaState == 3) {
                game.startScreen.drawConfirm("\u53bb\u9664\u8fd9\u4e2a\u7269\u54c1,\u5e76\u5728{\u5269\u4f59}\u7684\u7269\u54c1\u4e2d\u7ee7\u7eed\u62bd\u5956\u5417?", "\u786e\u8ba4", "\u8fd4\u56de");
            }
        }
    }

    /**
     * Sets the prize cell to the last cell in state 2, keeping the old cursor when none is, and
     * restarts the spin from tick 0.
     */
    public final void resetLottery() {
        for (byte i = 0; i < 10; i += 1) {
            if (slotLevels[i] == 2) {
                cursorSlot = i;
            }
        }
        animTicks = 0;
        gachaState = 0;
    }

    /**
     * Handles keys on the lottery wheel; nothing happens while it spins. Keys 1 to 4 step up,
     * down, left and right along the ring laid out in gridPositions, e.g. key 1 moves cell 7 up to
     * cell 8 and jumps cell 6 (bottom middle) across to cell 1 (top middle).
     */
    final void moveCursor(int dir) {
        if (gachaState == 0) return;
        switch (dir) {
            case 1:
                if (cursorSlot > 6 && cursorSlot < 9) {
                    cursorSlot++;
                    return;
                }
                if (cursorSlot > 2 && cursorSlot < 6) {
                    cursorSlot--;
                    return;
                }
                if (cursorSlot == 6) {
                    cursorSlot = 1;
                    return;
                }
                if (cursorSlot == 9) {
                    cursorSlot = 0;
                }
                break;
            case 2:
                // Key 2 moves down: cell 0 at the top-left goes to cell 9 below it, and cell 1
                // jumps across to cell 6.
                if (cursorSlot > 7 && cursorSlot < 10) {
                    cursorSlot--;
                    return;
                }
                if (cursorSlot > 1 && cursorSlot < 5) {
                    cursorSlot++;
                    return;
                }
                if (cursorSlot == 1) {
                    cursorSlot = 6;
                    return;
                }
                if (cursorSlot == 0) {
                    cursorSlot = 9;
                    return;
                }
                break;
            case 3:
                // Key 3 moves left: cells 3 and 4 on the right jump across to cells 9 and 8 on the
                // left.
                if (cursorSlot > 0 && cursorSlot < 3) {
                    cursorSlot--;
                    return;
                }
                if (cursorSlot > 4 && cursorSlot < 7) {
                    cursorSlot++;
                    return;
                }
                if (cursorSlot == 3) {
                    cursorSlot = 9;
                    return;
                }
                if (cursorSlot == 4) {
                    cursorSlot = 8;
                    return;
                }
                break;
            case 4:
                // Key 4 moves right: cells 9 and 8 on the left jump across to cells 3 and 4 on the
                // right.
                if (cursorSlot >= 0 && cursorSlot < 3) {
                    cursorSlot++;
                    return;
                }
                if (cursorSlot > 5 && cursorSlot < 8) {
                    cursorSlot--;
                    return;
                }
                if (cursorSlot == 9) {
                    cursorSlot = 3;
                    return;
                }
                if (cursorSlot == 8) {
                    cursorSlot = 4;
                    return;
                }
                break;
            case 5:
                // Shows the cursor cell's full text; the list returns to screen -74.
                openList(game.formatText(itemText(gridItemIds[cursorSlot]), MainGameCanvas.screenWidth - 10, true), (byte) -74);
                return;
            case 6: {
                // Continuing needs 3, 7 or 15 tickets after 0, 1 or 2 rounds (0 needed
                // afterwards); it is refused only when both the ticket count and the bag count of
                // targetSlot fall short.
                int need = 0;
                switch (rollsDoneCount) {
                    case 0:
                        need = 3;
                        break;
                    case 1:
                        need = 7;
                        break;
                    case 2:
                        need = 15;
                        break;
                    default:
                        break;
                }
                if (game.playerData.ticketCount < need && bagCountOf(targetSlot) < need) {
                    game.mainScreen.showMessage("\u80cc\u5305\u4e2d\u5f69\u7968\u4e0d\u8db3,\u4e0d\u80fd\u7ee7\u7eed\u62bd\u5956.", (byte) -74);
                    return;
                }
                // From phase 1 the cost text (2, 4 or 8 by round) is shown first;
                // handleLotteryDialog's confirm then moves to phase 2.
                if (gachaState == 1) {
                    confirmPending = true;
                    int cost = 0;
                    switch (rollsDoneCount) {
                        case 0:
                            cost = 2;
                            break;
                        case 1:
                            cost = 4;
                            break;
                        case 2:
                            cost = 8;
                            break;
                        default:
                            break;
                    }
                    GameScreen.textPage = 0;
                    game.mainScreen.text = "\u518d\u82b1\u8d39{" + cost + "}\u5f20\u5f69\u7968\u53ef{\u53bb\u9664}\u4e00\u4ef6\u7269\u54c1\u5e76\u5728{\u5269\u4f59}\u7269\u54c1\u4e2d\u7ee7\u7eed\u62bd\u5956,{\u83b7\u5956\u7387\u5c06\u6781\u5927\u63d0\u9ad8}!\u6309\u4e0b\u5de6\u529f\u80fd\u952e,\u53bb\u9664\u4e00\u4ef6\u7269\u54c1.";
                    ((BaseScreen) game.mainScreen).screenCode = 48;
                    return;
                }
                // In phase 2 only a cell still in state 3 can be chosen for removal.
                if (gachaState == 2 && slotLevels[cursorSlot] == 3) {
                    gachaState = 3;
                    return;
                }
                // Confirming the removal marks the cursor cell 4 (hidden), turns every state-2
                // cell into 1, counts the round, spins again and tells the dialog panel with
                // option 2.
                if (gachaState == 3) {
                    if (slotLevels[cursorSlot] == 3) {
                        slotLevels[cursorSlot] = 4;
                    }
                    for (int i = 0; i < 10; i += 1) {
                        if (slotLevels[i] == 2) {
                            slotLevels[i] = 1;
                        }
                    }
                    rollsDoneCount++;
                    gachaState = 0;
                    game.startScreen.dialogPanel.handleOption(2);
                    return;
                }
                break;
            }
            case 7:
                // Back steps out one phase. From phase 1 it ends the session, counting a round
                // before telling the dialog panel and resetting the count to 0 afterwards.
                switch (gachaState) {
                    case 1:
                        rollsDoneCount++;
                        game.startScreen.dialogPanel.handleOption(1);
                        rollsDoneCount = 0;
                        game.mainScreen.resetSession();
                        return;
                    case 2:
                        gachaState = 1;
                        return;
                    case 3:
                        gachaState = 2;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Keys on the lottery text screen: 1 pages back (not below 0), 2 and 5 page forward, 6
     * confirms, 7 cancels. Confirm and cancel depend on rollsDoneCount: at -1 or 3 confirm asks
     * the server for a new round (request 105); between 0 and 2 it accepts a pending cost prompt
     * and returns to the wheel in phase 2.
     */
    public final void handleLotteryDialog(int key) {
        switch (key) {
            case 1:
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
                switch (rollsDoneCount) {
                    case -1:
                    case 3:
                        rollsDoneCount = 0;
                        game.startScreen.sendRequest(105);
                        game.mainScreen.showLoading(true);
                        return;
                    case 0:
                    case 1:
                    case 2:
                        if (confirmPending) {
                            confirmPending = false;
                            gachaState = 2;
                            ((BaseScreen) game.mainScreen).screenCode = -74;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                // Cancel at -1 ends the session, between 0 and 2 drops the cost prompt, and at 3
                // ends the session after telling the dialog panel with option 1.
                switch (rollsDoneCount) {
                    case -1:
                        game.mainScreen.resetSession();
                        return;
                    case 0:
                    case 1:
                    case 2:
                        confirmPending = false;
                        ((BaseScreen) game.mainScreen).screenCode = -74;
                        return;
                    case 3:
                        rollsDoneCount++;
                        game.startScreen.dialogPanel.handleOption(1);
                        rollsDoneCount = 0;
                        game.mainScreen.resetSession();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Opens a trade with empty five-entry arrays for both sides, the cursor on cell 9 of this
     * client's half and the add options as the menu, then shows screen -76. It has to run before
     * drawTrade or handleTradeInput, which index these arrays.
     */
    public final void openTrade() {
        offerCursor = 9;
        if (game.startScreen.mapPanel == null) {
            game.startScreen.mapPanel = new MapPanel(game);
        }
        activeOptions = addOptions;
        tradeCount = 0;
        offerLevels = new byte[5];
        offerValues = new int[5];
        offerNames = new String[5];
        offerDescs = new String[5];
        offerTypes = new byte[5];
        offerStates = new byte[5];
        offerFlags = new byte[5];
        offerLocks = new byte[5];
        offerPrices = new short[5];
        offerCounts = new int[5];
        offerSize = 0;
        bagTypes = new byte[5];
        bagIds = new int[5];
        bagNames = new String[5];
        bagDescs = new String[5];
        bagQuals = new byte[5];
        bagSlotTypes = new byte[5];
        bagSubTypes = new byte[5];
        bagFlags = new byte[5];
        bagLevels = new short[5];
        bagCounts = new int[5];
        ((BaseScreen) game.mainScreen).screenCode = -76;
    }

    /**
     * Draws the trade screen: a hint chosen from tradeCount and game.inBattle, two framed halves,
     * the upper five cells from the offer* arrays and the lower five from this client's bag*
     * arrays. A currency entry draws a 12-pixel icon frame, frame 1 for type 1 and frame 16
     * otherwise.
     */
    public final void drawTrade() {
        String s = null;
        if (tradeCount == 0 && !game.inBattle) {
            s = "\u8bf7\u5728\u9009\u62e9\u5b8c\u60f3\u8981\u4ea4\u6362\u7684\u7269\u54c1/\u94dc\u94b1\u6570\u989d\u540e,\u9501\u5b9a\u4ea4\u6362.(\u5de6\u529f\u80fd\u952e->\u9501\u5b9a)";
        } else if (!game.inBattle) {
            s = "\u5bf9\u65b9\u5df2\u9501\u5b9a\u4ea4\u6362.\u8bf7\u5c3d\u5feb\u9501\u5b9a.(\u5de6\u529f\u80fd\u952e->\u9501\u5b9a)";
        } else if (tradeCount > 0 && game.inBattle) {
            s = "\u8bf7\u786e\u8ba4\u5f53\u524d\u4ea4\u6362\u7ed3\u679c.(\u5de6\u529f\u80fd\u952e->\u786e\u8ba4)";
        }
        if (s != null) {
            game.startScreen.drawHint(s, MainGameCanvas.colorPalette[4][0]);
        }
        int x = (MainGameCanvas.screenWidth - 128) / 2;
        int y;
        if (MainGameCanvas.screenSizeClass == 0) {
            y = 0;
        } else {
            y = 35;
        }
        game.drawFramedBox((byte) 15, x, y, 128, 63, true);
        game.drawFramedBox((byte) 15, x, y + 64, 128, 63, true);
        for (byte i = 0; i < 10; i++) {
            game.startScreen.mapPanel.drawRect(gridOrder[i][0] + x, gridOrder[i][1] + y, 19, 1579806);
            if (i < 5) {
                // An arrow between the halves appears once the upper side has entries, and another
                // once game.inBattle is set.
                if (tradeCount > 0) {
                    game.drawSprite(x + 64 - 6, y + 35, 12, 12, 180, 0, game.iconImages[8], 0);
                }
                if (i < tradeCount) {
                    if (offerLevels[i] == 0) {
                        game.mainScreen.drawItem(gridOrder[i][0] + x + 2, gridOrder[i][1] + y + 2, offerValues[i], offerStates[i], offerFlags[i], offerLocks[i]);
                        game.drawNumber(gridOrder[i][0] + x + 19, gridOrder[i][1] + y + 19, (long) Sprite.decodeValue((int) offerPrices[i], 2), 40);
                    } else {
                        game.drawSprite(gridOrder[i][0] + x + 2, gridOrder[i][1] + y + 2, 12, 12, 12 * (offerLevels[i] == 1 ? 1 : 16), 0, game.iconImages[8], 0);
                    }
                }
            } else {
                if (game.inBattle) {
                    game.drawSprite(x + 64 - 6, y + 128 - 45, 12, 12, 180, 0, game.iconImages[8], 0);
                }
                byte slot;
                if ((slot = (byte) (i - 5)) < offerSize) {
                    if (bagTypes[slot] == 0) {
                        game.mainScreen.drawItem(gridOrder[i][0] + x + 2, gridOrder[i][1] + y + 2, bagIds[slot], bagSlotTypes[slot], bagSubTypes[slot], bagFlags[slot]);
                        game.drawNumber(gridOrder[i][0] + x + 19, gridOrder[i][1] + y + 19, (long) Sprite.decodeValue((int) bagLevels[slot], 2), 40);
                    } else {
                        game.drawSprite(gridOrder[i][0] + x + 2, gridOrder[i][1] + y + 2, 12, 12, 12 * (bagTypes[slot] == 1 ? 1 : 16), 0, game.iconImages[8], 0);
                    }
                }
            }
        }
        game.graphics.setColor(16776960);
        game.graphics.drawRect(gridOrder[offerCursor][0] - 2 + x, gridOrder[offerCursor][1] - 2 + y, 22, 22);
        // While game.inBattle is set the left label is blank, and handleTradeInput no longer
        // removes entries.
        if (game.inBattle) {
            game.drawActionLabels("", "\u64cd\u4f5c");
            return;
        }
        game.drawActionLabels("\u6e05\u9664", "\u64cd\u4f5c");
    }

    /**
     * Ends a trade: clears game.inBattle and game.selectedSlot and drops every trade array, so
     * openTrade must run again before the trade screen is drawn.
     */
    public final void clearTrade() {
        game.inBattle = false;
        game.selectedSlot = -1;
        tradeCount = 0;
        offerLevels = null;
        offerValues = null;
        offerNames = null;
        offerDescs = null;
        offerTypes = null;
        offerStates = null;
        offerFlags = null;
        offerLocks = null;
        offerPrices = null;
        offerCounts = null;
        offerSize = 0;
        bagTypes = null;
        bagIds = null;
        bagNames = null;
        bagDescs = null;
        bagQuals = null;
        bagSlotTypes = null;
        bagSubTypes = null;
        bagFlags = null;
        bagLevels = null;
        bagCounts = null;
    }

    /**
     * Key handler for the three trade screens: -78 the currency amount entry, -76 the trade grid,
     * -77 the trade menu.
     */
    public final void handleTradeInput(byte screen, int key) {
        if (screen == -78) {
            switch (processNumberKey(key)) {
                case 0:
                    // A positive amount replaces the entry of the same currency or appends one;
                    // the append relies on the menu having refused a sixth entry. An amount of 0
                    // removes that currency's entry by shifting later ones down.
                    if (Sprite.decodeValue(numberValue, 4) > 0) {
                        boolean found = false;
                        // The loop rewrites every entry of this currency; at most one exists
                        // because an append happens only when none was found.
                        for (byte i = 0; i < offerSize; i++) {
                            if (bagTypes[i] == (addingGold ? 2 : 1)) {
                                found = true;
                                bagTypes[i] = (byte) (addingGold ? 2 : 1);
                                bagNames[i] = addingGold ? "\u5143\u5b9d" : "\u94dc\u94b1";
                                bagCounts[i] = Sprite.decodeValue(numberValue, 4);
                                bagDescs[i] = (addingGold ? "\u5143\u5b9d" : "\u94dc\u94b1") + "<LF> \u6570\u91cf: " + bagCounts[i];
                            }
                        }
                        if (!found) {
                            bagTypes[offerSize] = (byte) (addingGold ? 2 : 1);
                            bagNames[offerSize] = addingGold ? "\u5143\u5b9d" : "\u94dc\u94b1";
                            bagCounts[offerSize] = Sprite.decodeValue(numberValue, 4);
                            bagDescs[offerSize] = (addingGold ? "\u5143\u5b9d" : "\u94dc\u94b1") + "<LF> \u6570\u91cf: " + bagCounts[offerSize];
                            offerSize += 1;
                        }
                    } else if (Sprite.decodeValue(numberValue, 4) == 0) {
                        for (byte i = 0; i < offerSize; i++) {
                            if (bagTypes[i] == (addingGold ? 2 : 1)) {
                                for (byte j = i; j < offerSize - 1; j++) {
                                    bagTypes[j] = bagTypes[j + 1];
                                    bagIds[j] = bagIds[j + 1];
                                    bagNames[j] = bagNames[j + 1];
                                    bagDescs[j] = bagDescs[j + 1];
                                    bagQuals[j] = bagQuals[j + 1];
                                    bagSlotTypes[j] = bagSlotTypes[j + 1];
                                    bagSubTypes[j] = bagSubTypes[j + 1];
                                    bagLevels[j] = bagLevels[j + 1];
                                    bagCounts[j] = bagCounts[j + 1];
                                    bagFlags[j] = bagFlags[j + 1];
                                }
                                offerSize--;
                                break;
                            }
                        }
                    }
                    ((BaseScreen) game.mainScreen).screenCode = -76;
                    return;
                case 1:
                    ((BaseScreen) game.mainScreen).screenCode = -76;
                    break;
                case 2:
                    game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", screen);
                    return;
                default:
                    break;
            }
            return;
        }
        if (screen == -76) {
            switch (key) {
                case 1:
                    // Key 1 moves up between neighbouring gridOrder cells, e.g. from 9 (left,
                    // lower) to 0 (left, upper) and from 7 (bottom middle) across to 2 (top
                    // middle); from the top row it stays put.
                    if (offerCursor == 9) {
                        offerCursor = 0;
                        return;
                    }
                    if (offerCursor != 0 && offerCursor != 8) {
                        if (offerCursor <= 6 && offerCursor >= 4) {
                            offerCursor--;
                            return;
                        }
                        if (offerCursor == 7) {
                            offerCursor = 2;
                            return;
                        }
                        break;
                    }
                    offerCursor++;
                    return;
                // Key 2 moves down, e.g. 0 to 9, 3 to 4 and 2 (top middle) across to 7.
                case 2:
                    if (offerCursor == 0) {
                        offerCursor = 9;
                        return;
                    }
                    if (offerCursor != 1 && offerCursor != 9) {
                        if (offerCursor >= 3 && offerCursor <= 5) {
                            offerCursor++;
                            return;
                        }
                        if (offerCursor == 2) {
                            offerCursor = 7;
                            return;
                        }
                        break;
                    }
                    offerCursor--;
                    return;
                // Key 3 moves left, e.g. 3 to 2 and 6 to 7, with 4 and 5 on the right jumping
                // across to 0 and 9.
                case 3:
                    if (offerCursor >= 2 && offerCursor <= 3) {
                        offerCursor--;
                        return;
                    }
                    if (offerCursor >= 6 && offerCursor <= 7) {
                        offerCursor++;
                        return;
                    }
                    if (offerCursor == 4) {
                        offerCursor = 0;
                        return;
                    }
                    if (offerCursor == 5) {
                        offerCursor = 9;
                        return;
                    }
                    break;
                // Key 4 moves right, e.g. 1 to 2 and 8 to 7, with 0 and 9 on the left jumping
                // across to 4 and 5.
                case 4:
                    if (offerCursor > 0 && offerCursor <= 2) {
                        offerCursor++;
                        return;
                    }
                    if (offerCursor >= 7 && offerCursor <= 8) {
                        offerCursor--;
                        return;
                    }
                    if (offerCursor == 0) {
                        offerCursor = 4;
                        return;
                    }
                    if (offerCursor == 9) {
                        offerCursor = 5;
                        return;
                    }
                    break;
                // Shows the description of the entry under the cursor, or nothing for an empty
                // cell of either half.
                case 5: {
                    String s;
                    if (offerCursor < 5) {
                        if (offerCursor >= tradeCount) {
                            return;
                        }
                        s = offerDescs[offerCursor];
                    } else {
                        if (offerCursor - 5 >= offerSize) {
                            return;
                        }
                        s = bagDescs[offerCursor - 5];
                    }
                    openList(game.formatText(s, MainGameCanvas.screenWidth - 10, true), (byte) -76);
                    break;
                }
                case 6:
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = -77;
                    return;
                // Removes this client's entry under the cursor, but only before game.inBattle is
                // set.
                case 7:
                    if (!game.inBattle && offerCursor >= 5 && offerCursor <= 9 && offerCursor - 5 < offerSize) {
                        for (byte i = (byte) (offerCursor - 5); i < offerSize - 1; i++) {
                            bagTypes[i] = bagTypes[i + 1];
                            bagIds[i] = bagIds[i + 1];
                            bagNames[i] = bagNames[i + 1];
                            bagDescs[i] = bagDescs[i + 1];
                            bagSubTypes[i] = bagSubTypes[i + 1];
                            bagSlotTypes[i] = bagSlotTypes[i + 1];
                            bagQuals[i] = bagQuals[i + 1];
                            bagLevels[i] = bagLevels[i + 1];
                            bagCounts[i] = bagCounts[i + 1];
                            bagFlags[i] = bagFlags[i + 1];
                        }
                        offerSize = (byte) Math.max(0, offerSize - 1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // The trade menu (screen -77). Once game.inBattle is set it offers confirm (packet 6804,
        // refused while the upper side is empty) and quit; before that it offers the five
        // addOptions actions.
        if (screen == -77) {
            l4:
            switch (key) {
                case 1:
                    game.startScreen.menuIndex--;
                    if (game.startScreen.menuIndex < 0) {
                        game.startScreen.menuIndex = 0;
                        return;
                    }
                    break;
                case 2:
                    game.startScreen.menuIndex++;
                    if (game.startScreen.menuIndex > activeOptions.length - 1) {
                        game.startScreen.menuIndex = (byte) (activeOptions.length - 1);
                        return;
                    }
                    break;
                case 5:
                case 6:
                    // The menu position picks the action; the lists differ in length, so menuIndex
                    // means something different before and after game.inBattle is set.
                    if (game.inBattle) {
                        switch (game.startScreen.menuIndex) {
                            case 0:
                                if (tradeCount == 0) {
                                    game.mainScreen.showMessage("\u5bf9\u65b9\u8fd8\u672a\u9501\u5b9a\u7269\u54c1.", (byte) -76);
                                    return;
                                }
                                // Packet 6804 holds the code and game.selectedSlot as an int; a
                                // write failure is ignored and the loading indicator still shows.
                                try {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    DataOutputStream out;
                                    (out = new DataOutputStream(bytes)).writeShort(6804);
                                    out.writeInt(game.selectedSlot);
                                    // toByteArray copies the bytes written so far, so the queued
                                    // packet is complete before the stream is closed.
                                    NetworkClient.enqueue(bytes.toByteArray());
                                    out.close();
                                } catch (Exception e) {
                                }
                                game.mainScreen.showLoading(true);
                                break l4;
                            case 1:
                                sendQuitTrade();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Menu actions before the lock, matching the positions of addOptions.
                    switch (game.startScreen.menuIndex) {
                        case 0:
                            // Adding items asks for the bag in mode 7; readBag then marks items
                            // already offered and opens the stall picker, whose confirm merges the
                            // picks into the bag* arrays.
                            requestTradeBag(0);
                            mode = 7;
                            game.mainScreen.showLoading(true);
                            break l4;
                        case 1:
                        case 2: {
                            boolean found = false;
                            int count = 0;
                            // Finds the existing entry of this currency so its amount prefills the
                            // entry; comparing bagTypes with menuIndex works because menu
                            // positions 1 and 2 line up with types 1 and 2.
                            for (byte i = 0; i < offerSize; i++) {
                                if (bagTypes[i] == game.startScreen.menuIndex) {
                                    found = true;
                                    count = bagCounts[i];
                                }
                            }
                            // A sixth entry is refused, but an existing currency entry may still
                            // be changed.
                            if (offerSize >= 5 && !found) {
                                game.mainScreen.showMessage("\u65e0\u6cd5\u6dfb\u52a0" + (game.startScreen.menuIndex != 1 ? "\u5143\u5b9d" : "\u94dc\u94b1") + ",\u5df2\u7ecf\u9009\u591f" + 5 + "\u79cd\u7269\u54c1.", (byte) -76);
                                break l4;
                            }
                            addingGold = game.startScreen.menuIndex != 1;
                            // The entry allows from 0 up to the player's gold or coins.
                            openListText(addingGold ? "\u5143\u5b9d" : "\u94dc\u94b1", 0, addingGold ? game.playerData.gold : game.playerData.getValue((byte) 0), count);
                            ((BaseScreen) game.mainScreen).screenCode = -78;
                            break l4;
                        }
                        case 3:
                            // Locking needs at least one entry.
                            if (offerSize <= 0) {
                                game.mainScreen.showMessage("\u672a\u9009\u62e9\u4ea4\u6362\u7684\u7269\u54c1,\u4e0d\u80fd\u9501\u5b9a.(\u6700\u5c11\u9009\u62e91\u4e2a\u7269\u54c1\u62161\u679a\u94dc\u94b1)", (byte) -76);
                                return;
                            }
                            // Packet 6803: code, a 0 byte, the entry count, then per entry the
                            // type, id, name, description, four bytes, the encoded count short and
                            // the amount int.
                            try {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                DataOutputStream out;
                                (out = new DataOutputStream(bytes)).writeShort(6803);
                                out.writeByte(0);
                                out.writeByte(offerSize);
                                for (byte i = 0; i < offerSize; i++) {
                                    out.writeByte(bagTypes[i]);
                                    out.writeInt(bagIds[i]);
                                    out.writeUTF(bagNames[i]);
                                    out.writeUTF(bagDescs[i]);
                                    out.writeByte(bagQuals[i]);
                                    out.writeByte(bagSlotTypes[i]);
                                    out.writeByte(bagSubTypes[i]);
                                    out.writeByte(bagFlags[i]);
                                    out.writeShort(bagLevels[i]);
                                    out.writeInt(bagCounts[i]);
                                }
                                NetworkClient.enqueue(bytes.toByteArray());
                                out.close();
                            } catch (Exception e) {
                            }
                            game.mainScreen.showLoading(true);
                            break l4;
                        case 4:
                            sendQuitTrade();
                            break;
                        default:
                            break;
                    }
                    return;
                case 7:
                    ((BaseScreen) game.mainScreen).screenCode = -76;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Packet 6802 with game.selectedSlot leaves the trade; a write failure is ignored.
     */
    private void sendQuitTrade() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(6802);
            out.writeInt(game.selectedSlot);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.mainScreen.showLoading(true);
    }

    /**
     * Draws an equipment panel from ids and its parallel arrays, indexed by equipment slot through
     * slotOrder. own selects the player's portrait, marks and tooltips rather than another
     * character's figure and tips. On small screens the panel shifts so the focused cell stays
     * visible: down for cell 7, right for cells 2, 4 and 6.
     */
    public final void drawEquipment(int[] ids, byte[] flags, byte[] sellTypes, byte[] categories, boolean own) {
        int x = 0;
        int y = 0;
        if (MainGameCanvas.screenSizeClass == 0) {
            if (focusIndex == 7) {
                y = MainGameCanvas.screenHeight - 190;
            } else if (focusIndex == 2 || focusIndex == 4 || focusIndex == 6) {
                x = MainGameCanvas.screenWidth - 176;
            }
        }
        int y2 = y + 13;
        int x2 = x + 23;
        if (game.startScreen.mapPanel == null) {
            game.startScreen.mapPanel = new MapPanel(game);
        }
        game.drawFramedBox((byte) 15, x, y, 176, 203, true);
        // The title and tab arrow appear only on the player's own panel outside repair picking.
        if (own && stage == 0) {
            game.graphics.setColor(MainGameCanvas.colorPalette[2][0]);
            game.graphics.drawString(equipTab ? "\u65f6\u88c5\u680f" : "\u88c5\u5907\u680f", 68, 3, 0);
            game.drawArrowIcon((equipTab ? 4 : 166) - (GameScreen.frameCounter / 3 % 2 == 0 ? -2 : 0), 96, equipTab ? 3 : 1);
        }
        for (byte i = 0; i < slotLayout.length - (equipTab ? 2 : 0); i++) {
            game.startScreen.mapPanel.drawRect(x2 + slotLayout[i][0], y2 + slotLayout[i][1], 19, 1579806);
        }
        // blink alternates 0 and 1 every three frames, shrinking the cursor box by one pixel on
        // each side.
        byte blink = (byte) (GameScreen.frameCounter / 3 % 2);
        game.graphics.setColor(16776960);
        game.graphics.drawRect(x2 + slotLayout[focusIndex][0] + blink, y2 + slotLayout[focusIndex][1] + blink, 20 - blink * 2, 20 - blink * 2);
        if (own) {
            game.mainScreen.drawPortrait(x2 + 58, y2 + 46);
        } else {
            game.startScreen.panel.drawFigure(x2 + 58, y2 + 46);
        }
        if (equipTab) {
            for (int i = 0; i < Math.min(7, ids.length); i++) {
                // A fashion slot the player has hidden gets a red backing square.
                if (own && ((Sprite) game.playerData).fashionHidden[slotOrder[i]]) {
                    game.graphics.setColor(16711680);
                    game.graphics.fillRect(x2 + slotLayout[i][0] + 2, y2 + slotLayout[i][1] + 2, 15, 15);
                }
                if (ids[slotOrder[i]] >= 0) {
                    game.mainScreen.drawItem(x2 + slotLayout[i][0] + 2, y2 + slotLayout[i][1] + 2, ids[slotOrder[i]], flags[slotOrder[i]], (byte) 0, (byte) 0);
                    if (own) {
                        if (ids[slotOrder[focusIndex]] >= 0) {
                            // The tooltip sits below the cell when the focus is on the top cell
                            // (index 0) and above the cell otherwise.
                            drawItemTip(ids[slotOrder[focusIndex]], focusIndex == 0 ? y2 + slotLayout[focusIndex][1] + 19 : y2 + slotLayout[focusIndex][1] - 18);
                        }
                    } else if (ids[slotOrder[focusIndex]] >= 0) {
                        game.startScreen.friendView.drawEquipTip(slotOrder[focusIndex], focusIndex == 0 ? y2 + slotLayout[focusIndex][1] + 19 : y2 + slotLayout[focusIndex][1] - 18, true);
                    }
                } else {
                    // An empty cell shows a placeholder frame chosen from the cell index, 15
                    // pixels per frame, with an overlay icon on top; cell 1 passes 2 as the last
                    // drawSprite argument.
                    int icon = i;
                    switch (i) {
                        case 0:
                            icon = 3;
                            break;
                        case 1:
                            icon = 2;
                            break;
                        case 2:
                            icon = 2;
                            break;
                        case 3:
                            icon = 4;
                            break;
                        case 4:
                            icon = 1;
                            break;
                        case 5:
                            icon = 0;
                            break;
                        case 6:
                            icon = 5;
                            break;
                        case 7:
                        case 8:
                            icon = 6;
                            break;
                        default:
                            break;
                    }
                    game.drawSprite(x2 + slotLayout[i][0] + 2, y2 + slotLayout[i][1] + 2, 15, 15, icon * 15, 0, game.iconImages[4], i == 1 ? 2 : 0);
                    game.drawSprite(x2 + slotLayout[i][0] + 3, y2 + slotLayout[i][1] + 3, 12, 12, 108, 0, game.iconImages[8], 0);
                }
            }
        } else {
            for (int i = 0; i < ids.length; i++) {
                // Blink a marker on the slot when the bag holds a flagged item for it.
                if (stage == 0 && gridItemIds != null) {
                    for (int j = 0; j < gridItemIds.length; j++) {
                        // Only bag equipment of this slot's category counts; its flag byte comes
                        // from the bag snapshot by id, and the first flagged item ends the search
                        // for this slot.
                        if (gridItemIds[j] != -1 && GameScreen.typeOf(gridItemIds[j]) == 0 && itemCategoryOf(gridItemIds[j]) == slotOrder[i]) {
                            int candidate = gridItemIds[j];
                            boolean flagged = false;
                            if (candidate >= 0) {
                                for (byte k = 0; k < slotItemIds.length; k++) {
                                    if (slotItemIds[k] == candidate) {
                                        flagged = itemLocked[k] == 1;
                                        break;
                                    }
                                }
                            }
                            if (flagged) {
                                if (GameScreen.frameCounter % 10 < 5) {
                                    game.graphics.setColor(65280);
                                    game.graphics.fillArc(x2 + slotLayout[i][0] + 2 + 20, y2 + slotLayout[i][1] + 2 + 7, 5, 5, 0, 360);
                                }
                                break;
                            }
                        }
                    }
                }
                if (ids[slotOrder[i]] >= 0) {
                    game.mainScreen.drawItem(x2 + slotLayout[i][0] + 2, y2 + slotLayout[i][1] + 2, ids[slotOrder[i]], flags[slotOrder[i]], sellTypes[slotOrder[i]], categories[slotOrder[i]]);
                    if (own) {
                        // A nonzero equipMarks entry adds a small marker at the cell's lower
                        // right.
                        if (((Sprite) game.playerData).equipMarks[slotOrder[i]] != 0) {
                            game.drawSprite(x2 + slotLayout[i][0] + 2 + 12, y2 + slotLayout[i][1] + 2 + 10, 5, 7, 95, 0, game.iconImages[5], 0);
                        }
                        if (ids[slotOrder[focusIndex]] >= 0) {
                            drawItemTip(ids[slotOrder[focusIndex]], focusIndex == 0 ? y2 + slotLayout[focusIndex][1] + 19 : y2 + slotLayout[focusIndex][1] - 18);
                        }
                    } else if (ids[slotOrder[focusIndex]] >= 0) {
                        game.startScreen.friendView.drawEquipTip(slotOrder[focusIndex], focusIndex == 0 ? y2 + slotLayout[focusIndex][1] + 19 : y2 + slotLayout[focusIndex][1] - 18, false);
                    }
                } else {
                    int icon = i;
                    switch (i) {
                        case 0:
                            icon = 3;
                            break;
                        case 1:
                            icon = 2;
                            break;
                        case 2:
                            icon = 2;
                            break;
                        case 3:
                            icon = 4;
                            break;
                        case 4:
                            icon = 1;
                            break;
                        case 5:
                            icon = 0;
                            break;
                        case 6:
                            icon = 5;
                            break;
                        case 7:
                        case 8:
                            icon = 6;
                            break;
                        default:
                            break;
                    }
                    game.drawSprite(x2 + slotLayout[i][0] + 2, y2 + slotLayout[i][1] + 2, 15, 15, icon * 15, 0, game.iconImages[4], i == 1 ? 2 : 0);
                    game.drawSprite(x2 + slotLayout[i][0] + 3, y2 + slotLayout[i][1] + 3, 12, 12, 108, 0, game.iconImages[8], 0);
                }
            }
        }
        // Another character's panel shows page arrows and the TAB_LABELS toggle; the player's own
        // labels depend on stage.
        if (!own) {
            game.drawArrowIcon(3 + GameScreen.frameCounter / 3 % 2, 110, 3);
            if (!equipTab) {
                game.drawArrowIcon(163 + GameScreen.frameCounter / 3 % 2, 110, 1);
            }
            game.drawActionLabels("\u8fd4\u56de", TAB_LABELS[tabIndex]);
            return;
        }
        if (canTrade) {
            if (stage == 0) {
                // In stage 0 the right label offers the equipment or fashion action for a filled
                // cell and the match option for an empty one.
                game.drawActionLabels("\u8fd4\u56de", ids[slotOrder[focusIndex]] != -1 ? (equipTab ? "\u5378\u4e0b" : "\u64cd\u4f5c") : "\u5339\u914d");
                return;
            }
            if (stage == 1) {
                game.drawArrowIcon(160 + GameScreen.frameCounter / 3 % 2, 90, 1);
                game.drawActionLabels("\u8fd4\u56de", game.playerData.equipIds[slotOrder[focusIndex]] != -1 ? "\u4fee\u7406" : "");
            }
        }
    }

    /**
     * Draws the shared grid for the bag, the shop sell list, stalls, the warehouse and trade
     * picks: items, counts, picked highlights, cursor, tooltips, balances and action labels, all
     * chosen by mode and the current screen code.
     */
    public final void drawBag(boolean own) {
        // The item menu screen 33 and the filtered list always show name-only tooltips.
        if (((BaseScreen) game.mainScreen).screenCode == 33 || filterSlot != -1) {
            tabIndex = 0;
        }
        int x = 2;
        int y = 34;
        // Small screens scroll the grid 30 pixels for every three rows or columns of cursor
        // travel: cursor row 5 gives 5 / 3 = 1, so y becomes 4.
        if (MainGameCanvas.screenSizeClass == 0) {
            y = 34 - game.startScreen.mapPanel.selRow / 3 * 30;
            x = 2 - game.startScreen.mapPanel.selCol / 3 * 30;
        }
        drawGrid(x, y, false);
        matchCount = 0;
        // The loop returns at once if the grid was cleared, so only the frame is drawn until new
        // data arrives.
        for (byte i = 0; i < maxSlots; i++) {
            if (gridItemIds == null) {
                return;
            }
            if (gridItemIds[i] >= 0) {
                // With a filter set, matching equipment is drawn here; in mode 2 the switch below
                // draws nothing more, so only matches appear.
                if (filterSlot != -1 && GameScreen.typeOf(gridItemIds[i]) == 0 && itemCategoryOf(gridItemIds[i]) == filterSlot) {
                    matchCount++;
                    if (matchCount > 0) {
                        game.mainScreen.drawItem(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
                    }
                }
                switch (mode) {
                    case 0: {
                        game.mainScreen.drawItem(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
                        game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) slotLevels[i], 2), 40);
                        byte shortcut;
                        // A shortcut marker shows when the item is bound to a shortcut on the
                        // current page of eight: binding 11 belongs to the page that starts at 8
                        // (11 / 8 << 3) and uses digit frame 11 % 8 + 1 = 4.
                        if ((shortcut = game.playerData.findShortcut(gridItemIds[i], (byte) 1)) >= 0 && game.skillPage == shortcut / 8 << 3) {
                            game.drawSprite(x + 17 * (i % 10), y + 17 * (i / 10), 5, 7, (shortcut % 8 + 1) * 5, 0, game.iconImages[5], 0);
                        }
                        game.playerData.drawItemMark(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i]);
                        break;
                    }
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                        if (mode == 1) {
                            game.drawSprite(12, 23, 12, 12, 192, 0, game.iconImages[8], 0);
                            game.drawNumber(24, 27, (long) game.playerData.gold, 20);
                        }
                        // In the pick modes a picked cell is highlighted (except on screen 9), and
                        // the action labels are set while any cell is picked.
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0 && ((BaseScreen) game.mainScreen).screenCode != 9) {
                            game.graphics.setColor(MainGameCanvas.colorPalette[4][0]);
                            game.graphics.fillRect(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, 14, 14);
                            if (mode == 6) {
                                if (((BaseScreen) game.mainScreen).screenCode != 99) {
                                    game.drawActionLabels("\u8fd4\u56de", "\u786e\u5b9a");
                                }
                            } else if (mode == 7) {
                                game.drawActionLabels("\u8fd4\u56de", "\u786e\u5b9a");
                            } else {
                                game.drawActionLabels("\u8fd4\u56de", "\u6446\u644a");
                            }
                        }
                        game.mainScreen.drawItem(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
                        // A picked cell shows its picked count; an unpicked one shows its stock
                        // from prevLevels only on screens 46, 51, 10 or 12, or in mode 3.
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                            game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) slotLevels[i], 2), 40);
                            break;
                        }
                        if (((BaseScreen) game.mainScreen).screenCode != 46 && ((BaseScreen) game.mainScreen).screenCode != 51 && ((BaseScreen) game.mainScreen).screenCode != 10
                                && ((BaseScreen) game.mainScreen).screenCode != 12 && mode != 3) {
                            break;
                        }
                        game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) prevLevels[i], 2), 40);
                        break;
                    case 4:
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                            game.graphics.setColor(MainGameCanvas.colorPalette[4][0]);
                            game.graphics.fillRect(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, 14, 14);
                        }
                        game.mainScreen.drawItem(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
                        // On a stall that is not the player's own while replyPending is set, only
                        // picked counts show; otherwise the stock count shows.
                        if (!game.startScreen.actionDispatcher.ownStall && game.startScreen.actionDispatcher.replyPending) {
                            if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                                game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) slotLevels[i], 2), 40);
                            }
                        } else {
                            game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) prevLevels[i], 2), 40);
                        }
                        // Once something is picked the labels switch to the dialog form, except on
                        // screen 46.
                        if (((BaseScreen) game.mainScreen).screenCode != 46) {
                            if (selectedCount > 0) {
                                game.drawDialogText("\u8fd4\u56de", "\u64cd\u4f5c");
                                break;
                            }
                            game.drawActionLabels("\u8fd4\u56de", TAB_LABELS[tabIndex]);
                        }
                        break;
                    case 8:
                    case 9:
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                            game.graphics.setColor(MainGameCanvas.colorPalette[4][0]);
                            game.graphics.fillRect(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, 14, 14);
                        }
                        game.mainScreen.drawItem(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                            game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) slotLevels[i], 2), 40);
                            break;
                        }
                        game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) prevLevels[i], 2), 40);
                        break;
                    default:
                        break;
                }
            }
        }
        // A cursor index outside the grid falls back to cell 0.
        int sel;
        if ((sel = game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10) < 0 || sel > gridItemIds.length - 1) {
            sel = 0;
        }
        int selId = gridItemIds[sel];
        // The tooltip shows for a filled cell outside mode 2, or for matching equipment under a
        // filter, but not in mode 4 with tabIndex 0, where the price tooltip is used instead.
        if ((mode != 2 && selId >= 0 || GameScreen.typeOf(selId) == 0 && itemCategoryOf(selId) == filterSlot) && (mode != 4 || tabIndex != 0)) {
            drawItemTip(selId, game.startScreen.mapPanel.selRow == -1 ? y + 17 + 2 : y + 17 * (game.startScreen.mapPanel.selRow - 1) + 2);
        }
        // Because && binds tighter than ||, screen 6 always gets the price tooltip and screen 10
        // only with tabIndex 0.
        if (((BaseScreen) game.mainScreen).screenCode == 6 || ((BaseScreen) game.mainScreen).screenCode == 10 && tabIndex == 0) {
            drawPriceTip(sel, game.startScreen.mapPanel.selRow == -1 ? y + 17 + 2 : y + 17 * (game.startScreen.mapPanel.selRow - 1) + 2);
        }
        // In mode 2 the cursor appears only when something matched; elsewhere it appears while it
        // is inside the 10 by 10 grid.
        if (mode == 2 && matchCount != 0 || mode != 2 && game.startScreen.mapPanel.selCol >= 0 && game.startScreen.mapPanel.selRow >= 0
                && game.startScreen.mapPanel.selCol < 10 && game.startScreen.mapPanel.selRow < 10) {
            game.graphics.setColor(MainGameCanvas.colorPalette[4][0]);
            // A pending move draws the cursor in the first palette colour in modes 0, 8 and 9.
            if ((mode == 0 || mode == 9 || mode == 8) && awaitingSwap) {
                game.graphics.setColor(MainGameCanvas.colorPalette[0][0]);
            }
            game.graphics.drawRect(x + game.startScreen.mapPanel.selCol * 17 + GameScreen.frameCounter / 3 % 2, y + game.startScreen.mapPanel.selRow * 17 + GameScreen.frameCounter / 3 % 2, 17 - 2 * (GameScreen.frameCounter / 3 % 2), 17 - 2 * (GameScreen.frameCounter / 3 % 2));
        }
        // The cursor cell's sellPrices appears in the header in modes 3, 6 and 7, except mode 3
        // under menu type 120.
        if (selId != -1 && mode != 0 && mode != 2 && mode != 9 && mode != 8 && mode != 1 && mode != 4
                && (mode != 3 || game.startScreen.dialogPanel.menuType != 120)) {
            game.drawSprite(15, 23, 22, 11, 0, 0, game.iconImages[18], 0);
            game.drawNumber(38, 27, (long) sellPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], 20);
        }
        // Mode 4 shows the gold left after gold-paid picks: goldCoins minus count × buyPrices for
        // each selected cell, so 2 picks at 50 show 100 less.
        if (mode == 4) {
            game.drawSprite(12, 23, 12, 12, 192, 0, game.iconImages[8], 0);
            int spent = 0;
            for (byte i = 0; i < gridItemIds.length; i++) {
                if (gridItemIds[i] >= 0 && Sprite.decodeValue((int) slotLevels[i], 2) > 0 && selected[i]) {
                    spent = (int) (spent + (long) Sprite.decodeValue((int) slotLevels[i], 2) * buyPrices[i]);
                }
            }
            game.drawNumber(24, 27, (long) (goldCoins - spent), 20);
        }
        game.drawSprite(113, 23, 12, 12, 12, 0, game.iconImages[8], 0);
        // The other figure starts from the player's getValue(0); mode 4 subtracts coin-paid picks
        // and mode 6 adds what the shop pays for the picks (multiplier -1), so 3 items at 20 add
        // 60.
        long money = game.playerData.getValue((byte) 0);
        if (mode == 4 || mode == 6) {
            for (byte i = 0; i < capacity; i++) {
                if (Sprite.decodeValue((int) slotLevels[i], 2) > 0 && (mode != 4 || !selected[i])) {
                    money -= (long) (Sprite.decodeValue(slotLevels[i], 2) * sellPrices[i] * (mode == 4 ? 1 : -1));
                }
            }
        }
        game.drawNumber(126, 27, money, 20);
        if (mode == 3) {
            if (((BaseScreen) game.mainScreen).screenCode == -74) {
                game.drawActionLabels(game.startScreen.dialogPanel.labels[1], selectedCount > 0 ? game.startScreen.dialogPanel.labels[2] : "");
                return;
            }
            game.drawActionLabels("\u8fd4\u56de", selectedCount > 0 ? "\u786e\u5b9a" : "");
            return;
        }
        // In mode 2 with no match a message replaces the grid labels and hintLines is dropped.
        if (mode == 2 && matchCount == 0) {
            hintLines = null;
            game.showText("\u6ca1\u6709\u5339\u914d\u7684\u88c5\u5907", -1, true);
            game.drawActionLabels("\u8fd4\u56de", "");
            return;
        }
        // Only the bag screens 30 and 33 set the remaining labels.
        if (((BaseScreen) game.mainScreen).screenCode != 30 && ((BaseScreen) game.mainScreen).screenCode != 33) {
            return;
        }
        if (awaitingSwap) {
            game.drawActionLabels("\u53d6\u6d88", "");
            return;
        }
        // During bag repair, equipment under the cursor gets the repair label and a left arrow
        // back to the equipment screen.
        if (stage == 2 && 0 == GameScreen.typeOf(gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10])) {
            game.drawArrowIcon(2 + GameScreen.frameCounter / 3 % 2, 105, 3);
            game.drawActionLabels("\u8fd4\u56de", "\u4fee\u7406");
            return;
        }
        game.drawActionLabels("\u8fd4\u56de", ((BaseScreen) game.mainScreen).screenCode == 30 ? TAB_LABELS[tabIndex] : "");
    }

    /**
     * Puts text lines on the list screen 114 from its first page and remembers code as the screen
     * to return to.
     */
    private void openList(String[] strings, byte code) {
        game.startScreen.mapPanel.listItems = strings;
        pendingAction = code;
        ((BaseScreen) game.mainScreen).screenCode = 114;
        game.startScreen.mapPanel.pageOffset = 0;
    }

    /**
     * Moves the grid cursor by key direction (1 up, 2 down, 3 left, 4 right) with wrapping,
     * keeping it below limit cells; shop screen 71 allows all 100 cells, other screens stop at
     * capacity.
     */
    public final void moveGridCursor(int dir) {
        byte limit = ((BaseScreen) game.mainScreen).screenCode == 71 ? (byte) 100 : capacity;
        byte oldCol = game.startScreen.mapPanel.selCol;
        byte oldRow = game.startScreen.mapPanel.selRow;
        switch (dir) {
            case 1:
                game.startScreen.mapPanel.selRow--;
                // Going up from the top row lands on the last row that reaches this column: with
                // limit 45 and column 7, row 4 would be cell 47, so row 3 is used.
                if (game.startScreen.mapPanel.selRow < 0) {
                    game.startScreen.mapPanel.selRow = (byte) (limit / 10);
                    if (game.startScreen.mapPanel.selCol >= limit % 10) {
                        game.startScreen.mapPanel.selRow--;
                    }
                }
                break;
            case 2:
                game.startScreen.mapPanel.selRow++;
                if (game.startScreen.mapPanel.selRow * 10 + game.startScreen.mapPanel.selCol >= limit) {
                    game.startScreen.mapPanel.selRow = 0;
                }
                break;
            case 3:
                game.startScreen.mapPanel.selCol--;
                // Going left from column 0 lands on column 9, or on the last cell of a short last
                // row: with limit 45 on row 4 that is column 4.
                if (game.startScreen.mapPanel.selCol < 0) {
                    game.startScreen.mapPanel.selCol = 9;
                    if (game.startScreen.mapPanel.selRow * 10 + game.startScreen.mapPanel.selCol >= limit) {
                        game.startScreen.mapPanel.selCol = (byte) (limit % 10 - 1);
                    }
                }
                break;
            case 4:
                game.startScreen.mapPanel.selCol++;
                if (game.startScreen.mapPanel.selRow * 10 + game.startScreen.mapPanel.selCol >= limit) {
                    game.startScreen.mapPanel.selCol = 0;
                    break;
                }
                if (game.startScreen.mapPanel.selCol > 9) {
                    game.startScreen.mapPanel.selCol = 0;
                }
                break;
            default:
                break;
        }
        // Any position still past the limit is undone, and the final index is saved for restoring
        // after a reload.
        if (game.startScreen.mapPanel.selRow * 10 + game.startScreen.mapPanel.selCol >= limit) {
            game.startScreen.mapPanel.selCol = oldCol;
            game.startScreen.mapPanel.selRow = oldRow;
        }
        savedIndex = game.startScreen.mapPanel.selRow * 10 + game.startScreen.mapPanel.selCol;
    }

    /**
     * Cost of the other picks paid in the same currency (gold when gold is true), leaving out the
     * cursor cell so a re-entered count replaces its own cost rather than adding to it. Two other
     * coin picks of 3 × 10 and 1 × 50 give 80.
     */
    private long otherCost(boolean gold) {
        long total = 0L;
        for (byte i = 0; i < gridItemIds.length; i++) {
            if (gridItemIds[i] >= 0 && Sprite.decodeValue((int) slotLevels[i], 2) > 0 && i != game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10 && selected[i] == gold) {
                total += (long) Sprite.decodeValue(slotLevels[i], 2) * (gold ? buyPrices[i] : sellPrices[i]);
            }
        }
        return total;
    }

    /**
     * Sum of count × sellPrices over the picked cells, accumulated as a long.
     */
    public final long totalSellValue() {
        long total = 0L;
        for (byte i = 0; i < gridItemIds.length; i++) {
            if (gridItemIds[i] >= 0 && Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                total += (long) Sprite.decodeValue(slotLevels[i], 2) * sellPrices[i];
            }
        }
        return total;
    }

    /**
     * Drops the grid and the id, name, description, type and flag catalogue arrays when a grid
     * screen closes. The bag snapshot stays, so bagCountOf and itemCategoryOf keep working; the
     * grid must be filled again before any draw or key handler reads gridItemIds.
     */
    public final void clearItems() {
        gridItemIds = null;
        slotLevels = null;
        prevLevels = null;
        slotQuality = null;
        slotValues = null;
        slotGroups = null;
        sellPrices = null;
        buyPrices = null;
        selected = null;
        itemIds = null;
        itemNames = null;
        itemDescs = null;
        itemTypes = null;
        itemFlags = null;
        game.mainScreen.optionLabels = null;
    }

    /**
     * Requests the bag for a trade pick with packet 2007 and a 0 byte; savedIndex -1 leaves the
     * cursor at the top when the reply arrives.
     */
    final void requestTradeBag(int i) {
        savedIndex = -1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(2007);
            out.writeByte(0);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Requests the bag with packet 2014 and the given code byte; the reply goes through readBag
     * under the current mode.
     */
    final void requestBag(byte code) {
        savedIndex = -1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(2014);
            out.writeByte(code);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads a bag reply. Result 0 carries the whole bag, worn equipment, fashion and the player's
     * getValue(0) balance; result 1 carries a message. Afterwards the current mode decides how the
     * grid is prepared and which screen opens.
     */
    private void readBag(int result, DataInputStream stream) {
        try {
            switch (result) {
                case 0: {
                    tabIndex = 0;
                    hintLines = null;
                    filterSlot = -1;
                    awaitingSwap = false;
                    filledCount = 0;
                    // Each bag entry: int id, byte amount, name, description, then category, type,
                    // flag, sell type, slot category, level, tier and flag bytes in that order.
                    byte count = stream.readByte();
                    slotItemIds = new int[count];
                    slotAmounts = new short[count];
                    itemSlotTypes = new byte[count];
                    itemLevel = new byte[count];
                    itemTier = new byte[count];
                    itemLocked = new byte[count];
                    int[] ids = new int[count];
                    byte[] amounts = new byte[count];
                    String[] names = new String[count];
                    String[] descs = new String[count];
                    byte[] types = new byte[count];
                    byte[] flags = new byte[count];
                    byte[] sellTypes = new byte[count];
                    byte[] categories = new byte[count];
                    for (byte i = 0; i < count; i++) {
                        ids[i] = stream.readInt();
                        amounts[i] = stream.readByte();
                        names[i] = stream.readUTF();
                        descs[i] = stream.readUTF();
                        categories[i] = stream.readByte();
                        types[i] = stream.readByte();
                        flags[i] = stream.readByte();
                        sellTypes[i] = stream.readByte();
                        itemSlotTypes[i] = stream.readByte();
                        itemLevel[i] = stream.readByte();
                        itemTier[i] = stream.readByte();
                        itemLocked[i] = stream.readByte();
                    }
                    for (byte i = 0; i < count; i++) {
                        slotItemIds[i] = ids[i];
                        // Amounts are stored encoded; filledCount counts entries with an id and a
                        // positive amount.
                        slotAmounts[i] = (short) Sprite.encodeValue(amounts[i], 2);
                        if (slotItemIds[i] >= 0 && Sprite.decodeValue((int) slotAmounts[i], 2) > 0) {
                            filledCount++;
                        }
                    }
                    initSlots(count, slotItemIds, slotAmounts);
                    String[] wornNames = new String[9];
                    String[] wornDescs = new String[9];
                    byte[] wornTypes = new byte[9];
                    byte[] wornFlags = new byte[9];
                    byte[] wornSellTypes = new byte[9];
                    byte[] wornCategories = new byte[9];
                    // One record per equipment slot; the local arrays hold nine, so equipIds may
                    // be no longer. Durability, marks, sell types, flags and categories go
                    // straight into the player data.
                    for (byte i = 0; i < game.playerData.equipIds.length; i++) {
                        game.playerData.equipIds[i] = stream.readInt();
                        wornNames[i] = stream.readUTF();
                        wornDescs[i] = stream.readUTF();
                        wornCategories[i] = stream.readByte();
                        wornTypes[i] = stream.readByte();
                        wornFlags[i] = stream.readByte();
                        wornSellTypes[i] = stream.readByte();
                        game.playerData.equipDurability[i] = stream.readByte();
                        ((Sprite) game.playerData).equipMarks[i] = stream.readByte();
                        game.playerData.equipSellTypes[i] = wornSellTypes[i];
                        ((Sprite) game.playerData).equipFlags[i] = wornFlags[i];
                        game.playerData.equipCategories[i] = wornCategories[i];
                    }
                    // Nine stat shorts, nine level bytes and nine gem bytes follow, in that order.
                    int[] equipStats = new int[9];
                    for (byte i = 0; i < equipStats.length; i++) {
                        equipStats[i] = stream.readShort();
                    }
                    game.playerData.setEquipStats(equipStats);
                    byte[] equipLevels = new byte[9];
                    for (byte i = 0; i < equipLevels.length; i++) {
                        equipLevels[i] = stream.readByte();
                    }
                    game.playerData.setEquipLevels(equipLevels);
                    byte[] equipGems = new byte[9];
                    for (byte i = 0; i < equipGems.length; i++) {
                        equipGems[i] = stream.readByte();
                    }
                    game.playerData.setEquipGems(equipGems);
                    String[] fashionNames = new String[7];
                    String[] fashionDescs = new String[7];
                    byte[] fashionTypes = new byte[7];
                    byte[] fashionFlags = new byte[7];
                    byte[] fashionSellTypes = new byte[7];
                    byte[] fashionCategories = new byte[7];
                    // One record per fashion slot, up to seven, without the durability and mark
                    // bytes.
                    for (byte i = 0; i < game.playerData.fashionIds.length; i++) {
                        game.playerData.fashionIds[i] = stream.readInt();
                        fashionNames[i] = stream.readUTF();
                        fashionDescs[i] = stream.readUTF();
                        fashionCategories[i] = stream.readByte();
                        fashionTypes[i] = stream.readByte();
                        fashionFlags[i] = stream.readByte();
                        fashionSellTypes[i] = stream.readByte();
                        ((Sprite) game.playerData).fashionFlags[i] = fashionFlags[i];
                    }
                    // Worn items that are not in the bag still need their names and descriptions.
                    int[] extraFashionIds = new int[7];
                    String[] extraFashionNames = new String[7];
                    String[] extraFashionDescs = new String[7];
                    byte[] extraFashionTypes = new byte[7];
                    byte[] extraFashionFlags = new byte[7];
                    byte[] extraFashionSellTypes = new byte[7];
                    byte[] extraFashionCategories = new byte[7];
                    byte fashionCount = 0;
                    // Worn fashion that is not in the bag is collected so its name and text can
                    // still be found by id.
                    for (byte i = 0; i < game.playerData.fashionIds.length; i++) {
                        if (game.playerData.fashionIds[i] >= 0 && -1 == indexOfItem(game.playerData.fashionIds[i])) {
                            extraFashionIds[fashionCount] = game.playerData.fashionIds[i];
                            extraFashionNames[fashionCount] = fashionNames[i];
                            extraFashionDescs[fashionCount] = fashionDescs[i];
                            extraFashionTypes[fashionCount] = fashionTypes[i];
                            extraFashionFlags[fashionCount] = fashionFlags[i];
                            extraFashionSellTypes[fashionCount] = fashionSellTypes[i];
                            extraFashionCategories[fashionCount] = fashionCategories[i];
                            fashionCount++;
                        }
                    }
                    // readExtra consumes its own part of the stream, then the player's getValue(0)
                    // balance follows as an int, so both must stay in this position.
                    game.playerData.readExtra(stream);
                    game.playerData.setValue((byte) 0, stream.readInt());
                    int[] extraWornIds = new int[9];
                    String[] extraWornNames = new String[9];
                    String[] extraWornDescs = new String[9];
                    byte[] extraWornTypes = new byte[9];
                    byte[] extraWornFlags = new byte[9];
                    byte[] extraWornSellTypes = new byte[9];
                    byte[] extraWornCategories = new byte[9];
                    byte wornCount = 0;
                    for (byte i = 0; i < game.playerData.equipIds.length; i++) {
                        if (game.playerData.equipIds[i] >= 0 && -1 == indexOfItem(game.playerData.equipIds[i])) {
                            extraWornIds[wornCount] = game.playerData.equipIds[i];
                            extraWornNames[wornCount] = wornNames[i];
                            extraWornDescs[wornCount] = wornDescs[i];
                            extraWornTypes[wornCount] = wornTypes[i];
                            extraWornFlags[wornCount] = wornFlags[i];
                            extraWornSellTypes[wornCount] = wornSellTypes[i];
                            extraWornCategories[wornCount] = wornCategories[i];
                            wornCount++;
                        }
                    }
                    // The catalogue is the bag followed by worn equipment and fashion not in it:
                    // 30 bag entries, 2 extra worn and 1 extra fashion give 33, and setItemInfo
                    // then drops bag cells with negative ids.
                    int[] allIds = new int[count + wornCount + fashionCount];
                    String[] allNames = new String[count + wornCount + fashionCount];
                    String[] allDescs = new String[count + wornCount + fashionCount];
                    byte[] allTypes = new byte[count + wornCount + fashionCount];
                    byte[] allFlags = new byte[count + wornCount + fashionCount];
                    byte[] allSellTypes = new byte[count + wornCount + fashionCount];
                    byte[] allCategories = new byte[count + wornCount + fashionCount];
                    System.arraycopy(slotItemIds, 0, allIds, 0, count);
                    System.arraycopy(extraWornIds, 0, allIds, count, wornCount);
                    System.arraycopy(extraFashionIds, 0, allIds, count + wornCount, fashionCount);
                    System.arraycopy(names, 0, allNames, 0, count);
                    System.arraycopy(extraWornNames, 0, allNames, count, wornCount);
                    System.arraycopy(extraFashionNames, 0, allNames, count + wornCount, fashionCount);
                    System.arraycopy(descs, 0, allDescs, 0, count);
                    System.arraycopy(extraWornDescs, 0, allDescs, count, wornCount);
                    System.arraycopy(extraFashionDescs, 0, allDescs, count + wornCount, fashionCount);
                    System.arraycopy(types, 0, allTypes, 0, count);
                    System.arraycopy(extraWornTypes, 0, allTypes, count, wornCount);
                    System.arraycopy(extraFashionTypes, 0, allTypes, count + wornCount, fashionCount);
                    System.arraycopy(flags, 0, allFlags, 0, count);
                    System.arraycopy(extraWornFlags, 0, allFlags, count, wornCount);
                    System.arraycopy(extraFashionFlags, 0, allFlags, count + wornCount, fashionCount);
                    System.arraycopy(sellTypes, 0, allSellTypes, 0, count);
                    System.arraycopy(extraWornSellTypes, 0, allSellTypes, count, wornCount);
                    System.arraycopy(extraFashionSellTypes, 0, allSellTypes, count + wornCount, fashionCount);
                    System.arraycopy(categories, 0, allCategories, 0, count);
                    System.arraycopy(extraWornCategories, 0, allCategories, count, wornCount);
                    System.arraycopy(extraFashionCategories, 0, allCategories, count + wornCount, fashionCount);
                    setItemInfo(allIds, allNames, allDescs, allTypes, allFlags, allSellTypes, allCategories);
                    break;
                }
                case 1:
                    game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                    break;
                default:
                    break;
            }
            // This mode switch also runs after a message reply, preparing the grid from what it
            // already holds.
            switch (mode) {
                case 0:
                    // Restores the cursor saved before the request; index 0 is already the
                    // default.
                    if (savedIndex > 0) {
                        game.startScreen.mapPanel.selRow = (byte) (savedIndex / 10);
                        game.startScreen.mapPanel.selCol = (byte) (savedIndex % 10);
                    }
                    ((BaseScreen) game.mainScreen).screenCode = 30;
                    break;
                case 1:
                case 7:
                    // Stock moves to prevLevels and picks reset; in mode 7, items already in this
                    // client's trade offer are picked again with their offered counts.
                    for (byte i = 0; i < slotCount; i++) {
                        prevLevels[i] = slotLevels[i];
                        slotLevels[i] = (short) Sprite.encodeValue(0, 2);
                        if (mode == 7) {
                            for (byte j = 0; j < offerSize; j++) {
                                if (gridItemIds[i] == bagIds[j] && Sprite.decodeValue((int) bagLevels[j], 2) > 0) {
                                    slotLevels[i] = bagLevels[j];
                                }
                            }
                        }
                    }
                    tryStartSell();
                    break;
                case 2:
                    equipTab = pendingFlag;
                    pendingFlag = false;
                    ((BaseScreen) game.mainScreen).screenCode = 14;
                    break;
                // Mode 3 clears picks and the filter and opens screen -74.
                case 3:
                    for (byte i = 0; i < slotCount; i++) {
                        prevLevels[i] = slotLevels[i];
                        slotLevels[i] = (short) Sprite.encodeValue(0, 2);
                    }
                    filterSlot = -1;
                    hintLines = null;
                    ((BaseScreen) game.mainScreen).screenCode = -74;
                    return;
                case 6:
                    for (byte i = 0; i < slotCount; i++) {
                        prevLevels[i] = slotLevels[i];
                        slotLevels[i] = (short) Sprite.encodeValue(0, 2);
                    }
                    // The sell list reply appends one int shop price per cell after the bag data,
                    // read here after the picks are cleared.
                    for (byte i = 0; i < maxSlots; i++) {
                        sellPrices[i] = stream.readInt();
                    }
                    ((BaseScreen) game.mainScreen).screenCode = 95;
                    // The quick pick selects each cell's whole stack from prevLevels and recounts
                    // selectedCount; when nothing qualifies a message is shown over screen 95
                    // instead of opening the confirm screen 99.
                    if (quickSell) {
                        // 快售白装: every piece of plain equipment that sells is chosen, then the sale is confirmed
                        quickSell = false;
                        selectedCount = 0;
                        for (byte i = 0; i < slotCount; i++) {
                            if (GameScreen.typeOf(gridItemIds[i]) == 0 && itemType(gridItemIds[i]) == 0 && sellPrices[i] > 0) {
                                slotLevels[i] = prevLevels[i];
                                selectedCount++;
                            }
                        }
                        if (selectedCount > 0) {
                            ((BaseScreen) game.mainScreen).screenCode = 99;
                        } else {
                            game.mainScreen.showMessage("\u80cc\u5305\u91cc\u6ca1\u6709\u767d\u88c5.", (byte) 95);
                        }
                    }
                    break;
                // Warehouse views restore the cursor, clear picks and open -96 (mode 8) or -95
                // (mode 9).
                case 8:
                    if (savedIndex > 0) {
                        game.startScreen.mapPanel.selRow = (byte) (savedIndex / 10);
                        game.startScreen.mapPanel.selCol = (byte) (savedIndex % 10);
                    }
                    for (byte i = 0; i < slotCount; i++) {
                        prevLevels[i] = slotLevels[i];
                        slotLevels[i] = (short) Sprite.encodeValue(0, 2);
                    }
                    ((BaseScreen) game.mainScreen).screenCode = -96;
                    break;
                case 9:
                    if (savedIndex > 0) {
                        game.startScreen.mapPanel.selRow = (byte) (savedIndex / 10);
                        game.startScreen.mapPanel.selCol = (byte) (savedIndex % 10);
                    }
                    for (byte i = 0; i < slotCount; i++) {
                        prevLevels[i] = slotLevels[i];
                        slotLevels[i] = (short) Sprite.encodeValue(0, 2);
                    }
                    ((BaseScreen) game.mainScreen).screenCode = -95;
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the stall picker (screen 6) unless the bag has nothing to sell (reason 1) or
     * GameScreen.sceneId is not 0 (reason 2); the trade pick (mode 7) skips both checks. With
     * filledCount 3 and sceneId 2 the reason is 2 and its message is shown.
     */
    private void tryStartSell() {
        int reason;
        if ((reason = filledCount == 0 ? 1 : GameScreen.sceneId != 0 ? 2 : 0) != 0 && mode != 7) {
            switch (reason) {
                case 1:
                    game.mainScreen.noticeText = "\u80cc\u5305\u91cc\u6ca1\u6709\u80fd\u5356\u7684\u4e1c\u897f.";
                    break;
                case 2:
                    game.mainScreen.noticeText = "\u975e\u5b89\u5168\u533a\u4e0d\u80fd\u6446\u644a.";
                    break;
                default:
                    break;
            }
            game.mainScreen.showMessage(game.mainScreen.noticeText, (byte) 0);
            return;
        }
        ((BaseScreen) game.mainScreen).screenCode = 6;
    }

    /**
     * Asks for a shop with packet 6701: a byte that is 1 when the flag is true and 0 otherwise,
     * then a 1 byte.
     */
    protected final void requestShop(byte b, boolean z) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(6701);
            out.writeByte(z ? 1 : 0);
            out.writeByte(1);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.mainScreen.showLoading(true);
    }

    /**
     * Reads packet 6701: shop kind, balance, item count, then per item id, two prices, name,
     * description, type, flag, sell type, category, quality, a value short and a group byte. Cells
     * past the count are padded with id -1 up to 100, and extra data for kind 6, 1 or 2 follows.
     */
    private void readShopData(DataInputStream stream) {
        try {
            shopType = stream.readByte();
            coins = stream.readInt();
            byte count = stream.readByte();
            newItemCount = 0;
            int[] ids = new int[100];
            int[] sells = new int[100];
            int[] buys = new int[100];
            String[] names = new String[100];
            String[] descs = new String[100];
            byte[] types = new byte[100];
            byte[] flags = new byte[100];
            byte[] sellTypes = new byte[100];
            byte[] categories = new byte[100];
            byte[] qualities = new byte[100];
            short[] values = new short[100];
            short[] groups = new short[100];
            // Padding keeps every array at 100 entries so initSlots gets a full grid.
            for (byte i = 0; i < 100; i++) {
                if (i < count) {
                    ids[i] = stream.readInt();
                    sells[i] = stream.readInt();
                    buys[i] = stream.readInt();
                    names[i] = stream.readUTF();
                    descs[i] = stream.readUTF();
                    types[i] = stream.readByte();
                    flags[i] = stream.readByte();
                    sellTypes[i] = stream.readByte();
                    categories[i] = stream.readByte();
                    qualities[i] = stream.readByte();
                    values[i] = stream.readShort();
                    groups[i] = (short) stream.readByte();
                } else {
                    ids[i] = -1;
                    sells[i] = 0;
                    buys[i] = 0;
                    names[i] = null;
                    descs[i] = null;
                    types[i] = 0;
                    flags[i] = 0;
                    sellTypes[i] = 0;
                    categories[i] = 0;
                    qualities[i] = 0;
                    values[i] = 0;
                    groups[i] = 0;
                }
            }
            shopMessage = null;
            if (shopType == 6) {
                // Stock is indexed by grid cell in drawShop and handleBuyMenu, so the count sent
                // must cover every filled cell.
                stockCounts = new byte[stream.readByte()];
                for (byte i = 0; i < stockCounts.length; i++) {
                    stockCounts[i] = stream.readByte();
                }
            } else if (shopType == 1) {
                shopMessage = stream.readUTF();
                // A message of only spaces counts as none.
                if (shopMessage.trim().length() == 0) {
                    shopMessage = null;
                }
            } else if (shopType == 2) {
                // Kind 2: a set count, then per set an id byte, a bonus count and that many bonus
                // bytes.
                byte groupCount = stream.readByte();
                groupIds = new int[groupCount];
                bonusValues = new int[groupCount][];
                for (int i = 0; i < groupCount; i++) {
                    groupIds[i] = stream.readByte();
                    byte bonusCount = stream.readByte();
                    bonusValues[i] = new int[bonusCount];
                    for (int j = 0; j < bonusCount; j++) {
                        bonusValues[i][j] = stream.readByte();
                    }
                }
                // Kind 2 seeds the preview actor with a random action and the effect animation for
                // the player's sect, setting element 1 of each state array to -1 first.
                previewEquipStats = new int[7];
                previewActionIndex = (byte) MainGameCanvas.randomBetween(0, GameScreen.cycleBytes.length - 1);
                bagAuxCounts[1] = -1;
                game.actorSprites[((Sprite) game.playerData).sect].setState(Fighter.actionFrameId(GameScreen.cycleBytes[previewActionIndex], (byte) 1, game.playerData.appearance), 0, bagAuxCounts);
                effectAnimState[1] = -1;
                game.skillData.setState(22 + ((Sprite) game.playerData).sect, 0, effectAnimState);
            }
            // The grid is built with all counts zero; setItemInfo drops the -1 padding, then
            // prices and preview data are copied for the real items only.
            initSlots((byte) 100, ids, new short[ids.length]);
            setItemInfo(ids, names, descs, types, flags, sellTypes, categories);
            for (byte i = 0; i < count; i++) {
                sellPrices[i] = sells[i];
                buyPrices[i] = buys[i];
                slotQuality[i] = qualities[i];
                slotValues[i] = values[i];
                slotGroups[i] = groups[i];
            }
            // A shop message is shown over screen 71 and the start screen is marked finished with
            // mode 1.
            if (shopMessage != null) {
                game.mainScreen.showMessage(shopMessage, (byte) 71);
                game.startScreen.finished = true;
                game.startScreen.finishMode = 1;
                return;
            }
            ((BaseScreen) game.mainScreen).screenCode = 71;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws a shop grid of up to 100 cells with picked counts, stock for kind 6, the cursor cell's
     * price, the balance after picks, the mount or character preview for kinds 5 and 2, and
     * overlays for screens 82 and 102.
     */
    public final void drawShop() {
        int x = MainGameCanvas.screenSizeClass == 0 ? 2 - game.startScreen.mapPanel.selCol / 3 * 30 : 2;
        int y = (MainGameCanvas.screenSizeClass == 0 ? 14 - game.startScreen.mapPanel.selRow / 3 * 30 : 14) + 20;
        drawGrid(x, y, true);
        int selId = -1;
        // selId stays -1 when the cursor lies past slotCount, which suppresses the tooltip and the
        // price header.
        if (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10 < slotCount) {
            selId = gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10];
        }
        for (byte i = 0; i < capacity; i++) {
            if (gridItemIds[i] >= 0) {
                if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                    game.graphics.setColor(MainGameCanvas.colorPalette[4][0]);
                    game.graphics.fillRect(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, 14, 14);
                }
                game.mainScreen.drawItem(x + 17 * (i % 10) + 2, y + 17 * (i / 10) + 2, gridItemIds[i], itemFlag(gridItemIds[i]), itemSellType(gridItemIds[i]), itemCategory(gridItemIds[i]));
                if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                    game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) Sprite.decodeValue((int) slotLevels[i], 2), 40);
                } else if (shopType == 6) {
                    game.drawNumber(x + 17 * (i % 10) + 15 + 2, y + 17 * (i / 10) + 15 + 2, (long) stockCounts[i], 40);
                }
            }
        }
        drawItemTip(selId, game.startScreen.mapPanel.selRow == -1 ? y + 17 + 2 : y + 17 * (game.startScreen.mapPanel.selRow - 1) + 2);
        if (game.startScreen.mapPanel.selCol >= 0 && game.startScreen.mapPanel.selRow >= 0 && game.startScreen.mapPanel.selCol < 10 && game.startScreen.mapPanel.selRow < 10) {
            game.graphics.setColor(MainGameCanvas.colorPalette[4][0]);
            game.graphics.drawRect(x + game.startScreen.mapPanel.selCol * 17 + GameScreen.frameCounter / 3 % 2, y + game.startScreen.mapPanel.selRow * 17 + GameScreen.frameCounter / 3 % 2, 17 - 2 * (GameScreen.frameCounter / 3 % 2), 17 - 2 * (GameScreen.frameCounter / 3 % 2));
        }
        if (selId != -1) {
            // A struck-through original price is shown when the item is discounted.
            if (sellPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10] < buyPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10]) {
                // The strike line spans 5 pixels per digit plus 2: an original price of 150 is
                // struck from 37 to 54, and the sale price starts at 38 + 15 + 5 = 58.
                game.drawNumber(38, 27, (long) buyPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], 20);
                game.graphics.setColor(16711680);
                game.graphics.drawLine(37, 30, 37 + String.valueOf(buyPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10]).length() * 5 + 2, 30);
                game.drawNumber(38 + String.valueOf(buyPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10]).length() * 5 + 5, 27, (long) sellPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], 20);
            } else {
                game.drawNumber(38, 27, (long) sellPrices[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], 20);
            }
            // Kinds 7 and 1 use their own currency icons; every other kind shares one.
            if (shopType == 7) {
                game.drawSprite(15, 23, 22, 11, 165, 0, game.iconImages[18], 0);
            } else if (shopType == 1) {
                game.drawSprite(15, 23, 22, 11, 0, 0, game.iconImages[18], 0);
            } else {
                game.drawSprite(15, 23, 22, 11, 44, 0, game.iconImages[18], 0);
            }
        }
        if (shopType == 7) {
            game.drawSprite(103, 23, 22, 11, 165, 0, game.iconImages[18], 0);
        } else {
            game.drawSprite(113, 23, 12, 12, (shopType == 1 ? 1 : 16) * 12, 0, game.iconImages[8], 0);
        }
        // The balance left after picks, drawn no lower than 0.
        long money = coins;
        for (byte i = 0; i < capacity; i++) {
            if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                money -= (long) (Sprite.decodeValue(slotLevels[i], 2) * sellPrices[i]);
            }
        }
        game.drawNumber(126, 27, Math.max(0L, money), 20);
        if (shopType == 5) {
            int index = game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10;
            // Kind 5 previews the mount whose category the cursor item carries, for a filled cell
            // whose category is not -1.
            if (gridItemIds[index] != -1 && itemCategory(gridItemIds[index]) != -1) {
                int panelX = 86;
                // The preview box moves to the left side when it would cover the cursor cell.
                if (MainGameCanvas.rectsOverlap(x + game.startScreen.mapPanel.selCol * 17, y + game.startScreen.mapPanel.selRow * 17, 15, 15, 86, 70, 90, 85)) {
                    panelX = 5;
                }
                game.drawFramedBox((byte) 15, panelX, 70, 90, 85, true);
                game.drawMount(itemCategory(gridItemIds[index]), (short) (panelX + 45 - 10), (short) 70);
            }
        } else if (shopType == 2) {
            // The character box is the fighter size plus margins, right-aligned against x 176.
            int width = Fighter.fighterWidth + 22;
            int height = Fighter.fighterHeight + 24;
            int panelX = 176 - width;
            if (MainGameCanvas.rectsOverlap(x + game.startScreen.mapPanel.selCol * 17, y + game.startScreen.mapPanel.selRow * 17, 15, 15, panelX, 38, width, height)) {
                panelX = 5;
            }
            game.drawFramedBox((byte) 15, panelX, 38, width, height, true);
            int index = game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10;
            previewEquipStats = new int[7];
            previewEquipGems = new byte[9];
            if (gridItemIds[index] != -1) {
                // The cursor item fills its own slot; if it belongs to a set, slots 1 to 6 become
                // base × 1000 plus the set bonus, with base = slotValues / 1000, so a value of
                // 3012 gives 3000 + bonus.
                previewEquipStats[slotQuality[index]] = slotValues[index];
                previewEquipGems[slotQuality[index]] = itemSellType(gridItemIds[index]);
                if (slotGroups[index] > 0) {
                    for (int g = 0; g < groupIds.length; g++) {
                        if (groupIds[g] == slotGroups[index]) {
                            int base = slotValues[index] / 1000;
                            for (int k = 1; k < previewEquipStats.length; k++) {
                                previewEquipStats[k] = base * 1000 + bonusValues[g][k - 1];
                                previewEquipGems[k] = itemSellType(gridItemIds[index]);
                            }
                            break;
                        }
                    }
                }
            }
            // A selected item that belongs to a set replaces the whole preview outfit.
            short group = 0;
            int base = 0;
            byte groupType = 0;
            // Picked items without a set fill their own slots one by one; the loop stops at the
            // first picked set item, and the fill below then uses its group, base and sell type.
            for (int k = 0; k < slotLevels.length; k++) {
                if (Sprite.decodeValue((int) slotLevels[k], 2) > 0) {
                    if ((group = slotGroups[k]) > 0) {
                        base = slotValues[k] / 1000;
                        groupType = itemSellType(gridItemIds[k]);
                        previewEquipStats = new int[7];
                        previewEquipGems = new byte[9];
                        break;
                    }
                    previewEquipStats[slotQuality[k]] = slotValues[k];
                    previewEquipGems[slotQuality[k]] = itemSellType(gridItemIds[k]);
                }
            }
            if (group > 0) {
                for (int g = 0; g < groupIds.length; g++) {
                    if (groupIds[g] == group) {
                        for (int k = 1; k < previewEquipStats.length; k++) {
                            previewEquipStats[k] = base * 1000 + bonusValues[g][k - 1];
                            previewEquipGems[k] = groupType;
                        }
                        break;
                    }
                }
            }
            game.drawCharacter(panelX + 10, 48, ((Sprite) game.playerData).sect, (byte) 0, (byte) 1, bagAuxCounts, GameScreen.frameCounter, game.playerData.appearance, ((Sprite) game.playerData).sect, previewEquipStats, previewEquipGems, previewEquipLevels, false, previewExtraState, false, game.playerData.bodyStyle, game.playerData.headStyle, game.playerData.weaponStyle);
            // Advances the actor; when bagAuxCounts[1] is 17 the sect's effect is drawn (5 pixels
            // further right for sect 1), and when bagAuxCounts[4] reaches 0 the next action in
            // cycleBytes starts, wrapping.
            game.actorSprites[((Sprite) game.playerData).sect].advance(bagAuxCounts);
            if (bagAuxCounts[1] == 17) {
                int offset = 0;
                if (((Sprite) game.playerData).sect == 1) {
                    offset = 5;
                }
                game.skillData.drawFrameImages(panelX + 10 + offset, 48, game.skillSprites, effectAnimState, 0);
                game.skillData.advance(effectAnimState);
            }
            if (bagAuxCounts[4] == 0) {
                previewActionIndex = (byte) ((previewActionIndex + 1) % GameScreen.cycleBytes.length);
                game.actorSprites[((Sprite) game.playerData).sect].setState(Fighter.actionFrameId(GameScreen.cycleBytes[previewActionIndex], (byte) 1, game.playerData.appearance), 0, bagAuxCounts);
            }
        }
        // Screen 82 overlays the count entry and screen 102 the two-option menu, both over the
        // grid drawn above.
        if (((BaseScreen) game.mainScreen).screenCode == 82) {
            drawNumberInput();
            game.drawDialogText("\u8fd4\u56de", "\u9009\u62e9");
        }
        if (((BaseScreen) game.mainScreen).screenCode == 102) {
            short menuWidth = (short) (MainGameCanvas.fontHeight + 5);
            short menuHeight = (short) ((MainGameCanvas.fontHeight << 1) + 8);
            short menuX = (short) ((128 - menuWidth) / 2);
            short menuY = (short) (64 - menuHeight / 2);
            game.startScreen.drawOptionList(menuX, menuY, game.startScreen.menuIndex, new String[]{"\u8d2d\u4e70", "\u67e5\u770b"});
            game.drawDialogText("\u8fd4\u56de", "\u9009\u62e9");
        }
        if (selectedCount == 0) {
            game.drawDialogText("\u8fd4\u56de", "\u64cd\u4f5c");
            return;
        }
        if (((BaseScreen) game.mainScreen).screenCode == 71) {
            game.drawDialogText("\u8fd4\u56de", "\u64cd\u4f5c");
        }
    }

    /**
     * Keys on the shop item menu (screen 102): 1 and 2 pick option 0 or 1, 5 and 6 act, 7 returns
     * to the shop.
     */
    final void handleBuyMenu(int key) {
        switch (key) {
            case 1:
                game.startScreen.menuIndex = 0;
                return;
            case 2:
                game.startScreen.menuIndex = 1;
                return;
            case 5:
            case 6:
                switch (game.startScreen.menuIndex) {
                    case 0: {
                        byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                        if (gridItemIds[index] < 0) {
                            return;
                        }
                        // A stack holds at most 99, so the maximum is 99 minus what the bag
                        // already has (99 - 40 = 59), further capped by stock for kind 6; the
                        // current pick prefills it.
                        int max = 99 - bagCountOf(gridItemIds[index]);
                        if (shopType == 6) {
                            max = Math.min(max, stockCounts[index]);
                        }
                        openListText("\u6570\u91cf", 0, max, Sprite.decodeValue((int) slotLevels[index], 2));
                        ((BaseScreen) game.mainScreen).screenCode = 82;
                        return;
                    }
                    case 1: {
                        int id = gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10];
                        openList(game.formatText(itemText(id), MainGameCanvas.screenWidth - 10, true), (byte) 102);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 7:
                ((BaseScreen) game.mainScreen).screenCode = 71;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the number entry over the range 0 to max. With max 99 and value 7 there are 2 digits,
     * the text reads "07" and the cursor starts on the last digit, 7.
     */
    public final void openListText(String text, int min, int max, int value) {
        promptTitle = text;
        minValue = 0;
        maxValue = max;
        numberValue = Sprite.encodeValue(value, 4);
        digitCount = (byte) String.valueOf(max).length();
        // Fourteen zeros of padding cover the 8-digit maximum of 99999999 used for prices.
        numberText = "00000000000000" + Sprite.decodeValue(numberValue, 4);
        numberText = numberText.substring(numberText.length() - digitCount);
        digitCursor = (byte) (digitCount - 1);
        digitValue = Byte.parseByte(numberText.substring(digitCursor, digitCursor + 1));
        numberActive = true;
    }

    /**
     * Draws the entry box centred in 128 pixels, 56 pixels plus 5 per digit wide. While editing,
     * each digit is a 5-pixel sprite with arrows above and below the cursor digit, which
     * disappears every tenth frame.
     */
    public final void drawNumberInput() {
        short width = (short) (digitCount * 5 + 40 + 16);
        short left = (short) ((128 - width) / 2);
        game.drawFramedBox((byte) 15, left, 49, width, 30, true);
        game.graphics.setColor(MainGameCanvas.colorPalette[5][0]);
        game.graphics.drawString(promptTitle, left + 6, 53, 0);
        if (numberActive) {
            for (byte i = 0; i < digitCount; i++) {
                if (i == digitCursor) {
                    game.drawArrowIcon(left + 50 + i * 5 - 4, 56 + (game.frameTick % 10 == 0 ? 0 : -1), 2);
                    game.drawArrowIcon(left + 50 + i * 5 - 4, 71 + (game.frameTick % 10 == 0 ? 0 : 1), 0);
                    if (GameScreen.frameCounter % 10 == 0) {
                        continue;
                    }
                }
                byte parsed = Byte.parseByte(numberText.substring(i, i + 1));
                game.drawSprite(left + 50 + i * 5, 64, 5, 7, parsed * 5, 0, game.iconImages[5], 0);
            }
            return;
        }
        game.drawNumber(left + 50 + 5 * (digitCount - String.valueOf(Sprite.decodeValue(numberValue, 4)).length()), 64, (long) Sprite.decodeValue(numberValue, 4), 20);
    }

    /**
     * Applies one key to the entry and returns 0 for an accepted confirm, 2 for a confirm out of
     * range, 1 for key 7 and -1 for everything else, including refused steps.
     */
    public final byte processNumberKey(int key) {
        byte digit;
        StringBuffer buffer;
        switch (key) {
            case 1:
                if (!numberActive) {
                    break;
                }
                // Key 1 raises the cursor digit (9 wraps to 0) only if the resulting number stays
                // in range: with max 50 and "49", raising the tens digit gives 59 and is refused.
                digit = (byte) (digitValue + 1);
                if (digit > 9) {
                    digit = 0;
                }
                (buffer = new StringBuffer(numberText)).setCharAt(digitCursor, (char) (digit + 48));
                if (Integer.parseInt(buffer.toString()) > maxValue || Integer.parseInt(buffer.toString()) < minValue) {
                    return -1;
                }
                digitValue++;
                if (digitValue > 9) {
                    digitValue = 0;
                }
                (buffer = new StringBuffer(numberText)).setCharAt(digitCursor, (char) (48 + digitValue));
                try {
                    numberValue = Sprite.encodeValue(Integer.parseInt(buffer.toString()), 4);
                } catch (Exception e) {
                }
                // The text is rebuilt from the stored value so the leading zeros and digit count
                // stay fixed.
                numberText = "00000000000000" + Sprite.decodeValue(numberValue, 4);
                numberText = numberText.substring(numberText.length() - digitCount);
                break;
            case 2:
                if (!numberActive) {
                    break;
                }
                // Key 2 lowers the digit the same way, with 0 wrapping to 9.
                digit = (byte) (digitValue - 1);
                if (digit < 0) {
                    digit = 9;
                }
                (buffer = new StringBuffer(numberText)).setCharAt(digitCursor, (char) (digit + 48));
                if (Integer.parseInt(buffer.toString()) > maxValue || Integer.parseInt(buffer.toString()) < minValue) {
                    return -1;
                }
                digitValue--;
                if (digitValue < 0) {
                    digitValue = 9;
                }
                (buffer = new StringBuffer(numberText)).setCharAt(digitCursor, (char) (48 + digitValue));
                try {
                    numberValue = Sprite.encodeValue(Integer.parseInt(buffer.toString()), 4);
                } catch (Exception e) {
                }
                numberText = "00000000000000" + Sprite.decodeValue(numberValue, 4);
                numberText = numberText.substring(numberText.length() - digitCount);
                break;
            case 3:
                if (!numberActive) {
                    break;
                }
                // Keys 3 and 4 move the cursor left and right with wrapping and reload the digit
                // under it.
                digitCursor--;
                if (digitCursor < 0) {
                    digitCursor = (byte) (digitCount - 1);
                }
                digitValue = Byte.parseByte(numberText.substring(digitCursor, digitCursor + 1));
                break;
            case 4:
                if (!numberActive) {
                    break;
                }
                digitCursor++;
                if (digitCursor > digitCount - 1) {
                    digitCursor = 0;
                }
                digitValue = Byte.parseByte(numberText.substring(digitCursor, digitCursor + 1));
                break;
            // Confirm rechecks the whole number; a value out of range returns 2 so the caller can
            // show the allowed range.
            case 5:
            case 6:
                if (!numberActive) {
                    break;
                }
                (buffer = new StringBuffer(numberText)).setCharAt(digitCursor, (char) (48 + digitValue));
                if (Integer.parseInt(buffer.toString()) > maxValue || Integer.parseInt(buffer.toString()) < minValue) {
                    return 2;
                }
                try {
                    numberValue = Sprite.encodeValue(Integer.parseInt(buffer.toString()), 4);
                } catch (Exception e) {
                }
                numberText = "00000000000000" + Sprite.decodeValue(numberValue, 4);
                numberText = numberText.substring(numberText.length() - digitCount);
                return 0;
            case 7:
                return 1;
            default:
                break;
        }
        return -1;
    }

    /**
     * Binary search on an ascending array, returning the index of a match or -1; short indices
     * allow up to 32767 entries. With [3, 8, 15] and 8 it probes index 1 first and returns it.
     */
    private static short findIndex(int[] arr, int value) {
        short lo = 0;
        short hi = (short) (arr.length - 1);
        while (lo <= hi) {
            short mid = (short) ((lo + hi) / 2);
            if (arr[mid] == value) return mid;
            if (value > arr[mid]) {
                lo = (short) (mid + 1);
            } else {
                hi = (short) (mid - 1);
            }
        }
        return -1;
    }

    /**
     * Count entry for the shop sell list, returning to screen 95. On confirm a positive count
     * picks the cell, adjusting selectedCount and newItemCount on the first pick only; 0 unpicks
     * it.
     */
    final void handleNumber(int key) {
        switch (processNumberKey(key)) {
            case 0: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (Sprite.decodeValue(numberValue, 4) > 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                        selectedCount++;
                        if (indexOfItem(gridItemIds[index]) == -1) {
                            newItemCount++;
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(Sprite.decodeValue(numberValue, 4), 2);
                } else if (Sprite.decodeValue(numberValue, 4) == 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) > 0) {
                        selectedCount--;
                        if (indexOfItem(gridItemIds[index]) == -1) {
                            newItemCount--;
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                }
                ((BaseScreen) game.mainScreen).screenCode = 95;
                return;
            }
            case 1:
                ((BaseScreen) game.mainScreen).screenCode = 95;
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                break;
        }
    }

    /**
     * Count entry for buying from a stall, returning to screen 10. The cost is checked against the
     * chosen currency's balance less otherCost: gold 500 with 200 already picked refuses 4 × 80 =
     * 320.
     */
    final void handleAmount(int key) {
        switch (processNumberKey(key)) {
            case 0: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (Sprite.decodeValue(numberValue, 4) > 0) {
                    if (selected[index]) {
                        if (goldCoins - otherCost(true) < (long) Sprite.decodeValue(numberValue, 4) * buyPrices[index]) {
                            game.mainScreen.showMessage("\u65e0\u6cd5\u8d2d\u4e70,\u5f53\u524d{\u5143\u5b9d}\u4e0d\u8db3{" + ((long) Sprite.decodeValue(numberValue, 4) * buyPrices[index]) + "}.(\u5f53\u524d:" + (goldCoins - otherCost(true)) + ")", ((BaseScreen) game.mainScreen).screenCode);
                            return;
                        }
                    } else if (coins - otherCost(false) < (long) Sprite.decodeValue(numberValue, 4) * sellPrices[index]) {
                        game.mainScreen.showMessage("\u65e0\u6cd5\u8d2d\u4e70,\u5f53\u524d{\u94dc\u94b1}\u4e0d\u8db3{" + ((long) Sprite.decodeValue(numberValue, 4) * sellPrices[index]) + "}.(\u5f53\u524d:" + (coins - otherCost(false)) + ")", ((BaseScreen) game.mainScreen).screenCode);
                        return;
                    }
                    if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                        selectedCount++;
                        if (indexOfItem(gridItemIds[index]) == -1) {
                            newItemCount++;
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(Sprite.decodeValue(numberValue, 4), 2);
                } else if (Sprite.decodeValue(numberValue, 4) == 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) > 0) {
                        selectedCount--;
                        if (indexOfItem(gridItemIds[index]) == -1) {
                            newItemCount--;
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                }
                ((BaseScreen) game.mainScreen).screenCode = 10;
                return;
            }
            case 1:
                ((BaseScreen) game.mainScreen).screenCode = 10;
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                break;
        }
    }

    /**
     * Keys on the shop grid (screen 71). handleMenuKey gets the key first with an option list that
     * depends on picks and shop kind; if it takes the key nothing else happens here. Key 6 and
     * menu choices reach the option handling below.
     */
    final void handleTabKey(int key) {
        if (selectedCount > 0) {
            if (shopType != 0 && shopType != 2 && shopType != 5 && shopType != 6 && shopType != 7) {
                if (game.handleMenuKey(new String[]{"\u7ed3\u5e10", TAB_LABELS[tabIndex]}, key)) {
                    return;
                }
            } else if (game.handleMenuKey(new String[]{"\u81ea\u5df1\u8d2d\u4e70", "\u8d60\u9001\u597d\u53cb", "\u597d\u53cb\u7d22\u53d6", TAB_LABELS[tabIndex] + "\u67e5\u770b"}, key)) {
                return;
            }
        } else if (game.handleMenuKey(new String[]{"\u9009\u62e9", TAB_LABELS[tabIndex]}, key)) {
            return;
        }
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                moveGridCursor(key);
                return;
            // Key 5 outside the menu opens the option menu (screen 102) for a filled cell.
            case 5:
                if (game.menuMode == 0) {
                    if (gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10] < 0) {
                        return;
                    }
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 102;
                    return;
                }
                break;
            case 6:
                break;
            case 7:
                // Leaving drops the grid; kinds outside 0, 2, 5, 6 and 7 return to the shop list
                // (screen 94), the others send request 128, or 146 for kind 2.
                clearItems();
                if (shopType != 0 && shopType != 2 && shopType != 5 && shopType != 6 && shopType != 7) {
                    game.startScreen.menuIndex = 0;
                    game.mainScreen.optionLabels = MapPanel.shopNames;
                    game.startScreen.menuDepth = 1;
                    ((BaseScreen) game.mainScreen).screenCode = 94;
                    return;
                }
                game.startScreen.sendRequest(shopType != 2 ? 128 : 146);
                return;
            default:
                return;
        }
        // Outside the menu the key flips tabIndex; inside it, menuCursor picks the option.
        if (game.menuMode == 0) {
            tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
        } else if (shopType != 0 && shopType != 2 && shopType != 5 && shopType != 6 && shopType != 7) {
            switch (game.menuCursor) {
                case 0:
                    if (selectedCount == 0) {
                        if (gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10] < 0) {
                            return;
                        }
                        game.startScreen.menuIndex = 0;
                        ((BaseScreen) game.mainScreen).screenCode = 102;
                        game.menuMode = 0;
                        break;
                    }
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 83;
                    break;
                case 1:
                    tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                    break;
                default:
                    break;
            }
        } else if (selectedCount == 0) {
            switch (game.menuCursor) {
                case 0:
                    if (gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10] < 0) {
                        return;
                    }
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 102;
                    break;
                case 1:
                    tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                    break;
                default:
                    break;
            }
            game.menuMode = 0;
        } else {
            switch (game.menuCursor) {
                case 0: {
                    // The first option checks the total of count × sellPrices against coins (3 at
                    // 40 needs 120), then opens confirm screen 83.
                    long total = 0L;
                    for (byte i = 0; i < capacity; i++) {
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                            total += (long) (Sprite.decodeValue(slotLevels[i], 2) * sellPrices[i]);
                        }
                    }
                    if (total > coins) {
                        game.mainScreen.showMessage("\u65e0\u6cd5\u8d2d\u4e70,\u5f53\u524d{" + (shopType == 7 ? "\u4ff8\u94f6" : "\u5143\u5b9d") + "}\u4e0d\u8db3{" + total + "}.(\u5f53\u524d:{" + coins + "})", (byte) 71);
                        return;
                    }
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 83;
                    game.menuMode = 0;
                    return;
                }
                case 1:
                    // Options 1 and 2 are refused for kinds 6 and 7; option 1 also checks the
                    // balance, then both fall through to the send below.
                    if (shopType != 6 && shopType != 7) {
                        long total = 0L;
                        for (byte i = 0; i < capacity; i++) {
                            if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                                total += (long) (Sprite.decodeValue(slotLevels[i], 2) * sellPrices[i]);
                            }
                        }
                        if (total > coins) {
                            game.mainScreen.showMessage("\u65e0\u6cd5\u8d2d\u4e70,\u5f53\u524d{\u5143\u5b9d}\u4e0d\u8db3{" + total + "}.(\u5f53\u524d:{" + coins + "})", (byte) 71);
                            return;
                        }
                        break;
                    }
                    game.mainScreen.showMessage("\u6b64\u9891\u9053\u5546\u54c1\u4e0d\u80fd\u8d60\u9001\u597d\u53cb.", (byte) 71);
                    return;
                case 2:
                    break;
                case 3:
                    tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                    game.menuMode = 0;
                    return;
                default:
                    game.menuMode = 0;
                    return;
            }
            if (shopType == 6 || shopType == 7) {
                game.mainScreen.showMessage("\u6b64\u9891\u9053\u5546\u54c1\u4e0d\u80fd\u5411\u597d\u53cb\u7d22\u53d6.", (byte) 71);
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(bytes)).writeShort(6702);
                // Packet 6702 carries menuCursor + 2 here (3 or 4), where handleBuyConfirm sends
                // the shop kind, then the pick count and per picked cell its index byte, id and
                // count byte.
                out.writeByte(game.menuCursor + 2);
                out.writeByte(selectedCount);
                for (byte i = 0; i < slotCount; i++) {
                    if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                        out.writeByte(i);
                        out.writeInt(gridItemIds[i]);
                        out.writeByte(Sprite.decodeValue((int) slotLevels[i], 2));
                    }
                }
                NetworkClient.enqueue(bytes.toByteArray());
                out.close();
            } catch (Exception e) {
            }
            game.mainScreen.showLoading(true);
        }
        game.menuMode = 0;
    }

    /**
     * Key 6 hands the cursor item to sendAction with the bag screen 30 among its arguments; key 7
     * returns to screen 30.
     */
    final void handleDropConfirm(int key) {
        if (key == 6) {
            int id = gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10];
            game.mainScreen.sendAction(id, (byte) 1, (byte) -1, (byte) 30, false);
            return;
        }
        if (key == 7) {
            ((BaseScreen) game.mainScreen).screenCode = 30;
        }
    }

    /**
     * Option menu for a stall item (screen 12), showing 2 or 3 entries depending on which prices
     * are set. Key 5 first maps the chosen position onto the full three options (0 pay in coins, 1
     * pay in gold, 2 view) so the cases below match the lists built in handleStallBrowseKey.
     */
    final void handleMenu(int key) {
        int max = 2;
        byte idx = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
        // max counts the options shown: 3 when both prices are set, otherwise 2.
        if (sellPrices[idx] > 0 && buyPrices[idx] > 0) {
            max = 3;
        }
        switch (key) {
            case 1:
                game.startScreen.menuIndex--;
                if (game.startScreen.menuIndex < 0) {
                    game.startScreen.menuIndex = 0;
                    return;
                }
                break;
            case 2:
                game.startScreen.menuIndex++;
                if (game.startScreen.menuIndex > max - 1) {
                    game.startScreen.menuIndex = (byte) (max - 1);
                    return;
                }
                break;
            case 5:
                // Skip options for a currency the item is not sold for.
                if (sellPrices[idx] == 0) {
                    // With no coin price the shown list is two entries long, so positions 0 and 1
                    // become 1 and 2.
                    if (game.startScreen.menuIndex == 0) {
                        game.startScreen.menuIndex = 1;
                    } else if (game.startScreen.menuIndex == 1) {
                        game.startScreen.menuIndex = 2;
                    }
                } else if (buyPrices[idx] == 0 && game.startScreen.menuIndex == 1) {
                    game.startScreen.menuIndex = 2;
                }
                switch (game.startScreen.menuIndex) {
                    case 0:
                    case 1:
                        if (game.playerData.stalling) {
                            game.mainScreen.showMessage("\u6446\u644a\u4e2d\u4e0d\u80fd\u4ea4\u6613.", (byte) 10);
                            return;
                        }
                        if (gridItemIds[idx] < 0) {
                            return;
                        }
                        // A new item needs a free bag slot: free slots are the bag size minus
                        // filled cells minus picks of new items, so a 30-slot bag with 28 filled
                        // and 2 new picks is full unless the item already has a stack.
                        if (Sprite.decodeValue((int) slotLevels[idx], 2) == 0 && (byte) (slotItemIds.length - filledCount) - newItemCount <= 0 && bagCountOf(gridItemIds[idx]) == 0) {
                            game.mainScreen.showMessage("\u80cc\u5305\u5df2\u6ee1!", ((BaseScreen) game.mainScreen).screenCode);
                            return;
                        }
                        if (99 - bagCountOf(gridItemIds[idx]) == 0) {
                            game.mainScreen.showMessage("\u8be5\u7269\u54c1\u5df2\u6ee1.", ((BaseScreen) game.mainScreen).screenCode);
                            return;
                        }
                        // The count may not exceed the stall's stock or the room left in the
                        // stack; an unpicked cell starts at that maximum.
                        openListText("\u6570\u91cf", 0, Math.min(Sprite.decodeValue((int) prevLevels[idx], 2), 99 - bagCountOf(gridItemIds[idx])), Sprite.decodeValue((int) slotLevels[idx], 2) == 0 ? Math.min(Sprite.decodeValue((int) prevLevels[idx], 2), 99 - bagCountOf(gridItemIds[idx])) : Sprite.decodeValue((int) slotLevels[idx], 2));
                        ((BaseScreen) game.mainScreen).screenCode = 51;
                        // Remembers the currency for this pick: option 1 pays in gold.
                        selected[idx] = game.startScreen.menuIndex == 1;
                        return;
                    case 2: {
                        int id = gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10];
                        game.startScreen.mapPanel.listItems = game.formatText(itemText(id), MainGameCanvas.screenWidth - 10, true);
                        pendingAction = 10;
                        ((BaseScreen) game.mainScreen).screenCode = 114;
                        game.startScreen.mapPanel.pageOffset = 0;
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 7:
                ((BaseScreen) game.mainScreen).screenCode = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Count entry for a shop pick, returning to screen 71 and keeping selectedCount and
     * newItemCount as handleNumber does.
     */
    final void handleBuyCount(int key) {
        switch (processNumberKey(key)) {
            case 0: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (Sprite.decodeValue(numberValue, 4) > 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                        selectedCount++;
                        if (indexOfItem(gridItemIds[index]) == -1) {
                            newItemCount++;
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(Sprite.decodeValue(numberValue, 4), 2);
                } else if (Sprite.decodeValue(numberValue, 4) == 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) > 0) {
                        selectedCount--;
                        if (indexOfItem(gridItemIds[index]) == -1) {
                            newItemCount--;
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                }
                ((BaseScreen) game.mainScreen).screenCode = 71;
                return;
            }
            case 1:
                ((BaseScreen) game.mainScreen).screenCode = 71;
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                break;
        }
    }

    /**
     * Confirms a shop purchase with packet 6702: the shop kind, the pick count, and each picked
     * cell's index, id and count.
     */
    final void handleBuyConfirm(int key) {
        if (key == 6) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(bytes)).writeShort(6702);
                out.writeByte(shopType);
                out.writeByte(selectedCount);
                for (byte i = 0; i < slotCount; i++) {
                    if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                        out.writeByte(i);
                        out.writeInt(gridItemIds[i]);
                        out.writeByte(Sprite.decodeValue((int) slotLevels[i], 2));
                    }
                }
                NetworkClient.enqueue(bytes.toByteArray());
                out.close();
            } catch (Exception e) {
            }
            game.mainScreen.showLoading(true);
            return;
        }
        if (key == 7) {
            ((BaseScreen) game.mainScreen).screenCode = 71;
        }
    }

    /**
     * Count entry for the warehouse (screen -98). Unlike the other pickers a positive count is
     * sent at once as packet 2015 with the mode, a 1, the id and the count; 0 or cancel returns to
     * the warehouse screen of the current mode.
     */
    final void handleWarehouseCount(int key) {
        switch (processNumberKey(key)) {
            case 0: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (Sprite.decodeValue(numberValue, 4) > 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                        selectedCount++;
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(Sprite.decodeValue(numberValue, 4), 2);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(bytes)).writeShort(2015);
                        out.writeByte(mode);
                        out.writeByte(1);
                        out.writeInt(gridItemIds[index]);
                        out.writeInt(Sprite.decodeValue(numberValue, 4));
                        NetworkClient.enqueue(bytes.toByteArray());
                        out.close();
                    } catch (Exception e) {
                    }
                    game.mainScreen.showLoading(true);
                    return;
                }
                if (Sprite.decodeValue(numberValue, 4) == 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) > 0) {
                        selectedCount--;
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                    if (mode == 9) {
                        ((BaseScreen) game.mainScreen).screenCode = -95;
                        return;
                    }
                    ((BaseScreen) game.mainScreen).screenCode = -96;
                    return;
                }
                break;
            }
            case 1:
                if (mode == 9) {
                    ((BaseScreen) game.mainScreen).screenCode = -95;
                    return;
                }
                ((BaseScreen) game.mainScreen).screenCode = -96;
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                break;
        }
    }

    /**
     * Warehouse item menu (screen -97), wrapping at both ends: 0 enters a count up to the cell's
     * stock starting at 0, 1 sorts, 2 starts a move.
     */
    final void handleWarehouseMenu(int key) {
        switch (key) {
            case 1:
                game.startScreen.menuIndex--;
                if (game.startScreen.menuIndex < 0) {
                    game.startScreen.menuIndex = (byte) (game.mainScreen.optionLabels.length - 1);
                    return;
                }
                break;
            case 2:
                game.startScreen.menuIndex++;
                if (game.startScreen.menuIndex > game.mainScreen.optionLabels.length - 1) {
                    game.startScreen.menuIndex = 0;
                    return;
                }
                break;
            case 5:
                switch (game.startScreen.menuIndex) {
                    case 0:
                        openListText("\u6570\u91cf", 0, Sprite.decodeValue((int) prevLevels[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], 2), 0);
                        ((BaseScreen) game.mainScreen).screenCode = -98;
                        return;
                    case 1:
                        sendSort();
                        return;
                    case 2:
                        awaitingSwap = true;
                        swapFrom = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                        swapTo = -1;
                        if (mode == 9) {
                            ((BaseScreen) game.mainScreen).screenCode = -95;
                            return;
                        }
                        ((BaseScreen) game.mainScreen).screenCode = -96;
                        return;
                    default:
                        return;
                }
            case 7:
                if (mode == 9) {
                    ((BaseScreen) game.mainScreen).screenCode = -95;
                    return;
                }
                ((BaseScreen) game.mainScreen).screenCode = -96;
                return;
            default:
                break;
        }
    }

    /**
     * Bag item menu (screen 33). Option positions must match the label lists built in
     * handleBagGridKey: equipment has five entries and other items six, and menuIndex is read
     * against them.
     */
    final void handleInventoryKey(int key) {
        labelloop:
        switch (key) {
            case 1:
                game.startScreen.menuIndex--;
                if (game.startScreen.menuIndex < 0) {
                    game.startScreen.menuIndex = (byte) (game.mainScreen.optionLabels.length - 1);
                    return;
                }
                break;
            case 2:
                game.startScreen.menuIndex++;
                if (game.startScreen.menuIndex > game.mainScreen.optionLabels.length - 1) {
                    game.startScreen.menuIndex = 0;
                    return;
                }
                break;
            case 5: {
                int id = gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10];
                if (0 == GameScreen.typeOf(id)) {
                    switch (game.startScreen.menuIndex) {
                        case 0:
                            // Categories above 8 are the fashion ones (filterSlot adds 9 on the
                            // fashion tab), so pendingFlag makes the reloaded equipment screen
                            // open on the fashion tab.
                            if (itemCategoryOf(id) > 8) {
                                pendingFlag = true;
                            }
                            sendEquip(id);
                            game.mainScreen.awaitEquip();
                            break labelloop;
                        case 1:
                            openList(game.formatText(itemText(id), MainGameCanvas.screenWidth - 10, true), (byte) 33);
                            break labelloop;
                        case 2:
                            game.startScreen.menuIndex = 0;
                            ((BaseScreen) game.mainScreen).screenCode = -45;
                            break labelloop;
                        case 3:
                            sendSort();
                            break labelloop;
                        case 4:
                            awaitingSwap = true;
                            swapFrom = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                            swapTo = -1;
                            ((BaseScreen) game.mainScreen).screenCode = 30;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (game.startScreen.menuIndex) {
                    case 0:
                        // Other items: 0 uses, 1 opens the eight-entry shortcut list (screen 45),
                        // 2 shows the text, 3 opens screen -45, 4 sorts, 5 starts a move;
                        // equipment has the same actions without the shortcut entry.
                        game.playerData.useItem(id, itemType(id), false);
                        return;
                    case 1:
                        game.startScreen.menuIndex = 0;
                        game.mainScreen.optionLabels = new String[]{"\u6570\u5b571", "\u6570\u5b572", "\u6570\u5b573", "\u6570\u5b574", "\u6570\u5b575", "\u6570\u5b576", "\u6570\u5b577", "\u6570\u5b578"};
                        ((BaseScreen) game.mainScreen).screenCode = 45;
                        return;
                    case 2:
                        openList(game.formatText(itemText(id), MainGameCanvas.screenWidth - 10, true), (byte) 33);
                        return;
                    case 3:
                        game.startScreen.menuIndex = 0;
                        ((BaseScreen) game.mainScreen).screenCode = -45;
                        return;
                    case 4:
                        sendSort();
                        return;
                    case 5:
                        awaitingSwap = true;
                        swapFrom = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                        swapTo = -1;
                        ((BaseScreen) game.mainScreen).screenCode = 30;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7:
                ((BaseScreen) game.mainScreen).screenCode = 30;
                return;
            default:
                break;
        }
    }

    /**
     * Packet 4217 with the current mode asks the server to sort the grid.
     */
    private void sendSort() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(4217);
            out.writeByte(mode);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.mainScreen.showLoading(true);
    }

    /**
     * Shortcut list (screen 45) of eight entries, wrapping; confirm binds the cursor item to slot
     * menuIndex + game.skillPage with its count, type and flag, then returns to the bag.
     */
    final void handleShortcutKey(int key) {
        switch (key) {
            case 1:
                game.startScreen.menuIndex--;
                if (game.startScreen.menuIndex < 0) {
                    game.startScreen.menuIndex = 7;
                    return;
                }
                break;
            case 2:
                game.startScreen.menuIndex++;
                if (game.startScreen.menuIndex > 7) {
                    game.startScreen.menuIndex = 0;
                    return;
                }
                break;
            case 5:
                switch (game.startScreen.menuIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        game.playerData.assignSlot((byte) (game.startScreen.menuIndex + game.skillPage), gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], (byte) 1,
                                (byte) Sprite.decodeValue(slotLevels[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10], 2),
                                itemType(gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10]),
                                itemFlag(gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10]), true);
                        break;
                    default:
                        break;
                }
                ((BaseScreen) game.mainScreen).screenCode = 30;
                return;
            case 7:
                ((BaseScreen) game.mainScreen).screenCode = 30;
                break;
            default:
                break;
        }
    }

    /**
     * Keys on the player's equipment screen (14) and its two-option submenu (-114). 1 and 2 move
     * the focus, 3 and 4 switch tabs or move into bag repair, 5 and 6 view, hide, unequip, repair
     * or filter the bag, 7 leaves.
     */
    final void handleSlotKey(int key) {
        if (((BaseScreen) game.mainScreen).screenCode == -114) {
            switch (key) {
                case 1:
                    subMenuIndex = 0;
                    return;
                case 2:
                    subMenuIndex = 1;
                    return;
                case 5:
                case 6:
                    switch (subMenuIndex) {
                        case 0:
                            game.startScreen.menuIndex = 0;
                            // Filtering the bag for a replacement keeps the worn item's text in
                            // hintLines for comparison.
                            filterSlot = (byte) (slotOrder[focusIndex] + (equipTab ? 9 : 0));
                            hintLines = game.formatText("[\u5df2\u88c5\u5907]<LF>" + itemText(game.playerData.equipIds[slotOrder[focusIndex]]), MainGameCanvas.screenWidth / 2 - 4, true);
                            ((BaseScreen) game.mainScreen).screenCode = 30;
                            return;
                        case 1:
                            sendUnequip(false, slotOrder[focusIndex]);
                            return;
                        default:
                            return;
                    }
                case 7:
                    ((BaseScreen) game.mainScreen).screenCode = 14;
                    return;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 1: {
                // Keys 1 and 2 wrap over the slot count; with nine equipment slots focus 0 goes
                // back to 8.
                int length = game.playerData.equipIds.length;
                if (equipTab) {
                    length = game.playerData.fashionIds.length;
                }
                focusIndex = focusIndex <= 0 ? (byte) (length - 1) : (byte) (focusIndex - 1);
                return;
            }
            case 2: {
                int length = game.playerData.equipIds.length;
                if (equipTab) {
                    length = game.playerData.fashionIds.length;
                }
                focusIndex = focusIndex >= length - 1 ? (byte) 0 : (byte) (focusIndex + 1);
                return;
            }
            case 3:
                // Key 3 leaves the fashion tab; key 4 either moves from equipment repair to bag
                // repair or opens the fashion tab.
                if (stage == 0 && equipTab) {
                    equipTab = false;
                    focusIndex = 0;
                    return;
                }
                break;
            case 4:
                if (stage == 1) {
                    stage = 2;
                    mode = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 30;
                    return;
                }
                if (stage == 0 && canTrade && !equipTab) {
                    focusIndex = 0;
                    equipTab = true;
                    return;
                }
                break;
            case 5:
                if (game.playerData.stalling) {
                    return;
                }
                // On the fashion tab, key 5 flips the slot's hidden flag and sends packet 1005
                // with -5 and one byte per fashion slot.
                if (equipTab) {
                    ((Sprite) game.playerData).fashionHidden[slotOrder[focusIndex]] = !((Sprite) game.playerData).fashionHidden[slotOrder[focusIndex]];
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(bytes)).writeShort(1005);
                        out.writeByte(-5);
                        for (byte i = 0; i < ((Sprite) game.playerData).fashionHidden.length; i++) {
                            out.writeByte(((Sprite) game.playerData).fashionHidden[i] ? 1 : 0);
                        }
                        NetworkClient.enqueue(bytes.toByteArray());
                        out.close();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                // A worn item shows its text; an empty slot filters the bag for it when trading is
                // allowed and no repair is being picked.
                if (game.playerData.equipIds[slotOrder[focusIndex]] != -1) {
                    openList(game.formatText(itemText(game.playerData.equipIds[slotOrder[focusIndex]]), MainGameCanvas.screenWidth - 10, true), (byte) 14);
                    return;
                }
                if (!canTrade) {
                    return;
                }
                if (stage != 1) {
                    game.startScreen.menuIndex = 0;
                    filterSlot = slotOrder[focusIndex];
                    hintLines = null;
                    ((BaseScreen) game.mainScreen).screenCode = 30;
                    return;
                }
                break;
            case 6:
                if (canTrade) {
                    if (stage == 1) {
                        if (game.playerData.equipIds[slotOrder[focusIndex]] != -1) {
                            // Repair is requested with the negated item id; stage returns to 0 and
                            // the loading indicator shows.
                            game.playerData.repairItem(-game.playerData.equipIds[slotOrder[focusIndex]], true);
                            stage = 0;
                            game.mainScreen.showLoading(true);
                            return;
                        }
                        break;
                    }
                    // Key 6 unequips fashion directly but opens the submenu for worn equipment; an
                    // empty slot filters the bag.
                    if (equipTab && game.playerData.fashionIds[slotOrder[focusIndex]] != -1) {
                        sendUnequip(true, slotOrder[focusIndex]);
                        return;
                    }
                    if (!equipTab && game.playerData.equipIds[slotOrder[focusIndex]] != -1) {
                        subMenuIndex = 0;
                        ((BaseScreen) game.mainScreen).screenCode = -114;
                        return;
                    }
                    game.startScreen.menuIndex = 0;
                    filterSlot = (byte) (slotOrder[focusIndex] + (equipTab ? 9 : 0));
                    hintLines = null;
                    ((BaseScreen) game.mainScreen).screenCode = 30;
                }
                break;
            // Key 7 resets stage and focus, drops the grid and ends the session.
            case 7:
                stage = 0;
                focusIndex = 0;
                clearItems();
                game.mainScreen.resetSession();
                return;
            default:
                break;
        }
    }

    /**
     * Keys on another character's equipment. The fashion tab shows seven of the nine cells, so
     * focus wraps at equipIds.length - 3 there (6 with nine slots).
     */
    final void handleOtherEquipKey(int key) {
        switch (key) {
            case 1:
                focusIndex = focusIndex <= 0 ? (byte) (game.playerData.equipIds.length - (equipTab ? 3 : 1)) : (byte) (focusIndex - 1);
                return;
            case 2:
                focusIndex = focusIndex >= game.playerData.equipIds.length - (equipTab ? 3 : 1) ? (byte) 0 : (byte) (focusIndex + 1);
                return;
            case 3:
                focusIndex = 0;
                if (equipTab) {
                    equipTab = false;
                    return;
                }
                ((BaseScreen) game.mainScreen).screenCode = 13;
                return;
            case 4:
                if (!equipTab) {
                    focusIndex = 0;
                    equipTab = true;
                    return;
                }
                break;
            case 5:
                // The other character's item ids and texts are indexed by equipment slot through
                // slotOrder.
                if (game.startScreen.friendView.itemIds[slotOrder[focusIndex]] >= 0) {
                    openList(game.formatText(game.startScreen.friendView.itemTexts[slotOrder[focusIndex]], MainGameCanvas.screenWidth - 10, true), (byte) 14);
                    return;
                }
                // An empty slot falls through to the view toggle.
            case 6:
                tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                return;
            case 7:
                // Back returns to friendView.returnScreenId when one is set, otherwise ends the
                // session.
                if (game.startScreen.friendView.returnScreenId != 0) {
                    ((BaseScreen) game.mainScreen).screenCode = game.startScreen.friendView.returnScreenId;
                    return;
                }
                game.mainScreen.resetSession();
                break;
            default:
                break;
        }
    }

    /**
     * Warehouse grid keys: cursor moves, completing or cancelling a pending move, opening the item
     * menu, flipping tabIndex and leaving.
     */
    final void handleWarehouseKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                moveGridCursor(key);
                return;
            case 5: {
                if (awaitingSwap) {
                    byte target;
                    // Packet 4215 carries the mode, source cell and target cell; choosing the
                    // source cell again cancels the move.
                    if ((target = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10)) != swapFrom) {
                        swapTo = target;
                        try {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out;
                            (out = new DataOutputStream(bytes)).writeShort(4215);
                            out.writeByte(mode);
                            out.writeByte(swapFrom);
                            out.writeByte(swapTo);
                            NetworkClient.enqueue(bytes.toByteArray());
                            out.close();
                        } catch (Exception e) {
                        }
                        game.mainScreen.showLoading(true);
                        return;
                    }
                    awaitingSwap = false;
                    return;
                }
                if (game.playerData.stalling) {
                    return;
                }
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (gridItemIds[index] < 0) {
                    return;
                }
                game.startScreen.menuIndex = 0;
                ((BaseScreen) game.mainScreen).screenCode = -97;
                // The first option label differs for mode 9; the option positions match
                // handleWarehouseMenu.
                game.mainScreen.optionLabels = new String[]{mode == 9 ? "\u5b58\u653e" : "\u53d6\u51fa", "\u6574\u7406", "\u79fb\u4f4d"};
                return;
            }
            case 6:
                tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                return;
            case 7:
                // Back cancels a pending move first; otherwise the grid is dropped and the session
                // ends.
                stage = 0;
                if (awaitingSwap) {
                    awaitingSwap = false;
                    return;
                }
                clearItems();
                game.mainScreen.resetSession();
                break;
            default:
                break;
        }
    }

    /**
     * Keys on the bag grid (screen 30). Keys 1, 2 and 4, and key 3 when it is not leaving bag
     * repair, end in moveGridCursor; key 3 at the left edge during bag repair returns to the
     * equipment screen in stage 1.
     */
    final void handleBagGridKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 4:
                break;
            case 3:
                if (stage == 2 && game.startScreen.mapPanel.selCol == 0) {
                    mode = 2;
                    ((BaseScreen) game.mainScreen).screenCode = 14;
                    stage = 1;
                    return;
                }
                break;
            case 5: {
                // During bag repair, key 5 only shows the item's text.
                int id = gridItemIds[game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10];
                if (stage == 2) {
                    openList(game.formatText(itemText(id), MainGameCanvas.screenWidth - 10, true), (byte) 30);
                    return;
                }
                // Move handling matches handleWarehouseKey, with the current mode sent in packet
                // 4215.
                if (awaitingSwap) {
                    byte target;
                    if ((target = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10)) != swapFrom) {
                        swapTo = target;
                        try {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out;
                            (out = new DataOutputStream(bytes)).writeShort(4215);
                            out.writeByte(mode);
                            out.writeByte(swapFrom);
                            out.writeByte(swapTo);
                            NetworkClient.enqueue(bytes.toByteArray());
                            out.close();
                        } catch (Exception e) {
                        }
                        game.mainScreen.showLoading(true);
                        return;
                    }
                    awaitingSwap = false;
                    return;
                }
                // Outside mode 0 only equipment matching filterSlot can be acted on.
                if (mode != 0 && (GameScreen.typeOf(id) != 0 || itemCategoryOf(id) != filterSlot)) {
                    return;
                }
                if (game.playerData.stalling) {
                    return;
                }
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (gridItemIds[index] < 0) {
                    return;
                }
                if (0 == GameScreen.typeOf(gridItemIds[index])) {
                    // Equipment of category 9 or more and items of tier 1 get the second of the
                    // two third-option labels; for other items GameScreen.isSpecialType also
                    // selects it, and type 92 gets a first label that depends on whether it is the
                    // current mountId.
                    boolean destroyOnly = GameScreen.typeOf(id) == 0 && itemCategoryOf(id) >= 9;
                    game.mainScreen.optionLabels = new String[]{"\u88c5\u5907", "\u67e5\u770b",
                            itemTierOf(id) != 1 && !destroyOnly ? "\u4e22\u5f03" : "\u9500\u6bc1", "\u6574\u7406",
                            "\u79fb\u4f4d"};
                } else {
                    String[] options = new String[6];
                    if (itemType(id) == 92) {
                        options[0] = gridItemIds[index] == game.playerData.mountId ? "\u6536\u56de" : "\u9a91\u4e58";
                        options[1] = "\u914d\u7f6e";
                        options[2] = "\u67e5\u770b";
                        options[3] = "\u9500\u6bc1";
                    } else {
                        options[0] = "\u4f7f\u7528";
                        options[1] = "\u914d\u7f6e";
                        options[2] = "\u67e5\u770b";
                        options[3] = itemTierOf(id) != 1 && !GameScreen.isSpecialType(itemType(id)) ? "\u4e22\u5f03" : "\u9500\u6bc1";
                    }
                    options[4] = "\u6574\u7406";
                    options[5] = "\u79fb\u4f4d";
                    game.mainScreen.optionLabels = options;
                }
                game.startScreen.menuIndex = 0;
                ((BaseScreen) game.mainScreen).screenCode = 33;
                return;
            }
            case 6:
                // During bag repair key 6 repairs equipment under the cursor; otherwise it flips
                // tabIndex.
                if (stage == 2) {
                    byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                    if (0 == GameScreen.typeOf(gridItemIds[index])) {
                        game.playerData.repairItem(-gridItemIds[index], true);
                        stage = 0;
                        game.mainScreen.showLoading(true);
                    }
                    return;
                }
                tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                return;
            case 7:
                // Back cancels a pending move first, then returns to the equipment screen in mode
                // 2, and otherwise drops the grid and ends the session.
                stage = 0;
                if (awaitingSwap) {
                    awaitingSwap = false;
                    return;
                }
                if (mode == 2) {
                    ((BaseScreen) game.mainScreen).screenCode = 14;
                    return;
                }
                clearItems();
                game.mainScreen.resetSession();
                return;
            default:
                return;
        }
        moveGridCursor(key);
    }

    /**
     * Confirms a stall with packet 6783: the pick count, then per picked cell a 0 byte, id, its
     * slotLevels short and both prices. Listed items are also removed from shortcuts, and the
     * bindings are saved once if any changed.
     */
    final void handleStallConfirm(int key) {
        if (key == 6) {
            boolean debuffFlag = false;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(bytes)).writeShort(6783);
                out.writeByte(selectedCount);
                for (byte i = 0; i < maxSlots; i++) {
                    if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                        out.writeByte(0);
                        out.writeInt(gridItemIds[i]);
                        // unbindShortcuts is evaluated before the ||, so every listed item is
                        // unbound, not just those up to the first hit.
                        debuffFlag = unbindShortcuts(gridItemIds[i]) || debuffFlag;
                        out.writeShort(slotLevels[i]);
                        out.writeInt(sellPrices[i]);
                        out.writeInt(buyPrices[i]);
                    }
                }
                NetworkClient.enqueue(bytes.toByteArray());
                out.close();
            } catch (Exception e) {
            }
            if (debuffFlag) {
                game.playerData.saveShortcuts();
            }
            game.mainScreen.showLoading(true);
            return;
        }
        if (key == 7) {
            ((BaseScreen) game.mainScreen).screenCode = 6;
        }
    }

    /**
     * Confirms a sale to the shop with packet 6715: the pick count, then each picked cell's id and
     * slotLevels short; shortcuts are cleared as for a stall.
     */
    final void handleSellConfirm(int key) {
        if (key == 6) {
            boolean debuffFlag = false;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(bytes)).writeShort(6715);
                out.writeByte(selectedCount);
                for (byte i = 0; i < maxSlots; i++) {
                    if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                        out.writeInt(gridItemIds[i]);
                        debuffFlag = unbindShortcuts(gridItemIds[i]) || debuffFlag;
                        out.writeShort(slotLevels[i]);
                    }
                }
                NetworkClient.enqueue(bytes.toByteArray());
                out.close();
            } catch (Exception e) {
            }
            if (debuffFlag) {
                game.playerData.saveShortcuts();
            }
            game.mainScreen.showLoading(true);
            return;
        }
        if (key == 7) {
            ((BaseScreen) game.mainScreen).screenCode = 95;
        }
    }

    /**
     * Clears each of the 16 shortcut bindings whose kind is 1 and whose id matches, returning
     * whether any changed.
     */
    private boolean unbindShortcuts(int id) {
        boolean removed = false;
        for (int i = 0; i < 16; i += 1) {
            if (game.playerData.slotBindings[i][1] == 1 && game.playerData.slotBindings[i][0] == id) {
                game.playerData.slotBindings[i][0] = -1;
                game.playerData.slotBindings[i][1] = -1;
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Price entry for a stall pick (screen 8); key code 48 returns without touching the entry. On
     * confirm sellPrices takes the value; a cell with both prices 0 is unpicked, otherwise it is
     * picked with lastCount, e.g. 5 items at price 100.
     */
    final void handlePriceInput(int key) {
        byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
        if (key == 48) {
            return;
        }
        switch (processNumberKey(key)) {
            case 0:
                if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                    selectedCount++;
                }
                sellPrices[index] = Sprite.decodeValue(numberValue, 4);
                if (buyPrices[index] == 0 && sellPrices[index] == 0) {
                    selectedCount--;
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                } else {
                    slotLevels[index] = (short) Sprite.encodeValue(lastCount, 2);
                }
                ((BaseScreen) game.mainScreen).screenCode = 6;
                return;
            case 1:
                ((BaseScreen) game.mainScreen).screenCode = 6;
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                break;
        }
    }

    /**
     * Count entry for mode 3 picks, returning to screen -74.
     */
    final void handleBidInput(int key) {
        switch (processNumberKey(key)) {
            case 0: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (Sprite.decodeValue(numberValue, 4) > 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                        selectedCount++;
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(Sprite.decodeValue(numberValue, 4), 2);
                } else if (Sprite.decodeValue(numberValue, 4) == 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) > 0) {
                        selectedCount--;
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                }
                ((BaseScreen) game.mainScreen).screenCode = -74;
                return;
            }
            case 1:
                ((BaseScreen) game.mainScreen).screenCode = -74;
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                break;
        }
    }

    /**
     * Count entry for a stall or trade pick (screen 72). 0 unpicks the cell and removes it from
     * this client's trade offer; a positive count is kept in lastCount and either picks the cell
     * at once (mode 7) or opens the price entry from 0 to 99999999 starting at the current price.
     */
    final void handleCountInput(int key) {
        switch (processNumberKey(key)) {
            case 0: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (Sprite.decodeValue(numberValue, 4) == 0) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) > 0) {
                        selectedCount--;
                        for (byte i = 0; i < offerSize; i++) {
                            if (bagTypes[i] == 0 && gridItemIds[index] == bagIds[i]) {
                                for (byte j = i; j < offerSize - 1; j++) {
                                    bagTypes[j] = bagTypes[j + 1];
                                    bagIds[j] = bagIds[j + 1];
                                    bagNames[j] = bagNames[j + 1];
                                    bagDescs[j] = bagDescs[j + 1];
                                    bagSubTypes[j] = bagSubTypes[j + 1];
                                    bagSlotTypes[j] = bagSlotTypes[j + 1];
                                    bagQuals[j] = bagQuals[j + 1];
                                    bagLevels[j] = bagLevels[j + 1];
                                    bagCounts[j] = bagCounts[j + 1];
                                    bagFlags[j] = bagFlags[j + 1];
                                }
                                offerSize = (byte) Math.max(0, offerSize - 1);
                                break;
                            }
                        }
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(0, 2);
                    break;
                }
                // The cast to byte holds because the maximum came from prevLevels, filled from
                // byte amounts.
                lastCount = (byte) Sprite.decodeValue(numberValue, 4);
                if (mode == 7) {
                    if (Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                        selectedCount++;
                    }
                    slotLevels[index] = (short) Sprite.encodeValue(lastCount, 2);
                    break;
                }
                // The stall path leaves the cell unpicked until the price is confirmed, so
                // cancelling the price changes nothing.
                shouldReturn = false;
                openListText("\u94dc\u94b1", 0, 99999999, Math.max(0, sellPrices[index]));
                ((BaseScreen) game.mainScreen).screenCode = 8;
                return;
            }
            case 1:
                break;
            case 2:
                game.mainScreen.showMessage("\u53ea\u80fd\u8f93\u5165" + minValue + "-" + maxValue + "\u7684\u6570.", ((BaseScreen) game.mainScreen).screenCode);
                return;
            default:
                return;
        }
        ((BaseScreen) game.mainScreen).screenCode = 6;
    }

    /**
     * Shop sell list keys (screen 95): cursor moves, count entry on 5, confirm screen 99 on 6 when
     * something is picked, back to the shop list on 7.
     */
    final void handleSellList(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                moveGridCursor(key);
                return;
            case 5:
                break;
            case 6:
                if (selectedCount > 0) {
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 99;
                    return;
                }
                break;
            case 7:
                clearItems();
                game.startScreen.menuIndex = 0;
                game.mainScreen.optionLabels = MapPanel.shopNames;
                game.startScreen.menuDepth = 1;
                ((BaseScreen) game.mainScreen).screenCode = 94;
            default:
                return;
        }
        byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
        // Key 5 on a filled cell opens the count entry (screen 96) up to the cell's stock,
        // starting at the current pick or, for an unpicked cell, the bag count.
        if (gridItemIds[index] < 0) {
            return;
        }
        openListText("\u6570\u91cf", 0, Sprite.decodeValue((int) prevLevels[index], 2), Sprite.decodeValue((int) slotLevels[index], 2) > 0 ? Sprite.decodeValue((int) slotLevels[index], 2) : (int) bagCountOf(gridItemIds[index]));
        ((BaseScreen) game.mainScreen).screenCode = 96;
    }

    /**
     * Stall browsing keys (screen 10). With picks, handleMenuKey may take the key for a two-option
     * menu; without picks the menu mode is reset.
     */
    final void handleStallBrowseKey(int key) {
        if (selectedCount > 0) {
            if (game.handleMenuKey(new String[]{"\u7ed3\u5e10", TAB_LABELS[tabIndex]}, key)) {
                return;
            }
        } else {
            game.menuMode = 0;
        }
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                moveGridCursor(key);
                return;
            case 5: {
                int index = game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10;
                // A stall that is not the player's own, while replyPending is set, gets the option
                // menu (screen 12) whose list leaves out a currency priced at 0; otherwise key 5
                // just shows the item text.
                if (!game.startScreen.actionDispatcher.ownStall && game.startScreen.actionDispatcher.replyPending) {
                    if (game.menuMode == 0) {
                        if (gridItemIds[index] < 0) {
                            return;
                        }
                        game.startScreen.menuIndex = 0;
                        if (sellPrices[index] == 0) {
                            game.startScreen.menuOptions = new String[]{"\u5143\u5b9d\u8d2d\u4e70", "\u8be6\u7ec6\u67e5\u770b"};
                        } else if (buyPrices[index] == 0) {
                            game.startScreen.menuOptions = new String[]{"\u94dc\u94b1\u8d2d\u4e70", "\u8be6\u7ec6\u67e5\u770b"};
                        } else {
                            game.startScreen.menuOptions = new String[]{"\u94dc\u94b1\u8d2d\u4e70", "\u5143\u5b9d\u8d2d\u4e70", "\u8be6\u7ec6\u67e5\u770b"};
                        }
                        ((BaseScreen) game.mainScreen).screenCode = 12;
                        return;
                    }
                    break;
                }
                openList(game.formatText(itemText(gridItemIds[index]), MainGameCanvas.screenWidth - 10, true), (byte) 10);
                return;
            }
            case 6:
                break;
            case 7:
                clearItems();
                game.mainScreen.resetSession();
            default:
                return;
        }
        // Outside the menu the key flips tabIndex; option 0 opens screen 46 and option 1 flips
        // tabIndex.
        if (game.menuMode == 0) {
            tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
        } else {
            switch (game.menuCursor) {
                case 0:
                    game.startScreen.menuIndex = 0;
                    ((BaseScreen) game.mainScreen).screenCode = 46;
                    break;
                case 1:
                    tabIndex = tabIndex == 0 ? (byte) 1 : (byte) 0;
                    break;
                default:
                    break;
            }
        }
        game.menuMode = 0;
    }

    /**
     * Stall and trade picker keys (screen 6). Key 5 opens a count entry for the cell unless the
     * pick limit is reached: 10 kinds, 20 when stallLimitFlag is not -1, or 5 minus offerSize in
     * mode 7.
     */
    final void handleStallGridKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                moveGridCursor(key);
                return;
            case 5: {
                byte index = (byte) (game.startScreen.mapPanel.selCol + game.startScreen.mapPanel.selRow * 10);
                if (gridItemIds[index] < 0) {
                    return;
                }
                byte limit = 10;
                if (game.playerData.stallLimitFlag != -1) {
                    limit = 20;
                }
                if (mode == 7) {
                    limit = (byte) (5 - offerSize);
                }
                // A cell that is already picked may still be changed at the limit; the entry
                // allows up to its stock and starts at the current pick or the bag count.
                if (selectedCount >= limit && Sprite.decodeValue((int) slotLevels[index], 2) == 0) {
                    if (mode == 7) {
                        game.mainScreen.showMessage("\u4e0d\u80fd\u9009\u62e9\u66f4\u591a\u7269\u54c1.", (byte) 6);
                        return;
                    }
                    game.mainScreen.showMessage("\u6700\u591a\u6446" + limit + "\u79cd\u5546\u54c1.", (byte) 6);
                    return;
                }
                openListText("\u6570\u91cf", 0, Sprite.decodeValue((int) prevLevels[index], 2), Sprite.decodeValue((int) slotLevels[index], 2) > 0 ? Sprite.decodeValue((int) slotLevels[index], 2) : (int) bagCountOf(gridItemIds[index]));
                ((BaseScreen) game.mainScreen).screenCode = 72;
                return;
            }
            case 6:
                // selectedCount is recounted from the cells before confirming, so it matches the
                // entries the stall packet will write.
                selectedCount = 0;
                for (byte i = 0; i < maxSlots; i++) {
                    if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                        selectedCount++;
                    }
                }
                if (selectedCount == 0) {
                    return;
                }
                // In mode 7 picks merge into the trade offer: an item already offered gets the new
                // count, a new one is appended with its catalogue data; the pick limit keeps
                // offerSize at five or below.
                if (mode == 7) {
                    for (byte i = 0; i < maxSlots; i++) {
                        if (Sprite.decodeValue((int) slotLevels[i], 2) > 0) {
                            boolean found = false;
                            for (byte j = 0; j < offerSize; j++) {
                                if (bagTypes[j] == 0 && gridItemIds[i] == bagIds[j]) {
                                    found = true;
                                    bagLevels[j] = slotLevels[i];
                                    break;
                                }
                            }
                            if (!found) {
                                bagTypes[offerSize] = 0;
                                bagIds[offerSize] = gridItemIds[i];
                                bagLevels[offerSize] = slotLevels[i];
                                bagNames[offerSize] = itemLabel(gridItemIds[i]);
                                bagDescs[offerSize] = itemText(gridItemIds[i]);
                                bagQuals[offerSize] = itemType(gridItemIds[i]);
                                bagSlotTypes[offerSize] = itemFlag(gridItemIds[i]);
                                bagSubTypes[offerSize] = itemSellType(gridItemIds[i]);
                                bagFlags[offerSize] = itemCategory(gridItemIds[i]);
                                bagCounts[offerSize] = 0;
                                offerSize++;
                            }
                        }
                    }
                    clearItems();
                    ((BaseScreen) game.mainScreen).screenCode = -76;
                    return;
                }
                // Outside trade picking, confirm opens screen 9, whose confirm sends the stall
                // packet.
                game.startScreen.menuIndex = 0;
                ((BaseScreen) game.mainScreen).screenCode = 9;
                return;
            case 7:
                // Back drops the grid and returns to the trade screen in mode 7, otherwise ends
                // the session.
                clearItems();
                if (mode == 7) {
                    ((BaseScreen) game.mainScreen).screenCode = -76;
                    return;
                }
                game.mainScreen.resetSession();
                break;
            default:
                break;
        }
    }

    /**
     * Bag amount of an item from the first matching snapshot entry, or 0 for a negative or missing
     * id.
     */
    private short bagCountOf(int id) {
        if (id < 0) {
            return 0;
        }
        for (byte i = 0; i < slotItemIds.length; i++) {
            if (slotItemIds[i] == id) {
                return (short) Sprite.decodeValue((int) slotAmounts[i], 2);
            }
        }
        return 0;
    }

    /**
     * Slot category of an item in the bag snapshot, or -1 when the id is negative or absent.
     */
    public final byte itemCategoryOf(int id) {
        if (id < 0) {
            return -1;
        }
        for (byte i = 0; i < slotItemIds.length; i++) {
            if (slotItemIds[i] == id) {
                return itemSlotTypes[i];
            }
        }
        return -1;
    }

    /**
     * Tier of a bag item; negative and absent ids give 1, the value that selects the alternate
     * third option label in handleBagGridKey.
     */
    public final byte itemTierOf(int id) {
        if (id < 0) {
            return 1;
        }
        for (byte i = 0; i < slotItemIds.length; i++) {
            if (slotItemIds[i] == id) {
                return itemTier[i];
            }
        }
        return 1;
    }

    /**
     * Index of the item in the bag snapshot, or -1; pickers use it to tell whether an item would
     * need a new bag slot.
     */
    private byte indexOfItem(int id) {
        for (byte i = 0; i < slotItemIds.length; i++) {
            if (slotItemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends packet 4206 (fashion flag, slot) to take an item off; a negative slot is ignored.
     * pendingFlag keeps the tab for the reload that follows.
     */
    private void sendUnequip(boolean fashion, byte slot) {
        if (slot < 0) {
            return;
        }
        pendingFlag = fashion;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(4206);
            out.writeByte(fashion ? 1 : 0);
            out.writeByte(slot);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }
        game.mainScreen.awaitEquip();
    }

    /**
     * Sends packet 4203 with the item id to equip it; the caller starts waiting for the reply.
     */
    private static void sendEquip(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(4203);
            out.writeInt(id);
            NetworkClient.enqueue(bytes.toByteArray());
            out.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Dispatches server replies by type. Each handler reads its fields in stream order; an
     * exception is printed and the rest of that reply is dropped.
     */
    public final void handlePacket(int type, int result, DataInputStream stream, String message) {
        try {
            switch (type) {
                case 2007:
                case 2014:
                    // The waiting flag is cleared before readBag, which handles its own read
                    // errors.
                    game.mainScreen.waiting = false;
                    readBag(result, stream);
                    return;
                case 2015:
                    // A 2015 warehouse transfer reply carries a byte, skipped here, and a message.
                    stream.readByte();
                    game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                    return;
                case 4202: {
                    game.mainScreen.waiting = false;
                    // 4202: the restore callback runs when stat 16 equals stat 20, stat 24 equals
                    // stat 26 and auto recovery is on, checked before the rest of the reply is
                    // read.
                    boolean success = stream.readByte() == 0;
                    if (game.playerData.getValue((byte) 16) == game.playerData.getValue((byte) 20)
                            && game.playerData.getValue((byte) 24) == game.playerData.getValue((byte) 26) && game.playerData.isAutoRecover()) {
                        game.playerData.onFullRestore();
                    }
                    short slot = stream.readShort();
                    short remaining = stream.readShort();
                    // A slot from 0 to 3 resets hpCooldown, one from 4 to 7 mpCooldown.
                    if (slot >= 0 && slot <= 7) {
                        if (slot >= 0 && slot <= 3) {
                            game.playerData.hpCooldown = 0;
                        } else {
                            game.playerData.mpCooldown = 0;
                        }
                    }
                    if (!success) {
                        game.mainScreen.resetSession();
                        return;
                    }
                    if (savedIndex > 0) {
                        game.startScreen.mapPanel.selRow = (byte) (savedIndex / 10);
                        game.startScreen.mapPanel.selCol = (byte) (savedIndex % 10);
                    }
                    mode = 0;
                    // A reply that returns to the equipment screen is read in mode 2 with canTrade
                    // false; a remaining count of 0 or less then restores mode 0 and canTrade.
                    if (game.mainScreen.prevScreen == 14) {
                        mode = 2;
                        canTrade = false;
                    }
                    readBag(result, stream);
                    // readBag already switched screens by mode. Other screens are restored from
                    // prevScreen, and their grid is dropped unless they were the bag (30) or
                    // equipment (14) screen.
                    if (game.mainScreen.prevScreen != 30 && game.mainScreen.prevScreen != 14) {
                        clearItems();
                    }
                    if (game.mainScreen.prevScreen == 14) {
                        if (remaining <= 0) {
                            mode = 0;
                            canTrade = true;
                        }
                        return;
                    }
                    ((BaseScreen) game.mainScreen).screenCode = game.mainScreen.prevScreen;
                    return;
                }
                case 6701:
                    readShopData(stream);
                    return;
                case 6702:
                    // 6702: two bytes and an int are skipped before the message.
                    try {
                        stream.readByte();
                        stream.readByte();
                        stream.readInt();
                        String text = stream.readUTF();
                        game.mainScreen.showMessage(text, (byte) 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6703:
                    try {
                        if (stream.readByte() == 1) {
                            game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                            return;
                        }
                        // A 6703 success carries 50 bytes handed to playerData.setData.
                        byte[] points = new byte[50];
                        stream.readFully(points);
                        game.playerData.setData(points);
                        game.mainScreen.showMessage("\u6d17\u70b9\u6210\u529f!", (byte) 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // 6704: a byte and a short are skipped before the message.
                case 6704:
                    try {
                        stream.readByte();
                        stream.readShort();
                        String text = stream.readUTF();
                        game.mainScreen.showMessage(text, (byte) 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6705:
                    try {
                        // 6705: two ints go to drawY and drawX, and flag 0 is set when drawY is
                        // smaller.
                        game.drawY = stream.readInt();
                        game.drawX = stream.readInt();
                        game.mainScreen.setFlag((byte) 0, game.drawY < game.drawX);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6706:
                    readMessage(stream);
                    return;
                case 6708: {
                    // 6708 with needRefresh: status 1 puts the text on dialog screen 22 in chat
                    // mode 1; otherwise needRefresh is cleared and the player's name is taken from
                    // the form field. Without needRefresh the same name update follows a success
                    // text.
                    if (game.needRefresh) {
                        if (stream.readByte() == 1) {
                            stream.readShort();
                            game.mainScreen.dialogText = stream.readUTF();
                            game.mainScreen.chatMode = 1;
                            GameScreen.textPage = 0;
                            ((BaseScreen) game.mainScreen).screenCode = 22;
                            return;
                        }
                        if (game.needRefresh) {
                            game.needRefresh = false;
                        }
                        game.mainScreen.showMessage("\u4fee\u6539\u6635\u79f0\u6210\u529f!", (byte) 0);
                        game.playerData.name = game.characterForm.nameField.getString().trim();
                        return;
                    }
                    try {
                        if (stream.readByte() == 1) {
                            stream.readShort();
                            game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                            return;
                        }
                        String text = stream.readUTF();
                        if (game.needRefresh) {
                            game.needRefresh = false;
                            text = "\u4fee\u6539\u6635\u79f0\u6210\u529f!";
                        }
                        game.mainScreen.showMessage(text, (byte) 0);
                        game.playerData.name = game.characterForm.nameField.getString().trim();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // 6711: flag 0 is set unless the status is 1, and the text is shown either way.
                case 6711:
                    try {
                        byte status = stream.readByte();
                        stream.readShort();
                        String text = stream.readUTF();
                        if (status != 1) {
                            game.mainScreen.setFlag((byte) 0, true);
                        }
                        game.mainScreen.showMessage(text, (byte) 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6712:
                    try {
                        // 6712: one byte per flag from flag 1 on; 1 sets the flag, anything else
                        // clears it.
                        for (byte i = 1; i < game.mainScreen.flags.length; i++) {
                            byte value = stream.readByte();
                            game.mainScreen.setFlag(i, value == 1);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                // 6713: status 1 carries a short and an error text; otherwise a fixed text is
                // shown.
                case 6713:
                    try {
                        if (stream.readByte() == 1) {
                            stream.readShort();
                            game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                            return;
                        }
                        game.mainScreen.showMessage("\u4f7f\u7528\u6210\u529f.", (byte) 0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6781:
                    try {
                        if (stream.readByte() == 1) {
                            game.mainScreen.showMessage(stream.readUTF(), (byte) 0);
                            return;
                        }
                        // 6781 opens another stall: balances are snapshotted from the player,
                        // entries (id, amount, name, description, type, flag, both prices, sell
                        // type, category, in a different order from the shop packet) fill a
                        // 100-cell grid, and stock goes to prevLevels with no picks, in mode 4 on
                        // screen 10.
                        stallOwnerId = stream.readInt();
                        newItemCount = 0;
                        coins = game.playerData.getValue((byte) 0);
                        goldCoins = game.playerData.gold;
                        byte count = stream.readByte();
                        int[] ids = new int[100];
                        byte[] amounts = new byte[100];
                        int[] sells = new int[100];
                        int[] buys = new int[100];
                        String[] names = new String[100];
                        String[] descs = new String[100];
                        byte[] types = new byte[100];
                        byte[] flags = new byte[100];
                        byte[] sellTypes = new byte[100];
                        byte[] categories = new byte[100];
                        for (byte i = 0; i < 100; i++) {
                            if (i < count) {
                                ids[i] = stream.readInt();
                                amounts[i] = stream.readByte();
                                names[i] = stream.readUTF();
                                descs[i] = stream.readUTF();
                                types[i] = stream.readByte();
                                flags[i] = stream.readByte();
                                sells[i] = stream.readInt();
                                buys[i] = stream.readInt();
                                sellTypes[i] = stream.readByte();
                                categories[i] = stream.readByte();
                            } else {
                                ids[i] = -1;
                                amounts[i] = 0;
                                names[i] = null;
                                descs[i] = null;
                                types[i] = 0;
                                flags[i] = 0;
                                sells[i] = 0;
                                buys[i] = 0;
                                sellTypes[i] = 0;
                                categories[i] = 0;
                            }
                        }
                        initSlots((byte) 100, ids, new short[ids.length]);
                        setItemInfo(ids, names, descs, types, flags, sellTypes, categories);
                        for (byte i = 0; i < count; i++) {
                            prevLevels[i] = (short) Sprite.encodeValue(amounts[i], 2);
                            sellPrices[i] = sells[i];
                            buyPrices[i] = buys[i];
                        }
                        mode = 4;
                        ((BaseScreen) game.mainScreen).screenCode = 10;
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                case 6783:
                    // 6783: result 1 shows the message; otherwise the stall id is stored and the
                    // player is marked as stalling.
                    if (result == 1) {
                        game.mainScreen.showMessage(message, (byte) 0);
                        return;
                    }
                    game.mainScreen.stallId = stream.readInt();
                    game.playerData.stalling = true;
                    game.mainScreen.showMessage("\u6446\u644a\u6210\u529f.", (byte) 0);
                    return;
                case 6784:
                    // 6784: result 1 adds the message to the start screen's history; otherwise
                    // stalling ends with a notice.
                    if (result == 1) {
                        game.startScreen.history.addElement(message);
                        break;
                    }
                    game.playerData.stalling = false;
                    game.mainScreen.showMessage("\u64a4\u644a\u6210\u529f.", (byte) 0);
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
