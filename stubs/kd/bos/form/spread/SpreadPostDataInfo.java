// Stand-in of the host platform: what a spread control posts: the selected rows and columns, the
// edited cells ({r, c, v}) and the parameters of a custom client event.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private List<Integer> selRows = new ArrayList<>();
    private List<Integer> selCols = new ArrayList<>();
    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();
    private LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();

    public List<Integer> getSelRows() {
        return selRows;
    }

    public void setSelRows(List<Integer> selRows) {
        this.selRows = selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    public void setSelCols(List<Integer> selCols) {
        this.selCols = selCols;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }
}
