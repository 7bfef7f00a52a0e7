package unnamed;

import java.util.Vector;

/**
 * The one animation thread: repaints the current screen when it needs it, and ticks the items
 * registered for animation.
 */
public class AnimationRegistry extends Thread {
	private static final Vector items = new Vector();

	public static void register(Item item) {
		synchronized (items) {
			if (!items.contains(item)) {
				items.addElement(item);
			}
		}
	}

	public static void unregister(Item item) {
		synchronized (items) {
			items.removeElement(item);
		}
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(100);
				BaseScreen s = Globals.currentScreen;
				if (s != null && s.isShown() && s.needsRepaint()) {
					s.repaint();
				}
				Item[] list;
				synchronized (items) {
					list = new Item[items.size()];
					items.copyInto(list);
				}
				for (int i = 0; i < list.length; ++i) {
					if (list[i].animate()) {
						list[i].invalidate();
					}
				}
			} catch (Exception ex) {
			}
		}
	}
}
