/*
 * Fills a rectangle in one solid colour, read from a ColorValue on the first paint and cached
 * after that.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FillPainter extends Renderer {
    private ColorValue colorSource;
    private int color;
    private boolean resolved;

    public FillPainter(ColorValue colorValue) {
        colorSource = colorValue;
        resolved = false;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        // After the first call the source is dropped, so later changes to the ColorValue never
        // show.
        if (!resolved) {
            color = colorSource.getColor();
            resolved = true;
            colorSource = null;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public FillPainter() {
    }
}
