package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The base widget of the Canvas toolkit: style, size, label, focus, commands and keys.
 * Sizes: content (contentWidth/Height) plus paddings and border give the box; the label sits
 * above the box; measuredWidth/Height (= width/height) is the whole item.
 */
public abstract class Item {
	/** Background of a focused item, and the frame of a focused group. */
	private static final Renderer FOCUS_FILL = new SolidFill(0xFFBBCCEE);
	private static final Border FOCUS_FRAME = new RectBorderPainter(0x2255FF, 1);

	public Object owner;
	public Item parent;
	public BaseScreen screen;
	public StyleProperties style;
	public StyleProperties focusedStyle;
	public StyleProperties savedStyle;
	/** The style the item had before its group focused it. */
	public StyleProperties unfocusedStyle;
	private StyleProperties derivedFrom;
	private StyleProperties derivedFocus;
	public Item labelItem;
	public int labelHeight;
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public int borderWidth;
	public Renderer itemBackground;
	public Border itemBorder;
	public int flags;
	public int layoutFlags;
	public int interactive;
	public int buttonType;
	public int appearanceMode;
	public int kind;
	public boolean centered;
	public boolean rightAligned;
	public boolean mirrored;
	public int lineSpacing;
	public int horizontalGap;
	public int verticalGap;
	public int gap;
	public int labelGap;
	public boolean laidOut;
	public boolean truncated;
	public boolean measuring;
	public boolean focused;
	public int contentWidth;
	public int contentHeight;
	public int measuredWidth;
	public int measuredHeight;
	public int width;
	public int height;
	public int x;
	public int y;
	public int offsetX;
	public int offsetY;
	public int top;
	public int left;
	public int preferredWidth;
	public int preferredHeight;
	public boolean fitWidth;
	public boolean attached;
	public CommandList commands;
	public CommandHandler commandHandler;
	public Command defaultCommand;
	private int lastFirstLineWidth = -1;
	private int lastLineWidth = -1;

	public Item() {
		this(null, 0, 0, null);
	}

	public Item(StyleProperties style) {
		this(null, 0, 0, style);
	}

	public Item(String label, int layout, int appearanceMode, StyleProperties style) {
		this.flags = layout;
		this.layoutFlags = layout;
		this.setMode(appearanceMode);
		if (label != null && label.length() > 0) {
			this.labelItem = new WrappedTextItem(null, label);
			this.labelItem.owner = this;
			this.labelItem.parent = this;
		}
		this.style = style;
		if (style != null) {
			this.applyStyle(style);
		}
	}

	public void applyStyle(StyleProperties s) {
		this.style = s;
		this.laidOut = false;
		if (s == null) {
			this.paddingLeft = this.paddingTop = this.paddingRight = this.paddingBottom = 0;
			this.borderWidth = 0;
			this.itemBackground = null;
			this.itemBorder = null;
			return;
		}
		this.paddingLeft = s.padLeft;
		this.paddingTop = s.padTop;
		this.paddingRight = s.padRight;
		this.paddingBottom = s.padBottom;
		this.itemBackground = s.painter;
		this.itemBorder = s.border;
		this.borderWidth = s.border == null ? 0 : s.border.thickness;
		this.flags = s.flags;
		this.layoutFlags = s.flags;
		this.centered = (s.flags & 3) == 3;
		this.rightAligned = (s.flags & 3) == 2;
		this.lineSpacing = s.verticalGap;
		this.verticalGap = s.verticalGap;
		this.horizontalGap = s.horizontalGap;
		this.gap = s.horizontalGap;
		this.labelGap = s.horizontalGap;
	}

	/**
	 * Defocus: restores the style the item had before it was focused.
	 */
	public void defocus(StyleProperties original) {
		if (original != null) {
			this.applyStyle(original);
		} else {
			this.style = null;
			this.itemBackground = null;
			this.itemBorder = null;
			this.borderWidth = 0;
			this.laidOut = false;
		}
		this.focused = false;
		if (this.labelItem != null && this.savedStyle != null) {
			this.labelItem.applyStyle(this.savedStyle);
			this.savedStyle = null;
		}
		if (this.commands != null) {
			BaseScreen s = this.getScreen();
			if (s != null) {
				s.removeWidgetCommands(this);
			}
		}
	}

	/**
	 * Focus: applies the focus style and installs the item commands; returns the old style.
	 */
	public StyleProperties focus(StyleProperties focusStyle, int direction) {
		StyleProperties old = this.style;
		if (focusStyle != null) {
			this.applyStyle(focusStyle);
			if (this.labelItem != null) {
				StyleProperties labelStyle = (StyleProperties) focusStyle.getProperty(3);
				if (labelStyle != null) {
					this.savedStyle = this.labelItem.style;
					this.labelItem.applyStyle(labelStyle);
				}
			}
		}
		this.focused = true;
		if (this.commands != null) {
			BaseScreen s = this.getScreen();
			if (s != null) {
				s.setWidgetCommands(this);
			}
		}
		return old;
	}

	/**
	 * The style a group gives this item on focus: focusedStyle when set, else the current style
	 * with a highlighted background (items) or a highlighted frame (groups).
	 */
	public StyleProperties getFocusStyle() {
		if (this.focusedStyle != null) {
			return this.focusedStyle;
		}
		StyleProperties s = this.style;
		if (this.derivedFocus == null || this.derivedFrom != s) {
			boolean group = this instanceof ItemGroup;
			if (s == null) {
				this.derivedFocus = new StyleProperties(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, this.flags, 0, null,
					group ? null : FOCUS_FILL, group ? FOCUS_FRAME : null, null, null);
			} else {
				this.derivedFocus = new StyleProperties(s.x, s.sideInset, s.topInset, s.bottomInset, s.padLeft, s.padTop,
					s.padRight, s.padBottom, s.verticalGap, s.horizontalGap, s.flags, s.getTextColor(), s.font,
					group ? s.painter : FOCUS_FILL, group || s.border != null ? focusFrame(s.border) : null,
					null, null);
			}
			this.derivedFrom = s;
		}
		return this.derivedFocus;
	}

	private static Border focusFrame(Border b) {
		if (b == null || b.thickness <= 1) {
			return FOCUS_FRAME;
		}
		return new RectBorderPainter(0x2255FF, b.thickness);
	}

	public boolean needsLayout() {
		return !this.laidOut;
	}

	/** Lays out if needed and returns the full height. */
	public int measure(int firstLineWidth, int lineWidth) {
		this.layoutIfNeeded(firstLineWidth, lineWidth);
		return this.measuredHeight;
	}

	/** Lays out if needed and returns the full width. */
	public int measureWidth(int firstLineWidth, int lineWidth) {
		this.layoutIfNeeded(firstLineWidth, lineWidth);
		return this.measuredWidth;
	}

	public void layoutIfNeeded(int firstLineWidth, int lineWidth) {
		if (this.needsLayout() || firstLineWidth != this.lastFirstLineWidth || lineWidth != this.lastLineWidth) {
			this.performLayout(firstLineWidth, lineWidth);
		}
	}

	/**
	 * The real layout: label, content, then the full size.
	 */
	public void performLayout(int firstLineWidth, int lineWidth) {
		this.lastFirstLineWidth = firstLineWidth;
		this.lastLineWidth = lineWidth;
		int insetX = this.paddingLeft + this.paddingRight + 2 * this.borderWidth;
		int insetY = this.paddingTop + this.paddingBottom + 2 * this.borderWidth;
		int labelWidth = 0;
		this.labelHeight = 0;
		if (this.labelItem != null) {
			this.labelHeight = this.labelItem.measure(lineWidth, lineWidth);
			labelWidth = this.labelItem.measuredWidth;
		}
		this.layout(firstLineWidth - insetX, lineWidth - insetX);
		this.measuredWidth = this.contentWidth + insetX;
		if (labelWidth > this.measuredWidth) {
			this.measuredWidth = labelWidth;
		}
		this.measuredHeight = this.labelHeight + this.contentHeight + insetY;
		this.width = this.measuredWidth;
		this.height = this.measuredHeight;
		this.left = this.width;
		this.top = this.height;
		this.laidOut = true;
	}

	/** Content layout hook. */
	public void layout(int firstLineWidth, int lineWidth) {
		this.layoutText(firstLineWidth, lineWidth);
	}

	public void layoutText(int firstLineWidth, int lineWidth) {
		this.contentWidth = 0;
		this.contentHeight = 0;
	}

	/** Offset of the part to keep visible (the focused entry of a group) from the item top. */
	public int getFocusTop() {
		return 0;
	}

	public int getFocusHeight() {
		return this.height;
	}

	/**
	 * Paints background, border, label and content. Interactive items, groups and items with the
	 * expand flag (0x800) take the whole span from left to right; others are aligned in it by
	 * their flags.
	 */
	public void paint(int x, int y, int left, int right, Graphics g) {
		if (this.needsLayout()) {
			this.layoutIfNeeded(right - left, right - left);
		}
		int boxX = x;
		int boxWidth = this.measuredWidth;
		if (this.interactive != 0 || this instanceof ItemGroup || (this.flags & 0x800) != 0) {
			boxX = left;
			boxWidth = right - left;
		} else if (this.centered) {
			boxX = left + (right - left - boxWidth) / 2;
		} else if (this.rightAligned) {
			boxX = right - boxWidth;
		}
		if (this.labelItem != null) {
			this.labelItem.paint(boxX, y, boxX, boxX + boxWidth, g);
			y += this.labelHeight;
		}
		int boxHeight = this.measuredHeight - this.labelHeight;
		this.offsetY = y;
		if (this.itemBackground != null) {
			this.itemBackground.paint(boxX, y, boxWidth, boxHeight, g);
		}
		if (this.itemBorder != null) {
			this.itemBorder.paint(boxX, y, boxWidth - 1, boxHeight - 1, g);
		}
		int cx = boxX + this.borderWidth + this.paddingLeft;
		int cy = y + this.borderWidth + this.paddingTop;
		this.paintText(cx, cy, cx, boxX + boxWidth - this.borderWidth - this.paddingRight, g);
	}

	/** Content paint hook. */
	public void paintText(int x, int y, int left, int right, Graphics g) {
	}

	/** Marks the item (and its containers) for a new layout and repaints the screen. */
	public void invalidate() {
		this.laidOut = false;
		Object o = this.owner != null ? this.owner : this.parent;
		if (o instanceof Item && o != this) {
			((Item) o).invalidate();
			return;
		}
		BaseScreen s = this.getScreen();
		if (s != null && s.isShown()) {
			s.repaint();
		}
	}

	public boolean animate() {
		return this.style != null && this.style.painter != null && this.style.painter.isSelectable();
	}

	public boolean isAnimating() {
		return this.animate();
	}

	public void onShow() {
		this.showNotify();
	}

	public void onHide() {
		this.hideNotify();
	}

	public void showNotify() {
		this.attached = true;
	}

	public void hideNotify() {
	}

	public boolean handleKey(int keyCode, int gameAction) {
		return this.keyPressed(keyCode, gameAction);
	}

	/**
	 * FIRE (not from the 5 key) fires the default command on the handler.
	 */
	public boolean keyPressed(int keyCode, int gameAction) {
		if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.defaultCommand != null && this.commandHandler != null) {
			this.commandHandler.handleCommand(this.defaultCommand, this);
			return true;
		}
		return false;
	}

	public boolean handleRepeat(int keyCode, int gameAction) {
		return false;
	}

	public boolean handleRelease(int keyCode, int gameAction) {
		return false;
	}

	public void addCommand(Command cmd) {
		if (this.commands == null) {
			this.commands = new CommandList();
		}
		if (!this.commands.contains(cmd)) {
			this.commands.add(cmd);
		}
	}

	/** The command FIRE triggers; also makes a plain item interactive. */
	public void setDefaultCommand(Command cmd) {
		this.defaultCommand = cmd;
		if (cmd != null) {
			this.addCommand(cmd);
			if (this.interactive == 0) {
				this.setMode(1);
			}
		}
	}

	public void setListener(CommandHandler handler) {
		this.commandHandler = handler;
	}

	/** Focuses this item on its screen and shows the screen. */
	public void showOn(Display display) {
		BaseScreen s = this.getScreen();
		if (s != null) {
			s.showWidget(this);
			display.setCurrent(s);
		}
	}

	public BaseScreen getScreen() {
		if (this.screen != null) {
			return this.screen;
		}
		if (this.owner instanceof BaseScreen) {
			return (BaseScreen) this.owner;
		}
		if (this.owner instanceof Item && this.owner != this) {
			return ((Item) this.owner).getScreen();
		}
		if (this.parent != null && this.parent != this) {
			return this.parent.getScreen();
		}
		return null;
	}

	/** State-change notice to the form. */
	public void notifyForm() {
		BaseScreen s = this.getScreen();
		if (s instanceof ItemForm) {
			((ItemForm) s).queueUpdate(this);
		}
	}

	/** The appearance mode: 0 plain, 1 hyperlink, 2 button. */
	public int getState() {
		return this.interactive;
	}

	public void setMode(int mode) {
		this.interactive = mode;
		this.buttonType = mode;
		this.appearanceMode = mode;
	}
}
