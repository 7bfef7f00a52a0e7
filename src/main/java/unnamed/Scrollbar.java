package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scroll bar at the right of a screen's content: a track and a thumb.
 */
public class Scrollbar extends Item {
	private static final int BAR_WIDTH = 4;
	public int viewHeight;
	private int thumbY;
	private int thumbHeight;

	public Scrollbar(StyleProperties style) {
		super(style);
	}

	public int measureWidth(int firstLineWidth, int lineWidth) {
		return BAR_WIDTH;
	}

	/**
	 * Computes the thumb from the content and view heights and the scroll offset (<= 0);
	 * returns the bar width.
	 */
	public int measureBar(int areaWidth, int viewHeight, int contentHeight, int scrollOffset, int focusStart,
			int focusEnd, int focusIndex, boolean scrollable) {
		this.viewHeight = viewHeight;
		if (contentHeight <= 0 || contentHeight <= viewHeight) {
			this.thumbY = 0;
			this.thumbHeight = viewHeight;
		} else {
			this.thumbHeight = viewHeight * viewHeight / contentHeight;
			if (this.thumbHeight < 6) {
				this.thumbHeight = 6;
			}
			this.thumbY = (viewHeight - this.thumbHeight) * -scrollOffset / (contentHeight - viewHeight);
			if (this.thumbY < 0) {
				this.thumbY = 0;
			}
			if (this.thumbY > viewHeight - this.thumbHeight) {
				this.thumbY = viewHeight - this.thumbHeight;
			}
		}
		return BAR_WIDTH;
	}

	public void paint(int x, int y, int left, int right, Graphics g) {
		g.setColor(0xDDDDDD);
		g.fillRect(x, y, BAR_WIDTH, this.viewHeight);
		g.setColor(this.style != null ? this.style.getTextColor() : 0x808080);
		g.fillRect(x, y + this.thumbY, BAR_WIDTH, this.thumbHeight);
	}
}
