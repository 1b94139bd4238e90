/*
 * Runs one background thread that keeps a socket to a game server and exchanges batched binary
 * frames with it. Send methods serialize a message with DataOutputStream and only append it to a
 * shared static queue. About every 100 ms the thread queues the game's periodic messages, drains
 * the queue into one frame, writes it, then reads one response. The response is optionally
 * decompressed, split into records, and each record is handed to the game by handler id. Any I/O
 * error closes the socket and the next tick reopens it, so connect only retargets the next open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class NetworkClient implements Runnable {
	static String token = "", sessionKey = "", loginTag = "", accountName = "";
	/**
	 * Written as the first two bytes of every outgoing frame; the constructor replaces the
	 * defaults with shipChannel and shipId.
	 */
	public static short channel = 0x44, clientCode = 0x33;
	private static short shipId = 0x33, shipChannel = 0x44;
	/**
	 * Single byte written as the third frame byte: this tag until an open attempt fails,
	 * ver2_host_tag after that (see useVer2).
	 */
	private static byte[] ver1_host_tag = {0x4B};
	private static byte[] ver2_host_tag = {0x48};
	private static boolean enable_log = true;
	/**
	 * When true, frames identify the client by the short 9999 followed by the long sessionId
	 * instead of by the UTF-8 bytes of accountName.
	 */
	static boolean useLongId = false;
	
	
	static int serverStatus = 0;
	/**
	 * Gates the per-tick game messages queued in run; socket traffic runs regardless.
	 */
	static boolean gameActive = false;
	private String host;
	/**
	 * Width of the length field in response frames: true reads an int, false a short; connect
	 * always sets it true.
	 */
	private boolean sizeType;
	
	/**
	 * Set once a socket open throws and never cleared here, so every later frame carries
	 * ver2_host_tag.
	 */
	private boolean useVer2 = false;
	/**
	 * Copied into every frame header as one byte.
	 */
	public byte data_ver = -1;
	
	
	/**
	 * Shared by all instances and guarded by its own monitor; holds serialized messages in send
	 * order until buildPacket drains them.
	 */
	private static Vector outQueue = new Vector();
	private MainGameCanvas game;
	Thread thread;
	static boolean closing = false;
	
	
	/**
	 * Sets the host, forces channel and clientCode to the ship values, and starts the worker
	 * thread, which opens the socket lazily on its first tick.
	 */
	public NetworkClient(MainGameCanvas game, String host) {
		this.game = game;
		connect(host, true);
		clientCode = shipId;
		channel = shipChannel;
		
		startThread();
	}
	/**
	 * Only records the new host and closes the current socket; the run loop opens the new
	 * connection on its next tick. For one fixed host string it also resets channel and clientCode
	 * to the ship values.
	 */
	public final void connect(String ip, boolean isNew){
		sizeType = true;
		host = ip;
		if(host.equals("203.0.113.10:9999")){
			clientCode = shipId;
			channel = shipChannel;
		}
		closeSocket();
	}
	public static void setServerStatus(int status) {
		serverStatus = status;
	}
	
	
	/**
	 * A second call while thread is set starts nothing.
	 */
	public final void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	/**
	 * Queues one message: the short 1026, password as writeUTF (2-byte length plus modified
	 * UTF-8), entNum and enterInfo truncated to one byte each, times and ver as ints, DUID, then
	 * two fixed strings. Any exception is swallowed before enqueue, so nothing is queued.
	 */
	public static void sendEntry(String password, int entNum, int enterInfo, int times, int ver, byte DUID){
		try{
			ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
			DataOutputStream dataoutput = new DataOutputStream(byteoutput);
			dataoutput.writeShort(1026);
			dataoutput.writeUTF(password);
			dataoutput.writeByte(entNum);
			dataoutput.writeByte(enterInfo);
			dataoutput.writeInt(times);
			dataoutput.writeInt(ver);
			dataoutput.writeByte(DUID);
			dataoutput.writeUTF("12");
			dataoutput.writeUTF(String.valueOf(6));
			enqueue(byteoutput.toByteArray());
			dataoutput.close();
		}catch(Exception e){
	
		}
	}
	/**
	 * Wire order differs from parameter order: two zero bytes, then dbid, userName, area,
	 * passWord, a fixed string, realName, otherID2 and resId, all via writeUTF. A null string
	 * makes writeUTF throw, which is swallowed, so no message is queued.
	 */
	public static void sendRegistration(String dbid, String userName, String passWord, String area, String realName, boolean otherID, String otherID2, String resId){
		try{
			ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
			DataOutputStream dataoutput = new DataOutputStream(byteoutput);
			dataoutput.writeShort(1027);
			dataoutput.writeByte(0);
			dataoutput.writeByte(0);
			dataoutput.writeUTF(dbid);
			dataoutput.writeUTF(userName);
			dataoutput.writeUTF(area);
			dataoutput.writeUTF(passWord);
			dataoutput.writeUTF(String.valueOf(6));
			dataoutput.writeUTF(realName);
			dataoutput.writeUTF(otherID2);
			dataoutput.writeUTF(resId);
			if(enable_log){
				otherID2.trim().length();
			} 
				
			enqueue(byteoutput.toByteArray());
			dataoutput.close();
		}catch(Exception e){
	
		}
	}

	/**
	 * Short 9950 and a fixed string; like every send here it reaches the server only with the next
	 * frame the worker builds.
	 */
	public static void sendPing() {
		try {
			ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
			DataOutputStream dataoutput = new DataOutputStream(byteoutput);
			dataoutput.writeShort(9950);
			dataoutput.writeUTF("12");
			enqueue(byteoutput.toByteArray());
			dataoutput.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Instance method because it reads game.selectedIndex, of which only the low 8 bits are
	 * written.
	 */
	public final void sendRoomJoin(String userName) {
		try {
			ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
			DataOutputStream dataoutput = new DataOutputStream(byteoutput);
			dataoutput.writeShort(9550);
			dataoutput.writeUTF(MainGameCanvas.mcId);
			dataoutput.writeByte(game.selectedIndex);
			dataoutput.writeUTF(userName);
			enqueue(byteoutput.toByteArray());
			dataoutput.close();
		} catch (Exception e) {
		}
	}
	/**
	 * Opened lazily by openSocket and dropped by closeSocket; null means the next tick must
	 * reconnect.
	 */
	private SocketConnection socket;
	private DataOutputStream output = null;
	private DataInputStream input = null;
	/**
	 * Does nothing while a socket exists. On a failed open it leaves socket null and switches
	 * frames to the second host tag, so run skips the tick and retries on the next one; only a
	 * successful open creates the streams.
	 */
	private synchronized void openSocket() throws java.io.IOException {
		
		if (socket == null) {
			try {
				socket = (SocketConnection) Connector.open("socket://" + host, Connector.READ_WRITE, false);
				socket.getAddress();
			} catch (Exception e) {
				socket = null;
				useVer2 = true;
				return;
			}
			socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
			socket.setSocketOption(SocketConnection.DELAY, 10);
			socket.setSocketOption(SocketConnection.LINGER, 5);
			
			output = socket.openDataOutputStream();
			input = socket.openDataInputStream();
		}
	}
	/**
	 * Synchronized with openSocket so a close from connect on another thread cannot interleave
	 * with an open; fields are nulled so openSocket reconnects.
	 */
	private synchronized void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Worker loop; it exits once thread no longer refers to the running thread, and then closes
	 * the socket.
	 */
	public final void run() {
		// Tick counter for scheduling periodic game messages; wrapped to 0 just before overflow.
		int ticks = 0;
		while (Thread.currentThread() == thread) {
			if(++ticks == Integer.MAX_VALUE)
				ticks = 0;
			try {
				synchronized (this) {
					// Paces the loop at roughly one tick per 100 ms; a notify on this instance
					// ends the wait early.
					wait(100);
				}
				Thread.yield();
				// While a game is active, heartbeat and movement go out every tick; every 9th tick
				// a unit request, otherwise every 6th tick a sync if the player needs one.
				// Example: tick 18 sends the unit request instead of a sync, tick 12 sends the
				// sync.
				if(gameActive && game.startScreen != null){
					MainGameCanvas.sendHeartbeat();
					game.startScreen.sendMove();
					if(ticks%9==0){
						game.startScreen.requestUnits(false);
					} else if(game.playerData.needsSync && ticks%6==0){
						game.startScreen.sendSync();
					}
				} 
				byte[] data;
				// Reconnects if needed; when the open failed or the queue is empty the tick ends
				// here, so a response is read only after a frame was written.
				openSocket();
				if (socket == null || (data = buildPacket()) == null) {
					continue;
				}
				synchronized (output) {
					if (output == null) {
						continue;
					}
					output.write(data);
					output.flush();
				}
				boolean compressed;
				synchronized (input) {
					if(input == null){
						continue;
					}
					// 0x4D marks the start of a response frame
					if(input.readByte() == 0x4D){
						// A second byte of 1 means the payload must be decompressed; any other
						// value means raw.
						compressed = (input.readByte() == 1);
						int length;
						if(!sizeType){
							length = input.readShort();
						} else {
							length = input.readInt();
						}
						// A zero or negative length reads no payload and dispatches nothing.
						if (length  > 0) {
							byte[] payload =  new byte[length];
							// read may return fewer bytes than asked, so this loops until the
							// buffer is full.
							for(int offset = 0; payload.length - offset != 0; offset += input.read(payload, offset, payload.length - offset));
							if(compressed)
								payload = PayloadCodec.decompress(payload);
							decodePacket(payload);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Drops the connection after any error, including a read failure mid-frame, so the
				// next tick starts on a fresh stream.
				closeSocket();
			}
		}
		closeSocket();
	}
	
	/**
	 * Splits a decoded response into records: a short count, then per record a short header, a
	 * short or int length and that many bytes. Each record gets its own stream and goes to
	 * game.handlePacket; an exception inside one record is swallowed and the loop moves on to the
	 * next.
	 */
	private void decodePacket(byte[] data) {
		short count;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			count = in.readShort();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					try {
						short header = in.readShort();
						// high bit: 4-byte length follows; bit 14: flag passed to the handler; low 14 bits: handler id
						int longLength = (header < 0 ? 1 : 0);
						int flag = (header & 0x4000) > 0 ? 1 : 0;
						// Example: header 0xC005 is negative, so an int length follows, with flag
						// 1 and handler id 5; header 0x0007 gives a short length, flag 0 and id 7.
						int handleId = header & 0x3fff;			
						int length;
						if (longLength == 0) {
							length = in.readShort();
						} else {
							length = in.readInt();
						}
						// Zero-length records are skipped without calling the handler.
						if(length>0){
							byte[] packetData = new byte[length];
							in.readFully(packetData);
							DataInputStream packet = new DataInputStream(new ByteArrayInputStream(packetData));
							game.handlePacket(handleId, flag, packet);
							packet.close();
						}
					} catch (Exception e) {

					}
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drains the whole queue under its lock and returns null when nothing is queued, so run skips
	 * the tick.
	 */
	private byte[] buildPacket() {
		byte[][] packets = null;
		try {
			synchronized (outQueue) {
				if (outQueue.size() > 0) {
					packets = new byte[outQueue.size()][];
					outQueue.copyInto(packets);
					outQueue.removeAllElements();
				} else {
					return null;
				}
			}
			int size;
			// A batch holds at most 127 messages so the count fits the single signed byte written
			// below.
			if ((size = packets.length) > 127) {
				size = 127;
				// the rest waits for the next frame
				synchronized (outQueue) {
					// Reinserting the surplus from the last one to the front keeps send order:
					// with 130 messages, 129, 128 and 127 are inserted at index 0 in turn, leaving
					// 127, 128, 129 ahead of anything queued meanwhile.
					for (int i = packets.length - 1; i >= size; i--) {
						outQueue.insertElementAt(packets[i], 0);
					}
				}
			}
			ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
			DataOutputStream dataoutput = new DataOutputStream(byteoutput);
			dataoutput.writeByte(size);
			byte[] data2;
			// Each message is prefixed with its length as a short.
			for (int i = 0; i < size; i++) {
				data2 = packets[i];
				dataoutput.writeShort(data2.length);
				dataoutput.write(data2);
			}
			data2 = byteoutput.toByteArray();
			dataoutput.close();
			byteoutput = new ByteArrayOutputStream();
			dataoutput = new DataOutputStream(byteoutput);
			// Frame header: channel, clientCode, host tag, data_ver, the client id, then the body
			// length as a short and the body.
			dataoutput.writeByte(channel);
			dataoutput.writeByte(clientCode);
			if(!useVer2){
				dataoutput.write(ver1_host_tag);
			} else {
				dataoutput.write(ver2_host_tag);
			}
			dataoutput.writeByte(data_ver);
			if(useLongId){
				dataoutput.writeShort(9999);
				dataoutput.writeLong(sessionId);
			} else {
				// Prefix is the UTF-8 byte count, not the char count, so multi-byte names are
				// measured correctly.
				byte[] idBytes = encodeUtf8(accountName);
				dataoutput.writeShort(idBytes.length);
				dataoutput.write(idBytes);
			}
			dataoutput.writeShort(data2.length);
			dataoutput.write(data2);
			dataoutput.close();
			return byteoutput.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Encodes each char on its own: below 128 as one byte, below 2048 as two, otherwise as three.
	 * Example: 'é' (233) becomes 0xC3 (3 | 192) and 0xA9 (41 | 128). Unlike writeUTF it adds no
	 * length prefix and writes char 0 as a single zero byte; null input returns null.
	 */
	private static byte[] encodeUtf8(String aString) {
		ByteArrayOutputStream byteoutput = new ByteArrayOutputStream();
		try {
			if (aString == null)
				return null;
			int index = 0;
			for (int length = aString.length(); index < length; ++index) {
				int code = 0;
				code |= aString.charAt(index) & '\uffff';
				if (code >= 0 && code < 128) {
					byteoutput.write((byte) code);
				} else if (code > 127 && code < 2048) {
					byteoutput.write((byte) (code >>> 6 & 31 | 192));
					byteoutput.write((byte) (code & 63 | 128));
				} else if (code > 2047 && code < 65536) {
					byteoutput.write((byte) (code >>> 12 & 15 | 224));
					byteoutput.write((byte) (code >>> 6 & 63 | 128));
					byteoutput.write((byte) (code & 63 | 128));
				} else if (code > 65535 && code < 1048575) {
					byteoutput.write((byte) (code >>> 18 & 7 | 240));
					byteoutput.write((byte) (code >>> 12 & 63 | 128));
					byteoutput.write((byte) (code >>> 6 & 63 | 128));
					byteoutput.write((byte) (code & 63 | 128));
				}
			}
			byteoutput.flush();
			return byteoutput.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Appends under the same lock buildPacket drains with.
	 */
	public static void enqueue(byte[] value) {
		synchronized (outQueue) {
			outQueue.addElement(value);
		}
	}
	
	/**
	 * Sent in place of accountName only when useLongId is set.
	 */
	long sessionId = -1;
	/**
	 * Builds a 35-character id: the prefix "19_" and 32 symbols, each taken from the 36-entry
	 * alphabet at index randomBetween(0, 35).
	 */
	public static String buildRandomId(){
		String randomPart = "";
		String[] alphabet = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
		for (int i = 0; i < 32; i++) {
			randomPart += alphabet[MainGameCanvas.randomBetween(0, alphabet.length - 1)];
		}
		return "19_" + randomPart;
	}
}
