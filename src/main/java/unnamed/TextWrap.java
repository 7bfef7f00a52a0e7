package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrap {

	/**
	 * Splits the given text at the given char and returns a string array with the splitted fragments.
	 * 
	 * @param s the String
	 * @param splitChar the char to split at
	 * @return a string array with the splitted text or the full text if it could not be split
	 */
	public static String[] split( String s, char splitChar ) {
		// Adjacent or trailing split chars yield empty fragments. For example, "a,,b," gives "a",
		// "", "b", "".
		int pos = 0;
		char[] chars = s.toCharArray();
		int endPos;
		CommandList chunks = null;

		for (endPos = 0; endPos < chars.length; endPos++) {
			if (chars[endPos] == splitChar) {
				if (chunks == null) {
					chunks = new CommandList();
				}
				chunks.add( new String( chars, pos, endPos - pos ) );
				pos = endPos + 1;
			}
		}
		if (chunks == null) {
			return new String[]{ s };
		}
		chunks.add( new String (chars, pos, chars.length - pos));
		return (String[]) chunks.toArray ( new String[ chunks.size() ] );
	}
	
	/**
	 * Splits too long lines into shorter ones.
	 * <p>The implementation is rather primitive: it searches for
	 * spaces and the '\t' character and for new line characters.</p>
	 * 
	 * @param s the text
	 * @param font the font for determining the size of the text
	 * @param maxPixels the maximum number of pixels per line
	 * @param followingMax the maximum number of pixels for the following lines
	 * @return lines the split lines
	 */
	public static String[] wrap(String s, Font font, int maxPixels, int followingMax ) {
		// A non-positive width turns wrapping off.
		if (maxPixels <= 0 || followingMax <= 0) { // no wrap necessary
			return new String[]{ s };
		}
		
		boolean mustSplitLines = s.indexOf('\n') != -1;
		int textWidth = font.stringWidth( s );
		if (textWidth <= maxPixels && (!mustSplitLines)) {
			return new String[]{ s };
		}
		CommandList lines = new CommandList();
		if (!mustSplitLines) {
			wrapLine(s, font, textWidth, maxPixels, followingMax, lines);
			return (String[]) lines.toArray( new String[ lines.size() ] );
		}
		
		char[] charArray = s.toCharArray();
		int startPos;
		char pastChar = ' ';
		startPos = 0;
		for (int end = 0; end < charArray.length ; end++)
		{
			pastChar =  charArray[end];
			// Each '\n' ends a line without the '\n'; any other last char ends the final line and
			// is kept in it.
			if ( pastChar == '\n' || end == (charArray.length -1) ) {
				String lineString = null;

				if (end == (charArray.length -1) && pastChar != '\n') {
					lineString = new String( charArray, startPos , end + 1 - startPos );
				} else {
					lineString = new String( charArray, startPos , end - startPos );
				}
				textWidth = font.stringWidth(lineString);
				if (textWidth <= maxPixels) {
					lines.add( lineString );
				} else {
					wrapLine(lineString, font, textWidth, maxPixels, followingMax, lines);
				}
				startPos = end + 1;
				// Only the first line uses maxPixels; every later line uses followingMax.
				maxPixels = followingMax;
			} 
		}
		// Text ending in '\n' gets a trailing empty line. For example, "a\n" gives "a", "".
		if (pastChar == '\n') {
			lines.add( "" );
		}
		
		return (String[]) lines.toArray( new String[ lines.size() ] ); 
	}
	
	/**
	 * Breaks at the last space or tab and drops it. With no whitespace, breaks just before the
	 * char that overflowed; width is summed per char.
	 */
	public static void wrapLine(String string, Font font, int stringWidth, int maxPixels, int followingMax, CommandList lines) {
		int startPos;
		int lastWhitespacePos;
		int lastWhitespaceWidth;
		int width;
		char[] charArray;
		char charAt;
		charArray = string.toCharArray();
		startPos = 0;
		lastWhitespacePos = -1;
		lastWhitespaceWidth = 0;
		width=0;
		for (int pos = 0; pos < charArray.length ; pos++)
		{

			charAt = charArray[pos];
			width += font.charWidth(charAt);
			
			// check if we need to end this line because we reached
			// the maximum number of chars in this line:
			if (charAt == '\n') {
				lines.add( new String( charArray, startPos, pos - startPos) );
				pos++;
				startPos = pos;
				lastWhitespacePos = -1;
				width = 0;
				maxPixels = followingMax;
			}
			else if (width  >= maxPixels && pos > 0) {
				// reached the end
				if (lastWhitespacePos == -1) {
					// no whitespace to break this line:
					System.out.println("value=" + string + ", i=" + pos + ", startPos=" + startPos);
					String lineStr = new String( charArray, startPos, pos - startPos);
					lines.add( lineStr );
					startPos = pos;
					lastWhitespacePos = -1;
					width = font.charWidth(charAt);
				} else { 
					// Keeps the width of the text after the break. For example, width 100 with the
					// space at 60 leaves 40.
					width -= lastWhitespaceWidth;
					String lineStr = new String( charArray, startPos, lastWhitespacePos - startPos);
					lines.add( lineStr );
					startPos = lastWhitespacePos + 1;
					lastWhitespacePos = -1;
				}
				maxPixels = followingMax;
			}
			// increase the end position to the last whitespace positition:
			else if (charAt == ' ' || charAt == '\t' ) {
				lastWhitespacePos = pos;
				lastWhitespaceWidth = width;
			}
		}
		// add the remaining part of the line to the lines list:
		lines.add( new String( charArray, startPos, charArray.length - startPos ) );
	}

}
