/*
 * A registration form with username, password and phone fields, plus a button item whose default
 * command is registerCommand. handleCommand checks the input through collectInput. It then either
 * shows an error line, or clears the form, removes both commands and calls main.startRegistration
 * with this screen. commandAction returns to the login form on back only while nothing is being
 * submitted.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class RegisterScreen implements CommandListener, CommandHandler {

	public ItemForm registerForm;
	private TextField usernameField;
	private TextField passwordField;
	private TextField phoneField;
	public MORANGE main;
	public Command registerCommand = new Command(LangStrings.translate("Register"), Command.OK, 1);
	public Command backCommand;
	public boolean submitting = false;

	public RegisterScreen(MORANGE main) {
		this.main = main;
		registerForm = new ItemForm(LangStrings.translate("Register"), Styles.formStyle);

		usernameField = new TextField(LangStrings.translate("Username"), "", 200, 0, Styles.fieldStyle);
		registerForm.appendItem(usernameField);

		passwordField = new TextField(LangStrings.translate("Password"), "", 200, 65536, Styles.fieldStyle);
		registerForm.appendItem(passwordField);
		phoneField = new TextField(LangStrings.translate("(+)"), "", 200, 2, Styles.phoneStyle);
		registerForm.addTextItem("Phone no.", Styles.labelStyle);
		registerForm.addItem(phoneField, Styles.phoneStyle);
		registerForm.addTextItem("");


		Item item = new WrappedTextItem("", LangStrings.translate("Register"), 2, Styles.buttonStyle);
		item.setDefaultCommand(registerCommand);
		item.setListener(this);
		registerForm.appendItem(item);
		backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 1);
		registerForm.addCommand(backCommand);
		registerForm.setCommandListener(this);
	}

	public RegisterScreen(MORANGE main, String username, String password, String phone) {
		this(main);

		usernameField.setText(username);
		passwordField.setText(password);
		// phone must be non-empty, since its first character is dropped.
		phoneField.setText(phone.substring(1)); // without the plus that collectInput added
	}

	public Displayable getDisplayable() {
		return registerForm;
	}

	public void commandAction(Command cmd, Displayable displayable) {
		if (cmd == backCommand && submitting == false) {
			main.showLoginForm();
		}
	}

	private String[] collectInput() {
		String[] params = new String[3];

		params[0] = usernameField.getText();
		if (params[0].length() == 0) {
			return null;
		}

		// A username without '@' gets a fixed domain suffix appended.
		if (params[0].indexOf('@') < 0) {
			params[0] += "@users.example";
		}
		params[1] = passwordField.getText();
		if (params[1].length() == 0) {
			return null;
		}

		params[2] = phoneField.getText();
		// The phone number needs more than ten characters: 10 fails and 11 passes.
		if (params[2].length() <= 10) {
			return null;
		}

		params[2] = "+" + params[2];
		return params;
	}

	public void handleCommand(Command cmd, Item selectedItem) {
		if (cmd == registerCommand) {
			String[] params = collectInput();

			if (params == null) {
				// Any item past index 5 is the error line from an earlier failed attempt. It is
				// removed before a new one is added, so errors do not stack.
				if (registerForm.getItemCount() > 6) {
					registerForm.deleteItem(6);
				}
				registerForm.addTextItem(
						LangStrings.translate("Please enter valid entries for all fields\n"),
						Styles.errorStyle);
			} else {
				((TextField) registerForm.getItem(0)).setConstraints(131072);
				((TextField) registerForm.getItem(1)).setConstraints(131072);
				((TextField) registerForm.getItem(3)).setConstraints(131072);
				// The field constraints are set just before this, while the fields are still at
				// indices 0, 1 and 3.
				registerForm.deleteAll();
				registerForm.addTextItem(LangStrings.translate("Registering.."), Styles.progressStyle);
				registerForm.removeCommand(backCommand);
				// submitting stops commandAction from returning to login while registration runs.
				submitting = true;
				registerForm.removeCommand(registerCommand);
				main.startRegistration(params[0], params[1], params[2], this);
			}

		}

	}
}
