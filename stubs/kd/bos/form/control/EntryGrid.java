// Stand-in of the host platform: the grid of an entry, with its selected rows, its focus (the
// entry's current row) and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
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

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    /** The grid's focus: the entry's current row. */
    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
