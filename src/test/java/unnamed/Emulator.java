package unnamed;

import java.io.File;
import java.lang.reflect.Field;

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
 * (one emulator per JVM, HOST.md section 8), presses keypad buttons as a user does and reads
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
	 * user restarts the app: the record stores are kept. Returns when the start screen is shown.
	 */
	public static void restart() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof Main.MORANGE) {
			Main.MORANGE.instance.destroyApp(true);
			Main.MORANGE.instance.notifyDestroyed();
		}
		Field f = Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		((Common) f.get(null)).initMIDlet(true);
		waitFor("New User", 20000);
	}

	/** Logs in from the start screen over the saved connection type; returns on the component list. */
	public static void login(String user, String password) throws InterruptedException {
		waitFor("New User");
		press("SELECT");
		waitFor("Username");
		type(user);
		press("DOWN");
		type(password);
		press("DOWN");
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
			if (marks && ((Item) o).focused && !(o instanceof MenuButton)) {
				sb.append("> ");
			}
			if (marks && o instanceof ChoiceItem && ((ChoiceItem) o).checkable) {
				sb.append(((ChoiceItem) o).selected ? "[x] " : "[ ] ");
			}
			sb.append(((WrappedTextItem) o).getText()).append('\n');
		} else if (o instanceof ItemGroup) {
			Item[] items = ((ItemGroup) o).getItems();
			for (int i = 0; items != null && i < items.length; i++) {
				append(sb, items[i], marks);
			}
		} else if (o instanceof MenuBar) {
			append(sb, field(o, "leftButton"), marks);
			append(sb, field(o, "rightButton"), marks);
			if (((MenuBar) o).expanded) {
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

	/** Waits until the stub server has logged a line that starts with the text; returns that line. */
	public static String waitForRequest(String start, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (;;) {
			synchronized (server.received) {
				for (String line : server.received) {
					if (line.startsWith(start)) {
						return line;
					}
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
		return shown;
	}

	public static String waitFor(String text) throws InterruptedException {
		return waitFor(text, 15000);
	}
}
