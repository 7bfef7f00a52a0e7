/*
 * Shows one contact's profile as a list of rows and records which action each row stands for.
 * forContact sets the contact on a single shared instance. show builds or reuses the ListScreen,
 * adds a row for each field that is present, and stores a command id for each row in commandIds at
 * the same index. It then gives the form to the display, with FriendsController as the command
 * listener. release drops the form and the contact, and callMobile passes the contact's mobile
 * number to CallController.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class ProfileMenu {
    public ListScreen form;
    public static ProfileMenu instance;
    public Profile contact;
    /**
     * Runs parallel to the form's rows: entry n is the action id of row n, e.g. 3 for Chat and 8
     * for Mobile, and -1 where it was reset.
     */
    public byte[] commandIds;
    public ItemForm listener;
    public Command backCommand;
    public Command okCommand;
    public Command callCommand;
    private Display display;

    private ProfileMenu() {
        form = null;
        contact = null;

        instance = this;
        display = MORANGE.instance.display;
        // Type 2 is the MIDP BACK command type, here with priority 3.
        backCommand = new Command(LangStrings.translate("Back"), 2, 3);
    }

    /**
     * Reuses the single instance and only swaps its contact; commandIds is sized stringCount()+2
     * from the first non-null profile and is not resized afterwards.
     */
    public static ProfileMenu forContact(Profile profile)
    {
        if (instance == null)
            new ProfileMenu();
        instance.contact = profile;
        if ((profile != null) && (instance.commandIds == null))
            instance.commandIds = new byte[profile.stringCount() + 2];
        return instance;
    }

    public void show()
    {

        // Clears the ids left over from the previous contact before the new rows are recorded.
        for (int i = 0; i < this.contact.stringCount(); i++)
            this.commandIds[i] = -1;
        int i = 0;

        // The form and its title are built only when no form exists, so the title stays the same
        // until release() sets form to null.
        if (this.form == null)
        {
            String name = this.contact.getDisplayName();
            int size = name.length();
            // Names longer than 27 characters are cut to 24 plus "..."; a 40-character name gives
            // extra 13 and size 40-16=24, so the result is 27 characters.
            int extra = size + 5 - 32;
            if (extra > 0) {
                // shorten long names and append an ellipsis
                size -= extra + 3;
                name = name.substring(0, size);
                name = name + "...";
            }
            this.form = new ListScreen(name, 3);
        }
        this.form.deleteAll();

        // When bit 0 of byte 1 is clear, the Add-as-Friend row comes first, with id 1.
        if ((contact.getByte((byte) 1) & 0x1) == 0){
            this.form.addElement(" " + LangStrings.translate("New Friend") + '\n' + " " + LangStrings.translate("Add as a Friend ?"), null, Styles.itemStyle);
            this.commandIds[i++] = 1;
        }

        // The Chat row is added for every contact, unlike the rows that depend on a field being
        // present.
        this.form.addElement(" " + LangStrings.translate("Chat") + '\n' + LangStrings.translate("Click to chat now."), null, Styles.itemStyle);
        this.commandIds[i++] = 3;

        String nick = this.contact.getString((byte) 2);
        if (!StringUtil.isEmpty(nick)) {
            this.form.addElement(" " + LangStrings.translate("Nick") + '\n' + " " + nick, null, Styles.itemStyle);
            this.commandIds[i++] = 4;
        }
        String fullName = this.contact.getString((byte) 4);
        // The full-name row is skipped when it equals the nick.
        if ((!StringUtil.isEmpty(fullName)) && (!fullName.equals(this.contact.getString((byte) 2)))) {
            this.form.addElement(" " + LangStrings.translate("Name") + '\n' + " " + fullName, null, Styles.itemStyle);
            this.commandIds[i++] = 5;
        }
        String email = this.contact.getString((byte) 1);
        if (!StringUtil.isEmpty(email)) {
            this.form.addElement(" " + LangStrings.translate("Email") + '\n' + " " + email, null, Styles.itemStyle);
            this.commandIds[i++] = 6;
        }
        String mobile = this.contact.getString((byte) 3);
        if (!StringUtil.isEmpty(mobile)) {
            this.form.addElement(" " + LangStrings.translate("Mobile") + "(" + LangStrings.translate("Click to CallBack") + ")" + '\n' + " " + mobile, null, Styles.itemStyle);
            this.commandIds[i++] = 8;
        }
        String site = this.contact.getString((byte) 5);
        if (!StringUtil.isEmpty(site)) {
            this.form.addElement(" " + LangStrings.translate("Personal Website") + '\n' + " " + site, null, Styles.itemStyle);
            this.commandIds[i++] = 9;
        }
        // A birthday value of 0 is treated as unset.
        if (this.contact.getLong((byte) 0) != 0L) {
            this.form.addElement(" " + LangStrings.translate("Birthday") + '\n' + " " +
                    DateUtil.formatDateShort(this.contact.getLong((byte)0))
                    , null, Styles.itemStyle);
            this.commandIds[i++] = 11;
        }

        // Values are read unsigned as 0..255, and 0 means absent: height 180 with weight 0 gives
        // "180cm" with no trailing space, and height 0 with weight 70 gives "70kg".
        int height = StreamUtil.unsignedByte(this.contact.getByte((byte) 4));
        int weight = StreamUtil.unsignedByte(this.contact.getByte((byte) 3));
        String heightStr = height > 0 ? height + LangStrings.translate("cm") : "";
        String weightStr = weight > 0 ? weight + LangStrings.translate("kg") : "";
        if ((height > 0) || (weight > 0)) {
            this.form.addElement(" " + LangStrings.translate("Body Specs") + '\n' + " " + heightStr + (StringUtil.isEmpty(heightStr) ? "" : " ") + weightStr, null, Styles.itemStyle);
            this.commandIds[i++] = 22;
        }
        String intro = this.contact.getString((byte) 7);
        if (!StringUtil.isEmpty(intro)) {
            this.form.addElement(" " + LangStrings.translate("Self Intro") + '\n' + " " + intro, null, Styles.itemStyle);
            this.commandIds[i++] = 23;
        }

        // Records this menu in the controller's shared currentScreen field, which FriendSearch
        // also writes, before the form is displayed.
        FriendsController.currentScreen = this;
        this.form.addCommand(backCommand);
        this.form.setCommandListener(FriendsController.getInstance());
        this.display.setCurrent(this.form);
    }

    /**
     * After release, forContact must be called again before show(), since contact is null.
     */
    public void release()
    {
        if (this.form != null) {
            this.form.deleteAll();
            this.form = null;
        }
        this.contact = null;
    }

    public void callMobile() {
        // The return screen is set before the number is shown, and a leading plus is removed, so
        // "+123" becomes "123".
        CallController.getInstance().setReturnScreen(this.form);
        String mobile = this.contact.getString((byte) 3);
        if (mobile.startsWith("+"))
            mobile = mobile.substring(1);
        CallController.getInstance().showNumber(mobile);
    }
}
