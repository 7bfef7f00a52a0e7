package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A soft-key button or a menu entry of a MenuBar: FIRE fires its command on the screen.
 */
public class MenuButton extends IconItem {
	public Command command;
	/** "Has sub-commands": never set here. */
	public boolean pinned;
	private final MenuBar menuBar;

	public MenuButton(Command command, MenuBar parent, StyleProperties style) {
		super(null, command.getLabel(), null, style);
		this.command = command;
		this.menuBar = parent;
		this.parent = parent;
	}

	public void setAlignment(int align) {
		this.setAlign(align);
	}

	public void setIcon(Image image) {
		this.setImage(image);
	}

	public void setLabel(String label) {
		this.setText(label);
	}

	public boolean keyPressed(int keyCode, int gameAction) {
		if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			this.menuBar.screen.fireCommand(this.command);
			return true;
		}
		return super.keyPressed(keyCode, gameAction);
	}
}
