/**
 * Plain data holder with package-visible fields for position, level, bounds, offset, a count and
 * parallel arrays that start empty rather than null.
 */
public final class SpriteFrame {
    int posX;
    int posY;
    byte level;
    short minX;
    short minY;
    short maxX;
    short maxY;
    short offsetX;
    short offsetY;
    int count;
    int[] ids = new int[0];
    byte[] flags = new byte[0];
    byte[] tags = new byte[0];
    int[][] pairs = new int[0][2];
    byte[] marks = new byte[0];
    int[][] rows = new int[0][9];
    byte[][] grid = new byte[0][9];
    byte[][] mask = new byte[0][9];
}
