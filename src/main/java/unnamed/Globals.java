package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen-level styles and shared state. Extends Styles, so Globals.display is Styles.display.
 */
public class Globals extends Styles {
	public static final StyleProperties scrollbarStyle = plain(0x808080, 0, null, null);
	public static final StyleProperties menuStyle = plain(0x000000, 0, null, null);
	public static final StyleProperties titleStyle = withFont(0x000000,
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), new SolidFill(0xFFCCCCCC));
	public static final StyleProperties hintStyle = plain(0x808080, 0, null, null);
	public static final StyleProperties commandStyle = boxed(0x000000, 0, null, null);

	public static AnimationRegistry animations;
	public static BaseScreen currentScreen;

	/**
	 * Default style for a screen built without one, chosen by its name.
	 */
	public static StyleProperties styleFor(BaseScreen screen) {
		if ("list".equals(screen.getScreenName())) {
			return Styles.listStyle;
		}
		return Styles.formStyle;
	}
}
