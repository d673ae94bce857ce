// Stand-in of the host platform: one row of an import file, as JSON, with its index in the file.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int dataIndex;

    public ImportBillData(JSONObject data, int dataIndex) {
        this.data = data;
        this.dataIndex = dataIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
