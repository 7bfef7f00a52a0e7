/*
 * Routes commands for the friends area. One singleton listener serves the friends menu, the search
 * screen, the search results, the profile menu and the profile editor, and it picks a handler from
 * the class of the object held in the static currentScreen. Each dispatch records an action type
 * and the command, so run can replay the same handler later. The screens are reached through their
 * own singletons, and the friends list built here is shared with the FriendsScreen loader created
 * in getInstance.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

//
//  Controller class for operations performed from friends screen
//
public class FriendsController implements CommandListener, Runnable, CommandHandler {

	/**
	 * Assigned in the constructor; vibrate reads it, so getInstance must have been called first.
	 */
	public static FriendsController instance;

	private ListScreen friendsList;
	private Display display;
	private Command backCommand;
	/**
	 * Public and static, so it can be set from outside. commandAction switches on its class, and
	 * null matches no handler.
	 */
	public static Object currentScreen = null;

	private FriendsScreen contactLoader;
	private SearchScreen searchScreen;
	private ProfileEditor profileEditor;
	/**
	 * Set when a profile is opened from search results, so Back in the profile menu returns there
	 * instead of to the friends list.
	 */
	public boolean fromSearchResults = false;


	// thread action types
	private byte actionType;
	private Object lastScreen = null;

	/**
	 * The command last dispatched; run replays it together with actionType (1 menu, 2 search, 3
	 * results, 4 profile menu, 5 editor, 0 nothing).
	 */
	private Command lastCommand;

	private FriendsController() {
		friendsList = new ListScreen(LangStrings.translate("Friends"), List.IMPLICIT, Styles.list);
		backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 1);
		this.display = MORANGE.instance.display;
		instance = this;
		actionType = 0;
	}

	/**
	 * The loader is created once, right after the instance, and shares the instance's friends list
	 * screen.
	 */
	public static FriendsController getInstance() {

		if (instance == null) {
			new FriendsController();
			instance.contactLoader = FriendsScreen.create(instance.display, instance.friendsList, MORANGE.instance.connectionManager);
		}

		return instance;
	}

	// show the the friends screen with options
	public void showFriendsMenu() {
		display = display;
		// The three rows are fixed, and handleMenu reads them by index: 0 My Friends, 1 Search For
		// Friends, 2 My Profile.
		friendsList.deleteAll();
		friendsList.addElement(LangStrings.translate("My Friends"), null, Styles.listItem);
		friendsList.addElement(LangStrings.translate("Search For Friends"), null, Styles.listItem);
		friendsList.addElement(LangStrings.translate("My Profile"), null, Styles.listItem);

		// add commands to this screen
		friendsList.addCommand(backCommand);
		friendsList.setCommandListener(this);
		// Pointing currentScreen at this controller sends the next command to handleMenu.
		currentScreen = this;
		display.setCurrent(friendsList);
	}

	// dispatches the command to the handler of the current screen
	public void commandAction(Command cmd, Displayable d) {		
		// friends menu
		if (currentScreen instanceof FriendsController) {
			// The action type is set before handling, so run later replays the matching handler.
			actionType = 1;
			handleMenu(cmd);
		}

		// search screen
		else if (currentScreen instanceof SearchScreen) {
			actionType = 2;
			handleSearchScreen(cmd);
		}

		// search results
		else if (currentScreen instanceof SearchResultsScreen) {
			actionType = 3;
			handleSearchResults(cmd);
		}

		// profile menu
		else if (currentScreen instanceof ProfileMenu) {
			actionType = 4;
			handleProfileMenu(cmd);
		}

		// profile editor
		else if (currentScreen instanceof ProfileEditor ) {
			actionType = 5;
			handleProfileEditor(cmd);
		}

		// Recorded even when currentScreen matched no branch.
		lastCommand = cmd;
	}

	// show select friends, show profile, back to last screen
	private void handleMenu(Command cmd) {
		// Back clears currentScreen, so later commands match no handler until something sets it
		// again.
		if (cmd == backCommand) {
			// go back to the main screen
			MORANGE.instance.buildComponentList();
			currentScreen = null;			

		}else if (cmd == ListScreen.selectCommand) {

			switch (friendsList.getSelectedIndex()) {
			case 0:
				// The loading alert is shown before the contacts check; when contacts exist, the
				// loader's getScreen is called.
				showLoadingContacts();
				// With no contacts the alert is shown and then this menu again.
				if(contactLoader.friends == null){
					MORANGE.instance.showAlert(LangStrings.translate("Friends"),LangStrings.translate("No Contacts Found"),500,null,friendsList);
				} else {
					contactLoader.getScreen();
				}
				break;

			case 1:
				searchScreen = SearchScreen.getInstance();
				searchScreen.show();
				break;

			case 2:
				profileEditor = ProfileEditor.getInstance();
				profileEditor.buildForm();
				break;

			default:
				break;
			}
		}
	}

	private void showLoadingContacts() {
		// Zero is passed as the timeout, and FriendsScreen's friend list is given as the screen
		// that follows the alert.
		MORANGE.instance.showAlert(LangStrings.translate("Friends"),LangStrings.translate("Loading contacts"),
				0, null, FriendsScreen.getInstance().friendList);		
	}
	
	// handles commands from the search screen
	private void handleSearchScreen(Command cmd) {

		if (cmd == searchScreen.backCommand) {

			showFriendsMenu();

		}else if (cmd == searchScreen.searchCommand) {
			// send the search query

			SearchScreen.getInstance().readCriteria();
			// The results list is given as the screen after the alert, and the criteria just read
			// from the form are sent as a new request.
			MORANGE.instance.showAlert(LangStrings.translate("Loading"), LangStrings.translate("Searching friends")+"...",
					0, null, SearchResultsScreen.getInstance().resultsList);

			// Switched before sending so the results screen's commands reach handleSearchResults.
			currentScreen = SearchResultsScreen.getInstance();
			FriendSearch.getInstance().sendRequest(SearchScreen.getInstance().getCriteria());
		}
	}

	// search commands - next 20, prev, select, back ...
	private void handleSearchResults(Command cmd) {
		SearchResultsScreen searchResults = SearchResultsScreen.getInstance();
		// The shared default request is changed in place, so its offset carries over between next
		// and previous.
		SearchQuery query = FriendSearch.defaultRequest;

		if (cmd == searchResults.nextCommand) {
			MORANGE.instance.showAlert(LangStrings.translate("Search"), LangStrings.translate("Fetching next 20"), 0,
					null, SearchResultsScreen.getInstance().resultsList);
			// pageDirection is 1 next, -1 previous, and offset moves by defaultPageSize per
			// page.
			SearchQuery.pageDirection = 1;
			// E.g. with a page size of 20, offset 20 becomes 40.
			query.offset = query.offset + SearchQuery.defaultPageSize;

			FriendSearch.getInstance().sendRequest(query);

		}else if (cmd == searchResults.prevCommand) {
			MORANGE.instance.showAlert(LangStrings.translate("Search"), LangStrings.translate("Fetching previous 20"), 0,
					null, SearchResultsScreen.getInstance().resultsList);
			SearchQuery.pageDirection = -1;
			query.offset = query.offset - SearchQuery.defaultPageSize;

			// Clamped so that paging back from the first page asks again from 0, e.g. 10 minus 20
			// gives 0.
			if (query.offset < 0) {
				query.offset = 0;
			}

			FriendSearch.getInstance().sendRequest(query);

		}else if (cmd == ListScreen.selectCommand) {
			Profile c = searchResults.getSelectedResult();
			// Marks the origin and stores the chosen profile as FriendsScreen's selected friend
			// before showing its menu.
			fromSearchResults = true;
			ProfileMenu m = ProfileMenu.forContact(c);
			FriendsScreen.getInstance().selectedFriend = c;
			m.show();

		}else if (cmd == searchResults.backCommand) {
			// Results are cleared both when going back and when starting a new search.
			searchResults.clearResults();
			showFriendsMenu();

		}else if (cmd == searchResults.newSearchCommand) {
			searchResults.clearResults();

			searchScreen = SearchScreen.getInstance();
			searchScreen.show();
		}
	}

	// handles commands from the profile menu
	private void handleProfileMenu(Command cmd) {

		if (cmd == ListScreen.selectCommand) {
			// commandIds maps each row of the profile menu to an action id: 1 calls acceptFriend,
			// 3 opens a chat and 8 runs callMobile; other ids do nothing.
			switch (ProfileMenu.instance.commandIds[ProfileMenu.instance.form.getSelectedIndex()]) {
			case 1:
				FriendsScreen.getInstance().acceptFriend(ProfileMenu.instance.contact);
				break;

			case 3:
				FriendsScreen.getInstance().openChat(ProfileMenu.instance.contact, true);
				break;

			case 8:
				ProfileMenu.instance.callMobile();
			default:
				break;
			}

		}else if (cmd == ProfileMenu.instance.backCommand) {

			// Back goes to the refreshed search results or to the friends screen, depending on
			// fromSearchResults, and then releases the menu.
			if (fromSearchResults) {
				SearchResultsScreen.getInstance().refresh();
			}
			else {
				FriendsScreen.getInstance().showFriends();
			}

			ProfileMenu.instance.release();

		}else if (cmd == ProfileMenu.instance.okCommand) {

			MORANGE.instance.showAlert(LangStrings.translate("Call Back"), LangStrings.translate("Sending Request")+"..", 0,
					null, ProfileMenu.instance.listener);
		}else if(cmd == ProfileMenu.instance.callCommand ){
			
			// Goes to MORANGE's component list or shows the profile menu again, depending on the
			// class of lastScreen; any other value does nothing.
			if( lastScreen instanceof MORANGE ){
				MORANGE.instance.buildComponentList();
				
			}else if( lastScreen instanceof ProfileMenu ){
				ProfileMenu.instance.show();
			}
		}
	}

	// profile editor events
	private void handleProfileEditor(Command cmd) {
		// releaseForm runs after every command here, after Back or Save have already shown the
		// friends menu.
		if (cmd == profileEditor.backCommand) {
			getInstance().showFriendsMenu();

		}
		else if (cmd == profileEditor.saveCommand) {
			profileEditor.saveProfile();
			getInstance().showFriendsMenu();
		}

		profileEditor.releaseForm();
	}

	public static void vibrate(int i) {
		instance.display.vibrate(i);
	}

	// runs the handler of the last command again
	public void run() {
		// Replays lastCommand with the handler chosen by actionType, repeating whatever
		// commandAction dispatched last; 0 or any other value does nothing.
		switch (actionType) {
		case 1:
			handleMenu(lastCommand);
			break;

		case 2:
			handleSearchScreen(lastCommand);
			break;

		case 3:
			handleSearchResults(lastCommand);
			break;

		case 4:
			handleProfileMenu(lastCommand);
			break;

		case 5:
			handleProfileEditor(lastCommand);
			break;

		default:
			break;
		}
	}

	/**
	 * Commands from embedded items react only to the profile menu's OK, which shows the same alert
	 * as handleProfileMenu.
	 */
	public void handleCommand(Command cmd, Item item) {
		if (cmd == ProfileMenu.instance.okCommand) {
			MORANGE.instance.showAlert(LangStrings.translate("Call Back"), LangStrings.translate("Sending Request")+"..", 0,
					null, ProfileMenu.instance.listener);
		}
	}
}
