package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * An alert drawn by the toolkit: title, optional image and message. show() puts it on the
 * display and goes on to the next screen after the timeout, or on any command of the alert.
 */
public class AlertScreen extends ItemForm implements CommandListener {
	private String message;
	private Image image;
	private AlertType alertType;
	private int timeout = Alert.FOREVER;
	private Display display;
	private Displayable next;
	/** Counts the shows, so the timer of an earlier show does not dismiss a later one. */
	private int shown;

	public AlertScreen(String title, StyleProperties style) {
		super(title, style);
	}

	public String getScreenName() {
		return "alert";
	}

	public void setMessage(String message) {
		this.message = message;
		this.rebuild();
	}

	public void setImage(Image image) {
		this.image = image;
		this.rebuild();
	}

	public void setAlertType(AlertType type) {
		this.alertType = type;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	private void rebuild() {
		this.deleteAll();
		if (this.image != null) {
			this.appendItem(new ImageButton("", this.image, 3, null));
		}
		if (this.message != null) {
			this.addTextItem(this.message, Styles.alertTextStyle);
		}
	}

	/** Any command dismisses the alert to the next screen. */
	public void commandAction(Command cmd, Displayable d) {
		this.dismiss(this.shown);
	}

	private void dismiss(int showCount) {
		synchronized (this) {
			if (showCount != this.shown || this.display == null || this.next == null) {
				return;
			}
			++this.shown;
		}
		if (this.display.getCurrent() == this) {
			this.display.setCurrent(this.next);
		}
	}

	public static void show(Display display, final AlertScreen alert, Displayable next) {
		final int showCount;
		synchronized (alert) {
			alert.display = display;
			alert.next = next;
			showCount = ++alert.shown;
		}
		alert.setCommandListener(alert);
		display.setCurrent(alert);
		if (alert.timeout != Alert.FOREVER && alert.timeout > 0) {
			final int wait = alert.timeout;
			new Thread() {
				public void run() {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException ex) {
					}
					alert.dismiss(showCount);
				}
			}.start();
		}
	}
}
