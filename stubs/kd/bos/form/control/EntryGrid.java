// Stand-in of the host platform: the grid of an entry, with its selected and focused rows and its
// hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int focusRow;
    private final List<DynamicObject> selectedRows = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
        DynamicObjectCollection entry = getView().getModel().getEntryEntity(getKey());
        selectedRows.clear();
        for (int row : rows) {
            if (row < entry.size()) {
                selectedRows.add(entry.get(row));
            }
        }
    }

    /** The selected rows themselves: the same rows when others are removed before them. */
    public List<DynamicObject> getSelectedRows() {
        return selectedRows;
    }

    /** The grid keeps its own entry state: the focused row. */
    public EntryGrid getEntryState() {
        return this;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }
}
