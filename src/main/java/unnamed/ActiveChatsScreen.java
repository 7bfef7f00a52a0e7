/*
 * Singleton screen listing ContactListManager's active chats. show rebuilds every row and hands
 * commands to AccountListScreen.instance, setting this as its current view, while updateChatEntry
 * redraws one row. Rows follow the order of activeChats, so a list index from getSelectedIndex is
 * also a chat index.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ActiveChatsScreen {
  public static ActiveChatsScreen instance = null;
  private ListScreen chatList;
  private Display display;
  public boolean hasChats = false;
  public Command chatCommand = new Command(LangStrings
      .translate("Chat"), Command.OK, 1);
  public Command backCommand = new Command(LangStrings
      .translate("Back"), Command.BACK, 2);
  private ActiveChatsScreen() {
    
  }
  public static ActiveChatsScreen getInstance(Display d) {
    if (instance == null) {
      instance = new ActiveChatsScreen(); 
    }
    instance.display = d;
    return instance; 
  }
  public void show() {
    if (chatList == null)
      chatList = new ListScreen(LangStrings.translate("Active Chats"), List.IMPLICIT);
    ContactListManager clm = ContactListManager.instance;
    chatList.deleteAll();
    Vector rowData = new Vector();
    // Each chat adds three rowData entries for ImageLoader: the title, the icon path, and byte 7
    // if it has a new message or 5 otherwise.
    for(int n = 0; n < clm.activeChats.size(); n++) {
      Chat c = (Chat)clm.activeChats.elementAt(n);
      String title = c.getTitle();
      // Long titles are cut to lineWidthChars including the dots: width 20 and a 25-character
      // title give over 5, keeping 17 characters plus three dots.
      int over = title.length() - MORANGE.lineWidthChars;
      if (over > 0)
          title = title.substring(0, 
              (title.length() - (over+3))) + "...";
      rowData.addElement(title);
      rowData.addElement("/online.png");
      
      if (c.hasNewMessage)
      rowData.addElement(new Byte((byte) 7));
      else 
        rowData.addElement(new Byte((byte) 5));

    }
    // With no chats, only a placeholder row is added and the Chat command is not, and rowData is
    // dropped so no images load.
    if (clm.activeChats.size() == 0) {
      rowData = null;
      chatList.addElement("<" + LangStrings.translate("No Active Chats")
          + ">", null, Styles.placeholderEntry);
    } else {
      chatList.addCommand(chatCommand);
    }
    chatList.addCommand(backCommand);
    chatList.setCommandListener(AccountListScreen.instance);
    AccountListScreen.instance.currentView = this;

    display.setCurrent(chatList);
    if (rowData != null)
      ImageLoader.load(chatList, rowData);

  }
  public int getSelectedIndex() {
    return chatList.getSelectedIndex();    
  }
  public void updateChatEntry(Chat chat) {
    ContactListManager clm = ContactListManager.instance;
    for(int n = 0; n < clm.activeChats.size(); n++) {
      Chat c = (Chat)clm.activeChats.elementAt(n);
      
      // Since rows mirror activeChats, index n is also the row to replace, and only the first
      // match is updated.
      if (c.matches(chat, 2)) {
        String title = c.getTitle();
        int over = title.length() - MORANGE.lineWidthChars;
        if (over > 0)
            title = title.substring(0, 
                (title.length() - (over+3))) + "...";
        Image img = null;
          try {
          img = Image.createImage("/online.png");
          img = Assets.toGrayscale (img);
          img = Assets.adjustColor (img, -50, 50, -50);
          chatList.setElement(n, title, img, Styles.chatEntry);
          } catch (IOException e) {
            e.printStackTrace();
          }
        break;
      }
    }
    
  }
}
