// Stand-in of the host platform: the data model of a shown form. Setting a value fires the
// plug-ins' property-changed events (before and after), with the row of an entry field. An entry
// field read or set without a row is on the entry's current row (the first, until the user
// focuses another); between beginInit and endInit values are set without events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Json;
import kd.bos.mvc.form.FormView;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    public AbstractFormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The object that holds the field: the header, or the given row of the field's entry. */
    private DynamicObject holder(String key, int row) {
        DynamicProperty entry = key.contains(".") ? type.findEntry(key.substring(0, key.indexOf('.'))) : null;
        DynamicObjectType owner = entry != null ? entry.getItemType()
                : type.findOwner(key.endsWith("_id") && type.findOwner(key) == null ? key.substring(0, key.length() - 3) : key);
        if (owner == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        if (owner == type) {
            return data;
        }
        return getEntryRowEntity(owner.getName(), row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        if (initializing) {
            holder.set(key.substring(key.indexOf('.') + 1), value);
            return;
        }
        Object oldValue = holder.get(key);
        Object old = Json.plainValue(oldValue);
        DynamicObject probe = new DynamicObject(holder.getDataEntityType());
        probe.set(key, value);
        if (!Objects.equals(String.valueOf(old), String.valueOf(Json.plainValue(probe.get(key))))) {
            view.fireBeforePropertyChanged(new PropertyChangedArgs(holder.getDataEntityType().getProperty(key),
                    new ChangeData[]{new ChangeData(holder != data ? row : 0, holder, oldValue, probe.get(key))}));
        }
        holder.set(key, value);
        Object now = Json.plainValue(holder.get(key));
        if (Objects.equals(String.valueOf(old), String.valueOf(now))) {
            return;
        }
        boolean entryField = holder != data;
        view.log("value " + key + (entryField ? "[" + row + "]" : "") + " = " + now);
        DynamicProperty property = holder.getDataEntityType().getProperty(key);
        view.firePropertyChanged(new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(entryField ? row : 0, holder, oldValue, holder.get(key))}));
    }

    private int currentRow(String key) {
        DynamicObjectType owner = type.findOwner(key);
        return owner == null || owner == type ? 0 : getEntryCurrentRowIndex(owner.getName());
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicProperty p = type.findEntry(entryKey);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + entryKey);
        }
        DynamicObjectType owner = type.findOwner(entryKey);
        DynamicObject parent = owner == type ? data : holder(entryKey, 0);
        return parent.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /**
     * Adding a row here only logs it and fires no add-row events to plug-ins. On the platform,
     * this call raises the plug-ins' afterAddRow, so plug-ins that set row defaults there get no
     * callback in this stub.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        view.log("new row " + entryKey + "[" + (rows.size() - 1) + "]");
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        view.log("deleted row " + entryKey + "[" + row + "]");
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectType owner = type.findOwner(entryKey);
        (owner == type ? data : holder(entryKey, 0)).newCollection(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** New entry rows with the setter's values. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (int f = 0; f < values.getFields().size(); f++) {
                getEntryEntity(entryKey).get(rows[i]).set(values.getFields().get(f), values.getRows().get(i)[f]);
            }
        }
        return rows;
    }

    /** A new entry row with the values of the given row. */
    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        int index = createNewEntryRow(entryKey);
        DynamicObject target = getEntryEntity(entryKey).get(index);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (target.getDataEntityType().getProperty(p.getName()) != null && !"id".equals(p.getName())) {
                target.set(p.getName(), row.get(p.getName()));
            }
        }
        return index;
    }

    /** The entry of the given rows (by their entry name) now holds those rows. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (!rows.isEmpty()) {
            DynamicObjectCollection entry = getEntryEntity(rows.get(0).getDataEntityType().getName());
            List<DynamicObject> copy = new ArrayList<>(rows);
            entry.clear();
            entry.addAll(copy);
        }
    }

    /** The host keeps no unsaved-changes flag. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void setEntryRowTop(String entryKey, int[] rows) {
        move(entryKey, rows, true);
    }

    @Override
    public void setEntryRowBottom(String entryKey, int[] rows) {
        move(entryKey, rows, false);
    }

    private void move(String entryKey, int[] rows, boolean top) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        for (int r : rows) {
            moved.add(entry.get(r));
        }
        entry.removeAll(moved);
        entry.addAll(top ? 0 : entry.size(), moved);
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        view.log("moved rows " + entryKey + java.util.Arrays.toString(rows) + (top ? " to the top" : " to the bottom"));
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
