// Fighting, part of GameServer: the monsters of each map, which it keeps and moves, the characters'
// level, experience, health and qi, the damage of each hit computed from the fighters' values, death and rewards.
// The skills are the game's own table, /dat/skills.txt (the client reads the same file).
// Messages: 2031 attack, 2002 a monster's attack reported by its client, 2005 the player's values;
// 2030 the monsters of the map, 2032 a reward and 2005 go out in the reply of a client's next request (drain).
// The character's 外功, 内功, 筋骨 and 元气 are the attribute points the menus keep (Menus.Stats).
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Combat {
    /** 新手村 is safe: its monsters never come out (talking to the chief stays fire's job there) */
    static final int SAFE_MAP = 1;
    static final int RESPAWN_MS = 8000, WANDER_MS = 3000, WANDER = 12;
    /** a monster's bottom-centre may stand this far beyond a skill's range from the player's and still be hit */
    static final int REACH_SLACK = 24;
    /** where the monsters of a map live: {row, col} of the first pool-size tiles */
    static final int[][] HOMES = {{9, 3}, {9, 8}, {3, 3}, {3, 8}};
    /** attribute slots (Sprite.setValue) */
    static final int COINS = 0, EXPERIENCE = 4, LEVEL = 14, HEALTH = 16, HEALTH_MAX = 20, QI = 24, QI_MAX = 26,
            OUTER = 28, BONES = 30, INNER = 32, VIGOUR = 34, FREE_POINTS = 36;

    /** A row of the skill table, the columns fighting uses. */
    static final class Skill {
        int id, learnLevel, cooldown, damageType, element, qi, hits, targets, range, mode;
    }

    /** What fighting keeps of a character. */
    public static final class Fighter {
        int level = 1, experience, health = -1, qi = -1;
        final long[] used = new long[64];

        public int getLevel() { return level; }
        public int getExperience() { return experience; }
        public int getHealth() { return health; }
        public int getQi() { return qi; }

        Fighter copy() {
            Fighter f = new Fighter();
            f.level = level; f.experience = experience; f.health = health; f.qi = qi;
            return f;
        }
    }

    /** A monster: its key (Monster.elapsed), type, map, home, where it stands (top-left, map pixels) and health. */
    public static final class Mob {
        long key;
        int mapId, typeIndex, homeX, homeY, x, y, goalX, goalY, health;
        GameServer.MonsterType type;
        long diedAt, movedAt, wanderAt;
        GameServer.GameCharacter foe;

        public long getKey() { return key; }
        public int getMapId() { return mapId; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getHealth() { return health; }
        public int getMaxHealth() { return type.life; }
        public int getLevel() { return type.attack; }
        public long getFoeId() { return foe == null ? -1 : foe.id; }

        Mob copy() {
            Mob m = new Mob();
            m.key = key; m.mapId = mapId; m.typeIndex = typeIndex; m.homeX = homeX; m.homeY = homeY; m.x = x; m.y = y;
            m.health = health; m.type = type; m.foe = foe;
            return m;
        }
    }

    private final GameServer server;
    private final Random random = new Random();
    private final Map<Integer, Skill> skills = new HashMap<Integer, Skill>();
    private final Map<Integer, Fighter> fighters = new HashMap<Integer, Fighter>();
    private final List<Mob> mobs = new ArrayList<Mob>();
    private final Map<Integer, Integer> versions = new HashMap<Integer, Integer>();
    /** per session: the version of its map's monsters it was last sent (none until its map is ready) */
    private final Map<GameServer.Session, Integer> shown = new HashMap<GameServer.Session, Integer>();
    private final Map<GameServer.Session, List<GameServer.Reply>> outbox = new HashMap<GameServer.Session, List<GameServer.Reply>>();
    private long nextKey = 1;

    Combat(GameServer server) {
        this.server = server;
        readSkills();
        long now = System.currentTimeMillis();
        for (GameServer.MapDef m : GameServer.MAPS) {
            for (int i = 0; m.id != SAFE_MAP && i < m.monsterPool; i++) {
                Mob mob = new Mob();
                mob.mapId = m.id;
                mob.typeIndex = i % m.monsterTypes.length;
                mob.type = GameServer.monsterType(m.monsterTypes[mob.typeIndex]);
                mob.homeX = HOMES[i % HOMES.length][1] * GameServer.TILE;
                mob.homeY = HOMES[i % HOMES.length][0] * GameServer.TILE;
                respawn(mob, now);
                mobs.add(mob);
            }
        }
    }

    /** /dat/skills.txt: id, name, learn level, cooldown, damage type, element, charged, hostile, target type, icon, qi base, qi per level, hit count, targets, range x, range y, mode, ... */
    private void readSkills() {
        try {
            InputStream in = Combat.class.getResourceAsStream("/dat/skills.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            in.close();
            for (String line : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",");
                Skill s = new Skill();
                s.id = Integer.parseInt(f[0].trim());
                s.learnLevel = Integer.parseInt(f[2].trim());
                s.cooldown = Integer.parseInt(f[3].trim());
                s.damageType = Integer.parseInt(f[4].trim());
                s.element = Integer.parseInt(f[5].trim());
                s.qi = Integer.parseInt(f[10].trim());
                s.hits = Integer.parseInt(f[12].trim());
                s.targets = Integer.parseInt(f[13].trim());
                s.range = Integer.parseInt(f[14].trim());
                s.mode = Integer.parseInt(f[16].trim());
                skills.put(s.id, s);
            }
        } catch (Exception e) {
            System.err.println("GameServer: no skill table: " + e);
        }
    }

    // ---- API (read-only copies) ----

    public List<Mob> getMonsters(int mapId) {
        synchronized (server.worldLock()) {
            List<Mob> list = new ArrayList<Mob>();
            for (Mob m : mobs) if (m.mapId == mapId) list.add(m.copy());
            return list;
        }
    }

    public Fighter getFighter(int characterId) {
        synchronized (server.worldLock()) {
            Fighter f = fighters.get(characterId);
            return f == null ? null : f.copy();
        }
    }

    // ---- the characters' values ----

    Fighter fighter(GameServer.GameCharacter c) {
        Fighter f = fighters.get(c.id);
        if (f == null) {
            f = new Fighter();
            fighters.put(c.id, f);
        }
        if (f.health < 0) {
            f.health = maxHealth(c, f);
            f.qi = maxQi(c, f);
        }
        return f;
    }

    /** 外功, 内功, 筋骨, 元气 from the attribute points */
    int attr(GameServer.GameCharacter c, int i) {
        return server.menuStats(c).getAttr(i);
    }

    int maxHealth(GameServer.GameCharacter c, Fighter f) {
        return 100 + 10 * attr(c, 2) + 20 * (f.level - 1);
    }

    int maxQi(GameServer.GameCharacter c, Fighter f) {
        return 50 + 10 * attr(c, 3) + 10 * (f.level - 1);
    }

    /** 2005 reply: the 50 attribute bytes as Sprite.setData keeps them */
    GameServer.Reply values(GameServer.GameCharacter c) throws IOException {
        if (c == null) return null;
        Fighter f = fighter(c);
        byte[] data = new byte[50];
        put(data, COINS, c.coins);
        put(data, EXPERIENCE, f.experience);
        put(data, LEVEL, f.level);
        put(data, HEALTH, f.health);
        put(data, HEALTH_MAX, maxHealth(c, f));
        put(data, QI_MAX, maxQi(c, f));
        put(data, QI, f.qi);
        put(data, OUTER, attr(c, 0));
        put(data, INNER, attr(c, 1));
        put(data, BONES, attr(c, 2));
        put(data, VIGOUR, attr(c, 3));
        put(data, FREE_POINTS, server.menuStats(c).getFree());
        GameServer.Reply r = new GameServer.Reply(2005);
        r.out.write(data);
        return r;
    }

    /** Sprite.setValue: 4 bytes at slots 0, 4, 16, 20, else 2; the value shifted left with a parity bit in each half */
    static void put(byte[] data, int slot, int value) {
        int size = slot == 0 || slot == 4 || slot == 16 || slot == 20 ? 4 : 2;
        int v = Math.max(0, value) << 1;
        if (size == 2) {
            if (Integer.bitCount(v & 0xff00) % 2 == 0) v |= 0x8000;
            if (Integer.bitCount(v & 0xff) % 2 == 0) v |= 1;
        } else {
            if (Integer.bitCount(v & 0xffff0000) % 2 == 0) v |= 0x80000000;
            if (Integer.bitCount(v & 0xffff) % 2 == 0) v |= 1;
        }
        for (int b = size - 1; b >= 0; b--) data[slot + b] = (byte) (v >> b * 8);
    }

    // ---- messages ----

    /**
     * 2031: i64 target key, i16 skill -> 2031 for the target, and for each other monster the skill reaches (outbox):
     * i64 key, i16 skill, u8 hit kind, u8 action, i8 ticks, u8 effect, i16 damage, u8 health 0-127.
     */
    GameServer.Reply attack(GameServer.Session session, DataInputStream in) throws IOException {
        long key = in.readLong();
        int skillId = in.readShort();
        GameServer.GameCharacter c = server.character(session);
        Skill s = skills.get(skillId);
        Mob target = mob(key);
        if (c == null || s == null || target == null || target.mapId != c.mapId || target.health <= 0) return null;
        Fighter f = fighter(c);
        long now = System.currentTimeMillis();
        // defeated, a passive skill, not learnt (or not at this level), cooling down (a little slack for the clock),
        // or too little qi
        if (f.health <= 0 || s.hits == 0 || !knows(c, s) || f.level < s.learnLevel
                || now - f.used[s.id] < s.cooldown * 500L - 100 || f.qi < s.qi) {
            return null;
        }
        f.used[s.id] = now;
        if (s.qi > 0) {
            f.qi -= s.qi;
            send(session, values(c));
        }
        boolean inReach = distance(c, target) <= s.range + REACH_SLACK;
        GameServer.Reply first = hit(session, c, f, s, target, inReach, now);
        // a skill of several targets also hits the monsters nearest the first, within its range of it
        List<Mob> struck = new ArrayList<Mob>();
        struck.add(target);
        for (int n = 1; inReach && n < s.targets; n++) {
            Mob next = null;
            for (Mob m : mobs) {
                if (m.mapId != c.mapId || m.health <= 0 || struck.contains(m)) continue;
                int d = Math.abs(m.x - target.x) + Math.abs(m.y - target.y);
                if (d <= s.range && (next == null || d < Math.abs(next.x - target.x) + Math.abs(next.y - target.y))) next = m;
            }
            if (next == null) break;
            struck.add(next);
            send(session, hit(session, c, f, s, next, true, now));
        }
        return first;
    }

    /** the plain attack, or a skill of the character's sect's tree that it has learnt (Menus) */
    boolean knows(GameServer.GameCharacter c, Skill s) {
        int i = s.id - Menus.SECT_SKILLS[c.sect];
        return s.id == 0 || i >= 0 && i < Menus.SKILLS && server.menuStats(c).getSkillLevel(i) > 0;
    }

    private GameServer.Reply hit(GameServer.Session session, GameServer.GameCharacter c, Fighter f, Skill s, Mob m,
            boolean inReach, long now) throws IOException {
        int damage = 0;
        if (inReach) {
            int power = 4 * attr(c, s.damageType == 1 ? 1 : 0) + 5 * f.level;
            int defence = 2 * m.type.armor + m.type.attack;
            for (int i = 0; i < Math.max(1, s.hits); i++) {
                damage += Math.max(1, power - defence) * (90 + random.nextInt(21)) / 100;
            }
            m.health = Math.max(0, m.health - damage);
            m.foe = c;
            bump(m.mapId);
        }
        // a skill with an after-effect stuns, a heavy blow knocks back, any other hurts
        int action = !inReach ? 5 : s.mode > 0 ? 4 : damage * 3 >= m.type.life ? 3 : 5;
        GameServer.Reply r = new GameServer.Reply(2031);
        r.out.writeLong(m.key);
        r.out.writeShort(s.id);
        r.out.writeByte(s.id > 0 ? 2 : 1);
        r.out.writeByte(action);
        r.out.writeByte(action == 4 ? 8 : 6);
        r.out.writeByte(s.element % 4);
        r.out.writeShort(damage);
        r.out.writeByte(healthShown(m));
        if (m.health == 0 && inReach) {
            m.diedAt = now;
            m.foe = null;
            reward(session, c, f, m);
        }
        return r;
    }

    /** the kill's experience and coins (2032 each), and each level the experience reaches (2005) */
    private void reward(GameServer.Session session, GameServer.GameCharacter c, Fighter f, Mob m) throws IOException {
        int level = m.type.attack;
        int experience = 10 * level;
        int coins = 2 * level + random.nextInt(level + 1);
        f.experience += experience;
        c.coins += coins;
        send(session, reward(4, experience));
        send(session, reward(0, coins));
        boolean up = false;
        while (f.experience >= 100 * f.level) {
            f.experience -= 100 * f.level;
            f.level++;
            up = true;
        }
        if (up) {
            f.health = maxHealth(c, f);
            f.qi = maxQi(c, f);
            send(session, values(c));
        }
    }

    /** MainGameCanvas.applyRewards: u8 0 (no message box), u8 type, i32 value */
    static GameServer.Reply reward(int type, int value) throws IOException {
        GameServer.Reply r = new GameServer.Reply(2032);
        r.out.writeByte(0);
        r.out.writeByte(type);
        r.out.writeInt(value);
        return r;
    }

    /**
     * 2002 (GameScreen.sendActionReport): u8 16 (a monster attacked me), i32, i32, i32, i64 monster key -> 2002: i64 key,
     * i16 damage, i32 health left. A monster that does not stand near the character on the server misses.
     */
    GameServer.Reply monsterAttack(GameServer.GameCharacter c, DataInputStream in) throws IOException {
        int type = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        Mob m = mob(in.readLong());
        if (c == null || type != 16 || m == null || m.health <= 0 || m.mapId != c.mapId) return null;
        Fighter f = fighter(c);
        if (f.health <= 0) return null;
        int damage = 0;
        if (distance(c, m) <= 20 + REACH_SLACK) {
            int defence = 2 * attr(c, 2) + f.level;
            damage = Math.max(1, 6 * m.type.attack - defence) * (90 + random.nextInt(21)) / 100;
            f.health = Math.max(0, f.health - damage);
            m.foe = f.health > 0 ? c : null;
        }
        GameServer.Reply r = new GameServer.Reply(2002);
        r.out.writeLong(m.key);
        r.out.writeShort(damage);
        r.out.writeInt(f.health);
        return r;
    }

    /** a potion: health (or qi) rises by amount up to its maximum; what it rose by */
    int restore(GameServer.GameCharacter c, boolean health, int amount) {
        Fighter f = fighter(c);
        int before = health ? f.health : f.qi;
        if (health) f.health = Math.min(maxHealth(c, f), f.health + amount);
        else f.qi = Math.min(maxQi(c, f), f.qi + amount);
        return (health ? f.health : f.qi) - before;
    }

    /** 2001 enter from a defeated character: it revives with full health and qi on the map's spawn tile */
    void revive(GameServer.GameCharacter c) {
        if (c == null || fighter(c).health > 0) return;
        Fighter f = fighter(c);
        f.health = maxHealth(c, f);
        f.qi = maxQi(c, f);
        c.x = -1;
        c.y = -1;
    }

    /** What goes out to this client after its messages: the monsters moved on; once its map is ready its values and the monsters (2030), then each change of them; the outbox. */
    List<GameServer.Reply> drain(GameServer.Session session) throws IOException {
        long now = System.currentTimeMillis();
        advance(now);
        List<GameServer.Reply> out = new ArrayList<GameServer.Reply>();
        GameServer.GameCharacter c = server.character(session);
        if (c != null && session.inMap && session.mapReady) {
            Integer seen = shown.get(session);
            int version = version(c.mapId);
            if (seen == null) out.add(values(c));
            if (seen == null || seen != version) out.add(monsters(c.mapId));
            shown.put(session, version);
        } else {
            shown.remove(session);
        }
        List<GameServer.Reply> queued = outbox.remove(session);
        if (queued != null) out.addAll(queued);
        return out;
    }

    /** 2030: u8 n x {i64 key, u8 type index, i16 x, i16 y, u8 health 0-127}: the living monsters of the map */
    GameServer.Reply monsters(int mapId) throws IOException {
        List<Mob> living = new ArrayList<Mob>();
        for (Mob m : mobs) if (m.mapId == mapId && m.health > 0) living.add(m);
        GameServer.Reply r = new GameServer.Reply(2030);
        r.out.writeByte(living.size());
        for (Mob m : living) {
            r.out.writeLong(m.key);
            r.out.writeByte(m.typeIndex);
            r.out.writeShort(m.x);
            r.out.writeShort(m.y);
            r.out.writeByte(healthShown(m));
        }
        return r;
    }

    // ---- the monsters ----

    /**
     * Moves the monsters on to now: the dead come back at home after RESPAWN_MS under a new key; one that was hit
     * chases its foe while the foe stands on its map, undefeated; the others stroll around their home.
     * A monster walks its type's speed * 8 pixels a second, across first, then down or up (as Monster.think).
     */
    void advance(long now) {
        for (Mob m : mobs) {
            if (m.health <= 0) {
                if (now - m.diedAt >= RESPAWN_MS) respawn(m, now);
                continue;
            }
            GameServer.Session foeSession = m.foe == null ? null : server.sessionOf(m.foe);
            if (m.foe != null && (foeSession == null || !foeSession.inMap || m.foe.mapId != m.mapId
                    || fighter(m.foe).health <= 0)) {
                m.foe = null;
            }
            if (m.foe != null) {
                // beside the foe: its bottom-centre 14 px off the foe's, on the side it comes from
                int side = m.x + m.type.width / 2 < m.foe.x + 10 ? -14 : 14;
                m.goalX = m.foe.x + 10 + side - m.type.width / 2;
                m.goalY = m.foe.y + 40 - m.type.height;
            } else if (now >= m.wanderAt + WANDER_MS) {
                m.wanderAt = now;
                m.goalX = m.homeX + random.nextInt(2 * WANDER + 1) - WANDER;
                m.goalY = m.homeY + random.nextInt(2 * WANDER + 1) - WANDER;
            }
            int steps = (int) ((now - m.movedAt) * m.type.speed * 8 / 1000);
            if (steps <= 0) continue;
            m.movedAt = now;
            int x = m.x, y = m.y;
            int dx = Math.max(-steps, Math.min(steps, m.goalX - x));
            x += dx;
            y += Math.max(-(steps - Math.abs(dx)), Math.min(steps - Math.abs(dx), m.goalY - y));
            // the border tiles are blocked
            GameServer.MapDef map = GameServer.map(m.mapId);
            x = Math.max(GameServer.TILE, Math.min((map.cols - 1) * GameServer.TILE - m.type.width, x));
            y = Math.max(GameServer.TILE, Math.min((map.rows - 1) * GameServer.TILE - m.type.height, y));
            if (x != m.x || y != m.y) {
                m.x = x;
                m.y = y;
                bump(m.mapId);
            }
        }
    }

    private void respawn(Mob m, long now) {
        m.key = nextKey++;
        m.health = m.type.life;
        m.x = m.goalX = m.homeX;
        m.y = m.goalY = m.homeY;
        m.foe = null;
        m.movedAt = now;
        m.wanderAt = now;
        bump(m.mapId);
    }

    Mob mob(long key) {
        for (Mob m : mobs) if (m.key == key) return m;
        return null;
    }

    /** between the bottom-centres of the character (20 x 40) and the monster */
    static int distance(GameServer.GameCharacter c, Mob m) {
        int dx = c.x + 10 - (m.x + m.type.width / 2);
        int dy = c.y + 40 - (m.y + m.type.height);
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** the health bar's value (Monster value 16, of 127); a living monster shows at least 1 */
    static int healthShown(Mob m) {
        return m.health <= 0 ? 0 : Math.max(1, m.health * 127 / m.type.life);
    }

    private int version(int mapId) {
        Integer v = versions.get(mapId);
        return v == null ? 0 : v;
    }

    private void bump(int mapId) {
        versions.put(mapId, version(mapId) + 1);
    }

    private void send(GameServer.Session session, GameServer.Reply r) {
        if (r == null) return;
        List<GameServer.Reply> q = outbox.get(session);
        if (q == null) {
            q = new ArrayList<GameServer.Reply>();
            outbox.put(session, q);
        }
        q.add(r);
    }
}
