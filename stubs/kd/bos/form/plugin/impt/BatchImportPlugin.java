// Stand-in of the host platform: the base of import plug-ins, and the import itself: the rows of
// an import file go to each import plug-in the entity's metadata registers, with a logger of
// failures; the rows left are saved, a reference given as {"number": ...} resolved by its number.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.host.Plugins;

public abstract class BatchImportPlugin {
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Imports the rows into the entity; the logger holds the failures, the saved rows are returned. */
    public static List<DynamicObject> importRows(String entity, JSONArray rows, ImportLogger logger) {
        List<ImportBillData> billdatas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            billdatas.add(new ImportBillData(rows.getJSONObject(i), i));
        }
        for (BatchImportPlugin plugin : Plugins.<BatchImportPlugin>createAll(Metadata.of(entity).section("import"))) {
            plugin.beforeSave(billdatas, logger);
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (ImportBillData billData : billdatas) {
            DynamicObject obj = new DynamicObject(Metadata.of(entity).type());
            DataStore.fill(obj, billData.getData());
            saved.add(obj);
        }
        DataStore.get().save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
