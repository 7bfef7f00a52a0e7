/*
 * Sends account and contact requests and handles their replies for one server connection, as a
 * singleton that registers itself with the connection's dispatcher under 5. Outgoing requests are
 * wrapped in MessageRecord and queued on the midlet's connectionManager under channel 5, with a
 * request id and a context object. Incoming payloads are parsed by readMessage. handleMessage
 * takes the stored context for the reply's id and dispatches on the record type to
 * ContactListManager and AccountListScreen. Exceptions raised while handling a reply are caught
 * and dropped.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class LoginHandler implements MessageFactory
{
    private ServerConnection connection;
    private MORANGE midlet;
    private Vector pendingRequests;
    /**
     * Set by the constructor, so getInstance creates the handler only on its first call.
     */
    public static LoginHandler instance;

    private LoginHandler(final ServerConnection connection)
    {
        LoginHandler.instance = this;
        this.midlet = MORANGE.instance;
        this.pendingRequests = null;
        this.connection = connection;
        // Registers under the same 5 that sendRequest passes to enqueue, so replies to these
        // requests come back to readMessage and handleMessage.
        this.connection.getDispatcher().registerHandler(5, this);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler. Once the handler
     * exists, the argument is not used.
     */
    public static synchronized LoginHandler getInstance(final ServerConnection serverConnection)
    {
        if (LoginHandler.instance == null)
        {
            new LoginHandler(serverConnection);
        }
        return LoginHandler.instance;
    }

    public void sendRequest(final byte type, final Vector values, final String requestId, final int urgency, final Object context)
    {
        final MessageRecord outgoingMessage = new MessageRecord(type, values);
        // The context is kept with requestId; handleMessage gets it back through takePending when
        // the reply arrives.
        this.midlet.connectionManager.enqueue(requestId, 5, urgency, outgoingMessage, context);
    }

    public void sendRemoveContact(final BuddyContact buddyContact)
    {
        final Vector values = new Vector();
        values.addElement(buddyContact);
        // Type 9 request. The contact is both the payload and the context, so the type 9 reply can
        // find it and wake the threads waiting on it.
        this.sendRequest((byte)9, values, StreamUtil.nextId(), 0, buddyContact);
    }

    public void sendLogin(final BuddyContact buddyContact)
    {
        // While disconnected nothing is queued, and the contact's state and sync flag stay as they
        // are.
        if (!this.isConnected())
        {
            return;
        }
        final Vector values = new Vector();
        values.addElement(buddyContact);
        this.sendRequest((byte)4, values, StreamUtil.nextId(), 0, buddyContact);
        buddyContact.setState(1);
        buddyContact.setPendingSync(false);
    }

    private void updateAccountList(final MessageRecord messageRecord)
    {
        try
        {
            // Any exception, including a missing AccountListScreen instance, is dropped.
            AccountListScreen.instance.onAccountsReceived(messageRecord.getValues());
        }
        catch (Exception ex)
        {}
    }

    public void sendKeepAlive()
    {
        // Type 6 with no values, request id or context.
        this.sendRequest((byte)6, null, null, 0, null);
    }

    public OutgoingMessage readMessage(final int type, final InputStream inputStream) throws IOException
    {
        // Every payload is parsed as a MessageRecord, whatever its type.
        return new MessageRecord(inputStream);
    }

    public void handleMessage(final String requestId, final OutgoingMessage outgoingMessage)
    {
        if (!StreamUtil.isRealValue(outgoingMessage))
        {
            return;
        }
        try
        {
            final MessageRecord messageRecord = (MessageRecord)outgoingMessage;
            // The pending entry is taken before the switch for every reply type, so it is removed
            // even when that type does not use it.
            final Object lookup = this.midlet.connectionManager.takePending(requestId);
            switch (messageRecord.getType())
            {
                case 1:
                {
                    ContactListManager.instance.handleIncoming(messageRecord.getValues());
                    break;
                }
                case 2:
                {
                    ContactListManager.instance.handleIncoming(messageRecord.getValues());
                    break;
                }
                case 3:
                {
                    // Type 3 sets byte 1 of each chat to 0 before passing the list on like types 1
                    // and 2.
                    final Vector chats = messageRecord.getValues();
                    for (int i = 0; i < chats.size(); ++i)
                    {
                        ((Chat)chats.elementAt(i)).setByte((byte)1, (byte)0);
                    }
                    ContactListManager.instance.handleIncoming(messageRecord.getValues());
                    break;
                }
                case 4:
                {
                    final Vector values = messageRecord.getValues();
                    final Chat chat = (Chat)values.elementAt(0);
                    final Byte result = (Byte)values.elementAt(1);
                    final Vector contacts = ContactListManager.instance.contacts;
                    BuddyContact buddyContact = null;
                    // The scan does not stop early, so the last matching contact wins.
                    for (int j = 0; j < contacts.size(); ++j)
                    {
                        if (((BuddyContact)contacts.elementAt(j)).getContactEntry().matches(chat, 2))
                        {
                            buddyContact = (BuddyContact)contacts.elementAt(j);
                        }
                    }
                    if (buddyContact != null)
                    {
                        buddyContact.setRetryLimit(result.byteValue());
                        // Result 0 marks the contact as state 2 and refreshes whichever view is
                        // current. Any other result marks it as state 3, goes back and shows an
                        // alert.
                        switch (result)
                        {
                            case 0:
                            {
                                buddyContact.setState(2);
                                if (AccountListScreen.instance.currentView instanceof ContactListManager)
                                {
                                    MORANGE.instance.showAlert(LangStrings.translate("Chat"), LangStrings.translate("Login Successful."), 150, null, ContactListManager.instance.getScreen());
                                }
                                else if (AccountListScreen.instance.currentView instanceof AccountListScreen)
                                {
                                    AccountListScreen.instance.accounts.indexOf(buddyContact);
                                    AccountListScreen.instance.updateAccountItem(buddyContact);
                                }
                                break;
                            }
                            default:
                                buddyContact.setState(3);
                                AccountListScreen.instance.goBack();
                                MORANGE.instance.showAlert(LangStrings.translate("Chat"), LangStrings.translate("Login Failed."), 0, null, AccountListScreen.instance.accountList);
                                break;
                        }
                    }
                    break;
                }
                case 6:
                {
                    this.updateAccountList(messageRecord);
                    break;
                }
                case 7:
                {
                    ContactListManager.instance.updateEntries(messageRecord.getValues());
                    break;
                }
                case 9:
                {
                    // The second value of the reply is written into byte 1 of the contact's entry.
                    final Byte result = (Byte)messageRecord.getValues().elementAt(1);
                    final BuddyContact buddyContact = (BuddyContact)lookup;
                    if (buddyContact != null)
                    {
                        buddyContact.getContactEntry().setByte((byte)1, result.byteValue());
                        // The lock is taken because notifyAll needs the monitor; threads waiting
                        // on this contact for the type 9 reply wake up.
                        synchronized (buddyContact)
                        {
                            buddyContact.notifyAll();
                        }
                    }
                    break;
                }
                case 10:
                {
                    // The result byte indexes BuddyContact.registerMessages; an index out of range
                    // throws and is dropped by the catch below.
                    final Vector values = messageRecord.getValues();
                    final BuddyContact account = (BuddyContact)values.elementAt(0);
                    // The result of "Add IM Account"; the account itself arrives with the type 6 list that follows.
                    MORANGE.instance.showAlert(LangStrings.translate("Chat"), BuddyContact.registerMessages[((Byte)values.elementAt(1)).byteValue()], 1500, null, AccountListScreen.instance.accountList);
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex)
        {}
    }

    public boolean isConnected()
    {
        // Only connection state 1 counts as connected.
        if (this.connection.getState() != 1)
        {
            return false;
        }
        return true;
    }
}
