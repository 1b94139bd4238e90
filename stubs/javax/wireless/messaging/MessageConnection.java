// Stand-in for JSR 120 (javax.wireless.messaging): only the members RechargeMenu calls.
// Nothing implements it here: MicroEmulator opens no "sms" connection, so sending always fails (unpaid).
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
