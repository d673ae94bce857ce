// Stand-in of the host platform: the grid of a list view, with its selected rows. A form may also
// show lists of entities ("form": {"lists": {control: entity}}): their rows are the stored rows
// that pass the filters of the set-filter listeners; the user selects rows or clicks a row's link.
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

    private final List<kd.bos.form.events.SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();

    private ListView list() {
        return (ListView) getView();
    }

    private boolean embedded() {
        return !(getView() instanceof ListView);
    }

    public String getBillFormId() {
        return getEntityId();
    }

    public String getEntityId() {
        return embedded() ? ((kd.bos.mvc.form.FormView) getView()).listEntity(getKey()) : list().getEntityId();
    }

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The ids of the rows an embedded list shows. */
    private List<Object> rows() {
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(null, new ArrayList<>());
        setFilterListeners.forEach(l -> l.setFilter(e));
        List<Object> ids = new ArrayList<>();
        DataStore.get().load(getEntityId(), e.getQFilters().toArray(new kd.bos.orm.query.QFilter[0])).forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /** The user selects rows of an embedded list, by their index among the rows shown. */
    public void select(int[] indexes) {
        List<Object> ids = rows();
        selected = new ArrayList<>();
        for (int i : indexes) {
            selected.add(ids.get(i));
        }
        ((kd.bos.mvc.form.FormView) getView()).log("list " + getKey() + " selected " + selected);
    }

    /** The user clicks the link of a row of an embedded list: it becomes the selected row. */
    public void hyperlink(int index) {
        select(new int[]{index});
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, null));
        }
    }

    public kd.bos.entity.MainEntityType getEntityType() {
        return kd.bos.host.Metadata.of(getEntityId()).type();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : embedded() ? selected : list().getSelected()) {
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
        if (embedded()) {
            ((kd.bos.mvc.form.FormView) getView()).log("list " + getKey() + " of " + getEntityId() + " rows " + rows());
        } else {
            list().refresh();
        }
    }

    public void refreshData() {
        list().refresh();
    }

    /** A filter the list's rows must also pass. */
    public void setFilter(QFilter filter) {
        // The filter is only stored here: rows() and getSelectedRows() do not apply it, while the
        // platform's list applies it to the rows it loads.
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        // Listeners are only collected here and never called, while the platform calls them when
        // it creates the list's data provider.
        createListDataProviderListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }
}
