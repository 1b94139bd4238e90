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

        for (byte g = 0; g < groupKeys.length; g++) {
            if (groupKeys[g] == key) {
                for (short index = 0; index < groupTiles[g].length; index++) {
                    short tile = groupTiles[g][index];
                    TileGroupRenderer renderer = this;
                    int px = GameScreen.tileWidth * (tile % renderer.game.mainScreen.mapColumns);
                    int py = GameScreen.tileHeight * (tile / renderer.game.mainScreen.mapColumns);

                    if (px < renderer.game.playerData.cameraX + MainGameCanvas.screenWidth &&
                        px + 24 > renderer.game.playerData.cameraX &&
                        py < renderer.game.playerData.cameraY + MainGameCanvas.screenHeight &&
                        py + 19 > renderer.game.playerData.cameraY) {
                        renderer.game.skillData.drawFrameImages(
                            px + GameScreen.tileWidth / 2 - renderer.game.playerData.cameraX,
                            py - renderer.game.playerData.cameraY,
                            renderer.game.skillSprites,
                            renderer.game.statTable,
                            0
                        );
                    }
                }

                this.game.skillData.advance(this.game.statTable);
                return;
            }
        }
    }
}
