/*
 * Runs one app instance, started with a keep-alive setting, through ordered tests that share the
 * emulator and the stub server's log of received lines. a1 logs alice in and expects a ping line.
 * a2 then logs the same user in a second time over a raw Peer socket, expects the app to be
 * kicked, and adds an account while logged out; that request must reach the server only after a
 * restart and a fresh login. a3 marks bob as elsewhere and expects the login to go through
 * getSvrAddr before it succeeds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Session upkeep: keep-alive pings, kick by a second login, urgent data kept while logged out, redirect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

	@BeforeClass
	public static void startApp() throws Exception {
		// The one-second keep-alive lets a1 expect a ping within its five-second wait.
		start("KeepAlive: 1000");
	}

	@Test
	public void a1_keepAlivePingsReachTheServer() throws Exception {
		login("alice", "secret");
		waitForRequest("ping alice@chat.example", 5000);
	}

	@Test
	public void a2_secondLoginKicksAndUrgentDataWaitsForNextLogin() throws Exception {
		focus("Chat");
		press("SELECT");
		waitFor("alice@im.example", 15000);
		// The Peer stays open while the app is kicked and the account is added, and is closed
		// before the restart below.
		try (Peer other = new Peer("alice@chat.example", "secret")) {
			assertEquals(0, other.result);
			waitForOutput("Kicked off by another login.", 5000);
			assertTrue(received().contains("kick alice@chat.example"));

			focus("Add IM Account");
			press("SELECT");
			waitFor("Account type");
			focus("Username");
			type("zoe@im.example");
			focus("Password");
			type("zoepw");
			command("OK");
			waitFor("alice@im.example");
			// The pause gives a queued send time to show up, so the missing h5 t2 line means the
			// request was held, not just late.
			Thread.sleep(1000);
			assertFalse(received().toString(), received().stream().anyMatch(l -> l.contains(" h5 t2 ")));
		}

		restart();
		login("alice", "secret");
		String replayed = waitForRequest("alice@chat.example h5 t2", 5000);
		// The replayed line carries the very account typed while kicked, with its 1: prefix.
		assertEquals("alice@chat.example h5 t2 1:zoe@im.example", replayed);
		List<String> lines = received();
		// lastIndexOf picks the newest ok login, since the session from a1 also logged one.
		assertTrue(lines.toString(), lines.lastIndexOf("login alice@chat.example ok tcp") < lines.indexOf(replayed));
	}

	@Test
	public void a3_getSvrAddrRedirectsTheLogin() throws Exception {
		restart();
		server.elsewhere.add("bob@chat.example");
		login("bob", "bobpass");
		List<String> lines = received();
		int first = lines.indexOf("login bob@chat.example elsewhere tcp");
		assertTrue(lines.toString(), first >= 0);
		// The three lines must be consecutive, so nothing comes between the refused login, the
		// address lookup and the retry.
		assertEquals(lines.subList(first, first + 3).toString(), List.of("login bob@chat.example elsewhere tcp",
				"getSvrAddr bob@chat.example known", "login bob@chat.example ok tcp"), lines.subList(first, first + 3));
	}
}
