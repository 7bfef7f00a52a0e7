/*
 * Full-screen MIDP canvas that lays out an optional title bar, footer, hint line, a scrollable
 * widget stack and a command bar along the bottom, and paints them under one shared lock. Layout
 * waits for the first showNotify, which calls initialize to apply the style and measure the
 * command bar. Later changes to the title, hint or commands recompute the content rectangle
 * through layoutContent. Key events reach the widget stack before the command bar, and an inner
 * dispatcher offers each command to the focused widget chain before the listener set with
 * setCommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends Canvas implements Paintable {
	// Routes a command to the focused widget chain first, then to the screen's own listener.
	private final class CommandDispatcher implements CommandListener {
		/**
		 * Fallback listener, reached when no widget in the focus chain takes the command; when it
		 * is null, such commands are dropped.
		 */
		public CommandListener next;

		public void commandAction(Command cmd, Displayable d) {
			Item currentWidget;
			// This branch applies when the focused widget has both a handler and a command list.
			// If that list lacks the command, the items below it are not searched and the command
			// falls through to next.
			if ((currentWidget = BaseScreen.this.getCurrentWidget()) != null
				&& currentWidget.commandHandler != null
				&& currentWidget.commands != null) {
				if (currentWidget.commands.contains(cmd)) {
					currentWidget.commandHandler.handleCommand(cmd, currentWidget);
					return;
				}
			} else if (currentWidget instanceof ItemGroup) {
				currentWidget = ((ItemGroup) currentWidget).getSelectedItem();
				while (currentWidget != null) {
					if (currentWidget.commandHandler != null
						&& currentWidget.commands != null
						&& currentWidget.commands.contains(cmd)
					) {
						currentWidget.commandHandler.handleCommand(cmd, currentWidget);
						return;
					}
					if (currentWidget instanceof ItemGroup) {
							currentWidget = ((ItemGroup) currentWidget).getSelectedItem();
					} else {
						currentWidget = null;
					}
				}
			}
			if (this.next != null) {
				this.next.commandAction(cmd, d);
			}
		}
	}

	private CommandDispatcher commandDispatcher = new CommandDispatcher();

	/**
	 * OK-type command with the largest priority value, fired by the FIRE game action in
	 * keyPressed.
	 */
	private Command defaultCommand;
	/**
	 * Set at the end of initialize; until then paint does no relayout, needsRepaint returns false
	 * and sizeChanged is ignored.
	 */
	private boolean laidOut;
	/**
	 * Offscreen picture of the screen that was current before this one was shown; dropped in
	 * hideNotify.
	 */
	private Image snapshot;
	/**
	 * Screen height minus the command bar; visibleHeight equals this, or the whole screen height
	 * after setFullScreenMode(true).
	 */
	public int normalHeight;
	public final int width;
	private Renderer snapshotFill;
	public Callback listener;
	private CommandList commandList;
	/**
	 * Keeps notifyListener to one call until keyPressed clears it in its finally block.
	 */
	private boolean commandPending;
	public String screenName;
	private final MenuBar commandBar;
	public ItemGroup widgetStack;
	/**
	 * Widget whose commands were last merged into the bar; getCurrentWidget returns it only when
	 * there is no widget stack.
	 */
	private Item currentWidget;
	public Item titleBar;
	private Item footer;
	public StyleProperties style;
	/**
	 * Style read from property 2 of the screen style, applied to each new title bar when no
	 * explicit title style is given.
	 */
	private StyleProperties inheritedStyle;
	public Border border;
	public Renderer background;
	public int screenHeight;
	public int visibleHeight;
	private boolean alignVerticalCenter;
	private boolean alignBottom;
	private boolean alignHorizontalCenter;
	private boolean alignRight;
	private boolean fitContent;
	private boolean fixedHeight;
	public final Scrollbar scrollbar;
	public int commandBarHeight;
	public int titleHeight;
	public int footerHeight;
	private boolean hasHint;
	private WrappedTextItem hintLabel;
	public int hintHeight;
	public int contentX;
	public int contentY;
	public int contentWidth;
	public int widgetHeight;
	private int leftInset;
	private int rightInset;
	private int topInset;
	private int bottomInset;
	private boolean showTitle;
	private boolean shiftContent;
	private boolean extendBackground;
	private boolean useSnapshot;

	/**
	 * Guards layout and painting: paint, needsRepaint and keyPressed all synchronize on it, so key
	 * handling never runs in the middle of a paint.
	 */
	private final Object lock = new Object();

	/**
	 * Full-screen mode is forced on the Canvas itself, so all three heights start as the whole
	 * display height. A widget stack exists only when widget is true, which is why later code
	 * checks widgetStack for null.
	 */
	public BaseScreen(String title, StyleProperties styleProperties, boolean widget) {
		this.showTitle = true;
		this.scrollbar = new Scrollbar(Globals.scrollbarStyle);
		super.setFullScreenMode(true);
		this.screenHeight = super.getHeight();
		this.visibleHeight = this.screenHeight;
		this.normalHeight = this.visibleHeight;
		this.width = super.getWidth();
		if (widget) {
			this.widgetStack = new ItemGroup(true);
			this.widgetStack.owner = this;
			this.widgetStack.fullWidth = true;
		}

		this.scrollbar.owner = this;
		this.style = styleProperties;

		this.commandBar = new MenuBar(this, Globals.menuStyle);
		// setTitle runs before any layout, so laidOut is false and only the title height is
		// measured here.
		this.setTitle(title);
	}

	/**
	 * Runs on first show and again from sizeChanged.
	 */
	private void initialize() {
		boolean createdAnimations = false;
		// The shared animation registry is created by whichever screen initializes first, and only
		// that screen starts it.
		if (Globals.animations == null) {
			Globals.animations = new AnimationRegistry();
			createdAnimations = true;
		}

		// An explicit style is applied as given; without one, screenName comes from getScreenName
		// and the style is looked up through Globals.
		if (this.style != null) {
			this.applyStyle(this.style);
		}

		if (this.style == null) {
			this.screenName = this.getScreenName();
			this.applyStyle(Globals.styleFor(this));
		} else {
			this.screenName = this.style.label;
		}

		int contentLayoutWidth = this.width - (this.leftInset + this.rightInset);
		this.commandBarHeight = this.commandBar.measure(contentLayoutWidth, contentLayoutWidth);
		// contentLayoutWidth is reused to hold how far visibleHeight sits below normalHeight, so
		// that gap survives the new bar height. With screenHeight 320, a 30-pixel bar and no gap,
		// both heights become 290; with a 20-pixel gap, visibleHeight becomes 270.
		contentLayoutWidth = this.normalHeight - this.visibleHeight;
		this.normalHeight = this.screenHeight - this.commandBarHeight;
		this.visibleHeight = this.normalHeight - contentLayoutWidth;
		if (this.widgetStack != null) {
			this.widgetStack.owner = this;
		}

		this.layoutContent(0, 0, this.width, this.visibleHeight);
		if (createdAnimations) {
			Globals.animations.start();
		}

		this.laidOut = true;
	}

	/**
	 * Shrinks the given rectangle by the insets and by the title, footer and hint heights to get
	 * the widget area. For example, width 240, height 290, side insets 4, top inset 2 and a
	 * 20-pixel title give contentX 4, contentY 22, contentWidth 232 and widgetHeight 268.
	 */
	public void layoutContent(int x, int y, int width, int height) {
		x += this.leftInset;
		width -= this.leftInset + this.rightInset;
		y += this.topInset;
		height -= this.topInset;
		y += this.titleHeight + this.footerHeight + this.hintHeight;
		height -= this.titleHeight + this.footerHeight + this.hintHeight;
		if (this.widgetStack != null) {
			this.scrollbar.viewHeight = height;
			// The scrollbar width is reserved only when the stack, measured at the narrower width,
			// is taller than the area; otherwise the stack is invalidated so its next layout uses
			// the full width.
			int scrollbarWidth = this.scrollbar.measureWidth(width, width);
			if (this.widgetStack.measure(width - scrollbarWidth, width - scrollbarWidth) > height) {
				width -= scrollbarWidth;
			} else {
				this.widgetStack.invalidateLayout();
			}
		}

		this.contentX = x;
		this.contentY = y;
		this.contentWidth = width;
		this.widgetHeight = height;
		if (this.widgetStack != null) {
			this.widgetStack.setMaxHeight(height);
		}
	}

	/**
	 * Lays the screen out on first show, then prepares the snapshot, shows the widgets and lays
	 * out any parts not yet laid out. Any exception in these steps is swallowed, and
	 * Globals.currentScreen is set either way.
	 */
	public void showNotify() {
		try {
			if (!this.laidOut) {
				this.initialize();
			}

			Displayable current;
			// The snapshot is taken only while another Paintable is still the current displayable,
			// by letting that screen paint into an offscreen image of this screen's size; paint
			// later draws it with the SolidFill over it.
			if (this.useSnapshot && (current = Globals.display.getCurrent()) != this) {
				if (current instanceof Paintable) {
					if (this.snapshot == null) {
						this.snapshot = Image.createImage(this.width, this.screenHeight);
					}

					Graphics snapshotGraphics = this.snapshot.getGraphics();
					((Paintable) current).paint(snapshotGraphics);
					this.snapshotFill = new SolidFill(-1442840576);
				}
			}

			Item[] items = this.getWidgets();

			int i;
			// Each widget from getWidgets is attached to this screen before onShow; with the
			// default empty array the loop does nothing.
			for (i = 0; i < items.length; ++i) {
				Item w;
				(w = items[i]).owner = this;
				w.onShow();
			}

			if (this.widgetStack != null) {
				this.widgetStack.onShow();
			}

			super.setFullScreenMode(true);
			// i is reused as the inner width between the side insets.
			i = this.width - (this.leftInset + this.rightInset);
			if (!this.commandBar.laidOut) {
				this.commandBar.layoutIfNeeded(i, i);
			}

			if (this.widgetStack != null && !this.widgetStack.laidOut) {
				this.widgetStack.layoutIfNeeded(i, i);
			}

			if (this.titleBar != null && !this.titleBar.laidOut) {
				this.titleBar.layoutIfNeeded(i, i);
			}

			this.layoutContent(0, 0, this.width, this.visibleHeight);
		} catch (Exception ex) {
		}

		Globals.currentScreen = this;
	}

	/**
	 * Discards the snapshot so the next show captures the screen underneath afresh, and tells
	 * every widget it is hidden.
	 */
	public void hideNotify() {
		this.snapshot = null;
		this.snapshotFill = null;
		Item[] items = this.getWidgets();

		for (int i = 0; i < items.length; ++i) {
			items[i].onHide();
		}

		if (this.widgetStack != null) {
			this.widgetStack.onHide();
		}

	}

	/**
	 * Copies painter, border and insets from the style and pushes the style to the widget stack.
	 * When a different style was set before, that old one is refreshed first.
	 */
	public void applyStyle(StyleProperties styleProperties) {
		if (styleProperties != this.style && this.style != null) {
			this.style.refresh();
		}

		this.style = styleProperties;
		this.background = styleProperties.painter;
		this.border = styleProperties.border;
		this.topInset = styleProperties.topInset;
		this.bottomInset = styleProperties.bottomInset;
		this.leftInset = styleProperties.sideInset;
		this.rightInset = styleProperties.sideInset;
		if (this.widgetStack != null) {
			this.widgetStack.applyStyle(styleProperties, true);
		}

		// Flag bits select the alignment: both bits of 48 mean vertical centre and bit 32 alone
		// means bottom; both bits of 3 mean horizontal centre and bit 2 alone means right. For
		// flags 34, 34 & 48 is 32 and 34 & 3 is 2, so the screen aligns bottom and right.
		this.alignVerticalCenter = (styleProperties.flags & 48) == 48;
		this.alignBottom = !this.alignVerticalCenter && (styleProperties.flags & 32) == 32;
		this.alignHorizontalCenter = (styleProperties.flags & 3) == 3;
		this.alignRight = !this.alignHorizontalCenter && (styleProperties.flags & 2) == 2;
		this.fitContent = (styleProperties.flags & 1024) == 1024;
		this.fixedHeight = (styleProperties.flags & 4096) == 4096;
		// The title is remeasured either with the inherited style or, when there is none and it
		// was already laid out, after clearing laidOut so measure recomputes it.
		this.inheritedStyle = (StyleProperties) styleProperties.getProperty(2);
		if (this.inheritedStyle != null && this.titleBar != null) {
			this.titleBar.applyStyle(this.inheritedStyle);
			int contentLayoutWidth = this.width - (this.leftInset + this.rightInset);
			this.titleHeight = this.titleBar.measure(contentLayoutWidth, contentLayoutWidth);
		} else if (this.titleBar != null && this.titleBar.laidOut) {
			this.titleBar.laidOut = false;
			int contentLayoutWidth = this.width - (this.leftInset + this.rightInset);
			this.titleHeight = this.titleBar.measure(contentLayoutWidth, contentLayoutWidth);
		}

		// useSnapshot changes only when the style defines property 116; otherwise the earlier
		// value stays.
		Boolean useSnapshot = styleProperties.getBooleanProperty(116);
		if (useSnapshot != null) {
			this.useSnapshot = (boolean) useSnapshot;
		}

	}

	/**
	 * Reports whether another frame is needed: true when the background's isSelectable returns
	 * true or the command bar, widget stack or title is animating. Any exception yields false.
	 */
	public boolean needsRepaint() {
		if (!this.laidOut) {
			return false;
		} else {
			synchronized (this.lock) {
				try {
					boolean needsRepaint = false;
					if (this.background != null) {
						needsRepaint = this.background.isSelectable();
					}
					needsRepaint |= this.commandBar.isAnimating();
					if (this.widgetStack != null) {
						needsRepaint |= this.widgetStack.isAnimating();
					}
					if (this.titleBar != null) {
						needsRepaint |= this.titleBar.isAnimating();
					}
					return needsRepaint;

				} catch (Exception ex) {
					return false;
				}
			}
		}
	}

	/**
	 * Draws the snapshot, background, title, footer, clipped widget stack, scrollbar, hint and
	 * border in turn, and last the command bar starting at visibleHeight.
	 */
	public void paint(Graphics g) {
		synchronized (this.lock) {
			// The command bar is laid out again after its commands or menu state changed. A new bar
			// height moves the bottom of the content, as in addCommandWithStyle.
			int barWidth = this.width - (this.leftInset + this.rightInset);
			if (this.laidOut && this.commandBar.measure(barWidth, barWidth) != this.commandBarHeight) {
				this.commandBarHeight = this.commandBar.measuredHeight;
				this.visibleHeight = this.normalHeight = this.screenHeight - this.commandBarHeight;
				this.layoutContent(0, 0, this.width, this.visibleHeight);
			}
			// Dimmed picture of the previous screen behind this one
			if (this.useSnapshot && this.snapshot != null) {
				g.drawImage(this.snapshot, 0, 0, 20);
				this.snapshotFill.paint(0, 0, this.width, this.visibleHeight, g);
			}

			int areaWidth = this.width - this.leftInset - this.rightInset;
			int areaX = this.leftInset;
			int areaRight = areaX + areaWidth;
			// With fitContent, the drawn area narrows to the stack's measured width and is placed
			// by the alignment flags; the title is remeasured if it is wider. For width 240 and a
			// stack 200 wide, centring gives areaX 20 and areaRight 220.
			if (this.fitContent) {
				int fitWidth = this.contentWidth;
				if (this.widgetStack != null) {
					fitWidth = this.widgetStack.measureWidth(areaWidth, areaWidth);
					if (this.titleBar != null && this.titleBar.width > fitWidth) {
						this.titleHeight = this.titleBar.measure(fitWidth, fitWidth);
					}
				}
				areaWidth = fitWidth;
				if (this.alignRight) {
					areaX = areaRight - areaWidth;
				} else if (this.alignHorizontalCenter) {
					areaX = (this.width - areaWidth) / 2;
					areaRight = this.width - areaX;
				} else {
					areaRight = areaX + areaWidth;
				}
			}

			int areaHeight = this.screenHeight - this.topInset - this.bottomInset;
			int areaY = this.topInset;
			// With fixedHeight, the area height is the stack's measured height plus the title.
			// Bottom alignment puts it one pixel above the bottom inset: visibleHeight 290, no
			// bottom inset and an area 100 high give areaY 189.
			if (this.fixedHeight) {
				int fitHeight = this.widgetHeight;
				if (this.widgetStack != null) {
					fitHeight = this.widgetStack.measure(areaWidth, areaWidth);
				}
				areaHeight = fitHeight + this.titleHeight;
				if (this.alignBottom) {
					areaY = this.visibleHeight - (this.bottomInset + areaHeight + 1);
				} else if (this.alignVerticalCenter) {
					areaY = (this.visibleHeight - (this.bottomInset + this.topInset + areaHeight)) / 2;
				}
			}

			int backgroundHeight = areaHeight;
			int backgroundY = areaY;
			// extendBackground stretches the background over the full visible height; shiftContent
			// starts it below the title.
			if (this.extendBackground) {
				backgroundHeight = this.visibleHeight - this.topInset - this.bottomInset + 1;
			}
			if (this.shiftContent) {
				backgroundHeight -= this.titleHeight;
				backgroundY += this.titleHeight;
			}
			if (this.background != null) {
				this.background.paint(areaX, backgroundY, areaWidth, backgroundHeight, g);
			} else {
				g.setColor(16777215);
				g.fillRect(areaX, backgroundY, areaWidth, backgroundHeight);
			}

			int top = areaY;
			if (this.titleBar != null && this.showTitle) {
				this.titleBar.paint(areaX, areaY, areaX, areaRight, g);
				top += this.titleHeight;
			}
			if (this.footer != null) {
				this.footer.paint(areaX, top, areaX, areaRight, g);
				this.footer.offsetY = top;
				top += this.footerHeight;
			}
			int hintY = top;
			g.getClipX();
			g.getClipY();
			g.getClipWidth();
			g.getClipHeight();
			// The clip confines the widget stack to the area below the title and footer, down to
			// visibleHeight; it is reset to the whole screen before the hint, border and command
			// bar are drawn.
			g.setClip(areaX, top, areaWidth, this.visibleHeight - top);
			this.paintStack(g);
			// The scrollbar appears only when the stack's content is taller than widgetHeight;
			// measureBar returns its width, and the bar sits against the right edge of the area.
			if (this.widgetStack != null && this.widgetStack.contentHeight > this.widgetHeight) {
				int barX = areaWidth + this.leftInset - this.scrollbar.measureBar(areaWidth, this.widgetHeight,
					this.widgetStack.contentHeight, this.widgetStack.scrollOffset, this.widgetStack.scrollStart,
					this.widgetStack.scrollEnd, this.widgetStack.scrollFocusIndex, this.widgetStack.isScrollable());
				this.scrollbar.x = barX;
				this.scrollbar.offsetY = this.contentY;
				this.scrollbar.paint(barX, this.contentY, barX, areaRight, g);
			}
			g.setClip(0, 0, this.width, this.screenHeight);
			if (this.hasHint) {
				this.hintLabel.paint(this.leftInset, hintY, this.leftInset, areaRight, g);
			}
			int contentBottom = this.contentY + this.widgetHeight;
			if (this.border != null) {
				this.border.paint(areaX, areaY, areaWidth, areaHeight, g);
			}
			this.commandBar.paint(0, this.visibleHeight, 0, this.width, g);
		}
	}

	/**
	 * Places the widget stack inside the content rectangle by the alignment flags, records x and
	 * offsetY on it and paints it. Vertical alignment applies only when the stack fits its
	 * available height; with fixedHeight, paint already placed the area, so the clip top is used.
	 */
	public void paintStack(Graphics g) {
		int y = contentY;
		int x = contentX;
		int h = widgetHeight;
		int w = contentWidth;
		int th = widgetStack.measure(w, w);
		if (th <= widgetStack.availableHeight) {
			if (alignVerticalCenter) {
				if (fixedHeight) {
					y = g.getClipY();
				} else {
					// Centring example: widgetHeight 268 and a stack 100 high move y down by 84.
					y += (h - th) / 2;
				}
			} else if (alignBottom) {
				if (fixedHeight) {
					y = g.getClipY();
				} else {
					y += h - th;
				}
			}
		}

		int tw = widgetStack.width;
		// Horizontal alignment narrows w to the stack's width: w 232 and a stack 200 wide move x
		// by 16 when centred, or by 32 when right-aligned.
		if (alignHorizontalCenter) {
			x += (w - tw) / 2;
			w -= (w - tw);
		} else if (alignRight) {
			int tx = (w - tw);
			x += tx;
			w -= tx;
		}
		widgetStack.x = x;
		widgetStack.offsetY = y;
		widgetStack.paint(x, y, x, x + w, g);
	}

	/**
	 * Returns null when there is no title or the title bar is not a WrappedTextItem.
	 */
	public String getTitle() {
		if (this.titleBar == null) {
			return null;
		} else {
			return this.titleBar instanceof WrappedTextItem ?
				((WrappedTextItem) this.titleBar).getText() : null;
		}
	}

	public void setTitle(String title) {
		this.setTitleWithStyle(title, null);
	}

	/**
	 * A non-null title always replaces the title bar with a new WrappedTextItem, and an explicit
	 * style wins over the inherited one. Null removes the title and its height. Relayout and
	 * repaint happen only once the screen is laid out and shown.
	 */
	public void setTitleWithStyle(String title, StyleProperties titleStyle) {
		if (title != null) {
			this.titleBar = new WrappedTextItem(null, title, Globals.titleStyle);
			this.titleBar.owner = this;
			if (titleStyle != null) {
				this.titleBar.applyStyle(titleStyle);
			} else if (this.inheritedStyle != null) {
				this.titleBar.applyStyle(this.inheritedStyle);
			}

			int contentLayoutWidth = this.width - (this.leftInset + this.rightInset);
			this.titleHeight = this.titleBar.measure(contentLayoutWidth, contentLayoutWidth);
		} else {
			this.titleBar = null;
			this.titleHeight = 0;
		}

		if (this.laidOut && super.isShown()) {
			this.layoutContent(0, 0, this.width, this.visibleHeight);
			super.repaint();
		}

	}

	/**
	 * The hint label is created once and reused; null text keeps the label but hides it with zero
	 * height.
	 */
	public void setHint(String text) {
		if (this.hintLabel == null) {
			this.hintLabel = new WrappedTextItem((String) null, text, Globals.hintStyle);
			this.hintLabel.owner = this;
		} else {
			this.hintLabel.setText(text);
		}

		if (text == null) {
			this.hintHeight = 0;
			this.hasHint = false;
		} else {
			this.hintHeight = this.hintLabel.measure(this.width, this.width);
			this.hasHint = true;
		}

		// When the widget area changes height, the stack's scroll offset moves by the same amount:
		// a new 16-pixel hint shrinks widgetHeight by 16 and lowers scrollOffset by 16.
		if (this.laidOut && this.widgetStack != null) {
			int contentHeight = this.widgetHeight;
			this.layoutContent(0, 0, this.width, this.visibleHeight);
			int delta = this.widgetHeight - contentHeight;
			this.widgetStack.scrollOffset += delta;
		} else {
			this.layoutContent(0, 0, this.width, this.visibleHeight);
		}

	}

	/**
	 * The widget stack gets the key unless the command bar menu is expanded, then the command bar,
	 * then FIRE (not from the 5 key) fires the default command. The listener is notified only when
	 * a widget handled the key.
	 */
	public void keyPressed(int keyCode) {
		synchronized (lock) {
			int gameAction = -1;
			try {
				boolean handled = false;
				try {
					gameAction = super.getGameAction(keyCode);
				} catch (Exception ex) {
				}

				if (!commandBar.expanded) {
					handled = handleKey(keyCode, gameAction);
				}

				if (!handled) {
					if (commandBar.handleKey(keyCode, 0)) {
						super.repaint();
						return;
					}

					if (commandBar.keyHandled) {
						return;
					}
				}

				if (!handled && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && defaultCommand != null) {
					fireCommand(defaultCommand);
					return;
				}

				if (handled) {
					notifyListener();
					super.repaint();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Clearing commandPending here lets the next key press notify the listener again,
				// so notifyListener runs at most once per press.
				commandPending = false;
			}

		}
	}

	/**
	 * Unlike key presses, repeats and releases go to the command bar first and reach the widgets
	 * only when the bar does not consume them and its menu is closed; the game action stays 0 if
	 * it cannot be read.
	 */
	public void keyRepeated(int keyCode) {
		int gameAction = 0;

		try {
			gameAction = super.getGameAction(keyCode);
		} catch (Exception ex) {
		}

		if (commandBar.handleRepeat(keyCode, gameAction)) {
			super.repaint();
			return;
		}

		if (commandBar.expanded) {
			return;
		}

		if (handleKeyRepeat(keyCode, gameAction)) {
			super.repaint();
		}
	}

	public void keyReleased(int keyCode) {
		int gameAction = 0;

		try {
			gameAction = super.getGameAction(keyCode);
		} catch (Exception ex) {
		}

		if (commandBar.handleRelease(keyCode, gameAction)) {
			super.repaint();
			return;
		}

		if (commandBar.expanded) {
			return;
		}

		if (handleKeyRelease(keyCode, gameAction)) {
			super.repaint();
		}

	}

	/**
	 * Supplies screenName when no style was passed to the constructor.
	 */
	public abstract String getScreenName();

	/**
	 * Widgets outside the stack that get this screen as owner and show and hide calls; none by
	 * default.
	 */
	public Item[] getWidgets() {
		return new Item[0];
	}

	public boolean handleKey(int keyCode, int action) {
		return this.widgetStack == null ? false : this.widgetStack.handleKey(keyCode, action);
	}

	public boolean handleKeyRepeat(int keyCode, int action) {
		return this.widgetStack == null ? false : this.widgetStack.handleRepeat(keyCode, action);
	}

	public boolean handleKeyRelease(int keyCode, int action) {
		return this.widgetStack == null ? false : this.widgetStack.handleRelease(keyCode, action);
	}

	/**
	 * commandPending stays true until a keyPressed call finishes, so calls made from elsewhere are
	 * dropped until then.
	 */
	public void notifyListener() {
		if (this.listener != null && !this.commandPending) {
			this.commandPending = true;
			this.listener.handle(this);
		}

	}

	/**
	 * Overrides the Displayable method, so the listener becomes the dispatcher's fallback instead
	 * of being registered with the platform.
	 */
	public void setCommandListener(CommandListener next) {
		this.commandDispatcher.next = next;
	}

	public void addCommand(Command command) {
		this.addCommandWithStyle(command, Globals.commandStyle);
	}

	/**
	 * An OK command becomes the default when none is set or its priority value is larger than the
	 * current one; equal priorities keep the first.
	 */
	public void addCommandWithStyle(Command command, StyleProperties styleProperties) {
		if (command.getCommandType() == Command.OK && (this.defaultCommand == null
			|| this.defaultCommand.getPriority() < command.getPriority())) {
			this.defaultCommand = command;
		}

		this.commandBar.addCommandWithStyle(command, styleProperties);
		if (super.isShown()) {
			// The content area shrinks for the bar only when the bar had no height before, such as
			// for the first command added after layout.
			if (this.commandBarHeight == 0 && this.laidOut) {
				int contentLayoutWidth = this.width - (this.leftInset + this.rightInset);
				this.commandBarHeight = this.commandBar.measure(contentLayoutWidth, contentLayoutWidth);
				this.visibleHeight = this.normalHeight = this.screenHeight - this.commandBarHeight;
				this.layoutContent(0, 0, this.width, this.visibleHeight);
			}

			super.repaint();
		}

	}

	public void removeCommand(Command command) {
		if (command == this.defaultCommand) {
			this.defaultCommand = null;
		}
		this.commandBar.removeCommand(command);
		if (super.isShown()) {
			super.repaint();
		}

	}

	/**
	 * Merges the widget's commands into the bar, skipping ones already there, and records those it
	 * added in commandList so removeWidgetCommands takes out only those. A widget without commands
	 * clears the record.
	 */
	public void setWidgetCommands(Item widget) {
		this.currentWidget = widget;
		if (widget.commands != null) {
			Command[] commands = (Command[]) widget.commands.toArray(new Command[widget.commands.size()]);
			if (this.commandList == null) {
				this.commandList = new CommandList(commands.length);
			}

			for (int i = 0; i < commands.length; ++i) {
				Command c;
				if (!this.commandBar.commands.contains(c = commands[i])) {
					this.commandBar.addCommand(c);
					this.commandList.add(c);
				}
			}
		} else if (this.commandList != null) {
			this.commandList.clear();
		}

		if (super.isShown()) {
			super.repaint();
		}

	}

	/**
	 * Removes every command recorded in commandList, not just this widget's, and forgets the
	 * widget if it is the current one.
	 */
	public void removeWidgetCommands(Item widget) {
		if (widget.commands != null && this.commandList != null) {
			Command[] commands = (Command[]) this.commandList.toArray(new Command[this.commandList.size()]);

			for (int i = 0; i < commands.length; ++i) {
				this.commandBar.removeCommand(commands[i]);
			}
		}

		if (this.currentWidget == widget) {
			this.currentWidget = null;
		}

		if (super.isShown()) {
			super.repaint();
		}

	}

	/**
	 * Collapses the command bar before dispatching; exceptions thrown by handlers are swallowed.
	 */
	public void fireCommand(Command c) {
		this.commandBar.setActive(false);
		if (this.commandDispatcher != null) {
			try {
				this.commandDispatcher.commandAction(c, this);
			} catch (Exception ex) {
			}

		}
	}

	/**
	 * Overrides the Canvas method without calling it: the canvas stays full screen, and this only
	 * hides the title and lets the content reach the bottom of the display instead of stopping
	 * above the command bar.
	 */
	public void setFullScreenMode(boolean useFullScreen) {
		this.showTitle = !useFullScreen;
		if (useFullScreen) {
			this.visibleHeight = this.screenHeight;
		} else {
			this.visibleHeight = this.normalHeight;
		}

		super.repaint();
	}

	/**
	 * Only the heights follow the new size; width is final and keeps its value from construction.
	 * initialize then reapplies the style and recomputes the bar height.
	 */
	public void sizeChanged(int width, int height) {
		if (!this.laidOut) {
			return;
		}
		this.screenHeight = height;
		this.visibleHeight = height - this.commandBarHeight;
		this.normalHeight = this.visibleHeight;
		this.initialize();
		this.layoutContent(0, 0, this.width, this.visibleHeight);
	}

	/**
	 * A null widget or one not in the stack gives index -1, which clears the focus; a non-null
	 * widget needs a widget stack.
	 */
	public void showWidget(Item widget) {
		int index = widget == null ? -1 : this.widgetStack.items.indexOf(widget);
		this.showWidgetAt(index, widget, false);
	}

	public void showWidgetAt(int index, Item widget, boolean forceVisible) {
		// Widgets with appearanceMode 0 are skipped unless forced.
		if (index != -1 && widget != null && (widget.appearanceMode != 0 || forceVisible)) {
			// Showing the first widget also scrolls the stack back to the top.
			this.widgetStack.setFocus(index, widget, 0);
			if (index == 0) {
				this.widgetStack.scrollOffset = 0;
			}
		} else if (index == -1) {
			this.widgetStack.setFocusIndex(-1);
		}

	}

	/**
	 * In focus mode, returns the first item at or after focusIndex whose appearanceMode is not 0,
	 * falling back to focusedWidget when there is none.
	 */
	public Item getCurrentWidget() {
		if (this.widgetStack != null) {
			if (this.widgetStack.focusMode) {
				Item[] widgets = this.widgetStack.getItems();

				for (int i = 0; i < widgets.length; ++i) {
					if (i >= this.widgetStack.focusIndex && widgets[i].appearanceMode != 0) {
						return widgets[i];
					}
				}
			}

			return this.widgetStack.focusedWidget;
		} else {
			return this.currentWidget;
		}
	}
}
