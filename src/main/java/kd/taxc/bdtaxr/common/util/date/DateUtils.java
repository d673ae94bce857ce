package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the tax periods.
 */
public class DateUtils {

    /** Year, month and day in Chinese, as 2024年01月31日. */
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    /** The date as yyyy-MM-dd; null for null. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** The date in the pattern's form; null for null. */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe. The
        // default time zone applies.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The start of the first day of the date's month; null for null. */
    public static Date getFirstDateOfMonth(Date date) {
        // The "yyyy-MM" round trip keeps only the year and month, which gives day 1 at midnight.
        return trunc(date, "yyyy-MM");
    }

    /**
     * The kind of a tax period by the months it spans from its start to its end: "month" for one,
     * "quarter" for three, "year" for twelve; null for any other span.
     */
    public static String getTaxLimit(Date start, Date end) {
        // Only calendar months count, not days. A null start or end throws NullPointerException.
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        // Example: 2023-12-05 to 2024-02-20 gives 12 + 1 - 11 + 1 = 3, so "quarter". An end before
        // the start gives zero or less, so null.
        int months = (e.get(Calendar.YEAR) - s.get(Calendar.YEAR)) * 12 + e.get(Calendar.MONTH) - s.get(Calendar.MONTH) + 1;
        return months == 1 ? "month" : months == 3 ? "quarter" : months == 12 ? "year" : null;
    }

    /** The day of the month, 1 for the first. */
    public static int getDayOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** The last day of the date's month; null for null. */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum follows the month's real length, so 2024-02-10 becomes 2024-02-29. The
        // time of day is kept.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The date the given number of days later (earlier when negative), at the same time of day. */
    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** A yyyy-MM-dd text as a date at midnight. */
    public static Date stringToDate(String text) {
        return stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * Whether two periods do not overlap: true when one ends before the other starts. A missing
     * start is open towards the past, a missing end towards the future.
     */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        // The checks are strict, so periods that touch (end1 equal to start2) count as
        // overlapping. A null bound on either side makes that ordering false.
        boolean firstBefore = end1 != null && start2 != null && end1.before(start2);
        boolean secondBefore = end2 != null && start1 != null && end2.before(start1);
        return firstBefore || secondBefore;
    }

    /** Whether the date lies strictly after the start and before the end; a null bound is open. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        // A date equal to either bound is not effective.
        return date != null && (start == null || date.after(start)) && (end == null || date.before(end));
    }

    /** The start of the date's day; null for null. */
    public static Date trunc(Date date) {
        return trunc(date, "yyyy-MM-dd");
    }

    /** A text in the pattern's form as a date. */
    public static Date stringToDate(String text, String pattern) {
        try {
            // The parse is lenient and reads only a leading match: "2024-13-01" rolls over to
            // 2025-01-01, and trailing text is ignored.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The date cut to the precision of the pattern ("yyyy-MM-dd": the day); null for null. */
    public static Date trunc(Date date, String pattern) {
        // The date is formatted and parsed back in the default time zone. Everything finer than
        // the pattern is dropped.
        return date == null ? null : stringToDate(format(date, pattern), pattern);
    }

    /** The last moment (23:59:59.999) of the date's day; null for null. */
    public static Date getDayLast(Date date) {
        // The result is one millisecond before the next day's midnight. addDay adds a calendar
        // day, so days of unusual length still end at midnight.
        return date == null ? null : new Date(addDay(trunc(date), 1).getTime() - 1);
    }
}
