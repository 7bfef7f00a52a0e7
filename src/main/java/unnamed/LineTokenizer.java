package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class LineTokenizer implements Enumeration {

    private int pos = 0;             // Current position in the string
    private int nextStart = -1;      // Start of the next token (for hasMoreTokens())
    
    
    private int length;              // String's length
    private String text;
    private String delimiters;
    private boolean returnDelimiters;

    /**
     * When set, nextToken() rescans from the current position instead of
     * reusing the start found by hasMoreTokens().
     */
    private boolean forceScan = false;
    private char maxDelimiter;

    private void computeMaxDelimiter() {
        if (delimiters == null) {
            maxDelimiter = 0;
            return;
        }

        char max = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (max < c) max = c;
        }
        maxDelimiter = max;
    }

    /**
     * Creates a LineTokenizer for the specified string. The tokenizer uses
     * the specified <code>delimiters</code> string set.
     * If the <code>returnDelims</code> flag is true then the delimiter
     * characters are also returned as tokens; otherwise they are skipped.
     *
     * @param str A string
     * @param delim The set of character to use as delimiters
     * @param returnDelims Whether the delimiters are returned as tokens too
     */
    public LineTokenizer(String str, String delim, boolean returnDelims) {

        text = str;
        length = str.length();
        delimiters = delim;
        returnDelimiters = returnDelims;

        computeMaxDelimiter();
    }

    /**
     * Creates a LineTokenizer for the specified string. The tokenizer uses
     * the specified <code>delimiters</code> string set.
     * The delimiter characters are skipped.
     *
     * @param str A string
     * @param delim The set of character to use as delimiters
     */
    public LineTokenizer(String str, String delim) {

        /*Delegation */
        this(str, delim, false);
    }

    /**
     * Skip delimiters starting at the specified position
     */
    private int skipDelimiters(int startpos) {
        if (delimiters == null) throw new NullPointerException();

        int position = startpos;
        while (!returnDelimiters && position < length) {
            char c = text.charAt(position);
            if (c > maxDelimiter || delimiters.indexOf(c) < 0) break;
            position++;
        }
        return position;
    }

    private int scanToken(int startpos) {
        int position = startpos;
        while (position < length) {
            char c = text.charAt(position);
            if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) break;
            position++;
        }
        if (returnDelimiters && startpos == position) {
            char c = text.charAt(position);
            if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) position++;
        }
        return position;
    }

    /**
     * Tests if there are more tokens available
     *
     * @return true if there are more tokens, otherwise false
     */
    public boolean hasMoreTokens() {
        nextStart = skipDelimiters(pos);
        return (nextStart < length);
    }

    /**
     * Returns the next token of the string.
     *
     * @return The next token
     *
     * @exception NoSuchElementException if there are no more tokens
     */
    public String nextToken()  {

        pos = (nextStart >= 0 && ! forceScan) ? nextStart : skipDelimiters(pos);
        forceScan = false;
        nextStart = -1;
        if (pos >= length) throw new NoSuchElementException();

        int start = pos;
        pos = scanToken(pos);
        return text.substring(start, pos);
    }

    /**
     * Same as hasMoreTokens() but necessary because the
     * LineTokenizer class implements the Enumeration interface
     *
     * @return True if there are more elements
     */
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    /**
     * Same as nextToken() but necessary because the
     * LineTokenizer class implements the Enumeration interface
     *
     * @return The next element
     *
     * @exception NoSuchElementException If there are no more elements
     */
    public Object nextElement() {
        return nextToken();
    }

    /**
     * Returns the number of tokens remaining from the current position.
     *
     * @return The number of remaining tokens
     */
    public int countTokens() {

        int count = 0;
        int pos = this.pos;
        while (pos < length) {
            int skipped = skipDelimiters(pos);
            if (skipped >= length) break;
            pos = scanToken(skipped);
            count++;
        }
        return count;

    }

}
