package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An editable text line. While focused it takes typed characters (key codes of 32 and above,
 * the number keys included) and deletes the last one on -8 (backspace). PASSWORD shows '*'
 * for every character; UNEDITABLE makes the field read-only and not focusable.
 */
public class TextField extends WrappedTextItem {
	public static final int NUMERIC = 2;
	public static final int PHONENUMBER = 3;
	public static final int PASSWORD = 0x10000;
	public static final int UNEDITABLE = 0x20000;

	private int maxSize;
	private int constraints;
	private String hint;

	public TextField(String label, String text, int maxSize, int constraints, StyleProperties style) {
		super(label, text == null ? "" : text, 1, style);
		this.maxSize = maxSize;
		this.setConstraints(constraints);
	}

	public String getText() {
		return this.text == null ? "" : this.text;
	}

	public void setConstraints(int constraints) {
		this.constraints = constraints;
		this.setMode((constraints & UNEDITABLE) != 0 ? 0 : 1);
		this.invalidate();
	}

	public void setHint(String hint, int mode) {
		this.hint = hint;
	}

	/** Whether the constraints let the character in. */
	private boolean accepts(char c) {
		switch (this.constraints & 0xFFFF) {
			case NUMERIC:
				return c >= '0' && c <= '9';
			case PHONENUMBER:
				return (c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#';
			default:
				return true;
		}
	}

	public boolean keyPressed(int keyCode, int gameAction) {
		if ((this.constraints & UNEDITABLE) == 0) {
			String current = this.getText();
			if (keyCode == -8 || keyCode == 8) {
				if (current.length() > 0) {
					this.setText(current.substring(0, current.length() - 1));
				}
				return true;
			}
			if (keyCode >= 32 && keyCode != 127) {
				char c = (char) keyCode;
				if (this.accepts(c) && current.length() < this.maxSize) {
					this.setText(current + c);
				}
				return true;
			}
		}
		return super.keyPressed(keyCode, gameAction);
	}

	/** Lays out the shown text: masked for PASSWORD; an empty field keeps one line. */
	public void layoutText(int width, int height) {
		String real = this.getText();
		if ((this.constraints & PASSWORD) != 0) {
			StringBuffer masked = new StringBuffer(real.length());
			for (int i = 0; i < real.length(); ++i) {
				masked.append('*');
			}
			this.text = masked.toString();
		} else {
			this.text = real;
		}
		super.layoutText(width, height);
		this.text = real;
	}

	/** Paints the text and, while focused and editable, a caret after it. */
	public void paintText(int x, int y, int left, int right, Graphics g) {
		super.paintText(x, y, left, right, g);
		if (this.focused && (this.constraints & UNEDITABLE) == 0 && this.lines != null && this.font != null) {
			String last = this.lines[this.lines.length - 1];
			int lineHeight = this.font.getHeight() + this.lineSpacing;
			int cx = (this.lines.length == 1 ? x : left) + this.font.stringWidth(last);
			int cy = y + (this.lines.length - 1) * lineHeight;
			g.setColor(this.color);
			g.drawLine(cx, cy, cx, cy + this.font.getHeight() - 1);
		}
	}
}
