package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Test helper: a second user, logged in to the stub server over TCP 4018 with the app's wire
 * format (u16 frames out, int32 frames in), written apart from the MIDlet's own classes.
 */
public final class Peer implements AutoCloseable {

	private final Socket socket;
	private final DataOutputStream out;
	private final DataInputStream in;
	/** The login reply's result: 0 ok, 1 wrong user or password. */
	public final int result;

	public Peer(String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", 4018);
		socket.setSoTimeout(15000);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		byte[] block = new byte[128];
		System.arraycopy(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)), 0, block, 0, 16);
		block[19] = 1;
		byte[] name = user.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(name, 0, block, 24, name.length);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		new DataOutputStream(packet).writeInt(3);
		packet.write(block);
		frame(packet.toByteArray());
		DataInputStream reply = new DataInputStream(new java.io.ByteArrayInputStream(read()));
		reply.readInt();
		result = reply.readInt();
	}

	private void frame(byte[] packet) throws IOException {
		out.writeShort(packet.length);
		out.write(packet);
		out.flush();
	}

	private byte[] read() throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	/** Sends a data packet without a request id to the handler. */
	public void send(int handler, byte[] payload) throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(packet);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(handler);
		d.write(payload);
		frame(packet.toByteArray());
	}

	/** Reads packets until a data packet of the handler whose payload starts with the type; returns the payload. */
	public byte[] next(int handler, int type) throws IOException {
		for (;;) {
			DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(read()));
			if (p.readInt() != 0) {
				continue;
			}
			p.skipBytes(p.readInt());
			int h = p.readInt();
			byte[] payload = p.readAllBytes();
			if (h == handler && payload.length > 0 && payload[0] == type) {
				return payload;
			}
		}
	}

	/** True when the payload holds the UTF-8 text. */
	public static boolean holds(byte[] payload, String text) {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i + t.length <= payload.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(payload, i, i + t.length), t)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
