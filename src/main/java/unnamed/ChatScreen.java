/*
 * Builds and shows a form for one chat through a single shared instance. open and openWithContact
 * create that instance or point it at another chat. show then rebuilds the form with an input
 * field and the chat's messages and makes the form current. handleCommand handles four commands:
 * Send redisplays the screen, Clear history clears and redisplays, and Back and End Chat return to
 * the screen that was passed to show as callback. A message is sent by one of two request paths,
 * depending on whether the chat has an associated Profile. show, buildScreen and isShowing need
 * AccountListScreen.instance to be set.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ChatScreen {

	private ItemForm form;
	private TextField inputField;
	/**
	 * The single shared screen, which later chats reuse instead of getting a new screen.
	 */
	public static ChatScreen instance;

	public Command cmdBack;
	public Command cmdSendMessage;
	public Command cmdClearHistory;
	public Command cmdEndChat;
	
	/**
	 * The chat being displayed.
	 */
	public Chat chat;
	/**
	 * The IM account the chat belongs to.
	 */
	private BuddyContact account;
	/**
	 * The associated Profile might be null!
	 */
	private Profile profile;
	/**
	 * Cached from the chat; buildScreen shortens it to fit the line width before using it as the
	 * form title.
	 */
	private String title;
	public boolean active = false;
	/**
	 * handleCommand checks the type of this object to decide where Back and End Chat return, and
	 * passes it again when it redisplays the screen.
	 */
	private Object callBackObject;

	private ChatScreen() {}

	/**
	 * With no account given, a BuddyContact is made for the chat. The constructor also registers
	 * itself as the shared instance.
	 */
	private ChatScreen(Chat c, BuddyContact account) {
		this.chat = c;
		if (account == null) {
			this.account = new BuddyContact( c );
		} else {
			this.account = account;
			this.profile = null;
		}
		this.title = c.getDisplayName();
		instance=this;
	}
	
 	/**
 	 * When an instance is reused, profile is replaced only if an account is given.
 	 */
 	public static ChatScreen open( Chat chat, BuddyContact account ) {
		if ( instance == null ) {
			instance = new ChatScreen( chat, account );
		} else {
			instance.chat = chat;
			if (account != null) {
				instance.account = account;
				instance.profile = (Profile) chat.getAssociatedObject();
			}
			instance.title = chat.getDisplayName();
		}
		return instance;
	}

 	/**
 	 * Unlike open, an existing instance keeps its chat and account and only its profile is
 	 * replaced, even with null; ChatManager.openChat calls setChat afterwards.
 	 */
 	public static ChatScreen openWithContact( Chat chat, BuddyContact account, Profile profile ) {
		if ( instance == null ) {
			instance = new ChatScreen( chat, account );
		}
		instance.profile=profile;
		return instance;
	}

 	/**
 	 * The form is rebuilt from scratch on every call, so typed but unsent text survives only
 	 * because buildScreen copies it from the old input field.
 	 */
 	public void show(Display display, Object callBack) {
		this.rebuild();
		AccountListScreen.instance.currentView = this;
		FriendsScreen.getInstance();
		FriendsScreen.currentTarget = this;
		this.callBackObject = callBack;
		display.setCurrent(this.form);
	}

	public void setChat(Chat c) {
		this.chat = c;
		this.title = c.getDisplayName();
		// With no old field, the next buildScreen starts an empty input, so text typed for the
		// previous chat is not carried over.
		this.inputField = null;
	}

	public void reset() {
		this.form = null;
		this.cmdEndChat = null;
		this.cmdSendMessage = null;
		this.cmdBack = null;
		this.active = false;
	}

	private void rebuild() {
		this.buildScreen();
	}

	private Vector loadMessages() {
		chat.hasNewMessage = false;
		return chat.getMessages();
	}

	private Displayable buildScreen() {
		String text = "";
		// reset nulls the form and cmdSendMessage, so the null checks below always create a new
		// form and new commands.
		this.reset();
		String displayToShow = this.title;
		int titleLength = displayToShow.length();
		// Example: with a line width of 20 chars, a 25-char title gives an overhead of 5, and 25 -
		// 8 = 17 chars plus "..." are kept.
		int overhead = titleLength - MORANGE.lineWidthChars;
		if (overhead > 0) {
			displayToShow = displayToShow.substring(0, titleLength - (overhead +3));
			displayToShow += "...";
		}
		if (this.form == null) {
			this.form=new ItemForm(displayToShow);
		} else {
			this.form.setTitle(displayToShow);
		}

		if (this.cmdSendMessage == null) {
			this.cmdSendMessage = new Command (LangStrings.translate( "Send Message" ), Command.ITEM, 1);
			this.cmdBack = new Command(LangStrings.translate( "Back" ), Command.BACK, 2);
			this.cmdEndChat = new Command (LangStrings.translate( "End Chat" ), Command.ITEM, 3);
			this.cmdClearHistory = new Command (LangStrings.translate( "Clear history" ), Command.ITEM, 2);
		}
		// sendInput empties the field before the screen is rebuilt, so a sent message is not
		// copied back into the new field.
		if (inputField != null) {
			text = this.inputField.getText();
		}
		this.inputField = new TextField(">", "", 500, 0, Styles.inputStyle);
		this.inputField.setText(text==null? "" : text );
		this.inputField.setHint("", 0);
		this.form.appendItem(this.inputField);
		// loadMessages also clears the chat's new-message flag, because the messages are now on
		// screen.
		Vector list = this.loadMessages();
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				String message = (String) list.elementAt(i);
				// Every stored message must be non-empty, because its first char picks the style:
				// '>' gives the sent style, anything else the received style.
				if (message.charAt(0) == '>') {
					this.form.addTextItem(message, Styles.sentMessageStyle);
				} else {
					this.form.addTextItem(message, Styles.receivedMessageStyle);
				}
			}
		}

		
		this.form.addCommand(this.cmdSendMessage);
		this.form.addCommand(this.cmdEndChat);
		this.form.addCommand(this.cmdBack);
		this.form.addCommand(this.cmdClearHistory);
		this.form.setCommandListener(AccountListScreen.instance);
		
		return this.form;
	}

	
	public Chat getChat() {
		return this.chat;
	}
	
	public BuddyContact getAccount() {
		return this.account;
	}
	
    /**
     * Sends the specified text as an instant message.
     *
     * @param text the user's input, usually not empty or null
     */
    public void sendMessage( String text ) {
		Vector values = new Vector();
		// A chat with a Profile sends the profile's int 0, a zero byte and the encoded text
		// through Messenger. Other chats send the account's contact entry, the chat and the raw
		// text through LoginHandler.
		if (this.chat.getAssociatedObject() != null) {
			this.profile = (Profile) this.chat.getAssociatedObject();
			values.addElement( new Integer( this.profile.getInt((byte) 0))); 
			values.addElement(new Byte( (byte) 0));
			values.addElement(StringUtil.encode(text));
			Messenger.getInstance().sendRequest((byte) 1, values, null, 0 );
		} else {
			values.addElement(this.account.getContactEntry());
			values.addElement(this.chat);
			values.addElement(text);
			LoginHandler.getInstance( null ).sendRequest( (byte) 1, values, null, 0, null );
		}    	
    }
    
    /**
     * Sends the content of the chat input field.
     */
    public void sendInput() {
		// The field is emptied before the empty check, so blank input is only cleared. Non-empty
		// text is sent first and then added to the chat with flag true.
		String text = this.inputField.getText();
		this.inputField.setText("");
		if (text == null || text.length() == 0) {
			return;
		}
		this.sendMessage(text);
		this.chat.addMessage(true, text);
	}

	public void handleCommand(Command pressedCommand, Display display) {
		boolean goBack = false;
		// Send and Clear history redisplay this screen and return. Back and End Chat fall through
		// to the navigation below, and an unknown command does nothing.
		if (pressedCommand == this.cmdSendMessage) {
			sendInput();
			this.show(display, this.callBackObject);
			return;
		} else if (pressedCommand == this.cmdBack) {
			goBack = true;
			if (ContactListManager.instance != null) {
				ContactListManager.instance.listBuilt = true;
			}
		} else if (pressedCommand == this.cmdEndChat) {
			goBack = true;
			// End Chat also drops the chat from the active list and resets the form and commands.
			this.chat.clearHistory();
			ContactListManager.activeChats.removeElement(this.chat);
			this.reset();
		} else if (pressedCommand == this.cmdClearHistory) {
			this.chat.clearHistory();
			this.show(display, this.callBackObject);
			return;
		}
		if (goBack) {
	        // A callback of any other type, or null, leaves the display unchanged.
	        if (this.callBackObject instanceof ContactListManager) {
	        	ContactListManager.openContact( ContactListManager.activeContact ).show(display, null);
	        } else if (this.callBackObject instanceof FriendsScreen) {
	        	ProfileMenu.forContact( FriendsScreen.getInstance().getChosenFriend() ).show();
			} else if (this.callBackObject instanceof ActiveChatsScreen) {
				ActiveChatsScreen.instance.show();
			}
			return;
		}
	}
	
	public boolean isShowing() {
		// show must have run first, because form is null until buildScreen creates it.
		if (( AccountListScreen.instance.currentView instanceof ChatScreen )
				&& (this.form.isShown())) {
			return true;
		}
		return false;
	}
}
