/*
 * Draws a horizontal gauge item in two modes. Static gauges fill part of their width in proportion
 * to value out of maxValue, either from a tile image clipped in paint or from a buffer image built
 * by buildFillImage, and interactive ones move with the left and right keys. Animated gauges reuse
 * value as a mode from 0 to 3 and draw a moving stripe pattern or tile, advanced by animate while
 * AnimationRegistry has the item registered. layout sizes the item, sets maxValue for animated
 * gauges and builds the buffer that paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a gauge with animated and static fill modes, interactive and non-interactive modes, labels, etc.
public class GaugeItem extends Item {
	private static int STEP = 1;
	
	/**
	 * In animated mode this holds the mode, 0 to 3; otherwise it is the level between 0 and
	 * maxValue.
	 */
	private int value;
	private String label;
	private int maxValue;
	
	private boolean interactive;
	
	private int fillColor;
	private int fillStyle;
	/**
	 * Gap before the first stripe and between stripes; one stripe period is stripeOffset +
	 * stripeWidth.
	 */
	private int stripeOffset;
	private int stripeWidth;
	private int stripeColor;
	private Image tileImage;
	/**
	 * Vertical offset of the tile inside the item, set by layout for bottom or centred placement.
	 */
	private int imageY;

	/**
	 * Pre-rendered bar: for static gauges only the filled part, for animated ones the full width.
	 */
	private Image buffer;
	private boolean animated;
	/**
	 * Stripe shift in mode 2, step count in mode 3, and the tile's x offset when animated with a
	 * tile.
	 */
	private int animOffset;
	
	private boolean labelVisible;
	private boolean labelLeft;
	private int labelColor;
	private Font labelFont;
	private int labelWidth;
	/**
	 * True between showNotify and hideNotify; setValue registers for animation only while this is
	 * true.
	 */
	private boolean shown;

	public void setValue(int value) {
		if (animated) {
			// values 0 and 1 draw a plain background, 2 animates stripes, 3 steps the progress
			if (this.value == 2 && value != 2) {
				AnimationRegistry.unregister(this);
			}
			
			if (value == 0) {
				animOffset = 0;
			}
			else if (value == 2) {
				if (shown && this.value != 2) {
					AnimationRegistry.register(this);
				}
			}
			else if (value == 1) {
				animOffset = 0;
			}
			else if (value == 3) {
				// Mode 3 advances one step per call and wraps after maxValue, e.g. with maxValue
				// 20 a step from 20 goes back to 0.
				animOffset ++;
				if (animOffset > maxValue)				
					animOffset = 0;
			}
			else {
				// Any other mode is rejected before value changes.
				throw new IllegalArgumentException();
			}
		}
		else {
			// clamp into the gauge's range
			if (value < 0) value = 0;
			else if (value > maxValue) value = maxValue;
		}

		this.value = value;
		// The label shows the number itself, in animated modes too.
		label = value + "";
		
		// Before the item is attached nothing is redrawn here; layout builds the buffers at that
		// point.
		if (attached) {
			if (animated) {
				buildAnimatedImage();
			}
			else if (tileImage == null) {
				buildFillImage();
			}
		}

		if (attached) {
			invalidate();
		}
	}
	
	private void buildFillImage() {
		// The percentage is taken first with integer division, e.g. value 3 of 10 on a 100-pixel
		// track gives 3*100/10 = 30, then 30*100/100 = 30 pixels; value 1 of 3 gives 33 percent.
		int fillWidth = value * 100 / maxValue * (width - labelWidth) / 100;
		
		// Image.createImage rejects a zero width, so an empty gauge still gets a 1-pixel image.
		if (fillWidth == 0) {
			fillWidth = 1;
		}
		
		buffer = Image.createImage(fillWidth, height);
		Graphics g = buffer.getGraphics();
		
		if (tileImage != null) {
			int w = tileImage.getWidth();
	
			// Tiles repeat from the left edge, and the last one is cut off at the image width.
			for (int x = 0; x < fillWidth; x += w) {
				g.drawImage(tileImage, x, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
		else if (fillStyle == 1) {
			g.setColor(this.fillColor);
			g.fillRect(0, 0, fillWidth, height);
	
			g.setColor(stripeColor);
	
			// Stripes start at stripeOffset and repeat every stripeOffset + stripeWidth, e.g. 4
			// and 2 put stripes at 4, 10 and 16.
			for (int x = stripeOffset; x < fillWidth; x += stripeOffset + stripeWidth) {
				g.fillRect(x, 0, stripeWidth, height);
			}
		}
		else {
			g.setColor(this.fillColor);
			g.fillRect(0, 0, fillWidth, height);
		}
	}
	
	private void buildAnimatedImage() {
		// Draws into the buffer that layout creates, so it depends on layout having run.
		Graphics g = buffer.getGraphics();

		// Modes 0 and 1 show only the stripe colour as a plain background.
		if (value == 0 || value == 1) {
			g.setColor(stripeColor);
			g.fillRect(0, 0, width, height);
		}
		else if (value == 2) {
			g.setColor(this.fillColor);
			g.fillRect(0, 0, width, height);

			g.setColor(stripeColor);
			
			int step = stripeOffset + stripeWidth;
			
			// Starting one period left of animOffset draws the stripe that is entering at the left
			// edge, e.g. a period of 6 and an offset of 2 draw at -4, 2, 8 and so on.
			for (int x = animOffset - step; x < width; x += step) {
				g.fillRect(x, 0, stripeWidth, height);
			}
		}
		else {
			// Progress bars are stripeOffset wide and spaced one period apart, e.g. 5 of 20 steps
			// over 100 pixels covers 25 pixels.
			int progressWidth = animOffset * 100 / maxValue * width / 100;

			g.setColor(stripeColor);
			g.fillRect(0, 0, width, height);

			g.setColor(fillColor);
			
			int step = stripeOffset + stripeWidth;

			for (int x = 0; x < progressWidth; x += step) {
				g.fillRect(x, 0, stripeOffset, height);
			}
		}
	}

	public void paint(int x, int y, int width, int labelX, Graphics g) {
		// A left label takes labelWidth pixels from the start of the bar.
		if (labelVisible && labelLeft) {
			g.setFont(labelFont);
			g.setColor(labelColor);
			g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);

			x += labelWidth;
		}

		if (animated) {
			if (tileImage != null) {
				// An animated tile slides by animOffset; animate wraps the offset back to minus
				// the tile width so the tile re-enters from the left.
				g.drawImage(tileImage, x + animOffset, y + imageY, Graphics.LEFT | Graphics.TOP);
			}
			else if (buffer != null) {
				g.drawImage(buffer, x, y + imageY, Graphics.LEFT | Graphics.TOP);
			}
		}
		else {
			if (tileImage != null) {
				// fill the slider image only until value's length
				if (value != 0) {
					int progressWidth = tileImage.getWidth() * value / maxValue;
					
					// The clip shows only the filled share of the tile, e.g. an 80-pixel tile at
					// value 5 of 20 shows 20 pixels; the previous clip is restored afterwards.
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();
					
					g.clipRect(x, clipY, progressWidth, clipH);
					g.drawImage(tileImage, x, y + imageY, Graphics.LEFT | Graphics.TOP);						
					g.setClip(clipX, clipY, clipW, clipH);
				}
			}

			else {
				g.drawImage(buffer, x, y, Graphics.LEFT | Graphics.TOP);
			}
		}

		if (labelVisible && !labelLeft) {
			g.setFont(labelFont);
			g.setColor(labelColor);
			// A right label is drawn right-aligned at labelX.
			g.drawString(label, labelX, y, Graphics.RIGHT | Graphics.TOP);
		}
	}

	public void layout(int defaultWidth, int availableWidth) {
		// Label space is sized from the widest value, the text of maxValue, plus labelGap;
		// animated gauges never show a label.
		labelWidth = 0;

		int labelHeight = 0;

		if (animated) labelVisible = false;

		if (labelVisible) {
			if (labelFont == null)
				labelFont = Font.getDefaultFont();

			labelHeight = labelFont.getHeight();
			labelWidth = labelFont.stringWidth(maxValue + "") + labelGap;
		}
		
		if (preferredHeight > 0) {
			this.height = preferredHeight;
			
			if (tileImage != null) {
				int tileHeight = tileImage.getHeight();
				
				// Bits 0x30 of layoutFlags set the vertical placement of the tile: equal to
				// Graphics.BOTTOM aligns it to the bottom, 0x30 centres it, and anything else
				// leaves imageY unchanged.
				if ((layoutFlags & 0x30) == Graphics.BOTTOM) {
					imageY = preferredHeight - tileHeight;
				}
				else if ((layoutFlags & 0x30) == 0x30) {
					imageY = (preferredHeight - tileHeight) / 2;					
				}
			}
		}
		else if (tileImage != null) {
			this.height = tileImage.getHeight();
		}
		else {
			// Without a preferred height or a tile, the bar is 10 pixels high, and it is never
			// shorter than the label.
			this.height = 10;
		}

		if (this.height < labelHeight) this.height = labelHeight;
		
		// Width is taken, in order, from the tile for static tiled gauges, the preferred width,
		// fitWidth, a third of the available width (at least 10) when flag 0x400 is set, and
		// otherwise defaultWidth.
		if (tileImage != null && !animated && preferredWidth == 0) {
			this.width = tileImage.getWidth() + labelWidth;
		}
		else if (preferredWidth > 0) {
			this.width = preferredWidth + labelWidth;
		}
		else if (fitWidth) {
			this.width = availableWidth;
		}
		else if ((layoutFlags & 0x400) == 0x400) {
			this.width = Math.max(availableWidth / 3, 10);
		}
		else {
			this.width = defaultWidth;
		}
		
		// For animated gauges maxValue is redefined: with a tile it is a slide range in pixels for
		// modes 0 and 2 and a tile count otherwise; without a tile it is 20 steps.
		if (animated) {
			if (tileImage != null) {
				if (value == 0 || value == 2) {
					maxValue = this.width;
				}
				else {
					maxValue = this.width / tileImage.getWidth();
				}
			}
			else {
				maxValue = 20;
			}

			int bufferWidth = this.width - labelWidth;
			int bufferHeight = this.height;

			// A zero or negative size would make createImage fail, so it is rejected here with an
			// exception.
			if (bufferWidth <= 0 || bufferHeight <= 0) throw new IllegalArgumentException();

			buffer = Image.createImage(bufferWidth, bufferHeight);
			buildAnimatedImage();
		}
		else if (tileImage == null) {
			buildFillImage();
		}
	}

	public String getType() {
		return "gauge";
	}

	public void applyStyle(StyleProperties style) {
		super.applyStyle(style);
		
		// The label font and colour are taken from the style only when maxValue is not -1.
		if (maxValue != -1) {
			if (style.font != null)	{
				labelFont = style.font;
			}
			
			labelColor = style.getTextColor();
		}
	}

	public boolean handleKey(int gameAction, int keyCode) {
		if (!interactive)
			return false;

		// Arrow keys change the level by one and notify the form; at either end the key is still
		// consumed by returning true.
		if (keyCode == Canvas.RIGHT) {
			if (value < maxValue) {
				setValue(++value);
				notifyForm();
				return true;
			}

			return true;
		}
		
		if (keyCode == Canvas.LEFT) {
			if (value > 0) {
				setValue(--value);
				notifyForm();
				return true;
			}
			
			return true;
		}

		return false;
	}

	public boolean animate() {
		boolean result = super.animate();
		
		// Items with an owner only return the base result and do not move.
		if (owner != null) {
			return result;
		}

		if (animated && value == 2 && attached) {
			animOffset++;
			
			if (tileImage == null) {
				// Stripes wrap after one period, so the pattern looks continuous, e.g. with a
				// period of 6 the offset runs 0 to 6 and then returns to 0.
				if (animOffset > stripeOffset + stripeWidth) {
					animOffset = 0;
				}

				buildAnimatedImage();
			}
			else {
				if (animOffset > maxValue) {
					animOffset = -tileImage.getWidth();
				}
			}
			
			return true;
		}
		
		return result;
	}
	public void hideNotify() {
		super.hideNotify();
		
		// Only mode 2 is registered, matching the register and unregister calls in setValue.
		if (animated && value == 2) {
			AnimationRegistry.unregister(this);
		}
		
		shown = false;
	}
	public void showNotify() {
		super.showNotify();
		
		if (animated && value == 2) {
			AnimationRegistry.register(this);
		}
		
		shown = true;
	}
}
