/*
 * Loads key=value text resources into Hashtables and looks up localized strings, falling back to
 * the key itself. loadStrings reads /lang.txt into the shared table and then builds the day and
 * month name arrays, so translate calls made before it return their keys unchanged. loadResource
 * parses the stream char by char: one entry per line, '#' comment lines, '\r' ignored, and
 * backslash escapes for newline, backslash and equals sign.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class LangStrings {

	/**
	 * Taken from the DefaultDomain app property or the constant fallback, and set when the class
	 * loads, so MORANGE.instance must exist by then.
	 */
	public static final String defaultDomain =
			StringUtil.orDefault(MORANGE.instance.getAppProperty("DefaultDomain"), "@mail.example");
	
	private static Hashtable strings = new Hashtable();

	// localized day and month names
    public static String[] dayNames;
    public static String[] monthNames;
	
	public static void loadStrings() {
	    loadResource( "/lang.txt", strings, null);
	    initDateNames();
	}
	
	public static void loadResource( String resourcePath, Hashtable hashtable, Vector keys ) {
		InputStream is = MORANGE.instance.getClass().getResourceAsStream(resourcePath);
		// A missing resource leaves the table and key list unchanged.
		if (is == null) {
			return;
		}
		
		InputStreamReader reader;
		try {
			reader = new InputStreamReader( is, "UTF-8" );
		} catch (Exception e) {
			// Used when the UTF-8 reader cannot be created; this falls back to the platform's
			// default encoding.
			reader = new InputStreamReader( is );
		}
		char c;
		String line;
		String key = null;
		StringBuffer valueBuffer = new StringBuffer();
		// The outer loop never repeats, because every exit from the inner loop returns or throws
		// into the catch, which also returns.
		for (;;)
		try {
			for (;;) 
			{
				// The -1 that marks the end of the stream becomes (char)-1 after the cast, so the
				// end is found by comparing against that value.
				c = (char) reader.read();
				// A last line without a newline is stored at the end of the stream, then the next
				// read ends the loop.
				if (c == '\n' || (c == (char)-1 && key != null)) {
					// A line whose key StringUtil.isEmpty reports as empty stores nothing, and the
					// buffer is cleared in both cases.
					if (StringUtil.isEmpty(key)) {
						key = null;
					} else {
						line = valueBuffer.toString();
						// A repeated key overwrites the earlier value, but the keys list gets the
						// key again.
						hashtable.put( key, line );
						if (keys != null) {
							keys.addElement( key );
						}
					}
					valueBuffer.delete(0, valueBuffer.length());
					key = null;
				} else if (c == (char)-1) {
					return;
				} else if ( c == '\r') { // skip carriage returns
				} else if ( c == '#' && valueBuffer.length() == 0 && key == null) {
					do {
						c = (char)reader.read();
					} while(c != '\n' && c != (char)-1);
				} else if (c == '=' && key == null) {
					key = valueBuffer.toString();
					valueBuffer.delete(0, valueBuffer.length());					
				} else if ( c == '\\' ) {
					// An escaped '=' never splits, so a\=b=c stores key a=b with value c. Any
					// other escaped char is dropped together with its backslash.
					c = (char) reader.read();
					if (c == 'n') {
						valueBuffer.append('\n');
					} else if (c == '\\') {
						valueBuffer.append('\\');
					} else if (c == '=') {
						valueBuffer.append('=');
					}
				} else {
					valueBuffer.append(c);
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns a localized text for the specified key.
	 * @param languageKey the identifier of the content text
	 * @return the translated text, or the key itself when there is no translation
	 */
	public static String translate( String languageKey ) {
		return lookup( strings, languageKey );
	}
	
	public static String lookup( Hashtable hashtable, String key ) {
		String value = (String) hashtable.get( key );
		return StringUtil.orDefault(value, key);
	}

	// localized day and month names
    private static void initDateNames() {
        // The names come from translate, so without the resource the arrays hold the keys
        // themselves.
        dayNames = new String[]{
            translate( "Sun" ),
            translate( "Mon" ),
            translate( "Tue" ),
            translate( "Wed" ),
            translate( "Thu" ),
            translate( "Fri" ),
            translate( "Sat" )
        };
        monthNames = new String[]{
            translate( "Jan" ),
            translate( "Feb" ),
            translate( "Mar" ),
            translate( "Apr" ),
            translate( "May" ),
            translate( "Jun" ),
            translate( "Jul" ),
            translate( "Aug" ),
            translate( "Sep" ),
            translate( "Oct" ),
            translate( "Nov" ),
            translate( "Dec" )
        };
    }
}
