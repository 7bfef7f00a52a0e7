package unnamed;

/**
 * A screen holding a list of items of any kind.
 */
public class ItemForm extends BaseScreen
{
    /**
     * While itemChangeListener is null, updates are neither queued nor flushed.
     */
    public EventHandler itemChangeListener;
    private CommandList pendingUpdates;

    /**
     * Creates an empty form with the given title and no style.
     *
     * @param title the title
     */
    public ItemForm(final String title)
    {
        this(title, null, null);
    }

    /**
     * Creates an empty form with the given title and style.
     *
     * @param title           the title
     * @param styleProperties the style, or {@code null}
     */
    public ItemForm(final String title, final StyleProperties styleProperties)
    {
        this(title, null, styleProperties);
    }

    /**
     * Creates a form, optionally filled with the given items.
     *
     * @param title           the title
     * @param items           initial items, or {@code null}
     * @param styleProperties the style, or {@code null}
     */
    public ItemForm(final String title, final Item[] items, final StyleProperties styleProperties)
    {
        super(title, styleProperties, true);
        if (items != null)
        {
            for (int i = 0; i < items.length; ++i)
            {
                final Item item = items[i];
                // Items given here are added without setting their owner, unlike in addItem.
                super.widgetStack.addItem(item);
            }
        }
    }

    /**
     * Appends an item without applying a style.
     *
     * @param item the item to append
     * @return the index of the appended item
     */
    public int appendItem(final Item item)
    {
        return addItem(item, null);
    }

    /**
     * Appends an item, applies the given style to it if there is one and
     * repaints the form when it is shown.
     *
     * @param item            the item to append
     * @param styleProperties the style for the item, or {@code null}
     * @return the index of the appended item
     */
    public int addItem(final Item item, final StyleProperties styleProperties)
    {
        // The owner is set before the item joins the stack. The returned index relies on addItem
        // appending at the end.
        item.owner = this;
        super.widgetStack.addItem(item);
        if (styleProperties != null)
        {
            item.applyStyle(styleProperties);
        }
        if (this.isShown())
        {
            this.repaint();
        }
        return super.widgetStack.size() - 1;
    }

    /**
     * Appends a wrapped text item built from the given text and style.
     *
     * @param text            the text to display
     * @param styleProperties the style for the text item, or {@code null}
     * @return the index of the appended item
     */
    public int addTextItem(final String text, final StyleProperties styleProperties)
    {
        return this.addItem(new WrappedTextItem(null, text, styleProperties), null);
    }

    /**
     * Appends a wrapped text item built from the given text.
     *
     * @param text the text to display
     * @return the index of the appended item
     */
    public int addTextItem(final String text)
    {
        return this.addItem(new WrappedTextItem(null, text), null);
    }

    /**
     * Inserts an item at the given index; an index equal to the item count
     * appends it.
     *
     * @param index the insertion position
     * @param item  the item to insert
     */
    public void insertItem(final int index, final Item item)
    {
        // Unlike addItem, this sets no owner, applies no style and does not repaint.
        if (index == super.widgetStack.size())
        {
            super.widgetStack.addItem(item);
        }
        else
        {
            super.widgetStack.insertItem(index, item);
        }
    }

    /**
     * Removes the item at the given index and repaints the form when it is shown.
     *
     * @param index the index of the item to remove
     */
    public void deleteItem(final int index)
    {
        super.widgetStack.removeItem(index);
        if (this.isShown())
        {
            this.repaint();
        }
    }

    /**
     * Removes all items and repaints the form when it is shown.
     */
    public void deleteAll()
    {
        super.widgetStack.clearItems();
        if (this.isShown())
        {
            this.repaint();
        }
    }

    /**
     * Returns the item at the given index.
     *
     * @param index the index
     * @return the item
     */
    public Item getItem(final int index)
    {
        return super.widgetStack.getItem(index);
    }

    /**
     * Returns the number of items in the form.
     *
     * @return the item count
     */
    public int getItemCount()
    {
        return super.widgetStack.size();
    }

    /**
     * Appends a text item built from the given text, like MIDP's Form.append(String).
     *
     * @param text the text to display
     * @return the index of the appended item
     */
    public int append(final String text)
    {
        return this.addTextItem(text);
    }

    /**
     * Writes a status or debug line to the console; the form itself is left as it is.
     *
     * @param text the log line
     */
    public void appendLog(final String text)
    {
        System.out.println(text);
    }

    /**
     * Called once per successful login: the login widgets are cleared.
     */
    public void onConnected()
    {
        this.deleteAll();
    }

    public String getScreenName()
    {
        return "form";
    }

    public void queueUpdate(final Item item)
    {
        if (this.itemChangeListener != null)
        {
            // The queue is created on first use, and only while a listener is set.
            if (this.pendingUpdates == null)
            {
                this.pendingUpdates = new CommandList();
            }
            // Adding and reading both lock the queue object.
            synchronized (this.pendingUpdates)
            {
                this.pendingUpdates.add(item);
            }
        }
    }

    public void flushUpdates()
    {
        if (this.pendingUpdates != null && this.itemChangeListener != null)
        {
            Item lastReported = null;
            while (this.pendingUpdates.size() > 0)
            {
                Item changed;
                synchronized (this.pendingUpdates)
                {
                    changed = (Item)this.pendingUpdates.removeAt(0);
                }
                // consecutive updates of the same item are reported once
                if (changed != lastReported)
                {
                    this.itemChangeListener.handle(changed);
                    lastReported = changed;
                }
            }
        }
    }

    public boolean needsRepaint()
    {
        boolean updatesDelivered = false;
        // Pending updates are delivered here and force a true result.
        if (this.itemChangeListener != null && this.pendingUpdates != null && this.pendingUpdates.size() > 0)
        {
            this.flushUpdates();
            updatesDelivered = true;
        }
        // The non-short-circuit | makes super.needsRepaint run even when this form already needs a
        // repaint.
        return updatesDelivered | super.needsRepaint();
    }
}
