package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AbstractWidget  {
  public int width, height;
  public int left, top;
  public int flags;
  public boolean expanded;
  public boolean partial;
  public Item owner;
  public boolean focused;
  public AbstractWidget() {
   
  }
  public void applyStyle(StyleProperties p) {
    this.top = p.marginTop;
    this.left = p.marginLeft;
    this.flags = p.flags;
    
    if ((this.flags & 3) == 3) {
      this.expanded = true;
      this.partial = false;
    } else {
      this.expanded = false;
      if ((this.flags & 2) == 2)
        this.partial = true;
      else this.partial = false;
    }
    
  }
  public boolean isFocusable() {
    return false;
  }
  
  public abstract void paint(Item owner, int x1, int y1, int x2, int y2, Graphics g);
  public abstract void layout(Item owner, int width, int height);
}
