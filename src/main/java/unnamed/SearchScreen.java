package unnamed;

import Main.MORANGE;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class SearchScreen 
{
  
  /**
   * Searchscreens singleton
   */
  private static SearchScreen instance = null;
  /**
   * The searchscreen
   */
  public ItemForm searchForm = new ItemForm(
      LangStrings.translate("Search"), Styles.form);
  /**
   * The filter used to search only for online users and users with picture
   */
  private ChoiceGroup onlineFilter = new ChoiceGroup("", 2, Styles.checkboxGroup);
  /**
   * The filter used to search for specific genders
   */
  private ChoiceGroup genderFilter = new ChoiceGroup(
      LangStrings.translate("Gender"), 4, Styles.popupGroup);
  /**
   * The filter used to search for specific locations
   */
  private ChoiceGroup locationFilter = new ChoiceGroup(
      LangStrings.translate("Location"), 4, Styles.popupGroup);
  /**
   * The filter used to search for specific nicknames
   */
  private TextField nickField = new TextField(
      LangStrings.translate("Nick"), "", 30, 0, Styles.textField);
  /**
   * The filter used to search for a certain age
   */
  private TextField ageField = new TextField(
      LangStrings.translate("Age"), "14-100", 6, 0, Styles.textField);
  
  public Command searchCommand = new Command(LangStrings
      .translate("Search"), Command.ITEM, 1);
  public Command backCommand = new Command(LangStrings
      .translate("Back"), Command.BACK, 2);
  private static SearchQuery criteria;
  private Display display = MORANGE.instance.display;
  /**
   * The singleton
   * 
   * @return The singleton instance
   */
  public static SearchScreen getInstance() {
      if (SearchScreen.instance == null) {
          SearchScreen.instance = new SearchScreen();
      }
      return SearchScreen.instance;
  }

  /**
   * Creates a new Searchscreen with fresh search criteria.
   */
  private SearchScreen() {
      criteria = new SearchQuery();
      instance = this;
  }

  /**
   * Show the initialized searchscreen
   */
  public void show() {
      if (display == null) return;
    searchForm.deleteAll();
      onlineFilter.deleteAll();
      onlineFilter.append(LangStrings.translate("Only online users"), null, Styles.checkboxEntry);
      onlineFilter.append(LangStrings.translate("With picture"), null, Styles.checkboxEntry);
      searchForm.appendItem(onlineFilter);
      genderFilter.deleteAll();
      try {
        Image img = Image.createImage("/unknown.png");
        
        genderFilter.append(LangStrings.translate("No Preference"), img, Styles.popupEntry);
        genderFilter.append(LangStrings.translate("Female"), Image.createImage("/female.png"), Styles.popupEntry);
        genderFilter.append(LangStrings.translate("Male"), Image.createImage("/male.png"), Styles.popupEntry);

      } catch (IOException e) {
        e.printStackTrace();
      }
      searchForm.appendItem(genderFilter);
      locationFilter.deleteAll();
      
      String[] items = Locations.getNames();
      for(int n = 0; n < items.length; n++) {
        this.locationFilter.append(items[n], null, Styles.popupEntry);
        
      }
      searchForm.appendItem(locationFilter);
      searchForm.appendItem(nickField);
      searchForm.appendItem(ageField);
      searchForm.addCommand(searchCommand);
      searchForm.addCommand(backCommand);
      searchForm.setCommandListener(FriendsController.getInstance());
      FriendsController.currentScreen = this;
      display.setCurrent(searchForm);
  }

  /**
   * Read the search criteria from the input controls
   */
  public void readCriteria() {
      boolean[] set = new boolean[] { false, false};
      onlineFilter.getSelectedFlags(set);

      SearchScreen.criteria.onlineOnly = set[0];
      SearchScreen.criteria.withPicture = set[1];
      SearchScreen.criteria.gender = (byte) this.genderFilter.getSelectedIndex();
      SearchScreen.criteria.nick = this.nickField.getText();
      SearchScreen.criteria.locationCode = Locations.codeOf(this.locationFilter.getSelectedIndex());
      LineTokenizer tk = new LineTokenizer(
                              this.ageField.getText(), "-");
      SearchScreen.criteria.offset = 0;
      SearchScreen.criteria.maxAge = -1;
      try {
          SearchScreen.criteria.minAge = (byte) Integer.parseInt(tk.nextToken());
          if(tk.hasMoreTokens())
            SearchScreen.criteria.maxAge = (byte) Integer.parseInt(tk.nextToken());
      } catch (Exception e) {
          SearchScreen.criteria.minAge = -1;
          SearchScreen.criteria.maxAge = -1;
      }
  }

  /**
   * Get the current search criteria
   * 
   * @return A SearchQuery object containing the search criteria
   */
  public SearchQuery getCriteria() {
      return SearchScreen.criteria;
  }
  
  
}
