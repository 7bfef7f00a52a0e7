/*
 * Keeps the user's IM accounts in the accounts Vector and draws them as rows of an IMPLICIT
 * ListScreen, followed by two fixed rows for adding an account and viewing active chats. It is
 * also the command listener for that list and for the screens opened from it. For most commands,
 * commandAction stores an action code (and sometimes lastCommand) in fields and starts a new
 * Thread on this object; run reads them back and does the work off the event thread. currentView
 * tells commandAction which screen sent a command. listLoaded gates refreshAccountList and the
 * redraw in onAccountsReceived.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class AccountListScreen extends ScreenController implements Runnable {

    /**
     * Handed to LoginHandler.getInstance in the constructor; the rest of the code reaches the
     * handler through getInstance(null).
     */
    private ServerConnection session;

    /**
     * BuddyContact entries in row order, so account i is list row i and rows from accounts.size()
     * onward are the two fixed rows.
     */
    public Vector accounts;

    /**
     * Points to the most recently constructed screen.
     */
    public static AccountListScreen instance;
    /**
     * Indexed by the byte in field 0 of an account's contact entry. It is static, but every
     * constructor assigns it again.
     */
    private static String[] iconPaths;
    public ListScreen accountList;
    private Command selectCommand;
    private Command deleteCommand;
    private Command backCommand;
    /**
     * Read by commandAction and startChat to tell which screen a command came from; this class
     * itself only sets it to null or to itself.
     */
    public Object currentView;
    /**
     * False until the first refreshAccountList call; while it is false, a refresh only sets it and
     * onAccountsReceived does not redraw.
     */
    private boolean listLoaded;

    /**
     * Set by onAccountsReceived; until then each refresh also shows the waiting alert.
     */
    private boolean accountsReceived;

    public static boolean pendingBack = false; //flag to keep track of whether we must go all the way back to the friends screen when the back command is pressed
    /**
     * Chat screen opened last, by startChat, openChat or setActiveHandler; action 3 forwards chat
     * commands to it.
     */
    private ChatScreen activeHandler;
    private Command lastCommand;
    /**
     * Work code read by run: 0 select on the account list, 1 open an active chat, 2 delete an
     * account, 3 chat screen command, 4 contact list command.
     */
    private byte action;
    public AccountListScreen(Display display, Displayable nextScreen, ServerConnection conn) {
        super (display, null, nextScreen);

        currentView = null;
        listLoaded = false;
        accountsReceived = false;

        this.session = conn;
        iconPaths = new String[]{"/uk.png", "/msn.png", "/gt.png", "/ym.png", "/icq.png", "/aim.png", "/uk.png", "/uk.png", "/uk.png"};

        // Registers the connection with LoginHandler before the keep-alive is sent through
        // getInstance(null).
        LoginHandler.getInstance(this.session);
        LoginHandler.getInstance(null).sendKeepAlive();

        selectCommand = new Command(LangStrings.translate("Select"), Command.OK, 2);
        // With both at Command.OK, the lower priority value 1 ranks Delete ahead of Select 2.
        deleteCommand = new Command(LangStrings.translate("Delete Account"), Command.OK, 1);
        backCommand = new Command(LangStrings.translate("Back"), Command.BACK, 3);
       
       accounts = new Vector();

       instance = this;
       this.action = 0;
    }

     /**
      * On the very first call, refreshAccountList only sets listLoaded, so accountList stays as it was
      * (null if never built).
      */
     public Displayable getDisplayable() {
        refreshAccountList();
        currentView = this;
        return accountList;
    }

     public void commandAction(Command command, Displayable disp) {

           // A select on the account list, or a select or Chat from active chats, is handed to a
           // new thread; from any other view this branch drops the command.
           if (command == ListScreen.selectCommand || (currentView instanceof ActiveChatsScreen && command == ActiveChatsScreen.instance.chatCommand)) {
            if (currentView instanceof ActiveChatsScreen) {
                this.action = 1;
            } else if (currentView instanceof AccountListScreen) {
                this.action = 0;
            } else {
                return;
            }
            (new Thread(this)).start();

        } else  if (command == backCommand) {
            // Clearing and dropping the list makes the next refresh create a new ListScreen; the
            // screen held by the superclass is then shown.
            this.accountList.deleteAll();
            this.accountList = null;
            super.display.setCurrent(this.screen);

            return;
        } else if (command == deleteCommand) {
            this.action = 2;
               (new Thread(this)).start();
            return;
        }
           // Commands not matched above are routed by view: chat screen commands become action 3
           // and contact list commands action 4, each run on a new thread.
           if (currentView instanceof ChatScreen) {
            this.action = 3;
            this.lastCommand = command;
              (new Thread(this)).start();
            return;
        } else if (currentView instanceof ContactListManager) {
            this.lastCommand = command;
            this.action = 4;
              (new Thread(this)).start();
        }

        
        // Registration form commands are handled here on the event thread, without a worker
        // thread.
        if (currentView instanceof AccountRegistration) {
            if (command == AccountRegistration.instance.backCommand) {
                AccountRegistration.instance.returnToMenu();
                return;
            } else if (command == AccountRegistration.instance.okCommand) {
                AccountRegistration.instance.submit();
                return;
            }
        }

          if (currentView instanceof ActiveChatsScreen) {
            if (command == ActiveChatsScreen.instance.backCommand) {
                // With pendingBack set, back jumps to the friends screen once and clears the flag;
                // otherwise the account list is redrawn.
                if (pendingBack) {
                    super.display.setCurrent(FriendsScreen.getInstance().getScreen());
                    pendingBack = false;
                } else {
                    // Set first so refreshAccountList builds the list instead of only setting the
                    // flag.
                    listLoaded = true;
                    refreshAccountList();
                    super.display.setCurrent(accountList);
                }
                return;


            } else if (command == ActiveChatsScreen.instance.chatCommand || command == ListScreen.selectCommand) {

                // A select or Chat command from active chats was already dispatched as action 1 above.
                return;
            }
        }
   }

      /**
       * Merges accounts from the server into the cache. A received account is added only when no
       * cached account has the same name and protocol byte. So with cached ("a", 1), a delivery of
       * ("a", 1) and ("a", 2) adds only ("a", 2), and repeated deliveries add no duplicate rows.
       * Each received Chat is wrapped in a new BuddyContact.
       */
      public void onAccountsReceived(Vector uninitialisedAccounts) {
        this.accountsReceived = true;

        

        boolean exists = false;
        for (int i = 0; i < uninitialisedAccounts.size(); ++i) {
            exists = false;
            String accountName = this.getAccountName(new BuddyContact((Chat) uninitialisedAccounts.elementAt(i)));
            byte accountProtocol = this.getAccountProtocol(new BuddyContact((Chat) uninitialisedAccounts.elementAt(i)));

            for (int j = 0; j < accounts.size(); ++j) {
                String cachedAccountName = this.getAccountName(this.getAccount(j));
                byte cachedAccountProtocol = this.getAccountProtocol(this.getAccount(j));

                if (accountName.equals(cachedAccountName) && accountProtocol == cachedAccountProtocol) {
                    exists = true;
                    break;
                }
            }
            if (exists == false) { //need to build list of cached accounts still

                this.accounts.addElement(new BuddyContact((Chat) uninitialisedAccounts.elementAt(i)));
            }
        }

        
        // Redraws only if the list was already asked for; otherwise the first real refresh picks
        // up the merged accounts.
        if (listLoaded) {

            this.refreshAccountList();
            listLoaded = true; //only refresh if refresh was called before we received the accounts list
        }
   }

       public Displayable getScreen(boolean forwardNavigation) {
        // Forward navigation sets listLoaded first so the refresh really rebuilds; any other call
        // returns null.
        if (forwardNavigation) {

            this.listLoaded = true;
            this.refreshAccountList();
            return accountList;
        }

        return null;
   }

        /**
         * The first call only sets listLoaded. Every later call rebuilds all rows from the
         * accounts cache, reusing the existing ListScreen, and adds the commands and listener
         * again.
         */
        public void refreshAccountList() {
           if (!listLoaded) {
               listLoaded = true;
               return;
           }
        
        if (this.accountList == null)
            accountList = new ListScreen(LangStrings.translate("Chat"), List.IMPLICIT);
        // Emptying the list first keeps a rebuild from appending the rows a second time.
        accountList.deleteAll();
        // The list is still built from cached accounts. The alert then returns to accountList.
        if (!this.accountsReceived) {
            MORANGE.instance.showAlert(LangStrings.translate("Chat"), LangStrings.translate("Yet to receive accounts list"), 150, null, accountList);
        }
        
        this.buildAccountList();

        accountList.addCommand(backCommand);
        accountList.addCommand(deleteCommand);
        accountList.setCommandListener(this);
        if (this.accountsReceived) // else the alert above stays and goes on to accountList
            super.display.setCurrent(accountList);
        currentView = this;

   }


    /**
     * Name and protocol both come from field 0 of the contact entry, read once as a string and
     * once as a byte; the byte also picks the icon.
     */
    public String getAccountName(BuddyContact account) {
        return account.getContactEntry().getString((byte)0);
    }


    public byte getAccountProtocol(BuddyContact account) {
        return account.getContactEntry().getByte((byte)0);
    }

    public BuddyContact getAccount(int index) {
        return (BuddyContact) this.accounts.elementAt(index);
    }

        /**
         * Redraws one account's row in place, by state: 2 online and updating contacts, 1 logging
         * in, 3 username/password problem, 5 new message, anything else offline. States 1 and 3
         * use the alert style, and 1, 3 and any other state use a grayscale icon. A contact not
         * found in accounts is ignored. The row index equals the account index because
         * buildAccountList writes accounts first. Errors while loading the icon are printed, and
         * the row is left as it was.
         */
        public void updateAccountItem(BuddyContact account) {
        int index = this.accounts.indexOf(account);
        if (this.accounts == null || index == -1) {
            return;

        } else {
            BuddyContact contact = (BuddyContact) this.accounts.elementAt(index);
            String iconPath = "default";
             byte iconIndex = contact.getContactEntry().getByte((byte)0);
             // A protocol byte at or past the icon table length falls back to the first icon.
             if (iconIndex >= this.iconPaths.length) iconIndex = 0;
             iconPath = this.iconPaths[iconIndex];
            try {
                if (contact.getState() == 2) {
                     accountList.setElement(index, " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Online. Updating Contacts"), Image.createImage(iconPath), Styles.listItem);
                } else if (contact.getState() == 1) {
                    accountList.setElement(index, " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Logging in") + "..", Assets.toGrayscale(Image.createImage(iconPath)), Styles.listItemAlert);
                } else if (contact.getState() == 3) {
                        accountList.setElement(index, " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Check username/password"), Assets.toGrayscale(Image.createImage(iconPath)), Styles.listItemAlert);
                } else if (contact.getState() == 5)  {
                        accountList.setElement(index, " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("New Message"), Image.createImage(iconPath), Styles.listItem);

                } else {
                     accountList.setElement(index, " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Offline"), Assets.toGrayscale(Image.createImage(iconPath)), Styles.listItem);
                }

           } catch  (Exception e) {
               e.printStackTrace();
           }

        }

        
   }

      /**
       * Queues three values per row for ImageLoader.load: the label, the icon path and a Byte
       * type. Types are 0 for online or new message, 3 for logging in or a credential problem, 4
       * for offline, and 1 for the fixed rows. Accounts come first and the two fixed rows last,
       * which handleSelect relies on. With two accounts, rowData holds 12 elements, row 2 is "Add
       * IM Account" and row 3 is "View Active Chats".
       */
      private void buildAccountList() {
          if (this.accounts == null) return;

          Vector rowData = new Vector();

            for (int i = 0; i < this.accounts.size(); ++i) {

                BuddyContact contact = (BuddyContact) accounts.elementAt(i);
                String iconPath = "default";

                String listItem = null;
                Byte type = null;
                byte iconIndex = contact.getContactEntry().getByte((byte)0);
                if (iconIndex >= this.iconPaths.length) iconIndex = 0;
                iconPath = this.iconPaths[iconIndex];

                switch (contact.getState()) {
                    case 2:
                        listItem = " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Online");
                        type = new Byte((byte) 0);
                        break;

                    case 5:
                        listItem = " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("New Message");
                        type = new Byte((byte) 0);
                        break;

                    // default sits in the middle of the switch, but it only matches states other
                    // than 1, 2, 3 and 5, so its position does not change the result.
                    default:
                        listItem = " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Offline");
                        type = new Byte((byte) 4);
                        break;

                    case 1:
                        listItem = " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Logging in") + "..";
                        type = new Byte((byte) 3);
                        break;

                    case 3:
                        listItem = " " + contact.getContactEntry().getString((byte)0) + '\n' + " " + LangStrings.translate("Check username/password");
                        type = new Byte((byte) 3);
                        break;

                }


                rowData.addElement(listItem);
                rowData.addElement(this.iconPaths[iconIndex]);
                rowData.addElement(type);

            }


             rowData.addElement(LangStrings.translate("Add IM Account"));
                rowData.addElement("/add.png");
                rowData.addElement(new Byte((byte) 1));


             rowData.addElement(LangStrings.translate("View Active Chats"));
              rowData.addElement("/search.png");
              rowData.addElement(new Byte((byte) 1));


            //load the assets:
            ImageLoader.load(accountList, rowData);
      }

      /**
       * Unless the contact entry is incomplete, first redraws the row as logging in with a grey
       * icon. It then opens the contact list screen for the account, with accountList as the
       * screen to return to. Errors while redrawing the row are swallowed, so the contact list
       * still opens.
       */
      public void openAccount(int index) {
           String iconPath = "default";
           BuddyContact contact = (BuddyContact) accounts.elementAt(index);
           byte iconIndex = contact.getContactEntry().getByte((byte)0);
           if (iconIndex >= this.iconPaths.length) iconIndex = 0;
           iconPath = this.iconPaths[iconIndex];

           try {
               if (!contact.getContactEntry().isIncomplete()) {
                   
                   Image grey = Assets.toGrayscale(Image.createImage(iconPath));

                   accountList.setElement(index, " " + contact.getContactEntry().getString((byte)0) + '\n' + LangStrings.translate("Logging in") + "..", grey, Styles.listItemAlert);
               }

          } catch (Exception e) {

         }

          ContactListManager.openContact(this.getAccount(index)).show(super.display, accountList);
           
          
      }

        /**
         * Acts only when the contact list is showing: un-archives the selected chat, sets its
         * contact's state to 2, and opens a ChatScreen that returns to currentView. Returns
         * whether a chat was opened.
         */
        private boolean startChat() {
                if (currentView instanceof ContactListManager) {
                    Chat buddy = ContactListManager.instance.getSelectedEntry();
                    buddy.archived = false;
                    buddy.getContact().setState(2);
                    activeHandler = ChatScreen.open(buddy, buddy.getContact());
                    activeHandler.show(super.display, currentView);
              
                    return true;
                } else {
                    return false;
                }
        }

    /**
     * Works by row position. With 3 accounts the list has 5 rows: row 3 (size minus 2) opens the
     * registration form, row 4 (size minus 1) opens active chats, and rows 0 to 2 open accounts.
     */
    private void handleSelect() {
           if (accountList.getSelectedIndex() == accountList.getSize() - 2) {
                  AccountRegistration.getInstance(super.display, this).showForm();
           } else if (accountList.getSelectedIndex() == accountList.getSize() - 1) {
               ActiveChatsScreen.getInstance(super.display).show();
           } else {
               openAccount(accountList.getSelectedIndex());
               
           }
    }

    /**
     * Takes the chat at the active chats screen's selected index from
     * ContactListManager.activeChats. Any exception while getting it returns without opening
     * anything.
     */
    private void openChat() {
           Chat buddy;
         try {

               buddy = (Chat) ContactListManager.instance.activeChats.elementAt(ActiveChatsScreen.instance.getSelectedIndex());
         } catch (Exception e) {
              return; //cannot get buddy
         }

         buddy.archived = false;
         this.activeHandler = ChatScreen.open(buddy, buddy.getContact());
         this.activeHandler.show(super.display, currentView);
            // The account's state is set to 2 only after the chat screen is shown.
            this.activeHandler.getAccount().setState(2);
    }

       public void vibrate(int duration) {
           super.display.vibrate(duration);
    }

    /**
     * The two fixed rows have no entry in accounts, so a delete on them is ignored. The delete
     * request is sent first, and then the account is removed locally without waiting for a reply.
     */
    private void deleteAccount() {
        if (accountList.getSelectedIndex() >= this.accounts.size()) return;
        //send delete request
        BuddyContact contact = (BuddyContact) this.accounts.elementAt(accountList.getSelectedIndex());

        Vector notification = new Vector();
        notification.addElement(contact);
        // Request type 11 carries the deleted contact as the single element of a Vector.
        LoginHandler.getInstance(null).sendRequest((byte)11, notification, null, 1, null);

        // Removing the entry shifts later accounts down one index; getDisplayable then rebuilds
        // the rows so rows and accounts line up again.
        this.accounts.removeElementAt(accountList.getSelectedIndex());
        super.display.setCurrent(this.getDisplayable());
    }

       public void goBack() {
           // getScreen(true) sets listLoaded, so the list is rebuilt before it is shown.
           super.display.setCurrent(this.getScreen(true));

    }

       public ChatScreen getActiveHandler(){
        return activeHandler;
    }

       public void setActiveHandler(ChatScreen handler) {
        activeHandler = handler;
    }

        /**
         * Runs on the thread started by commandAction and reads the action and lastCommand values
         * stored just before the start; codes outside 0 to 4 do nothing.
         */
        public void run() {
           switch (this.action) {
               case 0:
                   this.handleSelect();
                    break;
                case 1:
                    this.openChat();
                    break;
               case 2:
                    this.deleteAccount();
                    break;
               case 3:
                    // Action 3 needs activeHandler, which an earlier chat open or setActiveHandler
                    // assigns.
                    this.activeHandler.handleCommand(this.lastCommand, super.display);
                    break;
               case 4:
                    this.handleMenu();
                    break;
           }
        }

        /**
         * Handles contact list commands: back and logout redraw the account list, chat opens a
         * conversation through startChat, and view chats shows active chats. Any other command is
         * ignored.
         */
        private void handleMenu() {
            if (this.lastCommand == ContactListManager.instance.backCommand) {
                // Both back and logout set listLoaded so refreshAccountList draws the account list
                // again.
                ContactListManager.instance.listBuilt = true;
                this.listLoaded = true;
                this.refreshAccountList();

               
           } else if (this.lastCommand == ContactListManager.instance.logoutCommand) {
                  ContactListManager.instance.logout();
                
                 // Logout switches currentView back to this list before the redraw, so later
                 // commands are read as account list commands.
                 this.currentView = this;
                   this.listLoaded = true;
                   this.refreshAccountList();
                   

               } else if (this.lastCommand == ContactListManager.instance.chatCommand) {
                       this.startChat();

               } else if (this.lastCommand == ContactListManager.instance.viewChatsCommand) {
                           ActiveChatsScreen.getInstance(super.display).show();

               }
        }

}
