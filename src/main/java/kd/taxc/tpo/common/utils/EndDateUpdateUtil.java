package kd.taxc.tpo.common.utils;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * End dates of the versions in a business definition's tree entry.
 */
public class EndDateUpdateUtil {
    private static final String SUB_NUMBER = "subnumber";
    private static final String VALID_FROM = "validfrom";

    /**
     * Rows with the same subnumber are versions of one item, ordered by their start date
     * (validfrom). A version whose end date is empty, or not before the next version's start, ends
     * the day before that start; the last version keeps its end date. Rows without a start date are
     * left as they are.
     */
    public static void doUpdateEndDate(DynamicObjectCollection treeEntryRows, String endDateField) {
        // Rows without a start date join no group, and a null subnumber groups as "null". Only the
        // grouped lists are sorted, never the entry itself.
        Map<String, List<DynamicObject>> versions = treeEntryRows.stream().filter(row -> row.getDate(VALID_FROM) != null)
                .collect(Collectors.groupingBy(row -> String.valueOf(row.getString(SUB_NUMBER)), LinkedHashMap::new, Collectors.toList()));
        for (List<DynamicObject> rows : versions.values()) {
            rows.sort(Comparator.comparing(row -> row.getDate(VALID_FROM)));
            for (int i = 0; i + 1 < rows.size(); i++) {
                Date nextStart = rows.get(i + 1).getDate(VALID_FROM);
                Date end = rows.get(i).getDate(endDateField);
                // If the next version starts on the 10th, an empty end or one on the 10th or later
                // becomes the 9th, while an end on the 5th stays. Two versions with one start date
                // leave the first ending the day before its own start.
                if (end == null || !end.before(nextStart)) {
                    rows.get(i).set(endDateField, DateUtils.addDay(nextStart, -1));
                }
            }
        }
    }
}
