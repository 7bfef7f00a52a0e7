package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MoTalk as alice (balance 1000, mobile +6511111111, friend of bob +6522222222): her number,
 * balance, a call, the history and a friend's mobile, walked in order on one emulator, then the
 * history rotation and the free upgrade.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoTalkTest {

	private static final String ALICE = "alice@chat.example";

	@BeforeClass
	public static void login() throws Exception {
		start();
		Emulator.login("alice", "secret");
		for (int i = 0; FriendsScreen.getInstance().getOwnProfile() == null && i < 50; i++) {
			Thread.sleep(100); // the own profile (the number offered in the settings) arrives after login
		}
	}

	@Test
	public void j19_firstMoTalkAsksForMyNumber() throws Exception {
		open("MoTalk");
		String shown = waitFor("My Number");
		assertTrue(shown, shown.contains("My Number\n(+)\n6511111111\n")); // own profile's mobile offered
		clear();
		type("651234567");
		press("SOFT1"); // Save
		Thread.sleep(500);
		waitFor("My Number\n(+)\n651234567\n");
		assertEquals("", ConfigStore.getValue("SELF_NUMBER"));

		press("SOFT2"); // Back without a number leaves MoTalk
		waitFor("Free Upgrade");
		open("MoTalk");
		waitFor("My Number");
		clear();
		type("6512345678");
		press("SOFT1");
		waitFor("Destination Number");
		assertEquals("6512345678", ConfigStore.getValue("SELF_NUMBER"));
	}

	@Test
	public void j20_balanceIsTheServers() throws Exception {
		waitForRequest(ALICE + " h19 t50", 5000);
		String shown = waitFor("Balance:\n" + server.balance(ALICE) + "\n");
		assertTrue(shown, shown.contains("Destination Number"));
	}

	@Test
	public void j21_placeCall() throws Exception {
		dial("12345");
		press("SELECT");
		waitFor("Invalid number format");
		assertEquals(0, requests(" h24 ").size());
		waitFor("Destination Number");

		call("6522222222");
		assertEquals(List.of(ALICE + " h24 t2 +6512345678 +6522222222", ALICE + " h24 t1 +6512345678 +6522222222"),
				requests(" h24 "));
		assertTrue(history().get(0).startsWith("+6522222222 "));
		press("SOFT2");
		waitFor("Destination Number");
	}

	@Test
	public void j22_historyNewestFirstAndSelectFillsNumber() throws Exception {
		call("6533333333");
		List<String> rows = history();
		assertEquals(2, rows.size());
		String time = rows.get(0).substring(rows.get(0).lastIndexOf(' ') + 1);
		assertTrue(rows.get(0), rows.get(0).startsWith("+6533333333 ") && time.matches("\\d\\d:\\d\\d"));
		assertTrue(rows.get(1), rows.get(1).startsWith("+6522222222 "));

		press("DOWN");
		press("SELECT");
		String shown = waitFor("Destination Number");
		assertTrue(shown, shown.contains("(+)\n6522222222\n"));
	}

	@Test
	public void j23_friendsMobileComesIntoMoTalk() throws Exception {
		// MoTalk -> Contacts -> Bob -> his mobile
		command("Contacts");
		waitFor("Bob");
		open("Bob");
		waitFor("Mobile(Click to CallBack)");
		open("Mobile(Click to CallBack)");
		String shown = waitFor("Destination Number");
		assertTrue(shown, shown.contains("(+)\n6522222222\n"));
		press("SOFT2"); // Back: to Bob's profile
		waitFor("Mobile(Click to CallBack)");

		// Friends -> My Friends -> Bob -> his mobile
		home();
		open("Friends");
		waitFor("My Friends");
		open("My Friends");
		waitFor("Bob");
		open("Bob");
		waitFor("Mobile(Click to CallBack)");
		open("Mobile(Click to CallBack)");
		shown = waitFor("Destination Number");
		assertTrue(shown, shown.contains("(+)\n6522222222\n"));
		press("SOFT2");
		shown = waitFor("Mobile(Click to CallBack)");
		assertTrue(shown, shown.startsWith("Bob\n"));
	}

	/** After ten records the oldest goes and the new call is still recorded, on screen and in the store. */
	@Test
	public void j23b_historyKeepsTheLastTen() throws Exception {
		home();
		open("MoTalk");
		waitFor("Destination Number");
		for (int i = 0; i < 9; i++) {
			call("650000000" + i);
		}
		List<String> rows = history(); // 2 earlier calls + 9: the first one has gone
		assertEquals(10, rows.size());
		for (int i = 0; i < 9; i++) {
			assertTrue(rows.get(i), rows.get(i).startsWith("+650000000" + (8 - i) + " "));
		}
		assertTrue(rows.get(9), rows.get(9).startsWith("+6533333333 "));
		RecordStore rs = RecordStore.openRecordStore("MOTALK_HISTORY", false);
		assertEquals(10, rs.getNumRecords());
		rs.closeRecordStore();
		press("SOFT2");
		waitFor("Destination Number");
	}

	@Test
	public void j24_freeUpgrade() throws Exception {
		home();
		open("Free Upgrade");
		waitFor("Get it now");
		open("Get it now");
		waitForOutput("MIDlet requests that the device handle the following URL:", 5000);
		press("SOFT2");
		String shown = waitFor("MoTalk");
		assertTrue(shown, shown.contains("Free Upgrade"));
	}

	// ---- helpers ----

	/** Moves the focus down (wrapping lists) to the entry that shows the text, then selects it. */
	static void open(String text) throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			for (String line : screenState().split("\n")) {
				if (line.startsWith("> ") && line.trim().endsWith(text)) {
					press("SELECT");
					return;
				}
			}
			press("DOWN");
		}
		throw new AssertionError("no entry " + text + ":\n" + screenState());
	}

	/** Goes back to the component list (whose right soft key is Exit). */
	static void home() throws InterruptedException {
		for (int i = 0; !screenText().contains("Free Upgrade") && i < 6; i++) {
			press("SOFT2");
			Thread.sleep(300);
		}
		waitFor("Free Upgrade", 1000);
	}

	/** Empties the focused text field. */
	static void clear() throws InterruptedException {
		type("\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b");
	}

	/** Focuses the destination number on the MoTalk screen and types the number there, focus left on Call. */
	static void dial(String number) throws InterruptedException {
		for (int i = 0; !screenState().contains("(+)\n> ") && i < 5; i++) {
			press("UP");
		}
		clear();
		type(number);
		press("DOWN");
	}

	/** Places a call; "Calling ..." shows while the server has not answered. */
	static void call(String number) throws InterruptedException {
		int before = requests(" h24 t1 ").size();
		dial(number);
		synchronized (server) { // holds the stub's replies
			press("SELECT");
			waitFor("Calling ...");
		}
		waitFor("Approx. talk time: 100 mins");
		waitForRequest(ALICE + " h24 t1 +6512345678 +" + number, 5000);
		assertEquals(before + 1, requests(" h24 t1 ").size());
	}

	/** The lines the server got that contain the text. */
	static List<String> requests(String text) {
		List<String> r = new ArrayList<>();
		for (String line : received()) {
			if (line.contains(text)) {
				r.add(line);
			}
		}
		return r;
	}

	/** Opens History from the MoTalk screen and returns its rows with the padding squeezed to one space. */
	static List<String> history() throws InterruptedException {
		Thread.sleep(300); // the call is recorded on a thread of its own
		command("History");
		String shown = waitFor("History\n");
		List<String> rows = new ArrayList<>();
		String[] lines = shown.split("\n");
		for (int i = 1; i < lines.length && !lines[i].equals("Select"); i++) {
			assertFalse(lines[i], lines[i].isEmpty());
			rows.add(lines[i].replaceAll(" +", " "));
		}
		return rows;
	}
}
