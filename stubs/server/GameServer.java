// Stand-in for the game's server, which is not rebuilt: plain Java, no dependencies.
// It listens on 127.0.0.1 and speaks NetworkClient's frames, one reply frame for each request frame, and keeps
// one world for all connections: accounts with their passwords, characters (sect, gender, hair, colour,
// nickname, map, position), sessions. Every answer is computed from what the clients sent.
// Its world is plain: two 12x12 maps (ids 1 and 2, a border of blocked tiles with one exit to the other map),
// one NPC, two objects and one monster type (id 1), laid out below.
// Handled now: 9950 zones, 9550 zone choice, 1027 register, 1026 login, 1028 character creation,
// 2001 scene (both modes; entering from the exit's side leads to the other map; 2013 the map module asked for), 1005 map ready,
// 2003 position, 2004 players on the map, 2005 poll, 2006 another player's look.
// 2016 script menu (an NPC's), 2009 script menu reply, 2017 menu action, and the notice 2010: NpcMenus.
// World map: 2017 actions 13/14 and 2008 -> the world map (2008); 1005 -10 auto-walk; map 2 snows.
// Players together (Social): 3001 chat, 2019 view a player, 3002 friend, 3501 team/ride, 8401 duel,
// 3702/3710/3706/3707/3507 and the guild menus 2016 107/109/122/177 guilds, 6781-6784 stalls, 6800/6802-6804 trades; requests answered by 2017 101/102.
// The player's own menus (Menus): attributes 1015, skills 2011/4207, hotkeys 1005 -6, menus 126/130/132-135,
// recharge 2017 40 / 8103 (refused): Menus.
// Items: 2014 bag, 4202 use, 4203/4206 equip, 4215/4217 move and sort, 6701/6702 shop, 6715 sell,
// 2015 warehouse, 1005 -5, 2017 actions 3 and 10.
// Fighting (Combat): 2031 attack, 2002 a monster's attack, 2005 the player's values; 2030 monsters, 2032 rewards.
// Any other message is logged and gets no reply message (the frame is still answered).
// Run: java -cp target/classes server.GameServer PORT
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GameServer {

    // ---- the world's fixed content ----

    static final String[] ZONES = {"一区", "二区"};
    static final int TILE = 16;
    static final int FLOOR = 0, WALL = 1;
    /** animation groups of a monster's sprite data: Monster sets groups 0-9 and 66 */
    static final int MONSTER_GROUPS = 67;
    /** 2004 with u8 all == 0: players within this many pixels in x and y */
    static final int SIGHT = 8 * TILE;
    static final int FIRST_CHARACTER_ID = 10001;
    static final byte UNIT_SELECTABLE = (byte) 0x80;
    /** a unit's flag while it keeps a stall (BattleScreen.isStalling) */
    static final int UNIT_STALLING = 2;

    static final class MapDef {
        final int id;
        final String name;
        final int rows = 12, cols = 12;
        final int spawnTile;
        final int exitTile, exitTarget;
        final int[] monsterTypes;
        final int monsterPool;
        final NpcDef[] npcs;
        final int[][] objects; // {id, x, y}

        MapDef(int id, String name, int spawnTile, int exitTile, int exitTarget, int[] monsterTypes,
                int monsterPool, NpcDef[] npcs, int[][] objects) {
            this.id = id;
            this.name = name;
            this.spawnTile = spawnTile;
            this.exitTile = exitTile;
            this.exitTarget = exitTarget;
            this.monsterTypes = monsterTypes;
            this.monsterPool = monsterPool;
            this.npcs = npcs;
            this.objects = objects;
        }

        int tile(int row, int col) {
            return row * cols + col;
        }

        /** the border is blocked except the exit */
        boolean blocked(int tile) {
            int row = tile / cols, col = tile % cols;
            boolean border = row == 0 || col == 0 || row == rows - 1 || col == cols - 1;
            return border && tile != exitTile;
        }

        /** the walkable tile next to the exit, inside the map */
        int arrivalTile() {
            int row = exitTile / cols, col = exitTile % cols;
            if (col == 0) col++;
            else if (col == cols - 1) col--;
            else if (row == 0) row++;
            else row--;
            return tile(row, col);
        }
    }

    static final class NpcDef {
        final int id, x, y;
        final String name, text;

        NpcDef(int id, String name, int x, int y, String text) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }

    static final class MonsterType {
        final int id;
        final String name;
        final int attack, life, speed, armor, width, height;

        MonsterType(int id, String name, int attack, int life, int speed, int armor, int width, int height) {
            this.id = id;
            this.name = name;
            this.attack = attack;
            this.life = life;
            this.speed = speed;
            this.armor = armor;
            this.width = width;
            this.height = height;
        }
    }

    static final MonsterType[] MONSTER_TYPES = {new MonsterType(1, "野猪", 5, 100, 2, 1, 16, 16)};

    /** map 1: exit in the right border (row 6) to map 2; map 2: exit in the left border (row 6) to map 1 */
    static final MapDef[] MAPS = {
        new MapDef(1, "新手村", 6 * 12 + 5, 6 * 12 + 11, 2, new int[] {1}, 2,
                new NpcDef[] {new NpcDef(1, "村长", 3 * TILE, 3 * TILE, "欢迎来到新手村。")},
                new int[][] {{1, 8 * TILE, 3 * TILE}, {2, 3 * TILE, 8 * TILE}}),
        new MapDef(2, "城外", 6 * 12 + 6, 6 * 12, 1, new int[] {1}, 4, new NpcDef[0], new int[0][]),
    };

    /** the world map's region; map 2 snows and has a pond of animated tiles (type 1 in bits 11-14) */
    static final String REGION = "江南";
    static final int SNOWY_MAP = 2, SNOW = 11, ANIMATED_TILE = 1;
    static final List<Integer> POND = java.util.Arrays.asList(3 * 12 + 3, 3 * 12 + 4, 4 * 12 + 3, 4 * 12 + 4);

    static MapDef map(int id) {
        for (MapDef m : MAPS) {
            if (m.id == id) return m;
        }
        return null;
    }

    static MonsterType monsterType(int id) {
        for (MonsterType t : MONSTER_TYPES) {
            if (t.id == id) return t;
        }
        return null;
    }

    // ---- what the server keeps ----

    /** An account and its character (null until created). Copies go out through the API. */
    public static final class Account {
        String name, password, zone, realName;
        GameCharacter character;

        public String getName() { return name; }
        public String getPassword() { return password; }
        public String getZone() { return zone; }
        public String getRealName() { return realName; }
        public GameCharacter getCharacter() { return character == null ? null : character.copy(); }

        Account copy() {
            Account a = new Account();
            a.name = name;
            a.password = password;
            a.zone = zone;
            a.realName = realName;
            a.character = character;
            return a;
        }
    }

    public static final class GameCharacter {
        int id;
        String account, nickname;
        int sect, gender, hair, colour;
        int mapId;
        int x = -1, y = -1, direction;
        int walkTarget = -1; // the map auto-walk heads for (1005 -10)
        // the village chief's affairs (NpcMenus): coins, donated coins, gift chosen (0 none), name, notice claimed
        int coins, donated, gift;
        String title = "";
        boolean noticeClaimed;
        int pkMode; // Menus.PK_MODES
        // the bag, worn things, warehouse and hotkeys (Items)
        Items.Stash items = new Items.Stash();

        public int getId() { return id; }
        public String getAccount() { return account; }
        public String getNickname() { return nickname; }
        public int getSect() { return sect; }
        public int getGender() { return gender; }
        public int getHair() { return hair; }
        public int getColour() { return colour; }
        public int getMapId() { return mapId; }
        /** position in map pixels; -1 before the character first entered a map */
        public int getX() { return x; }
        public int getY() { return y; }
        public int getDirection() { return direction; }
        public int getWalkTarget() { return walkTarget; }
        public int getCoins() { return coins; }
        public String getTitle() { return title; }
        public Items.Stash getItems() { return items; }

        GameCharacter copy() {
            GameCharacter c = new GameCharacter();
            c.id = id; c.account = account; c.nickname = nickname;
            c.sect = sect; c.gender = gender; c.hair = hair; c.colour = colour;
            c.mapId = mapId; c.x = x; c.y = y; c.direction = direction; c.walkTarget = walkTarget;
            c.coins = coins; c.donated = donated; c.gift = gift; c.title = title; c.noticeClaimed = noticeClaimed;
            c.items = items;
            return c;
        }
    }

    /** A client, known by the frame's deviceId (the account name once typed) or its long session id. */
    public static final class Session {
        String identity;
        String mcId = "";
        int zoneIndex = -1;
        String account;          // set by a successful login
        boolean inMap;           // entered a map (2001 mode 1) on its current connection
        boolean mapReady;        // 1005 -14 after the scene
        Connection connection;   // null when its connection closed

        public String getIdentity() { return identity; }
        public String getMcId() { return mcId; }
        public int getZoneIndex() { return zoneIndex; }
        public String getAccount() { return account; }
        public boolean isInMap() { return inMap; }
        public boolean isMapReady() { return mapReady; }
        public boolean isConnected() { return connection != null; }

        Session copy() {
            Session s = new Session();
            s.identity = identity; s.mcId = mcId; s.zoneIndex = zoneIndex; s.account = account;
            s.inMap = inMap; s.mapReady = mapReady; s.connection = connection;
            return s;
        }
    }

    private final Object world = new Object();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, GameCharacter> nicknames = new LinkedHashMap<String, GameCharacter>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final List<String> logIdentities = new ArrayList<String>();
    private final List<Integer> logIds = new ArrayList<Integer>();
    private int nextCharacterId = FIRST_CHARACTER_ID;
    private final Menus menus = new Menus(this);

    /** chat, friends, teams, guilds, duels, stalls, trades; its outbox holds what reaches a client between its requests */
    final Social social = new Social(this);

    /** the monsters, the characters' fighting values, hits, death and rewards */
    public final Combat combat = new Combat(this);

    Object worldLock() {
        return world;
    }

    Menus.Stats menuStats(GameCharacter c) {
        return menus.stats(c);
    }

    /** the session through which the character is online, or null */
    Session sessionOf(GameCharacter c) {
        for (Session s : sessions.values()) {
            if (c != null && s.connection != null && s.account != null && character(s) == c) return s;
        }
        return null;
    }

    GameCharacter characterNamed(String nickname) {
        return nicknames.get(nickname);
    }

    List<GameCharacter> characters() {
        return new ArrayList<GameCharacter>(nicknames.values());
    }

    boolean online(String nickname) {
        return sessionOf(nicknames.get(nickname)) != null;
    }

    /** the characters whose clients are connected */
    List<GameCharacter> onlineCharacters() {
        List<GameCharacter> list = new ArrayList<GameCharacter>();
        for (GameCharacter c : nicknames.values()) {
            if (sessionOf(c) != null) list.add(c);
        }
        return list;
    }

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<Connection> connections = new ArrayList<Connection>();

    public GameServer(int port) {
        this.requestedPort = port;
    }

    // ---- API ----

    /** Opens 127.0.0.1:port (0: any free port) and accepts clients on a daemon thread. */
    public GameServer start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "GameServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    /** the player's own menus: what they keep of each character */
    public Menus getMenus() {
        return menus;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        List<Connection> open;
        synchronized (connections) {
            open = new ArrayList<Connection>(connections);
        }
        for (Connection c : open) {
            c.close();
        }
    }

    public Account getAccount(String name) {
        synchronized (world) {
            Account a = accounts.get(name);
            return a == null ? null : a.copy();
        }
    }

    public List<Account> getAccounts() {
        synchronized (world) {
            List<Account> list = new ArrayList<Account>();
            for (Account a : accounts.values()) list.add(a.copy());
            return list;
        }
    }

    public GameCharacter getCharacter(String nickname) {
        synchronized (world) {
            GameCharacter c = nicknames.get(nickname);
            return c == null ? null : c.copy();
        }
    }

    public List<GameCharacter> getCharacters() {
        synchronized (world) {
            List<GameCharacter> list = new ArrayList<GameCharacter>();
            for (GameCharacter c : nicknames.values()) list.add(c.copy());
            return list;
        }
    }

    public Session getSession(String identity) {
        synchronized (world) {
            Session s = sessions.get(identity);
            return s == null ? null : s.copy();
        }
    }

    public List<Session> getSessions() {
        synchronized (world) {
            List<Session> list = new ArrayList<Session>();
            for (Session s : sessions.values()) list.add(s.copy());
            return list;
        }
    }

    /** the nicknames in the character's team, its guild, its friend list; whom it rides with (null none) */
    public List<String> getTeam(String nickname) {
        synchronized (world) {
            return new ArrayList<String>(social.teamOf(nickname));
        }
    }

    public List<String> getGuildMembers(String nickname) {
        synchronized (world) {
            GameCharacter c = nicknames.get(nickname);
            return c == null ? new ArrayList<String>() : new ArrayList<String>(social.guildMembers(c));
        }
    }

    public List<String> getFriends(String nickname) {
        synchronized (world) {
            return new ArrayList<String>(social.friendsOf(nickname));
        }
    }

    public String getRider(String nickname) {
        synchronized (world) {
            return social.riderWith(nickname);
        }
    }

    /** ids of all messages received, in order */
    public List<Integer> getReceivedIds() {
        synchronized (world) {
            return Collections.unmodifiableList(new ArrayList<Integer>(logIds));
        }
    }

    /** ids of the messages received in frames from one identity (deviceId / account name) */
    public List<Integer> getReceivedIds(String identity) {
        synchronized (world) {
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < logIds.size(); i++) {
                if (logIdentities.get(i).equals(identity)) list.add(logIds.get(i));
            }
            return Collections.unmodifiableList(list);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -cp target/classes server.GameServer PORT");
            System.exit(2);
        }
        GameServer server = new GameServer(Integer.parseInt(args[0])).start();
        System.out.println("game server stand-in listening on 127.0.0.1:" + server.getPort());
        server.acceptThread.join();
    }

    // ---- connections and frames ----

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                final Connection c = new Connection(socket);
                synchronized (connections) {
                    connections.add(c);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        c.serve();
                    }
                }, "GameServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    final class Connection {
        final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] reply = readFrame(in);
                    if (reply == null) break;
                    out.write(reply);
                    out.flush();
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (connections) {
                connections.remove(this);
            }
            synchronized (world) {
                for (Session s : sessions.values()) {
                    if (s.connection == this) {
                        s.connection = null;
                        s.inMap = false;
                        s.mapReady = false;
                    }
                }
            }
        }

        /** Reads one request frame, handles its messages, returns the reply frame; null at end of stream. */
        byte[] readFrame(DataInputStream in) throws IOException {
            int channel = in.read();
            if (channel < 0) return null;
            int clientCode = in.readUnsignedByte();
            int tag = in.readUnsignedByte();
            in.readUnsignedByte(); // data_ver
            if (channel != 0x44 || clientCode != 0x33 || (tag != 0x4B && tag != 0x48)) {
                throw new IOException("not a request frame: " + channel + " " + clientCode + " " + tag);
            }
            int n = in.readUnsignedShort();
            String identity;
            if (n == 9999) {
                identity = "#" + in.readLong();
            } else {
                byte[] id = new byte[n];
                in.readFully(id);
                identity = new String(id, StandardCharsets.UTF_8);
            }
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            DataInputStream bodyIn = new DataInputStream(new java.io.ByteArrayInputStream(body));
            int count = bodyIn.readUnsignedByte();
            List<byte[]> replies = new ArrayList<byte[]>();
            synchronized (world) {
                Session session = sessions.get(identity);
                if (session == null) {
                    session = new Session();
                    session.identity = identity;
                    sessions.put(identity, session);
                }
                if (session.connection != this) {
                    session.connection = this;
                    session.inMap = false;
                    session.mapReady = false;
                }
                for (int i = 0; i < count; i++) {
                    byte[] message = new byte[bodyIn.readUnsignedShort()];
                    bodyIn.readFully(message);
                    DataInputStream m = new DataInputStream(new java.io.ByteArrayInputStream(message));
                    int messageId = m.readUnsignedShort();
                    logIdentities.add(identity);
                    logIds.add(messageId);
                    try {
                        Reply r = handle(session, messageId, m);
                        for (; r != null; r = r.next) replies.add(r.frameEntry());
                    } catch (IOException e) {
                        System.err.println("GameServer: malformed message " + messageId + " from " + identity + ": " + e);
                    }
                }
                // what other players' messages left for this client (Social)
                for (Reply q : social.drain(session)) replies.add(q.frameEntry());
                // the monsters and fighting (Combat)
                for (Reply q : combat.drain(session)) replies.add(q.frameEntry());
            }
            return replyFrame(replies);
        }
    }

    /** 4D, 00 (not compressed), i32 len, payload = u16 n + n entries; no messages: 4D 00 00000000 */
    static byte[] replyFrame(List<byte[]> entries) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (!entries.isEmpty()) {
            DataOutputStream p = new DataOutputStream(payload);
            p.writeShort(entries.size());
            for (byte[] e : entries) p.write(e);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeByte(0x4D);
        f.writeByte(0);
        f.writeInt(payload.size());
        payload.writeTo(f);
        return frame.toByteArray();
    }

    /** A reply message: its id and body. */
    static final class Reply {
        final int id;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        /** a message that goes out after this one in the same reply frame */
        Reply next;

        Reply(int id) {
            this.id = id;
        }

        /** u16 h (bit 15: i32 length follows), length, body */
        byte[] frameEntry() throws IOException {
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(e);
            byte[] body = bytes.toByteArray();
            if (body.length > 0x7fff) {
                d.writeShort(0x8000 | id);
                d.writeInt(body.length);
            } else {
                d.writeShort(id);
                d.writeShort(body.length);
            }
            d.write(body);
            return e.toByteArray();
        }
    }

    // ---- messages ----

    Reply handle(Session session, int id, DataInputStream in) throws IOException {
        if (Menus.handles(id, in)) return menus.handle(character(session), id, in);
        if (Social.handlesMenu(id, in)) return social.guildMenu(character(session), id, in);
        switch (id) {
            case 9950: return ping(in);
            case 9550: zone(session, in); return null;
            case 1027: return register(in);
            case 1026: return login(session, in);
            case 1028: return create(session, in);
            case 2001: combat.revive(character(session)); return scene(session, in);
            case 1005: return mapEvent(session, in);
            case 2017: return menuAction(session, in);
            case 2008: return worldMapFor(session, in);
            case 2018: in.readByte(); return character(session) == null ? null : NpcMenus.regions();
            case 2003: position(session, in); return null;
            case 2004: return players(session, in);
            case 2006: return look(in);
            case 2016: return NpcMenus.request(character(session), in);
            case 2009: return NpcMenus.reply(character(session), in);
            case 2005: return combat.values(character(session));
            case 2002: return combat.monsterAttack(character(session), in);
            case 2031: return combat.attack(session, in);
            case 2014: case 4202: case 4203: case 4206: case 4215: case 4217: case 6701: case 6702: case 6715: case 2015:
                return Items.handle(character(session), id, in, combat);
            // players together (Social)
            case 3001: return social.chat(character(session), in);
            case 2019: return social.view(in);
            case 3002: return social.addFriend(character(session), in);
            case 3003: return social.block(character(session), in);
            case 3501: return social.ally(character(session), in);
            case 8401: return social.duel(character(session), in);
            case 3702: return social.guildRequest(character(session), in);
            case 3710: return social.members(character(session), in);
            case 3706: return social.leave(character(session), in, false);
            case 3707: return social.leave(character(session), in, true);
            case 3507: return social.kick(character(session), in);
            case 6783: return social.openStall(character(session), in);
            case 6784: return social.closeStall(character(session));
            case 6781: return social.browse(in);
            case 6782: return social.buy(character(session), in);
            case 6800: return social.askTrade(character(session), in);
            case 2007: return social.tradeBag(character(session), in);
            case 6803: return social.lock(character(session), in);
            case 6804: return social.confirm(character(session), in);
            case 6802: return social.quit(character(session), in);
            default: return null;
        }
    }

    /** 9950: UTF version -> u8 n + n x UTF zone name */
    Reply ping(DataInputStream in) throws IOException {
        in.readUTF();
        Reply r = new Reply(9950);
        r.out.writeByte(ZONES.length);
        for (String z : ZONES) r.out.writeUTF(z);
        return r;
    }

    /** 9550: UTF mcId, u8 zone index, UTF account; no reply */
    void zone(Session session, DataInputStream in) throws IOException {
        session.mcId = in.readUTF();
        session.zoneIndex = in.readUnsignedByte();
        in.readUTF();
    }

    /** 1027: u8, u8, UTF dbid, UTF user, UTF area, UTF password, UTF "6", UTF realName, UTF otherID2, UTF resId */
    Reply register(DataInputStream in) throws IOException {
        in.readByte();
        in.readByte();
        in.readUTF();
        String user = in.readUTF();
        String area = in.readUTF();
        String password = in.readUTF();
        in.readUTF();
        String realName = in.readUTF();
        in.readUTF();
        in.readUTF();
        Reply r = new Reply(1027);
        if (user.trim().length() == 0 || password.length() == 0) {
            r.out.writeByte(1);
            r.out.writeUTF("账号和密码不能为空");
        } else if (accounts.containsKey(user)) {
            r.out.writeByte(1);
            r.out.writeUTF("账号已存在");
        } else {
            Account a = new Account();
            a.name = user;
            a.password = password;
            a.zone = area;
            a.realName = realName;
            accounts.put(user, a);
            r.out.writeByte(0);
            r.out.writeUTF("注册成功");
        }
        return r;
    }

    /** 1026: UTF password, u8 zone index, u8, i32, i32, u8, UTF, UTF; the account is the frame's deviceId */
    Reply login(Session session, DataInputStream in) throws IOException {
        String password = in.readUTF();
        int zoneIndex = in.readUnsignedByte();
        in.readByte();
        in.readInt();
        in.readInt();
        in.readByte();
        in.readUTF();
        in.readUTF();
        Reply r = new Reply(1026);
        Account a = accounts.get(session.identity);
        if (a == null) {
            r.out.writeByte(2);
            r.out.writeUTF("账号不存在");
        } else if (!a.password.equals(password)) {
            r.out.writeByte(2);
            r.out.writeUTF("密码错误");
        } else {
            session.account = a.name;
            session.zoneIndex = zoneIndex;
            session.inMap = false;
            if (a.character == null) {
                r.out.writeByte(1);
            } else {
                writeInWorld(r.out, a.character);
            }
        }
        return r;
    }

    /** 1028: u8 sect, u8 gender, u8 hair, u8 colour, UTF nickname -> as 1026 */
    Reply create(Session session, DataInputStream in) throws IOException {
        int sect = in.readUnsignedByte();
        int gender = in.readUnsignedByte();
        int hair = in.readUnsignedByte();
        int colour = in.readUnsignedByte();
        String nickname = in.readUTF().trim();
        Reply r = new Reply(1028);
        Account a = session.account == null ? null : accounts.get(session.account);
        String refusal = null;
        if (a == null) {
            refusal = "请先登录";
        } else if (a.character != null) {
            refusal = "角色已存在";
        } else if (sect > 3 || gender > 1) {
            refusal = "门派或性别无效";
        } else if (nickname.length() < 3 || nickname.length() > 8) {
            refusal = "昵称须为3-8个字";
        } else if (nicknames.containsKey(nickname)) {
            refusal = "昵称已被使用";
        }
        if (refusal != null) {
            r.out.writeByte(2);
            r.out.writeUTF(refusal);
            return r;
        }
        GameCharacter c = new GameCharacter();
        c.id = nextCharacterId++;
        c.account = a.name;
        c.nickname = nickname;
        c.sect = sect;
        c.gender = gender;
        c.hair = hair;
        c.colour = colour;
        c.mapId = MAPS[0].id;
        a.character = c;
        nicknames.put(nickname, c);
        writeInWorld(r.out, c);
        return r;
    }

    /**
     * 0, i32 id, UTF nickname, u8 sect, u8 gender, u8 hair, u8 colour, i32 map, then what the character keeps:
     * 16 x {i32 id, u8 type} its hotkeys (Menus, -1 -1 empty), 7 x u8 its fashion hidden (Items, 1 hidden), UTF referral code
     */
    void writeInWorld(DataOutputStream out, GameCharacter c) throws IOException {
        out.writeByte(0);
        writeLook(out, c);
        out.writeInt(c.mapId);
        for (int i = 0; i < 16; i++) {
            int[] key = menus.stats(c).getShortcut(i);
            out.writeInt(key == null ? -1 : key[0]);
            out.writeByte(key == null ? -1 : key[1]);
        }
        for (int i = 0; i < Items.FASHION_SLOTS; i++) out.writeByte(c.items.hidden[i] ? 1 : 0);
        out.writeUTF("JX" + c.id);
    }

    /** i32 id, UTF nickname, u8 sect, u8 gender, u8 hair, u8 colour */
    static void writeLook(DataOutputStream out, GameCharacter c) throws IOException {
        out.writeInt(c.id);
        out.writeUTF(c.nickname);
        out.writeByte(c.sect);
        out.writeByte(c.gender);
        out.writeByte(c.hair);
        out.writeByte(c.colour);
    }

    GameCharacter character(Session session) {
        if (session.account == null) return null;
        Account a = accounts.get(session.account);
        return a == null ? null : a.character;
    }

    /**
     * 2001: u8 net, u8 actionType, u8 subtype, i32 map, i16 x, i16 y, u8 0, 4 x u8 "send me" flags
     * (map module, NPC image, map image, object sprites), i16 sequence, u8 last action.
     * actionType 1: enter the map -> scene header (MapLoader.readGameState mode 1);
     * actionType 2: its contents -> monster types, NPCs, objects, monster pool (mode 2).
     */
    Reply scene(Session session, DataInputStream in) throws IOException {
        in.readByte();
        int actionType = in.readByte();
        in.readByte();
        int mapId = in.readInt();
        int x = in.readShort();
        int y = in.readShort();
        in.readByte();
        boolean sendModule = in.readByte() == 1;
        boolean sendNpcImage = in.readByte() == 1;
        boolean sendMapImage = in.readByte() == 1;
        boolean sendObjects = in.readByte() == 1;
        in.readShort();
        in.readByte();
        GameCharacter c = character(session);
        MapDef m = map(mapId);
        if (c == null || m == null) return null;
        // entering the map it stands on, from the side its exit is in: it leaves through the exit
        if (actionType == 1 && session.inMap && c.mapId == m.id && atExitSide(m, x, y)) {
            m = map(m.exitTarget);
        }
        if (actionType == 1) {
            int tile = spawnTile(c, m);
            c.mapId = m.id;
            c.x = tile % m.cols * TILE;
            c.y = tile / m.cols * TILE;
            session.inMap = true;
            session.mapReady = false;
            return sceneHeader(m, tile, sendMapImage);
        }
        if (actionType == 2 && c.mapId == m.id) {
            Reply r = sceneContents(m, sendNpcImage, sendObjects);
            if (sendModule) r.next = module();
            return r;
        }
        return null;
    }

    /**
     * Whether a figure at (x, y) (its top-left corner) stands at the map's side where the exit is: past the
     * inner tile next to it. The border is blocked elsewhere, so only the exit leads there.
     */
    static boolean atExitSide(MapDef m, int x, int y) {
        int row = m.exitTile / m.cols, col = m.exitTile % m.cols;
        if (col == m.cols - 1) return x >= (m.cols - 2) * TILE;
        if (col == 0) return x < TILE;
        if (row == 0) return y < 0;
        return y >= (m.rows - 3) * TILE;
    }

    /** the client's figure: its feet stand FEET pixels below its top (Sprite.updateMovement, fighterHeight - 8) */
    static final int FEET = 32;

    /**
     * where the character stands on entering m: its kept place there (kept while the tile its feet stand in is free;
     * the client puts the figure's top at the tile's top, row 0 at the top wall), else beside the exit it came
     * through, else the spawn
     */
    static int spawnTile(GameCharacter c, MapDef m) {
        if (c.mapId == m.id && c.x >= 0 && c.y + FEET >= 0) {
            int col = c.x / TILE, feet = (c.y + FEET) / TILE, row = Math.max(0, c.y / TILE);
            if (col < m.cols && feet < m.rows && !m.blocked(m.tile(feet, col))) return m.tile(row, col);
        }
        if (c.mapId != m.id && m.exitTarget == c.mapId) return m.arrivalTile();
        return m.spawnTile;
    }

    /** MapLoader.readGameState, mode 1 */
    static Reply sceneHeader(MapDef m, int spawn, boolean sendMapImage) throws IOException {
        Reply r = new Reply(2001);
        DataOutputStream out = r.out;
        out.writeByte(1);
        out.writeInt(0);            // mainScreen.defaultIndex
        out.writeInt(m.id);         // game.targetId
        out.writeShort(0);          // playerData.pendingValue
        out.writeShort(0);          // mainScreen.baseIndex
        out.writeShort(0);
        out.writeUTF(m.name);       // marqueeText
        out.writeByte(m.id == Combat.SAFE_MAP ? 0 : 1); // sceneId: 0 the safe village, 1 a field
        out.writeByte(0);           // drawMode
        out.writeShort(spawn);      // valueE
        out.writeShort(m.id == SNOWY_MAP ? SNOW : 0); // weather: SnowEffect mode * 10 + strength
        // 4 x {i16, i16, UTF}: the exits (target map, exit tile, target name), unused ones zero
        MapDef target = map(m.exitTarget);
        out.writeShort(m.exitTarget);
        out.writeShort(m.exitTile);
        out.writeUTF(target.name);
        for (int i = 1; i < 4; i++) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeUTF("");
        }
        out.writeShort(0);
        out.writeByte(m.rows);
        out.writeByte(m.cols);
        out.writeByte(0);           // variantCode <= 1: no second grid
        List<Integer> blocked = new ArrayList<Integer>();
        for (int t = 0; t < m.rows * m.cols; t++) {
            boolean b = m.blocked(t);
            out.writeShort((b ? WALL : FLOOR) | (m.id == SNOWY_MAP && POND.contains(t) ? ANIMATED_TILE << 11 : 0));
            if (b) blocked.add(t);
        }
        out.writeShort(0);
        for (int layer = 0; layer < 3; layer++) {
            out.writeShort(0);      // no layer entries
        }
        out.writeShort(blocked.size());
        for (int t : blocked) out.writeShort(t);
        out.writeShort(0);          // blockedIds
        if (sendMapImage) {         // loadMapData: u8 1, i32 len, createImageFromBytes data
            byte[] image = imageData(tileSheet());
            out.writeByte(1);
            out.writeInt(image.length);
            out.write(image);
        } else {
            out.writeByte(0);       // the bundled /map/{imageId}.yy
        }
        out.writeShort(spawn);      // selectedRow: the player's tile
        out.writeUTF("正在进入" + m.name + "...");
        return r;
    }

    /** MapLoader.readGameState, other mode: readMonsterTypes, readNpcs, readObjects, pool size */
    static Reply sceneContents(MapDef m, boolean sendNpcImage, boolean sendObjects) throws IOException {
        Reply r = new Reply(2001);
        DataOutputStream out = r.out;
        out.writeByte(2);
        out.writeByte(m.monsterTypes.length);
        for (int typeId : m.monsterTypes) {
            MonsterType t = monsterType(typeId);
            out.writeShort(t.id);           // also names /map/monster{id}.mod
            out.writeUTF(t.name);
            out.writeByte(t.attack);
            out.writeInt(t.life);
            out.writeByte(t.speed);
            out.writeByte(t.armor);
            out.writeByte(0);
            out.writeByte(t.width);
            out.writeByte(t.height);
            out.writeByte(0);               // name shown
            out.writeByte(0);               // not aggressive
            // no parts: the frames come from the bundled /map/monster{id}.mod, which the client reads itself
            writeSpriteData(out, 0, 0, 0, t.width, t.height, MONSTER_GROUPS);
        }
        // the NPC and object blocks go out on every map, with none too: readNpcs and readObjects keep the
        // last map's on a 0 flag
        out.writeByte(1);
        writeSpriteData(out, 1, NPC_W, NPC_H, NPC_W, NPC_H, 1);   // group 0 = element 0
        if (sendNpcImage) {
            byte[] image = imageData(png(NPC_W, NPC_H, 0x3050c0));
            out.writeShort(image.length);
            out.write(image);
        }
        out.writeByte(m.npcs.length);
        for (NpcDef n : m.npcs) {
            out.writeShort(n.id);       // level
            out.writeUTF(n.name);
            out.writeShort(n.x);        // hp
            out.writeShort(n.y);        // mp
            out.writeByte(0);           // element: sprite group
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(0);
            out.writeUTF(n.text);
        }
        out.writeByte(1);
        if (sendObjects) {
            out.writeByte(1);
            writeSpriteData(out, 1, OBJECT_W, OBJECT_H, OBJECT_W, OBJECT_H, 1);
            byte[] image = imageData(png(OBJECT_W, OBJECT_H, 0x8a5a2a));
            out.writeShort(image.length);
            out.write(image);
        } else {
            out.writeByte(0);           // the bundled /dat/{flagId}.mdat and /img/{flagId}.myy
        }
        out.writeByte(m.objects.length);
        for (int[] o : m.objects) {
            out.writeShort(o[0]);       // level: id
            out.writeShort(o[1]);       // hp: x
            out.writeShort(o[2]);       // mp: y
            out.writeByte(0);           // element: sprite group
            out.writeByte(0);
            out.writeByte(0);
        }
        out.writeByte(m.monsterPool);
        return r;
    }

    static final int NPC_W = 16, NPC_H = 24, OBJECT_W = 16, OBJECT_H = 16;

    /** 2013, the map's module (its building sprites, MainGameCanvas.readSprites): i32 length, the module. None here. */
    static Reply module() throws IOException {
        Reply r = new Reply(2013);
        r.out.writeInt(2);
        r.out.writeShort(0);
        return r;
    }

    /**
     * SpriteDrawer.loadData: u16 P + P x i32 part; 4 x i8 box; u16 F; u8 hasWeights; F x {u8 R + R x i32 ref;
     * 4 x i8}; u16 G; G x {u8 C + C x (i16 frame, i8 duration)}. Here: parts of partW x partH at the image's
     * origin, one frame (showing part 0 when there is one), every group that one frame.
     */
    static void writeSpriteData(DataOutputStream out, int parts, int partW, int partH, int boxW, int boxH,
            int groups) throws IOException {
        out.writeShort(parts);
        for (int p = 0; p < parts; p++) {
            out.writeInt(partH << 25 | partW << 18); // source x 0, y 0
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(boxW);
        out.writeByte(boxH);
        out.writeShort(1);
        out.writeByte(0);
        out.writeByte(parts > 0 ? 1 : 0);
        if (parts > 0) out.writeInt(0);              // part 0, no flip, offset 0,0
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(boxW);
        out.writeByte(boxH);
        out.writeShort(groups);
        for (int g = 0; g < groups; g++) {
            out.writeByte(1);
            out.writeShort(0);
            out.writeByte(1);
        }
    }

    /**
     * 1005: u8 event; -14 = the map is loaded; -10 = auto-walk from the world map (and again on each map on the
     * way): i16 map, i16 tile, i16 -1, i16 destination map -> the server keeps the destination and answers
     * 1005: u8 -10, i16 destination, i16 the exit of the character's map on the way there (-1: there), and a
     * system line (3001).
     */
    Reply mapEvent(Session session, DataInputStream in) throws IOException {
        int event = in.readByte();
        if (event == -14 && session.inMap) {
            session.mapReady = true;
            // the client knows its guild only from 3702: told on entering
            GameCharacter c = character(session);
            return c == null ? null : Social.membership(social.guildOf(c), c);
        }
        if (event == -5) Items.fashionShown(character(session), in);
        if (event != -10) return null;
        in.readShort();
        in.readShort();
        in.readShort();
        MapDef to = map(in.readShort());
        GameCharacter c = character(session);
        if (c == null || to == null) return null;
        c.walkTarget = to.id;
        int exit = nextExit(map(c.mapId), to);
        Reply r = new Reply(1005);
        r.out.writeByte(-10);
        r.out.writeShort(to.id);
        r.out.writeShort(exit);
        r.next = new Reply(3001);
        r.next.out.writeByte(3);
        r.next.out.writeUTF((exit < 0 ? "自动行走到达" : "自动行走前往") + to.name);
        return r;
    }

    /** the exit of map from on the way to map to, following each map's exit; -1 on to or with no way there */
    static int nextExit(MapDef from, MapDef to) {
        MapDef m = from;
        for (int i = 0; i < MAPS.length && m.id != to.id; i++) m = map(m.exitTarget);
        return from.id != to.id && m.id == to.id ? from.exitTile : -1;
    }

    /** 2017 action 卡图复位 (系统 tab, row 2) */
    static final int UNSTICK = 52;

    /**
     * 2017: u8 action (main menu tab * 10 + row): 13 世界地图 and 14 寻路司南 -> the world map (2008); 100 the notice's
     * claim (NpcMenus); 43 随身商店 and 45 随身仓库 -> the shop's and the warehouse's menus; 35 请求列表 -> the request
     * pending, 52 卡图复位 -> the scene; the others of Menus.ENTRIES -> Menus.entry.
     */
    Reply menuAction(Session session, DataInputStream in) throws IOException {
        int action = in.readByte();
        GameCharacter c = character(session);
        if (c != null && action == NpcMenus.NOTICE_CLAIM) return NpcMenus.claim(c);
        if (c != null && action == Items.ACTION_BAG) return Items.bag(c, Items.BAG);
        if (c != null && action == Items.ACTION_EQUIPMENT) return Items.bag(c, Items.EQUIPMENT);
        if (c != null && (action == Social.ACCEPT || action == Social.REFUSE)) return social.answer(c, action == Social.ACCEPT);
        if (c != null && action == Social.ACTION_STALL) return social.stallAction(c);
        if (c != null && action == Social.ACTION_REQUESTS) return social.requests(c);
        if (c != null && action == Items.ACTION_SHOP) return Items.shopMenu();
        if (c != null && action == Items.ACTION_WAREHOUSE) return Items.warehouseMenu();
        if (c != null && action == UNSTICK) return unstick(session, c);
        if (c != null && Menus.ENTRIES.contains(action)) return Menus.entry(this, c, action);
        if (c == null || (action != 13 && action != 14)) return null;
        return worldMap(c.mapId);
    }

    /** 卡图复位: the character back on its map's spawn tile, its client given the scene again (2001, as entering) */
    Reply unstick(Session session, GameCharacter c) throws IOException {
        MapDef m = map(c.mapId);
        c.x = m.spawnTile % m.cols * TILE;
        c.y = m.spawnTile / m.cols * TILE;
        session.mapReady = false;
        return sceneHeader(m, m.spawnTile, true);
    }

    /** 2008: i32 cell chosen in the region menu (121, NpcMenus.regions) -> the world map on that cell, teleported to by fire */
    Reply worldMapFor(Session session, DataInputStream in) throws IOException {
        int cell = in.readInt();
        GameCharacter c = character(session);
        return c == null ? null : worldMap(cell);
    }

    /**
     * MapPanel.readHeader: UTF region, u8 rows, u8 cols, rows x cols x {u8 cell, i32 map, UTF name, u8 colour}.
     * One row, a cell a map: bit 0 the marked map (the cursor starts on it: the character's, or the one chosen in
     * the region menu), bit 2 a link right, bit 4 a link left; colour 1 (green: safe area, scene type 0) or 2 (blue: the wild).
     */
    static Reply worldMap(int marked) throws IOException {
        Reply r = new Reply(2008);
        r.out.writeUTF(REGION);
        r.out.writeByte(1);
        r.out.writeByte(MAPS.length);
        for (int i = 0; i < MAPS.length; i++) {
            int cell = (MAPS[i].id == marked ? 1 : 0) | (i < MAPS.length - 1 ? 4 : 0) | (i > 0 ? 16 : 0);
            r.out.writeByte(cell);
            r.out.writeInt(MAPS[i].id);
            r.out.writeUTF(MAPS[i].name);
            r.out.writeByte(MAPS[i].id == Combat.SAFE_MAP ? 1 : 2);
        }
        return r;
    }

    /** 2003: i16 x, i16 y, u8 direction */
    void position(Session session, DataInputStream in) throws IOException {
        int x = in.readShort();
        int y = in.readShort();
        int direction = in.readByte();
        GameCharacter c = character(session);
        if (c == null || !session.inMap) return;
        c.x = x;
        c.y = y;
        c.direction = direction;
    }

    /** 2004: u8 all -> u8 n + n x {i32 id, i16 x, i16 y, u8 flags}: the other players on the same map (in sight unless all) */
    Reply players(Session session, DataInputStream in) throws IOException {
        boolean all = in.readByte() == 1;
        GameCharacter me = character(session);
        if (me == null || !session.inMap) return null;
        List<GameCharacter> others = new ArrayList<GameCharacter>();
        for (Session s : sessions.values()) {
            GameCharacter c = character(s);
            if (s == session || c == null || c == me || !s.inMap || s.connection == null || c.mapId != me.mapId) continue;
            if (!all && (Math.abs(c.x - me.x) > SIGHT || Math.abs(c.y - me.y) > SIGHT)) continue;
            if (others.size() < 255) others.add(c);
        }
        Reply r = new Reply(2004);
        r.out.writeByte(others.size());
        for (GameCharacter c : others) {
            r.out.writeInt(c.id);
            r.out.writeShort(c.x);
            r.out.writeShort(c.y);
            r.out.writeByte(UNIT_SELECTABLE | (social.isStalling(c) ? UNIT_STALLING : 0));
        }
        return r;
    }

    /** 2006: i32 id -> i32 id, UTF nickname, u8 sect, u8 gender, u8 hair, u8 colour: how another player looks */
    Reply look(DataInputStream in) throws IOException {
        int id = in.readInt();
        for (GameCharacter c : nicknames.values()) {
            if (c.id != id) continue;
            Reply r = new Reply(2006);
            writeLook(r.out, c);
            return r;
        }
        return null;
    }

    // ---- images ----

    /** the tile sheet: tile 0 floor, tile 1 wall, 16x16 each */
    static byte[] tileSheet() throws IOException {
        int w = 2 * TILE, h = TILE;
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rgb[y * w + x] = x < TILE ? 0x5a8c3c : 0x707070;
            }
        }
        return png(w, h, rgb);
    }

    static byte[] png(int w, int h, int colour) throws IOException {
        int[] rgb = new int[w * h];
        java.util.Arrays.fill(rgb, colour);
        return png(w, h, rgb);
    }

    /** a PNG without its 8-byte signature (MainGameCanvas.createImage puts it back): IHDR, IDAT, IEND */
    static byte[] png(int w, int h, int[] rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.writeByte(8);     // bit depth
        d.writeByte(2);     // RGB
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** createImageFromBytes layout: i32 L + L bytes of PNG without its signature */
    static byte[] imageData(byte[] png) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(png.length);
        d.write(png);
        return b.toByteArray();
    }
}
