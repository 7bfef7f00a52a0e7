/*
 * Shows the user's contacts as a list and routes the list's commands to the profile menu, the
 * previous screen or the active chats view. A single instance is created by create and later
 * returned by getInstance. showFriends rebuilds every row from the friends Vector in the same
 * order, so a list index is also an index into friends. The static currentTarget records whether
 * this screen or an open chat is in front: commandAction acts only while it is this screen, and
 * handleMessage uses it to decide whether to redraw the chat. Outgoing requests are wrapped by
 * sendMessage and queued on the ServerConnection.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class FriendsScreen extends ScreenController implements CommandListener{
  private static FriendsScreen  instance;
  public ServerConnection connection;
  private Profile ownProfile;
  public Vector friends;
  public static Object currentTarget;
  public ListScreen friendList;
  private boolean loaded=false;
  private Command backCommand;
  private Command chatsCommand;
  public Profile selectedFriend;
  private boolean fromCallScreen;
  private FriendsScreen(Display display, Displayable screen,ServerConnection conn){
    super(display, null, screen);
    // instance is static, so this assignment is what makes getInstance return non-null.
    this.instance=this;
    this.connection=conn;
    chatsCommand=new Command(LangStrings.translate("View Active Chats"), Command.OK, 1);
    backCommand=new Command(LangStrings.translate("Back"), Command.BACK, 3);
    // Runs only on first creation, because create reuses the instance after that.
    Messenger.getInstance().requestSync();
  }

  public static FriendsScreen create(Display display, Displayable screen,ServerConnection conn){
    if(FriendsScreen.instance==null){
      new FriendsScreen(display,screen,conn);
    }else{
      // Later calls rebind the existing instance to the new display, screen and connection instead
      // of building a new one.
      FriendsScreen.instance.display=display;
      FriendsScreen.instance.screen=screen;
      FriendsScreen.instance.connection=conn;
    }
    return FriendsScreen.instance;
  }

  public static FriendsScreen getInstance(){
    return FriendsScreen.instance;
  }
  public void clearList(){
    if(this.friendList!=null){
      this.friendList.deleteAll();
      this.friendList=null;
    }
  }
  
  public void showFriends(){
      // The list is kept across calls and emptied here; clearList drops it so that the next call
      // builds a fresh one.
      if(this.friendList==null) this.friendList=new ListScreen(LangStrings.translate("Friends"), 3, Styles.listStyle);
      this.friendList.deleteAll();

      // Filled with three entries per friend for ImageLoader: label, icon path, then Byte 5 if
      // online or Byte 6 if not.
      Vector data=new Vector();
      String icon;
      byte gender;
      if((this.friends!=null)){
        for(int i=0;i<this.friends.size();i++){
          Profile f=(Profile)this.friends.elementAt(i);
          gender=f.getByte((byte) 2);
          // Unless byte 1 equals 3, the icon is unknown; otherwise gender 1 gives female, 2 gives
          // male, and any other value gives unknown.
          if(f.getByte((byte) 1)!=3){
            icon="/unknown.png";
          }else{
            if(gender==1){
              icon="/female.png";
            }else if(gender==2){
              icon="/male.png";
            }else{
              icon="/unknown.png";
            }
          }
          // An empty display string falls back to the id without its domain.
          data.addElement(f.getString((byte) 2).compareTo("")==0 ? f.getIdWithoutDomain() : f.getString((byte) 2));
          data.addElement(icon);
          if(f.isOnline())
            {data.addElement(new Byte((byte) 5));}
          else
            {data.addElement(new Byte((byte) 6));}
        }
      }
      this.loaded=true;
      this.currentTarget=this;
      this.friendList.addCommand(this.chatsCommand);
      this.friendList.addCommand(this.backCommand);
      this.friendList.setCommandListener(this);
      super.display.setCurrent(this.friendList);
      ImageLoader.load(this.friendList, data);

  }

  public void addFriendItem(Profile f)
  {
      if(f == null) return;
      // The row is located by f's position in friends, which relies on the list and friends
      // keeping the same order.
      int index = friends.indexOf(f);

      Image icon=null;
      byte gender;
      String filename = "";
      gender = f.getByte((byte) 2);
      if (f.getByte((byte) 1) != 3)
      {
          filename = "/unknown.png";
      }
      else
      {
          if (gender == 1)
          {
              filename = "/female.png";
          }
          else if (gender == 2)
          {
              filename = "/male.png";
          }
          else
          {
              filename = "/unknown.png";
          }
      }
      try
      {
          // If loading fails, icon stays null and the stack trace is printed.
          icon = Image.createImage(filename);
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      String name = f.getString((byte) 2).compareTo("")==0 ? f.getIdWithoutDomain() : f.getString((byte) 2);

      if (f.isOnline())
      {
          // Offline friends get a grayscale copy of the same icon.
          friendList.setElement(index, "" + name, icon, Styles.itemStyle);
      }
      else
          friendList.setElement(index, "" + name, Assets.toGrayscale(icon), Styles.itemStyle);

  }

  public Displayable getScreen(){
    this.showFriends();
    FriendsController.currentScreen = this;
    // Reset on every entry; onReturn sets it again when coming back from a call, which makes Back
    // return to the call screen.
    this.fromCallScreen = false;
      return friendList;
  }

  public void commandAction(Command c, Displayable d){
    if(this.currentTarget instanceof FriendsScreen){
      if(c==ListScreen.selectCommand){
          // Valid because showFriends adds exactly one row per friend, in order.
          Profile f = (Profile)this.friends.elementAt(this.friendList.getSelectedIndex());
          this.selectedFriend = f;
          FriendsController.getInstance().fromSearchResults=false;

        ProfileMenu.forContact(f).show();
      }else if(c==backCommand){
        // Dropping the list here forces showFriends to create a new ListScreen next time.
        this.clearList();
          if (fromCallScreen)
              CallController.getInstance().showMainScreen();
          else
              FriendsController.getInstance().showFriendsMenu();

      }else if(c==chatsCommand){
        AccountListScreen.instance.pendingBack=true;
        ActiveChatsScreen.getInstance(super.display).show();
      }
    }
  }

  public Profile getOwnProfile(){
    return this.ownProfile;
  }

  public void setOwnProfile(Profile profile){
    // The first profile is stored as given; later profiles are merged into it only if they have
    // details, so the same object is kept.
    if(this.ownProfile==null){
      this.ownProfile=profile;
    }else if(profile.hasDetails()){
      this.ownProfile.setPayload(profile);
    }
  }

  public void acceptFriend(Profile f){
    // ORs bit 1 into byte 1 locally, then sends command 4 with the friend's id (string 0).
    f.setByte((byte) 1,(byte)(f.getByte((byte) 1)|1));
    Vector data=new Vector();
    data.addElement(f.getString((byte) 0));
    this.sendMessage((byte) 4,data,null,0);
    ProfileMenu.forContact(f).show();
  }

  public void openChat(Profile remoteUser,boolean show){
    if(remoteUser==null){
      return;
    }
    Object chat=remoteUser.getPayload();
    ChatManager manager=ChatManager.getInstance();
    // Replaces the payload read just above with the chat from ChatManager, and stores it back on
    // the profile.
    chat=manager.openChat(remoteUser.getString((byte) 0),remoteUser.getDisplayName(),remoteUser.isOnline(),remoteUser);
    remoteUser.setPayload(chat);
    if(show==true){
      manager.showChat(chat,super.display);
    }
    // With a chat as target, commandAction ignores list commands and handleMessage can match
    // incoming chats against it.
    this.currentTarget=chat;
  }

  public void sendMessage(byte cmd,Vector data,String uid,int deliverymode){
    Message msg=new Message(cmd,data);
    // uid may be null, as in acceptFriend; 14 is passed as a fixed argument for every message.
    this.connection.enqueue(uid,14,deliverymode,msg,null);
  }

  public void handleMessage(Chat chat){
    // activeChat is null when no chat screen is in front; the matches call below is reached only
    // when it is one.
    Chat activeChat=(this.currentTarget instanceof ChatScreen)?ChatScreen.instance.getChat():null;
    if((this.currentTarget instanceof ChatScreen)&&(activeChat.matches(chat,3))&&(ChatScreen.instance.isShowing())){
      ChatScreen.instance.show(super.display,this);
    }else if((AccountListScreen.instance!=null)&&(AccountListScreen.instance.currentView instanceof ActiveChatsScreen)){
      ActiveChatsScreen.getInstance(super.display).updateChatEntry(chat);
    }
  }

  public void onReturn(Object back){
      if(back instanceof CallController) {
          fromCallScreen =true;
      }
  }

    public Profile getChosenFriend() {
        return selectedFriend;
    }
}
