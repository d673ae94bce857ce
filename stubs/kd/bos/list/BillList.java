// Stand-in of the host platform: the grid of a list view, with its selected rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.DataStore;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private QFilter filter;

    private ListView list() {
        return (ListView) getView();
    }

    public String getBillFormId() {
        return list().getEntityId();
    }

    public String getEntityId() {
        return list().getEntityId();
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.host.Metadata.of(getEntityId()).type();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : list().getSelected()) {
            DynamicObject row = DataStore.get().loadReference(getEntityId(), pk);
            boolean named = row != null && row.containsProperty("name");
            rows.add(new ListSelectedRow(row != null ? row.getPkValue() : pk, row != null && row.containsProperty("number") ? row.getString("number") : null,
                    named ? row.get("name") : null));
        }
        return rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        list().refresh();
    }

    /** A filter the list's rows must also pass. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }
}
