package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Values shown by their field type.
 */
public class DataFormatUtils {

    /**
     * A Decimal with thousands separators and the scale of the field's format (two places by
     * default); a Text cut to the field's length; other values as they are.
     */
    public static String dataFormatByFieldType(String value, EntityField field) {
        // A null or blank value comes back exactly as given, whitespace kept.
        if (value == null || value.trim().isEmpty() || field == null) {
            return value;
        }
        if ("Decimal".equals(field.getFieldType())) {
            try {
                String format = field.getFormatStr();
                // "#,##0.000" gives 3 places, a format ending in "." gives 0, and one without "."
                // gives 2.
                int scale = format != null && format.contains(".") ? format.length() - format.indexOf('.') - 1 : 2;
                StringBuilder pattern = new StringBuilder("#,##0");
                for (int i = 0; i < scale; i++) {
                    // A scale of 3 builds "#,##0.000".
                    pattern.append(i == 0 ? ".0" : "0");
                }
                // Commas are removed first, so values that are already formatted format again.
                // DecimalFormat rounds HALF_EVEN: "1234.5" gives "1,234.50".
                return new DecimalFormat(pattern.toString()).format(new BigDecimal(value.replace(",", "")));
            } catch (NumberFormatException e) {
                // Text that is not a number is returned unchanged.
                return value;
            }
        }
        if ("Text".equals(field.getFieldType()) && field.getMaxLength() > 0 && value.length() > field.getMaxLength()) {
            return value.substring(0, field.getMaxLength());
        }
        return value;
    }
}
