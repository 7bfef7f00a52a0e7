/*
 * Checks the app's byte layout in both directions. Packets built with Packet and framed by
 * StreamUtil must match fixed hex, and int32 frames read back through FilterStream or
 * LimitedInputStream must parse into the same fields. Fake sockets that hand out only a few bytes
 * per read check that frames, blocks and integers are still put together whole. The last tests
 * check that wrapper records write back byte for byte, that read errors reach the caller as
 * IOException, and that PasswordEncoder matches the JDK's MD5 of UTF-8 text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

/** The app's wire format through Packet, FilterStream, LimitedInputStream and PasswordEncoder. */
public class WireFormatTest {

	/**
	 * Spaces only group the hex for reading and are stripped before parsing.
	 */
	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	/** int32 frames of the given packets. */
	private static byte[] frames(byte[]... packets) throws IOException {
		// Each packet gets a big-endian int32 length ahead of its bytes, the framing the readers
		// below expect.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (byte[] p : packets) {
			d.writeInt(p.length);
			d.write(p);
		}
		return b.toByteArray();
	}

	@Test
	public void requestsGoOutAsU16FramesOfTypedPackets() throws IOException {
		Packet request = new Packet();
		request.add((byte) 0, (String) null);
		request.add((byte) 0, 5);
		request.add(new ByteContent(new byte[] {6}));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Expected layout: u16 length 0x000d = 13 (4 bytes type, 4 bytes id length, 4 bytes
		// handler, 1 byte payload), then type 0, the null id written as length 0, handler 5 and
		// payload byte 6.
		StreamUtil.writeShortBlock(out, request.toByteArray());
		// the account-list request
		assertArrayEquals(hex("000d 00000000 00000000 00000005 06"), out.toByteArray());

		Packet withId = new Packet();
		withId.add((byte) 0, "42");
		withId.add((byte) 0, 14);
		withId.add(new ByteContent(new byte[] {2, 0}));
		// No u16 prefix appears here because toByteArray gives the bare packet. The id "42"
		// follows its int32 length 2 as the two bytes 34 32.
		assertArrayEquals(hex("00000000 00000002 3432 0000000e 0200"), withId.toByteArray());
		assertArrayEquals(hex("00000001 50"), new Packet(1, new ByteContent("P".getBytes())).toByteArray()); // the ping
	}

	@Test
	public void int32FramesAreReadWholeWithoutBlocking() throws IOException {
		byte[] kick = hex("00000002 00000000 00000005 00000001");
		byte[] reply = hex("00000000 00000002 3432 0000000e 06 0a0b0c");
		// Index 11 is the last byte of the handler field (after 4 bytes of type and 4 of id
		// length), so this frame reads as handler 5.
		byte[] big = new byte[70000]; // more than a u16 length can carry: type 0, no id, handler 5
		big[11] = 5;
		java.io.PipedOutputStream server = new java.io.PipedOutputStream();
		// a socket that hands out at most 7 bytes a read
		FilterStream in = new FilterStream(new java.io.PipedInputStream(server, 100000) {
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 7));
			}
		});

		assertFalse(in.hasMoreRecords()); // nothing arrived: the poll returns at once
		server.write(frames(kick));
		assertTrue(in.hasMoreRecords());
		in.readHeader();
		// available counts only the 16 bytes left in the current frame, not everything the pipe
		// holds.
		assertEquals(16, in.available());
		Packet p = new Packet(in);
		assertTrue(p.isControl());
		assertEquals(5, p.getControlType());
		// Past the control type 5, the packet's stream still holds the frame's trailing int32 1.
		assertEquals(1, StreamUtil.readInt32(p.getStream()));
		assertFalse(in.hasMoreRecords());

		server.write(frames(reply, big));
		in.readHeader();
		in.read(); // a reader that stops early: the next header skips the rest of the frame
		in.readHeader();
		assertEquals(70000, in.available());
		// Every byte taken from the source counts, including headers and the skipped part of the
		// reply. Here that is 4 + 16 + 4 + 18 + 4 = 46, up to and including the header of the big
		// frame.
		assertEquals(4 + 16 + 4 + reply.length + 4, in.getBytesRead());
		Packet large = new Packet(in);
		assertEquals(5, large.getInt((byte) 0));
		// 69988 = 70000 minus the 12 bytes of type, empty-id length and handler.
		assertEquals(69988, large.getStream().available());
		assertFalse(in.hasMoreRecords());

		in = new FilterStream(new ByteArrayInputStream(frames(reply)));
		in.readHeader();
		Packet data = new Packet(in);
		assertFalse(data.isControl());
		assertEquals(14, data.getInt((byte) 0));
		assertEquals("42", data.getString((byte) 0));
		InputStream payload = data.getStream();
		// The payload is 06 0a0b0c, the 4 bytes after handler 14.
		assertEquals(4, payload.available());
		assertEquals(6, payload.read());
	}

	@Test
	public void blocksAndIntegersAreReadWholeFromASlowSocket() throws IOException {
		// a socket that hands out at most 3 bytes a read and reports nothing available yet
		InputStream socket = new ByteArrayInputStream(hex("05 6162636465 0005 3132333435 00000102")) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}

			public synchronized int available() {
				return 0;
			}
		};
		// The input is a u8-prefixed block of 5, then a u16-prefixed block of 5, then the int32
		// 0x00000102 = 258. Each one spans several 3-byte reads, and available never reports
		// anything ready.
		assertEquals("abcde", new String(StreamUtil.readByteBlock(socket)));
		assertEquals("12345", new String(StreamUtil.readShortBlock(socket)));
		assertEquals(258, StreamUtil.readInt32(socket));
	}

	@Test
	public void httpBodyEndsAfterItsLastFrame() throws IOException {
		byte[] one = hex("00000003 00000000 00000001 00000000 00000000 00000000 00000000");
		byte[] two = hex("00000000 00000000 00000005 06");
		byte[] body = frames(one, two);
		// The limit is the whole body length, so hasMoreRecords should turn false once both frames
		// have been consumed.
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(body), body.length);
		int read = 0;
		while (in.hasMoreRecords()) {
			in.readHeader();
			new Packet(in);
			read++;
		}
		assertEquals(2, read);
		// With a zero limit there are no records at all.
		assertFalse(new LimitedInputStream(new ByteArrayInputStream(new byte[0]), 0).hasMoreRecords());
	}

	@Test
	public void wrappedBlockWritesBackAndReadFailuresReachTheCaller() throws IOException {
		byte[] block = hex("00000013 0a0b0c"); // 0x10 wrapper: inner type 19, then the rest
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 0x10 wrapper must write back exactly the bytes it read.
		new StreamBlock(new ByteArrayInputStream(block)).write(out);
		assertArrayEquals(block, out.toByteArray());
		byte[] record = hex("01 00000003 00 0a0b0c"); // 0x11 wrapper: type, length, plain flag, payload
		out.reset();
		// The 0x11 wrapper round trip: a 1-byte type, an int32 length of 3, a plain flag of 0 and
		// the three payload bytes.
		new TypedRecord(new ByteArrayInputStream(record)).write(out);
		assertArrayEquals(record, out.toByteArray());

		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		};
		// An IOException thrown by the underlying stream must come out of the ControlMessage
		// constructor rather than being swallowed.
		org.junit.Assert.assertThrows(IOException.class, () -> new ControlMessage(broken));
	}

	@Test
	public void passwordBlockIsMd5OfUtf8() throws Exception {
		PasswordEncoder encoder = new PasswordEncoder();
		assertArrayEquals(hex("5eb65d433a752f20d1da4eb86c784c8a"), encoder.encode("secret"));
		// empty, the 55/56/64-byte padding edges, several blocks and non-ASCII text
		String[] passwords = {"", "x".repeat(55), "y".repeat(56), "z".repeat(64), "long".repeat(40), "pässwörd€"};
		for (String password : passwords) {
			// The expected value comes from the JDK's own MD5. The 55- and 56-byte inputs sit on
			// either side of the longest message whose padding still fits in one 64-byte block,
			// and 64 bytes fills a whole block.
			byte[] expected = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			assertArrayEquals(password, expected, encoder.encode(password));
		}
	}
}
