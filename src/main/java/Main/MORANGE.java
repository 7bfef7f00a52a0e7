/*
 * Runs the MIDlet: it builds the login, settings, component-list and upgrade screens, and does
 * most of the work on background threads. Each command handler stores an action code in runAction
 * and then starts new Thread(this). run() switches on that code, so the field must be set before
 * each thread starts. The "UserInfo" record store holds the user name in record 1, the password in
 * record 2 and a login mode in record 3 ("1" remember, "2" auto, "3" both). A login reads or
 * restores the credentials and, when no connection type is known, tests the network before handing
 * the credentials to ServerConnection.
 */
package Main;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AccountListScreen;
import unnamed.AlertScreen;
import unnamed.CallController;
import unnamed.ChoiceGroup;
import unnamed.CommandHandler;
import unnamed.ConfigStore;
import unnamed.FriendsController;
import unnamed.ImageButton;
import unnamed.Item;
import unnamed.ItemForm;
import unnamed.ListScreen;
import unnamed.LangStrings;
import unnamed.Locations;
import unnamed.RegisterScreen;
import unnamed.RegisterThread;
import unnamed.ServerConnection;
import unnamed.StringUtil;
import unnamed.Styles;
import unnamed.TextField;
import unnamed.WrappedTextItem;

/** The main MIDlet, a launcher for the mobile components. */
public class MORANGE extends MIDlet implements Runnable, CommandListener, CommandHandler {
	
	/**
	 * When true, showAlert and loadComponentsOnce return at once, and several steps add trace text
	 * items to mainForm.
	 */
	private boolean debug = false;
	/**
	 * Assigned first in the constructor; startRegistration, showAlert and handleCommand reach the
	 * running MIDlet through it.
	 */
	public static MORANGE instance;
	
	public ItemForm mainForm;
	private ItemForm settingsForm;
	private ItemForm statusForm;
	private ItemForm upgradeForm;
	
	/**
	 * Stays true until buildComponentList runs; while true, Back and a saved settings form return
	 * to the credential form, otherwise they return to componentList.
	 */
	private boolean onStartScreen = true;
	public static AlertScreen alertForm;
	/**
	 * Static, shared with the static alertForm; showAlert adds it only to alerts that have no
	 * timeout.
	 */
	private static Command okCommand;
	
	public ListScreen componentList;
	/**
	 * Filled with translated labels in the constructor; indexes 0 to 3 match the list positions
	 * that openComponent checks.
	 */
	private static final String[] componentNames = new String[]{"", "", "", ""};
	
	private TextField userNameField;
	public String userName;
	
	private TextField passwordField;
	public String password;
	
	public int counter;
	public int statusCode;
	public int lastErrorCode;
	
	public long startTime;
	public long endTime;
	
	private ChoiceGroup loginOptions;
	private ChoiceGroup connectionTypeChoice;
	private ChoiceGroup testAfterRestartChoice;
	private byte flags = 0;

	/**
	 * loadComponentsOnce builds the component list only while this is true, then clears it.
	 */
	private boolean componentsPending = true;
	
	private Command loginCommand;
	public Command newUserCommand;
	private Command registerLaterCommand;
	private Command upgradeCommand;
	private Command backCommand;
	private Command saveCommand;
	private Command exitCommand;
	private Command loginSettingsCommand;
	private Command upgradeBackCommand;
	
	/**
	 * Set by showCredentialForm, so the next Login press in processLoginAction submits the form
	 * instead of checking the stored login mode.
	 */
	public boolean loginRequested = false;
	private RegisterScreen registrationScreen;
	/**
	 * finishLoginSettings sets rememberMe and autoLogin from the checkboxes, and saveCredentials
	 * then picks the mode record from them.
	 */
	private boolean rememberMe = false;
	private boolean autoLogin = false;
	
	public AccountListScreen chatLoader = null;
	public FriendsController friendsLoader = null;
	public CallController moTalkLoader = null;

	public ServerConnection connectionManager;
	/**
	 * attemptLogin and handleLoginRequest read the fields but start no login while this is true;
	 * nothing here sets it.
	 */
	public boolean isBusy = false;
	public String lastLoginName;
	public Display display;
	private boolean initialized;
	private boolean paused;
	
	/**
	 * False only when the HashedPassword application property equals "0".
	 */
	public boolean passwordSet = true;
	
	public String wapPortalUrl;
	public String wapPortalText;
	
	public int keepAliveInterval;
	
	/**
	 * Static with a default of 40; clearLoginForm recomputes it from the screen width.
	 */
	public static int lineWidthChars = 40;
	/**
	 * startApp sets this when the runtime reports at least 800000 bytes of total memory; only then
	 * does buildComponentList add the fourth, Free Upgrade, entry.
	 */
	private boolean highMemory;
	
	// selects the work done by run() on the next background thread
	private byte runAction;
	
	/**
	 * Publishes instance, reads the JAD properties, loads strings and locations, then builds forms
	 * and commands. Every translate call here runs after LangStrings.loadStrings. The display is
	 * not fetched here; initialize does that later on a background thread.
	 */
	public MORANGE() {
		instance = this;
		runAction = 0;
		this.userName = "";
		this.password = "";
		initialized = false;
		paused = false;
		highMemory = false;
		
		passwordSet = !StringUtil.equalsValue(instance.getAppProperty("HashedPassword"), "0");
		this.keepAliveInterval = StringUtil.parseIntOrDefault(super.getAppProperty("KeepAlive"), 10, 900000);
		
		this.wapPortalUrl = this.getAppProperty("WAPPortalUrl");
		this.wapPortalText = this.getAppProperty("WAPPortalText");
		
		LangStrings.loadStrings();
		Locations.load();
		
		this.mainForm = new ItemForm(LangStrings.translate("Morange Mini"), Styles.formStyle);
		this.statusForm = new ItemForm("", Styles.formStyle);
		okCommand = new Command(LangStrings.translate("OK"), Command.CANCEL, 1);
		this.componentList = new ListScreen(LangStrings.translate("Morange Mini"), Choice.IMPLICIT);
		this.loginCommand = new Command(LangStrings.translate("Login"), Command.ITEM, 1);
		this.newUserCommand = new Command(LangStrings.translate("New User"), Command.ITEM, 1);
		this.registerLaterCommand = new Command(LangStrings.translate("Register Later"), Command.ITEM, 1);
		this.backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 1);
		this.saveCommand = new Command(LangStrings.translate("OK"), Command.OK, 1);
		this.exitCommand = new Command(LangStrings.translate("Exit"), Command.EXIT, 1);
		this.loginSettingsCommand = new Command(LangStrings.translate("Login Settings"), Command.ITEM, 2);
		
		componentNames[0] = LangStrings.translate("Chat");
		componentNames[1] = LangStrings.translate("Friends");
		componentNames[2] = LangStrings.translate("MoTalk");
		componentNames[3] = LangStrings.translate("Free Upgrade");
	}
	
	/**
	 * Picks action 2 (initialize) on the first start and action 1 (resumeDisplay) after a pause,
	 * because initialize sets initialized. The chosen work then runs on a new thread rather than
	 * inside startApp itself.
	 */
	public void startApp() {
		Styles.display = Display.getDisplay(this);
		if (this.initialized) {
			this.runAction = 1;
		} else {
			this.runAction = 2;
		}
		if (Runtime.getRuntime().totalMemory() >= 800000) {
			this.highMemory = true;
		}
		new Thread(this).start();
	}
	
	/**
	 * Sets initialized before anything else can fail, so any later startApp only resumes.
	 * connectionManager must exist before showLoginForm, because the later login steps and the
	 * settings screen all use it.
	 */
	private void initialize() {
		this.display = Display.getDisplay(this);

		this.mainForm.addCommand(exitCommand);
		this.mainForm.setCommandListener(this);
		
		this.initialized = true;

		LangStrings.loadStrings();
		
		this.connectionManager = new ServerConnection(this);
		this.showLoginForm();
	}

	/**
	 * Runs on the thread for action 3, started by the Displayable-level login command.
	 * readCredentialFields needs the fields that showCredentialForm creates. A name and a password
	 * that are both non-empty clear the form and start the login thread; otherwise a prompt is
	 * appended to the form.
	 */
	private void attemptLogin() {
		this.readCredentialFields();
		if (this.isBusy) {
			return;
		}
		if (userName.length() > 0 && password.length() > 0) {
			this.clearLoginForm();
			this.startLogin();
		} else {
			this.mainForm.addTextItem(LangStrings.translate("Please enter your userId and password") + '\n');
		}
	}
	
	/**
	 * Selected index 0 opens chat, 1 friends, 2 MoTalk and 3 the upgrade form. A Busy alert
	 * without a timeout is shown before loading. The chat screen is created only the first time,
	 * and later calls reuse it through getScreen(true). The friends and MoTalk controllers are
	 * fetched lazily from their getInstance methods.
	 */
	private void openComponent() {
		if (componentList.getSelectedIndex() == 0) {
			this.showAlert(LangStrings.translate("Busy"), LangStrings.translate("Loading components") + "..", -1, null, this.statusForm);
			if (this.chatLoader == null) {
				this.chatLoader = new AccountListScreen(display, componentList, connectionManager);
				this.chatLoader.getDisplayable();
			} else {
				this.chatLoader.getScreen(true);
			}
		} else if (componentList.getSelectedIndex() == 1) {
			this.showAlert(LangStrings.translate("Busy"), LangStrings.translate("Loading components") + "..", -1, null, this.componentList);
			if (this.friendsLoader == null) {
				this.friendsLoader = FriendsController.getInstance();
			}
			this.friendsLoader.showFriendsMenu();
		} else if (componentList.getSelectedIndex() == 2) {
			this.showAlert(LangStrings.translate("Busy"), LangStrings.translate("Loading components") + "..", -1, null, this.componentList);
			if (this.moTalkLoader == null) {
				this.moTalkLoader = CallController.getInstance();
			}
			this.moTalkLoader.showMainScreen();
		} else if (componentList.getSelectedIndex() == 3) {
			this.showFreeUpgrade();
		}
	}
	
	/**
	 * Handles commands on whole screens; item buttons go through handleCommand. Login, Login
	 * Settings and OK do their work on new threads with actions 3, 4 and 5. The first two commands
	 * are only added here to items, so on this path Exit, Login Settings, OK, Back and the upgrade
	 * form's Back are the ones that arrive.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == loginCommand) {
			this.runAction = 3;
			new Thread(this).start();
		} else if (command == newUserCommand) {
			registrationScreen = null;
			registrationScreen = new RegisterScreen(this);
			display.setCurrent(registrationScreen.getDisplayable());
		} else if (command == ListScreen.selectCommand) {
			this.openComponent();
		} else if (command == backCommand) {
			if (this.onStartScreen) {
				this.showCredentialForm();
			} else {
				this.onStartScreen = false;
				display.setCurrent(componentList);
			}
		} else if (command == exitCommand) {
			this.destroyApp(true);
			this.notifyDestroyed();
		} else if (command == loginSettingsCommand) {
			this.runAction = 4;
			new Thread(this).start();
		} else if (command == saveCommand) {
			this.runAction = 5;
			new Thread(this).start();
		} else if (command == upgradeBackCommand) {
			// Dropping the form and its Back command makes showFreeUpgrade build both again next
			// time, instead of appending a second copy of the text to the old form.
			this.upgradeForm.deleteAll();
			this.upgradeForm = null;
			this.upgradeBackCommand = null;
			this.buildComponentList();
		}
	}
		
	/**
	 * Runs on the action 4 thread. Record 3 checks the boxes: mode 1 checks Remember Me (index 0),
	 * 2 checks Automatically Log Me In (index 1), 3 checks both, and 0 checks neither. The popup
	 * uses index 0 for Internet and 1 for WAP, the same index order finishLoginSettings maps back
	 * to connection types.
	 */
	private void showLoginSettings() {
		byte connectionType = this.connectionManager.readConnectionChoiceIndex();
		
		this.settingsForm = new ItemForm(LangStrings.translate("Login Settings"), Styles.formStyle);
		
		loginOptions = new ChoiceGroup("", Choice.MULTIPLE, Styles.choiceStyle);
		loginOptions.append(LangStrings.translate("Remember Me"), null, Styles.checkStyle);
		loginOptions.append(LangStrings.translate("Automatically Log Me In"), null, Styles.checkStyle);
		
		switch (this.readLoginMode()) {
			case 1:
				loginOptions.setSelectedIndex(0, true);
				break;
			case 2:
				loginOptions.setSelectedIndex(1, true);
				break;
			case 3:
				loginOptions.setSelectedIndex(0, true);
				loginOptions.setSelectedIndex(1, true);
				break;
		}
		
		this.settingsForm.appendItem(loginOptions);	
		this.settingsForm.addTextItem("");
		
		connectionTypeChoice = new ChoiceGroup(LangStrings.translate("Connection Type"), Choice.POPUP, Styles.exclusiveStyle);
		connectionTypeChoice.append("Internet", null, Styles.optionStyle);
		connectionTypeChoice.append("WAP", null, Styles.optionStyle);
		connectionTypeChoice.setSelectedIndex(connectionType, true);
		
		this.settingsForm.appendItem(connectionTypeChoice);
		
		testAfterRestartChoice = new ChoiceGroup("", Choice.MULTIPLE, Styles.choiceStyle);
		testAfterRestartChoice.append(LangStrings.translate("Test After Restart"), null, Styles.checkStyle);
		
		this.settingsForm.appendItem(testAfterRestartChoice);
		
		this.settingsForm.addCommand(saveCommand);
		this.settingsForm.addCommand(backCommand);
		this.settingsForm.setCommandListener(this);
		display.setCurrent(settingsForm);
	}
	
	private void readCredentialFields() {
		userName = userNameField.getText();
		if (userName.length() > 0 && userName.indexOf('@') < 0) {
			userName += "@chat.example";
		}
		
		password = passwordField.getText();
	}
	
	/**
	 * Reads records 1 and 2 into userName and password, and strips the domain suffix from the name
	 * for display. On any exception, such as a missing store or record, it prints a prompt; fields
	 * assigned before the failing read keep their new values. The finally block closes the store
	 * whenever it was opened.
	 */
	private void loadSavedCredentials() {
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("UserInfo", false);
				byte[] record = store.getRecord(1);
				userName = new String(record);
				userName = StringUtil.stripSuffix(userName, "@chat.example");
				record = store.getRecord(2);
				password = new String(record);
				record = store.getRecord(3);
				new String(record);
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
			System.out.println("Please input username and password");
		}
	}
	
	/**
	 * Returns early only when both values are empty. Deleting the store first means the new store
	 * hands out record IDs 1, 2 and 3 in order. The mode record is "3" when both options are set
	 * and "1" for Remember Me only; otherwise no third record is written. A failure in the delete
	 * is printed, and any failure while writing is ignored.
	 */
	private void saveCredentials() {
		if (userName.length() <= 0 && password.length() <= 0) {
			return;
		}
		try {
			RecordStore.deleteRecordStore("UserInfo");
		} catch (Exception deleteError) {
			System.out.println("Error storeUserNameAndPassWord in delete" + deleteError);
		}
		
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("UserInfo", true);
				byte[] record = userName.getBytes();
				store.addRecord(record, 0, record.length);
				record = password.getBytes();
				store.addRecord(record, 0, record.length);

				if (autoLogin && rememberMe) {
					record = "3".getBytes();
					store.addRecord(record, 0, record.length);
				} else if (rememberMe) {
					record = "1".getBytes();
					store.addRecord(record, 0, record.length);
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Opens the store with create set to true, so a missing store is created empty. If record 3 is
	 * absent, its getRecord throws and the result stays 0. Any content other than "1", "2" or "3"
	 * also gives 0.
	 */
	private int readLoginMode() {
		int mode = 0;
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("UserInfo", true);
				byte[] record = store.getRecord(3);
				String value = new String(record);
				if (value.compareTo("1") == 0) {
					mode = 1;
				} else if (value.compareTo("2") == 0) {
					mode = 2;
				} else if (value.compareTo("3") == 0) {
					mode = 3;
				} else {
					mode = 0;
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
		return mode;
	}
	
	/**
	 * The loop adds empty records until record 3 exists. In a new, empty store the next IDs are 1,
	 * 2 and 3, so three blanks are added and the loop stops at 4. Record 3 is then overwritten
	 * with "2". It returns true on success and false if any store call throws.
	 */
	private boolean appendModeRecord() {
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("UserInfo", true);
				// the mode is record 3, after the user name and password records
				while (store.getNextRecordID() <= 3) {
					store.addRecord(null, 0, 0);
				}
				byte[] record = "2".getBytes();
				store.setRecord(3, record, 0, record.length);
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Opens the store without create, so a missing store or a missing record 3 throws; that
	 * exception is ignored and nothing is written.
	 */
	private void resetLoginMode() {
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("UserInfo", false);
				byte[] record = "0".getBytes();
				store.setRecord(3, record, 0, record.length);
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds mainForm as the start screen with a blank line, the logo and Login and New User
	 * buttons. The buttons send their default commands to handleCommand through setListener, not
	 * to commandAction.
	 */
	public void showLoginForm() {
		if (debug) {
			this.mainForm.addTextItem("Someone invoked loadLoginForm");
		}
		this.mainForm.deleteAll();
		this.mainForm.addTextItem("");
		
		ImageButton logo = null;
		try {
			logo = new ImageButton("", Image.createImage("/logo.png"), 563, "ML");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.mainForm.appendItem(logo);
	
		Item loginItem = new WrappedTextItem("", LangStrings.translate("Login"), 2, Styles.buttonStyle);
		loginItem.setDefaultCommand(loginCommand);
		loginItem.setListener(this);
		this.mainForm.appendItem(loginItem);
	
		Item newUserItem = new WrappedTextItem("", LangStrings.translate("New User"), 2, Styles.buttonStyle);
		newUserItem.setDefaultCommand(newUserCommand);
		newUserItem.setListener(this);
		this.mainForm.appendItem(newUserItem);
		
		display.setCurrent(mainForm);
	}
	
	
	/**
	 * Empties mainForm and drops the field references, so the credential form is rebuilt from
	 * scratch next time. It then sets lineWidthChars to the screen width divided by the width of
	 * 'M': 240 px / 10 px gives 24. The zero check avoids dividing by zero, and the current
	 * displayable must not be null.
	 */
	private void clearLoginForm() {
		this.mainForm.deleteAll();
		passwordField = null;
		userNameField = null;
		loginOptions = null;
		this.mainForm.removeCommand(loginCommand);
		this.mainForm.removeCommand(newUserCommand);
		this.mainForm.removeCommand(registerLaterCommand);

		int width = this.display.getCurrent().getWidth();
		int charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('M');
		if (charWidth != 0) {
			lineWidthChars = width / charWidth;
		}
	}
	
	/**
	 * True only when StringUtil.isEmpty reports the text non-empty and its first character is '!'.
	 */
	public static boolean startsWithBang(String text) {
		return !StringUtil.isEmpty(text) && text.startsWith("!");
	}
	
	/**
	 * Runs the registration exchange on its own thread, passing the screen so RegisterThread can
	 * work with it.
	 */
	public void startRegistration(String email, String password, String mobile, RegisterScreen screen) {
		new Thread(new RegisterThread(instance, email, password, mobile, screen)).start();
	}
	
	/**
	 * The default action of run(), started by startLogin. A connectionType of 0 triggers a
	 * blocking network test first, which ends with an 800 ms sleep. A status alert without a
	 * timeout is then shown over statusForm before the credentials are handed to the connection.
	 */
	private void doLogin() {
		this.display.setCurrent(mainForm);
		// no connection type known yet
		if (this.connectionManager.connectionType == 0) {
			if (debug) {
				this.mainForm.addTextItem("testing conn");
			}
			this.testNetworkConnections();
		}
		if (debug) {
			this.mainForm.addTextItem("in default op");
		}
		this.showAlert(LangStrings.translate("Status"), LangStrings.translate("Logging in") + "..", 0, null, this.statusForm);
		this.connectCommunicator(userName, password);
	}
	
	/**
	 * Action codes: 1 resume, 2 first-time initialization, 3 login command, 4 open settings, 5
	 * save settings, 6 login item. Any other value, including the 0 set by startLogin, performs
	 * the login itself.
	 */
	public void run() {
		switch (this.runAction) {
			case 1:
				resumeDisplay();
				break;
			case 2:
				initialize();
				break;
			case 3:
				attemptLogin();
				break;
			case 4:
				showLoginSettings();
				break;
			case 5:
				saveLoginSettings();
				break;
			case 6:
				processLoginAction();
				break;
			default:
				doLogin();
		}
	}

	/**
	 * Capability bits 1, 2 and 4 are checked in turn, each adding a label followed by ", ". With
	 * bits 2 and 4 the text is "Internet, WAP, ", and cutting at the last comma shows "Internet,
	 * WAP". Text without any comma is replaced by "None". Internet (bit 2) is preferred as type 2;
	 * WAP (bit 4) becomes type 1, the same number finishLoginSettings stores for WAP.
	 */
	public void testNetworkConnections() {
		this.showAlert(LangStrings.translate("Diagnostics"), LangStrings.translate("Testing Network Connections") + "..", 0, null, this.statusForm);
		this.connectionManager.testConnections();
	
		String supportedConnections = "";
		String availableConnections = "";
		int position = 0;

		if (this.connectionManager.connectionType == 0) {
			supportedConnections = LangStrings.translate("Cannot detect network");
		}
		if (this.connectionManager.supports(1)) {
			supportedConnections += LangStrings.translate("Secure connection, ");
		}
		if (this.connectionManager.supports(2)) {
			supportedConnections += LangStrings.translate("Internet, ");
		}
		if (this.connectionManager.supports(4)) {
			supportedConnections += LangStrings.translate("WAP, ");
		}
		position = supportedConnections.lastIndexOf(',');
		if (position != -1) {
			availableConnections = supportedConnections.substring(0, position);
		} else {
			availableConnections = "None";
		}
		if (this.connectionManager.supports(2)) {
			this.connectionManager.setConnectionType((byte) 2, false);
		} else if (this.connectionManager.supports(4)) {
			this.connectionManager.setConnectionType((byte) 1, false);
		}	
		this.showAlert(LangStrings.translate("Supported connections"), availableConnections, 0, null, this.mainForm);
		try {
			Thread.currentThread();
			Thread.sleep(800);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Credentials are given to the connection before start() is called.
	 */
	public void connectCommunicator(String userName, String password) {
		this.connectionManager.setCredentials(userName, password);
		this.connectionManager.start();
		if (debug) {
			this.mainForm.addTextItem("login: communicator start");
		}
	}
	
	/**
	 * Action 0 falls through to the default branch of run(), so the thread runs doLogin.
	 */
	public void startLogin() {
		this.runAction = 0;
		new Thread(this).start();
	}
	
	/**
	 * Clears the current screen and marks the MIDlet paused before notifying the platform; the
	 * next startApp takes the resume path.
	 */
	public void pauseApp() {
		display.setCurrent(null);
		this.paused = true;
		this.notifyPaused();
	}
	
	/**
	 * connectionManager is still null if the MIDlet is destroyed before initialize has run, hence
	 * the check.
	 */
	public void destroyApp(boolean unconditional) {
		if (this.connectionManager != null) {
			this.connectionManager.stopAll();
		}
		this.chatLoader = null;
	}
	
	/**
	 * Only the first call, while componentsPending is true, shows the loading alert, waits 400 ms
	 * and builds the list; later calls do nothing.
	 */
	public void loadComponentsOnce() {
		if (debug) {
			return;
		}
		if (componentsPending) {
			this.showAlert(LangStrings.translate("Status"), LangStrings.translate("Loading components") + "..", 0, null, this.componentList);
			try {
				Thread.currentThread();
				Thread.sleep(400);
			} catch (Exception excp) {
				System.out.println("Error in sleep");
			}
			buildComponentList();
			componentsPending = false;
		}
	}
	
	/**
	 * Clearing onStartScreen sends later Back and saved settings to this list. Entries are rebuilt
	 * in componentNames order, so list indexes match openComponent. If an image fails to load, the
	 * entries after it are skipped, but the commands and listener are still set.
	 */
	public void buildComponentList() {
		this.onStartScreen = false;
		componentList.deleteAll();
		
		try {
			componentList.addElement(componentNames[0], Image.createImage("/comp1.png"), Styles.componentStyle);
			componentList.addElement(componentNames[1], Image.createImage("/comp2.png"), Styles.componentStyle);
			componentList.addElement(componentNames[2], Image.createImage("/comp3.png"), Styles.componentStyle);
			if (this.highMemory) {
				componentList.addElement(componentNames[3], Image.createImage("/comp4.png"), Styles.componentStyle);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.componentList.addCommand(exitCommand);
		this.componentList.addCommand(loginSettingsCommand);
		this.componentList.setCommandListener(this);
		display.setCurrent(componentList);
	}
	
	/**
	 * Sets the current displayable to itself again to bring it back after a pause.
	 */
	public void resumeDisplay() {
		this.paused = false;
		display.setCurrent(display.getCurrent());
	}
	
	/**
	 * Starts the connection with a fixed test account, without reading or saving any fields.
	 */
	public void testLogin() {
		this.connectCommunicator("tester@chat.example", "PASSWORD_PLACEHOLDER");
	}
	
	/**
	 * Falls back to defaultValue when StringUtil.isEmpty reports the property empty.
	 */
	public String getAppPropertyOrDefault(String key, String defaultValue) {
		String propValue = this.getAppProperty(key);
		return StringUtil.isEmpty(propValue) ? defaultValue : propValue;
	}

	/**
	 * Handles presses on item buttons, which setListener routes here. The Login item runs action
	 * 6, which decides between submitting the form and restoring a saved login. If platformRequest
	 * throws ConnectionNotFoundException, the user gets an alert instead.
	 */
	public void handleCommand(Command command, Item item) {
		if (command == loginCommand) {
			this.runAction = 6;
			new Thread(this).start();
		} else if (command == newUserCommand) {
			this.showRegistration();
		} else if (command == exitCommand) {
			this.destroyApp(false); 
			this.notifyDestroyed();
		} else if (command == upgradeCommand) {
			try {
				MORANGE.instance.platformRequest("http://download4.getjar.com/downloads/wap/pub/7801/en.jad");
			} catch (ConnectionNotFoundException e) {
				this.showAlert("Upgrade", "Please visit http://wap.portal.example to upgrade", 0, null, this.mainForm);
			}
		}
	}
	
	/**
	 * A shown credential form is submitted. Otherwise mode 3 restores the saved credentials, adds
	 * the domain suffix again and logs in at once. Mode 1 pre-fills the form with the saved
	 * values, and any other mode shows an empty form.
	 */
	private void processLoginAction() {
		if (this.loginRequested) {
			if (debug) {
				this.mainForm.addTextItem("enter process login Button");
			}
			this.handleLoginRequest();
		} else if (this.readLoginMode() == 3) {
			this.loadSavedCredentials();
			if (userName.indexOf('@') < 0) {
				userName += "@chat.example";
			}
			display.setCurrent(this.mainForm);
			this.startLogin();
		} else if (this.readLoginMode() == 1) {
			this.loadSavedCredentials();
			this.showCredentialForm();
		} else {
			this.showCredentialForm();
		}
	}
	
	/**
	 * Sets loginRequested, so the next Login press submits these fields. The fields start from the
	 * current userName and password, which loadSavedCredentials may have filled. Removing
	 * loginSettingsCommand before adding it keeps it from appearing twice. If the logo fails to
	 * load, an error alert is shown and the form stays without items.
	 */
	public void showCredentialForm() {
		this.loginRequested = true;
		
		ImageButton logo = null;
		try {
			logo = new ImageButton("", Image.createImage("/logo.png"), 563, "ML");
		} catch (IOException e) {
			this.showAlert("Error", "Please try again.", 0, null, mainForm);
		}
		this.mainForm.deleteAll();
		// 65536: password input constraint
		this.userNameField = new TextField(LangStrings.translate("Username"), userName, 100, 0, Styles.fieldStyle);
		passwordField = new TextField(LangStrings.translate("Password"), password, 100, 65536, Styles.fieldStyle);
		Item loginItem = new WrappedTextItem("", LangStrings.translate("Login"), 2, Styles.buttonStyle);
		loginItem.setDefaultCommand(loginCommand);
		this.mainForm.removeCommand(loginSettingsCommand);
		this.mainForm.addCommand(loginSettingsCommand);
		loginItem.setListener(this);
		
		if (logo == null || userNameField == null || passwordField == null || loginItem == null) {
			this.showAlert("Error", "Please try again.", 0, null, mainForm);
		} else {
			this.mainForm.appendItem(logo);
			this.mainForm.appendItem(this.userNameField);
			this.mainForm.appendItem(passwordField);
			this.mainForm.appendItem(loginItem);
		}
		
		this.mainForm.setCommandListener(this);
		if (!StringUtil.isEmpty(this.password) && !StringUtil.isEmpty(this.userName)) {
			loginItem.showOn(display);
		}
		
		display.setCurrent(mainForm);
	}
	
	/**
	 * A fresh RegisterScreen is built on every call instead of reusing the old one.
	 */
	public void showRegistration() {
		this.registrationScreen = null;
		this.registrationScreen = new RegisterScreen(this);
		this.display.setCurrent(registrationScreen.getDisplayable());
	}
	
	/**
	 * Like showRegistration, but fills the new screen with the given values.
	 */
	public void showRegistrationWithFields(String userName, String password, String mobile) {
		this.registrationScreen = null;
		this.registrationScreen = new RegisterScreen(this, userName, password, mobile);
		this.display.setCurrent(registrationScreen.getDisplayable());
	}
	
	/**
	 * Unlike attemptLogin, this keeps the form on screen and appends the prompt without a newline.
	 */
	private void handleLoginRequest() {
		if (this.isBusy) {
			this.readCredentialFields();
			return;
		}
		this.readCredentialFields();
	
		if (debug) {
			this.mainForm.addTextItem("fetched form data");
		}
	
		if (userName.length() > 0 && password.length() > 0) {
			this.startLogin();
		} else {
			this.mainForm.addTextItem(LangStrings.translate("Please enter your userId and password"));
		}
	}
	
	/**
	 * Creates the chat screen and fetches the friends controller ahead of time; openComponent then
	 * reuses them and does not create them again.
	 */
	public void createLoaders() {	
		this.chatLoader = new AccountListScreen(display, componentList, this.connectionManager);
		this.friendsLoader = FriendsController.getInstance();
	}
	
	/**
	 * When the alert returns to statusForm, that form is refilled with the same title and message,
	 * so it shows the message after the alert closes. A null type becomes INFO. The static
	 * alertForm is created once and reused. A timeout of 0 or less keeps the alert up until OK is
	 * pressed, as in doLogin; a positive timeout is passed on to setTimeout.
	 */
	public void showAlert(String title, String message, int timeOut, AlertType type, Displayable current) {
		if (debug) {
			return;
		}
		if (current == statusForm) {
			this.statusForm.deleteAll();
			this.statusForm.setTitle(title);
			this.statusForm.addTextItem(message, Styles.alertTextStyle);
		}
		if (type == null) {
			type = AlertType.INFO;
		}
		if (alertForm == null) {
			alertForm = new AlertScreen("", Styles.alertStyle);
		}
		alertForm.setTitle(title);
		alertForm.setMessage(message);
		alertForm.setImage(null);
		alertForm.setAlertType(type);
		if (timeOut <= 0) {
			alertForm.setTimeout(Alert.FOREVER);
			alertForm.addCommand(okCommand);
		} else {
			alertForm.setTimeout(timeOut);
		}
		AlertScreen.show(instance.display, alertForm, current);
	}
	
	/**
	 * Applies each settings group that was built, then discards it. Checking both boxes first
	 * writes mode "2" through appendModeRecord; saveCredentials then recreates the store with mode
	 * "3". Auto login alone leaves "2", and neither box resets the mode to "0". Connection index 0
	 * (Internet) is stored as type 2 and any other index as type 1, both in connectionManager and
	 * in ConfigStore.
	 */
	private void finishLoginSettings() {
		if (loginOptions != null) {
			boolean[] selectedOptions = new boolean[loginOptions.size()];
			loginOptions.getSelectedFlags(selectedOptions);
			this.autoLogin = false;
			this.rememberMe = false;
			
			if (selectedOptions[1]) {
				this.autoLogin = true;
				this.appendModeRecord();
			}
			if (selectedOptions[0]) {
				this.rememberMe = true;
				this.saveCredentials();
			}
			
			if (!this.autoLogin && !this.rememberMe) {
				this.resetLoginMode();
			}
			
			loginOptions.deleteAll();
			loginOptions = null;
		}
		if (connectionTypeChoice != null) {
			int value = connectionTypeChoice.getSelectedIndex();
			int type = 0;
			if (value == 0) {
				type = 2;
			} else {
				type = 1;
			}
			this.connectionManager.connectionType = (byte) type;
			ConfigStore.putValue("CONNECTION_TYPE", String.valueOf(type));
			connectionTypeChoice.deleteAll();
			connectionTypeChoice = null;
		}
		if (testAfterRestartChoice != null) {
			boolean[] selectedOptions = new boolean[1];
			testAfterRestartChoice.getSelectedFlags(selectedOptions);
			
			if (selectedOptions[0]) {
				this.connectionManager.runTestOnStart();
			}
			
			testAfterRestartChoice.deleteAll();
			testAfterRestartChoice = null;
		}
		this.settingsForm.deleteAll();
		this.settingsForm = null;
	}
	
	/**
	 * Runs on the action 5 thread and returns to the screen the user came from, chosen by
	 * onStartScreen.
	 */
	private void saveLoginSettings() {
		this.finishLoginSettings();
		if (this.onStartScreen) {
			this.showCredentialForm();
		} else {
			display.setCurrent(this.componentList);
		}
	}
	
	/**
	 * Reuses an existing form and commands if present; the Back command in commandAction discards
	 * them, so each visit starts from an empty form. The Get it now button sends upgradeCommand to
	 * handleCommand.
	 */
	private void showFreeUpgrade() {
		if (upgradeForm == null) {
			upgradeForm = new ItemForm("Free Upgrade", Styles.formStyle);
		}
		String freeUpgradeTextStr = "You can free upgrade to Full Edition 3.3.2 now for more power: Push Mail, Podcast, RSS, Remote Computer access etc., It is about 400KB and may take 2 minutes to download , please be patient, good stuff worth waiting... ";
		WrappedTextItem freeUpgradeText = new WrappedTextItem("", freeUpgradeTextStr);
		upgradeForm.addItem(freeUpgradeText, Styles.textStyle);
		
		if (upgradeCommand == null) {
			upgradeCommand = new Command("Upgrade", Command.OK, 1);
		}
		
		Item getNowItem = new WrappedTextItem("", "Get it now", 2, Styles.upgradeButtonStyle);
		getNowItem.setDefaultCommand(upgradeCommand);
		getNowItem.setListener(this);
		upgradeForm.appendItem(getNowItem);
		
		if (upgradeBackCommand == null) {
			upgradeBackCommand = new Command("Back", Command.BACK, 2);
		}
		upgradeForm.addCommand(upgradeBackCommand);
		upgradeForm.setCommandListener(this);
		display.setCurrent(upgradeForm);
	}
	
}
