// The stand-in's answers to the player's own menus. Part of GameServer, which hands it these messages:
// 2017 action 0 (人物属性) and 1015 attribute points: the attributes (reply 1015, AttributePointsPanel.setup);
// 2011 skill tree (mode 0) or meridian chart (mode 1) and 4207 learn/train: the grid (reply 2011,
// MartialArtsMenu.readState), a refusal as 4207 text; 1005 -6 the hotkeys (Fighter.saveShortcuts), kept here;
// 2016 menus 126 (功能介绍) and 132-135 (快捷配置); 2017 action 40 (兑换元宝): the recharge menu (2016 type 130
// followed by the offers in MainGameCanvas.loadGameConfig's layout); 8103 card recharge: always refused.
// The main menu's entries whose screen is the server's (entry): a list of what the server keeps (friends, the
// blocked, the players near, the ranking by level, the PK modes) or a text (ScriptMenu's list and info entries).
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Menus {
    /** 2017 actions: 人物属性, 兑换元宝 */
    static final int ATTRIBUTES = 0, RECHARGE = 40;
    static final int RECHARGE_MENU = 130, INTRO_MENU = 126, HOTBAR_MENU = 132;
    static final int START_POINTS = 5, START_ATTR = 5, START_QI = 300;
    /** first skill id of each sect's tree (MartialArtsMenu's tutorial ids), meridian points 41-60 */
    static final int[] SECT_SKILLS = {31, 1, 11, 21};
    static final int SKILLS = 4, FIRST_POINT = 41, POINTS = 20, POINT_COLS = 5;
    static final int SKILL_MAX = 90, POINT_MAX = 5;
    static final String[] SKILL_TEXTS = {"本门入门武功.", "本门进阶武功.", "本门高深武功.", "本门心法(被动)."};

    /** What the menus keep of a character. */
    public static final class Stats {
        int free = START_POINTS;
        /** 外功, 内功, 筋骨, 元气 */
        final int[] attrs = {START_ATTR, START_ATTR, START_ATTR, START_ATTR};
        int qi = START_QI;
        final int[] skills = new int[SKILLS];
        final int[] points = new int[POINTS];
        final int[][] shortcuts = new int[16][];
        /** the captcha the last recharge menu gave */
        int captcha;

        public int getFree() { return free; }
        public int getAttr(int i) { return attrs[i]; }
        public int getQi() { return qi; }
        public int getSkillLevel(int i) { return skills[i]; }
        /** {id, type} bound to hotkey slot i (1005 -6), null before the client sent any */
        public int[] getShortcut(int i) { return shortcuts[i] == null ? null : shortcuts[i].clone(); }
    }

    /** 2017 actions (tab * 10 + row) answered by entry */
    static final int QUESTS = 4, PK = 5, FORGE = 12, FRIENDS = 22, BLOCKED = 23, EVENTS = 24, BOARD = 25, NEARBY = 30,
            RANKING = 34, TREASURES = 41, QUERY = 42, MAIL = 44, MARKET = 46, SERVICE = 53;
    static final List<Integer> ENTRIES = java.util.Arrays.asList(QUESTS, PK, FORGE, FRIENDS, BLOCKED, EVENTS, BOARD,
            NEARBY, RANKING, TREASURES, QUERY, MAIL, MARKET, SERVICE);
    /** the PK modes' list entry; fire on a row sends it back (2009, NpcMenus.reply) */
    static final int PK_ENTRY = 205;
    static final String[] PK_MODES = {"和平模式", "组队模式", "帮派模式", "全体模式"};
    static final String[] CLOSE_LIST = {"", "返回", ""};

    private final Map<Integer, Stats> stats = new HashMap<Integer, Stats>();
    private final Random random = new Random();
    /** the level, health and qi are fighting's (Combat) */
    private final GameServer server;

    Menus(GameServer server) {
        this.server = server;
    }

    Stats stats(GameServer.GameCharacter c) {
        Stats s = stats.get(c.id);
        if (s == null) {
            s = new Stats();
            stats.put(c.id, s);
        }
        return s;
    }

    /** what the menus keep of the character with this id (GameCharacter.getId), null before it used them */
    public synchronized Stats getStats(int characterId) {
        return stats.get(characterId);
    }

    /** whether the message is one of these menus' (peeks at its first field) */
    static boolean handles(int id, DataInputStream in) throws IOException {
        switch (id) {
            case 1015: case 2011: case 4207: case 8103: return true;
            case 2017: case 1005: case 2016: break;
            default: return false;
        }
        in.mark(8);
        int first = id == 2016 ? in.readShort() : in.readByte();
        in.reset();
        if (id == 2017) return first == ATTRIBUTES || first == RECHARGE;
        if (id == 1005) return first == -6;
        return first == INTRO_MENU || first == RECHARGE_MENU || (first >= HOTBAR_MENU && first < HOTBAR_MENU + 4);
    }

    synchronized GameServer.Reply handle(GameServer.GameCharacter c, int id, DataInputStream in) throws IOException {
        if (c == null) return null;
        Stats s = stats(c);
        switch (id) {
            case 2017: return in.readByte() == ATTRIBUTES ? attributes(c, s) : recharge(s);
            case 1015: return allot(c, s, in);
            case 2011: return grid(c, s, in.readByte());
            case 4207: return train(c, s, in);
            case 1005: in.readByte(); for (int i = 0; i < 16; i++) s.shortcuts[i] = new int[] {in.readInt(), in.readByte()}; return null;
            case 2016: return menu(s, in.readShort());
            case 8103: return refuseCard(s, in);
            default: return null;
        }
    }

    /**
     * Reply 1015: i16 free points, i16 level, then AttributePointsPanel.setup's fields: UTF label, UTF name, UTF title,
     * u8 sect, u8 sect look, i32 value by icon 66 (yuanbao), i32 value by the item icon, i32 x 2 inner power bonus,
     * 4 x {i32 value, i32 up to} (外功, 内功, 筋骨, 元气), 4 x i32 (帮贡, 善恶, 身法, 精气), i32 health, health max,
     * inner, inner max, UTF remark, i32 master, i32 master id, u8 bonus flag, 5 x i32 crystals, i32 intimacy,
     * UTF master/apprentice name, i32 bond level, u8 relation (0 has a master, 1 has an apprentice, 2 none), i32 bond bonus.
     */
    GameServer.Reply attributes(GameServer.GameCharacter c, Stats s) throws IOException {
        Combat.Fighter f = server.combat.fighter(c);
        GameServer.Reply r = new GameServer.Reply(1015);
        r.out.writeShort(s.free);
        r.out.writeShort(f.level);
        r.out.writeUTF("等级 " + f.level);
        r.out.writeUTF(c.nickname);
        r.out.writeUTF(c.title);
        r.out.writeByte(c.sect);
        r.out.writeByte(c.gender);
        r.out.writeInt(0);
        r.out.writeInt(0);
        r.out.writeInt(0);
        r.out.writeInt(0);
        for (int i = 0; i < 4; i++) {
            r.out.writeInt(s.attrs[i]);
            r.out.writeInt(s.attrs[i]);
        }
        r.out.writeInt(0);
        r.out.writeInt(0);
        r.out.writeInt(START_ATTR);
        r.out.writeInt(START_ATTR);
        r.out.writeInt(f.health);
        r.out.writeInt(server.combat.maxHealth(c, f));
        r.out.writeInt(f.qi);
        r.out.writeInt(server.combat.maxQi(c, f));
        r.out.writeUTF("");
        r.out.writeInt(0);
        r.out.writeInt(0);
        r.out.writeByte(0);
        for (int i = 0; i < 5; i++) r.out.writeInt(0);
        r.out.writeInt(0);
        r.out.writeUTF("");
        r.out.writeInt(0);
        r.out.writeByte(2);
        r.out.writeInt(0);
        return r;
    }

    /**
     * 1015: 4 x u8 points on 外功, 内功, 筋骨, 元气; more than the free points (or a negative) changes nothing.
     * The attributes are followed by the player's values (2005), whose maxima rise with 筋骨 and 元气.
     */
    GameServer.Reply allot(GameServer.GameCharacter c, Stats s, DataInputStream in) throws IOException {
        int[] add = new int[4];
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            add[i] = in.readByte();
            sum += add[i];
            if (add[i] < 0) sum = Integer.MAX_VALUE / 2;
        }
        if (sum <= s.free) {
            for (int i = 0; i < 4; i++) s.attrs[i] += add[i];
            s.free -= sum;
        }
        GameServer.Reply r = attributes(c, s);
        r.next = server.combat.values(c);
        return r;
    }

    /**
     * Reply 2011 (MartialArtsMenu.readState): i32 0, i32 coins, i32 qi, i32 0, i32 meridian points opened,
     * i32 points in all, then MapPanel.readGrid mode 1: u8 rows, u8 cols, rows x cols x {u8 cell, i16 id, UTF text,
     * u8 level, i16 max level, i32 qi cost, i32 coin cost (the chart: success rate %)}. The tree (mode 0): the
     * sect's four skills in a row, levels in 阶 (max 9重 = 90); the chart (mode 1): points 41-60, levels in 重 (max 5).
     */
    GameServer.Reply grid(GameServer.GameCharacter c, Stats s, int mode) throws IOException {
        GameServer.Reply r = new GameServer.Reply(2011);
        int opened = 0;
        for (int i = 0; i < POINTS; i++) if (s.points[i] > 0) opened++;
        r.out.writeInt(0);
        r.out.writeInt(c.coins);
        r.out.writeInt(s.qi);
        r.out.writeInt(0);
        r.out.writeInt(opened);
        r.out.writeInt(POINTS);
        if (mode == 0) {
            r.out.writeByte(1);
            r.out.writeByte(SKILLS);
            for (int i = 0; i < SKILLS; i++) {
                r.out.writeByte(1);
                r.out.writeShort(SECT_SKILLS[c.sect] + i);
                r.out.writeUTF(SKILL_TEXTS[i]);
                r.out.writeByte(s.skills[i]);
                r.out.writeShort(SKILL_MAX);
                r.out.writeInt(skillQi(s.skills[i]));
                r.out.writeInt(skillCoins(s.skills[i]));
            }
        } else {
            r.out.writeByte(POINTS / POINT_COLS);
            r.out.writeByte(POINT_COLS);
            for (int i = 0; i < POINTS; i++) {
                r.out.writeByte(1);
                r.out.writeShort(FIRST_POINT + i);
                r.out.writeUTF("经脉穴位.");
                r.out.writeByte(s.points[i]);
                r.out.writeShort(POINT_MAX);
                r.out.writeInt(pointQi(s.points[i]));
                r.out.writeInt(pointRate(s.points[i]));
            }
        }
        return r;
    }

    static int skillQi(int level) { return 50 * (level + 1); }
    static int skillCoins(int level) { return 10 * level; }
    static int pointQi(int level) { return 30 * (level + 1); }
    static int pointRate(int level) { return Math.max(20, 100 - 20 * level); }

    /**
     * 4207: u8 mode, u8 n, n x i16 id: each skill (mode 0) or point (mode 1) one level up, paid in qi (and coins
     * for a skill). Answered by the new grid (2011), or 4207 UTF why nothing was done. A point that fails its
     * success rate gives back half the qi.
     */
    GameServer.Reply train(GameServer.GameCharacter c, Stats s, DataInputStream in) throws IOException {
        int mode = in.readByte();
        int n = in.readUnsignedByte();
        int[] idx = new int[n];
        int qi = 0, coins = 0;
        for (int k = 0; k < n; k++) {
            int id = in.readShort();
            idx[k] = mode == 0 ? id - SECT_SKILLS[c.sect] : id - FIRST_POINT;
            if (idx[k] < 0 || idx[k] >= (mode == 0 ? SKILLS : POINTS)) return refuse("没有这门" + (mode == 0 ? "武功." : "穴位."));
            int level = mode == 0 ? s.skills[idx[k]] : s.points[idx[k]];
            if (level >= (mode == 0 ? SKILL_MAX : POINT_MAX)) return refuse("已修炼到上限.");
            qi += mode == 0 ? skillQi(level) : pointQi(level);
            coins += mode == 0 ? skillCoins(level) : 0;
        }
        if (qi > s.qi) return refuse("真气不足,需要" + qi + "点真气.");
        if (coins > c.coins) return refuse("铜钱不足,需要" + coins + "铜钱.");
        s.qi -= qi;
        c.coins -= coins;
        for (int k = 0; k < n; k++) {
            if (mode == 0) {
                s.skills[idx[k]]++;
            } else if (random.nextInt(100) < pointRate(s.points[idx[k]])) {
                s.points[idx[k]]++;
            } else {
                s.qi += pointQi(s.points[idx[k]]) / 2;
            }
        }
        return grid(c, s, mode);
    }

    static GameServer.Reply refuse(String text) throws IOException {
        GameServer.Reply r = new GameServer.Reply(4207);
        r.out.writeUTF(text);
        return r;
    }

    /** 2016 menu 126: what the referral is; 132-135: the hotkeys of that bar as the client last saved them */
    GameServer.Reply menu(Stats s, int type) throws IOException {
        String text;
        if (type == RECHARGE_MENU) {
            return recharge(s);
        } else if (type == INTRO_MENU) {
            text = "好友推荐:把你的推荐码告诉好友,好友注册时填入推荐码,双方都可获得奖励.";
        } else if (type < HOTBAR_MENU + 2) {
            StringBuffer b = new StringBuffer(type == HOTBAR_MENU ? "快捷栏1" : "快捷栏2");
            for (int i = 0; i < 8; i++) {
                int[] key = s.shortcuts[(type - HOTBAR_MENU) * 8 + i];
                b.append("<LF>数字").append(i + 1).append(": ")
                        .append(key == null || key[0] < 0 ? "空" : (key[1] == 0 ? "武功" : "物品") + key[0]);
            }
            text = b.toString();
        } else {
            text = (type == HOTBAR_MENU + 2 ? "右快捷栏" : "其他快捷") + ":暂无可配置的快捷键.";
        }
        return new NpcMenus.Menu().entry(NpcMenus.ANSWER, NpcMenus.INFO, text, NpcMenus.CLOSE_LABELS,
                NpcMenus.CLOSE_TYPES, NpcMenus.CLOSE_ARGS).rows(new int[0], new String[0])
                .reply(2016, NpcMenus.ANSWER, type);
    }

    /**
     * Reply 2016 menu type 130 with no entries (first entry 0), then the offers in loadGameConfig's layout:
     * UTF download URL, UTF, UTF, u8 n x {UTF, UTF, UTF, u8}, u8 offers x {UTF label, u8 type (0 SMS: UTF text,
     * UTF number, UTF command, UTF confirm question; 1 card of a carrier, 2 189hi card: UTF text, u8 carrier,
     * u8 pay type, u8 n x {i16 face value, i32 yuanbao, i32 coins given})}, then i32 the captcha of the card forms.
     */
    GameServer.Reply recharge(Stats s) throws IOException {
        GameServer.Reply r = new GameServer.Reply(2016);
        r.out.writeShort(0);
        r.out.writeByte(0);
        r.out.writeShort(RECHARGE_MENU);
        r.out.writeUTF("http://game.example/jxol");
        r.out.writeUTF("");
        r.out.writeUTF("");
        r.out.writeByte(1);
        r.out.writeUTF("充值说明:1元可兑换100元宝.");
        r.out.writeUTF("");
        r.out.writeUTF("");
        r.out.writeByte(0);
        r.out.writeByte(3);
        r.out.writeUTF("短信充值");
        r.out.writeByte(0);
        r.out.writeUTF("");
        r.out.writeUTF("10660000");
        r.out.writeUTF("JXOL");
        r.out.writeUTF("发送短信至10660000,将从话费中扣除2元,兑换200元宝.是否发送?");
        r.out.writeUTF("神州行卡充值");
        r.out.writeByte(1);
        r.out.writeUTF("神州行充值卡:卡号17位,密码18位.按左软键继续.");
        r.out.writeByte(0);
        r.out.writeByte(1);
        short[] faces = {10, 30, 50};
        r.out.writeByte(faces.length);
        for (int i = 0; i < faces.length; i++) {
            r.out.writeShort(faces[i]);
            r.out.writeInt(faces[i] * 100);
            r.out.writeInt(i == 2 ? 500 : 0);
        }
        r.out.writeUTF("189hi点卡充值");
        r.out.writeByte(2);
        r.out.writeUTF("");
        r.out.writeByte(0);
        r.out.writeByte(2);
        r.out.writeByte(0);
        s.captcha = 1000 + random.nextInt(9000);
        r.out.writeInt(s.captcha);
        return r;
    }

    /** 8103: UTF player, i16 face, UTF card, UTF password, u8 pay type, UTF mcId, UTF captcha -> 8103 UTF: refused */
    static GameServer.Reply refuseCard(Stats s, DataInputStream in) throws IOException {
        in.readUTF();
        int face = in.readShort();
        in.readUTF();
        in.readUTF();
        in.readByte();
        in.readUTF();
        boolean captcha = in.readUTF().equals(String.valueOf(s.captcha));
        GameServer.Reply r = new GameServer.Reply(8103);
        r.out.writeUTF(captcha ? "充值失败:" + face + "元充值卡未通过验证,未扣款,元宝未到账." : "充值失败:验证码错误,未扣款.");
        return r;
    }

    /** 2017 action of one of ENTRIES: a list of what the server keeps, or a text; an empty list says so in a text */
    static GameServer.Reply entry(GameServer server, GameServer.GameCharacter c, int action) throws IOException {
        List<String> rows = new ArrayList<String>();
        String title = null, text = null;
        switch (action) {
            case QUESTS:
                text = "任务信息<LF>新手礼:" + (c.gift != 0 ? "已领取" : "未领取,可找村长领取") + "<LF>村中告示的铜钱:"
                        + (c.noticeClaimed ? "已领取" : "未领取") + "<LF>捐献铜钱:已捐" + c.donated;
                break;
            case PK:
                for (int i = 0; i < PK_MODES.length; i++) rows.add(PK_MODES[i] + (i == c.pkMode ? "(当前)" : ""));
                return new NpcMenus.Menu().entry(PK_ENTRY, NpcMenus.LIST, "PK模式", new String[] {"选择", "返回", "选择"},
                        new int[] {NpcMenus.SUBMIT, NpcMenus.JUMP, NpcMenus.SUBMIT}, new int[] {0, -1, 0})
                        .rows(new int[] {0, 1, 2, 3}, rows.toArray(new String[0])).reply(2016, PK_ENTRY, PK);
            case FORGE: {
                int ore = 0;
                for (int[] slot : c.items.bag) if (slot[0] == Items.ORE) ore += slot[1];
                text = "装备打造:打造一件装备需铁矿石3块,你的背包里有" + ore + "块.";
                break;
            }
            case FRIENDS:
                title = "好友列表";
                for (String f : server.social.friendsOf(c.nickname)) rows.add(f + (server.online(f) ? " 在线" : " 离线"));
                break;
            case BLOCKED:
                title = "屏蔽列表";
                rows.addAll(server.social.blockedBy(c.nickname));
                if (rows.isEmpty()) break;
                return new NpcMenus.Menu().entry(Social.BLOCK_LIST, NpcMenus.LIST, title, new String[] {"解除", "返回", "解除"},
                        new int[] {NpcMenus.SUBMIT, NpcMenus.JUMP, NpcMenus.SUBMIT}, new int[] {0, -1, 0})
                        .rows(new int[rows.size()], rows.toArray(new String[0])).reply(2016, Social.BLOCK_LIST, BLOCKED);
            case NEARBY:
                title = "附近玩家";
                for (GameServer.GameCharacter o : server.onlineCharacters()) {
                    if (o != c && o.mapId == c.mapId) rows.add(o.nickname + " " + server.combat.fighter(o).level + "级");
                }
                break;
            case RANKING: {
                title = "江湖排行";
                List<GameServer.GameCharacter> all = server.characters();
                final Combat combat = server.combat;
                Collections.sort(all, new Comparator<GameServer.GameCharacter>() {
                    public int compare(GameServer.GameCharacter a, GameServer.GameCharacter b) {
                        Combat.Fighter x = combat.fighter(a), y = combat.fighter(b);
                        return x.level != y.level ? y.level - x.level : y.experience - x.experience;
                    }
                });
                for (GameServer.GameCharacter o : all) rows.add(rows.size() + 1 + ". " + o.nickname + " " + combat.fighter(o).level + "级");
                break;
            }
            case QUERY:
                text = "查询中心<LF>" + c.nickname + " " + server.combat.fighter(c).level + "级<LF>铜钱:" + c.coins
                        + "<LF>元宝:0<LF>所在:" + GameServer.map(c.mapId).name;
                break;
            case EVENTS: text = "江湖活动:城外野猪出没,击败野猪可得经验和铜钱."; break;
            case BOARD: text = "江湖布告:现有" + server.onlineCharacters().size() + "位侠客在线."; break;
            case TREASURES: text = "奇珍异宝:须用元宝购买,暂无上架的宝物."; break;
            case MAIL: text = "随身邮箱:没有信件."; break;
            case MARKET: text = "元宝市场:暂无挂单."; break;
            default: text = "联系客服:遇到问题请到官网game.example留言,客服会尽快回复."; break;
        }
        if (text == null && rows.isEmpty()) text = title + ":空.";
        if (text != null) {
            return new NpcMenus.Menu().entry(NpcMenus.ANSWER, NpcMenus.INFO, text, NpcMenus.CLOSE_LABELS,
                    NpcMenus.CLOSE_TYPES, NpcMenus.CLOSE_ARGS).rows(new int[0], new String[0]).reply(2016, NpcMenus.ANSWER, action);
        }
        return new NpcMenus.Menu().entry(NpcMenus.ANSWER, NpcMenus.LIST, title, CLOSE_LIST, NpcMenus.CLOSE_TYPES,
                NpcMenus.CLOSE_ARGS).rows(new int[rows.size()], rows.toArray(new String[0])).reply(2016, NpcMenus.ANSWER, action);
    }

    /** 2009 on the PK modes' list: the mode chosen */
    static GameServer.Reply pk(GameServer.GameCharacter c, int mode) throws IOException {
        if (mode < 0 || mode >= PK_MODES.length) return null;
        c.pkMode = mode;
        return NpcMenus.answer("PK模式已切换为" + PK_MODES[mode] + ".");
    }
}
