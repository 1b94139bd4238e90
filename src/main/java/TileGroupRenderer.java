/**
 * Draws an animation frame on every tile of the group whose key matches the given key, skipping
 * tiles outside the camera view, then advances that animation once. Tiles are indexes into a map
 * mapColumns wide and are turned into pixels by the tile size. The static tables are shared by all
 * instances, and nothing is drawn while activeGroup is -1.
 */
public final class TileGroupRenderer {
    private MainGameCanvas game;
    public static int[] groupIds = null;
    public static short[][] altTiles = null;
    public short activeGroup = -1;
    public static int[] groupKeys = null;
    public static short[][] groupTiles = null;

    public TileGroupRenderer(MainGameCanvas game) {
        this.game = game;
    }

    public final void drawGroup(int key) {
        if (this.activeGroup == -1) {
            return;
        }

        // Only the first group with a matching key is drawn, because the method returns after it.
        for (byte group = 0; group < groupKeys.length; group++) {
            if (groupKeys[group] == key) {
                for (short index = 0; index < groupTiles[group].length; index++) {
                    short tile = groupTiles[group][index];
                    TileGroupRenderer renderer = this;
                    // With mapColumns 20, tile 45 is column 5 and row 2, so it sits at x 5 *
                    // tileWidth and y 2 * tileHeight.
                    int px = GameScreen.tileWidth * (tile % renderer.game.mainScreen.mapColumns);
                    int py = GameScreen.tileHeight * (tile / renderer.game.mainScreen.mapColumns);

                    // The view test uses a fixed 24 by 19 pixel extent, not tileWidth and
                    // tileHeight.
                    if (px < renderer.game.playerData.cameraX + MainGameCanvas.screenWidth &&
                        px + 24 > renderer.game.playerData.cameraX &&
                        py < renderer.game.playerData.cameraY + MainGameCanvas.screenHeight &&
                        py + 19 > renderer.game.playerData.cameraY) {
                        // The frame is centered horizontally on the tile and shifted by the camera
                        // into screen coordinates.
                        renderer.game.skillData.drawFrameImages(
                            px + GameScreen.tileWidth / 2 - renderer.game.playerData.cameraX,
                            py - renderer.game.playerData.cameraY,
                            renderer.game.skillSprites,
                            renderer.game.statTable,
                            0
                        );
                    }
                }

                // Advances the animation once per call, even when no tile in the group was on
                // screen.
                this.game.skillData.advance(this.game.statTable);
                return;
            }
        }
    }
}
