package kd.taxc.bdtaxr.common.tctb.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Values as text.
 */
public class ObjectUtils {
    /** A decimal without exponent, a date as yyyy-MM-dd, anything else as its text. */
    public static String getStringByType(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
