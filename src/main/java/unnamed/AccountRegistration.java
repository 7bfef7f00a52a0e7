/*
 * Builds and runs the add-account form. getInstance keeps one shared instance, and showForm builds
 * a fresh form on each call, hands its commands to the owner and marks this as the owner's current
 * view. submit packs the chosen protocol, the user name and the password into a Chat wrapped in a
 * BuddyContact. It sends that as request type 2 through LoginHandler, then returnToMenu drops the
 * form and goes back. showForm must run before submit, because submit reads the fields that
 * showForm creates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * The "Add IM Account" form reached from the account list. Its commands are routed by
 * AccountListScreen while this is the current view.
 */
public class AccountRegistration {

    public static AccountRegistration instance;

    public Command backCommand;
    public Command okCommand;

    private Display display;
    private AccountListScreen owner;
    private ItemForm form;
    private ChoiceGroup protocolChoice;
    private TextField userNameField;
    private TextField passwordField;

    private AccountRegistration(Display display, AccountListScreen owner) {
        this.display = display;
        this.owner = owner;
        backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 2);
        okCommand = new Command(LangStrings.translate("OK"), Command.OK, 1);
    }

    /**
     * Only the first call's display and owner are kept; later calls return the existing instance
     * and ignore their arguments.
     */
    public static AccountRegistration getInstance(Display display, AccountListScreen owner) {
        if (instance == null) {
            instance = new AccountRegistration(display, owner);
        }
        return instance;
    }

    public void showForm() {
        form = new ItemForm(LangStrings.translate("Add IM Account"), Styles.formStyle);
        protocolChoice = new ChoiceGroup(LangStrings.translate("ACCOUNT_TYPE"), Choice.POPUP, Styles.exclusiveStyle);
        // Choice index i shows protocolNames[i], and submit maps the selected index into
        // protocolTypes, so the two arrays must line up entry for entry.
        for (int i = 0; i < BuddyContact.protocolNames.length; i++) {
            protocolChoice.append(BuddyContact.protocolNames[i], null, Styles.optionStyle);
        }
        userNameField = new TextField(LangStrings.translate("Username"), "", 100, 0, Styles.fieldStyle);
        passwordField = new TextField(LangStrings.translate("Password"), "", 100, 65536, Styles.fieldStyle);
        form.appendItem(protocolChoice);
        form.appendItem(userNameField);
        form.appendItem(passwordField);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(owner);
        owner.currentView = this;
        display.setCurrent(form);
    }

    /**
     * After this the fields are null, so showForm has to run again before the next submit.
     */
    public void returnToMenu() {
        form = null;
        protocolChoice = null;
        userNameField = null;
        passwordField = null;
        owner.goBack();
    }

    /**
     * Sends the new account (protocol, id, password) as MessageRecord type 2; the server answers
     * with type 10 and a fresh account list.
     */
    public void submit() {
        String userName = userNameField.getText();
        // An empty or null user name sends nothing and leaves the form on screen.
        if (userName == null || userName.length() == 0) {
            return;
        }
        Chat chat = new Chat();
        chat.setByte((byte) 0, BuddyContact.protocolTypes[protocolChoice.getSelectedIndex()]);
        chat.setString((byte) 0, userName);
        chat.setString((byte) 1, passwordField.getText());
        BuddyContact account = new BuddyContact(chat);
        Vector request = new Vector();
        request.addElement(account);
        LoginHandler.getInstance(null).sendRequest((byte) 2, request, StreamUtil.nextId(), 1, account);
        returnToMenu();
    }
}
