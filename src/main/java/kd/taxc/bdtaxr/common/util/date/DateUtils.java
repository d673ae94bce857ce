package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the tax periods.
 */
public class DateUtils {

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
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /**
     * Whether two periods do not overlap: true when one ends before the other starts. A missing
     * start is open towards the past, a missing end towards the future.
     */
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        boolean firstBefore = end1 != null && start2 != null && end1.before(start2);
        boolean secondBefore = end2 != null && start1 != null && end2.before(start1);
        return firstBefore || secondBefore;
    }
}
