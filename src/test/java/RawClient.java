import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for tests, beside the game in the JVM: NetworkClient's frames over its own socket, as the
 * account name. Each call sends one request frame of one message and returns the reply frame's messages.
 */
final class RawClient {
    /**
     * Calls must not overlap: each send writes a frame and then reads the next reply from the same
     * stream.
     */
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final String account;

    RawClient(int port, String account) throws IOException {
        socket = new Socket("127.0.0.1", port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        this.account = account;
    }

    /** a message body: u16 id, then the fields given (Integer: i32, Short: i16, Byte: u8, String: UTF) */
    static byte[] message(int id, Object... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(id);
        for (Object f : fields) {
            if (f instanceof Integer) d.writeInt((Integer) f);
            else if (f instanceof Short) d.writeShort((Short) f);
            else if (f instanceof Byte) d.writeByte((Byte) f);
            else d.writeUTF((String) f);
        }
        return b.toByteArray();
    }

    /** sends the message, returns the reply's messages as {id, body} */
    List<Object[]> send(byte[] message) throws IOException {
        // The frame: four fixed bytes, u16 account length, the account's UTF-8 bytes, u16 block
        // length, a count byte of 1, u16 message length, then the message. A 6-byte message gives
        // a block length of 1 + 2 + 6 = 9.
        byte[] name = account.getBytes("UTF-8");
        out.writeByte(0x44);
        out.writeByte(0x33);
        out.writeByte(0x4B);
        out.writeByte(0);
        out.writeShort(name.length);
        out.write(name);
        out.writeShort(1 + 2 + message.length);
        out.writeByte(1);
        out.writeShort(message.length);
        out.write(message);
        out.flush();
        // A reply is 0x4D, one byte that is skipped, an i32 payload length and the payload. An
        // empty payload holds no messages.
        if (in.readUnsignedByte() != 0x4D) throw new IOException("not a reply frame");
        in.readByte();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        List<Object[]> replies = new ArrayList<Object[]>();
        if (payload.length == 0) return replies;
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
        for (int n = p.readUnsignedShort(); n > 0; n--) {
            int h = p.readUnsignedShort();
            // Header bit 0x8000 means an i32 length follows, otherwise a u16; the id is the low 14
            // bits. For example, 0x87D5 is id 2005 with an i32 length.
            byte[] body = new byte[(h & 0x8000) != 0 ? p.readInt() : p.readUnsignedShort()];
            p.readFully(body);
            replies.add(new Object[] {h & 0x3fff, body});
        }
        return replies;
    }

    /** registers, logs in, creates the character and enters its map; returns the character's id */
    int enterWorld(String password, String nickname) throws IOException {
        // Register (1027), log in (1026) and create (1028). Only the creation's reply is read.
        send(message(1027, (byte) 0, (byte) 0, "dev", account, "一区", password, "6", "", "", ""));
        send(message(1026, password, (byte) 0, (byte) 0, 0, 0, (byte) 0, "12", "6"));
        Object[] created = send(message(1028, (byte) 1, (byte) 1, (byte) 0, (byte) 0, nickname)).get(0);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream((byte[]) created[1]));
        // Creation body: a byte, the i32 id, the name, an i32, then the i32 map.
        d.readByte();
        int id = d.readInt();
        d.readUTF();
        d.readInt(); // sect, gender, hair, colour
        int map = d.readInt();
        enter(map, (short) 0, (short) 0);
        return id;
    }

    /** 2001 enter map, as MainGameCanvas.sendAction writes it */
    void enter(int map, short x, short y) throws IOException {
        send(message(2001, (byte) 1, (byte) 1, (byte) 0, map, x, y, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (short) -1, (byte) 0));
    }

    /** 2003 position */
    void moveTo(int x, int y) throws IOException {
        send(message(2003, (short) x, (short) y, (byte) 1));
    }

    /** polls (2005) until a message with this id arrives; returns its body to read */
    DataInputStream await(int id) throws Exception {
        // Polls every 100 ms for at most 10 seconds. Any other messages in the polled replies are
        // dropped.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Object[] m : send(message(2005))) {
                if ((Integer) m[0] == id) return new DataInputStream(new ByteArrayInputStream((byte[]) m[1]));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message " + id + " for " + account);
    }

    void close() throws IOException {
        socket.close();
    }
}
