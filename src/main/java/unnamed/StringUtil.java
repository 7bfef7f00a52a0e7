/*
 * Null-tolerant helpers for strings and byte arrays. Text goes to and from bytes as UTF-8, falling
 * back to the platform default charset if that encoding is unsupported, and the comparisons,
 * defaults and lookups return a fixed value instead of throwing on null. Many methods are one-line
 * aliases of a single implementation, so changing the base method changes every alias with it. The
 * one piece of state, language, is computed once when the class is initialized.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Null-safe string helpers (UTF-8 conversions, comparisons, defaults).
 */
public class StringUtil {

    /**
     * Set during class initialization from the device locale; a later change of the system
     * property does not update it.
     */
    public static String language = initLanguage();

    /**
     * Keeps the first two characters lower-cased, so "de-DE" gives "de"; a missing or
     * one-character locale gives "en".
     */
    private static String initLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A null first argument is never equal, not even to null; areEqual is the variant that pairs
     * two nulls.
     */
    public static boolean equalsValue(String a, String b) {
        return a != null && a.equals(b);
    }

    /**
     * Two nulls count as equal here, and a single null never matches a non-null string.
     */
    public static boolean areEqual(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean stringsMatch(String a, String b) {
        return areEqual(a, b);
    }

    /**
     * Orders null before any non-null string and treats two nulls as equal; only two non-null
     * strings reach String.compareTo.
     */
    public static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * Surrounding whitespace is trimmed first, so (" ff ", 16, -1) gives 255; null, empty or
     * unparsable input gives def.
     */
    public static int parseIntOrDefault(String s, int radix, int def) {
        if (isEmpty(s)) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim(), radix);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String stripSuffix(String s, String suffix) {
        if (s != null && suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    public static String stripDomain(String id, String domain) {
        return stripSuffix(id, domain);
    }

    /**
     * An empty string counts like null, so orDefault("", "x") gives "x".
     */
    public static String orDefault(String v, String def) {
        return isEmpty(v) ? def : v;
    }

    public static String valueOrDefault(String v, String def) {
        return orDefault(v, def);
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String normalize(String s) {
        return orEmpty(s);
    }

    /**
     * Null yields "" rather than null, the opposite of toBytes, which hands null back for null.
     */
    public static String fromBytes(byte[] b) {
        if (b == null) {
            return "";
        }
        return fromBytes(b, 0, b.length);
    }

    /**
     * off and len are passed straight to the String constructor, so they must lie within b.
     */
    public static String fromBytes(byte[] b, int off, int len) {
        if (b == null) {
            return "";
        }
        try {
            return new String(b, off, len, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    public static String bytesToString(byte[] b) {
        return fromBytes(b);
    }

    public static String asString(byte[] b) {
        return fromBytes(b);
    }

    /**
     * Returns null for null input, so callers that write the result must check it.
     */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static byte[] toByteArray(String s) {
        return toBytes(s);
    }

    public static byte[] stringToBytes(String s) {
        return toBytes(s);
    }

    public static byte[] encode(String s) {
        return toBytes(s);
    }

    public static int indexOf(String s, String sub, int from) {
        if (s == null || sub == null) {
            return -1;
        }
        return s.indexOf(sub, from);
    }

    /**
     * A prefix longer than data is rejected before the loop, which keeps every index in range; an
     * empty prefix matches any non-null array.
     */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty pattern returns s unchanged, which keeps the loop from matching at the same
     * index forever. Search resumes after each match, so matches never overlap: replace("a.b.c",
     * ".", "-") gives "a-b-c".
     */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Null hashes to 0, the same as the empty string.
     */
    public static int hashOf(String s) {
        return s == null ? 0 : s.hashCode();
    }
}
