/*
 * Collects a batch of report cells and one template formula through two modal child forms, then
 * saves one tpo_formula_temp_edit record per cell. Clicking the key field opens the item picker,
 * and clicking the formula field opens the formula input form. Their close callbacks fill the four
 * text fields, and both forms receive the entity id held in the page cache. When the toolbar
 * button is pressed, the four fields are split on '@', and for each key the template formula and
 * name are rewritten with that cell before all records are saved in one call.
 */
package kd.taxc.tpo.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * 公式批量添加插件
 */

public class FormulaTempBatchPlugin extends AbstractFormPlugin {

    /**
     * Item picker form, opened modally by openPage.
     */
    private static final String SETTIING_FORM_ID = "tpo_entity_select_old";

    /**
     * Formula input form, opened modally by openPage1.
     */
    private static final String SETTIING_FORM_ID_1 = "tpo_formula_temp_add";

    private static final String TEXT = "text";

    /**
     * Action id that sends the picker's result to the first branch of closedCallBack; any other id
     * is handled as a formula result.
     */
    private static final String ACTIONID_SETTIING = "ACTIONID_SETTIING";

    private static final String ACTIONID_SETTIING_1 = "ACTIONID_SETTIING1";

    /**
     * Shared key used both for the page cache entry and for the custom parameter passed to each
     * child form.
     */
    private static final String ENTITYID = "entityid";

    private static final String ID = "id";

    private static final String ROW = "row";

    private static final String COLUMN = "column";

    private static final String HASH_SEPARATOR = "#";

    private static final String AT_SEPARATOR = "@";


    /**
     * Keys read from the formula form's return map, not fields of this form.
     */
    private static final String LARGETEXTFIELD = "largetextfield";    // 公式组件

    private static final String LARGETEXTFIELD1 = "largetextfield1";  // 公式名称组件


    private static final String TEXTFIELD = "textfield";    // 填报项目key组件,格式如此：表#行#列@表#行#列

    private static final String TEXTFIELD1 = "textfield1";  // 公式,格式如此:[536].[939484116267238400]#e4


    private static final String TEXTFIELD2 = "textfield2";  // 公式名称,格式如此:[抵鉴免减退税（费）]#其中:国家重大水利工程建设基金


    private static final String TEXTFIELD3 = "textfield3";  // 填报项目名称


    private static final String BARITEMAP1 = "baritemap1";

    private static final String TOOLBARAP = "toolbarap";


    /**
     * 注册按钮
     */
    @Override
    public void registerListener(EventObject event) {
        // Only the toolbar is listened to, so itemClick's key check picks the button out of its
        // items.
        this.addItemClickListeners(TOOLBARAP);
        // Only these two text fields raise click, which lets click treat every non-key field as
        // the formula field.
        this.addClickListeners(TEXTFIELD, TEXTFIELD1);
    }


    /**
     * 菜单点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (key.equals(BARITEMAP1)) {
            // Fields are checked in this order, and the first blank one stops the whole batch
            // before any splitting, so later steps can assume all four are non-blank.
            for (String field : new String[]{TEXTFIELD, TEXTFIELD3, TEXTFIELD1, TEXTFIELD2}) {
                if (StringUtils.isBlank(this.getModel().getValue(field))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("有必填字段未录入，请补充完整!", "FormulaTempBatchPlugin_0", "taxc-tpo", new Object[0]));
                    return;
                }
            }

            // name[i] is read for every index of keys, so TEXTFIELD3 needs at least as many '@'
            // segments as TEXTFIELD.
            String[] keys = ((String) this.getModel().getValue(TEXTFIELD)).split(AT_SEPARATOR); //100#500#100@ 表#行#列@表#行#列

            // Each segment of names is stored whole as the record's name; only its part before the
            // first '#' feeds the formula name.
            String[] names = ((String) this.getModel().getValue(TEXTFIELD3)).split(AT_SEPARATOR); //含义@含义

            String formula = (String) this.getModel().getValue(TEXTFIELD1); //[536].[939484116267238400]#e4

            String formulaName = (String) this.getModel().getValue(TEXTFIELD2); // [抵鉴免减退税（费）]#其中:国家重大水利工程建设基金

            // One slot per key. String.split drops trailing empty segments, so "a@b@" gives two
            // keys, and a value of only "@" gives none.
            DynamicObject[] tempObjects = new DynamicObject[keys.length];

            for (int i = 0; i < keys.length; i++) {

                // Each key must have at least three '#' parts, because table, row and column read
                // indexes 0 to 2. The cell in the formula opens at the last '[' before the first '#';
                // its table#row becomes the key's and its column stays: for formula
                // "{F[{Q[t#1#amount]}]}" and key "t#2#tax" the result is "{F[{Q[t#2#amount]}]}".
                String[] keyParts = keys[i].split(HASH_SEPARATOR); //100#500#100

                // Only nameParts[0] is used. It replaces the name's text between the last '[' and the
                // first '#', so "[附表一].[第1栏#金额]" becomes "[附表一].[" + nameParts[0] + "#金额]".
                String[] nameParts = names[i].split(HASH_SEPARATOR); //含义#含义

                // 替换公式
                String formulaText = formula.replace(formula.split(HASH_SEPARATOR)[0].substring(formula.split(HASH_SEPARATOR)[0].lastIndexOf('[') + 1) + HASH_SEPARATOR + formula.split(HASH_SEPARATOR)[1], keyParts[0] + HASH_SEPARATOR + keyParts[1]);

                //替换公式名称

                String formulaNameText = formulaName.replace(formulaName.split(HASH_SEPARATOR)[0].substring(formulaName.split(HASH_SEPARATOR)[0].lastIndexOf('[') + 1), nameParts[0]);

                // 生成新的临时表对象
                DynamicObject tempObj = BusinessDataServiceHelper.newDynamicObject("tpo_formula_temp_edit");

                // The full key is kept alongside its three split parts.
                tempObj.set("formulakey", keys[i]);
                tempObj.set("table", keyParts[0]);
                tempObj.set("row", keyParts[1]);
                tempObj.set("column", keyParts[2]);
                tempObj.set("name", names[i]);
                tempObj.set("formula", formulaText);
                tempObj.set("formulaname", formulaNameText);

                // Every slot is filled before saving, so the array never holds nulls.
                tempObjects[i] = tempObj;
            }
            // 保存到数据库

            if (tempObjects.length > 0) {
                // The length guard matters when the key field holds only separators:
                // "@".split("@") is empty, and nothing is saved.
                saveList(tempObjects);
            }
        }
    }

    private void saveList(DynamicObject[] tempObjects) {
        // All records go to the database in a single save call, not one per cell.
        SaveServiceHelper.save(tempObjects);
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        // The source is the text field control that was clicked.
        Object source = ((ClickEvent) evt).getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;

            // Any other TextEdit reaching here is TEXTFIELD1, because only the two fields
            // registered in registerListener send clicks.
            if (textEdit.getKey().equals(TEXTFIELD)) {
                // 跳页面1
                openPage();
            } else {
                // 跳页面2
                openPage1();
            }
        }
    }

    /**
     * 选项实体id ,传递到填报项目选择界面
     */
    private void openPage() {
        // A fresh parameter is built on each click, so each opening reads the entity id currently
        // in the page cache.
        FormShowParameter showParameter = new FormShowParameter();
        // 打开填报项目选择界面
        showParameter.setFormId(SETTIING_FORM_ID);
        // 设置父页面标识  获得父页面的cache
        showParameter.setParentPageId(this.getView().getPageId());
        // 弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //缓存取得选项实体id
        String entityid = TreeUtils.getCache(this.getPageCache(), ENTITYID, String.class);
        //传递到填报项目选择界面
        showParameter.setCustomParam(ENTITYID, entityid);

        // 回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING);
        // The picker's returned map reaches closedCallBack under ACTIONID_SETTIING.
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出新页面
        this.getView().showForm(showParameter);
    }

    /**
     * 输入公式界面
     */
    private void openPage1() {
        // Same setup as openPage, differing only in the form id and the callback action id.
        FormShowParameter showParameter = new FormShowParameter();
        // 打开输入公式界面
        showParameter.setFormId(SETTIING_FORM_ID_1);
        // 设置父页面标识  获得父页面的cache
        showParameter.setParentPageId(this.getView().getPageId());
        // 弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //缓存取得选项实体id
        String entityid = TreeUtils.getCache(this.getPageCache(), ENTITYID, String.class);
        //传递到输入公式界面
        showParameter.setCustomParam(ENTITYID, entityid);

        // 回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING_1);
        // Tagged ACTIONID_SETTIING_1, which closedCallBack handles in its else branch.
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出新页面
        this.getView().showForm(showParameter);
    }

    /**
     * 子界面接受回调函数处理返回值
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A null return map, for example when a child form closes without returning data, leaves
        // the fields unchanged in both branches.
        final String actionId = event.getActionId();
        if (actionId.equals(ACTIONID_SETTIING)) {

            Map<String, Object> returnData = (Map<String, Object>) event
                    .getReturnData();
            if (null != returnData) {
                // The picker's entity id is cached so the next opening of either child form passes
                // the same entity.
                TreeUtils.putCache(this.getPageCache(), ENTITYID, returnData.get(ENTITYID));
                List<Map<String, Object>> rows = (List<Map<String, Object>>) returnData.get("row");
                List<Map<String, Object>> columns = (List<Map<String, Object>>) returnData.get("column");
                // Only the first selected column is used, and each selected row is paired with it.
                if (rows.size() > 0 && columns.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    StringBuilder name = new StringBuilder();
                    //数据格式 行#列@行#列
                    String columnId = (String) columns.get(0).get("id");
                    String columnText = (String) columns.get(0).get("text");
                    // Example: rows {id r1, text A} and {id r2, text B} with column {id c1, text
                    // 金额} build "r1#c1@r2#c1@" and "A#金额@B#金额@".
                    for (Map<String, Object> map : rows) {
                        String key = (String) map.get(ID);
                        String text = (String) map.get(TEXT);
                        sb.append(key).append(HASH_SEPARATOR)
                                .append(columnId).append(AT_SEPARATOR);
                        name.append(text).append(HASH_SEPARATOR).append(columnText).append(AT_SEPARATOR);
                    }
                    // Dropping the last character removes the trailing '@', giving "r1#c1@r2#c1";
                    // the rows.size() check keeps the builder non-empty here.
                    this.getModel().setValue(TEXTFIELD, sb.substring(0, sb.length() - 1));
                    // Names are built in the same order as the keys, so itemClick can match
                    // names[i] with keys[i].
                    this.getModel().setValue(TEXTFIELD3, name.substring(0, name.length() - 1));
                }
            }
        } else {
            Map<String, Object> returnData = (Map<String, Object>) event
                    .getReturnData();

            if (null != returnData) {

                String formula = (String) returnData.get(LARGETEXTFIELD);
                // The formula text is stored as returned; its first '#' and the '[' before it are
                // what itemClick later rewrites.
                this.getModel().setValue(TEXTFIELD1, formula);
                String formulaName = (String) returnData.get(LARGETEXTFIELD1);
                // The formula name's last '[' before its first '#' marks the text itemClick
                // replaces for each cell.
                this.getModel().setValue(TEXTFIELD2, formulaName);
            }
        }
    }


}
