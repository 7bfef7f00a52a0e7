package unnamed;

import javax.microedition.lcdui.Graphics;

/** 
 * A Paintable is an object that can paint something.
 *
 */
public interface Paintable {

	/**
	 * Paints this item.
	 * @param g the graphics object on which this item is drawn
	 */
	public abstract void paint(Graphics g);

}
