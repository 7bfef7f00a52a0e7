/*
 * Drives one app instance through the start screen, registration, login, the free upgrade, the
 * login settings and exit. Each test starts on the screen the previous one left, so the fixed name
 * order is required. Assertions read the rendered screen text and the stub server's received
 * lines; those lines pile up over the whole class, so each count covers every earlier test. Two
 * checks go outside the UI: a text resource loaded directly through LangStrings, and a direct
 * HttpHelper POST.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Start screen, registration, login over TCP, free upgrade, exit: one user's way
 * through the app, in order (each test starts where the previous one ended).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartLoginTest {

	@BeforeClass
	public static void startApp() throws Exception {
		start();
	}

	@Test
	public void a1_startScreenShowsLogoLoginNewUserAndExit() throws Exception {
		String screen = waitFor("New User");
		// The start screen must be an ItemForm whose item 1 is an ImageButton, or the cast or the
		// check fails.
		assertTrue(((ItemForm) current()).getItem(1) instanceof ImageButton); // the logo
		assertTrue(screen, screen.contains("\nLogin\nNew User\n"));
		assertTrue(screen, screen.endsWith("Exit\n"));

		// a text resource whose last line has no newline keeps that line
		java.io.File dir = new java.io.File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The file goes into the directory the test classes load from, so "/lastline.txt" resolves
		// as a resource; its last line, Exit=Quit, has no trailing newline.
		java.nio.file.Files.write(new java.io.File(dir, "lastline.txt").toPath(), "Login=Sign in\nExit=Quit".getBytes());
		java.util.Hashtable<Object, Object> texts = new java.util.Hashtable<>();
		LangStrings.loadResource("/lastline.txt", texts, null);
		// Had the final line been dropped, get would return null instead of Quit.
		assertEquals("Quit", texts.get("Exit"));
	}

	@Test
	public void a2_takenNameShowsTheFormAgain() throws Exception {
		focus("New User");
		press("SELECT");
		waitFor("Phone no.");
		type("alice@chat.example");
		press("DOWN");
		// Only the typed name shows up in the server's register line, although the password holds
		// & and e=.
		type("pw&e=bob@chat.example"); // sent as one form value, not as a second name
		press("DOWN");
		type("65912345678");
		focus("Register");
		press("SELECT");
		waitFor("Username already exists");
		// The stub logs the taken name with r=1, matching the alert shown above.
		assertTrue(server.received.contains("register alice@chat.example r=1"));
		String form = waitFor("Phone no.");
		// The form comes back with the typed name and phone number still in place.
		assertTrue(form, form.contains("alice@chat.example\n") && form.contains("\n65912345678\n"));
		command("Back");
		waitFor("New User");
		// a server address with no path after the host asks for "/"
		assertEquals(0, HttpHelper.request(null, "http://127.0.0.1:8080", "POST", null, new byte[0], null).length);
	}

	@Test
	public void a3_registrationChecksFieldsThenRegisters() throws Exception {
		focus("New User");
		press("SELECT");
		waitFor("Phone no.");
		focus("Register");
		press("SELECT");
		waitFor("Please enter valid entries for all fields");

		focus("Username");
		type("zoe");
		press("DOWN");
		type("zoepw");
		press("DOWN");
		type("6591234567"); // 10 digits are too few
		focus("Register");
		press("SELECT");
		Thread.sleep(500);
		String form = screenText();
		// indexOf equals lastIndexOf when the warning appears at most once, so a second refusal
		// must not stack a second copy.
		assertEquals(form, form.indexOf("Please enter valid"), form.lastIndexOf("Please enter valid"));
		// The invalid form must not have sent any register request.
		assertFalse(String.valueOf(server.received), server.received.stream().anyMatch(l -> l.startsWith("register zoe")));

		focus("6591234567");
		type("8");
		focus("Register");
		press("SELECT");
		waitFor("Registered!");
		String login = waitFor("zoe@users.example");
		assertTrue(login, login.contains("Password\nzoepw\nLogin\n"));
		assertTrue(server.received.contains("register zoe@users.example r=0"));
	}

	@Test
	public void a4_loginChecksFieldsAndPassword() throws Exception {
		focus("zoe@users.example");
		erase();
		focus("Login");
		press("SELECT");
		waitFor("Please enter your userId and password");
		Thread.sleep(500);
		// The half-second pause would let a stray login reach the server before the check that
		// none did.
		assertFalse(String.valueOf(server.received), server.received.stream().anyMatch(l -> l.startsWith("login ")));

		focus("Username");
		type("zoe@users.example");
		focus("zoepw");
		erase();
		type("wrong");
		focus("Login");
		press("SELECT");
		// The twenty-second wait covers both login attempts before the failure alert.
		waitFor("Unable to login. Please check username and password.", 20000);
		assertEquals(2, countReceived("login zoe@users.example fail tcp")); // asked again after /getSvrAddr
		command("OK");
		waitFor("Username");
	}

	@Test
	public void a5_loginShowsComponents() throws Exception {
		focus("wrong");
		erase();
		type("zoepw");
		focus("Login");
		press("SELECT");
		String list = waitFor("Free Upgrade", 20000);
		assertTrue(list, list.contains("Chat\nFriends\nMoTalk\nFree Upgrade\n"));
		// Only one ok line: the earlier attempts were logged as fail.
		assertEquals(1, countReceived("login zoe@users.example ok tcp"));
	}

	@Test
	public void a6_freeUpgradeHandsTheRequestToTheHost() throws Exception {
		focus("Free Upgrade");
		press("SELECT");
		assertTrue(waitFor("Get it now").contains("You can free upgrade"));
		focus("Get it now");
		press("SELECT");
		waitForOutput("MIDlet requests that the device handle the following URL: http://", 5000);
		command("Back");
		// Back returns to the component list with the focus on Chat, shown by the "> " marker in
		// screenState.
		assertTrue(waitFor("Free Upgrade"), screenState().contains("> Chat\n"));
	}

	@Test
	public void a6b_rememberMeTurnedOffAgainIsOff() throws Exception {
		command("Login Settings");
		waitFor("Connection Type");
		// Each pass toggles Remember Me, saves with OK and reopens the settings. The first pass
		// expects it checked and the second unchecked, while Automatically Log Me In stays
		// unchecked both times.
		for (String remembered : new String[] {"[x]", "[ ]"}) { // turned on, then off again
			focus("Remember Me");
			press("SELECT");
			command("OK");
			waitFor("Free Upgrade");
			command("Login Settings");
			waitFor("Connection Type");
			assertTrue(screenState(), screenState().contains(remembered + " Remember Me\n[ ] Automatically Log Me In\n"));
		}
		command("OK");
		waitFor("Free Upgrade");
	}

	@Test
	public void a7_exitEndsAppAndConnection() throws Exception {
		// The zoe session from a5 must still be online before Exit.
		assertTrue(server.isOnline("zoe@users.example"));
		command("Exit");
		long end = System.currentTimeMillis() + 5000;
		// Polls every 100 ms for up to five seconds until the MORANGE MIDlet is gone and the
		// server no longer lists zoe; if either holds past the deadline, the asserts below fail.
		while ((MIDletBridge.getCurrentMIDlet() instanceof Main.MORANGE || server.isOnline("zoe@users.example"))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Main.MORANGE);
		assertFalse(server.isOnline("zoe@users.example"));
	}
}
