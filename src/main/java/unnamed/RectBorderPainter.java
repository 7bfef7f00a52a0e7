/*
 * Border painter drawing a single-colour rectangular frame that is thickness pixels deep.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RectBorderPainter extends Border {
    private int color;

    public RectBorderPainter(int color, int borderWidth) {
        this.color = color;
        this.thickness = borderWidth;
    }

    public void paint(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);

        // Draw thickness as concentric rectangles
        if (thickness > 1) {
            // Insets run from thickness - 1 down to 1 inside the outline at inset 0. Thickness 3
            // draws insets 0, 2, 1.
            for (int i = thickness - 1; i > 0; i--) {
                graphics.drawRect(x + i, y + i, width - 2 * i, height - 2 * i);
            }
        }
    }

    public RectBorderPainter() {
    }
}
