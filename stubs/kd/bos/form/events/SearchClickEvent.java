// Stand-in of the host platform: what the user searched with in a list's filter panel: per panel
// part ("fastfilter", "customfilter", "schemefilter") one map per condition, with the lists
// "FieldName", "Compare" and "Value".
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
