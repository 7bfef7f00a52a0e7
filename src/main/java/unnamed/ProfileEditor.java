/*
 * Builds and handles the own-profile edit screen. buildForm fills text fields and two popup choice
 * groups from the own Profile held by FriendsScreen and shows the form with FriendsController as
 * listener; saveProfile writes the values back into that same Profile object and sends it through
 * Messenger as type 11; releaseForm drops the form and fields. saveProfile needs buildForm to have
 * created the fields and the own profile to still exist, as it uses both without checks.
 * getInstance creates the single editor lazily.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * "My Profile": a form for the own profile's fields that Message type 11 sends; Save sends them.
 */
public class ProfileEditor {
    private static ProfileEditor instance;
    public ItemForm form;
    public Command backCommand;
    public Command saveCommand;

    private TextField nickField;
    private TextField emailField;
    private TextField mobileField;
    private TextField nameField;
    private TextField websiteField;
    private ChoiceGroup genderGroup;
    private TextField birthdayField;
    private ChoiceGroup locationGroup;
    private TextField weightField;
    private TextField heightField;
    private TextField introField;

    private ProfileEditor() {
        instance = this;
        backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 2);
        saveCommand = new Command(LangStrings.translate("Save"), Command.OK, 1);
    }

    public static ProfileEditor getInstance() {
        if (instance == null) {
            new ProfileEditor();
        }
        return instance;
    }

    /**
     * Every label goes through LangStrings.translate, and every field uses the shared text field
     * style.
     */
    private static TextField field(String label, String text, int maxSize, int constraints) {
        return new TextField(LangStrings.translate(label), text, maxSize, constraints, Styles.textField);
    }

    /**
     * Builds the form from the own profile and shows it. Without the own profile from the server
     * there is nothing to edit.
     */
    public void buildForm() {
        Profile me = FriendsScreen.getInstance().getOwnProfile();
        if (me == null) {
            MORANGE.instance.showAlert(LangStrings.translate("My Profile"), LangStrings.translate("Loading"), 1000, null,
                    MORANGE.instance.display.getCurrent());
            return;
        }
        form = new ItemForm(LangStrings.translate("My Profile"), Styles.form);

        // Constraints are the MIDP values: 0 any, 1 e-mail, 2 numeric, 3 phone number, 4 URL.
        nickField = field("Nick", me.getString((byte) 2), 50, 0);
        emailField = field("Email", me.getString((byte) 1), 100, 1);
        mobileField = field("Mobile", me.getString((byte) 3), 20, 3);
        nameField = field("Name", me.getString((byte) 4), 100, 0);
        websiteField = field("Personal Website", me.getString((byte) 5), 100, 4);

        genderGroup = new ChoiceGroup(LangStrings.translate("Gender"), 4, Styles.popupGroup);
        for (int i = 0; i < Profile.genderNames.length; i++) {
            genderGroup.append(Profile.genderNames[i], null, Styles.popupEntry);
        }
        byte gender = me.getByte((byte) 2);
        // Byte slot 2 holds the gender index; 0, negatives and values past the name table all
        // select entry 0.
        genderGroup.setSelectedIndex((gender > 0 && gender < Profile.genderNames.length) ? gender : 0, true);

        long birthday = me.getLong((byte) 0);
        // 0 means no birthday and gives an empty field; otherwise the first 10 characters of the
        // formatted date-time are shown, within the field's 10-character limit.
        birthdayField = field("Birthday (yyyy-mm-dd)", birthday == 0L ? "" : DateUtil.formatDateTime(birthday).substring(0, 10), 10, 0);

        locationGroup = new ChoiceGroup(LangStrings.translate("Location"), 4, Styles.popupGroup);
        String[] names = Locations.getNames();
        int location = 0;
        // Entry i of names pairs with Locations.codeOf(i); entry 0 is skipped in matching, so a
        // profile code that matches nothing leaves "Any" selected.
        for (int i = 0; i < names.length; i++) {
            locationGroup.append(names[i], null, Styles.popupEntry);
            if (i > 0 && Locations.codeOf(i).equals(me.getString((byte) 6))) {
                location = i;
            }
        }
        locationGroup.setSelectedIndex(location, true);

        // Weight and height are single bytes read unsigned, spanning 0 to 255; 0 shows as an empty
        // field.
        int weight = StreamUtil.unsignedByte(me.getByte((byte) 3));
        int height = StreamUtil.unsignedByte(me.getByte((byte) 4));
        weightField = field("Weight (kg)", weight > 0 ? String.valueOf(weight) : "", 3, 2);
        heightField = field("Height (cm)", height > 0 ? String.valueOf(height) : "", 3, 2);
        introField = field("Self Intro", me.getString((byte) 7), 500, 0);

        form.appendItem(nickField);
        form.appendItem(nameField);
        form.appendItem(emailField);
        form.appendItem(mobileField);
        form.appendItem(websiteField);
        form.appendItem(genderGroup);
        form.appendItem(birthdayField);
        form.appendItem(locationGroup);
        form.appendItem(weightField);
        form.appendItem(heightField);
        form.appendItem(introField);

        form.addCommand(saveCommand);
        form.addCommand(backCommand);
        // Save and Back go to FriendsController, and currentScreen points it at this editor.
        form.setCommandListener(FriendsController.getInstance());
        FriendsController.currentScreen = this;
        MORANGE.instance.display.setCurrent(form);
    }

    /**
     * Copies the form into the own profile and sends it as Message type 11.
     */
    public void saveProfile() {
        Profile me = FriendsScreen.getInstance().getOwnProfile();
        // Text fields are copied as typed into the same string slots buildForm read them from.
        me.setString((byte) 2, nickField.getText());
        me.setString((byte) 1, emailField.getText());
        me.setString((byte) 3, mobileField.getText());
        me.setString((byte) 4, nameField.getText());
        me.setString((byte) 5, websiteField.getText());
        int gender = genderGroup.getSelectedIndex();
        // A negative index (nothing selected) leaves the old gender.
        if (gender >= 0) {
            me.setByte((byte) 2, (byte) gender);
        }
        String birthday = birthdayField.getText().trim();
        if (birthday.length() == 0) {
            me.setLong((byte) 0, 0L);
        } else if (birthday.length() == 10) {
            try {
                me.setLong((byte) 0, DateUtil.parseDateTime(birthday + " 00:00:00"));
            } catch (NumberFormatException e) {
                // not a date: the old birthday stays
            }
        }
        int location = locationGroup.getSelectedIndex();
        if (location >= 0) {
            // Index 0 ("Any") stores an empty code.
            me.setString((byte) 6, Locations.codeOf(location));
        }
        // Empty or unparsable text becomes 0; the cast keeps the low 8 bits, so 300 would be
        // stored as 44.
        me.setByte((byte) 3, (byte) StringUtil.parseIntOrDefault(weightField.getText(), 10, 0));
        me.setByte((byte) 4, (byte) StringUtil.parseIntOrDefault(heightField.getText(), 10, 0));
        me.setString((byte) 7, introField.getText());

        Vector args = new Vector();
        args.addElement(me);
        // The whole Profile goes as the single argument, with no request id.
        Messenger.getInstance().sendRequest((byte) 11, args, null, 0);
    }

    /**
     * Clears and drops the form and its fields; runs after every command of the form.
     */
    public void releaseForm() {
        // form is null when buildForm stopped for a missing profile or the form was already
        // released, so there is nothing to clear then.
        if (form != null) {
            form.deleteAll();
            form = null;
        }
        nickField = emailField = mobileField = nameField = websiteField = null;
        birthdayField = weightField = heightField = introField = null;
        genderGroup = locationGroup = null;
    }
}
