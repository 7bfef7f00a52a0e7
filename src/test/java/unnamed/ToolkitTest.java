package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;

/**
 * The toolkit rules the jobs rest on: where MenuBar puts each command, focus moving past
 * non-interactive items, alert dismissal. On the MIDlet's own screens, and on toolkit screens
 * built here where a rule needs it. In order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolkitTest {

	/** Labels of the commands that reached a screen's listener or an item's handler. */
	private static final List<String> fired = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startApp() throws Exception {
		start();
	}

	@Before
	public void forgetFired() {
		fired.clear();
	}

	private static ItemForm show(ItemForm form, Command... commands) throws InterruptedException {
		for (Command c : commands) {
			form.addCommand(c);
		}
		form.setCommandListener((c, d) -> fired.add(c.getLabel()));
		Display.getDisplay(MORANGE.instance).setCurrent(form);
		long end = System.currentTimeMillis() + 5000;
		while (current() != form && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertSame(form, current());
		Thread.sleep(300);
		return form;
	}

	private static void assertFired(String... labels) {
		assertArrayEquals(String.valueOf(fired), labels, fired.toArray());
		fired.clear();
	}

	@Test
	public void a1_menuBarPutsCommandsOnTheSoftKeysAndInTheMenu() throws Exception {
		press("SELECT"); // "Login" on the start screen
		// EXIT right, the ITEM command left; the focused button's ITEM command makes it a menu
		assertTrue(screenText(), waitFor("Username").endsWith("\nLogin Settings\nExit\n"));
		focus("Login");
		assertTrue(screenText(), waitFor("Options").endsWith("\nOptions\nExit\n"));
		press("SOFT1");
		assertTrue(screenText(), waitFor("Cancel").endsWith("\nSelect\nCancel\nLogin\nLogin Settings\n"));
		press("SOFT2");
		assertTrue(screenText(), waitFor("Options").endsWith("\nOptions\nExit\n"));

		// one command alone: BACK and EXIT on the right soft key, OK, ITEM and SCREEN on the left
		int[] types = {Command.BACK, Command.EXIT, Command.OK, Command.ITEM, Command.SCREEN};
		for (int type : types) {
			boolean right = type == Command.BACK || type == Command.EXIT;
			show(new ItemForm("Single " + type, Styles.formStyle), new Command("Cmd" + type, type, 1));
			assertTrue(screenText(), screenText().endsWith("\nCmd" + type + "\n"));
			press(right ? "SOFT1" : "SOFT2");
			assertFired();
			press(right ? "SOFT2" : "SOFT1");
			assertFired("Cmd" + type);
		}

		// several non-back commands: "Options" opens the menu of them, the back one stays right
		show(new ItemForm("Several", Styles.formStyle), new Command("Back", Command.BACK, 1),
				new Command("Alpha", Command.SCREEN, 1), new Command("Beta", Command.ITEM, 2));
		assertTrue(screenText(), waitFor("Options").endsWith("\nOptions\nBack\n"));
		press("SOFT1");
		assertTrue(screenText(), waitFor("Cancel").endsWith("\nSelect\nCancel\nAlpha\nBeta\n"));
		assertEquals("Alpha", ((WrappedTextItem) focused()).getText());
		press("DOWN");
		assertEquals("Beta", ((WrappedTextItem) focused()).getText());
		press("SOFT2"); // Cancel closes without firing
		assertTrue(screenText(), waitFor("Options").endsWith("\nOptions\nBack\n"));
		assertFired();
		press("SOFT1");
		waitFor("Cancel");
		press("DOWN");
		press("SOFT1"); // Select fires the focused entry
		assertFired("Beta");
		assertTrue(screenText(), waitFor("Options").endsWith("\nOptions\nBack\n"));
	}

	@Test
	public void a2_focusSkipsTextItemsAndFireUsesTheDefaultCommand() throws Exception {
		ItemForm form = new ItemForm("Focus", Styles.formStyle);
		form.addTextItem("Intro");
		TextField name = new TextField("Name", "", 20, 0, Styles.fieldStyle);
		form.appendItem(name);
		form.addTextItem("Between");
		form.addTextItem("And more");
		TextField secret = new TextField("Secret", "", 20, TextField.PASSWORD, Styles.fieldStyle);
		form.appendItem(secret);
		form.addTextItem("Below");
		WrappedTextItem go = new WrappedTextItem("", "Go", 2, Styles.buttonStyle);
		Command goCommand = new Command("Go", Command.ITEM, 1);
		go.setDefaultCommand(goCommand);
		go.setListener((c, item) -> fired.add(c.getLabel() + (item == go ? " on Go" : " elsewhere")));
		form.appendItem(go);
		show(form);

		assertSame(screenState(), name, focused()); // past "Intro"
		type("bob");
		press("DOWN");
		assertSame(screenState(), secret, focused()); // past "Between" and "And more"
		type("pw");
		press("DOWN");
		assertSame(screenState(), go, focused()); // past "Below"
		press("DOWN");
		assertSame(screenState(), go, focused()); // nothing interactive below
		press("UP");
		assertSame(screenState(), secret, focused());
		press("UP");
		assertSame(screenState(), name, focused());
		assertEquals("bob", name.getText());
		assertEquals("pw", secret.getText());
		assertTrue(screenText(), screenText().contains("Secret\npw\n"));
		assertArrayEquals("the password paints masked", new String[] {"**"}, secret.lines);

		focus("Go");
		press("SELECT");
		assertFired("Go on Go");
	}

	@Test
	public void a3_alertsWithTimeoutGoOnAndOthersWaitForTheirCommand() throws Exception {
		Displayable next = show(new ItemForm("Next", Styles.formStyle));
		MORANGE.instance.showAlert("Note", "Gone soon", 1500, null, next);
		assertTrue(waitFor("Gone soon", 1000).startsWith("Note\n"));
		long shown = System.currentTimeMillis();
		waitFor("Next", 5000);
		assertSame(next, current());
		assertTrue(System.currentTimeMillis() - shown > 1000);

		MORANGE.instance.showAlert("Status", "Until OK", 0, null, next);
		assertTrue(screenText(), waitFor("Until OK", 1000).endsWith("\nOK\n")); // CANCEL type: right
		Thread.sleep(2500);
		assertTrue(screenText(), screenText().contains("Until OK"));
		press("SOFT2");
		waitFor("Next", 2000);
		assertSame(next, current());
		assertFired(); // the alert's own listener took the command
	}
}
