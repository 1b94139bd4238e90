// Players together: chat, viewing another player, friends, team and riding together, guilds, duels,
// stalls and trades. What one client sends here reaches the other through its outbox: messages that arise for a
// client between its requests wait there and go out in its next reply frame (GameServer.readFrame).
// A request to another player (team, ride, guild, duel, trade) waits as that player's pending request and reaches
// it as a notice (2010) whose options send 2017 ACCEPT or REFUSE.
// Items come from and go to each character's bag (Items.Stash, GameCharacter.items); coins are GameCharacter.coins.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Social {
    /** 2017 actions of a request notice's options */
    static final int ACCEPT = 101, REFUSE = 102;
    /** chat types (BattleScreen.channelNames): world 0, team 1, guild 2, system 3, private 4, area 6, sect 17 */
    static final int WORLD = 0, TEAM = 1, GUILD = 2, SYSTEM = 3, PRIVATE = 4, AREA = 6, SECT = 17;
    static final String[] TAGS = {"世界", "队伍", "帮派", "系统", "私聊", "喊话", "区域", "交易", "求助", "阵营", "阵区",
            "正营", "正区", "邪营", "邪区", "活动", "公告", "门派", "战场", "喇叭"};
    static final String[] SECTS = {"少林", "武当", "峨眉", "唐门"};
    /** a level-1 character's values by sect: health, inner force, 外功, 内功, 筋骨, 元气, 身法, 精气 */
    static final int[][] BASE = {{120, 40, 8, 3, 7, 4, 5, 4}, {100, 60, 5, 7, 5, 5, 4, 5},
            {90, 70, 4, 8, 4, 6, 5, 5}, {95, 50, 7, 4, 5, 4, 7, 4}};
    /** the main menu's 2017 action 摆摊出售 (物品 tab, row 1): the bag to set out a stall from, or the stall closed */
    static final int ACTION_STALL = 11;
    /** the main menu's 2017 action 请求列表 (社会 tab, row 5): the request pending, as its notice again */
    static final int ACTION_REQUESTS = 35;
    /** a request kinds */
    static final int R_TEAM = 0, R_RIDE = 1, R_TEAM_JOIN = 2, R_RIDE_ASK = 3, R_GUILD_JOIN = 4, R_GUILD_INVITE = 5,
            R_DUEL = 6, R_TRADE = 7;

    static final class Request {
        final int kind;
        final String from;

        Request(int kind, String from) {
            this.kind = kind;
            this.from = from;
        }
    }

    static final class Guild {
        final int id;
        final String name;
        final String leader;
        final List<String> members = new ArrayList<String>();
        String notice = "";
        int funds, level = 1;

        Guild(int id, String name, String leader) {
            this.id = id;
            this.name = name;
            this.leader = leader;
            members.add(leader);
        }
    }

    static final class Stall {
        final List<int[]> goods = new ArrayList<int[]>(); // {item id, count, price in coins, price in gold}
        final int id;

        Stall(int id) {
            this.id = id;
        }
    }

    /** a trade between a and b: each side's offer {type 0 item / 1 coins, id, count} once locked, and confirmation */
    static final class Trade {
        final int id;
        final String a, b;
        List<int[]> offerA, offerB;
        boolean confirmedA, confirmedB;

        Trade(int id, String a, String b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }
    }

    private final GameServer server;
    private final Map<String, List<GameServer.Reply>> outbox = new HashMap<String, List<GameServer.Reply>>();
    private final Map<String, Request> pending = new HashMap<String, Request>();
    private final Map<String, List<String>> friends = new HashMap<String, List<String>>();
    private final Map<String, List<String>> blocked = new HashMap<String, List<String>>();
    private final Map<String, List<String>> teams = new HashMap<String, List<String>>();
    private final Map<String, String> riders = new HashMap<String, String>();
    private final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
    private final Map<String, Stall> stalls = new HashMap<String, Stall>();
    private final Map<String, Trade> trades = new HashMap<String, Trade>();
    private int nextId = 1;

    Social(GameServer server) {
        this.server = server;
    }

    // ---- the outbox ----

    /** the replies waiting for this session, taken out */
    List<GameServer.Reply> drain(GameServer.Session session) {
        List<GameServer.Reply> list = outbox.remove(session.identity);
        return list == null ? new ArrayList<GameServer.Reply>() : list;
    }

    /** queues r for the character's client when it is online */
    private void send(GameServer.GameCharacter c, GameServer.Reply r) {
        GameServer.Session s = server.sessionOf(c);
        if (s == null) return;
        List<GameServer.Reply> list = outbox.get(s.identity);
        if (list == null) outbox.put(s.identity, list = new ArrayList<GameServer.Reply>());
        list.add(r);
    }

    private GameServer.GameCharacter online(String nickname) {
        GameServer.GameCharacter c = server.characterNamed(nickname.trim());
        return c != null && server.sessionOf(c) != null ? c : null;
    }

    // ---- chat ----

    /** 3001: u8 chat type, UTF target (private), UTF text -> 3001 u8 chat type, UTF line "[tag]name[title]:text" to whom it concerns */
    GameServer.Reply chat(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int type = in.readByte();
        String target = in.readUTF().trim();
        String text = in.readUTF();
        if (c == null || type < 0 || type >= TAGS.length) return null;
        String tag = "[" + TAGS[type] + "]";
        String line = tag + c.nickname + "[" + c.title + "]:" + text;
        if (type == PRIVATE) {
            GameServer.GameCharacter to = online(target);
            if (to == null) return system(target + "不在线.");
            if (!blockedBy(to.nickname).contains(c.nickname)) send(to, line(type, line));
            return line(type, tag + "你对" + to.nickname + "说[" + c.title + "]:" + text);
        }
        if (type == SYSTEM) return line(type, tag + "你对系统说[" + c.title + "]:" + text);
        for (GameServer.GameCharacter o : server.onlineCharacters()) {
            boolean to;
            if (type == TEAM) to = sameTeam(c, o);
            else if (type == GUILD) to = guildOf(c) != null && guildOf(c) == guildOf(o);
            else if (type == SECT) to = o.sect == c.sect;
            else if (type == AREA || type == 10 || type == 12 || type == 14) to = o.mapId == c.mapId;
            else to = true;
            if (to && o != c && !blockedBy(o.nickname).contains(c.nickname)) send(o, line(type, line));
        }
        return line(type, line);
    }

    static GameServer.Reply line(int type, String line) throws IOException {
        GameServer.Reply r = new GameServer.Reply(3001);
        r.out.writeByte(type);
        r.out.writeUTF(line);
        return r;
    }

    /** a system line, its sender 系统 */
    static GameServer.Reply system(String text) throws IOException {
        return line(SYSTEM, "[系统]系统:" + text);
    }

    // ---- viewing a player ----

    /**
     * 2019: UTF nickname -> 2019: u8 1, UTF text when there is none; else u8 0, UTF nickname, u8 sect, u8 gender,
     * u8 hair, u8 colour, UTF guild name, UTF title, i32 level, i32 coins, i32 health, i32 health max, i32 inner
     * force, i32 force max, 8 x i32 attributes (外功 内功 筋骨 元气, 帮贡 善恶 身法 精气), 9 x {i32 worn item (-1 none), UTF text, u8 icon}
     */
    GameServer.Reply view(DataInputStream in) throws IOException {
        String name = in.readUTF().trim();
        GameServer.GameCharacter c = server.characterNamed(name);
        GameServer.Reply r = new GameServer.Reply(2019);
        if (c == null) {
            r.out.writeByte(1);
            r.out.writeUTF("没有玩家" + name + ".");
            return r;
        }
        int[] base = BASE[c.sect];
        Guild g = guildOf(c);
        r.out.writeByte(0);
        r.out.writeUTF(c.nickname);
        r.out.writeByte(c.sect);
        r.out.writeByte(c.gender);
        r.out.writeByte(c.hair);
        r.out.writeByte(c.colour);
        r.out.writeUTF(g == null ? "无帮派" : g.name);
        r.out.writeUTF(c.title);
        r.out.writeInt(1);
        r.out.writeInt(c.coins);
        r.out.writeInt(base[0]);
        r.out.writeInt(base[0]);
        r.out.writeInt(base[1]);
        r.out.writeInt(base[1]);
        r.out.writeInt(base[2]);
        r.out.writeInt(base[3]);
        r.out.writeInt(base[4]);
        r.out.writeInt(base[5]);
        r.out.writeInt(c.donated);
        r.out.writeInt(0);
        r.out.writeInt(base[6]);
        r.out.writeInt(base[7]);
        for (int slot = 0; slot < 9; slot++) {
            Items.Def d = Items.def(c.items.worn[slot]);
            r.out.writeInt(d == null ? -1 : d.id);
            r.out.writeUTF(d == null ? "" : d.name + "<LF>" + d.desc);
            r.out.writeByte(d == null ? 0 : d.icon);
        }
        return r;
    }

    // ---- friends ----

    /** 3002: UTF nickname: adds a friend; the other player is told */
    GameServer.Reply addFriend(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        String name = in.readUTF().trim();
        GameServer.GameCharacter f = server.characterNamed(name);
        if (c == null || f == null || f == c) return null;
        List<String> list = friends.get(c.nickname);
        if (list == null) friends.put(c.nickname, list = new ArrayList<String>());
        if (!list.contains(f.nickname)) list.add(f.nickname);
        send(f, system(c.nickname + "将你加为好友."));
        return null;
    }

    List<String> friendsOf(String nickname) {
        List<String> list = friends.get(nickname);
        return list == null ? new ArrayList<String>() : list;
    }

    /** 3003: UTF nickname, u8 1 block / 0 unblock, u8: the character's block list (屏蔽列表) */
    GameServer.Reply block(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        String name = in.readUTF().trim();
        boolean on = in.readByte() == 1;
        if (c == null) return null;
        List<String> list = blockedBy(c.nickname);
        blocked.put(c.nickname, list);
        list.remove(name);
        if (on) list.add(name);
        return null;
    }

    List<String> blockedBy(String nickname) {
        List<String> list = blocked.get(nickname);
        return list == null ? new ArrayList<String>() : list;
    }

    // ---- requests to another player, answered through a notice ----

    static final String[] ASKS = {"邀请你加入队伍", "邀请你同骑", "申请加入你的队伍", "请求与你同骑", "申请加入你的帮派",
            "邀请你加入帮派", "向你发起决斗", "想与你交换物品"};

    /** puts the request to the other player as a notice with 同意 / 拒绝; the asker gets a system line */
    private GameServer.Reply ask(GameServer.GameCharacter c, String name, int kind) throws IOException {
        GameServer.GameCharacter to = online(name);
        if (c == null) return null;
        if (to == null || to == c) return system(name.trim() + "不在线.");
        pending.put(to.nickname, new Request(kind, c.nickname));
        send(to, NpcMenus.notice(c.nickname + ASKS[kind] + ".", new String[] {"同意", "拒绝"},
                new int[] {NpcMenus.SEND_ACTION, NpcMenus.SEND_ACTION}, new int[] {ACCEPT, REFUSE}));
        return system("已向" + to.nickname + "发出请求.");
    }

    /** 2017 ACTION_REQUESTS: the pending request's notice (同意 / 拒绝), or a notice that there is none */
    GameServer.Reply requests(GameServer.GameCharacter c) throws IOException {
        Request q = pending.get(c.nickname);
        if (q == null) return NpcMenus.notice("请求列表:没有待处理的请求.", new String[] {"确定"}, new int[] {NpcMenus.CLOSE}, new int[] {0});
        return NpcMenus.notice(q.from + ASKS[q.kind] + ".", new String[] {"同意", "拒绝"},
                new int[] {NpcMenus.SEND_ACTION, NpcMenus.SEND_ACTION}, new int[] {ACCEPT, REFUSE});
    }

    /** 3501: u8 0 team / 1 ride, u8 0 join (ask) / 1 invite / 2 leave, UTF nickname ("" to leave) */
    GameServer.Reply ally(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int kind = in.readByte();
        int op = in.readByte();
        String name = in.readUTF();
        if (op == 2) return c == null ? null : leaveAlly(c, kind);
        return ask(c, name, kind == 0 ? (op == 1 ? R_TEAM : R_TEAM_JOIN) : (op == 1 ? R_RIDE : R_RIDE_ASK));
    }

    /** 8401: u8 mode, UTF nickname */
    GameServer.Reply duel(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readByte();
        return ask(c, in.readUTF(), R_DUEL);
    }

    /** 2017 ACCEPT / REFUSE: the answer to the character's pending request */
    GameServer.Reply answer(GameServer.GameCharacter c, boolean yes) throws IOException {
        Request q = pending.remove(c.nickname);
        GameServer.GameCharacter from = q == null ? null : online(q.from);
        if (from == null) return NpcMenus.notice("请求已失效.", new String[] {"确定"}, new int[] {NpcMenus.CLOSE}, new int[] {0});
        if (!yes) {
            send(from, q.kind == R_TRADE ? tradeRefused(c.nickname + "拒绝了交换.") : system(c.nickname + "拒绝了你的请求."));
            return NpcMenus.notice("你拒绝了" + from.nickname + ".", new String[] {"确定"}, new int[] {NpcMenus.CLOSE}, new int[] {0});
        }
        // "%s": the other player, for each side
        String done;
        switch (q.kind) {
            case R_TEAM:
            case R_TEAM_JOIN:
                joinTeam(q.kind == R_TEAM ? from : c, q.kind == R_TEAM ? c : from);
                done = "你与%s组成了队伍.";
                break;
            case R_RIDE:
            case R_RIDE_ASK:
                riders.put(c.nickname, from.nickname);
                riders.put(from.nickname, c.nickname);
                send(from, ally(1, Arrays.asList(from.nickname, c.nickname)));
                send(c, ally(1, Arrays.asList(from.nickname, c.nickname)));
                done = "你与%s同骑.";
                break;
            case R_GUILD_JOIN:
            case R_GUILD_INVITE: {
                Guild g = guildOf(q.kind == R_GUILD_JOIN ? c : from);
                GameServer.GameCharacter joiner = q.kind == R_GUILD_JOIN ? from : c;
                if (g == null || guildOf(joiner) != null) {
                    return NpcMenus.notice("无法入帮.", new String[] {"确定"}, new int[] {NpcMenus.CLOSE}, new int[] {0});
                }
                g.members.add(joiner.nickname);
                send(joiner, membership(g, joiner));
                done = joiner.nickname + "加入了" + g.name + ".";
                break;
            }
            case R_DUEL:
                done = "你与%s的决斗开始.";
                break;
            default: { // R_TRADE
                Trade t = new Trade(nextId++, from.nickname, c.nickname);
                trades.put(from.nickname, t);
                trades.put(c.nickname, t);
                send(from, tradeOpened(t, from, c.nickname));
                send(c, tradeOpened(t, c, from.nickname));
                return null;
            }
        }
        send(from, system(c.nickname + "同意了你的请求:" + done.replace("%s", c.nickname)));
        return NpcMenus.notice(done.replace("%s", from.nickname), new String[] {"确定"}, new int[] {NpcMenus.CLOSE}, new int[] {0});
    }

    // ---- team and riding ----

    private void joinTeam(GameServer.GameCharacter leader, GameServer.GameCharacter member) throws IOException {
        List<String> team = teams.get(leader.nickname);
        if (team == null) {
            team = new ArrayList<String>();
            team.add(leader.nickname);
            teams.put(leader.nickname, team);
        }
        if (!team.contains(member.nickname)) team.add(member.nickname);
        teams.put(member.nickname, team);
        tellTeam(team);
    }

    /** each member online gets the team's members (3501 0) */
    private void tellTeam(List<String> team) throws IOException {
        for (String m : team) {
            GameServer.GameCharacter o = online(m);
            if (o != null) send(o, ally(0, team));
        }
    }

    /** 3501 reply: u8 0 team / 1 ride, u8 n x UTF its members (the leader first); none: it ended */
    static GameServer.Reply ally(int kind, List<String> names) throws IOException {
        GameServer.Reply r = new GameServer.Reply(3501);
        r.out.writeByte(kind);
        r.out.writeByte(names.size());
        for (String n : names) r.out.writeUTF(n);
        return r;
    }

    /**
     * 3501 leave: the team (a team left with one member ends) or the ride (both get off). Those it ended for get
     * 3501 with no members, then the other group they still are in.
     */
    private GameServer.Reply leaveAlly(GameServer.GameCharacter c, int kind) throws IOException {
        List<String> ended = new ArrayList<String>(), told = new ArrayList<String>();
        if (kind == 0) {
            List<String> team = teams.remove(c.nickname);
            if (team == null) return null;
            team.remove(c.nickname);
            ended.add(c.nickname);
            told.addAll(team);
            if (team.size() == 1) {
                teams.remove(team.get(0));
                ended.add(team.remove(0));
            }
            tellTeam(team);
        } else {
            String partner = riders.remove(c.nickname);
            if (partner == null) return null;
            riders.remove(partner);
            ended.add(c.nickname);
            ended.add(partner);
            told.add(partner);
        }
        for (String m : told) {
            GameServer.GameCharacter o = online(m);
            if (o != null) send(o, system(c.nickname + (kind == 0 ? "离开了队伍." : "解除了共骑.")));
        }
        for (String m : ended) {
            GameServer.GameCharacter o = online(m);
            if (o == null) continue;
            send(o, ally(kind, new ArrayList<String>()));
            if (kind == 1 && teams.containsKey(m)) send(o, ally(0, teams.get(m)));
            if (kind == 0 && riders.containsKey(m)) send(o, ally(1, Arrays.asList(m, riders.get(m))));
        }
        send(c, system(kind == 0 ? "你离开了队伍." : "你解除了共骑."));
        return null;
    }

    boolean sameTeam(GameServer.GameCharacter a, GameServer.GameCharacter b) {
        List<String> t = teams.get(a.nickname);
        return t != null && t.contains(b.nickname);
    }

    List<String> teamOf(String nickname) {
        List<String> t = teams.get(nickname);
        return t == null ? new ArrayList<String>() : t;
    }

    String riderWith(String nickname) {
        return riders.get(nickname);
    }

    // ---- guilds ----

    Guild guildOf(GameServer.GameCharacter c) {
        for (Guild g : guilds.values()) {
            if (g.members.contains(c.nickname)) return g;
        }
        return null;
    }

    /** 3702 reply: i32 guild id (-1 none), u8 job (13 the leader, 0 a member), UTF guild name */
    static GameServer.Reply membership(Guild g, GameServer.GameCharacter c) throws IOException {
        GameServer.Reply r = new GameServer.Reply(3702);
        r.out.writeInt(g == null ? -1 : g.id);
        r.out.writeByte(g != null && g.leader.equals(c.nickname) ? 13 : 0);
        r.out.writeUTF(g == null ? "" : g.name);
        return r;
    }

    /** the chief's 创建帮派 (NpcMenus.AFFAIR_GUILD), its name submitted: the founder leads it -> an answer, then 3702 */
    GameServer.Reply found(GameServer.GameCharacter c, String name) throws IOException {
        if (guildOf(c) != null) return NpcMenus.answer("村长：你已是" + guildOf(c).name + "的人了。");
        if (name.length() < 1 || name.length() > 6) return NpcMenus.answer("村长：帮派名须为1-6个字。");
        for (Guild o : guilds.values()) {
            if (o.name.equals(name)) return NpcMenus.answer("村长：江湖上已有" + name + "了。");
        }
        Guild g = new Guild(nextId++, name, c.nickname);
        guilds.put(g.id, g);
        GameServer.Reply r = NpcMenus.answer("村长：" + name + "创立了，" + c.nickname + "就是帮主。");
        r.next = membership(g, c);
        return r;
    }

    /** the guild menus of 帮派相关 (2016 by type) and their entries' 2009 */
    static final int GUILD_NOTICE_MENU = 109, GUILD_RELATIONS_MENU = 107, GUILD_FUNDS_MENU = 122, GUILD_UPGRADE_MENU = 177;
    static final int GUILD_NAME = 111, GUILD_NOTICE = 112, GUILD_RELATIONS = 113, GUILD_FUNDS = 114, GUILD_UPGRADE = 115;
    static final int UPGRADE_COST = 100;
    /** the 屏蔽列表's list entry (Menus.entry): fire on a row sends it back (2009) and lifts that block */
    static final int BLOCK_LIST = 116;

    /** whether the message is a guild menu's 2016 or 2009, or the 屏蔽列表's 2009 (peeks at its first field) */
    static boolean handlesMenu(int id, DataInputStream in) throws IOException {
        if (id != 2016 && id != 2009) return false;
        in.mark(8);
        int first = id == 2016 ? in.readShort() : in.readInt();
        in.reset();
        if (id == 2009) return first >= GUILD_NAME && first <= GUILD_UPGRADE || first == BLOCK_LIST;
        return first == GUILD_NOTICE_MENU || first == GUILD_RELATIONS_MENU || first == GUILD_FUNDS_MENU || first == GUILD_UPGRADE_MENU;
    }

    /**
     * 2016 i16 type: the guild's notice, the other guilds, its treasury, its level; 2009: what those entries submit,
     * and the 屏蔽列表's row
     */
    GameServer.Reply guildMenu(GameServer.GameCharacter c, int id, DataInputStream in) throws IOException {
        if (c == null) return null;
        Guild g = guildOf(c);
        boolean leader = g != null && g.leader.equals(c.nickname);
        if (id == 2009) {
            int entry = in.readInt();
            in.readByte();
            in.readByte();
            in.readInt();
            if (entry == GUILD_NAME) return found(c, in.readUTF().trim());
            if (entry == BLOCK_LIST) {
                String name = in.readUTF().trim();
                blockedBy(c.nickname).remove(name);
                return NpcMenus.answer("已解除对[" + name + "]的屏蔽.");
            }
            if (g == null) return NpcMenus.answer("你还未加入帮派.");
            if (entry == GUILD_NOTICE && leader) {
                g.notice = in.readUTF().trim();
                return NpcMenus.answer("帮派公告已发布:" + g.notice);
            }
            if (entry == GUILD_FUNDS) {
                int value = in.readInt();
                if (value <= 0 || value > c.coins) return NpcMenus.answer("你有" + c.coins + "铜钱,捐不出" + value + ".");
                c.coins -= value;
                g.funds += value;
                return NpcMenus.answer("你向帮派金库捐入" + value + "铜钱,金库现有" + g.funds + "铜钱.");
            }
            if (entry == GUILD_UPGRADE && leader) {
                if (g.funds < g.level * UPGRADE_COST) return NpcMenus.answer("金库不足" + g.level * UPGRADE_COST + "铜钱.");
                g.funds -= g.level * UPGRADE_COST;
                g.level++;
                return NpcMenus.answer(g.name + "升到了" + g.level + "级,金库还剩" + g.funds + "铜钱.");
            }
            return NpcMenus.answer("只有帮主才能这样做.");
        }
        int type = in.readShort();
        if (g == null) return NpcMenus.answer("你还未加入帮派.");
        NpcMenus.Menu menu = new NpcMenus.Menu();
        int first;
        if (type == GUILD_NOTICE_MENU && leader) {
            // ScriptMenu.showEntry: the text after 〒 is the TextBox's initial content
            first = GUILD_NOTICE;
            menu.entry(first, NpcMenus.TEXT, "帮派公告〒" + g.notice, new String[] {"", "返回", "发布"},
                    new int[] {NpcMenus.JUMP, NpcMenus.JUMP, NpcMenus.SUBMIT}, new int[] {-1, -1, 0});
        } else if (type == GUILD_NOTICE_MENU) {
            first = GUILD_NOTICE;
            menu.entry(first, NpcMenus.INFO, g.name + " " + g.level + "级 帮主:" + g.leader + " 成员:" + g.members.size()
                    + "人<LF>公告:" + (g.notice.length() == 0 ? "无" : g.notice), NpcMenus.CLOSE_LABELS,
                    NpcMenus.CLOSE_TYPES, NpcMenus.CLOSE_ARGS);
        } else if (type == GUILD_RELATIONS_MENU) {
            // the other guilds, each with its size; any key closes
            List<String> names = new ArrayList<String>();
            for (Guild o : guilds.values()) {
                if (o != g) names.add(o.name + "(" + o.members.size() + "人)");
            }
            first = GUILD_RELATIONS;
            if (names.isEmpty()) {
                menu.entry(first, NpcMenus.INFO, "帮派关系:江湖上还没有别的帮派.", NpcMenus.CLOSE_LABELS, NpcMenus.CLOSE_TYPES,
                        NpcMenus.CLOSE_ARGS);
                return menu.rows(new int[0], new String[0]).reply(2016, first, type);
            }
            menu.entry(first, NpcMenus.LIST, "帮派关系:各帮中立", new String[] {"确定", "返回", "确定"}, NpcMenus.CLOSE_TYPES,
                    NpcMenus.CLOSE_ARGS);
            int[] ids = new int[names.size()];
            int[] args = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = i + 1;
                args[i] = -1;
            }
            return menu.rows(ids, names.toArray(new String[0]), args).reply(2016, first, type);
        } else if (type == GUILD_FUNDS_MENU) {
            first = GUILD_FUNDS;
            menu.entry(first, NpcMenus.NUMBER, "帮派金库:" + g.funds + "铜钱.捐入铜钱", new String[] {"", "返回", "捐入"},
                    new int[] {NpcMenus.JUMP, NpcMenus.JUMP, NpcMenus.SUBMIT}, new int[] {-1, -1, 0});
        } else {
            first = GUILD_UPGRADE;
            menu.entry(first, NpcMenus.DIALOG, g.name + "现为" + g.level + "级,升级需金库" + g.level * UPGRADE_COST + "铜钱(现有"
                    + g.funds + ").", new String[] {"升级", "离开", "离开"},
                    new int[] {NpcMenus.SUBMIT, NpcMenus.JUMP, NpcMenus.JUMP}, new int[] {0, -1, -1});
        }
        return menu.rows(new int[0], new String[0]).reply(2016, first, type);
    }

    /** 3702: u8 0 join (UTF a member's nickname, i32 guild id) / 1 invite (UTF nickname, i32 own guild id) */
    GameServer.Reply guildRequest(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int op = in.readByte();
        String name = in.readUTF();
        in.readInt();
        if (c == null) return null;
        if (op == 1 && (guildOf(c) == null || !guildOf(c).leader.equals(c.nickname))) return system("你无权邀请.");
        GameServer.GameCharacter to = online(name);
        if (op == 0 && (to == null || guildOf(to) == null)) return system(name.trim() + "没有帮派.");
        return ask(c, name, op == 0 ? R_GUILD_JOIN : R_GUILD_INVITE);
    }

    /** 3710: i32 guild id -> 3710: u8 n + n x UTF member nickname */
    GameServer.Reply members(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        Guild g = guilds.get(in.readInt());
        if (c == null || g == null || !g.members.contains(c.nickname)) return null;
        GameServer.Reply r = new GameServer.Reply(3710);
        r.out.writeByte(g.members.size());
        for (String m : g.members) r.out.writeUTF(m);
        return r;
    }

    /**
     * 3706 leave / 3707 强制退帮 (force): i32 guild id: a member leaves at once -> 3702 with no guild. The leader
     * leaves only by force, which disbands the guild: each member gets 3702 with no guild.
     */
    GameServer.Reply leave(GameServer.GameCharacter c, DataInputStream in, boolean force) throws IOException {
        Guild g = guilds.get(in.readInt());
        if (c == null || g == null || !g.members.contains(c.nickname)) return null;
        if (!g.leader.equals(c.nickname)) {
            g.members.remove(c.nickname);
            return membership(null, c);
        }
        if (!force) return null;
        guilds.remove(g.id);
        for (String m : g.members) {
            GameServer.GameCharacter o = server.characterNamed(m);
            send(o, membership(null, o));
            send(o, system(g.name + "已解散."));
        }
        return null;
    }

    /** 3507: i32 own id, i32 server, UTF nickname: the leader puts a member out, who gets 3702 with no guild */
    GameServer.Reply kick(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readInt();
        in.readInt();
        String name = in.readUTF().trim();
        Guild g = c == null ? null : guildOf(c);
        if (g == null || !g.leader.equals(c.nickname) || name.equals(c.nickname) || !g.members.remove(name)) return null;
        GameServer.GameCharacter out = server.characterNamed(name);
        send(out, membership(null, out));
        send(out, system("你被" + c.nickname + "踢出了" + g.name + "."));
        return system(name + "已被踢出帮派.");
    }

    List<String> guildMembers(GameServer.GameCharacter c) {
        Guild g = guildOf(c);
        return g == null ? new ArrayList<String>() : g.members;
    }

    // ---- items: the bag of Items ----

    static int count(GameServer.GameCharacter c, int id) {
        return Items.total(c.items.bag, id);
    }

    /** 2017 ACTION_STALL: while stalling the stall closes (6784), else the bag (2014) to set one out from */
    GameServer.Reply stallAction(GameServer.GameCharacter c) throws IOException {
        return stalls.containsKey(c.nickname) ? closeStall(c) : Items.bag(c, Items.BAG);
    }

    /** 2007 u8 0: the bag to add an item to the trade from -> 2007 in the layout of 2014 */
    GameServer.Reply tradeBag(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readByte();
        if (c == null) return null;
        GameServer.Reply r = new GameServer.Reply(2007);
        Items.writeBag(r.out, c, Items.BAG);
        return r;
    }

    // ---- stalls ----

    /** 6783: u8 n, n x {u8 0, i32 id, i16 count (Sprite.encodeValue(n, 2)), i32 coins, i32 gold} -> 6783 i32 stall id, or flagged: UTF text */
    GameServer.Reply openStall(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        Stall s = new Stall(nextId++);
        String refusal = c == null ? "请先登录" : stalls.containsKey(c.nickname) ? "你已在摆摊." : null;
        for (int i = 0; i < n; i++) {
            in.readByte();
            int id = in.readInt();
            int count = decode(in.readShort());
            int coins = in.readInt();
            int gold = in.readInt();
            if (refusal == null && (count <= 0 || count(c, id) < count)) refusal = "物品不足.";
            s.goods.add(new int[] {id, count, coins, gold});
        }
        if (n == 0 && refusal == null) refusal = "没有摆出的物品.";
        if (refusal != null) return flagged(6783, refusal);
        for (int[] g : s.goods) Items.take(c.items.bag, g[0], g[1]);
        stalls.put(c.nickname, s);
        GameServer.Reply r = new GameServer.Reply(6783);
        r.out.writeInt(s.id);
        return r;
    }

    /** a reply with the flag bit (14) set: the client reads the text first */
    static GameServer.Reply flagged(int id, String text) throws IOException {
        GameServer.Reply r = new GameServer.Reply(id | 0x4000);
        r.out.writeUTF(text);
        return r;
    }

    /** 6784: closes the own stall; the goods go back to the bag -> 6784 i32 its id (flagged with a text when there is none) */
    GameServer.Reply closeStall(GameServer.GameCharacter c) throws IOException {
        Stall s = c == null ? null : stalls.remove(c.nickname);
        if (s == null) return flagged(6784, "你没有在摆摊.");
        for (int[] g : s.goods) Items.add(c.items.bag, g[0], g[1]);
        return closed(s);
    }

    /** 6784: i32 the stall's id (unread; an empty message would not reach the client) */
    static GameServer.Reply closed(Stall s) throws IOException {
        GameServer.Reply r = new GameServer.Reply(6784);
        r.out.writeInt(s.id);
        return r;
    }

    boolean isStalling(GameServer.GameCharacter c) {
        return stalls.containsKey(c.nickname);
    }

    /**
     * 6781: UTF owner -> 6781: u8 1, UTF text when it has no stall; else u8 0, i32 owner id, u8 n, n x {i32 id,
     * u8 count, UTF name, UTF desc, u8 type, u8 flag, i32 coins, i32 gold, u8 sell type, u8 category}
     */
    GameServer.Reply browse(DataInputStream in) throws IOException {
        return stallView(server.characterNamed(in.readUTF().trim()));
    }

    GameServer.Reply stallView(GameServer.GameCharacter owner) throws IOException {
        Stall s = owner == null ? null : stalls.get(owner.nickname);
        GameServer.Reply r = new GameServer.Reply(6781);
        if (s == null) {
            r.out.writeByte(1);
            r.out.writeUTF("对方没有在摆摊.");
            return r;
        }
        r.out.writeByte(0);
        r.out.writeInt(owner.id);
        r.out.writeByte(s.goods.size());
        for (int[] g : s.goods) {
            r.out.writeInt(g[0]);
            r.out.writeByte(g[1]);
            r.out.writeUTF(itemName(g[0]));
            r.out.writeUTF(itemDesc(g[0]));
            Items.Def d = Items.def(g[0]);
            r.out.writeByte(d.type);
            r.out.writeByte(d.icon);
            r.out.writeInt(g[2]);
            r.out.writeInt(g[3]);
            r.out.writeByte(d.sellType);
            r.out.writeByte(d.slot);
        }
        return r;
    }

    /**
     * 6782 buy from a stall: i32 owner id, u8 n, n x {i32 id, u8 count, u8 0 coins / 1 gold} -> 6782 u8 0 bought /
     * 1 refused, UTF text, i32 the buyer's coins; the owner gets the coins and a system line
     */
    GameServer.Reply buy(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int ownerId = in.readInt();
        int n = in.readUnsignedByte();
        GameServer.GameCharacter owner = null;
        for (GameServer.GameCharacter o : server.onlineCharacters()) {
            if (o.id == ownerId) owner = o;
        }
        Stall s = owner == null ? null : stalls.get(owner.nickname);
        List<int[]> wanted = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            wanted.add(new int[] {in.readInt(), in.readUnsignedByte(), in.readUnsignedByte()});
        }
        if (c == null) return null;
        String refusal = s == null || owner == c ? "对方已收摊." : null;
        int cost = 0;
        for (int i = 0; refusal == null && i < wanted.size(); i++) {
            int[] w = wanted.get(i);
            int[] g = goods(s, w[0]);
            if (w[2] != 0) refusal = "此摊位只收铜钱.";
            else if (g == null || g[1] < w[1] || w[1] <= 0) refusal = "摊位上的物品不足.";
            else if (!Items.room(c.items.bag, w[0], w[1])) refusal = "背包已满.";
            else cost += g[2] * w[1];
        }
        if (refusal == null && cost > c.coins) refusal = "铜钱不足" + cost + ".(当前:" + c.coins + ")";
        GameServer.Reply r = new GameServer.Reply(6782);
        if (refusal != null) {
            r.out.writeByte(1);
            r.out.writeUTF(refusal);
            r.out.writeInt(c.coins);
            return r;
        }
        StringBuilder names = new StringBuilder();
        for (int[] w : wanted) {
            int[] g = goods(s, w[0]);
            g[1] -= w[1];
            if (g[1] == 0) s.goods.remove(g);
            Items.add(c.items.bag, w[0], w[1]);
            names.append(itemName(w[0])).append('x').append(w[1]).append(' ');
        }
        c.coins -= cost;
        owner.coins += cost;
        send(owner, system(c.nickname + "买走了" + names.toString().trim() + ",你得到" + cost + "铜钱."));
        if (s.goods.isEmpty()) {
            stalls.remove(owner.nickname);
            send(owner, closed(s));
        }
        r.out.writeByte(0);
        r.out.writeUTF("你买下了" + names.toString().trim() + ",花费" + cost + "铜钱.");
        r.out.writeInt(c.coins);
        return r;
    }

    private static int[] goods(Stall s, int id) {
        for (int[] g : s.goods) {
            if (g[0] == id) return g;
        }
        return null;
    }

    static String itemName(int id) {
        Items.Def d = Items.def(id);
        return d == null ? "" : d.name;
    }

    static String itemDesc(int id) {
        Items.Def d = Items.def(id);
        return d == null ? "" : d.desc;
    }

    /** Sprite.decodeValue(v, 2): the count in a parity-checked i16 */
    static int decode(int v) {
        v &= 0xffff;
        if ((Integer.bitCount(v & 0xff00) & 1) != 0 && (Integer.bitCount(v & 0xff) & 1) != 0) return (v & 0x7ffe) >> 1;
        return 0;
    }

    // ---- trades ----

    /** 6800: UTF nickname: asks for a trade (the other player answers the notice) */
    GameServer.Reply askTrade(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        String name = in.readUTF();
        if (c != null && trades.containsKey(c.nickname)) return tradeRefused("你正在交换中.");
        GameServer.GameCharacter to = online(name);
        if (to != null && trades.containsKey(to.nickname)) return tradeRefused(to.nickname + "正在交换中.");
        if (to == null || to == c) return tradeRefused(name.trim() + "不在线.");
        ask(c, name, R_TRADE);
        return null;
    }

    /** 6800 reply: u8 1, UTF text: no trade */
    static GameServer.Reply tradeRefused(String text) throws IOException {
        GameServer.Reply r = new GameServer.Reply(6800);
        r.out.writeByte(1);
        r.out.writeUTF(text);
        return r;
    }

    /** 6800 reply: u8 0, i32 trade id, UTF the other side, i32 own coins: the trade window opens */
    static GameServer.Reply tradeOpened(Trade t, GameServer.GameCharacter c, String other) throws IOException {
        GameServer.Reply r = new GameServer.Reply(6800);
        r.out.writeByte(0);
        r.out.writeInt(t.id);
        r.out.writeUTF(other);
        r.out.writeInt(c.coins);
        return r;
    }

    /**
     * 6803 lock: u8 0, u8 n, n x {u8 type (0 item, 1 coins, 2 gold), i32 id, UTF name, UTF desc, u8, u8, u8, u8,
     * i16 count of an item (encoded), i32 amount of coins}. The locker gets 6803 u8 0 (locked); the other side
     * 6803 u8 1 and the same n entries. Refused (more than the locker holds): 6803 u8 2, UTF text.
     */
    GameServer.Reply lock(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readByte();
        int n = in.readUnsignedByte();
        Trade t = c == null ? null : trades.get(c.nickname);
        List<int[]> offer = new ArrayList<int[]>();
        List<Object[]> raw = new ArrayList<Object[]>();
        for (int i = 0; i < n; i++) {
            Object[] e = {in.readByte(), in.readInt(), in.readUTF(), in.readUTF(), in.readByte(), in.readByte(),
                    in.readByte(), in.readByte(), in.readShort(), in.readInt()};
            raw.add(e);
            int type = (Byte) e[0];
            offer.add(new int[] {type, (Integer) e[1], type == 0 ? decode((Short) e[8]) : (Integer) e[9]});
        }
        if (t == null) return null;
        String refusal = null;
        int coins = 0;
        for (int[] o : offer) {
            if (o[0] == 1) coins += o[2];
            else if (o[0] != 0 || o[2] <= 0 || count(c, o[1]) < o[2]) refusal = "物品不足.";
        }
        if (coins > c.coins) refusal = "铜钱不足.";
        GameServer.Reply r = new GameServer.Reply(6803);
        if (refusal != null) {
            r.out.writeByte(2);
            r.out.writeUTF(refusal);
            return r;
        }
        if (c.nickname.equals(t.a)) t.offerA = offer;
        else t.offerB = offer;
        GameServer.Reply other = new GameServer.Reply(6803);
        other.out.writeByte(1);
        other.out.writeByte(n);
        for (Object[] e : raw) {
            other.out.writeByte((Byte) e[0]);
            other.out.writeInt((Integer) e[1]);
            other.out.writeUTF((String) e[2]);
            other.out.writeUTF((String) e[3]);
            for (int k = 4; k < 8; k++) other.out.writeByte((Byte) e[k]);
            other.out.writeShort((Short) e[8]);
            other.out.writeInt((Integer) e[9]);
        }
        send(server.characterNamed(c.nickname.equals(t.a) ? t.b : t.a), other);
        r.out.writeByte(0);
        return r;
    }

    /**
     * 6804 confirm: i32 trade id. Once both have locked and confirmed, the offers change hands and both get
     * 6804 u8 0, UTF text, i32 own coins; the first to confirm gets 6804 u8 1, UTF text (waiting).
     */
    GameServer.Reply confirm(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readInt();
        Trade t = c == null ? null : trades.get(c.nickname);
        if (t == null || t.offerA == null || t.offerB == null) return null;
        if (c.nickname.equals(t.a)) t.confirmedA = true;
        else t.confirmedB = true;
        if (!t.confirmedA || !t.confirmedB) return tradeResult(1, "等待对方确认.", c.coins);
        GameServer.GameCharacter a = server.characterNamed(t.a), b = server.characterNamed(t.b);
        hand(a, b, t.offerA);
        hand(b, a, t.offerB);
        trades.remove(t.a);
        trades.remove(t.b);
        GameServer.GameCharacter other = c == a ? b : a;
        send(other, tradeResult(0, "交换成功.", other.coins));
        return tradeResult(0, "交换成功.", c.coins);
    }

    private void hand(GameServer.GameCharacter from, GameServer.GameCharacter to, List<int[]> offer) {
        for (int[] o : offer) {
            if (o[0] == 1) {
                from.coins -= o[2];
                to.coins += o[2];
            } else {
                Items.take(from.items.bag, o[1], o[2]);
                Items.add(to.items.bag, o[1], o[2]);
            }
        }
    }

    static GameServer.Reply tradeResult(int result, String text, int coins) throws IOException {
        GameServer.Reply r = new GameServer.Reply(6804);
        r.out.writeByte(result);
        r.out.writeUTF(text);
        r.out.writeInt(coins);
        return r;
    }

    /** 6802 quit: i32 trade id: nothing changes hands; both get 6802 UTF text */
    GameServer.Reply quit(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        in.readInt();
        Trade t = c == null ? null : trades.get(c.nickname);
        if (t == null) return null;
        trades.remove(t.a);
        trades.remove(t.b);
        GameServer.GameCharacter other = server.characterNamed(c.nickname.equals(t.a) ? t.b : t.a);
        GameServer.Reply r = new GameServer.Reply(6802);
        r.out.writeUTF(c.nickname + "取消了交换.");
        send(other, r);
        GameServer.Reply mine = new GameServer.Reply(6802);
        mine.out.writeUTF("你取消了交换.");
        return mine;
    }

    boolean inTrade(String nickname) {
        return trades.containsKey(nickname);
    }
}
