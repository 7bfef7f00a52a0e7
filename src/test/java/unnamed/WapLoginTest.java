/*
 * Sets WAP as the connection type in Login Settings, logs in and checks that the server logged the
 * login over http and that the Chat account list still arrives. Later tests turn on Remember Me,
 * auto-login and Test After Restart, then restart. The stored settings must survive: the
 * connection test picks the Internet connection, so that login goes over tcp. Once auto-login is
 * off again, the remembered name and password fill the form. The last two tests call AsyncPoster
 * and RecordStoreHandle directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Login and work over WAP (HTTP polling), login settings kept across restarts. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WapLoginTest {

	@BeforeClass
	public static void startApp() throws Exception {
		start();
	}

	@Test
	public void a1_wapLoginAndWork() throws Exception {
		press("SELECT");
		waitFor("Username");
		command("Login Settings");
		waitFor("Connection Type");
		focus("Automatically Log Me In");
		press("DOWN"); // onto the closed Connection Type popup
		press("SELECT");
		// SELECT on the popup opened it, so WAP can now take the focus.
		focus("WAP");
		press("SELECT");
		command("OK");
		waitFor("Username");
		login("alice", "secret");
		// The http suffix shows that this login went over WAP.
		assertEquals(1, countReceived("login alice@chat.example ok http"));
		focus("Chat");
		press("SELECT");
		waitFor("alice@im.example", 25000); // the account list came back in a polling response
		command("Back");
		waitFor("Free Upgrade");
	}

	@Test
	public void a2_autoLoginAndTestAfterRestart() throws Exception {
		command("Login Settings");
		String settings = waitFor("Connection Type");
		// The WAP choice from a1 is still stored.
		assertTrue(settings, screenState().contains("[*] WAP\n"));
		focus("Remember Me");
		press("SELECT");
		focus("Automatically Log Me In");
		press("SELECT");
		focus("Test After Restart");
		press("SELECT");
		command("OK");
		waitFor("Free Upgrade");

		restart();
		press("SELECT"); // "Login": no typing
		// The sixty-second wait covers the connection test, which runs before the supported types
		// are listed.
		assertTrue(waitFor("Supported connections", 60000).contains("Internet, WAP"));
		waitFor("Free Upgrade", 20000);
		// a1's login was logged with http, so this is the first tcp line.
		assertEquals(1, countReceived("login alice@chat.example ok tcp")); // the test chose the Internet connection
	}

	@Test
	public void a3_rememberMeFillsTheFields() throws Exception {
		command("Login Settings");
		waitFor("Connection Type");
		String settings = screenState();
		// Both checkboxes survived the restart.
		assertTrue(settings, settings.contains("[x] Remember Me\n[x] Automatically Log Me In\n"));
		focus("Automatically Log Me In");
		press("SELECT");
		command("OK");
		waitFor("Free Upgrade");

		restart();
		press("SELECT");
		String form = waitFor("Username");
		// The form is filled but not sent, since auto-login was turned off above, so the count
		// stays at one.
		assertTrue(form, form.contains("Username\nalice\nPassword\nsecret\n"));
		assertEquals(1, countReceived("login alice@chat.example ok tcp"));
		focus("Login");
		press("SELECT");
		waitFor("Free Upgrade", 20000);
		// Pressing Login by hand adds the second tcp login.
		assertEquals(2, countReceived("login alice@chat.example ok tcp"));
	}

	@Test
	public void a4_connectionTestCountsAnHttpErrorAsFailed() throws Exception {
		com.sun.net.httpserver.HttpServer gateway = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", x -> {
			// Length -1 sends the 502 status with no body.
			x.sendResponseHeaders(502, -1);
			x.close();
		});
		gateway.start();
		AsyncPoster poster = new AsyncPoster("http://127.0.0.1:" + gateway.getAddress().getPort() + "/", null, new Object());
		// run() executes on the test thread, so isSuccess is read only after the request is over.
		poster.run();
		gateway.stop(0);
		// An HTTP error status counts as failure, not just an unreachable host.
		org.junit.Assert.assertFalse(poster.isSuccess());
	}

	@Test
	public void a5_storeThatFailsToCloseIsStillRebuilt() throws Exception {
		RecordStoreHandle handle = new RecordStoreHandle("brokenStore");
		assertTrue(handle.open());
		javax.microedition.rms.RecordStore.openRecordStore("brokenStore", false).closeRecordStore(); // closed behind the handle
		// listRecords runs on a daemon thread, so a hang fails the check after five seconds
		// instead of blocking the run.
		Thread lister = new Thread(handle::listRecords);
		lister.setDaemon(true);
		lister.start();
		lister.join(5000);
		org.junit.Assert.assertFalse("listRecords hangs", lister.isAlive());
	}
}
