/*
 * Holds the application's stylesheet as static constants, each built once at class initialization
 * by plain, boxed or withFont, which differ in padding, gap and font. Many names are aliases that
 * point at the same StyleProperties object rather than a copy of it. Every alias of listItem, for
 * example, is that very instance. The static display field is the only member here not fixed at
 * initialization.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The stylesheet: static styles of the screens and items, and the Display.
 */
public class Styles {
	/**
	 * Stays null until other code assigns it, since nothing in this class sets it.
	 */
	public static Display display;

	public static final StyleProperties formStyle = boxed(0x000000, 0, null, null);
	/**
	 * An alias must come after the field it names, because Java rejects a forward reference by
	 * simple name in these static initializers.
	 */
	public static final StyleProperties form = formStyle;
	public static final StyleProperties alertStyle = boxed(0x000000, 0, null, null);
	public static final StyleProperties list = plain(0x000000, 0, null, null);
	public static final StyleProperties listStyle = list;
	public static final StyleProperties contactList = list;

	public static final StyleProperties choiceStyle = plain(0x000000, 0, null, null);
	public static final StyleProperties checkboxGroup = choiceStyle;
	/**
	 * Differs from formStyle only in its RectBorderPainter border; popupGroup shares this exact
	 * object.
	 */
	public static final StyleProperties exclusiveStyle = boxed(0x000000, 0, null, new RectBorderPainter(0x000000, 1));
	public static final StyleProperties popupGroup = exclusiveStyle;
	public static final StyleProperties checkStyle = plain(0x000000, 0, null, null);
	public static final StyleProperties checkboxEntry = checkStyle;
	public static final StyleProperties optionStyle = plain(0x000000, 0, null, null);
	public static final StyleProperties popupEntry = optionStyle;

	public static final StyleProperties listItem = boxed(0x000000, 0, null, null);
	/**
	 * Shared by statusText, placeholderEntry, grayedItemStyle and secondaryItemStyle, so those
	 * four are one object and always look alike.
	 */
	public static final StyleProperties listItemAlert = boxed(0x808080, 0, null, null);
	public static final StyleProperties itemStyle = listItem;
	public static final StyleProperties statusText = listItemAlert;
	public static final StyleProperties placeholderEntry = listItemAlert;
	public static final StyleProperties chatEntry = listItem;
	public static final StyleProperties componentStyle = listItem;
	public static final StyleProperties defaultItemStyle = listItem;
	public static final StyleProperties alternateItemStyle = boxed(0x000080, 0, null, null);
	public static final StyleProperties grayedItemStyle = listItemAlert;
	public static final StyleProperties secondaryItemStyle = listItemAlert;
	public static final StyleProperties statusStyle = plain(0x000000, 0, null, null);

	public static final StyleProperties fieldStyle = boxed(0x000000, 0, null, new RectBorderPainter(0x000000, 1));
	public static final StyleProperties phoneStyle = fieldStyle;
	public static final StyleProperties textField = fieldStyle;
	public static final StyleProperties inputStyle = fieldStyle;
	/**
	 * Differs from fieldStyle only in passing flags 3 instead of 0; upgradeButtonStyle is the same
	 * instance.
	 */
	public static final StyleProperties buttonStyle = boxed(0x000000, 3, null, new RectBorderPainter(0x000000, 1));
	public static final StyleProperties upgradeButtonStyle = buttonStyle;

	public static final StyleProperties textStyle = plain(0x000000, 0, null, null);
	public static final StyleProperties alertTextStyle = textStyle;
	public static final StyleProperties labelStyle = textStyle;
	public static final StyleProperties errorStyle = plain(0xCC0000, 0, null, null);
	public static final StyleProperties progressStyle = textStyle;
	public static final StyleProperties message = textStyle;
	public static final StyleProperties label = textStyle;
	public static final StyleProperties sentMessageStyle = plain(0x000080, 0, null, null);
	public static final StyleProperties receivedMessageStyle = textStyle;

	/**
	 * Of the constants here, only this and the two soft-key styles below pass a background
	 * renderer; every other style passes null.
	 */
	public static final StyleProperties menuListStyle = boxed(0x000000, 0, new SolidFill(0xFFFFFFFF), new RectBorderPainter(0x000000, 1));
	public static final StyleProperties menuItemStyle = boxed(0x000000, 0, null, null);
	public static final StyleProperties leftButtonStyle = boxed(0x000000, 0, new SolidFill(0xFFDDDDDD), null);
	/**
	 * Differs from leftButtonStyle only in its flags.
	 */
	public static final StyleProperties rightButtonStyle = boxed(0x000000, 2, new SolidFill(0xFFDDDDDD), null);

	/** Style with no paddings or gaps; the default font. */
	static StyleProperties plain(int textColor, int flags, Renderer bg, Border border) {
		// All ten leading numeric arguments are 0, and the font and the last two arguments are
		// null.
		return new StyleProperties(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, flags, textColor, null, bg, border, null, null);
	}

	/** Style with paddings of 2 and a gap of 2; the default font. */
	static StyleProperties boxed(int textColor, int flags, Renderer bg, Border border) {
		// Same as plain except that the fifth through ninth numeric arguments are 2.
		return new StyleProperties(0, 0, 0, 0, 2, 2, 2, 2, 2, 0, flags, textColor, null, bg, border, null, null);
	}

	/**
	 * Keeps boxed's four paddings of 2 but passes 0 where boxed passes its fifth 2, takes a font,
	 * and fixes the flags instead of taking them as a parameter.
	 */
	static StyleProperties withFont(int textColor, Font font, Renderer bg) {
		return new StyleProperties(0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 0x800, textColor, font, bg, null, null, null);
	}
}
