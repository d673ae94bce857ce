// Stand-in of the host platform: a filter grid: its columns and the
// condition the user enters, row by row, from the columns and compare types it offers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    /** The user's rows replace the condition's; each must use an offered column and compare type. */
    @SuppressWarnings("unchecked")
    public void enter(List<SimpleFilterRow> rows) {
        for (SimpleFilterRow row : rows) {
            boolean offered = filterColumns.stream().anyMatch(c -> row.getFieldName().equals(c.get("fieldName"))
                    && ((List<CompareTypeDto>) c.get("compareTypes")).stream().anyMatch(t -> t.getId().equals(row.getCompareType())));
            if (!offered) {
                throw new IllegalArgumentException("filter grid " + getKey() + " does not offer " + row);
            }
        }
        state.condition.getFilterRow().clear();
        state.condition.getFilterRow().addAll(rows);
    }

    /** What the grid holds now. */
    public static class FilterGridState {
        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
