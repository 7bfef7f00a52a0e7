package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * Shared chat registry; the constructor registers itself as the instance.
 */
public class ChatManager {
	
	public static ChatManager instance;
	
	// Map from the associated object of a chat to its Chat object:
	public Hashtable chatsByKey = new Hashtable();

	private ChatManager() {
		instance = this;		
	}
	
	public static ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}
	
	/**
	 * A matching existing chat replaces the new one on the screen. Only new chats are added to
	 * ContactListManager.activeChats, and to chatsByKey when they have an associated object.
	 * Returns the screen as an Object.
	 */
	public Object openChat(  String uin, String displayName, boolean online, Object associatedObj   ) {
		Chat chat = new Chat();
		chat.setString( (byte) 0, uin );
		chat.setString( (byte) 3, displayName );
		chat.setAssociatedObject( associatedObj );
		Chat existing = ContactListManager.openContact( null ).findMatch(chat);
		ChatScreen screen = ( AccountListScreen.instance == null ) ? null : AccountListScreen.instance.getActiveHandler();
		// A new screen is made only when no active handler exists.
		if ( ( AccountListScreen.instance == null ) ||  screen == null ) {
			screen = ChatScreen.openWithContact( chat, chat.getContact(), (Profile) associatedObj );
			screen.setChat( chat );
			if ( AccountListScreen.instance != null ) AccountListScreen.instance.setActiveHandler( screen );
		} else {
			screen.setChat( chat );
		}
		if (existing == null) {  // this chat does not exist:
			chat.setContact( new BuddyContact( chat ) );
			// The online state is stored as byte 1 or 0.
			chat.setByte( (byte) 1, online ? (byte)1 :(byte)0 ); 
			ContactListManager.activeChats.addElement(chat);
			if ( associatedObj != null ) this.chatsByKey.put( associatedObj, chat );
		} else {
			screen.setChat( existing );
		}
		
		return screen;
	}

	/**
	 * A null screen is ignored; the callback is always FriendsScreen.
	 */
	public void showChat( Object chatScreen, Display display ) {
		if (chatScreen == null) {
			return;
		}		
		((ChatScreen) chatScreen).show(display, FriendsScreen.getInstance());
	}
	
}
