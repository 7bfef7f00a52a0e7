/*
 * Shows one page of friend-search results as a list. A single instance is created lazily, and
 * every command from the list goes to FriendsController.instance. showResults stores the page,
 * renders one row per profile and shows the list; getSelectedResult maps the selected row back to
 * its profile. Page numbers in the title come from FriendSearch.defaultRequest.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class SearchResultsScreen{
  private static SearchResultsScreen instance;
  private Profile selectedFriend;
  public ListScreen resultsList;
  private Display display;
  public Command nextCommand;
  public Command prevCommand;
  public Command backCommand;
  public Command newSearchCommand;
  public Vector results;

  private SearchResultsScreen(){
    this.resultsList=new ListScreen(LangStrings.translate("Search Results"), 3, Styles.listStyle);
    // A placeholder row; only the new-search command is attached until the first showResults adds
    // paging and back.
    this.resultsList.addElement(LangStrings.translate("<Waiting for results>"), null, Styles.statusStyle);
    // The page size is appended to the translated label.
    this.nextCommand=new Command(LangStrings.translate("Next") + SearchQuery.defaultPageSize, Command.ITEM, 1);
    this.prevCommand=new Command(LangStrings.translate("Prev") + SearchQuery.defaultPageSize, Command.ITEM, 1);
    this.backCommand=new Command(LangStrings.translate("Back to main"), Command.ITEM, 2);
    this.newSearchCommand = new Command(LangStrings.translate("New Search"), Command.BACK, 1);
    this.resultsList.addCommand(this.newSearchCommand);
    this.resultsList.setCommandListener(FriendsController.instance);
    this.display=MORANGE.instance.display;
    this.instance=this;
  }
  public static SearchResultsScreen getInstance(){
    if(instance==null) new SearchResultsScreen();
    return instance;
  }
  
  public boolean isCurrentUser(Profile f){
      // Compares the profile's string 0 with the logged-in user name; 0 means they are equal.
      return StringUtil.compare(f.getString((byte) 0),MORANGE.instance.userName)==0;
  }

  public Profile getSelectedFriend(){
      return this.selectedFriend;
  }
  
  public void refresh() {
      // Does nothing before the first showResults has stored a page.
      if (results != null) {
          showResults(results);
      }
  }

  public void showResults(Vector results){
    if((results==null)||(results.size()==0)){
        // With no results, an alert shows for 1000 ms and then returns to the search form; the
        // stored results and the list are left as they were.
        MORANGE.instance.showAlert(
                LangStrings.translate("Search"), LangStrings.translate("Found no friends"), 1000,
                null, SearchScreen.getInstance().searchForm);
        return;
    }
    this.results=results;
    this.resultsList.deleteAll();
      SearchQuery query=FriendSearch.defaultRequest;
      // With offset 20, totalCount 35 and page size 10 the title ends "( 3 of 4 )": 20/10+1 and
      // 35/10+1.
      this.resultsList.setTitle(LangStrings.translate("Search Results") + "( " + ( (query.offset/SearchQuery.defaultPageSize) + 1 ) + " of " + ( (query.totalCount/SearchQuery.defaultPageSize) + 1) + " )");
    Profile profile = null;
    String s;
    int extraLength;
    Vector names = new Vector();
    for (int i = 0; i < results.size(); i++) {
        profile = (Profile) results.elementAt(i);
        s = profile.getDisplayName();

        int len = s.length();
        // Names over 27 characters are cut to 24 plus "...": for length 40, extraLength is
        // 40+5-32=13, then 16, so 24 characters are kept.
        extraLength=(len+5)-32;
        if (extraLength >0 ) {
            extraLength += 3;
        String sub = s.substring(0, len - extraLength);
        s = sub + "...";
                   }
        // Three entries per row for ImageLoader: name, no icon, and Byte 5.
        names.addElement(s);
        names.addElement(null);
        names.addElement(new Byte((byte) 5));
        }
    this.resultsList.addCommand(this.nextCommand);
    this.resultsList.addCommand(this.prevCommand);
    this.resultsList.addCommand(this.backCommand);
    this.resultsList.removeCommand(this.newSearchCommand);
    this.resultsList.addCommand(this.newSearchCommand);
    this.resultsList.setCommandListener(FriendsController.instance);
    FriendsController.currentScreen = this;
    ImageLoader.load(this.resultsList, names);
    this.display.setCurrent(this.resultsList);
  }

  public Profile getSelectedResult(){
    // Row and result indexes match because each result adds exactly one row.
    return (Profile)this.results.elementAt(this.resultsList.getSelectedIndex());
  }

  public void clearResults(){
    this.results.removeAllElements();
    this.resultsList.deleteAll();
  }
}
