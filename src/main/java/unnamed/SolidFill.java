/*
 * Fills rectangles with one color using drawRGB and a single cached row of pixels, which the zero
 * scan length repeats for every line. The row is rebuilt only when the painted width changes, and
 * reset discards it. Negative x or y are clipped to 0 by shrinking the width or height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SolidFill extends Renderer {
    private int fillColor;
    private int[] pixels;
    private int bufferSize;

    public SolidFill(int color) {
        this.fillColor = color;
    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        // Example: painting widths 50, 50 and then 80 builds the row twice.
        if (width != this.bufferSize) {
            this.bufferSize = width;
            int[] pixelBuffer = new int[width];

            int i;
            for (i = pixelBuffer.length - 1; i >= 0; --i) {
                pixelBuffer[i] = this.fillColor;
            }

            this.pixels = pixelBuffer;
        }

        // Example: x -5 with width 20 becomes x 0, width 15, which the longer cached row still
        // covers.
        if (x < 0) {
            width += x;
            x = 0;
        }

        if (width > 0) {
            if (y < 0) {
                height += y;
                y = 0;
            }

            // processAlpha is true, so the alpha byte of fillColor is honored.
            if (height > 0) {
                // A scan length of 0 repeats the single row for every line
                g.drawRGB(this.pixels, 0, 0, x, y, width, height, true);
            }

        }
    }

    /**
     * Forces the next paint to rebuild the row.
     */
    public void reset() {
        this.pixels = null;
        this.bufferSize = 0;
    }

    /**
     * fillColor stays 0.
     */
    public SolidFill() {
    }
}
