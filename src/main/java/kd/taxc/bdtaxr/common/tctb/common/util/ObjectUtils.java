package kd.taxc.bdtaxr.common.tctb.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Values as texts.
 */
public class ObjectUtils {

    /** A date as yyyy-MM-dd, a decimal without exponent, anything else by its text. */
    public static String getStringByType(Object value) {
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // No exponent: 1E+3 becomes "1000".
            return ((BigDecimal) value).toPlainString();
        }
        // String.valueOf gives "null" for null.
        return String.valueOf(value);
    }
}
