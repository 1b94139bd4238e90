final class ActorData {
    public short level;
    public String name;
    public short hp;
    public short mp;
    public byte element;
    public int[] statBonuses = new int[5];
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
