package unnamed;

/**
 * A colour value, 0xRRGGBB or 0xAARRGGBB.
 */
public class ColorValue {
	private final int color;

	public ColorValue(int color) {
		this.color = color;
	}

	public int getColor() {
		return this.color;
	}

	public Integer getValueObject() {
		return new Integer(this.color);
	}
}
