/*
 * Keeps the location list read from /locations.txt: codes holds the codes in load order and table
 * maps each code to its name, so display entry i (i ≥ 1) pairs with codes element i−1. load must
 * run before the list holds more than "Any".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The location table (code=Name lines of /locations.txt), offered with "Any" in front.
 */
public class Locations {

    private static Hashtable table = new Hashtable();
    private static Vector codes = new Vector();

    public static void load() {
        LangStrings.loadResource("/locations.txt", table, codes);
    }

    public static String[] getNames() {
        String[] names = new String[codes.size() + 1];
        names[0] = LangStrings.translate("Any");
        for (int i = 0; i < codes.size(); i++) {
            names[i + 1] = (String) table.get(codes.elementAt(i));
        }
        return names;
    }

    /**
     * Index 0 ("Any") and any index past the list yield an empty code; index 3 yields codes
     * element 2.
     */
    public static String codeOf(int index) {
        if (index < 1 || index > codes.size()) {
            return "";
        }
        return (String) codes.elementAt(index - 1);
    }
}
