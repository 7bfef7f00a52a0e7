/*
 * Converts between epoch milliseconds and local calendar text through one shared Calendar made in
 * the static initializer. Each formatting or parsing method is synchronized because it first loads
 * an instant or fields into that Calendar and then reads the result back. startOfDay uses plain
 * arithmetic with the default zone's raw offset, read once at class load, and isSameDay compares
 * two such day starts.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil
{
    /**
     * Shared by the formatting and parsing methods, which hold the class lock while they load it
     * and read it back.
     */
    public static Calendar calendar;
    /**
     * Raw offset of the default time zone in milliseconds, read once at class load; a raw offset
     * leaves daylight saving out.
     */
    public static int timeZoneOffset;

    /**
     * Pads single digits with one leading zero: 7 gives "07", while 12 gives "12".
     */
    private static String twoDigits(final int n)
    {
        if (n < 10)
        {
            return "0" + n;
        }
        return String.valueOf(n);
    }

    public static synchronized String formatTime(final long millis)
    {
        final Calendar calendar = DateUtil.calendar;
        // The Date returned by getTime is reset to millis and passed back, so the shared calendar
        // holds that instant before its fields are read.
        final Date time = calendar.getTime();
        time.setTime(millis);
        calendar.setTime(time);
        final StringBuffer sb = new StringBuffer();
        // HOUR_OF_DAY gives a 24-hour "HH:mm".
        sb.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
        sb.append(":");
        sb.append(twoDigits(calendar.get(Calendar.MINUTE)));
        return sb.toString();
    }

    public static synchronized long parseDateTime(final String s)
    {
        // Expects the "yyyy-MM-dd HH:mm:ss" layout that formatDateTime writes and reads digits at
        // fixed positions without checking the separators; input shorter than 19 characters gives
        // 0, and non-digits make Integer.parseInt throw NumberFormatException.
        if (StringUtil.isEmpty(s) || s.length() < 19)
        {
            return 0L;
        }
        final Calendar calendar = DateUtil.calendar;
        calendar.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
        // Calendar months start at zero, so "05" is stored as 4.
        calendar.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
        calendar.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
        // Milliseconds are cleared so the result does not keep a leftover value from an earlier
        // use of the shared calendar.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    public static synchronized boolean isSameDay(final long first, final long second)
    {
        return startOfDay(first) == startOfDay(second);
    }

    public static synchronized String formatDate(final long millis, final boolean withYear)
    {
        final Calendar calendar = DateUtil.calendar;
        final Date time = calendar.getTime();
        time.setTime(millis);
        calendar.setTime(time);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Produces an optional year and delimiter, then the month name from LangStrings.monthNames
        // indexed 0 to 11, the delimiter and the unpadded day.
        return (withYear ? (year + LangStrings.translate("DATE_DELIMITER")) : "") + LangStrings.monthNames[month] + LangStrings.translate("DATE_DELIMITER") + day;
    }

    public static String formatDateShort(final long millis)
    {
        return formatDate(millis, false);
    }

    public static synchronized String formatDateTime(final long millis)
    {
        final Calendar calendar = DateUtil.calendar;
        final Date time = calendar.getTime();
        time.setTime(millis);
        calendar.setTime(time);
        // Always true, so the result is "yyyy-MM-dd HH:mm:ss", which parseDateTime reads back.
        final boolean withSeparators = true;
        final StringBuffer sb = new StringBuffer();
        sb.append(padToFourDigits(calendar.get(Calendar.YEAR))).append(withSeparators ? "-" : "");
        sb.append(twoDigits(calendar.get(Calendar.MONTH) + 1)).append(withSeparators ? "-" : "");
        sb.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH))).append(withSeparators ? " " : "");
        sb.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(withSeparators ? ":" : "");
        sb.append(twoDigits(calendar.get(Calendar.MINUTE))).append(withSeparators ? ":" : "");
        sb.append(twoDigits(calendar.get(Calendar.SECOND)));
        return sb.toString();
    }

    /**
     * Pads to four characters: 7 gives "0007" and 85 gives "0085".
     */
    private static String padToFourDigits(final int n)
    {
        if (n < 10)
        {
            return "000" + n;
        }
        if (n < 100)
        {
            return "00" + n;
        }
        if (n < 1000)
        {
            return "0" + n;
        }
        return String.valueOf(n);
    }

    public static long startOfDay(final long millis)
    {
        final long local = millis + DateUtil.timeZoneOffset;
        // Shifts to local time, cuts to a whole day and shifts back. With offset 3600000 and
        // millis 90000000, local is 93600000, the remainder is 7200000, and the result is 86400000
        // - 3600000 = 82800000, which is local midnight of the second day.
        return local - local % 86400000L - DateUtil.timeZoneOffset;
    }

    static
    {
        DateUtil.calendar = Calendar.getInstance();
        DateUtil.timeZoneOffset = TimeZone.getDefault().getRawOffset();
    }
}
