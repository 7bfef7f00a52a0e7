/*
 * Tests run in name order and share one emulator, one login as alice and one stub server, so each
 * test depends on the screen and data the earlier ones leave behind. The j tests drive the keypad
 * through the Emulator helpers and check both what the screen shows and the request lines the stub
 * server logs. The users that addUsers loads stay in the server for every later test. The rule
 * tests build raw server blocks with the profile and friendMessage helpers, parse them with
 * Profile and Message, and compare what Message writes byte for byte.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.StubServer;

/**
 * The Friends jobs as alice does them, in order, each starting and ending on the Friends menu;
 * then the wire rules of Profile, Message and SearchQuery that those jobs rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {

	@BeforeClass
	public static void loginAsAlice() throws Exception {
		// start returns at once if a server is already running, so this is the one emulator of the
		// JVM; DOWN then SELECT opens the entry under the first one of the main menu.
		start();
		login("alice", "secret");
		press("DOWN");
		press("SELECT");
		waitFor("My Friends");
		// the friend list comes from the server some polls after the login; earlier, My Friends
		// says "No Contacts Found"
		for (int i = 0; FriendsScreen.getInstance().friends == null; i++) {
			// 100 polls of 100 ms give the server about ten seconds to send the list.
			assertTrue("no friend list from the server", i < 100);
			Thread.sleep(100);
		}
	}

	@Test
	public void j14_myFriendsListsTheServersFriends() throws Exception {
		press("SELECT");
		String shown = waitFor("Carol");
		// The friends appear in server order right under the title line, one per line.
		assertTrue(shown, shown.startsWith("Friends\nBob\nCarol\n"));
		press("SOFT2");
		waitFor("Search For Friends");
		// the rebuilt menu has a selected row at once
		press("SELECT");
		waitFor("Carol");
		press("SOFT2");
		waitFor("Search For Friends");
	}

	@Test
	public void j15a_searchPagesAndFindsNothing() throws Exception {
		// Clearing the log makes waitForRequest match only the requests of this test.
		server.received.clear();
		press("DOWN");
		press("SELECT");
		waitFor("Only online users");
		press("SOFT1");
		String shown = waitFor("Search Results( 1 of 1 )");
		assertTrue(shown, shown.contains("\nBob\nCarol\nDave\nAnn\n"));
		// With no field filled in, the search goes out at offset 0 with key 3 set to 14 and key 4
		// set to 100.
		waitForRequest("alice@chat.example h14 t12 0 {3=14, 4=100}", 5000);

		// no second page: the server's empty page is "busy", the first page stays and still works
		command("Next20");
		// Next20 asks for offset 20; the trailing space lets any field map match.
		waitForRequest("alice@chat.example h14 t12 20 ", 5000);
		waitFor("Server busy, try again");
		waitFor("Search Results( 1 of 1 )");
		press("SELECT");
		waitFor("Body Specs");
		press("SOFT2");
		waitFor("Search Results( 1 of 1 )");

		press("SOFT2"); // New Search
		setField("Nick", "zzz");
		press("SOFT1");
		waitFor("Found no friends");
		waitFor("Only online users");
		press("SOFT2");
		waitFor("Search For Friends");
	}

	@Test
	public void j15b_nextPrevAndNewSearchFromTheFirstPage() throws Exception {
		// 21 matching users make two pages: Zed01 to Zed20 on the first page and Zed21 alone on
		// the second.
		addUsers(21, "Zed");
		server.received.clear();
		press("DOWN");
		press("SELECT");
		setField("Nick", "zed");
		setField("Age", "20"); // a single number is the minimum age only
		press("SOFT1");
		String shown = waitFor("Search Results( 1 of 2 )");
		assertTrue(shown, shown.contains("\nZed01\n") && shown.contains("\nZed20\n"));
		waitForRequest("alice@chat.example h14 t12 0 {3=20, 5=zed}", 5000);

		command("Next20");
		shown = waitFor("Search Results( 2 of 2 )");
		assertTrue(shown, shown.contains("\nZed21\n") && !shown.contains("Zed20"));
		waitForRequest("alice@chat.example h14 t12 20 {3=20, 5=zed}", 5000);
		command("Prev20");
		waitFor("Search Results( 1 of 2 )");
		command("Next20");
		waitFor("Search Results( 2 of 2 )");

		press("SOFT2"); // New Search starts again on the first page
		waitFor("Only online users");
		press("SOFT1");
		waitFor("Search Results( 1 of 2 )");
		// The first page is requested three times, by the search, by Prev20 and by New Search, so
		// Prev20 fetches it again rather than reusing it.
		assertEquals(3, countReceived("alice@chat.example h14 t12 0 {3=20, 5=zed}"));
		command("Back to main");
		waitFor("Search For Friends");
	}

	@Test
	public void j16_profileRowsAndAddAsAFriend() throws Exception {
		press("DOWN");
		press("SELECT");
		setField("Nick", "Ann");
		press("SOFT1");
		waitFor("Search Results( 1 of 1 )");
		press("SELECT");
		String shown = waitFor("Add as a Friend ?");
		// Everything above the soft-key labels is compared: each label is followed by its value,
		// and both carry a leading space.
		assertEquals("Ann\n New Friend\n Add as a Friend ?\n Chat\nClick to chat now.\n Nick\n Ann\n Name\n Ann Lee\n"
				+ " Birthday\n Nov-20\n Self Intro\n Likes tennis\n", shown.substring(0, shown.indexOf("Select")));
		press("SELECT");
		// Type 4 carries the friend's user name, and the stub server keeps the new friendship.
		waitForRequest("alice@chat.example h14 t4 ann@chat.example", 5000);
		assertTrue(server.friends("alice@chat.example").contains("ann@chat.example"));
		// The profile is rebuilt without the add row before SELECT, so SELECT lands on Chat.
		waitWithout("Add as a Friend");
		press("SELECT"); // the rebuilt profile menu selects at once: Chat
		waitFor("Options");
		assertTrue(current() instanceof ItemForm);
		press("SOFT2");
		waitFor("Likes tennis");
		press("SOFT2");
		command("Back to main");
		press("SELECT");
		waitFor("Ann");
		assertTrue(screenText().startsWith("Friends\nBob\nCarol\nAnn\n"));
		press("SOFT2");
		waitFor("Search For Friends");
	}

	@Test
	public void j17_chatWithBobBothWays() throws Exception {
		server.received.clear();
		try (Peer bob = new Peer("bob@chat.example", "bobpass")) {
			// bob is a second client logged in to the same stub server, and it is closed when the
			// try block ends.
			assertEquals(0, bob.result);
			// a friend's message while no chat is on screen waits in that friend's chat
			bob.send(14, friendMessage(2002, 1001, "hi alice"));
			waitForRequest("bob@chat.example h14 t1 to=1001 hi alice", 5000);
			press("SELECT");
			waitFor("Carol");
			press("SELECT");
			String shown = waitFor("Body Specs");
			assertTrue(shown, shown.contains(" Email\n bob@mail.example\n Mobile(Click to CallBack)\n +6522222222\n"));
			assertTrue(shown, shown.contains(" Body Specs\n 180cm 75kg\n"));
			press("SELECT");
			waitFor("Bob: hi alice");
			type("hey bob");
			command("Send Message");
			waitForRequest("alice@chat.example h14 t1 to=2002 hey bob", 5000);
			DataInputStream got = new DataInputStream(new ByteArrayInputStream(bob.next(14, 1)));
			// The short skipped here is the type and the zero byte that head every payload, as
			// friendMessage writes them.
			got.readShort();
			assertEquals(1001, got.readInt()); // the sender is alice's own profile
			assertEquals(2002, got.readInt());
			assertTrue(Peer.holds(got.readAllBytes(), "hey bob"));
			bob.send(14, friendMessage(2002, 1001, "how are you"));
			shown = waitFor("Bob: how are you");
			// Messages in the chat keep the order in which they arrived or were sent.
			assertTrue(shown, shown.indexOf("hi alice") < shown.indexOf("hey bob"));
		}
		press("SOFT2");
		waitFor("Body Specs");
		press("SOFT2");
		waitFor("Carol");
		press("SOFT2");
		waitFor("Search For Friends");
	}

	@Test
	public void j18_myProfileSavedOnTheServer() throws Exception {
		press("DOWN");
		press("DOWN");
		press("SELECT");
		waitFor("Birthday (yyyy-mm-dd)");
		setField("Nick", "Alicia");
		press("SOFT1"); // Save
		waitFor("Search For Friends");
		// Saving sends type 11 with alice's id 1001 and user name, followed by the fields, with
		// the new nick under key 4.
		String line = waitForRequest("alice@chat.example h14 t11 1001 alice@chat.example 4=Alicia ", 5000);
		assertEquals("Alicia", server.profile("alice@chat.example", 4));
		// fields left alone go back unchanged
		assertEquals(line, "1995-04-12 00:00:00", server.profile("alice@chat.example", 11));
		assertEquals(line, "SG", server.profile("alice@chat.example", 14));
		assertEquals(line, "1", server.profile("alice@chat.example", 10));
		assertEquals(line, "Hello from Alice", server.profile("alice@chat.example", 23));
		press("DOWN");
		press("DOWN");
		press("SELECT");
		waitFor("Alicia");
		press("SOFT2");
		waitFor("Search For Friends");
	}

	@Test
	public void rule_profileReadsShortBlocksAndWritesIntBlocks() throws Exception {
		// The LinkedHashMap keeps insertion order, so profile() writes the keys exactly as listed;
		// key 99 is one the reader must skip.
		Map<Integer, String> f = new LinkedHashMap<>();
		f.put(1, "3");
		f.put(3, "1");
		f.put(99, "skipped");
		f.put(4, "Zoe");
		f.put(5, "Zoe Quek");
		f.put(6, "zoe@mail.example");
		f.put(8, "+6599");
		f.put(9, "zoe.example");
		f.put(10, "1");
		f.put(11, "2001-02-03 04:05:06");
		f.put(14, "MY");
		f.put(21, "200");
		f.put(22, "165");
		f.put(23, "Hi\nthere");
		f.put(24, "1");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(profile(7007, "zoe@chat.example", f));
		b.write(profile(8008, "yan@chat.example", Map.of(4, "Yan")));
		ByteArrayInputStream in = new ByteArrayInputStream(b.toByteArray());
		Profile p = new Profile(in);
		Profile next = new Profile(in);
		// The second profile reads correctly only if the first one consumed exactly its own bytes.
		assertEquals("the next profile starts where this one ends", 8008, next.getInt((byte) 0));
		assertEquals("Yan", next.getDisplayName());
		assertEquals(7007, p.getInt((byte) 0));
		assertEquals("zoe@chat.example", p.getString((byte) 0));
		assertEquals(3, p.getByte((byte) 1));
		assertTrue(p.isOnline()); // online
		assertEquals("Zoe", p.getDisplayName());
		assertTrue(p.getBool((byte) 0));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Message((byte) 11, vector(p)).write(out);
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		// The written block starts with type 11, a zero byte and format 8, then the id as an int
		// and the name after a one-byte length.
		assertEquals(11, d.read());
		assertEquals(0, d.read());
		assertEquals(8, d.read());
		assertEquals(7007, d.readInt());
		assertEquals("zoe@chat.example", new String(d.readNBytes(d.read()), StandardCharsets.UTF_8));
		Map<Integer, String> sent = new LinkedHashMap<>();
		// One count byte follows, then for each field a key byte and an int length, where the
		// server block used a short.
		for (int n = d.read(); n > 0; n--) {
			int key = d.read();
			sent.put(key, new String(d.readNBytes(d.readInt()), StandardCharsets.UTF_8));
		}
		assertEquals(0, d.available());
		// The output has its own key order, and keys 1, 3, 24 and 99 are left out.
		assertEquals("{4=Zoe, 6=zoe@mail.example, 8=+6599, 5=Zoe Quek, 9=zoe.example, 10=1, 11=2001-02-03 04:05:06,"
				+ " 14=MY, 21=200, 22=165, 23=Hi\nthere}", sent.toString());
	}

	@Test
	public void rule_messageFormatsOfHandler14() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Header 12 0, the ints 45 and 0, a short count of 2, then two profiles; Message yields
		// four values, the last of which is the second profile.
		d.write(new byte[] {12, 0});
		d.writeInt(45);
		d.writeInt(0);
		d.writeShort(2);
		d.write(profile(7007, "zoe@chat.example", Map.of(4, "Zoe")));
		d.write(profile(8008, "yan@chat.example", Map.of(4, "Yan")));
		Vector<?> v = new Message(new ByteArrayInputStream(b.toByteArray())).getValues();
		assertEquals(4, v.size());
		assertEquals(45, v.elementAt(0));
		assertEquals("Yan", ((Profile) v.elementAt(3)).getDisplayName());

		Vector<?> chat = new Message(new ByteArrayInputStream(friendMessage(2002, 1001, "yo"))).getValues();
		// The values are the sender id, the zero flag byte and the raw UTF-8 text; the receiver id
		// 1001 is not among them.
		assertEquals(2002, chat.elementAt(0));
		assertEquals((byte) 0, chat.elementAt(1));
		assertArrayEquals("yo".getBytes(StandardCharsets.UTF_8), (byte[]) chat.elementAt(2));

		int hash = "ann@chat.example".hashCode();
		// Type 4 sends a four-byte big-endian hashCode of the user name instead of the name
		// itself; type 2 with null arguments sends four zero bytes.
		assertArrayEquals(new byte[] {4, 0, (byte) (hash >>> 24), (byte) (hash >>> 16), (byte) (hash >>> 8), (byte) hash},
				written((byte) 4, vector("ann@chat.example")));
		assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 0}, written((byte) 2, null));

		SearchQuery q = new SearchQuery();
		q.offset = 40;
		q.locationCode = "SG";
		q.nick = "an";
		q.withPicture = true;
		q.minAge = 0;
		q.maxAge = -1;
		q.gender = 2;
		q.onlineOnly = true;
		// Header and offset 40 come first, then the short 20, then key, short length and text for
		// each field: key 8 "SG", key 5 "an", key 9 "1", key 3 "0", key 1 "2" and key 2 "1";
		// maxAge -1 produces no key.
		assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 40, 0, 20, 8, 0, 2, 'S', 'G', 5, 0, 2, 'a', 'n', 9, 0, 1, '1',
				3, 0, 1, '0', 1, 0, 1, '2', 2, 0, 1, '1'}, written((byte) 12, vector(q)));
		q.minAge = -1;
		q.gender = 0;
		q.onlineOnly = q.withPicture = false;
		q.locationCode = q.nick = "";
		// A minAge of -1, gender 0, false flags and empty strings are all left out, so only the
		// header, the offset and the short 20 remain.
		assertArrayEquals(new byte[] {12, 0, 0, 0, 0, 40, 0, 20}, written((byte) 12, vector(q)));
	}

	/** Moves the focus down to the labelled text field and replaces its text. */
	private static void setField(String label, String text) throws Exception {
		for (int i = 0; i < 20; i++) {
			List<String> lines = Arrays.asList(screenState().split("\n", -1));
			int at = lines.indexOf(label);
			// screenState puts "> " before the focused value line, so only a focused field
			// directly under its label matches.
			if (at >= 0 && lines.get(at + 1).startsWith("> ")) {
				// One backspace goes out for each shown character, minus the two marker
				// characters: "> 14" gives two backspaces before the new text.
				type("\b".repeat(lines.get(at + 1).length() - 2) + text);
				return;
			}
			press("DOWN");
		}
		throw new AssertionError("no field " + label + ":\n" + screenState());
	}

	/** Adds users with nicks prefix01.. and an age of about 35 to the running stub server. */
	private static void addUsers(int n, String prefix) throws Exception {
		StringBuilder data = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			String name = String.format("%s%02d", prefix.toLowerCase(), i) + "@chat.example";
			data.append("user|").append(name).append("|pw|").append(7000 + i).append("|0\n");
			data.append("profile|").append(name).append(String.format("|nick=%s%02d", prefix, i))
					.append("|birthday=1990-01-01 00:00:00\n");
		}
		File file = File.createTempFile("users", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), data);
		// load is private in StubServer, so it is called by reflection while the test holds the
		// server object's monitor.
		Method load = StubServer.class.getDeclaredMethod("load", String.class);
		load.setAccessible(true);
		synchronized (server) {
			load.invoke(server, file.getPath());
		}
	}

	private static void waitWithout(String text) throws Exception {
		for (int i = 0; screenText().contains(text); i++) {
			// The test fails after about ten seconds of 100 ms polls.
			assertTrue("screen still shows " + text + ":\n" + screenText(), i < 100);
			Thread.sleep(100);
		}
	}

	/** A server Profile block: format 8, id, user name, then key and short-block value each. */
	private static byte[] profile(int id, String user, Map<Integer, String> fields) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The name length is written as one byte and the name with writeBytes, so only short names
		// of single-byte characters come out intact.
		d.write(8);
		d.writeInt(id);
		d.write(user.length());
		d.writeBytes(user);
		d.write(fields.size());
		for (Map.Entry<Integer, String> e : fields.entrySet()) {
			byte[] v = e.getValue().getBytes(StandardCharsets.UTF_8);
			d.write(e.getKey());
			d.writeShort(v.length);
			d.write(v);
		}
		return b.toByteArray();
	}

	/** A handler-14 type 1 payload as the server pushes it and a peer sends it. */
	private static byte[] friendMessage(int from, int to, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Type 1 and a zero byte come first, then the sender id, the receiver id, a zero flag
		// byte, and the text after an int length.
		d.write(new byte[] {1, 0});
		d.writeInt(from);
		d.writeInt(to);
		d.write(0);
		byte[] t = text.getBytes(StandardCharsets.UTF_8);
		d.writeInt(t.length);
		d.write(t);
		return b.toByteArray();
	}

	private static byte[] written(byte type, Vector<?> args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Message(type, args).write(out);
		return out.toByteArray();
	}

	private static Vector<Object> vector(Object o) {
		Vector<Object> v = new Vector<>();
		v.addElement(o);
		return v;
	}
}
