/*
 * Registers as message factory and handler for handler id 14 on the shared connection, sends
 * Messages there, and turns incoming ones into changes to the Friends screen's friend list and
 * chats. getInstance creates one instance lazily, and the constructor reads
 * MORANGE.instance.connectionManager, so that must exist first. Incoming data flows from
 * readMessage to handleMessage, which dispatches on type: 1 adds a chat message, 2 replaces the
 * friend list, 6, 7 and 9 replace or add one profile, 8 removes one, and 12 goes to FriendSearch.
 * Replaced profiles keep their payload and chat through carryOver.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Factory and sender for handler 14 (Friends): sends Messages and hands each incoming Message
 * type to the Friends code.
 */
public class Messenger implements MessageFactory {
    private static Messenger instance;
    private ServerConnection connection;

    private Messenger() {
        instance = this;
        this.connection = MORANGE.instance.connectionManager;
        this.connection.getDispatcher().registerHandler(14, this);
    }

    public static synchronized Messenger getInstance() {
        if (instance == null) {
            new Messenger();
        }
        return instance;
    }

    /**
     * Queues the request on the connection under handler 14; args may be null, as requestSync
     * shows.
     */
    public void sendRequest(byte type, Vector args, String requestId, int urgency) {
        this.connection.enqueue(requestId, 14, urgency, new Message(type, args), null);
    }

    public void requestSync() {
        // Type 2 writes only the version, so it carries no values.
        this.sendRequest((byte) 2, null, null, 0);
    }

    /**
     * The tag is not used: every payload for this handler is parsed as a Message.
     */
    public OutgoingMessage readMessage(int tag, InputStream in) throws IOException {
        return new Message(in);
    }

    public void handleMessage(String requestId, OutgoingMessage outgoingMessage) {
        if (!StreamUtil.isRealValue(outgoingMessage)) {
            return;
        }
        // Any exception drops the message, as LoginHandler does.
        try {
            Message msg = (Message) outgoingMessage;
            Vector values = msg.getValues();
            FriendsScreen screen = FriendsScreen.getInstance();
            // Types not listed are ignored; each case casts values to the layout it expects, and a
            // mismatch throws into the catch below.
            switch (msg.getType()) {
                case 1:
                    handleFriendMessage(screen, values);
                    break;
                case 2:
                    setFriends(screen, values);
                    break;
                case 6:
                case 7:
                case 9:
                    updateProfile(screen, (Profile) values.elementAt(0));
                    break;
                case 8:
                    // Type 8 carries the friend's id as its first value; an id not in the list
                    // changes nothing.
                    Profile gone = findFriend(screen, ((Integer) values.elementAt(0)).intValue());
                    if (gone != null) {
                        screen.friends.removeElement(gone);
                        refreshList(screen);
                    }
                    break;
                case 12:
                    FriendSearch.getInstance().handleSearchResult(msg);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String slot 0 of a profile is compared with the logged-in user name to spot the own profile,
     * which the callers keep out of the friend list.
     */
    private static boolean isOwnProfile(Profile p) {
        return StringUtil.compare(p.getString((byte) 0), MORANGE.instance.userName) == 0;
    }

    /**
     * Linear search on int slot 0; returns null when the list is null or has no match.
     */
    private static Profile findFriend(FriendsScreen screen, int id) {
        if (screen.friends == null) {
            return null;
        }
        for (int i = 0; i < screen.friends.size(); i++) {
            Profile p = (Profile) screen.friends.elementAt(i);
            if (p.getInt((byte) 0) == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * The list is only rebuilt when this screen is the current target and its list is showing;
     * otherwise the new data waits in screen.friends.
     */
    private static boolean isListShown(FriendsScreen screen) {
        return (FriendsScreen.currentTarget == screen) && (screen.friendList != null) && screen.friendList.isShown();
    }

    private static void refreshList(FriendsScreen screen) {
        if (isListShown(screen)) {
            screen.showFriends();
        }
    }

    /**
     * Moves the payload and the chat of an old profile to its replacement, and brings the
     * chat's online byte up to date.
     */
    private static void carryOver(Profile old, Profile p) {
        p.setPayload(old.getPayload());
        // chatsByKey is keyed by the Profile object itself, so the chat is removed under the old
        // object and put back under the new one, or a lookup with the new profile would miss it.
        Chat chat = (Chat) ChatManager.getInstance().chatsByKey.remove(old);
        if (chat != null) {
            chat.setAssociatedObject(p);
            chat.setByte((byte) 1, p.isOnline() ? (byte) 1 : (byte) 0);
            ChatManager.getInstance().chatsByKey.put(p, chat);
        }
    }

    /**
     * Builds a fresh list from the received profiles, so friends absent from the message drop out;
     * the own profile is split off, and each friend already known by id keeps its payload and
     * chat.
     */
    private void setFriends(FriendsScreen screen, Vector values) {
        Vector list = new Vector();
        for (int i = 0; i < values.size(); i++) {
            Profile p = (Profile) values.elementAt(i);
            if (isOwnProfile(p)) {
                screen.setOwnProfile(p);
                continue;
            }
            Profile old = findFriend(screen, p.getInt((byte) 0));
            if (old != null) {
                carryOver(old, p);
            }
            list.addElement(p);
        }
        // No friends stays null, which "My Friends" reports as "No Contacts Found".
        screen.friends = (list.size() > 0) ? list : null;
        refreshList(screen);
    }

    private void updateProfile(FriendsScreen screen, Profile p) {
        if (isOwnProfile(p)) {
            screen.setOwnProfile(p);
            return;
        }
        // A known id is replaced at its old index; an unknown one is appended, creating the list
        // if it was null.
        Profile old = findFriend(screen, p.getInt((byte) 0));
        if (old != null) {
            carryOver(old, p);
            // indexOf(old) finds a position because findFriend just found old in this same list.
            screen.friends.setElementAt(p, screen.friends.indexOf(old));
            if (isListShown(screen)) {
                screen.addFriendItem(p);
            }
        } else {
            if (screen.friends == null) {
                screen.friends = new Vector();
            }
            screen.friends.addElement(p);
            refreshList(screen);
        }
    }

    /**
     * Finds the sender among the friends, or among the profiles of chats already opened (for
     * example from search results).
     */
    private Profile findSender(FriendsScreen screen, int id) {
        Profile p = findFriend(screen, id);
        if (p != null) {
            return p;
        }
        // Falls back to open chats, so a message from someone outside the friend list but already
        // chatted with still arrives.
        for (int i = 0; i < ContactListManager.activeChats.size(); i++) {
            Object o = ((Chat) ContactListManager.activeChats.elementAt(i)).getAssociatedObject();
            if ((o instanceof Profile) && ((Profile) o).getInt((byte) 0) == id) {
                return (Profile) o;
            }
        }
        return null;
    }

    private void handleFriendMessage(FriendsScreen screen, Vector values) {
        // Value 0 is the sender id and value 2 the text bytes; a sender found nowhere drops the
        // message.
        Profile sender = findSender(screen, ((Integer) values.elementAt(0)).intValue());
        if (sender == null) {
            return;
        }
        ChatManager manager = ChatManager.getInstance();
        Chat chat = (Chat) manager.chatsByKey.get(sender);
        if (chat == null) {
            // Built as ChatManager.openChat builds a new chat, without taking over the screen.
            chat = new Chat();
            chat.setString((byte) 0, sender.getString((byte) 0));
            chat.setString((byte) 3, sender.getDisplayName());
            chat.setAssociatedObject(sender);
            // A matching chat already in the contact list is reused and only mapped under the
            // sender; otherwise the new chat gets a contact, an online byte and a place in
            // activeChats.
            Chat known = ContactListManager.openContact(null).findMatch(chat);
            if (known != null) {
                chat = known;
            } else {
                chat.setContact(new BuddyContact(chat));
                chat.setByte((byte) 1, sender.isOnline() ? (byte) 1 : (byte) 0);
                ContactListManager.activeChats.addElement(chat);
            }
            manager.chatsByKey.put(sender, chat);
        }
        chat.addMessage(false, StringUtil.fromBytes((byte[]) values.elementAt(2)));
        chat.hasNewMessage = true;
        FriendsController.vibrate(500);
        screen.handleMessage(chat);
    }
}
