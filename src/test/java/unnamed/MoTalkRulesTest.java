package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.MoTalkTest.dial;
import static unnamed.MoTalkTest.history;
import static unnamed.MoTalkTest.open;
import static unnamed.MoTalkTest.requests;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MoTalk rules as dave (balance 5: too low for a call, mobile +14155550100): history rows read
 * back from the record store, the refused call, and the server's results and replies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoTalkRulesTest {

	private static final String DAVE = "dave@chat.example";

	@BeforeClass
	public static void login() throws Exception {
		start();
		// calls of earlier runs, oldest first, as the MIDlet writes them: "+number millis"
		Calendar old = Calendar.getInstance();
		old.clear();
		old.set(2020, Calendar.JANUARY, 2, 10, 30, 0);
		RecordStore rs = RecordStore.openRecordStore("MOTALK_HISTORY", true);
		for (String call : new String[] {"+6500000001 " + old.getTimeInMillis(),
				"+123456789012345 " + (old.getTimeInMillis() + 86400000L), "+6500000003 " + System.currentTimeMillis()}) {
			rs.addRecord(call.getBytes(), 0, call.length());
		}
		rs.closeRecordStore();
		Emulator.login("dave", "davepass");
		for (int i = 0; FriendsScreen.getInstance().getOwnProfile() == null && i < 50; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void a_historyFromEarlierRunsNewestFirst() throws Exception {
		open("MoTalk");
		waitFor("(+)\n14155550100\n");
		press("SOFT1");
		waitFor("Balance:\n5\n");

		List<String> rows = history();
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("\\+6500000003 \\d\\d:\\d\\d"));
		assertTrue(rows.get(1), rows.get(1).startsWith("+123456789012345 ") && rows.get(1).endsWith(" 2020-01-03 10:30:00"));
		assertTrue(rows.get(2), rows.get(2).startsWith("+6500000001 ") && rows.get(2).endsWith(" 2020-01-02 10:30:00"));
		press("DOWN");
		press("SELECT");
		String shown = waitFor("Destination Number");
		assertTrue(shown, shown.contains("(+)\n123456789012345\n"));
	}

	@Test
	public void b_lowBalanceRefusesTheCall() throws Exception {
		dial("6511111111");
		synchronized (server) {
			press("SELECT");
			waitFor("Calling ...");
		}
		waitFor("Sorry. your current balance is too low");
		waitForRequest(DAVE + " h24 t1 +14155550100 +6511111111", 5000);
		assertEquals(3, history().size()); // a refused call is not recorded
		press("SOFT2");
		waitFor("Destination Number");
	}

	/** The server's replies under ids 19 and 24 as the connection hands them over. */
	@Test
	public void c_serverResultsAndReplies() throws Exception {
		reply(2, 0, 0, 0, 150); // talk time in seconds, whole minutes shown
		reply(1, 0, 0, 0, 0, 2);
		assertEquals("Approx. talk time: 2 mins", status());
		reply(1, 2, 0, 0, 0, 0);
		assertEquals("System is busy. Please check in a while", status());
		for (int result : new int[] {3, 4, 10}) {
			reply(1, 7, 0, 0, 0, 0);
			assertEquals("", status());
			reply(1, result, 0, 0, 0, 0);
			assertEquals("Unknown Error. Please try again.", status());
		}
		reply(50, 0, 0, 1, 44);
		waitFor("Balance:\n300\n");
		int asked = requests(DAVE + " h19 t50").size();
		reply(10); // reset: status cleared, balance asked again
		assertEquals("", status());
		waitFor("Balance:\n5\n");
		assertEquals(asked + 1, requests(DAVE + " h19 t50").size());
		List<String> rows = history();
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("+6511111111 "));
	}

	private static void reply(int... bytes) throws Exception {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) bytes[i];
		}
		MessageDispatcher.getInstance().readMessage(24, new ByteArrayInputStream(b));
	}

	/** The status line of the MoTalk screen, below the destination number. */
	private static String status() {
		String[] lines = screenText().split("\n", -1);
		return lines[java.util.Arrays.asList(lines).indexOf("(+)") + 2];
	}
}
