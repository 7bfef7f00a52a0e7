/*
 * Runs friend searches against a server and turns the replies into a results screen. A singleton
 * shares one SearchQuery, defaultRequest, filled from the search screen's criteria when the class
 * loads. sendRequest sends a query as request type 12 through Messenger. handleSearchResult then
 * reads the reply and either shows an alert or fills SearchResultsScreen with Profile objects.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public class FriendSearch {
  private static FriendSearch instance;
  public static SearchQuery defaultRequest;

  /**
   * Runs once at class load, so defaultRequest is whatever object getCriteria returns at that
   * moment.
   */
  static
  {
        defaultRequest = SearchScreen.getInstance().getCriteria();
  }
  /**
   * The constructor stores itself as the instance, which is how getInstance ends up returning a
   * non-null value.
   */
  private FriendSearch()
  {
    instance = this;
  }

  public static FriendSearch getInstance() {
    if (instance == null)
      new FriendSearch();
    return instance;
  }

  /**
   * The query is the only element of the payload vector.
   */
  public void sendRequest(SearchQuery query)
  {
    Vector vector = new Vector();
    vector.addElement(query);
    Messenger.getInstance().sendRequest((byte)12, vector, null, 0);
  }

  public synchronized void handleSearchResult(Message message)
  {
    Vector values = message.getValues();
    // Profiles start at index 2, so a reply of two or fewer elements carries none.
    if (values.size() <= 2)
    {
      BaseScreen targetScreen = null;
      String alertText = null;
      SearchResultsScreen resultsScreen = SearchResultsScreen.getInstance();
      // With more than one row already listed, the offset moves back by one page, e.g.
      // pageDirection 1 and defaultPageSize 10 turn offset 20 into 10.
      if (resultsScreen.resultsList.getSize() > 1)
      {
        targetScreen = SearchResultsScreen.getInstance().resultsList;
        alertText = "Server busy, try again";
        FriendSearch.defaultRequest.offset -= SearchQuery.pageDirection * SearchQuery.defaultPageSize;
      }
      else
      {
        targetScreen = SearchScreen.getInstance().searchForm;
        alertText="Found no friends";
        FriendsController.currentScreen = SearchScreen.getInstance();
      }
      MORANGE.instance.showAlert(LangStrings.translate("Search"), LangStrings.translate( alertText), 500, null, targetScreen);
      return;
    }
    Vector profiles = new Vector();
    // Element 0 becomes the total count, and a negative value is clamped to 0.
    FriendSearch.defaultRequest.totalCount = ((Integer)values.elementAt(0)).intValue();
    if (FriendSearch.defaultRequest.totalCount < 0)
      FriendSearch.defaultRequest.totalCount = 0;

    SearchResultsScreen resultsScreen = SearchResultsScreen.getInstance();

    String str = null;
    // Index 1 is skipped, and each element from index 2 on is cast to Profile.
    for (int i = 2; i < values.size(); i++)
    {
      Profile profile = (Profile)values.elementAt(i);
      // A profile that matches the current user gets the selected friend attached as its payload.
      if (resultsScreen.isCurrentUser(profile))
        profile.setPayload(resultsScreen.getSelectedFriend());
      str = str + i;
      profiles.addElement(profile);
    }
    resultsScreen.showResults(profiles);
  }
}
