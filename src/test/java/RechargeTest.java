import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class RechargeTest {
    @Test
    public void theSmsOfferFailsAndTheCardIsRefusedByTheServer() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // 商城/兑换元宝: the server's menu 130 with the offers
        MenuKeys.select(game, 4, 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForState(game, -36);
        assertEquals(3, RechargeMenu.itemLabels.length);
        // the SMS offer asks first (-38), then the send fails on this host
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-38, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(GameScreen.MESSAGE_STATE, game.mainScreen.screenCode);
        assertTrue(game.mainScreen.dialogText.startsWith("用户您好!此手机号码暂时无法完成"));
        GameHarness.press(GameHarness.FIRE);
        // the card: its text (-39), then the form, checked, then 8103, refused
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-39, game.mainScreen.screenCode);
        GameHarness.press(GameHarness.LEFT_SOFT);
        Form form = (Form) GameHarness.current();
        GameHarness.fillForm("确定", new String[] {"1234", "", ""});
        assertTrue(!GameHarness.server.getReceivedIds("hero").contains(8103));
        Thread.sleep(3500); // the alert goes
        assertEquals(form, GameHarness.current());
        GameHarness.fillForm("确定", new String[] {"1234", "5678", "0000"});
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertTrue(GameHarness.server.getReceivedIds("hero").contains(8103));
        assertTrue(game.mainScreen.dialogText, game.mainScreen.dialogText.startsWith("充值失败"));
    }
}
