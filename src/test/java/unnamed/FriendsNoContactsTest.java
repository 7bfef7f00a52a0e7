package unnamed;

import static unnamed.Emulator.*;

import org.junit.Test;

/** A user without friends (ann) opens "My Friends". */
public class FriendsNoContactsTest {

	@Test
	public void myFriendsWithoutFriendsSaysNoContactsFound() throws Exception {
		start();
		login("ann", "annpass");
		press("DOWN");
		press("SELECT");
		waitFor("My Friends");
		// the own profile comes just before the (empty) friend list
		waitForRequest("ann@chat.example h14 t2", 5000);
		for (int i = 0; FriendsScreen.getInstance().getOwnProfile() == null; i++) {
			org.junit.Assert.assertTrue("no own profile from the server", i < 100);
			Thread.sleep(100);
		}
		Thread.sleep(1000);
		press("SELECT");
		waitFor("No Contacts Found");
		waitFor("Search For Friends");
		press("SELECT"); // the menu still answers
		waitFor("No Contacts Found");
	}
}
