/*
 * Lays out and paints the children of an ItemGroup either as one vertical column or as a grid, and
 * moves focus among the interactive children. applyStyle picks layoutMode from style properties 4
 * and 5. layout then stores each child's x and y together with columnWidths, rowHeights, width and
 * height, and paintItems reads these back, so layout has to run on the same group before painting.
 * traverse and traverseFrom pass focus changes to the group through setFocusItem, while
 * findNextFocusable writes selectedIndex directly. The selected child is skipped in the paint
 * loop, and trailingItem is painted in its slot last.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemGridLayout extends AbstractWidget
{
    /**
     * Painted last in the slot of the selected child. traverseFrom never returns it as a focus
     * target.
     */
    public Item trailingItem;
    /**
     * -1 means no child is selected; the paint loops then skip no child.
     */
    public int selectedIndex;
    public ItemGroup group;
    public boolean wrapping;
    public boolean invalidated;
    /**
     * layout copies this from the group and clears it when the group has no parent or sits in a
     * parent ItemGroup with more than one item.
     */
    public boolean cyclic;
    public boolean enabled;
    /**
     * Filled by layout in modes 1 and 2, and by applyStyle with the listed widths in mode 3. In
     * grid modes its length has to equal columns.
     */
    public int[] columnWidths;
    public int[] rowHeights;
    public int rowCount;
    /**
     * layout sets this to 3 when any child is interactive and to 0 otherwise.
     */
    public int interactiveState;
    /**
     * 0 is a single column, 1 equal columns, 2 fitted columns and 3 fixed widths; only applyStyle
     * sets a nonzero value.
     */
    public int layoutMode;
    /**
     * Read from style property 4. Grid layout divides by it, so it has to be positive whenever
     * layoutMode is not 0.
     */
    public int columns;

    public ItemGridLayout()
    {
        this.selectedIndex = -1;
        this.layoutMode = 0;
        this.cyclic = true;
        this.enabled = true;
    }

    public void layout(Item item, int leftLimit, int rightLimit)
    {
        // The item has to be an ItemGroup, or the cast throws ClassCastException.
        final ItemGroup group = (ItemGroup)item;
        this.cyclic = group.cyclic;
        if (group.parent == null || (group.parent instanceof ItemGroup && ((ItemGroup)group.parent).getItems().length > 1))
        {
            this.cyclic = false;
        }
        this.group = group;
        final Item[] items = group.getItems();
        // Single-column path, also used for a grid that has at most one child.
        if (this.layoutMode == 0 || items.length <= 1)
        {
            // with flag 0x400 the selected item does not count towards the width
            final int hideSelected = (this.group.flags & 0x400) == 0x400 ? 1 : 0;
            int maxWidth = 0;
            int paintY = 0;
            int interactive = 0;
            for (int i = 0; i < items.length; ++i)
            {
                final Item child = items[i];
                // Every child is measured against the full limits; only its width can be dropped
                // from the maximum by the rule below.
                final int preferredWidth = child.measureWidth(leftLimit, rightLimit);
                final int preferredHeight = child.measure(leftLimit, rightLimit);
                if (child.interactive != 0)
                {
                    interactive = 1;
                }
                int iWidth = preferredWidth;
                if (hideSelected != 0 && i == this.selectedIndex)
                {
                    iWidth = 0;
                }
                if (iWidth > maxWidth)
                {
                    maxWidth = iWidth;
                }
                child.y = paintY;
                child.x = 0;
                // The row gap is added after every item, the last one included.
                paintY += preferredHeight + this.rowGap;
            }
            if (interactive != 0)
            {
                this.interactiveState = 3;
                // With flag 0x400 the trailing item can still set the width. If it is in measuring
                // state, that state is switched off around a fresh measureWidth and then restored;
                // otherwise its current width is used.
                if (hideSelected != 0 && this.trailingItem != null)
                {
                    final Item trailer = this.trailingItem;
                    trailer.truncated = false;
                    int measureWidth;
                    if (trailer.measuring)
                    {
                        trailer.measuring = false;
                        measureWidth = trailer.measureWidth(rightLimit, rightLimit);
                        trailer.truncated = false;
                        trailer.measuring = true;
                    }
                    else
                    {
                        measureWidth = trailer.width;
                    }
                    if (measureWidth > maxWidth)
                    {
                        maxWidth = measureWidth;
                    }
                }
            }
            else
            {
                this.interactiveState = 0;
            }
            // The height includes the trailing gap: three children 20 high with rowGap 2 give 66.
            this.height = paintY;
            this.width = maxWidth;
            return;
        }
        boolean fitColumns;
        if (this.layoutMode != 2)
        {
            fitColumns = false;
        }
        else
        {
            fitColumns = true;
        }
        // Mode 3 keeps the widths that applyStyle parsed; modes 1 and 2 start here with a uniform
        // width.
        if (this.layoutMode != 3)
        {
            int columnWidth;
            if (fitColumns)
            {
                // Fit mode first measures each item against the whole width and narrows the
                // columns once all preferred widths are known. Example: rightLimit 200, 3 columns
                // and column gap 4 give 192 here and 64 in equal mode.
                columnWidth = rightLimit - (this.columns - 1) * this.columnGap;
            }
            else
            {
                columnWidth = (rightLimit - (this.columns - 1) * this.columnGap) / this.columns;
            }
            this.columnWidths = new int[this.columns];
            for (int j = 0; j < this.columns; ++j)
            {
                this.columnWidths[j] = columnWidth;
            }
        }
        // Rounds up: 7 items in 3 columns give 2 + 1 = 3 rows.
        this.rowCount = items.length / this.columns + (items.length % this.columns == 0 ? 0 : 1);
        this.rowHeights = new int[this.rowCount];
        int k = 0;
        int row = 0;
        int rowHeight = 0;
        int[] preferred = null;
        if (fitColumns)
        {
            preferred = new int[this.columns];
        }
        int maxItemWidth = 0;
        int rowY = 0;
        int columnIndex = 0;
        int anyInteractive = 0;
        int paintX = 0;
        while (k < items.length)
        {
            final Item child = items[k];
            if (child.interactive != 0)
            {
                anyInteractive = 1;
            }
            // In fit mode every column is still 192 wide in the example above, so children are
            // measured almost unconstrained and preferred records their natural widths.
            final int cellWidth = this.columnWidths[columnIndex];
            // truncated is cleared before measuring when the child's last width is wider than this
            // cell.
            if (child.truncated && child.width > cellWidth)
            {
                child.truncated = false;
            }
            final int itemWidth = child.measureWidth(cellWidth, cellWidth);
            final int measureHeight = child.measure(cellWidth, cellWidth);
            if (measureHeight > rowHeight)
            {
                rowHeight = measureHeight;
            }
            if (fitColumns && itemWidth > preferred[columnIndex])
            {
                preferred[columnIndex] = itemWidth;
            }
            if (itemWidth > maxItemWidth)
            {
                maxItemWidth = itemWidth;
            }
            ++columnIndex;
            child.y = rowY;
            // Fit mode computes x with the first-pass widths, but paintItems sets child.x again
            // from columnWidths, so painting uses the final widths.
            child.x = paintX;
            paintX += cellWidth;
            // A full row stores its height and adds it plus this.rowGap to the next row's y. A last
            // partial row adds its height after the loop, without the gap.
            if (columnIndex == this.columns)
            {
                columnIndex = 0;
                paintX = 0;
                this.rowHeights[row] = rowHeight;
                rowY += rowHeight + this.rowGap;
                rowHeight = 0;
                ++row;
            }
            ++k;
        }
        if (anyInteractive != 0)
        {
            this.interactiveState = 3;
        }
        else
        {
            this.interactiveState = 0;
        }
        // Only a partial last row is still open here; a full last row already added its height and
        // gap inside the loop.
        if (columnIndex != 0)
        {
            rowY += rowHeight;
        }
        if (fitColumns)
        {
            // Example: available 192 and equalShare 64. Preferred widths {40, 50, 60} total 150,
            // which fits, so they become the widths. With {40, 100, 90} the total 230 is too wide:
            // column 0 stays at 40, and the other two share (192 - 40) / 2 = 76.
            final int available = rightLimit - (this.columns - 1) * this.columnGap;
            final int equalShare = available / this.columns;
            int narrowTotal = 0;
            int wideColumns = this.columns;
            int total = 0;
            for (int l = 0; l < preferred.length; ++l)
            {
                final int preferredWidth = preferred[l];
                if (preferredWidth <= equalShare)
                {
                    narrowTotal += preferredWidth;
                    --wideColumns;
                }
                total += preferredWidth;
            }
            // If every column were at or below equalShare, the total could not exceed available,
            // so the else branch always has at least one wide column and the division cannot be by
            // zero.
            if (total <= available)
            {
                this.columnWidths = preferred;
            }
            else
            {
                // columns wider than an equal share split the remaining space; their items are measured again
                final int wideWidth = (available - narrowTotal) / wideColumns;
                final int[] columnWidths = new int[this.columns];
                rowY = 0;
                columnIndex = 0;
                int fittedRow = 0;
                rowHeight = 0;
                k = 0;
                while (k < items.length)
                {
                    final Item child = items[k];
                    int childWidth = child.width;
                    int childHeight = child.height;
                    // Narrow columns keep their preferred width. A wide column becomes as wide as
                    // its widest child after re-measuring, which may be less than wideWidth.
                    if (preferred[columnIndex] <= equalShare)
                    {
                        columnWidths[columnIndex] = preferred[columnIndex];
                    }
                    else
                    {
                        if (childWidth > wideWidth)
                        {
                            child.truncated = false;
                            // Only children wider than wideWidth are measured again; the rest keep
                            // the size from the first pass.
                            childWidth = child.measureWidth(wideWidth, wideWidth);
                            childHeight = child.measure(wideWidth, wideWidth);
                        }
                        if (childWidth > columnWidths[columnIndex])
                        {
                            columnWidths[columnIndex] = childWidth;
                        }
                    }
                    if (childHeight > rowHeight)
                    {
                        rowHeight = childHeight;
                    }
                    ++columnIndex;
                    child.y = rowY;
                    // Row heights and y are rebuilt because re-measured children can become
                    // taller.
                    if (columnIndex == this.columns)
                    {
                        columnIndex = 0;
                        this.rowHeights[fittedRow] = rowHeight;
                        rowY += rowHeight + this.rowGap;
                        rowHeight = 0;
                        ++fittedRow;
                    }
                    ++k;
                }
                this.columnWidths = columnWidths;
                if (columnIndex != 0)
                {
                    rowY += rowHeight;
                }
            }
        }
        else if (this.layoutMode == 1 && !this.hasExpandFlag())
        {
            // Equal mode widens every column to the widest item unless the layout has the expand flag, in
            // which case the equal share stays.
            for (int column = 0; column < this.columnWidths.length; ++column)
            {
                // maxItemWidth is the widest child across all columns, so every column gets that
                // one width.
                this.columnWidths[column] = maxItemWidth;
            }
        }
        int totalWidth = 0;
        for (int column = 0; column < this.columnWidths.length; ++column)
        {
            // A gap is added after every column, the last one included: 3 columns of 64 with gap 4
            // give 204.
            totalWidth += this.columnWidths[column] + this.columnGap;
        }
        this.width = totalWidth;
        this.height = rowY;
    }

    public boolean hasExpandFlag()
    {
        return (this.flags & 0x800) == 0x800;
    }

    public void paint(final Item item, final int x, int paintY, final int leftBound, final int rightBound, final Graphics graphics)
    {
        final Item[] items = this.group.getItems();
        // The clip rectangle of graphics is passed on so that paintItem can skip children outside
        // it.
        this.paintItems(this.group, items, x, paintY, leftBound, rightBound, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), graphics);
    }

    public void paintItems(final ItemGroup itemGroup, final Item[] items, final int x, int y, final int leftBound, int rightBound, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Graphics graphics)
    {
        // the selected item is painted last through the trailing item
        int trailerX = x;
        // Used only when a child is selected or trailingItem is painted; otherwise the trailer
        // falls back to x, the full right bound and y 0.
        int trailerRight = rightBound;
        int trailerY = 0;
        if (this.layoutMode == 0 || items.length == 1)
        {
            if (!super.centered && !rightAligned);
            for (int i = 0; i < items.length; ++i)
            {
                final Item child = items[i];
                if (i == this.selectedIndex)
                {
                    trailerY = y;
                    // The selected child is measured but not painted, and its height still moves y
                    // down so the following children keep their places.
                    child.measure(rightBound - x, rightBound - leftBound);
                }
                else
                {
                    this.paintItem(child, i, x, y, leftBound, rightBound, clipX, clipY, clipWidth, clipHeight, graphics);
                }
                y += child.height + this.rowGap;
            }
        }
        else
        {
            int cellX = leftBound;
            int column = 0;
            int row = 0;
            for (int j = 0; j < items.length; ++j)
            {
                final Item child = items[j];
                final int cellWidth = this.columnWidths[column];
                // Stores x relative to leftBound, using the final columnWidths from layout.
                child.x = cellX - leftBound;
                if (j == this.selectedIndex)
                {
                    trailerY = y;
                    trailerX = cellX;
                    trailerRight = cellX + cellWidth;
                }
                else
                {
                    // Each child is painted with the bounds of its own cell.
                    this.paintItem(child, j, cellX, y, cellX, cellX + cellWidth, clipX, clipY, clipWidth, clipHeight, graphics);
                }
                cellX += cellWidth + this.columnGap;
                if (++column == this.columns)
                {
                    column = 0;
                    // Moves down by the row height that layout recorded, so a row is as tall as
                    // its tallest child.
                    y += this.rowHeights[row] + this.rowGap;
                    cellX = leftBound;
                    ++row;
                }
            }
        }
        if (this.trailingItem != null)
        {
            // Drawn after all other children, so it is on top in the selected child's slot and
            // uses that cell's bounds in grid mode.
            this.paintItem(this.trailingItem, this.selectedIndex, trailerX, trailerY, trailerX, trailerRight, clipX, clipY, clipWidth, clipHeight, graphics);
        }
    }

    public void paintItem(final Item item, final int index, final int x, final int y, final int leftBound, final int rightBound, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final Graphics graphics)
    {
        // Skips an item whose rectangle from x, y, width and height does not overlap the clip.
        if (y >= clipY + clipHeight || y + item.height <= clipY || x >= clipX + clipWidth || x + item.width <= clipX)
        {
            return;
        }
        item.paint(x, y, leftBound, rightBound, graphics);
    }

    /**
     * RIGHT and DOWN move forward and LEFT and UP move backward. In a grid, DOWN uses offset
     * columns - 1 and UP uses -(columns - 1), and the single step in traverseFrom adds or
     * subtracts one more. Example with 3 columns: from 1, DOWN gives 1 + 2 = 3, then 4; from 4, UP
     * gives 4 - 2 = 2, then 1. Any other key returns null.
     */
    public Item traverse(final int keyCode, final int action)
    {
        final Item[] items = this.group.getItems();
        // game actions that come from the numeric keys 6, 8, 4 and 2 are not used for navigation
        if ((action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) || (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8))
        {
            if (action == Canvas.DOWN && this.layoutMode != 0)
            {
                return this.traverseFrom(true, this.columns - 1, items);
            }
            return this.traverseFrom(true, 0, items);
        }
        if ((action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) || (action == Canvas.UP && keyCode != Canvas.KEY_NUM2))
        {
            if (action == Canvas.UP && this.layoutMode != 0)
            {
                return this.traverseFrom(false, -(this.columns - 1), items);
            }
            return this.traverseFrom(false, 0, items);
        }
        return null;
    }

    public Item traverseFrom(final boolean forward, final int offset, final Item[] items)
    {
        int index = this.selectedIndex + offset;
        // A row jump that runs past an end is folded back only when cyclic. Example with 7 items
        // and selection 5: DOWN gives 7, which becomes 0 and then 1.
        if (offset != 0 && this.cyclic)
        {
            if (!forward)
            {
                if (index < 0)
                {
                    index += items.length;
                }
            }
            else
            {
                index %= items.length;
            }
        }
        // Wrapping at an end is allowed once per search, so a list with no interactive child ends
        // the loop instead of cycling forever.
        boolean wrap = this.cyclic;
        Item item = null;
        while (true)
        {
            stepped:
            {
                if (!forward)
                {
                    --index;
                    if (index < 0)
                    {
                        if (!wrap)
                        {
                            break;
                        }
                        wrap = false;
                        index = items.length - 1;
                        break stepped;
                    }
                }
                else
                {
                    ++index;
                    if (index < items.length)
                    {
                        break stepped;
                    }
                    if (!wrap)
                    {
                        break;
                    }
                    wrap = false;
                    index = 0;
                }
            }
            // Without cyclic, a row offset that lands past the end makes this index out of range,
            // and items[index] throws ArrayIndexOutOfBoundsException.
            item = items[index];
            if (item.interactive != 0)
            {
                break;
            }
        }
        // A search that stops at a non-interactive child, or lands on trailingItem, returns null
        // and leaves the focus unchanged.
        if (item == null || item.interactive == 0 || item == this.trailingItem)
        {
            item = null;
        }
        else
        {
            // selectedIndex is not written here; the group receives the new index through
            // setFocusItem and moveFocus.
            this.setFocusItem(index, item);
        }
        return item;
    }

    public void setFocusItem(final int index, final Item item)
    {
        // Passes 6 for a move to a higher index, 1 for a lower one and 0 when the index stays the
        // same.
        int direction;
        if (this.selectedIndex < index)
        {
            direction = 6;
        }
        else if (this.selectedIndex == index)
        {
            direction = 0;
        }
        else
        {
            direction = 1;
        }
        this.moveFocus(index, item, direction);
    }

    public void moveFocus(final int index, final Item item, final int direction)
    {
        this.group.setFocus(index, item, direction);
    }

    public void loadAsFixed(final StyleProperties styleProperties, final int mode)
    {
        // Marks the layout focused before the style is applied.
        this.focused = true;
        this.applyStyle(styleProperties);
    }

    public void loadAsDefault(final StyleProperties styleProperties)
    {
        this.focused = false;
        this.applyStyle(styleProperties);
    }

    public void applyStyle(final StyleProperties styleProperties)
    {
        super.applyStyle(styleProperties);
        // Without property 4 the column count and mode stay as they were.
        final Integer intProperty = styleProperties.getIntProperty(4);
        if (intProperty != null)
        {
            this.columns = (int)intProperty;
            final String stringProperty = styleProperties.getStringProperty(5);
            // Fit mode is the default, and "normal" keeps it.
            this.layoutMode = 2;
            if (stringProperty != null)
            {
                if ("equal".equals(stringProperty))
                {
                    this.layoutMode = 1;
                }
                else if (!"normal".equals(stringProperty))
                {
                    // A comma list such as "40,60,100" with 3 columns gives fixed widths of 40, 60
                    // and 100. A list of another length falls back to fit mode; a non-numeric
                    // entry makes Integer.parseInt throw.
                    final String[] split = TextWrap.split(stringProperty, ',');
                    if (split.length == this.columns)
                    {
                        this.layoutMode = 3;
                        this.columnWidths = new int[this.columns];
                        for (int i = 0; i < split.length; ++i)
                        {
                            this.columnWidths[i] = Integer.parseInt(split[i]);
                        }
                        this.layoutMode = 3;
                    }
                    else
                    {
                        this.layoutMode = 2;
                    }
                }
            }
        }
    }

    /**
     * Moves selectedIndex by step, skipping non-interactive items. When step > 1, running past
     * either end clamps to the last or first item, and the search goes on in single steps. A
     * single step wraps once if wrap is set and otherwise returns null. Example: 5 items,
     * selected 3, forward step 3 clamps to 4.
     */
    public Item findNextFocusable(final Item[] items, final boolean forward, int step, boolean wrap)
    {
        int index = this.selectedIndex;
        Item item;
        do
        {
            boolean found;
            if (forward)
            {
                index += step;
                found = index < items.length;
                if (!found)
                {
                    if (step > 1)
                    {
                        // A multi-step jump past the end clamps to the last index, and the search
                        // then goes on in single steps.
                        index = items.length - 1;
                        step = 1;
                        found = true;
                    }
                    else if (wrap)
                    {
                        // After one wrap, wrap is cleared, so a second pass over the end returns
                        // null.
                        step = 1;
                        wrap = false;
                        index = 0;
                        found = true;
                    }
                }
            }
            else
            {
                index -= step;
                found = index >= 0;
                if (!found)
                {
                    if (step > 1)
                    {
                        index = 0;
                        step = 1;
                        found = true;
                    }
                    else if (wrap)
                    {
                        step = 1;
                        wrap = false;
                        index = items.length - 1;
                        found = true;
                    }
                }
            }
            if (!found)
            {
                return null;
            }
            item = items[index];
        }
        while (item.interactive == 0);
        // Unlike traverseFrom, this writes selectedIndex directly without notifying the group.
        this.selectedIndex = index;
        return item;
    }

    public boolean isFocusable()
    {
        return false;
    }

    public void invalidate()
    {
        this.invalidated = true;
    }

    public void onRelease()
    {
    }

    public boolean canTraverse(final int keyCode, final int action)
    {
        // This runs traverse itself, so a true answer has already moved the focus through
        // setFocusItem.
        return this.traverse(keyCode, action) != null;
    }
}
