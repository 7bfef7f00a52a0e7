package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a simple string label or hyper link item.
 */
public class WrappedTextItem extends Item {
	public String text;
	public String[] lines;

	public int color;
	public Font font;

	/**
	 * Creates a new item with the given id and text at position 0.
	 */
	public WrappedTextItem(String id, String text) {
		this(id, text, 0);
	}

	/**
	 * Creates a new item with the given id, text and style at position 0.
	 */
	public WrappedTextItem(String id, String text, StyleProperties style) {
		this(id, text, 0, style);
	}

	/**
	 * Creates a new item with the given id, text and position.
	 */
	public WrappedTextItem(String id, String text, int position) {
		this(id, text, position, null);
	}

	/**
	 * Creates a new item with the given id, text, position and style.
	 */
	public WrappedTextItem(String id, String text, int position, StyleProperties styleProperties) {
		super(id, 0, position, styleProperties);
		this.text = text;
	}

	/**
	 * Gets the item's text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the item's text.
	 */
	public void setText(String text) {
		setTextWithStyle(text, null);
	}

	/**
	 * Sets the item's text, and applies an optional style.
	 */
	public void setTextWithStyle(String text, StyleProperties styleProperties) {
		// The style is applied before the text. Null text clears lines, so nothing is painted.
		if (styleProperties != null)
			applyStyle(styleProperties);

		this.text = text;
		if (text == null)
			lines = null;
		invalidate();
	}

	/**
	 * Uses lines from the last layoutText. Right alignment takes precedence over centering.
	 */
	public void paintText(int x, int y, int left, int right, Graphics g) {
		// An item added or restyled by another thread since the last layout waits for the next one.
		if (text == null || lines == null || font == null)
			return;

		// Initialize graphics
		g.setFont(font);
		g.setColor(color);

		// Draw text
		int lineHeight = font.getHeight() + lineSpacing;
		int centerX = 0;
		if (this.centered)
			centerX = left + (right - left) / 2;
		for (int i = 0; i < lines.length; i++, y += lineHeight) {
			String line = lines[i];
			int lx = x;
			int anchor = g.LEFT | g.TOP;
			if (rightAligned) {
				lx = right;
				anchor = g.RIGHT | g.TOP;
			} else if (this.centered) {
				lx = centerX;
				anchor = g.HCENTER | g.TOP;
			}
			g.drawString(line, lx, y, anchor);
			// Only the first line starts at x. Later lines start at left.
			x = left;
		}
	}

	/**
	 * Falls back to the default font. For example, 3 lines with font height 12 and spacing 2 give
	 * 3*14-2 = 40, because there is no spacing after the last line. Width is the widest line.
	 */
	public void layoutText(int width, int height) {
		// Initialize graphics
		if (text != null && font == null)
			font = Font.getDefaultFont();

		if (text == null) {
			contentHeight = contentWidth = 0;
			return;
		}

		// Wrap and compute dimensions
		String[] lines = TextWrap.wrap(text, font, width, height);
		int fontHeight = font.getHeight();
		contentHeight = lines.length * (fontHeight + lineSpacing) - lineSpacing;
		contentWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int lineWidth = font.stringWidth(line);
			if (lineWidth > contentWidth)
				contentWidth = lineWidth;
		}

		this.lines = lines;
	}

	public void applyStyle(StyleProperties style) {
		super.applyStyle(style);

		// Set color and font
		color = style.getTextColor();
		font = style.font;
	}

	/**
	 * buttonType 2 maps to "button", 1 to "a", and anything else to "p".
	 */
	public String getHtmlTag() {
		if (buttonType == 2)
			return "button";
		if (buttonType == 1)
			return "a";
		return "p";
	}
}
