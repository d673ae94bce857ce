package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Values formatted for display by their field: a decimal with thousands separators and the
 * decimals of its format (two by default). Other values, blanks and text that is no number stay.
 */
public class DataFormatUtils {
    public static String dataFormatByFieldType(String value, EntityField field) {
        if (field == null || value == null || value.trim().isEmpty() || !"Decimal".equals(field.getFieldType())) {
            return value;
        }
        try {
            BigDecimal number = new BigDecimal(value.replace(",", "").trim());
            String format = field.getFormatStr() == null || field.getFormatStr().isEmpty() ? "#,##0.00" : field.getFormatStr();
            return new DecimalFormat(format).format(number);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
