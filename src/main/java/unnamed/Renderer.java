package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for painters that draw into a given rectangle; thickness starts at 0.
 */
public abstract class Renderer
{
    public int thickness;

    public Renderer()
    {
        this.thickness = 0;
    }

    public boolean isSelectable()
    {
        return false;
    }

    public abstract void paint(final int x, final int y, final int width, final int height, final Graphics graphics);

    public void reset()
    {
    }
}
