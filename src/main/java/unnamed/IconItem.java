/*
 * A text item that also draws an image beside, above, below or over its text. layoutText measures
 * the image, lays out the text in the space left, and stores the image and text offsets along with
 * the grown content size. paintText then draws the image at those offsets and passes the shifted
 * area to the text painter. Layout must therefore run before paint, which is why setImage and
 * setAlign mark the item as not laid out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends WrappedTextItem {

	// 4 = left, 8 = right, 16 = top, 32 = bottom, anything else = centred
	private int align = 4;
	/**
	 * After layoutText these sizes include the gap, so paintText can advance by them directly.
	 */
	private int imageHeight;
	private int imageWidth;
	private int textOffsetY;
	private int imageOffsetY;
	public Image image;
	public IconItem(String label, Image icon) {
		this(null, label, icon, null);
	}
	public IconItem(String label, Image icon, StyleProperties styleProps) {
		this(null, label, icon, styleProps);
	}
	public IconItem(String id, String label, Image image, StyleProperties styleProps) {
		super(id, label, 1, styleProps);
		if(image != null){
			setImage(image);	
		}
	}

	public String getHtmlTag() {
		return "icon";
	}

	public void layoutText(int width, int height) {
		if (image == null) {
			super.layoutText(width, height);
		} else {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();

			// For side placement, the image width plus horizontalGap is taken out of the width
			// given to the text.
			if (align == 4 || align == 8) {
				imageWidth += horizontalGap;
				int textWidth = width - imageWidth;
				super.layoutText(textWidth, height - imageWidth);
				if (imageHeight > this.contentHeight) {
					// Bits 0x30 of layoutFlags choose the vertical placement: both bits or neither
					// centres, 32 alone aligns to the bottom, and 16 alone aligns to the top.
					int vertAlign = layoutFlags & 0x30;
					imageOffsetY = 0;
					if ( vertAlign == 0x30 || vertAlign == 0 ) {
						// For example, an image 20 high beside text 12 high gives textOffsetY 4, so
						// the text is centred against the image.
						textOffsetY = (imageHeight - this.contentHeight) / 2;
					} else if ( vertAlign == 32 ) {
						textOffsetY = (imageHeight - contentHeight);
					} else {
						textOffsetY = 0;
					}
					this.contentHeight = imageHeight;
				} else if (this.contentHeight > imageHeight) {
					int vertAlign = layoutFlags & 0x30;
					textOffsetY = 0;
					if ( vertAlign == 0x30 || vertAlign == 0 ) {
						// For example, text 30 high beside an image 16 high puts the image 7 down
						// when centred and 14 down when bottom-aligned.
						imageOffsetY = (contentHeight - imageHeight) / 2;
					} else if ( vertAlign == 32 ) {
						imageOffsetY = contentHeight - imageHeight;
					} else {
						imageOffsetY = 0;
					}
				}
				else{
					imageOffsetY = 0 ;
					textOffsetY = 0;
				}
				// When mirrored with the image on the right, the width is set to the whole text
				// area before the image width is added, so paintText anchors the image at the far
				// edge.
				if (mirrored && align == 8) {
					this.contentWidth = textWidth;
				}
				this.contentWidth += imageWidth;
			} else {
				// Any align other than 4 or 8, including the centred case, adds the image height
				// plus verticalGap to the text height.
				imageHeight = imageHeight + verticalGap;
				super.layoutText(width, height);
				this.contentHeight += imageHeight;
				if (imageWidth > contentWidth) {
					this.contentWidth = imageWidth;
				}
			}
		}
	}

	public void paintText(int x, int y, int left, int right, Graphics g) {
		if ( image != null ) {
			if (align == 4) {
				g.drawImage(image, x, y + imageOffsetY, 
						Graphics.TOP | Graphics.LEFT);
				// imageWidth already includes the gap, so the text starts just past the image and
				// the gap.
				x += imageWidth;
				left += imageWidth;
				y += textOffsetY;
			} else if (align == 8) {
				// Anchored by its right edge at x+contentWidth, the image sits at the far end of
				// the content; right is pulled in so the text stays clear of it.
				g.drawImage(image, x + contentWidth, y + imageOffsetY, 
						Graphics.TOP | Graphics.RIGHT);
				right-=imageWidth;
				y += textOffsetY ;

			} else if ( align == 16 ) {
				int centerX = ( left + ( ( right - left) / 2) ); 
				g.drawImage(image, centerX, y, Graphics.HCENTER | Graphics.TOP);
				// The text moves below the image; imageHeight includes verticalGap here.
				y += imageHeight;
			} else if ( align == 32 ) {
				int centerX = ( left + ( ( right - left) / 2) ); 
				// The image is anchored by its bottom edge at the end of the content, in the
				// height layoutText added; the text is painted from the unshifted y.
				g.drawImage(image, centerX, y + contentHeight, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				int centerX = ( left + ( ( right - left) / 2) ); 
				int centerY = ( y + ( ( contentHeight) / 2) ); 
				g.drawImage(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		super.paintText(x, y, left, right, g);
	}

	public void applyStyle(StyleProperties styleProps) {
		super.applyStyle(styleProps);

	}

	public void setImage(Image image) {
		setImage(image, null);
	}

	public void setImage(Image image, StyleProperties styleProps) {
		if(styleProps != null){
			// The style is applied before the image is stored.
			applyStyle(styleProps);
		}
		this.image = image;
		// The flag is cleared before invalidate(). After setAlign, a later setImage does not
		// invalidate until the item is laid out again.
		if (laidOut) {
			laidOut = false;
			invalidate();
		}
	}

	public void setAlign(int align) {
		this.align = align;
		this.laidOut = false;
	}



}
