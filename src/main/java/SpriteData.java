/**
 * Plain mutable record of four public fields, with no methods.
 */
final class SpriteData {
	public int value;
	public short x;
	public byte kind, speed;
}
