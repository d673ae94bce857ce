/*
 * Shows a read-only preview of a spreadsheet template that another form passes in as "spreadJson".
 * initialize registers a MulDiSpreadDataModel as this view's ISpreadAction service.
 * afterCreateNewData then gets that service back through getSpreadDataModel and loads the JSON
 * into it, so initialize must run first. Before loading, the JSON is changed so that the sheet the
 * caller was on is the active and selected sheet.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

public class BatchMemberPreviewPlugin extends AbstractFormPlugin {

    private static final String SPREAD_NAME = "spreadap";

    @Override
    public void initialize() {
        // The third argument is the form id of this preview page.
        MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this,SPREAD_NAME,"tpo_batch_member_preview");
        spreadDataModel.setPageCache(this.getPageCache());
        this.getView().addService(ISpreadAction.class,spreadDataModel);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String spreadJson = (String) customParams.get("spreadJson");
        spreadJson = setSelectedSheet(customParams,spreadJson);
        this.getSpreadDataModel().setSpreadJson(spreadJson);
    }

    private String setSelectedSheet(Map<String, Object> customParams, String spreadJson){
        Integer currentSheetIndex = (Integer) customParams.get("currentSheetIndex");
        String currentSheetName = (String) customParams.get("currentSheetName");

        // Only a non-empty sheet name causes the JSON to be parsed and rewritten. Without one, the
        // caller's text is loaded unchanged.
        if(StringUtils.isNotEmpty(currentSheetName)){
            JSONObject json = JSONObject.parseObject(spreadJson);
            // The sheet index from the caller is written as is, even when it is null.
            json.put("activeSheetIndex",currentSheetIndex);
            // The JSON must have a "sheets" object keyed by sheet name.
            JSONObject sheets = (JSONObject) json.get("sheets");
            String sheetName = null;
            JSONObject sheet = null;
            // Every sheet is set: only the one whose key equals currentSheetName is selected. If
            // none matches, all sheets end up unselected. For example, with sheets "A" and "B" and
            // currentSheetName "B", A gets isSelected false and B gets true.
            for(Map.Entry<String,Object> entry: sheets.entrySet()){
                sheetName = entry.getKey();
                sheet = (JSONObject) entry.getValue();
                if(currentSheetName.equals(sheetName)){
                    sheet.put("isSelected",true);
                } else {
                    sheet.put("isSelected",false);
                }

            }
            spreadJson = JSON.toJSONString(json);
        }
        return spreadJson;
    }

    private MulDiSpreadDataModel getSpreadDataModel() {
        return (MulDiSpreadDataModel) this.getView().getService(ISpreadAction.class);
    }
}
