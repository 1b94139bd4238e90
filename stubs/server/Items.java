// The stand-in's items: each character's bag, worn equipment and fashion, warehouse and coins (GameCharacter.coins),
// the village shop and what the bag's messages do (InventoryPanel). Part of GameServer: called under its lock.
// 2014 bag (u8 mode: 0 bag, 2 equipment, 6 sell with prices, 8 warehouse, 9 bag beside the warehouse; 2017 actions
// 3 装备信息 and 10 背包行囊 too), 4202 use / discard / repair, 4203 equip, 4206 unequip, 4215 move, 4217 sort,
// 6701 shop, 6702 buy, 6715 sell, 2015 warehouse put / take, 1005 -5 fashion shown or hidden.
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Items {
    /**
     * An item of the catalogue. Ids below 10000 are equipment (GameScreen.typeOf); slot 9-15 is a fashion slot.
     * hp: what a potion restores (type 1 health, type 2 inner force). An equipment's type is its quality (0 plain).
     */
    static final class Def {
        final int id, slot, type, icon, sellType, price, sellPrice, hp;
        final String name, desc;

        Def(int id, String name, String desc, int slot, int type, int icon, int sellType, int price, int sellPrice, int hp) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.slot = slot;
            this.type = type;
            this.icon = icon;
            this.sellType = sellType;
            this.price = price;
            this.sellPrice = sellPrice;
            this.hp = hp;
        }
    }

    static final int SWORD = 1, CLOTH = 2, CAPE = 3, POTION = 10001, ELIXIR = 10002, ORE = 20001;
    /** type 3 can only be destroyed (GameScreen.isSpecialType) */
    static final Def[] DEFS = {
        new Def(SWORD, "铁剑", "武器 攻击+10", 0, 0, 2, 1, 80, 40, 0),
        new Def(CLOTH, "布衣", "衣服 防御+5", 1, 4, 3, 1, 60, 30, 0),
        new Def(CAPE, "红披风", "时装 披风", 9, 0, 4, 2, 0, 0, 0),
        new Def(POTION, "金创药", "恢复气血50点", -1, 1, 5, 0, 10, 5, 50),
        new Def(ELIXIR, "回气丹", "恢复内力50点", -1, 2, 6, 0, 10, 5, 50),
        new Def(ORE, "铁矿石", "打造材料", -1, 3, 7, 0, 0, 2, 0),
    };
    /** the village shop's goods (shop type 1: copper coins) */
    static final int[] SHOP = {POTION, ELIXIR, SWORD, CLOTH};
    static final int SHOP_TYPE = 1;
    static final int BAG_SIZE = 20, STORE_SIZE = 10, STACK = 99, EQUIP_SLOTS = 9, FASHION_SLOTS = 7, FULL = 100;
    // InventoryPanel modes
    static final int BAG = 0, EQUIPMENT = 2, SELL = 6, STORE = 8, DEPOSIT = 9;
    /** the main menu's 2017 actions that open the equipment and the bag */
    static final int ACTION_EQUIPMENT = 3, ACTION_BAG = 10;
    /** the main menu's 2017 actions 随身商店 and 随身仓库: the shop's and the warehouse's menus, as the chief's rows */
    static final int ACTION_SHOP = 43, ACTION_WAREHOUSE = 45;

    static Def def(int id) {
        for (Def d : DEFS) {
            if (d.id == id) return d;
        }
        return null;
    }

    /** One character's things: slots of {id, count} (id -1 empty), worn ids by slot with their durability. */
    public static final class Stash {
        final int[][] bag = new int[BAG_SIZE][2];
        final int[][] store = new int[STORE_SIZE][2];
        final int[] worn = new int[EQUIP_SLOTS];
        final int[] durability = new int[EQUIP_SLOTS];
        final int[] fashion = new int[FASHION_SLOTS];
        final boolean[] hidden = new boolean[FASHION_SLOTS];

        /** a new character: five potions, a sword, a cape and ore in the bag, worn cloth that wants repair */
        Stash() {
            clear(bag);
            clear(store);
            java.util.Arrays.fill(worn, -1);
            java.util.Arrays.fill(fashion, -1);
            add(bag, POTION, 5);
            add(bag, SWORD, 1);
            add(bag, CAPE, 1);
            add(bag, ORE, 3);
            worn[CLOTH_SLOT] = CLOTH;
            durability[CLOTH_SLOT] = 60;
        }

        static final int CLOTH_SLOT = 1;

        public int count(int id) { return total(bag, id); }
        public int stored(int id) { return total(store, id); }
        public int worn(int slot) { return worn[slot]; }
        public int durability(int slot) { return durability[slot]; }
        public int fashion(int slot) { return fashion[slot]; }
        public boolean hidden(int slot) { return hidden[slot]; }
        /** the item in bag slot i, -1 empty */
        public int bagSlot(int i) { return bag[i][0]; }
    }

    static void clear(int[][] slots) {
        for (int[] s : slots) {
            s[0] = -1;
            s[1] = 0;
        }
    }

    static int total(int[][] slots, int id) {
        int n = 0;
        for (int[] s : slots) {
            if (s[0] == id) n += s[1];
        }
        return n;
    }

    /** adds to the item's stack or the first empty slot; false when there is no room (nothing added) */
    static boolean add(int[][] slots, int id, int count) {
        for (int[] s : slots) {
            if (s[0] == id) {
                if (s[1] + count > STACK) return false;
                s[1] += count;
                return true;
            }
        }
        for (int[] s : slots) {
            if (s[0] == -1) {
                s[0] = id;
                s[1] = count;
                return true;
            }
        }
        return false;
    }

    /** takes count of the item; false when there are fewer */
    static boolean take(int[][] slots, int id, int count) {
        if (count <= 0 || total(slots, id) < count) return false;
        for (int[] s : slots) {
            if (s[0] != id) continue;
            int n = Math.min(count, s[1]);
            s[1] -= n;
            count -= n;
            if (s[1] == 0) s[0] = -1;
            if (count == 0) break;
        }
        return true;
    }

    static boolean room(int[][] slots, int id, int count) {
        for (int[] s : slots) {
            if (s[0] == id) return s[1] + count <= STACK;
        }
        for (int[] s : slots) {
            if (s[0] == -1) return true;
        }
        return false;
    }

    // ---- messages ----

    static GameServer.Reply handle(GameServer.GameCharacter c, int id, DataInputStream in, Combat combat) throws IOException {
        if (c == null) return null;
        Stash s = c.items;
        switch (id) {
            case 2014: return bag(c, in.readByte());
            case 4202: return use(c, in, combat);
            case 4203: return equip(c, in.readInt());
            case 4206: return unequip(c, in.readByte() == 1, in.readByte());
            case 4215: {
                int mode = in.readByte();
                int from = in.readByte(), to = in.readByte();
                int[][] slots = mode == STORE ? s.store : s.bag;
                if (from >= 0 && to >= 0 && from < slots.length && to < slots.length) {
                    int[] t = slots[from];
                    slots[from] = slots[to];
                    slots[to] = t;
                }
                return bag(c, mode);
            }
            case 4217: {
                int mode = in.readByte();
                sort(mode == STORE ? s.store : s.bag);
                return bag(c, mode);
            }
            case 6701: return shop(c, in);
            case 6702: return buy(c, in);
            case 6715: return sell(c, in);
            case 2015: return warehouse(c, in);
            default: return null;
        }
    }

    /** 1005 -5: 7 x u8 fashion hidden (InventoryPanel.handleSlotKey). No reply. */
    static void fashionShown(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        if (c == null) return;
        for (int i = 0; i < FASHION_SLOTS; i++) c.items.hidden[i] = in.readByte() == 1;
    }

    /** the slots in catalogue order, empty ones last */
    static void sort(int[][] slots) {
        for (int i = 0; i < slots.length; i++) {
            for (int j = i + 1; j < slots.length; j++) {
                int a = slots[i][0] < 0 ? Integer.MAX_VALUE : slots[i][0];
                int b = slots[j][0] < 0 ? Integer.MAX_VALUE : slots[j][0];
                if (b < a) {
                    int[] t = slots[i];
                    slots[i] = slots[j];
                    slots[j] = t;
                }
            }
        }
    }

    /**
     * 2014 (InventoryPanel.handleStage, flag 0): u8 n slots, n x {i32 id (-1 empty), u8 count, UTF name, UTF desc,
     * u8 category 0, u8 type, u8 icon, u8 sell type, u8 slot (equipment 0-8, fashion 9-15, else -1), u8 level 0,
     * u8 tier 0, u8 marked 0}; 9 worn x {i32 id, UTF name, UTF desc, u8 category 0, u8 type, u8 icon, u8 sell type,
     * u8 durability, u8 mark 0}; 9 x i16 look 0; 9 x u8 level 0; 9 x u8 gem 0; 7 fashion x {i32 id, UTF name,
     * UTF desc, u8 category 0, u8 type, u8 icon, u8 sell type}; i32 gold 0; i32 coins; mode 6: n x i32 sell price.
     * The slots are the warehouse's in mode 8, else the bag's.
     */
    static GameServer.Reply bag(GameServer.GameCharacter c, int mode) throws IOException {
        GameServer.Reply r = new GameServer.Reply(2014);
        writeBag(r.out, c, mode);
        return r;
    }

    static void writeBag(DataOutputStream out, GameServer.GameCharacter c, int mode) throws IOException {
        Stash s = c.items;
        int[][] slots = mode == STORE ? s.store : s.bag;
        out.writeByte(slots.length);
        for (int[] slot : slots) {
            Def d = def(slot[0]);
            if (d == null) {
                out.writeInt(-1);
                out.writeByte(0);
                out.writeUTF("");
                out.writeUTF("");
                for (int i = 0; i < 8; i++) out.writeByte(i == 4 ? -1 : 0); // the slot byte: none
                continue;
            }
            out.writeInt(d.id);
            out.writeByte(slot[1]);
            out.writeUTF(d.name);
            out.writeUTF(d.desc);
            out.writeByte(0);
            out.writeByte(d.type);
            out.writeByte(d.icon);
            out.writeByte(d.sellType);
            out.writeByte(d.slot);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
        }
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            writeWorn(out, def(s.worn[i]));
            out.writeByte(s.durability[i]);
            out.writeByte(0);
        }
        for (int i = 0; i < EQUIP_SLOTS; i++) out.writeShort(0);
        for (int i = 0; i < EQUIP_SLOTS; i++) out.writeByte(0);
        for (int i = 0; i < EQUIP_SLOTS; i++) out.writeByte(0);
        for (int i = 0; i < FASHION_SLOTS; i++) writeWorn(out, def(s.fashion[i]));
        out.writeInt(0);
        out.writeInt(c.coins);
        if (mode == SELL) {
            for (int[] slot : slots) {
                Def d = def(slot[0]);
                out.writeInt(d == null ? 0 : d.sellPrice);
            }
        }
    }

    static void writeWorn(DataOutputStream out, Def d) throws IOException {
        out.writeInt(d == null ? -1 : d.id);
        out.writeUTF(d == null ? "" : d.name);
        out.writeUTF(d == null ? "" : d.desc);
        out.writeByte(0);
        out.writeByte(d == null ? 0 : d.type);
        out.writeByte(d == null ? 0 : d.icon);
        out.writeByte(d == null ? 0 : d.sellType);
    }

    /**
     * 4202 (GameScreen.sendAction): i32 id, u8 count, u8 kind, UTF text. kind -1: discard count of the item;
     * a negative id: repair the worn item -id (a coin for ten points of durability); else use one.
     * Reply 4202: u8 0 done (1 refused), i16 potion slot (0-3 health, 4-7 inner force, else -1), i16 the item's
     * count left, then (done) the bag as in 2014. A potion is followed by 6706 (what it restored of the fighter's
     * health or qi, Combat), a repair or a refusal by 3001.
     */
    static GameServer.Reply use(GameServer.GameCharacter c, DataInputStream in, Combat combat) throws IOException {
        int id = in.readInt();
        int count = in.readByte();
        int kind = in.readByte();
        in.readUTF();
        Stash s = c.items;
        if (id < 0) return repair(c, -id);
        Def d = def(id);
        if (d == null || s.count(id) == 0) return refused(4202, "你没有这件物品");
        if (kind == -1) {
            take(s.bag, id, Math.max(1, Math.min(count, s.count(id))));
            return done(c, -1, s.count(id));
        }
        if (d.type != 1 && d.type != 2) return refused(4202, d.name + "不能使用");
        take(s.bag, id, 1);
        GameServer.Reply r = done(c, d.type == 1 ? 0 : 4, s.count(id));
        // 6706 (InventoryPanel.readMessage): u8 0, u8 value (16 health, 24 inner force), i16 amount
        GameServer.Reply effect = new GameServer.Reply(6706);
        effect.out.writeByte(0);
        effect.out.writeByte(d.type == 1 ? 16 : 24);
        effect.out.writeShort(combat.restore(c, d.type == 1, d.hp));
        r.next = effect;
        return r;
    }

    static GameServer.Reply repair(GameServer.GameCharacter c, int id) throws IOException {
        Stash s = c.items;
        for (int i = 0; i < EQUIP_SLOTS; i++) {
            if (s.worn[i] != id) continue;
            int cost = (FULL - s.durability[i]) / 10;
            if (cost == 0) return refused(4202, def(id).name + "不需要修理");
            if (cost > c.coins) return refused(4202, "修理需要" + cost + "铜钱，你只有" + c.coins + "铜钱");
            c.coins -= cost;
            s.durability[i] = FULL;
            GameServer.Reply r = done(c, -1, 0);
            r.next = line("修理" + def(id).name + "花费" + cost + "铜钱，还剩" + c.coins + "铜钱");
            return r;
        }
        return refused(4202, "只能修理身上的装备");
    }

    static GameServer.Reply done(GameServer.GameCharacter c, int potionSlot, int left) throws IOException {
        GameServer.Reply r = new GameServer.Reply(4202);
        r.out.writeByte(0);
        r.out.writeShort(potionSlot);
        r.out.writeShort(left);
        writeBag(r.out, c, BAG);
        return r;
    }

    /** a refused request: its id with u8 1, i16 -1, i16 0 (InventoryPanel goes back to the map), and a system line */
    static GameServer.Reply refused(int id, String text) throws IOException {
        GameServer.Reply r = new GameServer.Reply(id);
        r.out.writeByte(1);
        r.out.writeShort(-1);
        r.out.writeShort(0);
        r.next = line(text);
        return r;
    }

    /** 3001: u8 3 (system), UTF text */
    static GameServer.Reply line(String text) throws IOException {
        GameServer.Reply r = new GameServer.Reply(3001);
        r.out.writeByte(3);
        r.out.writeUTF(text);
        return r;
    }

    /** 4203: i32 id: wears the item; what was worn in its slot goes back to the bag. Reply: the bag (2014). */
    static GameServer.Reply equip(GameServer.GameCharacter c, int id) throws IOException {
        Stash s = c.items;
        Def d = def(id);
        if (d != null && d.slot >= 0 && take(s.bag, id, 1)) {
            boolean isFashion = d.slot >= EQUIP_SLOTS;
            int[] slots = isFashion ? s.fashion : s.worn;
            int slot = isFashion ? d.slot - EQUIP_SLOTS : d.slot;
            if (slots[slot] >= 0 && !add(s.bag, slots[slot], 1)) {
                add(s.bag, id, 1);
            } else {
                slots[slot] = id;
                if (!isFashion) s.durability[slot] = FULL;
            }
        }
        return bag(c, BAG);
    }

    /** 4206: u8 fashion, u8 slot: the worn item goes to the bag when there is room. Reply: the bag (2014). */
    static GameServer.Reply unequip(GameServer.GameCharacter c, boolean isFashion, int slot) throws IOException {
        Stash s = c.items;
        int[] slots = isFashion ? s.fashion : s.worn;
        if (slot >= 0 && slot < slots.length && slots[slot] >= 0 && add(s.bag, slots[slot], 1)) {
            slots[slot] = -1;
            if (!isFashion) s.durability[slot] = 0;
        }
        return bag(c, BAG);
    }

    /**
     * 6701 (InventoryPanel.requestShop): u8, u8 -> 6701 (readShopData): u8 shop type 1 (copper coins), i32 coins,
     * u8 n, n x {i32 id, i32 price, i32 price before a discount, UTF name, UTF desc, u8 type, u8 icon, u8 sell type,
     * u8 category 0, u8 quality 0, i16 value 0, u8 group 0}, UTF message ("": none).
     */
    static GameServer.Reply shop(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readByte();
        in.readByte();
        GameServer.Reply r = new GameServer.Reply(6701);
        r.out.writeByte(SHOP_TYPE);
        r.out.writeInt(c.coins);
        r.out.writeByte(SHOP.length);
        for (int id : SHOP) {
            Def d = def(id);
            r.out.writeInt(d.id);
            r.out.writeInt(d.price);
            r.out.writeInt(d.price);
            r.out.writeUTF(d.name);
            r.out.writeUTF(d.desc);
            r.out.writeByte(d.type);
            r.out.writeByte(d.icon);
            r.out.writeByte(d.sellType);
            r.out.writeByte(0);
            r.out.writeByte(0);
            r.out.writeShort(0);
            r.out.writeByte(0);
        }
        r.out.writeUTF("");
        return r;
    }

    /**
     * 6702 (InventoryPanel.handleGiftSend): u8 shop type, u8 n, n x {u8 shop slot, i32 id, u8 count}. The goods cost
     * their shop price; refused when the coins do not cover it or the bag has no room. Reply 6702: u8 0 bought
     * (1 refused), u8 n, i32 coins now, UTF text.
     */
    static GameServer.Reply buy(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readByte();
        int n = in.readByte();
        int[] ids = new int[n], counts = new int[n];
        int cost = 0;
        String refusal = null;
        for (int i = 0; i < n; i++) {
            int slot = in.readByte();
            ids[i] = in.readInt();
            counts[i] = in.readByte();
            Def d = slot >= 0 && slot < SHOP.length && SHOP[slot] == ids[i] ? def(ids[i]) : null;
            if (d == null || counts[i] <= 0) refusal = "本店没有这件商品";
            else cost += d.price * counts[i];
        }
        Stash s = c.items;
        if (refusal == null && cost > c.coins) refusal = "铜钱不足：需要" + cost + "铜钱，你只有" + c.coins + "铜钱。";
        if (refusal == null) {
            int[][] trial = copy(s.bag);
            for (int i = 0; i < n && refusal == null; i++) {
                if (!add(trial, ids[i], counts[i])) refusal = "背包已满。";
            }
            if (refusal == null) {
                for (int i = 0; i < n; i++) add(s.bag, ids[i], counts[i]);
                c.coins -= cost;
            }
        }
        GameServer.Reply r = new GameServer.Reply(6702);
        r.out.writeByte(refusal == null ? 0 : 1);
        r.out.writeByte(n);
        r.out.writeInt(c.coins);
        r.out.writeUTF(refusal != null ? refusal : "购买成功，花费" + cost + "铜钱，还剩" + c.coins + "铜钱。");
        return r;
    }

    static int[][] copy(int[][] slots) {
        int[][] c = new int[slots.length][];
        for (int i = 0; i < slots.length; i++) c[i] = slots[i].clone();
        return c;
    }

    /**
     * 6715 (InventoryPanel.handleSendGift): u8 n, n x {i32 id, i16 count (Sprite.encodeValue(count, 2))}: the items
     * leave the bag, the coins rise by their sell prices. Reply: the bag with the sell prices (2014, mode 6).
     */
    static GameServer.Reply sell(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            int id = in.readInt();
            int count = (in.readShort() & 0x7ffe) >> 1;
            Def d = def(id);
            if (d != null && d.sellPrice > 0 && take(c.items.bag, id, count)) c.coins += d.sellPrice * count;
        }
        return bag(c, SELL);
    }

    /**
     * 2015 (InventoryPanel.handleSellKey): u8 mode (9 put in, 8 take out), u8 1, i32 id, i32 count -> 2015: u8 0 done
     * (1 refused), UTF text.
     */
    static GameServer.Reply warehouse(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int mode = in.readByte();
        in.readByte();
        int id = in.readInt();
        int count = in.readInt();
        Stash s = c.items;
        int[][] from = mode == DEPOSIT ? s.bag : s.store, to = mode == DEPOSIT ? s.store : s.bag;
        Def d = def(id);
        String text;
        boolean done = false;
        if (d == null || total(from, id) < count || count <= 0) {
            text = "数量不对。";
        } else if (!room(to, id, count)) {
            text = mode == DEPOSIT ? "仓库已满。" : "背包已满。";
        } else {
            take(from, id, count);
            add(to, id, count);
            done = true;
            text = (mode == DEPOSIT ? "存入" : "取出") + d.name + "×" + count + "，仓库里有" + total(s.store, id)
                    + "个，背包里有" + total(s.bag, id) + "个。";
        }
        GameServer.Reply r = new GameServer.Reply(2015);
        r.out.writeByte(done ? 0 : 1);
        r.out.writeUTF(text);
        return r;
    }

    // ---- the chief's rows for them (NpcMenus) ----

    /** ScriptMenu's warehouse menu: a jump of its list puts in (row 0: mode 9) or takes out (row 1: mode 8) by 2014 */
    static final int WAREHOUSE_MENU = 120;
    /** a menu of this type opens the shop's own menu (GameScreen state 94: buy, sell, repair) instead of its entries */
    static final int SHOP_MENU = 119;
    static final int WAREHOUSE_ENTRY = 108, SHOP_ENTRY = 109;

    /** the warehouse: a list of two rows whose jump (fire) carries a row arg other than -1 */
    static GameServer.Reply warehouseMenu() throws IOException {
        return new NpcMenus.Menu().entry(WAREHOUSE_ENTRY, NpcMenus.LIST, "村中仓库", new String[] {"选择", "返回", "选择"},
                new int[] {NpcMenus.JUMP, NpcMenus.JUMP, NpcMenus.JUMP}, new int[] {0, -1, 0})
                .rows(new int[] {1, 2}, new String[] {"存放物品", "取出物品"}, new int[] {1, 2})
                .reply(2009, WAREHOUSE_ENTRY, WAREHOUSE_MENU);
    }

    /** the shop: one info entry in a menu of type SHOP_MENU */
    static GameServer.Reply shopMenu() throws IOException {
        return new NpcMenus.Menu().entry(SHOP_ENTRY, NpcMenus.INFO, "杂货铺", NpcMenus.CLOSE_LABELS, NpcMenus.CLOSE_TYPES,
                NpcMenus.CLOSE_ARGS).rows(new int[0], new String[0]).reply(2009, SHOP_ENTRY, SHOP_MENU);
    }
}
