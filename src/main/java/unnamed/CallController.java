/*
 * Drives the calling feature as a singleton: it keeps the user's own number in ConfigStore, builds
 * the main dial form, the settings form and the call history list, and reacts to their commands. A
 * call starts from the embedded button in handleCommand, which sends two messages through
 * MessageDispatcher carrying the two numbers. The public methods showResultMessage, setTalkTime,
 * setBalance and resetStatus update the balance item or the status line at item index 3 of the
 * main form. A successful call is appended to the history Vector and to a record store capped at
 * ten records, which loadHistory reads back when the singleton is built.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class CallController implements CommandListener, CommandHandler {

	/**
	 * Set by the constructor itself, so getInstance only has to call new.
	 */
	private static CallController instance;
	private MessageDispatcher callService;
	/**
	 * Whole minutes derived by setTalkTime and shown in the success text of showResultMessage.
	 */
	private int talkMinutes = 0;
	/**
	 * True until the first showMainScreen, which then requests account info once; resetStatus
	 * requests it again directly.
	 */
	private boolean needsSync = true;

	/**
	 * Holds the outgoing call as [own number, destination], each with a leading +, and is rebuilt
	 * for every call; the history writer reads element 1 from it.
	 */
	private Vector pendingNumbers;
	/**
	 * Screen to go back to on Back; it is used once and cleared, and when it is null Back rebuilds
	 * MORANGE's component list instead.
	 */
	private Displayable returnScreen;

	private ItemForm mainForm = new ItemForm("VoxLine", Styles.form);
	private ItemForm settingsForm;
	private ListScreen historyList;

	private TextField numberField;
	private TextField settingsNumberField;

	private ImageButton callButton;
	/**
	 * Created once in the constructor and re-added on each rebuild of the main form, so setBalance
	 * always updates the same item.
	 */
	private WrappedTextItem balanceItem;
	
	private Command dialCommand = new Command("Call", Command.OK, 1);
	/**
	 * Attached to the call button, which reports it through handleCommand rather than
	 * commandAction.
	 */
	private Command callCommand = new Command("Call", Command.OK, 1);
	private Command historyCommand = new Command("History", Command.OK, 1);
	private Command contactsCommand = new Command("Contacts", Command.OK, 1);
	private Command historyBackCommand = new Command("Back", Command.BACK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command saveCommand = new Command("Save", Command.OK, 1);
	private Command settingsBackCommand = new Command("Back", Command.BACK, 1);
	private Command settingsCommand = new Command("Settings", Command.OK, 1);
	private Profile profile;
	
	private String lastNumber;
	private String selfNumber;
	private Display display;
	/**
	 * Call records as "number timestamp" strings, oldest first; the history-writing thread reaches
	 * it through getHistoryOf.
	 */
	private Vector history;

	private CallController() {
		profile = FriendsScreen.getInstance().getOwnProfile();
		display = MORANGE.instance.display;
		callService = MessageDispatcher.getInstance();
		// Any exception while reading the stored number or the history is caught, so the singleton
		// is still built.
		try {
			selfNumber = ConfigStore.getValue("SELF_NUMBER");

			// The + is stripped because calls and the settings field work without it and calls add
			// it back, e.g. a stored "+6512345678" becomes "6512345678".
			if (selfNumber.startsWith("+")) {
				selfNumber = selfNumber.substring(1);
			}
			loadHistory();
		}
		catch (Exception e) {
			System.out.println("gotcha !");
		}

		balanceItem = new WrappedTextItem("Balance:", " 0");
		instance = this;
	}

	// singleton
	public static CallController getInstance() {
		if (instance == null) {
			new CallController();
		}

		return instance;
	}

	/**
	 * Stores the number so the rebuilt main form shows it in the destination field; the history
	 * list uses this after a row is picked.
	 */
	public void showNumber(String n) {
		lastNumber = n;
		showMainScreen();
	}

	public void showMainScreen() {
		// show the settings screen if my number is not set
		if (selfNumber.length() == 0) {
			showSettings();
			return;
		}

		if (needsSync) {
			requestAccountInfo();
			needsSync = false;
		}

		// The form is rebuilt from scratch each time, so item positions are fixed: 0 balance, 1
		// label, 2 number field, 3 and 4 empty lines, 5 call button. Index 3 is the status line
		// that startCall, showResultMessage and resetStatus replace.
		mainForm.deleteAll();

		if (numberField == null) {
			numberField = new TextField(LangStrings.translate("(+)"), "", 15, 3, Styles.textField);
		}

		// lastNumber lasts between visits, so the last number passed to showNumber stays in the
		// field.
		numberField.setText(StringUtil.orDefault(lastNumber, ""));
		numberField.setConstraints(2);

		// The button image is loaded once and reused on later rebuilds.
		if (callButton == null) {
			try {
				callButton = new ImageButton("", Image.createImage("/callButton.png"), 2, "Call");
			}
			catch (IOException e) {}
		}

		callButton.setHandler(this);

		mainForm.addCommand(backCommand);
		mainForm.addCommand(settingsCommand);
		mainForm.addCommand(contactsCommand );
		mainForm.addCommand(historyCommand );
		mainForm.setCommandListener(this);
		mainForm.addItem(balanceItem, Styles.label);
		mainForm.addTextItem("Destination Number",Styles.label);
		mainForm.appendItem(numberField);
		mainForm.addTextItem("");
		mainForm.addTextItem("");
		mainForm.appendItem(callButton);
		callButton.setCommand(callCommand);
		callButton.setHandler(this);
		display.setCurrent(mainForm);
	}

	// shows the screen for setting the user's number
	private void showSettings() {
		// Form and field are created on first use and reused afterwards; only their contents are
		// rebuilt.
		if (settingsForm == null) {
			settingsForm = new ItemForm("VoxLine Settings", Styles.form);
		}

		if (settingsNumberField == null) {
			settingsNumberField = new TextField("(+)", "", 15, 3, Styles.textField);
			settingsNumberField.setConstraints(2);
		}

		// fall back to the profile's number when none is stored, without the leading +
		String number = StringUtil.orDefault(selfNumber, "");

		if (StringUtil.isEmpty(selfNumber) && profile!=null ) {
			number = profile.getString((byte) 3);
		}

		if (number.startsWith("+")) {
			number = number.substring(1);
		}

		settingsNumberField.setText(number);
		settingsForm.deleteAll();
		settingsForm.addTextItem("Please set your phone number to enjoy great calling rates.",Styles.message);
		settingsForm.addTextItem("My Number",Styles.label);
		settingsForm.appendItem(settingsNumberField);
		settingsForm.addTextItem("");
		settingsForm.addTextItem("Please top up your Nimbus account to use this service.Visit www.nimbus.example for more information.",Styles.message);

		settingsForm.addCommand(saveCommand);
		settingsForm.addCommand(settingsBackCommand);
		settingsForm.setCommandListener(this);
		display.setCurrent(settingsForm);
	}

	/**
	 * Commands from the main form, the settings form and the history list all arrive here and are
	 * told apart by identity.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {

			String phoneNumber = "";

			if (settingsNumberField != null) {
				phoneNumber = settingsNumberField.getText();
			}

			// Numbers under 10 characters are not saved: an alert, then the settings screen again.
			if (phoneNumber.length() < 10) {
				showAlert(2, 3000, settingsForm);
			}
			else {
				// Saving and then rebuilding the main screen run on a new thread in that order, so
				// showMainScreen sees the new non-empty selfNumber and does not redirect back to
				// settings.
				new Thread() {
					public void run() {
						saveNumber();
						showMainScreen();
					}
				}.start();
			}

		}
		else if (c == settingsBackCommand && selfNumber.length() > 0) {
			// Back from settings returns to the main screen only when a number is stored. With
			// none, it falls to the Back branch below and leaves the feature, because the main
			// screen would send the user straight back to settings.
			showMainScreen();
		}
		else if (c == contactsCommand) {
			FriendsScreen.getInstance().onReturn(this);
			FriendsScreen.getInstance().showFriends();
		}
		else if (c == historyCommand) {
			showHistory();
		}
		else if (c == backCommand || c == settingsBackCommand) {			
			// Both forms are emptied on leaving.
			mainForm.deleteAll();

			if (settingsForm != null) settingsForm.deleteAll();
			if (returnScreen == null) {
				MORANGE.instance.buildComponentList();
			}
			else {
				display.setCurrent(returnScreen);
				returnScreen = null;
			}
		}
		else if (c == settingsCommand) {
			showSettings();
		}
		else if (c == historyBackCommand) {
			showMainScreen();
		}
		else if (c == ListScreen.selectCommand) {
			// History labels are the number with its +, padding spaces, then the time. Taking
			// index 1 up to the first double space drops the + and yields the bare number for the
			// field.
			String number = historyList.getLabel(historyList.getSelectedIndex());
			showNumber(number.substring(1, number.indexOf("  ")));
		}
	}

	/**
	 * Only the length is checked: 6 or more characters passes, so a 5-character entry raises alert
	 * code 1.
	 */
	private boolean isValidNumber(String number) {
		if (number.length() < 6) {
			return false;
		}

		return true;
	}

	// triggered from the embedded button
	public void handleCommand(Command cmd, Item item) {
		if (cmd == callCommand) {
			// validate the destination number

			if (!isValidNumber(numberField.getText())) {
				showAlert(1, 3000, mainForm);
				return;
			}

			// Each call gets a fresh Vector; the old one is emptied first.
			if (pendingNumbers != null) {
				pendingNumbers.removeAllElements();
			}

			pendingNumbers = null;
			pendingNumbers = new Vector();

			// E.g. selfNumber "6512345678" and the field "441234567890" give ["+6512345678",
			// "+441234567890"].
			String fromNumber = "+" + selfNumber;
			String toNumber = "+" + numberField.getText();
			pendingNumbers.addElement(fromNumber);
			pendingNumbers.addElement(toNumber);

			// Message code 2 goes out before code 1, both with the same Vector; startCall also
			// sets the status line to "Calling ...".
			requestCall(pendingNumbers);
			startCall(pendingNumbers);
		}
	}

	/**
	 * The number is stored without a +, exactly as typed; the store is opened and closed around
	 * the single write.
	 */
	public void saveNumber() {
		selfNumber = settingsNumberField.getText();
		ConfigStore.openStore();
		ConfigStore.putValue("SELF_NUMBER", selfNumber);
		ConfigStore.closeStore();
	}

	private void requestCall(Vector numbers) {
		callService.send((byte) 2, numbers, null, 0);
	}

	public void setTalkTime(int seconds) {
		// Integer division drops partial minutes, e.g. 150 seconds gives 2.
		talkMinutes = seconds / 60;
	}

	private void startCall(Vector numbers) {
		// Relies on item 3 of the main form being the status text item placed there by
		// showMainScreen.
		WrappedTextItem progressLabel = ((WrappedTextItem) mainForm.getItem(3));
		progressLabel.setTextWithStyle("Calling ...", Styles.message);
		callService.send((byte) 1, numbers, null, 0);
	}

	/**
	 * Maps a result type to status text and puts it at item 3; type 0 also records the call on a
	 * background thread. Types 3, 4 and 10 share one error text, and any type other than 0 to 4 or
	 * 10 leaves the status line empty.
	 */
	public void showResultMessage(int type, int code) {
		String s = "";

		switch (type) {
		case 0: {
			s = "Approx. talk time: " + talkMinutes + " " + "mins";

			// record the call to history
			new Thread() {

				public void run() {
					RecordStore recordStore = null;

					try {
						// The true flag creates the store on first use.
						recordStore = RecordStore.openRecordStore("MOTALK_HISTORY", true);

						// Once ten records exist, this first deletes the oldest one, ten IDs below
						// the next ID, e.g. next ID 15 deletes 5, and drops it from history.
						if (recordStore.getNumRecords() > 9) {
							// ten records stored: delete the oldest before adding
							int id = recordStore.getNextRecordID();

							for (int i = 0; i < 10; i++) {
								id--;
							}

							recordStore.deleteRecord(id);
							CallController.getHistoryOf(CallController.this).removeElementAt(0);
						}
						// The destination is read from pendingNumbers through the singleton, so it
						// is the number of the most recent call started, still with its +.
						String number = CallController.getDestinationOf(CallController.getInstance());
						// Each record is the number, one space, then System.currentTimeMillis(),
						// which showHistory later splits at the first space.
						String call = number + " " + System.currentTimeMillis();
						byte[] rec = call.getBytes();
						recordStore.addRecord(rec, 0, rec.length);
						// The in-memory history gets the same string, so showHistory shows the new
						// call without reloading the store.
						CallController.getHistoryOf(CallController.this).addElement(new String(rec));
						recordStore.closeRecordStore();
					}
					catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		break;

		case 1:
			s = "Sorry. your current balance is too low";
			break;

		case 2:
			s = "System is busy. Please check in a while";
			break;

		case 3:
		case 4:
		case 10:
			s = "Unknown Error. Please try again.";
			break;

		default: {

			break;
		}
		}

		// Deleting and then inserting at index 3 swaps the status line without moving the other
		// items.
		mainForm.deleteItem(3);
		WrappedTextItem informationLabel = new WrappedTextItem("", s, Styles.message);
		mainForm.insertItem(3, informationLabel);
	}

	/**
	 * Codes 1 and 2 share the invalid-format text and code 3 reports success; any other code gives
	 * an empty heading and message. timeout and prevScn are passed on to MORANGE's showAlert.
	 */
	private void showAlert(int code, int timeout, Displayable prevScn) {
		String heading = "";
		String message = "";

		switch (code) {
		case 1:
		case 2: {
			heading = "Error";
			message = "Invalid number format.\n Example: 6512345678";
		}

		break;

		case 3: {
			heading = "Success";
			message = "Number stored";
		}

		break;
		}

		if (mainForm == null) showMainScreen();

		MORANGE.instance.showAlert(heading, message, timeout, null, prevScn);
	}

	public void setReturnScreen(Displayable d) {
		returnScreen = d;
	}

	private String getDestinationNumber() {
		if (pendingNumbers.size() > 0) {
			return (String) pendingNumbers.elementAt(1);
		}

		return null;
	}

	private void showHistory() {
		if (historyList == null) {
			historyList = new ListScreen("History", List.IMPLICIT, Styles.list);
		}

		// The list is rebuilt from history each time, newest first because the loop runs
		// backwards.
		historyList.deleteAll();

		if (history != null) {
			// format the list
			int indent = 45;

			for (int i = history.size()-1; i >= 0 ; i--) {
				String s = (String) history.elementAt(i);

				int left = s.indexOf(" ");

				if (left != -1) {
					String number = s.substring(0, left);
					String when = formatHistoryTime(s.substring(left + 1));
					indent = 45 - (number.length() + when.length());

					for (int j = 0; j < indent; j++) {
						number = number + " ";
					}

					s = number + when;
					historyList.addElement(s, null, Styles.listItem);
				}
			}
		}

		historyList.addCommand(historyBackCommand);
		historyList.setCommandListener(this);
		display.setCurrent(historyList);
	}

	private void loadHistory() {
		history = new Vector();
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("MOTALK_HISTORY", true);
			// Walks IDs downward from the last one assigned and puts each record in front, so
			// history is oldest first, like the calls appended later; showHistory lists it backwards.
			int id = recordStore.getNextRecordID() - 1;

			for (int i = 0; i < recordStore.getNumRecords() ; i++) {
				byte[] b = recordStore.getRecord(id--);
				history.insertElementAt(new String(b), 0);
			}

			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * s is the millisecond timestamp stored after the space. Calls from today show only the time,
	 * and older ones show the short date followed by DateUtil's date-time text.
	 */
	private String formatHistoryTime(String s) {
		long when = Long.parseLong(s);

		String formatted = "";

		if (DateUtil.isSameDay(when, System.currentTimeMillis())) {
			formatted = DateUtil.formatTime(when);
		}
		else {
			formatted = DateUtil.formatDateShort(when) + " " + DateUtil.formatDateTime(when);
		}

		return formatted;
	}

	/**
	 * Sends message code 50 with no payload; setBalance is the public method that updates the
	 * balance item.
	 */
	public void requestAccountInfo() {
		callService.send((byte) 50, null, null, 0);
	}

	/**
	 * Requests account info again and blanks the status line at index 3.
	 */
	public void resetStatus() {
		requestAccountInfo();
		mainForm.deleteItem(3);
		String s = "";
		WrappedTextItem informationLabel = new WrappedTextItem("", s, Styles.message);
		mainForm.insertItem(3, informationLabel);
	}

	public void setBalance(int balance) {
		balanceItem.setText(String.valueOf(balance));
	}

	/**
	 * Static accessors used by the history-writing thread to reach private state of the
	 * controller.
	 */
	public static String getDestinationOf(CallController controller) {
		return controller.getDestinationNumber();
	}

	public static Vector getHistoryOf(CallController controller) {
		return controller.history;
	}
}
