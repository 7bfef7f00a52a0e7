package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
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

	private Emulator() {
	}

	/** Starts the stub server, then the MIDlet; returns when the first screen is shown. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = StubServer.start(new File("stubs/data.txt").getAbsolutePath());
		String descriptor = new File(System.getProperty("app.descriptor", "src/main/jad/MANIFEST.MF")).getAbsolutePath();
		Headless.main(new String[] {"--rms", "memory", "--logCallLocation", "false",
				"--appclassloader", "system", "Main.MORANGE", "--propertiesjad", descriptor});
		waitFor("Login", 20000);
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
		Displayable d = current();
		StringBuilder sb = new StringBuilder();
		if (d instanceof BaseScreen) {
			BaseScreen s = (BaseScreen) d;
			append(sb, s.titleBar);
			append(sb, s.widgetStack);
			append(sb, field(s, "commandBar"));
		} else if (d != null) {
			sb.append(d.getTitle()).append('\n');
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object o) {
		if (o instanceof WrappedTextItem) {
			sb.append(((WrappedTextItem) o).getText()).append('\n');
		} else if (o instanceof ItemGroup) {
			Item[] items = ((ItemGroup) o).getItems();
			for (int i = 0; items != null && i < items.length; i++) {
				append(sb, items[i]);
			}
		} else if (o instanceof MenuBar) {
			append(sb, field(o, "leftButton"));
			append(sb, field(o, "rightButton"));
			if (((MenuBar) o).expanded) {
				append(sb, field(o, "menuList"));
			}
		}
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			return null;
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
