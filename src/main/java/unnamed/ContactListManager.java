/*
 * Singleton that keeps a vector of buddy entries for each account and draws the contact-list
 * screen for the account held in activeContact. openContact creates the instance, registers the
 * account and sends a login for accounts in state 0. updateEntries and handleIncoming take vectors
 * from the protocol layer, find the owning account, and hand the data to BuddyContact, which calls
 * back into updateEntry to redraw single rows. The static fields activeContact, activeChats and
 * lastSelected are shared with other screens. AccountListScreen.instance.currentView decides where
 * an incoming message is shown.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ContactListManager {

    /**
     * Maps a BuddyContact to its entry vector. openContact stores an empty vector, and the first
     * merge replaces it with the account's own list returned by mergeEntries.
     */
    private Hashtable entriesByContact = new Hashtable();
    private Object activeContactRef;
    /**
     * openContact appends accounts here. logout and disconnectContact leave this vector untouched
     * and clear only the hashtable.
     */
    public Vector contacts = new Vector();
    /**
     * Chats that have been opened from the list or that received a message. Duplicates are kept
     * out by contains checks.
     */
    public static Vector activeChats = new Vector();
    public static BuddyContact activeContact = null;
    public static Chat lastSelected = null;
    public static ContactListManager instance = null;
    private Displayable currentScreen = null;
    private Display display = null;
    public ListScreen listScreen = null;
    public Command chatCommand;
    public Command backCommand;
    public Command logoutCommand;
    public Command viewChatsCommand;
    /**
     * False until the first updateEntry after openContact wipes the list, so the "Logging in.."
     * placeholder is cleared exactly once.
     */
    public boolean listBuilt;
    public boolean active = false;
    private boolean initialized = false;

    private ContactListManager() {
        chatCommand = new Command(LangStrings.translate("Chat"), Command.OK, 1);
        backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 2);
        logoutCommand = new Command(LangStrings.translate("Logout"), Command.OK, 3);
        viewChatsCommand = new Command(LangStrings.translate("View Active Chats"), Command.OK, 4);
    }

    /**
     * Also acts as the instance getter: a null contact only ensures the singleton exists and
     * returns it.
     */
    public static ContactListManager openContact(BuddyContact contact) {
        if (instance == null) {
            instance = new ContactListManager();
        }
        if (contact == null) {
            return instance;
        }

        if (!instance.entriesByContact.containsKey(contact)) {
            instance.entriesByContact.put(contact, new Vector());
            instance.contacts.addElement(contact);
        }
        if (instance.listScreen == null) {
            instance.listScreen = new ListScreen("", List.IMPLICIT, Styles.contactList);
        }
        String title = LangStrings.translate("Contacts") + "(" + contact.getContactEntry().getLabel() + ")";
        instance.listScreen.setTitle(title);
        instance.listScreen.deleteAll();
        // The placeholder row stays until updateEntry first runs or refreshList rebuilds the list.
        instance.listScreen.addElement(LangStrings.translate("Logging in") + "..", null, Styles.statusText);
        instance.listScreen.addCommand(instance.backCommand);
        instance.listScreen.setCommandListener(AccountListScreen.instance);

        AccountListScreen.instance.currentView = instance;

        // Only state 0 sends a login, so opening an account again while it is logging in (state 1)
        // does not send a second request.
        if (contact.getState() == 0) {
            MORANGE.instance.showAlert(LangStrings.translate("Status"), LangStrings.translate("Logging in") + "..", 0, null, instance.listScreen);
            LoginHandler.getInstance(null).sendLogin(contact);
        }
        activeContact = contact;
        instance.activeContactRef = activeContact;
        instance.listBuilt = false;

        return instance;
    }

    /**
     * Element 0 of ce identifies the account and is removed before merging, so only buddy entries
     * reach mergeEntries. The loop does not break, so when several accounts match, the last one
     * wins. An empty ce leaves contact null.
     */
    public void updateEntries(Vector ce) {
        BuddyContact contact = null;
        if (ce.size() > 0) {
            Chat c = (Chat) ce.elementAt(0);
            for (int i = 0; i < contacts.size(); i++) {
                if (((BuddyContact) contacts.elementAt(i)).getContactEntry().matches(c, 2)) {
                    contact = (BuddyContact) contacts.elementAt(i);
                }
            }

            ce.removeElementAt(0);
        }

        // With no matching account nothing is merged; while this list is showing, an alert is shown.
        if (contact == null) {
            if (AccountListScreen.instance.currentView instanceof ContactListManager) {
                MORANGE.instance.showAlert(LangStrings.translate("Chat"), LangStrings.translate("Online"), 1000, null, getScreen());
            }
            return;
        }
        // Stores the vector returned by mergeEntries, which is the account's own list, so later
        // changes through either side are seen by both.
        entriesByContact.put(contact, contact.mergeEntries(ce, true));
    }

    /**
     * Must run before refreshList or updateEntry use display, because this is where display is
     * set.
     */
    public void show(Display d, Displayable nextScreen) {
        currentScreen = nextScreen;
        display = d;
        refreshList();
        display.setCurrent(listScreen);
        AccountListScreen.instance.currentView = this;
    }

    /**
     * Needs activeContact to be set and registered in entriesByContact, otherwise the label or
     * entries lookup throws.
     */
    private synchronized void refreshList() {
        if (listScreen == null) {
            listScreen = new ListScreen(LangStrings.translate("Contacts"), List.IMPLICIT, Styles.contactList);
        }
        String account = activeContact.getContactEntry().getLabel();
        int labelLength = account.length();
        // Ten characters are reserved for the title around the label. With lineWidthChars 20 and a
        // 15-char label: overflow is 5, then 8, so 7 chars plus "..." are kept.
        int overflow = (labelLength + 10) - MORANGE.lineWidthChars;
        if (overflow > 0) {
            overflow += 3;
            account = account.substring(0, labelLength - overflow) + "...";
        }
        listScreen.setTitle(LangStrings.translate("Contacts") + " (" + account + ")");
        Vector entries = (Vector) entriesByContact.get(activeContact);
        int len = entries.size();

        String loginMessage;

        // With no entries, the single status row depends on the login flag of the account entry
        // first and then on state 1.
        if (len == 0) {
            listScreen.deleteAll();
            if (activeContact.getContactEntry().isLoggedIn()) {
                loginMessage = LangStrings.translate("Online");
            } else {
                if (activeContact.getState() == 1) {
                    loginMessage = LangStrings.translate("Logging in") + "..";
                } else {
                    loginMessage = LangStrings.translate("Login Failed");
                }
            }
            listScreen.addElement(loginMessage, null, Styles.statusText);
            listScreen.removeCommand(chatCommand);
            listScreen.addCommand(backCommand);
            listScreen.addCommand(logoutCommand);
            listScreen.setCommandListener(AccountListScreen.instance);
        } else {
            // Builds one triple per entry (label, icon path, style byte: 7 for an entry with a new
            // message, 5 otherwise) and passes them to ImageLoader to fill the list.
            Object[] entryItems = null;
            listScreen.deleteAll();
            Vector elementData = new Vector();
            for (int i = 0; i < entries.size(); i++) {
                Chat entry = (Chat) entries.elementAt(i);
                account = entry.getLabel();
                int entryLength = account.length();
                int offset = 1;
                // Width 20 and a 25-char label: entryOverflow is 6, then 9, so 16 chars plus "..."
                // are kept.
                int entryOverflow = (entryLength + offset) - MORANGE.lineWidthChars;
                if (entryOverflow > 0) {
                    entryOverflow += 3;
                    account = account.substring(0, entryLength - entryOverflow) + "...";
                }
                boolean hasNewMessage;

                hasNewMessage = entry.hasNewMessage;
                elementData.addElement(account);
                elementData.addElement("/online.png");

                if (entry.hasNewMessage) {
                    elementData.addElement(new Byte((byte) 7));
                } else {
                    elementData.addElement(new Byte((byte) 5));
                }
            }

            listScreen.addCommand(backCommand);
            listScreen.addCommand(logoutCommand);
            listScreen.addCommand(viewChatsCommand);
            listScreen.setCommandListener(AccountListScreen.instance);
            AccountListScreen.instance.currentView = this;
            // Shows the list before the images load.
            display.setCurrent(listScreen);
            ImageLoader.load(listScreen, elementData);
        }
    }

    /**
     * Assumes list rows are in the same order as the active contact's vector. The chosen chat is
     * tied to the account and added once to activeChats.
     */
    public Chat getSelectedEntry() {
        // Assumes the rows follow the order of the active account's vector. With no selection the
        // index is -1, and elementAt throws.
        int index = listScreen.getSelectedIndex();
        lastSelected = (Chat) ((Vector) entriesByContact.get(activeContact)).elementAt(index);
        lastSelected.setContact(activeContact);

        if (!activeChats.contains(lastSelected)) {
            activeChats.addElement(lastSelected);
        }
        return lastSelected;
    }

    /**
     * Clears listScreen, so openContact or refreshList must build a new one before the list is
     * used again.
     */
    public void close() {
        listScreen.deleteAll();
        listScreen = null;
        active = false;
    }

    /**
     * Layout of ce: element 0 is the message chat, element 1 is the account entry, and the rest is
     * message text. Removing the first two leaves the text at index 0 for addOrUpdate. A message
     * for an account that is not in contacts is dropped without notice.
     */
    public void handleIncoming(Vector ce) {
        Chat accountEntry = (Chat) ce.elementAt(1);
        String accName = AccountListScreen.instance.getAccountName(new BuddyContact(accountEntry));
        byte proto = AccountListScreen.instance.getAccountProtocol(new BuddyContact(accountEntry));
        BuddyContact contact = null;
        Chat message = null;
        Chat matchingMessage = null;
        message = (Chat) ce.elementAt(0);
        ce.removeElementAt(0); //remove Chat
        ce.removeElementAt(0);

        for (int i = 0; i < contacts.size(); i++) {
            String contactName = AccountListScreen.instance.getAccountName((BuddyContact) contacts.elementAt(i));
            byte contactProtocol = AccountListScreen.instance.getAccountProtocol((BuddyContact) contacts.elementAt(i));
            if (contactName.equals(accName) && contactProtocol == proto) {
                contact = (BuddyContact) contacts.elementAt(i);
                break;
            }
        }
        if (contact != null) {

            Vector messages = null;
            AccountListScreen.instance.vibrate(500);
            matchingMessage = contact.addOrUpdate(message, ce);
            // Routing depends on the current view: chat or list views go through deliver, the
            // active-chats screen updates its row, and the account list marks the account with
            // state 5.
            if (AccountListScreen.instance.currentView instanceof ChatScreen || AccountListScreen.instance.currentView instanceof ContactListManager) {
                deliver(contact, matchingMessage);
            } else if (AccountListScreen.instance.currentView instanceof ActiveChatsScreen) {
                ActiveChatsScreen.getInstance(display).updateChatEntry(matchingMessage);
            } else if (AccountListScreen.instance.currentView instanceof AccountListScreen) {
                contact.setState(5);
                AccountListScreen.instance.updateAccountItem(contact);
            }
        }
    }

    /**
     * If the open chat screen shows this same account and chat, ChatScreen is reopened with the
     * message. Otherwise the list row is refreshed only when the message belongs to the active
     * account.
     */
    public void deliver(BuddyContact contact, Chat newChatMessage) {
        if (isPendingFor(contact, newChatMessage)) {
            ChatScreen.open(newChatMessage, contact);
            if (ChatScreen.instance.isShowing()) {
                ChatScreen.instance.show(display, this);
            }
        } else {
            if (isActiveContact(contact)) {
                notifyEntry(newChatMessage);
            }
        }
    }

    public void notifyEntry(Chat updateChat) {
        if (AccountListScreen.instance.currentView instanceof ContactListManager) {
            updateEntry(updateChat);
        }
    }

    /**
     * True only when a chat screen is current, its account has the same name and protocol as
     * contact, and its chat has the same name string and protocol byte as the new message.
     */
    private boolean isPendingFor(BuddyContact contact, Chat newChatMessage) {
        if (!(AccountListScreen.instance.currentView instanceof ChatScreen)) {
            return false;
        }
        String accountName = AccountListScreen.instance.getAccountName(ChatScreen.instance.getAccount());
        String contactName = AccountListScreen.instance.getAccountName(contact);
        byte accountProtocol = AccountListScreen.instance.getAccountProtocol(ChatScreen.instance.getAccount());
        byte contactProtocol = AccountListScreen.instance.getAccountProtocol(contact);
        if (accountName.equals(contactName) && accountProtocol == contactProtocol) {
            FieldSet currentChat = ChatScreen.instance.getChat();
            String currentChatId = currentChat.getString((byte) 0);
            String newChatId = newChatMessage.getString((byte) 0);
            byte currentProto = currentChat.getByte((byte) 0);
            byte newProto = newChatMessage.getByte((byte) 0);
            if (currentChatId.equals(newChatId) && currentProto == newProto) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares name and protocol through AccountListScreen and does not compare references, so an
     * equal but different BuddyContact counts as active.
     */
    private boolean isActiveContact(BuddyContact contact) {
        String activeName = AccountListScreen.instance.getAccountName(activeContact);
        String contactName = AccountListScreen.instance.getAccountName(contact);
        byte activeProtocol = AccountListScreen.instance.getAccountProtocol(activeContact);
        byte contactProtocol = AccountListScreen.instance.getAccountProtocol(contact);
        if (activeName.equals(contactName) && activeProtocol == contactProtocol) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends request type 5 for the active account and drops that account's chats from activeChats.
     * It then clears its entries, resets its state, and sets activeContact to null. Until
     * openContact is called again, refreshList and updateEntry would have no active contact.
     */
    public void logout() {
        Vector cRequest = new Vector();
        cRequest.addElement(activeContact);
        LoginHandler.getInstance(null).sendRequest((byte) 5, cRequest, StreamUtil.nextId(), 0, activeContact);

        Vector entries = (Vector) entriesByContact.get(activeContact);
        int len = activeChats.size();
        // Walks backwards so that removing an element does not shift the indexes still to be
        // visited.
        for (int i = len - 1; i >= 0; i--) {
            if (entries.contains((Chat) activeChats.elementAt(i))) {
                activeChats.removeElementAt(i);
            }
        }
        // When the stored vector came from mergeEntries it is the account's own list, so this also
        // empties getEntries() of the BuddyContact.
        entries.removeAllElements();
        Vector cVector = null;
        disconnectContact(activeContact);
        activeContact = null;

        listScreen.deleteAll();
        listScreen.addElement(LangStrings.translate("Logging out") + "..", null, Styles.statusText);

        try {
            // sleep is static and blocks the calling thread for 1000 ms, which keeps the "Logging
            // out.." row visible before close() wipes it.
            Thread.currentThread().sleep(1000);
        } catch (Exception ex) {
        }
        close();
    }

    /**
     * Every account in AccountListScreen with the same name and protocol is set to state 0, which
     * also clears byte field 1 of its entry. The mapping for contact is then removed from the
     * hashtable.
     */
    public void disconnectContact(BuddyContact contact) {
        Vector cVector = null;
        String activeName = AccountListScreen.instance.getAccountName(contact);
        byte activeProtocol = AccountListScreen.instance.getAccountProtocol(contact);
        String name = "";
        int proto = 0;
        for (int i = 0; i < AccountListScreen.instance.accounts.size(); i++) {
            BuddyContact account;
            name = AccountListScreen.instance.getAccountName(account = AccountListScreen.instance.getAccount(i));
            byte accountProtocol = AccountListScreen.instance.getAccountProtocol(account);
            if (name.equals(activeName) && accountProtocol == activeProtocol) {
                account.setState(0);
                cVector = (Vector) entriesByContact.remove(contact);
            }
        }
    }

    /**
     * Wraps one chat in a vector so that it goes through the same merge path as a full list
     * update.
     */
    public void addEntry(Chat fs, BuddyContact buddy) {
        Vector newVector = new Vector();
        newVector.addElement(fs);
        entriesByContact.put(buddy, buddy.mergeEntries(newVector, true));
    }

    /**
     * Returns the first active chat that matches the message under option 3, or null when none
     * does.
     */
    public Chat findMatch(Chat newMessage) {
        for (int i = 0; i < activeChats.size(); i++) {
            if (((Chat) activeChats.elementAt(i)).matches(newMessage, 3)) {
                return (Chat) activeChats.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Redraws one row. Its position is the chat's index in the active account's entry vector, not
     * in the vector of whichever account owns the chat.
     */
    public void updateEntry(Object fs) {
        Chat entry = (Chat) fs;
        int position = -1;
        if (!listBuilt) {
            listScreen.deleteAll();
            listBuilt = true;
            int index = 0;
        }
        Vector entries = activeContact.getEntries();
        int index = entries.indexOf(fs);
        String account = entry.getLabel();
        int labelLength = account.length();
        // Unlike refreshList, no space is reserved here: with width 20 and a 24-char label,
        // overflow is 4 and then 7, so 17 chars plus "..." are kept.
        int overflow = labelLength - MORANGE.lineWidthChars;
        if (overflow > 0) {
            overflow += 3;
            account = account.substring(0, labelLength - overflow) + "...";
        }
        Image myImage = null;

        try {
            if (entry.hasNewMessage) {
                // A chat with a new message gets the same icon converted to grayscale and then
                // tinted.
                myImage = Assets.adjustColor(Assets.toGrayscale(Image.createImage("/online.png")), -50, 50, -50);
            } else {
                myImage = Image.createImage("/online.png");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // A chat whose byte field 1 is 0 and that is in the list is removed from both list and
        // vector when it is not an active chat. If it is an active chat, it stays as a grayed row.
        if (entry.getByte((byte) 1) == 0 && index != -1) {
            if (activeChats.indexOf(fs) == -1) {
                if (index < listScreen.getSize()) {
                    listScreen.removeElement(index);
                }
                entries.removeElementAt(index);
            } else {
                Image grayed = Assets.toGrayscale(myImage);
                if (listScreen.getSize() == 0) {
                    int cutoff = listScreen.getSize();
                    int pos = index >= cutoff ? cutoff : index;
                    listScreen.insertElement(pos, account, grayed, Styles.listItem);
                } else {
                    listScreen.setElement(index, account, grayed, Styles.listItem);
                }
            }

        } else {
            // An index equal to the row count appends a new row, and any lower index replaces the
            // existing row.
            if (index == listScreen.getSize()) {
                listScreen.insertElement(index, account, myImage, Styles.listItem);
            } else {
                listScreen.setElement(index, account, myImage, Styles.listItem);
            }
            listScreen.setSelectCommand(chatCommand);
        }
        listScreen.addCommand(backCommand);
        listScreen.addCommand(logoutCommand);
        listScreen.addCommand(viewChatsCommand);
        listScreen.setCommandListener(AccountListScreen.instance);

        // Rows change in the background, but the list is brought to the front only while it is the
        // current view.
        if (AccountListScreen.instance.currentView instanceof ContactListManager) {
            display.setCurrent(listScreen);
        }
    }

    /**
     * Rebuilds the list from the stored vectors and marks this manager as the current view before
     * returning it.
     */
    public Displayable getScreen() {
        refreshList();
        AccountListScreen.instance.currentView = this;
        return listScreen;
    }
}
