/*
 * Checks that Chat records and MessageRecord values parse from sample bytes and serialize back to
 * the same bytes. Samples are hex strings whose spaces only separate fields; in and hex turn them
 * into streams and arrays. The write helper captures what Chat.write emits for a given key mask.
 * Chat records follow the layout that ChatTest.chat builds: protocol, id length, id, pair count,
 * then key, two-byte length and value for each pair.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.Test;

/**
 * The Chat record and the handler-5 MessageRecord, read from and written to sample bytes.
 * Plain JUnit: these classes do not touch lcdui.
 */
public class ChatRecordTest {

	/**
	 * ACCOUNT and BUDDY are reused both as whole records and inside larger messages, so editing
	 * either changes the expected bytes of every test that concatenates it.
	 */
	private static final String ACCOUNT = "01 10 616c69636540696d2e6578616d706c65 00";
	private static final String BUDDY = "01 0e 626f6240696d2e6578616d706c65 02 01 0001 31 04 0003 426f62";

	/**
	 * A null mask writes every set slot, so a record read from bytes has to come back byte for
	 * byte.
	 */
	@Test
	public void readsTheSamplesAndWritesThemBackWithNullMask() throws IOException {
		Chat buddy = new Chat(in(BUDDY));
		assertEquals("bob@im.example", buddy.getString((byte) 0));
		assertEquals(1, buddy.getByte((byte) 0));
		assertTrue(buddy.isLoggedIn());
		assertEquals("Bob", buddy.getDisplayName());
		assertArrayEquals(hex(BUDDY), write(buddy, null));

		Chat account = new Chat(in(ACCOUNT));
		assertFalse(account.hasByte((byte) 1));
		assertEquals("alice@im.example", account.getDisplayName());
		assertArrayEquals(hex(ACCOUNT), write(account, null));

		// Slots set one by one, with no stream behind them, must still serialize in the same
		// layout as a record that was read.
		Chat added = new Chat(); // as AccountRegistration.submit fills it
		added.setByte((byte) 0, (byte) 2);
		added.setString((byte) 0, "carol@im.example");
		added.setString((byte) 1, "secret");
		assertArrayEquals(hex("02 10 6361726f6c40696d2e6578616d706c65 01 02 0006 736563726574"), write(added, null));
	}

	@Test
	public void maskWritesExactlyItsKeysAndUnknownKeysAreSkipped() throws IOException {
		// key 9 is unknown; an offline flag "0" is still a set slot; a second record follows
		ByteArrayInputStream in = in("01 0e 626f6240696d2e6578616d706c65 03 01 0001 30 09 0002 7a7a 04 0003 426f62 " + ACCOUNT);
		// Reading two records from one stream shows the reader also consumes the unknown pair's
		// bytes: the second record lines up and nothing is left over.
		Chat buddy = new Chat(in);
		Chat next = new Chat(in);
		assertEquals(0, in.available());
		assertEquals("alice@im.example", next.getString((byte) 0));
		assertFalse(buddy.isLoggedIn());
		assertEquals("Bob", buddy.getDisplayName());
		// Rewritten with a null mask, the record comes back without the unknown key 9 pair.
		assertArrayEquals(hex("01 0e 626f6240696d2e6578616d706c65 02 01 0001 30 04 0003 426f62"), write(buddy, null));
		// A mask lists exactly the keys to write: {1} keeps only key 1, and an empty mask keeps
		// only the protocol and id.
		assertArrayEquals(hex("01 0e 626f6240696d2e6578616d706c65 01 01 0001 30"), write(buddy, new byte[] {1}));
		assertArrayEquals(hex("01 0e 626f6240696d2e6578616d706c65 00"), write(buddy, new byte[0]));
	}

	@Test
	public void mode2MatchesProtocolAndIdMode3IdOnly() throws IOException {
		Chat a = new Chat(in(ACCOUNT));
		Chat same = new Chat(in(ACCOUNT));
		same.setString((byte) 3, "Alice");
		// Replacing the first two hex digits changes only the protocol byte and leaves the id and
		// the rest untouched.
		Chat otherProtocol = new Chat(in("02" + ACCOUNT.substring(2)));
		// Mode 2 ignores the extra string slot 3 but not a different protocol or id; mode 3
		// compares the id alone; mode 1 tells same apart once it gains slot 3.
		assertTrue(a.matches(same, 2));
		assertFalse(a.matches(otherProtocol, 2));
		assertFalse(a.matches(new Chat(in(BUDDY)), 2));
		assertTrue(a.matches(otherProtocol, 3));
		assertFalse(a.matches(same, 1));
	}

	@Test
	public void messageRecordReadsTypes1And4And7() throws IOException {
		// Type 1 reads two Chat records, then a four-byte length followed by that many text bytes,
		// which becomes a String value.
		MessageRecord im = new MessageRecord(in("01 01 0e 626f6240696d2e6578616d706c65 00 " + ACCOUNT + " 00000002 6869"));
		assertEquals(1, im.getType());
		Vector v = im.getValues();
		assertEquals("bob@im.example", ((Chat) v.elementAt(0)).getString((byte) 0));
		assertEquals("alice@im.example", ((Chat) v.elementAt(1)).getString((byte) 0));
		assertEquals("hi", v.elementAt(2));

		MessageRecord login = new MessageRecord(in("04 " + ACCOUNT + " 01"));
		assertEquals(4, login.getType());
		assertEquals("alice@im.example", ((Chat) login.getValues().elementAt(0)).getString((byte) 0));
		assertEquals(Byte.valueOf((byte) 1), login.getValues().elementAt(1));

		// Type 7 yields one value per Chat record, the account's first, so the third value is the
		// second buddy.
		MessageRecord contacts = new MessageRecord(in("07 " + ACCOUNT + " " + BUDDY + " " + BUDDY));
		assertEquals(3, contacts.getValues().size());
		assertTrue(((Chat) contacts.getValues().elementAt(2)).isLoggedIn());
	}

	@Test
	public void messageRecordWritesType1AsChatScreenSendsIt() throws IOException {
		Vector inputs = new Vector();
		inputs.addElement(new Chat(in(ACCOUNT)));
		inputs.addElement(new Chat(in(BUDDY)));
		inputs.addElement("hi");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Values go out in Vector order after the type byte, so the account precedes the buddy
		// here, although the type 1 sample read above lists the other record first.
		new MessageRecord((byte) 1, inputs).write(out);
		assertArrayEquals(hex("01 " + ACCOUNT + " " + BUDDY + " 00000002 6869"), out.toByteArray());
	}

	/**
	 * Passing the mask straight through lets the tests use null, empty and partial masks.
	 */
	private static byte[] write(Chat c, byte[] mask) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.write(out, mask);
		return out.toByteArray();
	}

	private static ByteArrayInputStream in(String hex) {
		return new ByteArrayInputStream(hex(hex));
	}

	/**
	 * Spaces are removed before parsing, so they only group fields; HexFormat.parseHex throws
	 * IllegalArgumentException on an odd digit count or a non-hex character.
	 */
	private static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex.replace(" ", ""));
	}
}
