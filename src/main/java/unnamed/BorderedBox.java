/*
 * Renderer that fills a rectangle and outlines it with a border thickness pixels wide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BorderedBox extends Renderer {
  private ColorValue fillSource;
  private ColorValue borderSource;
  private boolean colorsLoaded;
  private int fillColor;
  private int borderColor;
  
  public BorderedBox() {
    
  }
  
  public BorderedBox(ColorValue fill, ColorValue border, int thickness) {
    this.fillSource = fill;
    this.borderSource = border;
    super.thickness = thickness;
    colorsLoaded = false;
  }
  
  public void paint(int x, int y, int width, int height, Graphics g) {
    // Colors are read from their sources on the first paint only, and the sources are then
    // released.
    if (!colorsLoaded) {
      this.fillColor = this.fillSource.getColor();
      this.borderColor = this.borderSource.getColor();
      colorsLoaded = true;
      this.fillSource = null;
      this.borderSource = null;
    }
    g.setColor(fillColor);
    // The fill is one pixel wider because drawRect covers width+1 by height+1 pixels.
    g.fillRect(x, y, width+1, height+1);
    g.setColor(borderColor);
    g.drawRect(x, y, width, height);
    // Thickness 3 adds rectangles inset by 2 and 1 inside the outer one.
    if (this.thickness > 1) {
      for(int n = thickness-1; n > 0; n--) {
        g.drawRect(x+n, y+n, width - 2 * n, height - 2 * n);
      }
    }
  }
  
}
