/*
 * Shows an image, or its alt text in black in the default font when there is no image, sized to
 * whichever is shown. setCommand and setHandler pass through to Item's default command and
 * listener, so FIRE is dispatched by Item.keyPressed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image item, aligned by its layout flags (3 centre, 2 right); with a command it is a button
 * that fires the command on FIRE.
 */
public class ImageButton extends Item {
	public Image image;
	public String altText;

	public ImageButton(String label, Image image, int layout, String altText) {
		super(label, layout, 0, null);
		this.image = image;
		this.altText = altText;
		// Layout 3 centres and 2 right-aligns; 0 or 1 leaves the item drawn from x.
		this.centered = (layout & 3) == 3;
		this.rightAligned = (layout & 3) == 2;
	}

	public void setCommand(Command cmd) {
		this.setDefaultCommand(cmd);
	}

	public void setHandler(CommandHandler handler) {
		this.setListener(handler);
	}

	public void layoutText(int firstLineWidth, int lineWidth) {
		if (this.image != null) {
			this.contentWidth = this.image.getWidth();
			this.contentHeight = this.image.getHeight();
		} else {
			Font f = Font.getDefaultFont();
			// A null alt text gives zero width but still one font line of height.
			this.contentWidth = this.altText == null ? 0 : f.stringWidth(this.altText);
			this.contentHeight = f.getHeight();
		}
	}

	public void paintText(int x, int y, int left, int right, Graphics g) {
		int anchor = Graphics.TOP | Graphics.LEFT;
		int ax = x;
		if (this.centered) {
			anchor = Graphics.TOP | Graphics.HCENTER;
			// Span centre, e.g. left 10 and right 110 give 60, anchored with HCENTER.
			ax = left + (right - left) / 2;
		} else if (this.rightAligned) {
			anchor = Graphics.TOP | Graphics.RIGHT;
			ax = right;
		}
		if (this.image != null) {
			g.drawImage(this.image, ax, y, anchor);
		} else if (this.altText != null) {
			g.setColor(0x000000);
			g.setFont(Font.getDefaultFont());
			g.drawString(this.altText, ax, y, anchor);
		}
	}
}
