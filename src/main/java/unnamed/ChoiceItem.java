/*
 * A list entry that, for exclusive and multiple choice types, draws a radio icon or a check icon
 * to the left of its text and keeps track of whether it is selected. layoutText creates the icons
 * lazily, reserves horizontal room for them by narrowing the text width, and works out vertical
 * offsets. paintText draws the current icon and moves the text past the reserved room. applyStyle
 * sets the colour used when the shared icons are first drawn. setSelected switches the current
 * image between the on and off icons.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceItem extends IconItem {

	private static Image radioImage;
	private static Image radioEmptyImage;
	private static Image checkImage;
	private static Image checkEmptyImage;
	
	private boolean checkStyle;
	private Image onImage;
	private Image offImage;
	
	public boolean selected;
	
	private Image currentImage;
	/**
	 * Icon width plus gap, added in front of the text in both layout and paint.
	 */
	private int iconSpace;
	/**
	 * How far the text moves down when the icon is taller than the text.
	 */
	private int offsetY;
	
	public boolean checkable;
	private int type;
	private int iconColor;
	private boolean hideIcons;
	/**
	 * Vertical position of the icon inside the content when the text is at least as tall as the
	 * icon.
	 */
	private int iconAlignY;
	
	// EXCLUSIVE: radio box, MULTIPLE: check box, IMPLICIT: list item, anything else: popup
	public ChoiceItem(String text, Image icon, int type, StyleProperties style) {
		super(text, icon, style);
		// Only EXCLUSIVE and MULTIPLE get icons; every other type lays out and paints as a plain
		// IconItem.
		this.checkable = type == Choice.EXCLUSIVE || type == Choice.MULTIPLE;
		this.type = type;
		this.checkStyle = type == Choice.MULTIPLE;
		this.kind = 3;
	}

	public String getHtmlTag() {
		if (type == Choice.EXCLUSIVE) {
			return "radiobox";
		}
		if (type == Choice.MULTIPLE) {
			return "checkbox";
		}
		if (type == Choice.IMPLICIT) {
			return "listitem";
		}
		return "popup";
	}
	
	public void layoutText(int firstLineWidth, int lineWidth) {
		if (!this.checkable) {
			super.layoutText(firstLineWidth, lineWidth);
			return;
		}
		if (this.onImage == null) {
			this.onImage = createCheckedIcon();
		}
		// With hideIcons set, no off image is made and its size is ignored, so an unselected item
		// draws no icon.
		if (this.offImage == null && !this.hideIcons) {
			this.offImage = createUncheckedIcon();
		}
		int space = this.onImage.getWidth();
		if (!this.hideIcons && this.offImage.getWidth() > space) {
			space = this.offImage.getWidth();
		}
		// Example: a 12-pixel check icon with a gap of 2 reserves 14 pixels, which are taken from
		// both line widths for the text and added back to contentWidth.
		space += this.gap;
		this.iconSpace = space;
		int iconHeight = this.onImage.getHeight();
		if ((!this.hideIcons) && (this.offImage.getHeight() > iconHeight)) {
			iconHeight = this.offImage.getHeight();
		}
		super.layoutText(firstLineWidth - space, lineWidth - space);
		this.contentWidth += space;

		// Example: text 8 pixels high beside a 12-pixel icon gives offsetY 4 and contentHeight 12,
		// so the text sits at the bottom of the icon.
		if (this.contentHeight < iconHeight) {
			offsetY = iconHeight - this.contentHeight;
			this.contentHeight = iconHeight;
			iconAlignY = 0;
		} else {
			// 0x10: top layout, 0x20: bottom layout, otherwise centered
			if ( (this.flags & 0x10) == 0x10 ) {
				iconAlignY = 0;
			} else if ( (this.flags & 0x20) == 0x20 ) {
				iconAlignY = this.contentHeight - iconHeight;
			} else {
				iconAlignY = (this.contentHeight - iconHeight) / 2;
			}
			this.offsetY = 0;
			
		}

		// The current image is refreshed here because a setSelected call made before the first
		// layout picked up null images.
		if (this.selected) {
			this.currentImage = this.onImage;
		} else {
			this.currentImage = this.offImage;
		}
	}
	
	private Image createCheckedIcon() {
		if (this.checkStyle) {
			// Icons are static and shared by all instances. They are drawn once in the icon colour of
			// the item that first creates them, and later colour changes do not redraw them.
			if (checkImage == null) {
				ChoiceItem.checkImage = Image.createImage(12, 12);
				Graphics g = ChoiceItem.checkImage.getGraphics();
				g.setColor(this.iconColor);
				g.drawRect(0, 0, 11, 11 );
				g.drawRect(1, 1, 9, 9 );
				g.drawLine(0, 0, 11, 11);
				g.drawLine(11, 0, 0, 11);
			}
			return ChoiceItem.checkImage;
		}
		if (ChoiceItem.radioImage == null) {
			// The radio image is 11 by 11, so the 12 by 12 fill covers all of it in the icon
			// colour before the white circle is drawn.
			ChoiceItem.radioImage = Image.createImage(11, 11);
			Graphics g = ChoiceItem.radioImage.getGraphics();
			int col=iconColor;
			g.setColor(col);
			g.fillRect(0,0, 12, 12 );
			g.setColor(0xffffff);
			g.fillArc(1, 1, 9, 9, 0, 360);
			g.setColor(col);
			g.fillArc(3, 3, 5, 5, 0, 360);
		}
		return ChoiceItem.radioImage;
	}
	
	private Image createUncheckedIcon() {
		if (this.checkStyle) {
			if (ChoiceItem.checkEmptyImage == null) {
				ChoiceItem.checkEmptyImage = Image.createImage(12, 12);
				Graphics g = ChoiceItem.checkEmptyImage.getGraphics();
				g.setColor(this.iconColor);
				g.drawRect(0,0, 11, 11 );
				g.drawRect(1,1, 9, 9 );
			}
			return ChoiceItem.checkEmptyImage;
		}
		if (ChoiceItem.radioEmptyImage == null) {
			ChoiceItem.radioEmptyImage = Image.createImage(11, 11);
			Graphics g = ChoiceItem.radioEmptyImage.getGraphics();
			g.setColor(iconColor);
			g.fillRect(0,0, 12, 12 );
			g.setColor(0xffffff);
			g.fillArc(1, 1, 9, 9, 0, 360);
		}
		return ChoiceItem.radioEmptyImage;
	}

	public void paintText(int x, int y, int left, int right, Graphics g) {
		if (this.checkable) {
			if (this.currentImage != null) {
				g.drawImage(this.currentImage, x, y + this.iconAlignY, Graphics.LEFT | Graphics.TOP);
			}
			// The text moves right by the reserved space even when no icon is drawn, which keeps
			// selected and unselected text aligned.
			x += this.iconSpace;
			left += this.iconSpace;
			y += this.offsetY;
		}
		super.paintText(x, y, left, right, g);
	}
	
	public void applyStyle( StyleProperties newStyle ) {
		super.applyStyle( newStyle );
		if (this.checkable) {
	        StyleProperties cssStyle = null;
	        if ( this.style != null ) {
	        	// The owner's style is consulted only when this item has a style of its own and
	        	// its owner is an Item.
	        	cssStyle = (this.owner instanceof Item) ? ((Item) this.owner).style : null;
	        }
			// property 8 holds the colour used for drawing the choice icons
			ColorValue colorV = newStyle.getObjectProperty( 8 );
	        // Falls back to the enclosing item's property 8 when the new style lacks it.
	        if ( (colorV == null) && (cssStyle != null) ) {
	        	colorV = cssStyle.getObjectProperty( 8 );
	        }
			if (colorV != null) {
				// Without property 8 in either style, the earlier icon colour is kept, which is 0
				// (black) if it was never set.
				this.iconColor = colorV.getColor();
			}
		}
	}

	/**
	 * No new layout is done; only the image drawn on the next paint changes.
	 */
	public void setSelected(boolean newState) {
		this.selected = newState;
		if (newState) {
			this.currentImage = this.onImage;
		} else {
			this.currentImage = this.offImage;
		}
	}
	
	public void toggle() {
		this.setSelected(!this.selected);
	}

}
