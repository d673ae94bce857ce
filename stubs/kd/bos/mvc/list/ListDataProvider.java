// Stand-in of the host platform: gives a list its rows, a page at a time; the host hands it the
// rows that pass the list's filters. Plug-ins may subclass it to change the rows shown.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private List<DynamicObject> rows = new ArrayList<>();

    void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }
}
