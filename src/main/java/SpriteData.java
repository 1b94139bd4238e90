final class SpriteData {
	public int value;
	public short width;
	public byte state, rank;
}
