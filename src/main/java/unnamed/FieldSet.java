/*
 * Stores a record's values in five typed arrays indexed by small byte keys, with one int bitmask
 * per type that records which keys were set. Each setter writes its value and sets bit 1<<key.
 * hasByte and hasBool read those bits, and copyFrom uses them to copy only the marked slots. Array
 * sizes come from the count methods, which subclasses override.
 */
package unnamed;

// Base record with typed field slots. Each setter marks its slot in a
// per-type bitmask so that copyFrom only copies the slots that were set.
public abstract class FieldSet {

    /**
     * These initializers run while FieldSet is being constructed, before any subclass field is
     * initialized, so count overrides must return constants rather than read subclass fields.
     */
    public String[] strings = new String[stringCount()];
    public int[]    ints    = new int[intCount()];
    public long[]   longs   = new long[longCount()];
    public byte[]   bytes   = new byte[byteCount()];
    public boolean[] bools  = new boolean[boolCount()];
    /**
     * An int mask holds bits for keys 0 to 31 only. Java masks the shift distance, so key 32 would
     * reuse bit 0.
     */
    public int stringSet;
    public int intSet;
    public int longSet;
    public int byteSet;
    public int boolSet;
    /**
     * Only the constructor resets state to 0; clear leaves it alone.
     */
    public int state;

    public FieldSet() {
        // The arrays already exist here, because field initializers run before the constructor
        // body.
        clear();
        state = 0;
    }

    // Counts default to zero; subclasses override to size their backing arrays.
    public byte stringCount() { return 0; }
    public byte intCount()    { return 0; }
    public byte longCount()   { return 0; }
    public byte byteCount()   { return 0; }
    public byte boolCount()   { return 0; }

    public void clear() {
        byte i;
        for (i = 0; i < strings.length; i++) strings[i] = null;
        for (i = 0; i < ints.length;    i++) ints[i]    = 0;
        for (i = 0; i < longs.length;   i++) longs[i]   = 0;
        for (i = 0; i < bytes.length;   i++) bytes[i]   = 0;
        for (i = 0; i < bools.length;   i++) bools[i]   = false;
        // The masks are zeroed as well, so after clear no slot counts as set.
        boolSet = byteSet = longSet = intSet = stringSet = 0;
    }

    /**
     * The loops run over this object's array lengths and read the same index from other, so other
     * needs at least as many slots of each type. The masks are then taken from other, so a slot
     * set here but not there keeps its value but is no longer marked set.
     */
    public void copyFrom(FieldSet other) {
        byte i;
        for (i = 0; i < strings.length; i++)
            if ((other.stringSet & (1 << i)) != 0) strings[i] = other.strings[i];
        for (i = 0; i < ints.length; i++)
            if ((other.intSet & (1 << i)) != 0) ints[i] = other.ints[i];
        for (i = 0; i < longs.length; i++)
            if ((other.longSet & (1 << i)) != 0) longs[i] = other.longs[i];
        for (i = 0; i < bytes.length; i++)
            if ((other.byteSet & (1 << i)) != 0) bytes[i] = other.bytes[i];
        for (i = 0; i < bools.length; i++)
            if ((other.boolSet & (1 << i)) != 0) bools[i] = other.bools[i];
        stringSet = other.stringSet;
        intSet    = other.intSet;
        longSet   = other.longSet;
        byteSet   = other.byteSet;
        boolSet   = other.boolSet;
    }

    public String getString(byte key) {
        // Strings are normalized both when stored and when read.
        return StringUtil.normalize(strings[key]);
    }

    public void setString(byte key, String value) {
        strings[key] = StringUtil.normalize(value);
        stringSet |= 1 << key;
    }

    public int getInt(byte key) {
        return ints[key];
    }

    public void setInt(byte key, int value) {
        ints[key] = value;
        intSet |= 1 << key;
    }

    public long getLong(byte key) {
        return longs[key];
    }

    public void setLong(byte key, long value) {
        longs[key] = value;
        longSet |= 1 << key;
    }

    public boolean hasByte(byte key) {
        return (byteSet & (1 << key)) != 0;
    }

    public byte getByte(byte key) {
        return bytes[key];
    }

    public void setByte(byte key, byte value) {
        bytes[key] = value;
        byteSet |= 1 << key;
    }

    public boolean getBool(byte key) {
        return bools[key];
    }

    public void setBool(byte key, boolean value) {
        bools[key] = value;
        boolSet |= 1 << key;
    }

    public boolean hasBool(byte key) {
        return (boolSet & (1 << key)) != 0;
    }

    // Compare against a peer: string[0] (mode 3), else reference equality.
    public boolean matches(FieldSet other, int mode) {
        if (mode == 3) {
            // Mode 3 compares string slot 0 of both records with compareTo; any other mode matches
            // only the very same object.
            return (other.getString((byte) 0).compareTo(getString((byte) 0)) == 0);
        }
        return this == other;
    }
}
