/**
 * A Sprite made with the game canvas, adding no members itself.
 */
public class Player extends Sprite {

    public Player(MainGameCanvas _game) {
        super(_game);
    }
}
