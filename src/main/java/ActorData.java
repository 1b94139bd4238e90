/**
 * Holds one actor's identity, map position, five-slot animation state, combat stats, price and
 * category; new instances start visible and unselected.
 */
final class ActorData {
    public short id;
    public String name;
    public short x;
    public short y;
    public byte animGroup;
    public int[] animState = new int[5];
    public short attack;
    public short defense;
    public byte rarity;
    public short speed;
    public String description;
    public boolean visible = true;
    public boolean selected = false;
    public int price;
    public byte category;
}
