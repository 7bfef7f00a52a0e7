package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A container of Items: stacks them in one column (or in a grid through an ItemGridLayout when
 * the style sets property 4), moves the focus between the interactive ones and scrolls to keep
 * the focused one visible.
 */
public class ItemGroup extends Item {
	public CommandList items = new CommandList();
	public Item[] itemArray = new Item[0];
	public int focusIndex = -1;
	public Item focusedItem;
	public Item focusedWidget;
	public int selectedIndex = -1;
	public boolean focusMode;
	public boolean pendingSelection;
	public int pendingIndex;
	public int scrollOffset;
	public int scrollStart;
	public int scrollEnd;
	public int scrollFocusIndex;
	public int availableHeight;
	public boolean fullWidth;
	public boolean cyclic;
	public boolean listMode;
	public AbstractWidget gridLayout;
	public int scrollX;
	public int scrollY;
	public int focusLeft;
	public int focusTop;
	public int shiftX;
	public int shiftY;
	private boolean focusFirst;
	private boolean keepFocusVisible;

	public ItemGroup(boolean focusFirst) {
		this(null, focusFirst, null, -1);
	}

	public ItemGroup(boolean focusFirst, StyleProperties style) {
		this(null, focusFirst, style, -1);
	}

	/**
	 * @param height the scroll-height limit, -1 for none
	 */
	public ItemGroup(String label, boolean focusFirst, StyleProperties style, int height) {
		super(label, 0, 1, style);
		this.focusFirst = focusFirst;
		this.availableHeight = height;
	}

	public void applyStyle(StyleProperties s) {
		this.applyStyle(s, false);
	}

	/**
	 * Applies the style; the background and border are skipped when ignoreBackground is set
	 * (the screen paints them). Property 4 makes the group a grid.
	 */
	public void applyStyle(StyleProperties s, boolean ignoreBackground) {
		super.applyStyle(s);
		if (s == null) {
			return;
		}
		if (ignoreBackground) {
			this.itemBackground = null;
			this.itemBorder = null;
			this.borderWidth = 0;
		}
		if (s.getIntProperty(4) != null) {
			if (this.gridLayout == null) {
				this.gridLayout = new ItemGridLayout();
			}
			this.gridLayout.applyStyle(s);
		}
	}

	/** On focus, the first (or, coming from below, the last) interactive child takes the focus. */
	public StyleProperties focus(StyleProperties focusStyle, int direction) {
		StyleProperties old = super.focus(focusStyle, direction);
		if (this.focusedItem == null) {
			int i = this.nextInteractive(direction == 1 ? this.items.size() : -1, direction != 1);
			if (i >= 0) {
				this.setFocus(i, this.getItem(i), direction);
			}
		}
		return old;
	}

	/** On defocus, the focused child loses the focus too. */
	public void defocus(StyleProperties original) {
		super.defocus(original);
		if (this.focusedItem != null) {
			this.setFocus(-1, null, 0);
		}
	}

	public int addItem(Item item) {
		this.items.add(item);
		item.owner = this;
		item.parent = this;
		this.childrenChanged();
		return this.items.size() - 1;
	}

	/** index == size() appends. */
	public void insertItem(int index, Item item) {
		if (index == this.items.size()) {
			this.items.add(item);
		} else {
			this.items.insert(index, item);
			if (this.focusIndex >= index) {
				++this.focusIndex;
				this.selectedIndex = this.focusIndex;
			}
		}
		item.owner = this;
		item.parent = this;
		this.childrenChanged();
	}

	public void removeItem(int index) {
		Item item = (Item) this.items.removeAt(index);
		if (index == this.focusIndex) {
			this.focusIndex = -1;
			this.selectedIndex = -1;
			this.focusedItem = null;
			this.focusedWidget = null;
			item.defocus(item.unfocusedStyle);
		} else if (index < this.focusIndex) {
			--this.focusIndex;
			this.selectedIndex = this.focusIndex;
		}
		this.childrenChanged();
	}

	public void clearItems() {
		if (this.focusedItem != null) {
			Item item = this.focusedItem;
			this.focusedItem = null;
			item.defocus(item.unfocusedStyle);
		}
		this.items.clear();
		this.focusIndex = -1;
		this.selectedIndex = -1;
		this.focusedWidget = null;
		this.scrollOffset = 0;
		this.childrenChanged();
	}

	private void childrenChanged() {
		this.itemArray = (Item[]) this.items.toArray(new Item[this.items.size()]);
		if (this.gridLayout instanceof ItemGridLayout) {
			((ItemGridLayout) this.gridLayout).selectedIndex = this.focusIndex;
		}
		this.invalidate();
	}

	public Item getItem(int index) {
		return (Item) this.items.get(index);
	}

	public int size() {
		return this.items.size();
	}

	public Item[] getItems() {
		return this.itemArray;
	}

	public Item getSelectedItem() {
		return this.focusedItem;
	}

	public int getFocusIndex() {
		return this.focusIndex;
	}

	public void setFocusIndex(int index) {
		this.setFocus(index, index < 0 || index >= this.items.size() ? null : this.getItem(index), 0);
	}

	/**
	 * Moves the focus to the given child (null or index -1 clears it): the old child gets its
	 * style back, the new one its focus style; then scrolls the child into view.
	 */
	public void setFocus(int index, Item item, int direction) {
		if (item == null) {
			index = -1;
		}
		Item old = this.focusedItem;
		if (old != item) {
			this.focusedItem = null;
			if (old != null) {
				old.defocus(old.unfocusedStyle);
				old.unfocusedStyle = null;
			}
			if (item != null) {
				item.unfocusedStyle = item.focus(item.getFocusStyle(), direction);
			}
		}
		this.focusIndex = index;
		this.selectedIndex = index;
		this.focusedItem = item;
		this.focusedWidget = item;
		if (this.gridLayout instanceof ItemGridLayout) {
			((ItemGridLayout) this.gridLayout).selectedIndex = index;
		}
		this.keepFocusVisible = true;
		if (this.laidOut) {
			this.scrollToFocus();
		}
		BaseScreen s = this.getScreen();
		if (s != null && s.isShown()) {
			s.repaint();
		}
	}

	/** Index of the next interactive child after (or before) start, or -1. */
	private int nextInteractive(int start, boolean forward) {
		int n = this.items.size();
		int i = start;
		boolean wrapped = !this.cyclic;
		while (true) {
			i += forward ? 1 : -1;
			if (i < 0 || i >= n) {
				if (wrapped || n == 0) {
					return -1;
				}
				wrapped = true;
				i = forward ? 0 : n - 1;
			}
			if (i == start) {
				return -1;
			}
			if (this.getItem(i).interactive != 0) {
				return i;
			}
		}
	}

	/** Height of the visible content part. */
	private int viewHeight() {
		return this.availableHeight - (this.measuredHeight - this.contentHeight);
	}

	/** Scrolls so the focused child (or its focused entry) is visible. */
	private void scrollToFocus() {
		this.keepFocusVisible = false;
		Item f = this.focusedItem;
		if (f == null || this.gridLayout != null) {
			return;
		}
		int top = f.y + f.getFocusTop();
		int bottom = top + f.getFocusHeight();
		this.scrollStart = f.y;
		this.scrollEnd = f.y + f.height;
		this.scrollFocusIndex = this.focusIndex;
		if (this.availableHeight <= 0) {
			return;
		}
		int view = this.viewHeight();
		if (bottom + this.scrollOffset > view) {
			this.scrollOffset = view - bottom;
		}
		if (top + this.scrollOffset < 0) {
			this.scrollOffset = -top;
		}
		this.clampScroll();
	}

	private void clampScroll() {
		int min = this.viewHeight() - this.contentHeight;
		if (this.scrollOffset < min) {
			this.scrollOffset = min;
		}
		if (this.scrollOffset > 0) {
			this.scrollOffset = 0;
		}
	}

	public int getFocusTop() {
		Item f = this.focusedItem;
		if (f == null || this.gridLayout != null || f.y + f.height > this.contentHeight) {
			return 0;
		}
		return this.labelHeight + this.borderWidth + this.paddingTop + this.scrollOffset + f.y + f.getFocusTop();
	}

	public int getFocusHeight() {
		Item f = this.focusedItem;
		if (f == null || this.gridLayout != null || f.y + f.height > this.contentHeight) {
			return this.height;
		}
		return f.getFocusHeight();
	}

	/**
	 * The focused child gets the key first. Otherwise UP/LEFT and DOWN/RIGHT (not from the
	 * number keys) move the focus, or scroll when no interactive child is left in that
	 * direction or the next one is out of view.
	 */
	public boolean keyPressed(int keyCode, int gameAction) {
		Item f = this.focusedItem;
		if (f != null && f.handleKey(keyCode, gameAction)) {
			if (this.laidOut) {
				this.scrollToFocus();
			} else {
				this.keepFocusVisible = true;
			}
			return true;
		}
		boolean forward = (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) || (gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6);
		boolean back = (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2) || (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4);
		if (!forward && !back) {
			return false;
		}
		if (this.gridLayout instanceof ItemGridLayout) {
			ItemGridLayout grid = (ItemGridLayout) this.gridLayout;
			grid.group = this;
			return grid.traverse(keyCode, gameAction) != null;
		}
		int i = this.nextInteractive(this.focusIndex, forward);
		boolean vertical = gameAction == Canvas.DOWN || gameAction == Canvas.UP;
		if (vertical && this.availableHeight > 0 && this.laidOut) {
			int view = this.viewHeight();
			int step = view / 3 > 8 ? view / 3 : 8;
			int visibleTop = -this.scrollOffset;
			int visibleBottom = visibleTop + view;
			Item next = i >= 0 ? this.getItem(i) : null;
			// Scroll first when no focusable child is left in that direction, or when children
			// out of view lie between the focused one and the next one.
			if (forward && (next == null || this.hiddenBetween(i, visibleTop, visibleBottom)) && this.contentHeight > visibleBottom) {
				this.scrollOffset -= step;
				if (next != null && -this.scrollOffset + view > next.y + next.height) {
					this.scrollOffset = view - (next.y + next.height);
				}
				this.clampScroll();
				return true;
			}
			if (back && (next == null || this.hiddenBetween(i, visibleTop, visibleBottom)) && visibleTop > 0) {
				this.scrollOffset += step;
				if (next != null && -this.scrollOffset < next.y) {
					this.scrollOffset = -next.y;
				}
				this.clampScroll();
				return true;
			}
		}
		if (i < 0) {
			return false;
		}
		this.setFocus(i, this.getItem(i), forward ? 6 : 1);
		return true;
	}

	/** Whether a child between the focused one and the given index is not fully visible. */
	private boolean hiddenBetween(int index, int visibleTop, int visibleBottom) {
		int from = this.focusIndex < index ? this.focusIndex + 1 : index + 1;
		int to = this.focusIndex < index ? index : this.focusIndex;
		for (int k = from < 0 ? 0 : from; k < to; ++k) {
			Item c = this.getItem(k);
			if (c.y < visibleTop || c.y + c.height > visibleBottom) {
				return true;
			}
		}
		return false;
	}

	public boolean handleRepeat(int keyCode, int gameAction) {
		return this.focusedItem != null && this.focusedItem.handleRepeat(keyCode, gameAction);
	}

	public boolean handleRelease(int keyCode, int gameAction) {
		return this.focusedItem != null && this.focusedItem.handleRelease(keyCode, gameAction);
	}

	public boolean isAnimating() {
		boolean result = super.isAnimating();
		Item[] list = this.itemArray;
		for (int i = 0; i < list.length; ++i) {
			result |= list[i].isAnimating();
		}
		return result;
	}

	public void onShow() {
		this.showNotify();
		Item[] list = this.itemArray;
		for (int i = 0; i < list.length; ++i) {
			list[i].onShow();
		}
	}

	public void onHide() {
		this.hideNotify();
		Item[] list = this.itemArray;
		for (int i = 0; i < list.length; ++i) {
			list[i].onHide();
		}
	}

	public void setMaxHeight(int height) {
		this.availableHeight = height;
		if (this.laidOut) {
			this.clampScroll();
			if (this.keepFocusVisible) {
				this.scrollToFocus();
			}
		}
	}

	public void invalidateLayout() {
		this.laidOut = false;
	}

	public boolean isScrollable() {
		return this.availableHeight > 0 && this.contentHeight > this.availableHeight;
	}

	/** Also true when a child needs a new layout. */
	public boolean needsLayout() {
		if (!this.laidOut) {
			return true;
		}
		Item[] list = this.itemArray;
		for (int i = 0; i < list.length; ++i) {
			if (list[i].needsLayout()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Measures and places the children; applies a pending focus.
	 */
	public void layout(int firstLineWidth, int lineWidth) {
		Item[] list = (Item[]) this.items.toArray(new Item[this.items.size()]);
		this.itemArray = list;
		if (this.gridLayout != null) {
			this.gridLayout.layout(this, firstLineWidth, lineWidth);
			this.contentWidth = this.gridLayout.width;
			this.contentHeight = this.gridLayout.height;
		} else {
			int y = 0;
			int maxWidth = 0;
			for (int i = 0; i < list.length; ++i) {
				Item c = list[i];
				int h = c.measure(firstLineWidth, lineWidth);
				if (c.measuredWidth > maxWidth) {
					maxWidth = c.measuredWidth;
				}
				c.x = 0;
				c.y = y;
				y += h;
				if (i < list.length - 1) {
					y += this.verticalGap;
				}
			}
			this.contentHeight = y;
			this.contentWidth = (this.flags & 0x400) == 0x400 ? maxWidth : lineWidth;
		}
		if (this.pendingSelection && this.pendingIndex >= 0 && this.pendingIndex < list.length) {
			this.pendingSelection = false;
			this.setFocus(this.pendingIndex, list[this.pendingIndex], 0);
		} else if ((this.focusFirst || this.focused) && this.focusedItem == null) {
			int i = this.nextInteractive(-1, true);
			if (i >= 0) {
				this.setFocus(i, list[i], 0);
			}
		}
		this.focusMode = this.pendingSelection;
		// Focus moves and scrolling use the positions just computed.
		this.measuredHeight = this.labelHeight + this.contentHeight + this.paddingTop + this.paddingBottom + 2 * this.borderWidth;
		if (this.keepFocusVisible) {
			this.scrollToFocus();
		} else if (this.availableHeight > 0) {
			this.clampScroll();
		}
	}

	/** Paints the visible children, shifted by the scroll offset. */
	public void paintText(int x, int y, int left, int right, Graphics g) {
		if (this.gridLayout != null) {
			this.gridLayout.paint(this, x, y + this.scrollOffset, left, right, g);
			return;
		}
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		Item[] list = this.itemArray;
		int top = y + this.scrollOffset;
		for (int i = 0; i < list.length; ++i) {
			Item c = list[i];
			int cy = top + c.y;
			if (cy >= clipBottom || cy + c.height <= clipTop) {
				continue;
			}
			c.paint(x + c.x, cy, left, right, g);
		}
	}
}
