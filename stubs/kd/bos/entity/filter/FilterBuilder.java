// Stand-in of the host platform: turns a filter condition into a query filter and its text.
package kd.bos.entity.filter;

import java.util.Arrays;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    /** Every row must hold: the rows joined with "and", the text with " AND ". */
    public void buildFilter(boolean unused) {
        QFilter filter = null;
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = CompareTypeDto.operatorOf(row.getCompareType());
            Object value = cp.endsWith("in") ? Arrays.asList(row.getValue().split(",")) : row.getValue();
            QFilter q = new QFilter(row.getFieldName(), cp, value);
            filter = filter == null ? q : filter.and(q);
            text.append(text.length() == 0 ? "" : " AND ").append(row);
        }
        filterObject = new FilterObject(text.toString(), filter);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** The built filter: its text, and the query filter (null for no rows). */
    public static class FilterObject {
        private final String filter;
        private final QFilter qFilter;

        FilterObject(String filter, QFilter qFilter) {
            this.filter = filter;
            this.qFilter = qFilter;
        }

        public String getFilter() {
            return filter;
        }

        public QFilter getQFilter() {
            return qFilter;
        }
    }
}
