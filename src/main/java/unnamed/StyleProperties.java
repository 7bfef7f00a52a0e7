/*
 * Holds one style: spacing values, text colour, font, painter and border, plus a table of extra
 * properties stored as parallel arrays of short keys and values. Each property getter scans keys
 * from the start and returns the value at the first match. It returns null when keys is null or
 * the key is absent. The getters differ only in how they cast or convert the value they find.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class StyleProperties {
    /**
     * The spacing values stay writable, while flags, colour, font, painter, border and the
     * property table are final.
     */
    public int verticalGap;
    public int horizontalGap;
    public int x;
    public int sideInset;
    public int topInset;
    public int bottomInset;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    public final int flags;
    public final int textColor;
    public final Font font;
    public final Renderer painter;
    public final Border border;
    private final ColorValue colorSource;
    /**
     * keys and propertyValues are parallel, so propertyValues must be at least as long as keys. A
     * duplicated key is only ever found at its first position.
     */
    private final short keys[];
    private final Object propertyValues[];
    public String label;
    /**
     * Shared Boolean instances, one for each value.
     */
    public static final Boolean TRUE_VALUE = new Boolean(true);
    public static final Boolean FALSE_VALUE = new Boolean(false);

    public StyleProperties(int x, int sideInset, int topInset, int bottomInset, int padLeft, int padTop, int padRight, int padBottom, int verticalGap, int horizontalGap, int flags, int textColor, Font font, Renderer painter, Border border, short keys[], Object propertyValues[]) {
        // Passes no colour source, so getTextColor returns textColor.
        this(x, sideInset, topInset, bottomInset, padLeft, padTop, padRight, padBottom, verticalGap, horizontalGap, flags, textColor, null, font, painter, border, keys, propertyValues);
    }

    /**
     * Parameters come in the order padLeft, padTop, padRight, padBottom, unlike the field
     * declarations, so callers must follow this order.
     */
    public StyleProperties(int x, int sideInset, int topInset, int bottomInset, int padLeft, int padTop, int padRight, int padBottom, int verticalGap, int horizontalGap, int flags, int textColor, ColorValue colorSource, Font font, Renderer painter, Border border, short keys[], Object propertyValues[]) {
        this.x = x;
        this.sideInset = sideInset;
        this.topInset = topInset;
        this.bottomInset = bottomInset;
        this.padLeft = padLeft;
        this.padTop = padTop;
        this.padRight = padRight;
        this.padBottom = padBottom;
        this.verticalGap = verticalGap;
        this.horizontalGap = horizontalGap;
        this.flags = flags;
        this.textColor = textColor;
        this.colorSource = colorSource;
        this.font = font;
        this.painter = painter;
        this.border = border;
        this.propertyValues = propertyValues;
        this.keys = keys;
    }

    public String getStringProperty(int key) {
        if (keys == null)
            return null;
        // keys[j] is widened from short, so a key outside the short range never matches.
        for (int j = 0; j < keys.length; j++)
            if (keys[j] == key) {
                // A stored null and a missing key both give null.
                Object value = propertyValues[j];
                if (value != null)
                    return value.toString();
                else
                    return null;
            }

        return null;
    }

    /**
     * Returns the stored value without conversion.
     */
    public Object getProperty(int key) {
        if (keys == null)
            return null;
        for (int j = 0; j < keys.length; j++)
            if (keys[j] == key)
                return propertyValues[j];

        return null;
    }

    public Integer getIntProperty(int key) {
        if (keys == null)
            return null;
        for (int j = 0; j < keys.length; j++)
            if (keys[j] == key) {
                Object value = propertyValues[j];
                // A ColorValue entry is converted with getValueObject. Any other value that is not
                // an Integer throws ClassCastException.
                if ((value instanceof ColorValue))
                    return ((ColorValue) value).getValueObject();
                else
                    return (Integer) value;
            }

        return null;
    }

    /**
     * Casts without a check, so a value that is not a ColorValue throws ClassCastException.
     */
    public ColorValue getObjectProperty(int key) {
        if (keys == null)
            return null;
        for (int j = 0; j < keys.length; j++)
            if (keys[j] == key)
                return (ColorValue) propertyValues[j];

        return null;
    }

    /**
     * Casts without a check, like getObjectProperty.
     */
    public Boolean getBooleanProperty(int key) {
        if (keys == null)
            return null;
        for (int j = 0; j < keys.length; j++)
            if (keys[j] == key)
                return (Boolean) propertyValues[j];

        return null;
    }

    /**
     * Resets the painter if there is one. The border and colour source are left as they are.
     */
    public void refresh() {
        if (painter != null)
            painter.reset();
    }

    /**
     * A colour source, when set, overrides textColor and is asked again on every call.
     */
    public int getTextColor() {
        if (colorSource != null)
            return colorSource.getColor();
        else
            return textColor;
    }
}
