package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A border drawn around an item or screen area.
 */
public abstract class Border {
	public int thickness;

	public Border() {
	}

	public abstract void paint(int x, int y, int width, int height, Graphics g);
}
