/*
 * Base for layout widgets: applyStyle copies gaps and alignment flags from StyleProperties, and
 * subclasses implement layout and paint against an owning Item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractWidget  {
  public int width, height;
  public int rowGap, columnGap;
  public int flags;
  public boolean centered;
  public boolean rightAligned;
  public Item owner;
  public boolean focused;
  public AbstractWidget() {
   
  }
  public void applyStyle(StyleProperties p) {
    this.columnGap = p.horizontalGap;
    this.rowGap = p.verticalGap;
    this.flags = p.flags;
    
    // Alignment comes from the two low flag bits: both set gives centered, only bit 2 gives
    // right-aligned, and anything else leaves both false, so flags 6 is right-aligned.
    if ((this.flags & 3) == 3) {
      this.centered = true;
      this.rightAligned = false;
    } else {
      this.centered = false;
      if ((this.flags & 2) == 2)
        this.rightAligned = true;
      else this.rightAligned = false;
    }
    
  }
  public boolean isFocusable() {
    return false;
  }
  
  public abstract void paint(Item owner, int x, int y, int left, int right, Graphics g);
  public abstract void layout(Item owner, int firstLineWidth, int lineWidth);
}
