/*
 * Holds one IM account: its account entry, a login state code, and the buddy entries received for
 * it. A static initializer reads the "IMs" application property once and fills parallel tables of
 * protocol codes and translated names. mergeEntries and addOrUpdate write into the entry list and
 * call back into ContactListManager.instance to redraw rows, so that singleton must exist before
 * either runs. mergeEntries matches entries by name alone, while addOrUpdate matches by name and
 * protocol byte.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class BuddyContact extends FieldSet {

    /**
     * Parallel arrays indexed by position in the IMs property. icons and altIcons are only sized
     * here, not filled.
     */
    public static Image[] icons = null;
    public static Image[] altIcons = null;
    public static String[] protocolNames = null;
    public static byte[] protocolTypes = null;

    /**
     * Translated once, at class load.
     */
    public static final String[] loginMessages = new String[] {
        LangStrings.translate("OFFLINE"),
        LangStrings.translate("LOGIN_IN_PROGRESS"),
        LangStrings.translate("Online"),
        LangStrings.translate("Login failed"),
        LangStrings.translate("DISCONNECTED_BY_SERVER")
    };

    public static final String[] registerMessages = new String[] {
        LangStrings.translate("Registration Complete"),
        LangStrings.translate("LOGIN_NOT_OK"),
        LangStrings.translate("Registration failed")
    };

    // Builds the protocol tables from the comma-separated "IMs" application property.
    static {
        // A protocol code is an index into this table, so under the default "1,2" the codes map to
        // MSN and GOOGLE.
        final String[] availableAccountNames = new String[]{"ACCOUNT_TYPE", "MSN", "GOOGLE", "YAHOO", "ICQ", "AOL", "ICHAT", "JABBER"};
        String accounts = MORANGE.instance.getAppPropertyOrDefault("IMs", "1,2");
        LineTokenizer token = new LineTokenizer(accounts, ",");
        int count = token.countTokens();
        icons = new Image[count];
        altIcons = new Image[count];
        protocolNames = new String[count];
        protocolTypes = new byte[count];
        for (int i = 0; i < count; i++) {
            // A token that is not a number throws NumberFormatException, which makes class
            // initialization fail.
            byte type = Byte.parseByte(token.nextToken());
            String accountName = StreamUtil.getStringAt(availableAccountNames, type);
            // If no name is found the name slot stays null, but the type code is still recorded.
            if (accountName != null) {
                protocolNames[i] = LangStrings.translate(accountName);
            }
            protocolTypes[i] = type;
        }
    }

    private int selectedRow = -1;
    private int focusRow = -1;

    private Chat contactEntry;

    private Vector entries = null;

    /**
     * State code: 0 makes openContact send a login, 1 is shown as logging in, 2 is set by the
     * first merge, and 5 is set when a message arrives while the account list is showing.
     */
    private int accountState = 0;

    private int retryLimit = 3;
    private boolean pendingSync = false;

    public BuddyContact(Chat entry) {
        contactEntry = entry;
    }

    public Chat getContactEntry() {
        return contactEntry;
    }

    /**
     * Mirrors the state into byte field 1 of the account entry: 1 only for state 2, and 0 for
     * every other state.
     */
    public void setState(int state) {
        accountState = state;
        if (contactEntry != null) {
            if (state == 2) {
                contactEntry.setByte((byte) 1, (byte) 1);
            } else {
                contactEntry.setByte((byte) 1, (byte) 0);
            }
        }
    }

    public int getState() {
        return accountState;
    }

    public void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    public void setPendingSync(boolean pending) {
        pendingSync = pending;
    }

    /**
     * Only option 2 is handled: same protocol byte and matching name string. Any other option, or
     * a FieldSet that is not a BuddyContact, gives false.
     */
    public boolean matches(FieldSet fs, int options) {
        if (!(fs instanceof BuddyContact)) {
            return false;
        }
        switch (options) {
            case 2:
                return ((BuddyContact) fs).getContactEntry().getByte((byte) 0) == this.getContactEntry().getByte((byte) 0)
                        && StringUtil.stringsMatch(((BuddyContact) fs).getContactEntry().getString((byte) 0), this.getContactEntry().getString((byte) 0));
        }

        return false;
    }

    /**
     * The first call marks the contact as state 2 and creates the list. Incoming entries that
     * match by name copy byte field 1 into the stored entry. New entries are appended, and shown
     * only when this is the active contact.
     */
    public Vector mergeEntries(Vector incoming, boolean overwrite) {
        boolean found = false;
        String username = "";
        if (entries == null) {
            // The first merge creates the list and marks the account as state 2 before any entry
            // is processed.
            setState(2);
            entries = new Vector();
        }
        for (int i = 0; i < incoming.size(); i++) {
            found = false;
            username = ((Chat) incoming.elementAt(i)).getString((byte) 0);
            for (int j = 0; j < entries.size(); j++) {
                // Matching here is by name only, so two buddies with the same name on different
                // protocols share one slot.
                if (username.equals(((Chat) entries.elementAt(j)).getString((byte) 0))) {
                    found = true;
                    FieldSet fs = (Chat) entries.elementAt(j);
                    fs.setByte((byte) 1, ((Chat) incoming.elementAt(i)).getByte((byte) 1));
                    ContactListManager.instance.updateEntry(fs);
                    break;
                }
            }
            if (!found) {
                entries.addElement(incoming.elementAt(i));
                // Reads ContactListManager.activeContact without a null check, so an active
                // contact must be set whenever a new name arrives.
                if (this.getContactEntry() == ContactListManager.activeContact.getContactEntry()) {
                    ContactListManager.instance.updateEntry(incoming.elementAt(i));
                }
            }
        }
        return entries;
    }

    public Vector getEntries() {
        return entries;
    }

    private byte getProtocolType(Chat c) {
        return c.getByte((byte) 0);
    }

    private String getDisplayName(Chat c) {
        return c.getString((byte) 0);
    }

    /**
     * Finds a chat by name plus protocol byte, or adds it. Element 0 of messages is then appended
     * as an incoming message, so an empty vector throws.
     */
    public Chat addOrUpdate(Chat c, Vector messages) {
        String username = getDisplayName(c);
        byte proto = getProtocolType(c);
        boolean found = false;
        String compareTo = "";
        int row = 0;
        Chat fs = null;
        if (entries == null) {
            entries = new Vector();
        }
        for (int i = 0; i < entries.size(); i++) {
            fs = (Chat) entries.elementAt(i);
            compareTo = getDisplayName(fs);
            byte compareToProto = getProtocolType(fs);
            if (username.equals(compareTo) && proto == compareToProto) {
                found = true;
                break;
            }
        }
        if (!found) {
            entries.addElement(c);
            // The chat is already in entries at this point, so the mergeEntries call made inside
            // addEntry finds it by name and redraws its row instead of adding it twice.
            ContactListManager.instance.addEntry(c, this);
            fs = c;
        }
        // Set on found chats too, so every chat returned points back to this account.
        fs.setContact(this);
        fs.addMessage(false, (String) messages.elementAt(0));
        fs.hasNewMessage = true;

        // The contains check keeps activeChats free of duplicates.
        if (!ContactListManager.activeChats.contains(fs)) {
            ContactListManager.activeChats.addElement(fs);
        }
        return fs;
    }
}
