package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Commands shared by the toolkit. The select command is the one lists compare with.
 */
public class DefaultCommands {
	public static final Command selectCommand = ListScreen.selectCommand;
}
