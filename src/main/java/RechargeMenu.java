/*
 * Runs the recharge menu: a list of recharge items described by static parallel arrays indexed by
 * startScreen.selectedIndex, text screens for an item, an SMS payment path, and LCDUI forms for
 * card number, password and a verification code. view.screenCode holds the state: -36 list, -39
 * item description, -38 SMS confirmation, -37 menuLabels[0] text, and -49 while a form is on
 * screen. refreshScreen draws the current state and handleKey moves between states.
 * openRechargeForm picks the path from itemTypes. commandAction checks the submitted form and
 * queues packet 8103. The static arrays must be filled before the constructor runs, because it
 * reads itemLabels.length.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RechargeMenu {
    private MainGameCanvas game = null;
    private GameScreen view = null;
    private static byte flagByte = 0;
    /**
     * List captions, one per recharge item; every per-item array below is read with the same
     * startScreen.selectedIndex.
     */
    static String[] itemLabels = null;
    /**
     * Per-item path: 0 opens the SMS confirmation, 1 the carrier card form, 2 the fixed 10/30 card
     * form; other values do nothing.
     */
    static byte[] itemTypes = null;
    /**
     * Per-item index into carrierLabels (0 to 4). It also chooses the text field constraint and
     * the hotline shown on the form.
     */
    static byte[] itemKinds = null;
    /**
     * Pay byte written into packet 8103 by the carrier form; the fixed card form writes 100
     * instead.
     */
    static byte[] payTypes = null;
    /**
     * Face values per item. A single entry that is not positive hides the amount choice; see
     * openRechargeForm.
     */
    static short[][] faceValues = null;
    /**
     * Per-item arrays aligned entry by entry with faceValues, giving the points and bonus copper
     * shown beside each amount.
     */
    static int[][] bonusPoints = null;
    static int[][] bonusCopper = null;
    /**
     * Per-item description text; when it is non-blank, the -39 screen is shown before the form.
     */
    static String[] itemNames = null;
    /**
     * SMS path data per item: destination number, message body, and the confirmation text drawn on
     * the -38 screen.
     */
    static String[] smsNumbers = null;
    static String[] smsCommands = null;
    static String[] sendMessages = null;
    private Command okCommand;
    private Command cancelCommand;
    Form rechargeForm;
    Form cardForm;
    private TextField cardNumberField;
    private TextField passwordField;
    TextField captchaField;
    ChoiceGroup faceValueChoice;
    /**
     * Form title prefixes indexed by itemKinds; five entries.
     */
    private static String[] carrierLabels = new String[] { "神州行", "盛大卡", "征途卡", "骏网一卡通", "神州行" };
    /**
     * Amounts for the carrier form, in choice order, so commandAction can map a choice index back
     * to a number without parsing the label.
     */
    private short[] faceValueOptions = null;
    public static String[] menuLabels = null;
    public static String[] extraLabels = null;
    public static String[] extraNames = null;
    public static byte[] extraBytes = null;
    /**
     * Shared by every sendSms call; the method is synchronized, so only one send uses it at a
     * time.
     */
    private static MessageConnection smsConnection = null;

    public RechargeMenu(MainGameCanvas game1) {
        game = game1;
        view = game1.mainScreen;
        // Resets the shared list, creating the Vector if needed, then fills it with one caption
        // per item in array order.
        game1.startScreen.clearList();
        game1.startScreen.listMode = -36;
        if (game1.startScreen.listNames == null) {
            game1.startScreen.listNames = new Vector();
        }
        game1.startScreen.listNames.removeAllElements();
        for (byte byte0 = 0; byte0 < itemLabels.length; byte0++) {
            game1.startScreen.listNames.addElement(itemLabels[byte0]);
        }
    }

    /**
     * Each state draws its text or list and then the left and right soft-key labels.
     */
    public final void refreshScreen() {
        switch (view.screenCode) {
            case -39: {
                // GameScreen.textPage is the shared page counter for showText; handleKey resets it
                // to 0 when entering a text state.
                game.showText(itemNames[game.startScreen.selectedIndex], GameScreen.textPage, false);
                game.drawActionLabels("\u8fd4\u56de", "\u7ee7\u7eed");
                break;
            }
            case -38: {
                game.showText(RechargeMenu.sendMessages[game.startScreen.selectedIndex], GameScreen.textPage,
                        false);
                game.drawActionLabels("\u8fd4\u56de", "\u53d1\u9001");
                break;
            }
            case -37: {
                game.showText(RechargeMenu.menuLabels[0], GameScreen.textPage, false);
                game.drawActionLabels("\u8fd4\u56de", "\u9009\u62e9");
                break;
            }
            case -36: {
                game.startScreen.drawList(game.startScreen.listNames);
                game.drawActionLabels("\u8fd4\u56de", "\u9009\u62e9");
                break;
            }
        }
    }

    /**
     * Key codes used here: 1 up or previous page, 2 down or next page, 5 and 6 confirm, 7 back.
     * Back from -36 or -37 closes the menu by clearing screenCode and dialogScreen; back from -38
     * or -39 returns to the list.
     */
    public final void handleKey(int key) {
        switch (view.screenCode) {
            case -36: {
                switch (key) {
                    case 1: {
                        game.startScreen.moveUp();
                        break;
                    }
                    case 2: {
                        game.startScreen.moveDown();
                        break;
                    }
                    case 5:
                    case 6: {
                        // With an empty item list the confirm key does nothing. Otherwise a
                        // non-blank description goes first to -39, and a blank one goes straight
                        // to the form.
                        if (itemNames.length == 0) {
                            break;
                        }
                        if (itemNames[game.startScreen.selectedIndex].trim().length() > 0) {
                            GameScreen.textPage = 0;
                            view.screenCode = -39;
                        } else {
                            openRechargeForm(itemTypes[game.startScreen.selectedIndex]);
                        }
                        break;
                    }
                    case 7: {
                        ((BaseScreen) view).screenCode = 0;
                        game.dialogScreen = null;
                        break;
                    }
                }
                break;
            }
            case -37: {
                switch (key) {
                    case 1: {
                        // Paging back stops at 0. Paging forward applies no upper bound in this
                        // class.
                        if (--GameScreen.textPage < 0) {
                            GameScreen.textPage = 0;
                        }
                        break;
                    }
                    case 2: {
                        GameScreen.textPage++;
                        break;
                    }
                    case 5:
                    case 6: {
                        GameScreen.textPage = 0;
                        view.screenCode = -36;
                        break;
                    }
                    case 7: {
                        view.screenCode = 0;
                        game.dialogScreen = null;
                        break;
                    }
                }
                break;
            }
            case -38: {
                switch (key) {
                    case 1: {
                        if (--GameScreen.textPage < 0) {
                            GameScreen.textPage = 0;
                        }
                        break;
                    }
                    case 2: {
                        GameScreen.textPage++;
                        break;
                    }
                    // Only key 6 sends. A false return and a thrown exception both show the same
                    // notice, and every outcome passes -36 to showMessage.
                    case 6: {
                        String string = "用户您好!此手机号码暂时无法完成通信账户支付,请稍后再试或使用其他支付方式购买.感谢您的支持!详情请咨询4000000000";
                        try {
                            if (sendSms(smsNumbers[game.startScreen.selectedIndex],
                                    smsCommands[game.startScreen.selectedIndex])) {
                                view.showMessage("短信发送成功.", (byte) -36);
                            } else {
                                view.showMessage(string, (byte) -36);
                            }
                        } catch (Exception ex) {
                            view.showMessage(string, (byte) -36);
                        }
                        break;
                    }
                    case 7: {
                        view.screenCode = -36;
                        break;
                    }
                }
                break;
            }
            case -39: {
                switch (key) {
                    case 1: {
                        if (--GameScreen.textPage < 0) {
                            GameScreen.textPage = 0;
                        }
                        break;
                    }
                    case 2:
                    // In the description state, key 5 only turns the page like key 2; key 6 is the
                    // one that continues to the form.
                    case 5: {
                        GameScreen.textPage++;
                        break;
                    }
                    case 6: {
                        openRechargeForm(itemTypes[game.startScreen.selectedIndex]);
                        break;
                    }
                    case 7: {
                        view.screenCode = -36;
                        break;
                    }
                }
                break;
            }
        }
    }

    // Four-digit verification code, left-padded with zeros
    private String generateCaptcha() {
        // Example: a decoded value of 37 gives "000037" and keeps the last four characters,
        // "0037"; a value of 12345 keeps "2345".
        int nCaptcha = Sprite.decodeValue(game.playerData.captchaSeed, 4);
        String text = "";
        text += "0000";
        text += nCaptcha;
        text = text.substring(text.length() - 4);
        return text;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // With no displayable, okCommand does nothing, and any other command clears the current
        // display.
        if (displayable == null) {
            if (command != okCommand) {
                Display.getDisplay(game.midlet).setCurrent(null);
                return;
            }
        } else if (displayable == null) {
            if (command == okCommand) {
                short selectedFacePrice = Short
                        .parseShort(faceValueChoice.getString(faceValueChoice.getSelectedIndex()));
                String msg = "";
                msg += "您已选择充值{";
                msg += selectedFacePrice;
                msg += "}元,点击确认后将直接从您当前手机卡的{话费余额}中扣除{";
                msg += selectedFacePrice;
                msg += "}元.是否充值?";
                view.hintText = msg;
                GameScreen.textPage = 0;
                view.screenCode = -86;
                Display.getDisplay(game.midlet).setCurrent(game);
            } else {
                view.screenCode = 0;
                Display.getDisplay(game.midlet).setCurrent(game);
                game.dialogScreen = null;
            }
        } else if (displayable == cardForm) {
            // Checks run in order: card number, password, verification code. The first empty one
            // shows an error and returns, leaving the form open. The code is only checked for
            // non-emptiness here and is sent as typed.
            if (command == okCommand) {
                String cardNo = cardNumberField.getString().trim();
                String cardPwd = passwordField.getString().trim();
                if (cardNo.length() == 0) {
                    game.showError("请输入卡号.");
                    return;
                } else if (cardPwd.length() == 0) {
                    game.showError("请输入密码.");
                    return;
                } else if (captchaField.getString().trim().length() == 0) {
                    game.showError("请输入验证码.");
                    return;
                } else {
                    // The fixed card form's choices are plain numbers ("10" or "30"), so the label
                    // itself parses as the amount.
                    short selectedFacePrice = Short
                            .parseShort(faceValueChoice.getString(faceValueChoice.getSelectedIndex()));
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        java.io.DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeShort(8103);
                        dos.writeUTF(game.playerName);
                        dos.writeShort(selectedFacePrice);
                        dos.writeUTF(cardNo);
                        dos.writeUTF(cardPwd);
                        // A constant pay byte of 100 marks this form; the carrier form sends
                        // payTypes for the selected item.
                        dos.writeByte(100);
                        dos.writeUTF(MainGameCanvas.mcId);
                        dos.writeUTF(captchaField.getString().trim());
                        NetworkClient.enqueue(baos.toByteArray());
                        dos.close();
                    } catch (Exception ex) {
                    }

                    // After queuing, the screen waits for the server result, the canvas is shown
                    // again, and the dialog is dropped.
                    view.setResultState(true);
                    Display.getDisplay(game.midlet).setCurrent(game);
                    game.dialogScreen = null;
                }
            } else if (command == cancelCommand) {
                view.screenCode = 0;
                Display.getDisplay(game.midlet).setCurrent(game);
                game.dialogScreen = null;
            }
        } else if (displayable == rechargeForm) {
            if (command == okCommand) {
                String cardNo = cardNumberField.getString().trim();
                String cardPwd = passwordField.getString().trim();
                if (cardNo.length() == 0) {
                    game.showError("请输入卡号.");
                    return;
                } else if (cardPwd.length() == 0) {
                    game.showError("请输入密码.");
                    return;
                } else if (captchaField.getString().trim().length() == 0) {
                    game.showError("请输入验证码.");
                    return;
                } else {
                    // The label cannot be parsed here, since it carries extra text. For example,
                    // values[1]=30, pointValues[1]=360 and copperValues[1]=0 give the label
                    // "30(360元宝)", so the amount is taken from faceValueOptions instead.
                    short selectedFacePrice = faceValueOptions[faceValueChoice.getSelectedIndex()];
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        java.io.DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeShort(8103);
                        dos.writeUTF(game.playerName);
                        dos.writeShort(selectedFacePrice);
                        dos.writeUTF(cardNo);
                        dos.writeUTF(cardPwd);
                        dos.writeByte(payTypes[game.startScreen.selectedIndex]);
                        dos.writeUTF(MainGameCanvas.mcId);
                        dos.writeUTF(captchaField.getString().trim());
                        NetworkClient.enqueue(baos.toByteArray());
                        dos.close();
                    } catch (Exception ex) {
                    }
                    view.setResultState(true);
                    Display.getDisplay(game.midlet).setCurrent(game);
                    game.dialogScreen = null;
                }
            } else if (command == cancelCommand) {
                view.screenCode = 0;
                Display.getDisplay(game.midlet).setCurrent(game);
                game.dialogScreen = null;
            }
        }
    }

    /**
     * chargeType comes from itemTypes for the selected item. Cases 1 and 2 replace the canvas with
     * a new Form and set screenCode -49 until commandAction returns.
     */
    private void openRechargeForm(byte chargeType) {
        switch (chargeType) {
            case 0: {
                GameScreen.textPage = 0;
                view.screenCode = -38;
                break;
            }
            case 1: {
                byte payType = RechargeMenu.itemKinds[game.startScreen.selectedIndex];
                short[] values = RechargeMenu.faceValues[game.startScreen.selectedIndex];
                int[] pointValues = RechargeMenu.bonusPoints[game.startScreen.selectedIndex];
                int[] copperValues = RechargeMenu.bonusCopper[game.startScreen.selectedIndex];
                view.screenCode = -49;
                (rechargeForm = new Form(RechargeMenu.carrierLabels[payType] + "充值")).append(
                        new StringBuffer("[").append(game.playerTag).append("]").append(game.playerName).toString());
                faceValueChoice = new ChoiceGroup("充值卡面额:", 1);
                // A single negative value gets a placeholder choice "1" and is kept as the only
                // option. With index 0 selected, that negative value is what commandAction sends.
                if (values.length == 1 && values[0] < 0) {
                    faceValueOptions = values;
                    faceValueChoice.append("1", null);
                } else {
                    faceValueOptions = new short[values.length];
                    for (int idx = 0; idx < values.length; ++idx) {
                        faceValueOptions[idx] = values[idx];
                        faceValueChoice.append(new StringBuffer().append(values[idx]).append("(")
                                .append(pointValues[idx]).append("元宝")
                                .append((copperValues[idx] == 0) ? ""
                                        : (",另赠" + copperValues[idx] + "铜钱"))
                                .append(")").toString(), null);
                    }
                    // Preselecting index 0 keeps getSelectedIndex valid for commandAction.
                    faceValueChoice.setSelectedIndex(0, true);
                }
                // The choice is added only when there is a real selection to make. A single entry
                // of 0 or less is never shown, yet faceValueOptions[0] is still sent.
                if (values.length != 1 || values[0] > 0) {
                    rechargeForm.append(faceValueChoice);
                }
                // Card number and password accept any text (constraint 0) for payType 1, and
                // digits only (constraint 2, TextField.NUMERIC) for every other type. The
                // verification code field is always four digits.
                cardNumberField = new TextField("卡号:", "", 25, (payType == 1) ? 0 : 2);
                passwordField = new TextField("密码:", "", 25, (payType == 1) ? 0 : 2);
                captchaField = new TextField(new StringBuffer("验证码(").append(generateCaptcha()).append("):").toString(),
                        "", 4, 2);
                // New Command objects are made on every form open. commandAction compares by
                // identity, so it matches only the commands of the most recently built form.
                okCommand = new Command("确定", 4, 0);
                cancelCommand = new Command("取消", 8, 1);
                rechargeForm.append(cardNumberField);
                rechargeForm.append(passwordField);
                rechargeForm.append(captchaField);
                // payType 4 shows one hotline number, and every other type shows the other.
                String phoneNum = (payType == 4) ? "010-00000001" : "010-00000002";
                rechargeForm.append(
                        "注意:请仔细核对卡号和密码,确保输入正确.如遇充值问题请拨打充值通道7*24小时客服热线:" + phoneNum + ".");
                rechargeForm.addCommand(okCommand);
                rechargeForm.addCommand(cancelCommand);
                // The listener is view rather than this class, so commandAction runs only if view
                // forwards the event.
                rechargeForm.setCommandListener(view);
                Display.getDisplay(game.midlet).setCurrent(rechargeForm);
                break;
            }
            case 2: {
                view.screenCode = -49;
                // Fixed path: amounts 10 and 30 with 10 preselected, and card number and password
                // accepting any text up to 20 characters.
                cardForm = new Form("189hi点卡充值");
                cardNumberField = new TextField("卡号:", "", 20, 0);
                passwordField = new TextField("密码:", "", 20, 0);
                captchaField = new TextField(new StringBuffer("验证码(").append(generateCaptcha()).append("):").toString(),
                        "", 4, 2);
                okCommand = new Command("确定", 4, 0);
                cancelCommand = new Command("取消", 8, 1);
                cardForm.append(new StringBuffer("[").append(game.playerTag).append("]").append(game.playerName).toString());
                faceValueChoice = new ChoiceGroup("充值卡面额:", 1);
                faceValueChoice.append("10", null);
                faceValueChoice.append("30", null);
                faceValueChoice.setSelectedIndex(0, true);
                cardForm.append(faceValueChoice);
                cardForm.append(cardNumberField);
                cardForm.append(passwordField);
                cardForm.append(captchaField);
                cardForm.append("注意：1元可兑换120元宝.如有问题请拨打7*24小时服务热线010-00000003");
                cardForm.addCommand(okCommand);
                cardForm.addCommand(cancelCommand);
                cardForm.setCommandListener(view);
                Display.getDisplay(game.midlet).setCurrent(cardForm);
                break;
            }
        }
    }

    public static synchronized boolean sendSms(String phoneNum, String message) {
        boolean success = true;
        try {
            smsConnection = (MessageConnection) Connector.open("sms://" + phoneNum);
            TextMessage smsMessage = (TextMessage) smsConnection.newMessage("text");
            smsMessage.setPayloadText(message);
            smsConnection.send(smsMessage);
            smsConnection.close();
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }
}
