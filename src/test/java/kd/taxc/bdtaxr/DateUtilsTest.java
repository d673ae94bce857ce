package kd.taxc.bdtaxr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Values;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The period rules the depreciation checks rest on. */
public class DateUtilsTest {
    @Test
    public void monthEndFollowsMonthLengthAndLeapYears() {
        assertEquals(29, DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(Values.parseDate("2024-02-10"))));
        assertEquals(28, DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(Values.parseDate("2023-02-10"))));
    }

    @Test
    public void periodsRepeatWhenTheyShareADayOrAreOpen() {
        assertTrue(DateUtils.checkTimeRepeat(Values.parseDate("2024-01-01"), Values.parseDate("2024-06-30"),
                Values.parseDate("2024-07-01"), null));
        assertFalse(DateUtils.checkTimeRepeat(Values.parseDate("2024-01-01"), Values.parseDate("2024-07-01"),
                Values.parseDate("2024-07-01"), Values.parseDate("2024-12-31")));
        assertFalse(DateUtils.checkTimeRepeat(Values.parseDate("2024-01-01"), null, Values.parseDate("2030-01-01"), null));
    }
}
