/*
 * Background renderer that draws a black outline shifted by one pixel, then nested rectangle
 * outlines, each one pixel further in and one step closer from the start colour to the end colour.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GradientBox extends Renderer{

	private int startColor;
	private int endColor;
	private int strokeStyle;

	/**
	 * Moves one channel toward end by the difference divided by the smaller side: from 0 to 255
	 * with sides 100 and 50, the step is 5. A difference smaller than that side gives a step of 0.
	 */
	private synchronized int stepColor(int start, int end, int width, int height) {
		if(start == end) {
			return start;
		} else {
			int stepSize;
			if(width <= height) {
				stepSize = width;
			} else {
				stepSize = height;
			}

			if(start < end) {
				start += (end - start) / stepSize;
			} else {
				start -= (start - end) / stepSize;
			}

			return start;
		}
	}

	public GradientBox(int startColor, int endColor, int strokeStyle) {
		this.startColor = startColor;
		this.endColor = endColor;
		this.strokeStyle = strokeStyle;
	}

	public GradientBox() {
	}

	public void paint(int x, int y, int width, int height, Graphics g) {
		g.setStrokeStyle(this.strokeStyle);
		int x0 = x;
		int y0 = y;
		g.setColor(0);
		g.drawRect(x + 1, y + 1, width, height);
		int r = this.startColor >>> 16 & 255;
		int gr = this.startColor >>> 8 & 255;
		int b = this.startColor & 255;
		int endR = this.endColor >>> 16 & 255;
		int endG = this.endColor >>> 8 & 255;
		int endB = this.endColor & 255;

		// The loop ends once all three channels reach the end colour or the outline passes the
		// box's far edge.
		do {
			int w = width - (x - x0);
			int h = height - (y - y0);
			g.setColor(r, gr, b);
			g.drawRect(x, y, w, h);
			++x;
			++y;
			r = this.stepColor(r, endR, w, h);
			gr = this.stepColor(gr, endG, w, h);
			b = this.stepColor(b, endB, w, h);
		} while((r != endR || gr != endG || b != endB) && x <= width + x0 && y <= height + y0);

		g.setStrokeStyle(0);
	}
}
