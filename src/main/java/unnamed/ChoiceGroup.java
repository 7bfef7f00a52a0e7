/*
 * A list of selectable entries that keeps a single selectedIndex for exclusive, implicit and popup
 * groups and a per-entry selected flag for multiple groups, built on ItemGroup's items list and
 * focus handling. In popup mode it has two states. While closed, an IconItem (popupView) shows the
 * selected entry's text next to a drawn check icon, and layout, paint and keys use that view.
 * While open, the normal list is shown, focus starts on the selection, and the owner's focus index
 * is saved to be restored on close. FIRE, number keys and focus changes move the group between
 * these states, and closed popup and implicit groups also update the selection from key presses.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends ItemGroup {
    private boolean multiple;
    private int selectedIndex;
    private int choiceType;
    private boolean implicit;
    private Command selectCommand;
    /**
     * 0 and 16777215 (0xFFFFFF) are black and white RGB, the check icon's default ink and paper
     * colors.
     */
    private int foregroundColor = 0;
    private int backgroundColor = 16777215;
    private boolean popupMode;
    private IconItem popupView;
    private int savedOffsetX;
    private int savedOffsetY;
    private boolean closed;
    private int savedFocusIndex;
    /**
     * Static, so the colors of whichever instance first calls getCheckIcon are baked into the icon
     * for every group.
     */
    private static Image checkImage;

    public ChoiceGroup(String label, int type, StyleProperties props) {
        // Passes popup false, so an IMPLICIT type given to this constructor throws.
        this(label, type, new String[0], (Image[]) null, props, false);
    }

    public ChoiceGroup(String label, int type, String[] texts, Image[] image, StyleProperties props, boolean popup) {
        this(label, type, createItems(texts, image, type, props), props, popup);
    }

    public ChoiceGroup(String label, int type, ChoiceItem[] items, StyleProperties props, boolean popup) {
        super(label, false, props, -1);
        // EXCLUSIVE needs no setup. MULTIPLE sets multiple and POPUP popup mode. IMPLICIT is allowed
        // only with popup true. Any other combination throws IllegalArgumentException.
        if (type != Choice.EXCLUSIVE) {
            if (type == Choice.MULTIPLE) {
                this.multiple = true;
            } else if (type == Choice.POPUP) {
                this.popupMode = true;
                this.closed = true;
                this.popupView = new IconItem((String) null, (Image) null, props);
                this.popupView.setAlign(8);
                this.popupView.setMode(2);
                // Links the popup view back to this group as its owner.
                this.popupView.owner = this;
            } else if (type != Choice.IMPLICIT || !popup) {
                throw new IllegalArgumentException();
            } else {
                this.implicit = true;
                // An implicit group starts with a selection pending, so focusing it can show the
                // chosen entry.
                this.pendingSelection = true;
            }
        }

        this.choiceType = type;

        for (int i = 0; i < items.length; ++i) {
            this.appendItem(items[i]);
        }

    }

    /**
     * When images is non-null it must have at least as many slots as texts, and a null images
     * array gives every entry no image.
     */
    public static ChoiceItem[] createItems(String[] texts, Image[] images, int type, StyleProperties style) {
        ChoiceItem[] items = new ChoiceItem[texts.length];

        for (int i = 0; i < texts.length; ++i) {
            Image img = null;
            if (images != null) {
                img = images[i];
            }

            items[i] = new ChoiceItem(texts[i], img, type, style);
        }

        return items;
    }

    public Image getCheckIcon() {
        // Drawn once and shared by all instances
        if (checkImage == null) {
            // The 10x13 fill below is clipped to the 9x12 image, so the whole icon gets the
            // background color before the strokes are drawn.
            checkImage = Image.createImage(9, 12);
            Graphics g = checkImage.getGraphics();
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, 10, 13);
            g.setColor(this.foregroundColor);
            g.drawLine(0, 0, 9, 0);
            g.drawLine(3, 3, 3, 9);
            g.drawLine(4, 3, 4, 10);
            g.drawLine(5, 3, 5, 9);
            g.drawLine(2, 8, 6, 8);
            g.drawLine(1, 7, 7, 7);
        }

        return checkImage;
    }

    public String getString(int elementNum) {
        return ((ChoiceItem) this.items.get(elementNum)).getText();
    }

    public int append(String stringPart, Image imagePart, StyleProperties style) {
        // Returns the new entry's index, which is always the last position.
        return this.appendItemWithStyle(new ChoiceItem(stringPart, imagePart, this.choiceType, style), style);
    }

    public int appendItem(ChoiceItem item) {
        return this.appendItemWithStyle(item, null);
    }

    public int appendItemWithStyle(ChoiceItem item, StyleProperties style) {
        // The entry is added before the style is applied, so applyStyle works on an item that
        // already belongs to the group.
        this.addItem(item);
        if (style != null) {
            item.applyStyle(style);
        }

        // An entry is picked automatically only when a closed popup-mode group has no
        // selection, for example after delete or deleteAll set it to -1.
        if (this.popupMode && this.closed && this.selectedIndex == -1) {
            // selectedIndex starts at the int default 0, so the first entry appended to a fresh
            // popup group is not picked here. layout instead fills the popup text from entry 0.
            this.popupView.setText(((WrappedTextItem) item).text);
            this.selectedIndex = 0;
        }

        return this.items.size() - 1;
    }

    public void insert(int elementNum, String stringPart, Image imagePart, StyleProperties style) {
        this.insertItem(elementNum, new ChoiceItem(stringPart, imagePart, this.choiceType, style));
    }

    public void set(int elementNum, String stringPart, Image imagePart, StyleProperties style) {
        // A null imagePart keeps the entry's current image. Text is always replaced.
        ChoiceItem item = (ChoiceItem) this.items.get(elementNum);
        item.setText(stringPart);
        if (imagePart != null) {
            item.setImage(imagePart);
        }

        if (style != null) {
            item.applyStyle(style);
        }

        // Only a group that was already laid out is marked dirty and invalidated. This pattern
        // repeats in setSelectedIndex.
        if (this.laidOut) {
            this.laidOut = false;
            this.invalidate();
        }

    }

    /**
     * Indices after the removed entry shift down. For example, with selection 3, delete(1) leaves
     * the selection at 2, and delete(3) clears or reassigns it.
     */
    public void delete(int elementNum) {
        this.removeItem(elementNum);
        if (this.popupMode) {
            if (this.selectedIndex == elementNum) {
                // A closed popup-mode group with entries left falls back to the first entry
                // instead of having no selection.
                if (this.items.size() > 0) {
                    // Cleared before calling setSelectedIndex so that it does not try to deselect
                    // the removed index, which now names another entry or is out of range.
                    this.selectedIndex = -1;
                    if (this.closed) {
                        this.setSelectedIndex(0, true);
                    }
                } else {
                    this.selectedIndex = -1;
                }
            } else if (elementNum < this.selectedIndex) {
                --this.selectedIndex;
            }
        } else if (this.selectedIndex == elementNum) {
            this.selectedIndex = -1;
        } else if (elementNum < this.selectedIndex) {
            --this.selectedIndex;
        }

    }

    public void deleteAll() {
        // Leaves selectedIndex at -1, so the next entry appended to a closed popup group is
        // selected automatically.
        this.clearItems();
        this.selectedIndex = -1;
    }

    public int getSelectedIndex() {
        // Multiple and empty groups report -1. Implicit groups report the focused entry instead of
        // the stored selection.
        if (!this.multiple && this.items.size() != 0) {
            return this.implicit ? this.focusIndex : this.selectedIndex;
        } else {
            return -1;
        }
    }

    /**
     * flags must have at least as many slots as there are entries. In implicit groups the focused
     * entry also counts as selected.
     */
    public int getSelectedFlags(boolean[] flags) {
        // Iterates over a snapshot array of the entries in list order.
        ChoiceItem[] list = (ChoiceItem[]) this.items.toArray(new ChoiceItem[this.items.size()]);
        int count = 0;

        for (int i = 0; i < list.length; ++i) {
            // Example: in an implicit group with focus on entry 2 and no entries flagged, flags[2]
            // is true and the count is 1.
            if (!list[i].selected && (!this.implicit || i != this.focusIndex)) {
                flags[i] = false;
            } else {
                flags[i] = true;
                ++count;
            }
        }

        return count;
    }

    public void setSelectedIndex(int elementNum, boolean selected) {
        // Multiple groups set each entry independently. Other types keep a single selection and
        // ignore deselect requests.
        if (this.multiple) {
            ((ChoiceItem) this.items.get(elementNum)).setSelected(selected);
        } else {
            if (!selected) {
                return;
            }

            // Clears the old entry first so that at most one ChoiceItem has its selected flag set.
            if (this.selectedIndex != -1) {
                ((ChoiceItem) this.items.get(this.selectedIndex)).setSelected(false);
            }

            ChoiceItem item = (ChoiceItem) this.items.get(elementNum);
            item.setSelected(true);
            this.selectedIndex = elementNum;
            // If the group is focused but not laid out, showing the entry is deferred through
            // pendingSelection until the next layout.
            if (this.focused) {
                if (this.laidOut) {
                    // Moves the group's focus onto the newly selected entry straight away.
                    this.setFocus(elementNum, item, 0);
                } else {
                    this.pendingSelection = true;
                    this.pendingIndex = elementNum;
                }
            }

            if (this.popupMode) {
                this.popupView.setText(item.getText());
            }
        }

        if (this.laidOut) {
            this.laidOut = false;
            this.invalidate();
        }

    }

    /**
     * Closes an open popup-mode group, restoring the owner's saved focus.
     */
    public void closeOnShow() {
        if (this.popupMode && !this.closed) {
            this.closePopup();
        }

    }

    public void paint(int x, int y, int width, int height, Graphics g) {
        // With a grid layout, the group is always painted as a normal list, even in popup mode.
        if (this.gridLayout != null) {
            super.paint(x, y, width, height, g);
        } else if (this.popupMode && this.closed) {
            // The label stays above the closed popup.
            if (this.labelItem != null) {
                this.labelItem.paint(x, y, width, height, g);
            }
            // The popup view is drawn directly under the label, offset by labelHeight.
            this.popupView.paint(x, y + this.labelHeight, width, height, g);
        } else {
            super.paint(x, y, width, height, g);
        }

    }

    public void performLayout(int firstLineWidth, int lineWidth) {
        super.performLayout(firstLineWidth, lineWidth);
        if (this.gridLayout == null) {
            if (this.popupMode && !this.closed) {
                // Adds the offset change since the last open layout, so open entries
                // stay put while the view scrolls.
                this.shiftX += this.savedOffsetX - this.offsetX;
                this.shiftY += this.savedOffsetY - this.offsetY;
            }

        }
    }

    public void layout(int x, int y) {
        super.layout(x, y);
        if (this.gridLayout == null) {
            if (this.popupMode) {
                // The check icon is assigned on the first layout of a popup group. This also ends
                // applyStyle's color updates, which apply only while the view has no image.
                if (((IconItem) this.popupView).image == null) {
                    this.popupView.setImage(this.getCheckIcon());
                }

                if (this.closed) {
                    // Covers a fresh group whose selection was never set, showing entry 0's text.
                    if (this.popupView.getText() == null && this.items.size() > 0) {
                        ChoiceItem item = (ChoiceItem) this.items.get(0);
                        this.popupView.setText(item.getText());
                    }

                    if (!this.popupView.laidOut) {
                        // The same sum of padding, border and label height is added to both x and
                        // y before popupView.performLayout is called.
                        int px = this.paddingTop + this.borderWidth + this.paddingLeft + this.paddingBottom + this.borderWidth + this.labelHeight;
                        int py = px;
                        this.popupView.performLayout(x + px, y + py);
                    }
                    // Closed, the group is as tall as the popup view.
                    this.contentHeight = this.popupView.measuredHeight;
                } else {
                    // The offsets saved while open are what performLayout subtracts the current
                    // offsets from.
                    this.savedOffsetX = this.offsetX;
                    this.savedOffsetY = this.offsetY;
                }

                // In both states, the group's vertical offset follows the popup view's.
                this.offsetY = this.popupView.offsetY;
            }

        }
    }

    public String getTypeName() {
        return "choicegroup";
    }

    /**
     * Restores the owner's focus to the position saved by openPopup.
     */
    private void closePopup() {
        // The owner's focus is only restored when the owner is an ItemGroup. Otherwise only the
        // closed flag changes.
        this.closed = true;
        if (this.owner instanceof ItemGroup) {
            ((ItemGroup) this.owner).setFocusIndex(this.savedFocusIndex);
            this.scrollX = -9999;
        }

    }

    /**
     * Needs a valid selectedIndex, because -1 would make the itemArray lookup throw.
     */
    private void openPopup() {
        if (this.owner instanceof ItemGroup) {
            this.savedFocusIndex = ((ItemGroup) this.owner).getFocusIndex();
        }

        this.closed = false;
        this.setFocusIndex(this.selectedIndex);
        // Scrolls to the selected entry's laid-out position. An entry not yet laid out falls back
        // to the top of the list, 20 pixels below the group's top.
        Item item = this.itemArray[this.selectedIndex];
        if (item.laidOut) {
            this.scrollY = item.y;
            this.focusTop = item.top;
            this.scrollX = item.x;
            this.focusLeft = item.left;
        } else {
            this.scrollX = 0;
            this.scrollY = 0;
            this.focusTop = this.top + 20;
            this.focusLeft = this.left;
        }

    }

    public boolean keyPressed(int keyCode, int gameAction) {
        if (this.items.size() == 0) {
            // With no entries there is nothing to select, so the base class handles every key.
            return super.keyPressed(keyCode, gameAction);
        } else {
            boolean consumed = false;
            // A closed popup-mode group handles all keys itself, so the base list navigation
            // does not run.
            if (!this.popupMode || !this.closed) {
                consumed = super.keyPressed(keyCode, gameAction);
            }

            Command cmd;
            if (!consumed) {
                // KEY_NUM5 is left to the number-key branch below, where '5' (53) picks entry 4
                // instead of acting as FIRE.
                if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                    if (this.multiple) {
                        ((ChoiceItem) this.focusedItem).toggle();
                    } else if (this.popupMode) {
                        if (this.closed) {
                            this.openPopup();
                        } else {
                            this.setSelectedIndex(this.focusIndex, true);
                            this.closePopup();
                        }

                        // Opening and closing change the group's size, so a repaint and relayout
                        // are requested.
                        this.invalidate();
                    } else {
                        this.setSelectedIndex(this.focusIndex, true);
                        if (this.implicit) {
                            BaseScreen screen = this.getScreen();
                            if (screen != null) {
                                cmd = this.selectCommand;
                                if (cmd == null) {
                                    // Implicit groups fire their own select command, or the shared
                                    // default one when none has been set.
                                    cmd = DefaultCommands.selectCommand;
                                }

                                screen.fireCommand(cmd);
                            }
                        }
                    }

                    // Opening gives no form notification. Type 3 groups never notify.
                    if (this.choiceType != 3 && (!this.popupMode || this.closed) && this.getScreen() instanceof ItemForm) {
                        this.notifyForm();
                    }

                    consumed = true;
                } else if (keyCode >= 49 && keyCode <= 57) {
                    // Number keys 1-9 pick the matching entry directly
                    int pos = keyCode - 49;
                    // Pressing a number key past the last entry, or pressing one while the popup
                    // is closed, is left unconsumed.
                    if (pos < this.items.size() && (!this.popupMode || !this.closed)) {
                        this.setSelectedIndex(pos, true);
                        if (this.popupMode) {
                            this.closePopup();
                        }

                        if (this.choiceType != 3 && this.getScreen() instanceof ItemForm) {
                            this.notifyForm();
                        }

                        if (this.implicit) {
                            BaseScreen screen = this.getScreen();
                            if (screen != null) {
                                cmd = this.selectCommand;
                                if (cmd == null) {
                                    cmd = DefaultCommands.selectCommand;
                                }

                                screen.fireCommand(cmd);
                            }
                        }

                        consumed = true;
                    }
                } else if (this.popupMode && !this.closed) {
                    this.closePopup();
                    consumed = true;
                }
            }

            return consumed;
        }
    }

    public void setSelectCommand(Command cmd) {
        this.selectCommand = cmd;
    }

    public void defocus(StyleProperties style) {
        // An open popup-mode group is forced back to closed. Its widget commands are removed
        // from the screen.
        if (this.popupMode) {
            // Closed, only the view is restyled. Open, the group is forced closed and invalidated
            // without restoring the owner's focus.
            if (this.closed) {
                this.popupView.applyStyle(style);
            } else {
                this.closed = true;
                this.invalidate();
            }

            this.applyStyle(style);
            BaseScreen screen = this.getScreen();
            if (screen != null) {
                screen.removeWidgetCommands(this);
            }

            Object labelStyle = null;
            if (style != null) {
                // Property 3 of the style holds the label style. It falls back to
                // Styles.choiceStyle when absent.
                labelStyle = (StyleProperties) style.getProperty(3);
            }

            if (labelStyle == null) {
                labelStyle = Styles.choiceStyle;
            }

            // Restyles the label only when its style actually differs.
            if (this.labelItem != null && labelStyle != null && this.labelItem.style != labelStyle) {
                this.labelItem.applyStyle((StyleProperties) labelStyle);
            }
        } else {
            super.defocus(style);
        }

    }

    /**
     * When closed in popup mode, returns the previous style so the caller can restore it, and
     * installs the widget commands. The label's old style is kept in savedStyle.
     */
    public StyleProperties focus(StyleProperties style, int direction) {
        // A focusedStyle set on the group overrides the style passed in.
        if (this.popupMode && this.closed) {
            if (this.focusedStyle != null) {
                style = this.focusedStyle;
            }

            StyleProperties saved = this.style;
            this.popupView.applyStyle(style);
            this.applyStyle(style);
            BaseScreen screen = this.getScreen();
            if (screen != null) {
                screen.setWidgetCommands(this);
            }

            if (this.labelItem != null) {
                // Unlike defocus, there is no fallback here: a style without property 3 leaves the
                // label unchanged and savedStyle untouched.
                Object labelStyle = (StyleProperties) style.getProperty(3);
                if (labelStyle != null) {
                    this.savedStyle = this.labelItem.style;
                    this.labelItem.applyStyle((StyleProperties) labelStyle);
                }
            }

            return saved;
        } else {
            return super.focus(style, direction);
        }
    }

    public void applyStyle(StyleProperties style, boolean flag) {
        super.applyStyle(style, flag);
        // The null check covers styling done by the ItemGroup constructor before popupView is
        // created.
        if (this.popupMode && this.popupView != null) {
            this.popupView.applyStyle(style);
        }

        // Properties 14 and 15 become the icon ink and paper colors, but only until the shared
        // icon is first drawn.
        if (this.popupMode && ((IconItem) this.popupView).image == null) {
            Integer i = style.getIntProperty(14);
            if (i != null) {
                this.foregroundColor = i;
            }

            i = style.getIntProperty(15);
            if (i != null) {
                this.backgroundColor = i;
            }
        }

    }
}
