package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * All formatters share one static Calendar, so every method that uses it is synchronized.
 */
public class DateUtil
{
    public static Calendar calendar;
    public static int timeZoneOffset;

    private static String twoDigits(final int n)
    {
        // Pads 0 to 9 to two digits, e.g. 7 gives "07".
        if (n < 10)
        {
            return "0" + n;
        }
        return String.valueOf(n);
    }

    public static synchronized String formatTime(final long millis)
    {
        final Calendar calendar = DateUtil.calendar;
        final Date time = calendar.getTime();
        time.setTime(millis);
        calendar.setTime(time);
        final StringBuffer sb = new StringBuffer();
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, giving a 24-hour "HH:mm".
        sb.append(twoDigits(calendar.get(11)));
        sb.append(":");
        sb.append(twoDigits(calendar.get(12)));
        return sb.toString();
    }

    public static synchronized long parseDateTime(final String s)
    {
        // Expects the fixed "yyyy-MM-dd HH:mm:ss" layout written by formatDateTime; the separator
        // characters are not checked. Empty input or fewer than 19 characters gives 0.
        if (StringUtil.isEmpty(s) || s.length() < 19)
        {
            return 0L;
        }
        final Calendar calendar = DateUtil.calendar;
        calendar.set(1, Integer.parseInt(s.substring(0, 4)));
        // Calendar months start at 0.
        calendar.set(2, Integer.parseInt(s.substring(5, 7)) - 1);
        calendar.set(5, Integer.parseInt(s.substring(8, 10)));
        calendar.set(11, Integer.parseInt(s.substring(11, 13)));
        calendar.set(12, Integer.parseInt(s.substring(14, 16)));
        calendar.set(13, Integer.parseInt(s.substring(17, 19)));
        calendar.set(14, 0);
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
        final int year = calendar.get(1);
        final int month = calendar.get(2);
        final int day = calendar.get(5);
        // monthNames is indexed by the zero-based month, and the day is not padded.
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
        final boolean withSeparators = true;
        final StringBuffer sb = new StringBuffer();
        // Keeps the year four characters wide, e.g. 987 gives "0987".
        sb.append(padToFourDigits(calendar.get(1))).append(withSeparators ? "-" : "");
        sb.append(twoDigits(calendar.get(2) + 1)).append(withSeparators ? "-" : "");
        sb.append(twoDigits(calendar.get(5))).append(withSeparators ? " " : "");
        sb.append(twoDigits(calendar.get(11))).append(withSeparators ? ":" : "");
        sb.append(twoDigits(calendar.get(12))).append(withSeparators ? ":" : "");
        sb.append(twoDigits(calendar.get(13)));
        return sb.toString();
    }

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
        // Example with offset 3600000: millis 90000000 gives local 93600000. That truncates to
        // 86400000, and removing the offset gives 82800000, which is local midnight.
        final long local = millis + DateUtil.timeZoneOffset;
        return local - local % 86400000L - DateUtil.timeZoneOffset;
    }

    static
    {
        DateUtil.calendar = Calendar.getInstance();
        // getRawOffset leaves out daylight saving and is read only once, when the class loads.
        DateUtil.timeZoneOffset = TimeZone.getDefault().getRawOffset();
    }
}
