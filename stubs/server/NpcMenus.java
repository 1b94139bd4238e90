// The stand-in's NPC script menus (ScriptMenu.load layout, requested by 2016, answered by 2009) and its
// notice with options (2010, MenuScreen; an option's action comes back as 2017). Part of GameServer.
// The village chief (NPC 1 of map 1): a greeting dialog (chat, or his affairs), a list of affairs: a gift to
// choose, a donation (number input), a name to register (text input), the village notice, the region teleport
// (menu type 121: a list of the map cells; ScriptMenu sends the chosen one's 2008, answered by the world map),
// the warehouse, the shop, and a guild to found (text input, answered by Social.found).
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class NpcMenus {
    // entry kinds (ScriptMenu.actionType)
    static final int LIST = 0, INFO = 1, DIALOG = 3, TEXT = 5, NUMBER = 6;
    // command types (ScriptMenu.nextIds): jump to the entry arg (-1 closes), submit to the server (2009)
    static final int JUMP = 1, SUBMIT = 2;
    // the chief's entries
    static final int GREETING = 101, AFFAIRS = 102, GIFT = 103, DONATE = 104, NAME = 105, ANSWER = 106, REGIONS = 107;
    /** ScriptMenu's region menu: a jump of its list is MapPanel.requestCell with the row's arg (the cell's map id) */
    static final int REGION_MENU = 121;
    // rows of the affairs list
    static final int AFFAIR_GIFT = 1, AFFAIR_DONATE = 2, AFFAIR_NAME = 3, AFFAIR_NOTICE = 4, AFFAIR_TELEPORT = 5,
            AFFAIR_WAREHOUSE = 6, AFFAIR_SHOP = 7, AFFAIR_GUILD = 8;
    static final String[] AFFAIR_NAMES = {"领取新手礼", "捐献铜钱", "登记名号", "村中告示", "区域传送", "村中仓库", "杂货铺",
            "创建帮派"};
    /** the 2017 action of the notice's claim option */
    static final int NOTICE_CLAIM = 100;
    static final int GIFT_COINS = 100;
    // notice option actions (MenuScreen.executeOption)
    static final int CLOSE = 0, SEND_ACTION = 4;

    /** A script menu being written: its entries in ScriptMenu.load's layout. */
    static final class Menu {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        int count;

        /**
         * An entry: i16 id, u8 kind, UTF text, 3 commands {UTF label, i16 type, i32 arg} (0: left soft / first
         * choice / fire in a list, 1: back, 2: second choice / left soft in a list), then its rows.
         */
        Menu entry(int id, int kind, String text, String[] labels, int[] types, int[] args) throws IOException {
            count++;
            out.writeShort(id);
            out.writeByte(kind);
            out.writeUTF(text);
            for (int i = 0; i < 3; i++) {
                out.writeUTF(labels[i]);
                out.writeShort(types[i]);
                out.writeInt(args[i]);
            }
            return this;
        }

        /** the rows of the last entry: i16 n, n x {i32 id, UTF name, UTF desc, 7 x i32} */
        Menu rows(int[] ids, String[] names) throws IOException {
            return rows(ids, names, new int[ids.length]);
        }

        /** rows whose commands 0 and 2 carry an arg each */
        Menu rows(int[] ids, String[] names, int[] args) throws IOException {
            out.writeShort(ids.length);
            for (int i = 0; i < ids.length; i++) {
                out.writeInt(ids[i]);
                out.writeUTF(names[i]);
                out.writeUTF("");
                out.writeInt(args[i]);  // arg of command 0 on this row
                out.writeInt(-1);   // arg of command 1 (back): -1 closes
                out.writeInt(args[i]);  // arg of command 2
                out.writeInt(0);
                out.writeInt(0);    // count shown beside the row
                out.writeInt(0);
                out.writeInt(0);
            }
            return this;
        }

        /** i16 first entry, u8 n entries, entries, i16 menu type */
        GameServer.Reply reply(int replyId, int first, int menuType) throws IOException {
            GameServer.Reply r = new GameServer.Reply(replyId);
            r.out.writeShort(first);
            r.out.writeByte(count);
            bytes.writeTo(r.out);
            r.out.writeShort(menuType);
            return r;
        }
    }

    static final String[] CLOSE_LABELS = {"", "", "确定"};
    static final int[] CLOSE_TYPES = {JUMP, JUMP, JUMP};
    static final int[] CLOSE_ARGS = {-1, -1, -1};

    /** 2016: i16 menu type; an NPC's id asks for that NPC's menu on the character's map, REGION_MENU the regions (the shop's 区域传送) */
    static GameServer.Reply request(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int type = in.readShort();
        GameServer.MapDef m = c == null ? null : GameServer.map(c.mapId);
        if (m == null) return null;
        if (type == REGION_MENU) return regions();
        for (GameServer.NpcDef npc : m.npcs) {
            if (npc.id == type) return chief(npc);
        }
        return null;
    }

    /** the chief's menu: the greeting dialog, which jumps to the affairs list */
    static GameServer.Reply chief(GameServer.NpcDef npc) throws IOException {
        Menu menu = new Menu();
        menu.entry(GREETING, DIALOG, npc.name + "：" + npc.text + "有什么事吗？", new String[] {"闲聊", "离开", "事务"},
                new int[] {SUBMIT, JUMP, JUMP}, new int[] {0, -1, AFFAIRS}).rows(new int[0], new String[0]);
        menu.entry(AFFAIRS, LIST, "村长事务", new String[] {"选择", "返回", "选择"}, new int[] {SUBMIT, JUMP, SUBMIT},
                new int[] {0, -1, 0}).rows(new int[] {AFFAIR_GIFT, AFFAIR_DONATE, AFFAIR_NAME, AFFAIR_NOTICE, AFFAIR_TELEPORT,
                AFFAIR_WAREHOUSE, AFFAIR_SHOP, AFFAIR_GUILD},
                AFFAIR_NAMES);
        return menu.reply(2016, GREETING, npc.id);
    }

    /** a text answer: one info entry whose commands all close */
    static GameServer.Reply answer(String text) throws IOException {
        return new Menu().entry(ANSWER, INFO, text, CLOSE_LABELS, CLOSE_TYPES, CLOSE_ARGS).rows(new int[0], new String[0])
                .reply(2009, ANSWER, 1);
    }

    /** 2009: i32 entry, u8 command, u8 kind, then by kind (ScriptMenu.handleOption) */
    static GameServer.Reply reply(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int entry = in.readInt();
        in.readByte();
        int kind = in.readByte();
        if (c == null) return null;
        if (kind == LIST) {
            int row = in.readInt();
            if (entry == AFFAIRS) return affair(c, row);
            if (entry == Menus.PK_ENTRY) return Menus.pk(c, row);
        } else if (kind == DIALOG) {
            int arg = in.readInt();
            in.readInt();
            if (entry == GREETING) return answer(chat(c));
            if (entry == GIFT) return gift(c, arg);
        } else if (kind == NUMBER) {
            in.readInt();
            int value = in.readInt();
            if (entry == DONATE) return donate(c, value);
        } else if (kind == TEXT) {
            in.readInt();
            String text = in.readUTF().trim();
            if (entry == NAME) return name(c, text);
        }
        return null;
    }

    static String chat(GameServer.GameCharacter c) {
        String who = c.title.length() > 0 ? "「" + c.title + "」" + c.nickname : c.nickname;
        if (c.donated > 0) return "村长：" + who + "，多谢你捐的" + c.donated + "铜钱，村里的井修好了。";
        return "村长：" + who + "，城外野猪很多，出门小心。";
    }

    static GameServer.Reply affair(GameServer.GameCharacter c, int row) throws IOException {
        Menu menu = new Menu();
        switch (row) {
            case AFFAIR_GIFT:
                if (c.gift != 0) return answer("村长：新手礼你已经领过了。");
                menu.entry(GIFT, DIALOG, "村长：新手礼二选一。", new String[] {GIFT_COINS + "铜钱", "离开", "金创药"},
                        new int[] {SUBMIT, JUMP, SUBMIT}, new int[] {1, -1, 2});
                return menu.rows(new int[0], new String[0]).reply(2009, GIFT, 1);
            case AFFAIR_DONATE:
                menu.entry(DONATE, NUMBER, "捐献铜钱", new String[] {"", "返回", "捐献"}, new int[] {JUMP, JUMP, SUBMIT},
                        new int[] {-1, -1, 0});
                return menu.rows(new int[0], new String[0]).reply(2009, DONATE, 1);
            case AFFAIR_NAME:
                // ScriptMenu.showEntry: the text after 〒 is the TextBox's initial content
                menu.entry(NAME, TEXT, "你的名号〒" + c.title, new String[] {"", "返回", "确定"},
                        new int[] {JUMP, JUMP, SUBMIT}, new int[] {-1, -1, 0});
                return menu.rows(new int[0], new String[0]).reply(2009, NAME, 1);
            case AFFAIR_NOTICE:
                return notice("新手村告示：初到本村的侠客可到村长处领取" + GIFT_COINS + "铜钱。城外有野猪出没。",
                        new String[] {"领取铜钱", "关闭"}, new int[] {SEND_ACTION, CLOSE}, new int[] {NOTICE_CLAIM, 0});
            case AFFAIR_TELEPORT:
                return regions();
            case AFFAIR_WAREHOUSE:
                return Items.warehouseMenu();
            case AFFAIR_SHOP:
                return Items.shopMenu();
            case AFFAIR_GUILD:
                // the name submitted goes to Social.found
                menu.entry(Social.GUILD_NAME, TEXT, "帮派名称〒", new String[] {"", "返回", "创建"},
                        new int[] {JUMP, JUMP, SUBMIT}, new int[] {-1, -1, 0});
                return menu.rows(new int[0], new String[0]).reply(2009, Social.GUILD_NAME, 1);
            default:
                return null;
        }
    }

    /** the region menu (121): a row a map cell, fire (command 0) jumps with the cell's map id, back closes */
    static GameServer.Reply regions() throws IOException {
        int[] ids = new int[GameServer.MAPS.length];
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = GameServer.MAPS[i].id;
            names[i] = GameServer.MAPS[i].name;
        }
        return new Menu().entry(REGIONS, LIST, "区域传送：选择要去的区域", new String[] {"传送", "返回", "传送"},
                new int[] {JUMP, JUMP, JUMP}, new int[] {0, -1, 0}).rows(ids, names, ids).reply(2009, REGIONS, REGION_MENU);
    }

    static GameServer.Reply gift(GameServer.GameCharacter c, int choice) throws IOException {
        if (c.gift != 0) return answer("村长：新手礼你已经领过了。");
        c.gift = choice;
        if (choice == 1) {
            c.coins += GIFT_COINS;
            return answer("你得到了" + GIFT_COINS + "铜钱，现有" + c.coins + "铜钱。");
        }
        if (!Items.add(c.items.bag, Items.POTION, 1)) return answer("背包已满，金创药没能放下。");
        return answer("你得到了金创药。");
    }

    static GameServer.Reply donate(GameServer.GameCharacter c, int value) throws IOException {
        if (value <= 0) return answer("村长：捐多少都行，可不能是零。");
        if (value > c.coins) return answer("你只有" + c.coins + "铜钱，捐不出" + value + "。");
        c.coins -= value;
        c.donated += value;
        return answer("你捐献了" + value + "铜钱，还剩" + c.coins + "铜钱。村长很感激。");
    }

    static GameServer.Reply name(GameServer.GameCharacter c, String text) throws IOException {
        if (text.length() < 1 || text.length() > 8) return answer("村长：名号须为1-8个字。");
        c.title = text;
        return answer("村长：记下了，「" + text + "」" + c.nickname + "。");
    }

    /**
     * 2010 notice (GameScreen.readNotice): u8 role 0, u8 level 0 (back closes), u8 kind 0, u8 pending 0, i8 face -1,
     * UTF text, UTF back label, u8 n x {UTF label, u8 action, i32 map, i16 y, UTF url, i32 2017 value}
     */
    static GameServer.Reply notice(String text, String[] labels, int[] actions, int[] values) throws IOException {
        GameServer.Reply r = new GameServer.Reply(2010);
        r.out.writeByte(0);
        r.out.writeByte(0);
        r.out.writeByte(0);
        r.out.writeBoolean(false);
        r.out.writeByte(-1);
        r.out.writeUTF(text);
        r.out.writeUTF("关闭");
        r.out.writeByte(labels.length);
        for (int i = 0; i < labels.length; i++) {
            r.out.writeUTF(labels[i]);
            r.out.writeByte(actions[i]);
            r.out.writeInt(0);
            r.out.writeShort(0);
            r.out.writeUTF("");
            r.out.writeInt(values[i]);
        }
        return r;
    }

    /** 2017 action NOTICE_CLAIM (the notice's option): the coins once, answered by a notice */
    static GameServer.Reply claim(GameServer.GameCharacter c) throws IOException {
        String text;
        if (c.noticeClaimed) {
            text = "告示上的铜钱你已经领过了，现有" + c.coins + "铜钱。";
        } else {
            c.noticeClaimed = true;
            c.coins += GIFT_COINS;
            text = "领取成功：得到" + GIFT_COINS + "铜钱，现有" + c.coins + "铜钱。";
        }
        return notice(text, new String[] {"确定"}, new int[] {CLOSE}, new int[] {0});
    }
}
