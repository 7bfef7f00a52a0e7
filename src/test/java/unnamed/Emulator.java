package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import stub.StubServer;

/**
 * Test helper: starts the stub server and the MIDlet headless in MicroEmulator inside this JVM
 * (one emulator per JVM), presses keypad buttons as a user does and reads
 * the texts of the toolkit screen that is shown.
 */
public final class Emulator {

	public static StubServer server;
	/** Everything printed to System.out since start(): the MIDlet's log lines and the emulator's messages. */
	private static final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();

	private Emulator() {
	}

	/**
	 * Starts the stub server, then the MIDlet; returns when the first screen is shown. Descriptor
	 * lines such as "KeepAlive: 2000" replace (or add) keys of the application descriptor.
	 */
	public static synchronized void start(String... descriptorLines) throws Exception {
		if (server != null) {
			return;
		}
		final java.io.PrintStream console = System.out;
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				synchronized (printed) {
					printed.write(b, off, len);
				}
			}
		}, true));
		server = StubServer.start(new File("stubs/data.txt").getAbsolutePath());
		String descriptor = new File(System.getProperty("app.descriptor", "src/main/jad/MANIFEST.MF")).getAbsolutePath();
		if (descriptorLines.length > 0) {
			// a copy of the descriptor where the given "Key: value" lines replace the keys they name
			StringBuilder jad = new StringBuilder();
			for (String line : java.nio.file.Files.readAllLines(new File(descriptor).toPath())) {
				boolean replaced = false;
				for (String l : descriptorLines) {
					replaced |= line.startsWith(l.substring(0, l.indexOf(':') + 1));
				}
				if (!replaced) {
					jad.append(line).append('\n');
				}
			}
			for (String l : descriptorLines) {
				jad.append(l).append('\n');
			}
			File copy = File.createTempFile("app", ".jad");
			copy.deleteOnExit();
			java.nio.file.Files.write(copy.toPath(), jad.toString().getBytes("UTF-8"));
			descriptor = copy.getAbsolutePath();
		}
		Headless.main(new String[] {"--rms", "memory", "--logCallLocation", "false",
				"--appclassloader", "system", "Main.MORANGE", "--propertiesjad", descriptor});
		waitFor("Login", 20000);
	}

	/**
	 * Ends the MIDlet as its Exit command does and starts a fresh one in the same emulator, as a
	 * user restarts the app: the record stores are kept, the MIDlet's singletons are cleared.
	 * Returns when the start screen is shown.
	 */
	public static void restart() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof Main.MORANGE) {
			Main.MORANGE.instance.destroyApp(true);
			Main.MORANGE.instance.notifyDestroyed();
		}
		// a phone starts the app in a fresh VM: forget the singletons (static fields of their own type)
		File dir = new File(ServerConnection.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String[] names = new File(dir, "unnamed").list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(".class")) {
				Class<?> c = Class.forName("unnamed." + names[i].substring(0, names[i].length() - 6), false, Emulator.class.getClassLoader());
				for (Field s : c.getDeclaredFields()) {
					if (s.getType() == c && java.lang.reflect.Modifier.isStatic(s.getModifiers()) && !java.lang.reflect.Modifier.isFinal(s.getModifiers())) {
						s.setAccessible(true);
						s.set(null, null);
					}
				}
			}
		}
		Field f = Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		((Common) f.get(null)).initMIDlet(true);
		waitFor("New User", 20000);
	}

	/**
	 * Logs in from the start screen or the login form over the saved connection type; returns on
	 * the component list.
	 */
	public static void login(String user, String password) throws InterruptedException {
		if (waitFor("Login").contains("New User")) {
			press("SELECT");
			waitFor("Username");
		}
		focus("Username");
		erase();
		type(user);
		focus("Password");
		erase();
		type(password);
		focus("Login");
		press("SELECT");
		waitFor("Free Upgrade", 20000);
	}

	public static Displayable current() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		return ma == null || ma.getDisplayAccess() == null ? null : ma.getDisplayAccess().getCurrent();
	}

	/** Presses and releases a keypad button: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0-9, ASTERISK, POUND. */
	public static void press(String name) throws InterruptedException {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton b = (J2SEButton) o;
			if (b.getName().equals(name)) {
				im.buttonPressed(b, '\0');
				im.buttonReleased(b, '\0');
				Thread.sleep(150);
				return;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Types text into the focused field, one key code a character, as a keyboard does. */
	public static void type(String text) throws InterruptedException {
		for (int i = 0; i < text.length(); i++) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(text.charAt(i));
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(text.charAt(i));
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	/** The title, the texts of all items and the soft-key labels of the screen shown, one a line. */
	public static String screenText() {
		return text(false);
	}

	/**
	 * As screenText, with the state a user sees: "> " before the focused entry, "[x] " or "[ ] "
	 * before check boxes and radio buttons.
	 */
	public static String screenState() {
		return text(true);
	}

	private static String text(boolean marks) {
		Displayable d = current();
		StringBuilder sb = new StringBuilder();
		if (d instanceof BaseScreen) {
			BaseScreen s = (BaseScreen) d;
			append(sb, s.titleBar, marks);
			append(sb, s.widgetStack, marks);
			append(sb, field(s, "commandBar"), marks);
		} else if (d != null) {
			sb.append(d.getTitle()).append('\n');
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object o, boolean marks) {
		if (o instanceof Item && ((Item) o).labelItem != null) {
			append(sb, ((Item) o).labelItem, marks);
		}
		if (o instanceof WrappedTextItem) {
			if (marks && ((Item) o).focused) {
				sb.append("> ");
			}
			if (marks && o instanceof ChoiceItem) {
				// check boxes and radio buttons show their state; other entries only a selection
				sb.append(((ChoiceItem) o).checkable ? (((ChoiceItem) o).selected ? "[x] " : "[ ] ") : ((ChoiceItem) o).selected ? "[*] " : "");
			}
			sb.append(((WrappedTextItem) o).getText()).append('\n');
		} else if (o instanceof ItemGroup) {
			Item[] items = ((ItemGroup) o).getItems();
			for (int i = 0; items != null && i < items.length; i++) {
				append(sb, items[i], marks);
			}
		} else if (o instanceof MenuBar) {
			// the soft-key labels as MenuBar.paint draws them, then the open menu
			boolean open = ((MenuBar) o).expanded;
			if (open || ((MenuBar) o).commands.size() > 0 || field(o, "leftCommand") != null) {
				append(sb, field(o, "leftButton"), marks);
			}
			if (open || field(o, "rightCommand") != null) {
				append(sb, field(o, "rightButton"), marks);
			}
			if (open) {
				append(sb, field(o, "menuList"), marks);
			}
		}
	}

	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (ReflectiveOperationException e) {
				return null;
			}
		}
		return null;
	}

	/** The focused entry: of the open menu, else the innermost focused item of the screen. */
	public static Item focused() {
		BaseScreen s = (BaseScreen) current();
		MenuBar bar = (MenuBar) field(s, "commandBar");
		Item item = bar.expanded ? (Item) field(bar, "menuList") : s.widgetStack;
		while (item instanceof ItemGroup && ((ItemGroup) item).getSelectedItem() != null) {
			item = ((ItemGroup) item).getSelectedItem();
		}
		return item;
	}

	/** Moves the focus down, then up, until the focused entry shows the text or has it as its label. */
	public static void focus(String text) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Item item = focused();
			if (item instanceof WrappedTextItem && text.equals(((WrappedTextItem) item).getText())
					|| item != null && item.labelItem instanceof WrappedTextItem && text.equals(((WrappedTextItem) item.labelItem).getText())) {
				return;
			}
			press(i < 20 ? "DOWN" : "UP");
		}
		throw new AssertionError("cannot focus \"" + text + "\":\n" + screenState());
	}

	/** Fires the command with the label as a user does: its soft key, or "Options" and the menu entry. */
	public static void command(String label) throws InterruptedException {
		Object bar = field(current(), "commandBar");
		javax.microedition.lcdui.Command left = (javax.microedition.lcdui.Command) field(bar, "leftCommand");
		javax.microedition.lcdui.Command right = (javax.microedition.lcdui.Command) field(bar, "rightCommand");
		if (left != null && left.getLabel().equals(label)) {
			press("SOFT1");
		} else if (right != null && right.getLabel().equals(label)) {
			press("SOFT2");
		} else {
			press("SOFT1");
			focus(label);
			press("SELECT");
		}
	}

	/** Deletes the text of the focused field with the backspace key. */
	public static void erase() throws InterruptedException {
		for (int n = ((TextField) focused()).getText().length(); n > 0; n--) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-8);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-8);
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	/** What was printed to System.out since start(). */
	public static String output() {
		synchronized (printed) {
			return new String(printed.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** Waits until System.out has printed the text; fails with what it printed. */
	public static void waitForOutput(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!output().contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("output does not show \"" + text + "\":\n" + output());
			}
			Thread.sleep(100);
		}
	}

	/** A copy of the lines the stub server has logged so far. */
	public static List<String> received() {
		synchronized (server.received) {
			return new ArrayList<>(server.received);
		}
	}

	/** How often the stub server has logged exactly this line. */
	public static long countReceived(String line) {
		return received().stream().filter(line::equals).count();
	}

	/** Waits until the stub server has logged a line that starts with the text; returns that line. */
	public static String waitForRequest(String start, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (;;) {
			for (String line : received()) {
				if (line.startsWith(start)) {
					return line;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("server got no \"" + start + "\": " + server.received);
			}
			Thread.sleep(100);
		}
	}

	/** Waits until the screen shows the text; fails with what it shows. */
	public static String waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		String shown = screenText();
		while (!shown.contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen does not show \"" + text + "\":\n" + shown);
			}
			Thread.sleep(100);
			shown = screenText();
		}
		// a screen being rebuilt shows its new items before its next layout moves the focus and
		// the soft keys: return what it shows once that has settled
		for (int i = 0; i < 10; i++) {
			Thread.sleep(150);
			String again = screenText();
			if (again.equals(shown) || !again.contains(text)) {
				break;
			}
			shown = again;
		}
		return shown;
	}

	public static String waitFor(String text) throws InterruptedException {
		return waitFor(text, 15000);
	}
}
