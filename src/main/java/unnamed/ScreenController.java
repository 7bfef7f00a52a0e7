package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract  class ScreenController  implements CommandListener {

	
	/**
	 * The parent
	 */
	public ScreenController parent = null;
	/**
	 * The used display
	 */
	public Display display;
	/**
	 * The current screen
	 */
	public Displayable screen;
	/**
	 * Flag if the screen has been closed
	 */
	public boolean closed = false;
	

	/**
	 * Creates a new Screen.
	 * 
	 * @param d
	 *            The used display
	 * @param p
	 *            The parent screen
	 * @param s
	 *            The displayed screen
	 */
	public ScreenController(Display d, ScreenController p, Displayable s) {
		display = d;
		parent = p;
		screen = s;
	}

	public abstract void commandAction(Command command, Displayable displayable);
	

	

}
