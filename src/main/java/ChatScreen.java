/** MainGameCanvas.chatScreen: declared and cleared at logout; the chat itself is ChatScreen2 (game.menuState). */
public final class ChatScreen {
}
