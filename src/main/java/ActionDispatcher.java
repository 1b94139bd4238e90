/*
 * Turns the entry chosen in the player interaction menu (game.startScreen.menuCursor) into an
 * action against the player named in game.startScreen.targetName. An action can be opening a
 * profile view, a stall, a chat input, or a request packet to the server. Each packet starts with
 * a short message code, followed by its fields, and goes to NetworkClient.enqueue. Local checks
 * (scene, team, mount, guild rank, squad) show a message and return before anything is built or
 * sent. Several sending branches then call mainScreen.resetSession.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ActionDispatcher {
    private MainGameCanvas game;
    /**
     * Set to true only when viewStall is called with the player's own name; nothing in this class
     * sets it back to false.
     */
    boolean ownStall = false;
    /**
     * Overwritten with the needReply argument on every viewStall call; the trade menu entry passes
     * true.
     */
    boolean replyPending = false;

    public ActionDispatcher(MainGameCanvas game) {
        this.game = game;
    }

    /**
     * Dispatches on menuCursor values 0 to 14; any other value falls through the switch and does
     * nothing.
     */
    public final void handleAction() {
        switch (game.startScreen.menuCursor) {
            case 0: {
                // The profile screen is created on first use and then kept on startScreen, so
                // later views reuse the same instance.
                if (game.startScreen.friendView == null) {
                    game.startScreen.friendView = new FriendViewScreen(game);
                }
                game.startScreen.friendView.showPlayer(game.startScreen.targetName, (byte) 0);
                break;
            }
            case 1: {
                // Trading needs the target to be in stall state, as judged by
                // BattleScreen.isStalling on pickValue; otherwise only a notice is shown and no
                // packet goes out.
                if (!BattleScreen.isStalling(game.startScreen.pickValue)) {
                    game.mainScreen.showMessage("只有对方玩家在摆摊状态下才可进行交易.", (byte) 0);
                    return;
                }
                viewStall(game.startScreen.targetName, true);
                break;
            }
            case 2: {
                // Exchange is allowed only in scene 0, the opposite of the duel case below, which
                // refuses scene 0.
                if (GameScreen.sceneId != 0) {
                    game.mainScreen.showMessage("{安全}区域内才可交换.(世界地图中{绿色}区域).", (byte) 0);
                    return;
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Packet 6800 carries just the target name; afterwards screenCode -80 is set,
                    // even if building the packet threw.
                    dos.writeShort(6800);
                    dos.writeUTF(game.startScreen.targetName);
                    NetworkClient.enqueue(baos.toByteArray());
                    dos.close();
                } catch (Exception ex) {
                }

                game.mainScreen.screenCode = -80;
                break;
            }
            case 3: {
                game.chatScreen.openChatInput(game.startScreen.targetName, (byte) 0);
                break;
            }
            case 4: {
                GameScreen.sendName(game.startScreen.targetName);
                game.mainScreen.showMessage("成功将{" + game.startScreen.targetName.trim() + "}添加到好友列表.", (byte) 0);
                break;
            }
            case 5: {
                // Team request with type 1; case 8 sends the same packet with type 0, after
                // checking inTeam.
                sendTeamRequest(1, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
            case 6: {
                // Invites need a guild (guildId >= 0) and a jobCode of 8, 9, 11, 12 or 13. For
                // example, jobCode 10 or guildId -1 gets the refusal message.
                if (game.playerData.guildId >= 0
                        && (game.playerData.jobCode == 13 || game.playerData.jobCode == 12
                                || game.playerData.jobCode == 11 || game.playerData.jobCode == 9
                                || game.playerData.jobCode == 8)) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        // Packet 3702 with sub-byte 1 carries the player's own guildId; case 9
                        // uses the same code with sub-byte 0 and the target's guild id instead.
                        dos.writeShort(3702);
                        dos.writeByte(1);
                        dos.writeUTF(game.startScreen.targetName);
                        dos.writeInt(game.playerData.guildId);
                        NetworkClient.enqueue(baos.toByteArray());
                        dos.close();
                    } catch (Exception ex) {
                    }

                    game.mainScreen.showMessage("已发送入帮派邀请.", (byte) 0);
                } else {
                    game.mainScreen.showMessage("帮主,副帮主,左护法,长老,掌旗使才有权邀请其他玩家入帮.", (byte) 0);
                }
                break;
            }
            case 7: {
                // mountId -1 means not mounted, so the ride invite is refused.
                if (game.playerData.mountId == -1) {
                    game.mainScreen.showMessage("你要处于骑乘状态才能邀骑.", (byte) 0);
                    return;
                }
                sendRideRequest(1, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
            case 8: {
                if (game.playerData.inTeam) {
                    game.mainScreen.showMessage("你已经处于组队状态.", (byte) 0);
                    return;
                }
                sendTeamRequest(0, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
            case 9: {
                // A non-empty squadName means the player is already in one, so the request is not
                // sent.
                if (game.playerData.squadName.length() > 0) {
                    game.mainScreen.showMessage("你已经加入" + game.playerData.squadName + ".", (byte) 0);
                    return;
                }
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeShort(3702);
                    dos.writeByte(0);
                    dos.writeUTF(game.startScreen.targetName);
                    dos.writeInt(game.startScreen.targetGuildId);
                    NetworkClient.enqueue(baos.toByteArray());
                    dos.close();
                } catch (Exception ex) {
                }

                game.mainScreen.resetSession();
                break;
            }
            case 10: {
                // Same inTeam refusal as case 8, but on success it sends the ride packet with type
                // 0 rather than a team request.
                if (game.playerData.inTeam) {
                    game.mainScreen.showMessage("你已经处于组队状态.", (byte) 0);
                    return;
                }
                sendRideRequest(0, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
            case 11: {
                if (GameScreen.sceneId == 0) {
                    game.mainScreen.showMessage("安全区域内不能进行决斗.", (byte) 0);
                    return;
                }
                sendFightRequest(1, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
            case 12: {
                // Cases 12 and 14 send the same packet 2012 and differ only in the flag byte
                // (false here, true in case 14).
                sendWarRequest(false, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
            case 13: {
                game.mainScreen.showMessage(
                        "所谓英雄惜英雄!你二人惺惺相惜,乃英雄所向,在公测后,开放结拜系统,你二人便可义结金兰.不求同生,但求同死!",
                        (byte) 0);
                break;
            }
            case 14: {
                sendWarRequest(true, game.startScreen.targetName);
                game.mainScreen.resetSession();
                break;
            }
        }
    }

    /**
     * Opens the target's stall: records whether it is the player's own, makes sure the inventory
     * panel exists, asks for the bag if it has not been loaded yet, then requests the stall with
     * packet 6781.
     */
    public final void viewStall(String targetName, boolean needReply) {
        if (targetName.equals(game.playerData.name)) {
            ownStall = true;
        }
        replyPending = needReply;
        if (game.startScreen.inventory == null) {
            game.startScreen.inventory = new InventoryPanel(game);
        }
        // the goods are drawn and bought against the own bag (InventoryPanel.itemCategoryOf): the bag first
        if (game.startScreen.inventory.slotItemIds == null) {
            game.startScreen.inventory.requestBag((byte) 0);
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(6781);
            dos.writeUTF(targetName);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }

        // Mode 4 and the result state are set after the request is queued, so the panel waits in
        // stall mode for the reply.
        game.startScreen.inventory.mode = 4;
        game.mainScreen.setResultState(true);
    }

    /**
     * Packet 3501 is shared with sendRideRequest; the first byte (0 here, 1 there) selects team
     * versus ride, and type is the second byte.
     */
    static void sendTeamRequest(int type, String playerName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(3501);
            dos.writeByte(0);
            dos.writeByte(type);
            dos.writeUTF(playerName);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    private static void sendRideRequest(int type, String playerName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(3501);
            dos.writeByte(1);
            dos.writeByte(type);
            dos.writeUTF(playerName);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * assist becomes the single flag byte 1 or 0 ahead of the name.
     */
    private static void sendWarRequest(boolean assist, String playerName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(2012);
            dos.writeByte(assist ? 1 : 0);
            dos.writeUTF(playerName);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Packet 8401 carries mode as one byte; handleAction passes mode 1 for a duel.
     */
    static void sendFightRequest(int mode, String targetName) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(8401);
            dos.writeByte(mode);
            dos.writeUTF(targetName);
            NetworkClient.enqueue(baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
        }
    }
}
