import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RechargeTest {
    @Test
    public void theSmsOfferFailsAndTheCardIsRefusedByTheServer() throws Exception {
        MainGameCanvas game = GameHarness.enterWorld("hero", "Hero1");
        // 商城/兑换元宝: the server's menu 130 with the offers
        MenuKeys.select(game, 4, 0);
        GameHarness.press(GameHarness.FIRE);
        // 充值说明 first, then the offers
        GameHarness.waitForState(game, -37);
        // The instructions come first (-37); left soft moves on to the three offers (-36).
        assertEquals("充值说明:1元可兑换100元宝.", RechargeMenu.menuLabels[0]);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(-36, game.mainScreen.screenCode);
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
        // Only the card number is filled in. The client's check refuses the empty fields, so 8103
        // is not sent.
        GameHarness.fillForm("确定", new String[] {"1234", "", ""});
        assertTrue(!GameHarness.server.getReceivedIds("hero").contains(8103));
        // The check's alert shows for a while; once it is gone the same form must be current
        // again.
        Thread.sleep(3500); // the alert goes
        assertEquals(form, GameHarness.current());
        // the captcha the server gave with the menu, typed back: the card itself is refused
        String captcha = ((TextField) form.get(4)).getLabel().substring(4, 8);
        assertTrue(captcha, !captcha.equals("0000"));
        // With all three fields filled in, the request goes out and the server refuses the card.
        GameHarness.fillForm("确定", new String[] {"1234", "5678", captcha});
        GameHarness.waitForState(game, GameScreen.MESSAGE_STATE);
        assertTrue(GameHarness.server.getReceivedIds("hero").contains(8103));
        assertEquals("充值失败:10元充值卡未通过验证,未扣款,元宝未到账.", game.mainScreen.dialogText);
    }
}
