/*
 * Drives registration through the game's login screen: a first submit must store the account on
 * the server with its password and zone and save account and zone in the JX2PLAYER record store,
 * and a second submit of the same name must be refused while the login screen stays up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegisterTest {
    @Test
    public void registeringStoresTheAccountAndATakenOneIsRefused() throws Exception {
        MainGameCanvas game = GameHarness.boot();
        GameHarness.typeLogin("hero", "secret");
        GameHarness.submit(4);
        assertEquals("注册成功", game.messageText);
        assertEquals("secret", GameHarness.server.getAccount("hero").getPassword());
        assertEquals("一区", GameHarness.server.getAccount("hero").getZone());
        // the account and zone are remembered for the next start
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("JX2PLAYER", false);
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        assertEquals("hero", saved.readUTF());
        // The two UTF strings between the account and the zone are read past unchecked, so the
        // zone is the fourth string of record 1.
        saved.readUTF();
        saved.readUTF();
        assertEquals("一区", saved.readUTF());
        GameHarness.submit(4);
        assertEquals("账号已存在", game.messageText);
        assertEquals(NoticeDialog.LOGIN, game.loginScreen.screenCode);
    }
}
