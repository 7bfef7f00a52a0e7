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
		// the form is rebuilt while it may be painting, and a paint that began before the rebuild can
		// leave the focus on the removed start-screen button: put it on Username as a user does
		waitFor("Username");
		focus("Username");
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

	@Test
	public void a4_commandsAddedOrRemovedOnAShownScreen() throws Exception {
		ItemForm form = show(new ItemForm("Late", Styles.formStyle));
		form.addTextItem("Text");
		Command ok = new Command("Ok", Command.OK, 1);
		form.addCommand(ok); // the first command: the content shrinks above the command bar
		form.setFullScreenMode(false);
		assertTrue(form.commandBarHeight > 0);
		assertEquals(form.screenHeight - form.commandBarHeight, form.visibleHeight);
		press("SELECT"); // FIRE uses the OK command
		assertFired("Ok");
		form.removeCommand(ok);
		press("SELECT");
		assertFired();
	}

	@Test
	public void a5_formListenerHearsEveryChange() throws Exception {
		ItemForm form = new ItemForm("Changes", Styles.formStyle);
		ChoiceGroup group = new ChoiceGroup(null, 2, new String[] {"One", "Two"}, null, Styles.formStyle, false);
		form.appendItem(group);
		form.itemChangeListener = item -> fired.add("changed");
		show(form);
		press("SELECT");
		Thread.sleep(300);
		press("SELECT");
		Thread.sleep(300);
		assertFired("changed", "changed");
	}

	@Test
	public void a6_gridFocusStopsAtTheEdgesWithoutWrapAround() throws Exception {
		StyleProperties grid = new StyleProperties(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null,
				new short[] {4}, new Object[] {Integer.valueOf(3)});
		ItemGroup cells = new ItemGroup(null, false, grid, -1);
		WrappedTextItem[] buttons = new WrappedTextItem[6];
		for (int i = 0; i < buttons.length; i++) {
			cells.addItem(buttons[i] = new WrappedTextItem("", "B" + i, 2, Styles.buttonStyle));
		}
		ItemForm form = new ItemForm("Grid", Styles.formStyle);
		form.appendItem(cells);
		show(form);
		assertSame(screenState(), buttons[0], focused());
		press("RIGHT");
		assertSame(screenState(), buttons[1], focused());
		press("UP"); // first row
		assertSame(screenState(), buttons[1], focused());
		press("DOWN");
		assertSame(screenState(), buttons[4], focused());
		press("DOWN"); // last row
		assertSame(screenState(), buttons[4], focused());

		// a move of several steps past the end, where a text item ends the list, ends
		ItemGridLayout layout = new ItemGridLayout();
		layout.selectedIndex = 0;
		Item[] items = {buttons[0], buttons[1], new WrappedTextItem(null, "Text")};
		Thread move = new Thread(() -> layout.findNextFocusable(items, true, 5, false));
		move.setDaemon(true);
		move.start();
		move.join(2000);
		assertTrue("the move does not end", !move.isAlive());
		assertEquals(0, layout.selectedIndex);
	}

	@Test
	public void a7_fitContentScreenPaintsTheTitleOverItsContentOnly() throws Exception {
		ItemForm form = new ItemForm("T", new StyleProperties(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1024, 0, null, null, null, null, null));
		form.setTitleWithStyle("T", Styles.withFont(0, null, new SolidFill(0xFFFF0000)));
		form.addTextItem("Hi");
		show(form);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(form.width, form.screenHeight);
		form.paint(image.getGraphics());
		int[] left = new int[1];
		int[] middle = new int[1];
		image.getRGB(left, 0, 1, 1, 1, 1, 1);
		image.getRGB(middle, 0, 1, form.width / 2, 1, 1, 1);
		assertEquals(0xFF0000, left[0] & 0xFFFFFF);
		assertTrue(Integer.toHexString(middle[0]), (middle[0] & 0xFFFFFF) != 0xFF0000);
	}

	@Test
	public void a8_wordWiderThanTheLineBreaksEveryCharacter() throws Exception {
		javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
		int w = font.charWidth('M');
		String[][] lines = new String[1][];
		Thread wrap = new Thread(() -> lines[0] = TextWrap.wrap("MMM", font, w, w));
		wrap.setDaemon(true);
		wrap.start();
		wrap.join(2000);
		assertArrayEquals(new String[] {"M", "M", "M"}, lines[0]);
	}
}
