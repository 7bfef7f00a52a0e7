package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A screen showing a list of choice elements with optional icons.
 * <p>
 * For lists of type 3 a select command is shown while the list is not
 * empty; for other types the widget commands of the list are used.
 * </p>
 *
 * @see BaseScreen
 * @see ChoiceGroup
 */
public class ListScreen extends BaseScreen
{
    /** The command used by default to select an element. */
    public static final Command selectCommand;
    /**
     * Select command for type 3 (implicit) lists. Once removeCommand clears it, addElement and
     * removeElement use the widget commands instead, even for type 3.
     */
    private Command listSelectCommand;
    private int type;
    private ChoiceGroup elements;

    // ── Constructors ───────────────────────────────────────────────────────

    /**
     * Creates an empty list without style.
     *
     * @param title the screen title
     * @param type  the list type
     */
    public ListScreen(final String title, final int type)
    {
        // Passes null icons, while the styled constructor passes an empty array.
        this(title, type, new String[0], null, null);
    }

    /**
     * Creates an empty list with the given style.
     *
     * @param title           the screen title
     * @param type            the list type
     * @param styleProperties the style
     */
    public ListScreen(final String title, final int type, final StyleProperties styleProperties)
    {
        this(title, type, new String[0], new Image[0], styleProperties);
    }

    /**
     * Creates a list filled with the given labels and icons.
     *
     * @param title           the screen title
     * @param type            the list type
     * @param labels          the element labels
     * @param images          the element icons
     * @param styleProperties the style
     */
    public ListScreen(final String title, final int type, final String[] labels, final Image[] images, final StyleProperties styleProperties)
    {
        this(title, type, ChoiceGroup.createItems(labels, images, type, styleProperties), styleProperties);
    }

    /**
     * Creates a list filled with the given elements, held in a single
     * {@link ChoiceGroup} that becomes the screen's widget stack.
     *
     * @param title           the screen title
     * @param type            the list type
     * @param items           the initial elements
     * @param styleProperties the style
     */
    public ListScreen(final String title, final int type, final ChoiceItem[] items, final StyleProperties styleProperties)
    {
        super(title, styleProperties, false);
        this.listSelectCommand = ListScreen.selectCommand;
        this.type = type;
        (this.elements = new ChoiceGroup(null, this.type, items, styleProperties, true)).listMode = true;
        this.elements.owner = this;
        this.elements.focused = true;
        super.widgetStack = this.elements;
    }

    // ── Public API ─────────────────────────────────────────────────────────

    /**
     * Returns the number of elements in this list.
     *
     * @return the element count
     */
    public int getSize()
    {
        // widgetStack is the elements group set in the constructor.
        return super.widgetStack.size();
    }

    /**
     * Returns the label of the element at the given position.
     *
     * @param index the element index
     * @return the element's label
     */
    public String getLabel(final int index)
    {
        return this.elements.getString(index);
    }

    /**
     * Appends a new element built from the given label, icon and style.
     *
     * @param label           the element label
     * @param image           an icon, or {@code null}
     * @param styleProperties the element style, or {@code null}
     * @return the index of the new element
     */
    public int addElement(final String label, final Image image, final StyleProperties styleProperties)
    {
        return this.addElement(new ChoiceItem(label, image, this.type, styleProperties));
    }

    /**
     * Appends an element. When it becomes the first element, the select
     * command or the widget commands are installed.
     *
     * @param choiceItem the element to append
     * @return the index of the new element
     */
    public int addElement(final ChoiceItem choiceItem)
    {
        final int index = this.elements.appendItem(choiceItem);
        // Index 0 means the list was empty before this call, so commands are installed only with
        // the first element.
        if (index == 0)
        {
            if (this.type == List.IMPLICIT && this.listSelectCommand != null)
            {
                this.addCommand(this.listSelectCommand);
            }
            else
            {
                this.setWidgetCommands(this.elements);
            }
        }
        return index;
    }

    /**
     * Updates the element at the given position.
     *
     * @param index           the element position
     * @param label           the label
     * @param image           the icon, or {@code null}
     * @param styleProperties the style, or {@code null}
     */
    public void setElement(final int index, final String label, final Image image, final StyleProperties styleProperties)
    {
        this.elements.set(index, label, image, styleProperties);
    }

    /**
     * Inserts an element at the given position.
     *
     * @param index           the element position
     * @param label           the label
     * @param image           the icon, or {@code null}
     * @param styleProperties the style, or {@code null}
     */
    public void insertElement(final int index, final String label, final Image image, final StyleProperties styleProperties)
    {
        this.elements.insert(index, label, image, styleProperties);
    }

    /**
     * Removes the element at the given position. When the list becomes
     * empty, the select command or the widget commands are removed.
     *
     * @param index the element position
     */
    public void removeElement(final int index)
    {
        this.elements.delete(index);
        // Commands are removed only when the last element goes.
        if (this.elements.size() == 0)
        {
            if (this.type == List.IMPLICIT && this.listSelectCommand != null)
            {
                super.removeCommand(this.listSelectCommand);
            }
            else
            {
                this.removeWidgetCommands(this.elements);
            }
        }
    }

    /**
     * Removes all elements together with the select command or the widget
     * commands.
     */
    public void deleteAll()
    {
        this.elements.deleteAll();
        // Commands are removed whether or not any elements were present.
        if (this.type == List.IMPLICIT && this.listSelectCommand != null)
        {
            super.removeCommand(this.listSelectCommand);
        }
        else
        {
            this.removeWidgetCommands(this.elements);
        }
    }

    /**
     * Returns the index of the selected element.
     *
     * @return the selected element index
     */
    public int getSelectedIndex()
    {
        return this.elements.getSelectedIndex();
    }

    /**
     * Removes a command; removing the current select command also forgets it.
     *
     * @param command the command to remove
     */
    public void removeCommand(final Command command)
    {
        if (command == this.listSelectCommand)
        {
            // Clearing the field keeps addElement from showing this command again.
            this.listSelectCommand = null;
        }
        super.removeCommand(command);
    }

    /**
     * Replaces the select command. Only lists of type 3 are affected; the
     * command is shown at once when the list is not empty.
     *
     * @param command the new select command
     */
    public void setSelectCommand(final Command command)
    {
        // Other list types ignore the call entirely, the ChoiceGroup update included.
        if (this.type == List.IMPLICIT)
        {
            if (this.listSelectCommand != null)
            {
                // The old command is removed before the new one is stored, so the two are never
                // shown together.
                super.removeCommand(this.listSelectCommand);
            }
            this.listSelectCommand = command;
            if (this.elements.size() > 0)
            {
                this.addCommand(command);
            }
            this.elements.setSelectCommand(command);
        }
    }

    // ── Overrides ──────────────────────────────────────────────────────────

    /**
     * Returns the name of this screen.
     *
     * @return {@code "list"}
     */
    public String getScreenName()
    {
        return "list";
    }

    static
    {
        // Command type 8 is Command.ITEM, here with priority 3.
        selectCommand = new Command("Select", Command.ITEM, 3);
    }
}
