package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Chat component, walked in order as alice after logging in: account list,
 * adding an account with a wrong password, its failed IM login, deleting it, active chats, IM
 * login with contacts, chatting with the peer bob (logged in to bob@im.example), bob's logout and
 * login merged into the contact list (type 7), logout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

	private static final String ALICE = "alice@chat.example";
	private static Peer bob;

	@BeforeClass
	public static void logIn() throws Exception {
		start();
		bob = new Peer("bob@chat.example", "bobpass");
		bob.send(5, cat(new byte[] {4}, chat(1, "bob@im.example")));
		assertEquals(0, bob.next(5, 4)[18]);
		bob.next(5, 7); // bob's own contact list
	}

	@AfterClass
	public static void closePeer() throws IOException {
		bob.close();
	}

	@Test
	public void t0_chatWithoutProfileBeforeTheAccountList() throws Exception {
		// no account list screen exists before login; the chat has no associated profile
		ChatScreen screen = (ChatScreen) ChatManager.getInstance().openChat("ann@chat.example", "Ann", false, null);
		assertTrue(ContactListManager.activeChats.removeElement(screen.getChat()));
	}

	@Test
	public void t1_accountListFromServer_J7() throws Exception {
		Thread hold = holdServerAfter("login " + ALICE + " ok"); // the account list waits
		login("alice", "secret");
		pressAndSee("SELECT", "Yet to receive accounts list"); // "Chat", the first component
		waitFor("Chat\nAdd IM Account\nView Active Chats\n");
		hold.interrupt();
		waitFor("Chat\n alice@im.example\n Offline\nAdd IM Account\nView Active Chats\n");
		waitForRequest(ALICE + " h5 t6", 5000);
	}

	@Test
	public void t2_addAccount_J8() throws Exception {
		press("DOWN");
		press("SELECT");
		waitFor("Account type");
		press("SELECT"); // protocol list: MSN, Google Talk (IMs: 1,2)
		press("DOWN");
		press("SELECT");
		press("DOWN");
		type("carol@talk.example");
		press("DOWN");
		type("wrong");
		press("SOFT1"); // OK
		waitFor(" alice@im.example\n Offline\n carol@talk.example\n Offline\nAdd IM Account\nView Active Chats");
		waitForRequest(ALICE + " h5 t2 2:carol@talk.example", 5000);
		assertEquals("[1:alice@im.example, 2:carol@talk.example]", server.accounts(ALICE).toString());
	}

	@Test
	public void t3_wrongImPassword_J10() throws Exception {
		press("DOWN");
		press("SELECT");
		waitFor("Login Failed.");
		waitForRequest(ALICE + " h5 t4 2:carol@talk.example fail", 5000);
		press("SOFT2"); // OK
		waitFor(" carol@talk.example\n Check username/password");
	}

	@Test
	public void t4_deleteAccount_J9() throws Exception {
		press("DOWN");
		assertTrue(screenState().contains(">  carol@talk.example"));
		press("SOFT1");
		waitFor("Delete Account");
		press("SELECT");
		waitForRequest(ALICE + " h5 t11 2:carol@talk.example", 5000);
		waitFor("Chat\n alice@im.example\n Offline\nAdd IM Account");
		assertEquals("[1:alice@im.example]", server.accounts(ALICE).toString());
	}

	@Test
	public void t5_noActiveChats_J12() throws Exception {
		press("DOWN");
		press("DOWN");
		press("SELECT");
		assertTrue(waitFor("Active Chats").contains("<No Active Chats>"));
		press("SOFT2");
		waitFor("View Active Chats");
	}

	@Test
	public void t6_imLoginAndContacts_J10() throws Exception {
		assertTrue(screenState().contains(">  alice@im.example"));
		press("SELECT");
		seen("Login Successful.", 5000);
		waitForRequest(ALICE + " h5 t4 1:alice@im.example ok", 5000);
		String shown = waitFor("Bob");
		assertTrue(shown, shown.startsWith("Contacts (alice@im.example)\nBob\n"));
		assertTrue(Peer.holds(bob.next(5, 7), "alice@im.example\u0002\u0001\u0000\u00011"));
	}

	@Test
	public void t7_chatBothWays_J11() throws Exception {
		press("SELECT");
		waitFor("Bob\n>\n");
		press("SOFT1");
		press("SELECT"); // Send Message with an empty line
		type("hello bob");
		press("SOFT1");
		press("SELECT");
		waitFor("> hello bob");
		waitForRequest(ALICE + " h5 t1 1:alice@im.example>1:bob@im.example hello bob", 5000);
		assertEquals("the empty line went out", 1, count(ALICE + " h5 t1 "));
		assertTrue(Peer.holds(bob.next(5, 1), "hello bob"));
		bob.send(5, imFromBob("hi alice"));
		waitFor("Bob: hi alice");
		press("SOFT2"); // Back: contact list
		waitFor("Contacts (alice@im.example)");
		press("SOFT2"); // Back: account list
		waitFor(" alice@im.example\n Online");
		bob.send(5, imFromBob("are you there"));
		waitFor(" alice@im.example\n New Message");
	}

	@Test
	public void t8_activeChats_J12() throws Exception {
		press("DOWN");
		press("DOWN");
		press("SELECT");
		waitFor("Active Chats\nBob\n");
		press("SELECT");
		String shown = waitFor("Bob: are you there");
		assertTrue(shown, shown.contains("> hello bob\nBob: hi alice\nBob: are you there"));
		press("SOFT1");
		press("DOWN");
		press("DOWN"); // Send Message, Clear history, End Chat
		assertTrue(screenState(), screenState().contains("End Chat"));
		press("SELECT");
		waitFor("<No Active Chats>");
		press("SOFT2");
		waitFor("View Active Chats");
	}

	@Test
	public void t8b_contactUpdatesMerged_J10() throws Exception {
		press("SELECT");
		waitFor("Contacts (alice@im.example)\nBob\n");
		// bob logs out of bob@im.example: a type 7 for the known Bob with key 1 = 0 removes him
		bob.send(5, cat(new byte[] {5}, chat(1, "bob@im.example")));
		waitFor("Contacts (alice@im.example)\nOptions\n");
		// back in: Bob comes with key 1 = 1 as a new entry, appended and shown once
		bob.send(5, cat(new byte[] {4}, chat(1, "bob@im.example")));
		assertEquals(0, bob.next(5, 4)[18]);
		bob.next(5, 7); // bob's own contact list
		waitFor("Contacts (alice@im.example)\nBob\nOptions\n");
		press("SOFT2"); // Back: account list
		waitFor(" alice@im.example\n Online");
		// a list for an account that is not on screen keeps all its new entries
		Vector two = new Vector();
		two.addElement(record(1, "ann@im.example"));
		two.addElement(record(1, "dan@im.example"));
		assertEquals(2, new BuddyContact(record(2, "carol@talk.example")).mergeEntries(two, true).size());
	}

	@Test
	public void t9_logout_J13() throws Exception {
		press("SELECT");
		waitFor("Contacts (alice@im.example)");
		press("SOFT1");
		press("DOWN"); // Chat, Logout, View Active Chats
		press("SELECT");
		seen("Logging out..", 5000);
		waitFor(" alice@im.example\n Offline");
		waitForRequest(ALICE + " h5 t5 1:alice@im.example", 5000);
		// bob's contact list hears that alice@im.example went offline
		byte[] presence = bob.next(5, 7);
		assertTrue(Peer.holds(presence, "alice@im.example\u0002\u0001\u0000\u00010"));
		// a type 7 for an account never opened, while the account list shows, is dropped
		Vector unknown = new Vector();
		unknown.addElement(record(2, "zed@talk.example"));
		ContactListManager.instance.updateEntries(unknown);
	}

	/** Presses the key while polling the screen quickly, for alerts shown only a moment. */
	private static void pressAndSee(String key, String text) throws Exception {
		Thread t = new Thread(() -> {
			try {
				press(key);
			} catch (InterruptedException e) {
				// ends the press
			}
		});
		t.start();
		seen(text, 5000);
		t.join();
	}

	/** From the moment the stub logs the line, holds its request log: its threads stop before they answer. */
	private static Thread holdServerAfter(String line) {
		Thread t = new Thread(() -> {
			try {
				while (count(line) == 0) {
					Thread.sleep(1);
				}
				synchronized (server.received) {
					Thread.sleep(60000);
				}
			} catch (InterruptedException e) {
				// lets go
			}
		});
		t.start();
		return t;
	}

	/** Polls the screen quickly, for alerts shown only a moment. */
	private static void seen(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!screenText().contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("never showed \"" + text + "\"");
			}
			Thread.sleep(5);
		}
	}

	private static int count(String start) {
		return (int) received().stream().filter(l -> l.startsWith(start)).count();
	}

	private static byte[] imFromBob(String text) throws IOException {
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		return cat(new byte[] {1}, chat(1, "bob@im.example"), chat(1, "alice@im.example"),
				new byte[] {0, 0, 0, (byte) t.length}, t);
	}

	/** A Chat record: protocol, id, then key/value pairs. */
	static byte[] chat(int protocol, String id, String... keyValues) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		byte[] x = id.getBytes(StandardCharsets.UTF_8);
		d.write(protocol);
		d.write(x.length);
		d.write(x);
		d.write(keyValues.length / 2);
		for (int i = 0; i < keyValues.length; i += 2) {
			byte[] v = keyValues[i + 1].getBytes(StandardCharsets.UTF_8);
			d.write(Integer.parseInt(keyValues[i]));
			d.writeShort(v.length);
			d.write(v);
		}
		return b.toByteArray();
	}

	static Chat record(int protocol, String id) throws IOException {
		return new Chat(new ByteArrayInputStream(chat(protocol, id)));
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p, 0, p.length);
		}
		return b.toByteArray();
	}
}
