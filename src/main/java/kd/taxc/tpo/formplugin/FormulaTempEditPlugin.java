/*
 * Drives an edit form for one formula configuration record, which it upserts into
 * tpo_formula_temp_edit when the toolbar save button is pressed. Fields are seeded from the
 * caller's custom parameters, and the template number combo is filled from tpo_template_old
 * records matching the chosen tax type. Fields are shown or hidden by formula type, and clicking
 * the key, formula or content text fields opens modal picker pages whose results come back through
 * closedCallBack. The page cache holds the state these handlers share: the formula text per
 * key/type pair, the template number to id map, and the entity id last returned by the cell
 * picker.
 */
package kd.taxc.tpo.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tpo.common.enums.TpoFormulaTempEditOpenPageEnum;

/**
 * 编辑公式配置界面插件
 *
 */
public class FormulaTempEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String FORMULAKEY = "formulakey";
    private static final String TABLE = "table";
    private static final String FORMULA = "formula";
    private static final String FORMULANAME = "formulaname";
    private static final String NAME = "name";
    private static final String TEXT = "text";
    private static final String ENTITYID = "entityid";
    private static final String ENTITYNAME = "entityname";
    private static final String ID = "id";
    private static final String ROW = "row";
    private static final String COLUMN = "column";
    private static final String SEPARATOR = "#";
    private static final String LARGETEXTFIELD = "largetextfield";
    private static final String LARGETEXTFIELD1 = "largetextfield1";
    private static final String TAX_TYPE = "taxtype";
    private static final String CONTENT = "content";
    private static final String FORMULATYPE = "formulatype";
    private static final String CELLTYPE = "celltype";
    /**
     * Fields copied from custom parameters on create, cleared by the add button except for four of
     * them, and written onto the stored record on save.
     */
    private static final String[] FORMULAFIELDS = new String[]{TAX_TYPE, "templatenum", "templateid", FORMULATYPE, FORMULAKEY, TABLE, ROW, COLUMN, FORMULA, "title", CONTENT, CELLTYPE, NAME, FORMULANAME, "describe"};
    /**
     * Checked on save; if any of these is blank or null, the save stops before any query.
     */
    private static final String[] MUSTINPUTFIELDS = new String[]{TAX_TYPE, FORMULAKEY, FORMULATYPE, "templatenum"};
    /**
     * Entity that save looks up and writes; the upsert matches records by template id, formula
     * type, tax type, formula key and template number.
     */
    private static final String FORMULA_MAIN_ENTITY = "tpo_formula_temp_edit";
    private static final String TEMPLATE_NUM = "templatenum";
    private static final String TEMPLATE_ID = "templateid";
    /**
     * Page cache key for a formula, built from formula key then formula type; key "T#5#c3" with
     * type "2" gives "T#5#c3_2", and null values format as "null".
     */
    private static final String CACHE_KEY = "%s_%s";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the three text fields reach click, which opens a picker page only for keys
        // known to the page enum; toolbar items reach itemClick.
        this.addClickListeners(new String[]{FORMULAKEY, FORMULA, CONTENT});
        this.addItemClickListeners(new String[]{"toolbarap"});
        // The tax type picker is routed to beforeF7Select so its list can be narrowed by the
        // parent page's type.
        BasedataEdit templateTypeEdit = (BasedataEdit) this.getControl(TAX_TYPE);
        templateTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Cell type, content and title start hidden; setVisible in afterBindData then shows the
        // set that fits the loaded formula type.
        this.getView().setVisible(Boolean.FALSE, new String[]{CELLTYPE, CONTENT, "title"});
        Map<String, Object> customFormTemplateFormParams = this.getView().getFormShowParameter().getCustomParams();
        // Only a caller that passes from=templateForm pre-fills the record; a field absent from
        // the parameters is set to null.
        if ("templateForm".equals(customFormTemplateFormParams.get("from"))) {
            for (String field : FORMULAFIELDS) {
                this.getModel().setValue(field, customFormTemplateFormParams.get(field));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies visibility for the bound type, seeds the formula cache so switching type and
        // back restores the loaded text, and fills the template combo without changing its
        // selection.
        String formulatype = (String) this.getView().getModel().getValue(FORMULATYPE);
        this.setVisible(formulatype);
        this.setCacheFormula();
        this.createCombo(false);
    }

    /**
     * Stores the current formula text under its key/type pair, so each formula type keeps its own
     * text for the same cell key.
     */
    private void setCacheFormula() {
        String formula = (String) this.getModel().getValue(FORMULA);
        String formulakey = (String) this.getModel().getValue(FORMULAKEY);
        String formulatype = (String) this.getView().getModel().getValue(FORMULATYPE);
        this.getPageCache().put(String.format(CACHE_KEY, formulakey, formulatype), formula);
    }

    /**
     * Returns null when nothing was cached for the current key/type pair, which clears the formula
     * field when propertyChanged writes it back.
     */
    private String getCacheFormula() {
        String formulakey = (String) this.getModel().getValue(FORMULAKEY);
        String formulatype = (String) this.getView().getModel().getValue(FORMULATYPE);
        return this.getPageCache().get(String.format(CACHE_KEY, formulakey, formulatype));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        //如果更改了公式类型，显示对应显示框，并根据公式类型取到对应的公式设置到公式框里，
        //如果这里没有缓存则清空公式
        //并将公式名称清空，说明清空，因为数据会对应多个公式名称，没法做缓存不清空容易出现脏数据
        if (FORMULATYPE.equals(name)) {
            String formulatype = (String) this.getView().getModel().getValue(FORMULATYPE);
            // Type "3" edits a cell definition; any type other than "1" or "4", including an empty
            // one, shows title, content, name and formula; types "1" and "4" show only name and
            // formula.
            if (StringUtils.equals(formulatype, "3")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{CELLTYPE, CONTENT, FORMULANAME});
                this.getView().setVisible(Boolean.FALSE, new String[]{FORMULA, "title"});
            } else if (!StringUtils.equals(formulatype, "1") && !StringUtils.equals(formulatype, "4")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{CELLTYPE});
                this.getView().setVisible(Boolean.TRUE, new String[]{"title", CONTENT, FORMULANAME, FORMULA});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{FORMULANAME, FORMULA});
                this.getView().setVisible(Boolean.FALSE, new String[]{CONTENT, CELLTYPE, "title"});
            }
            // Restores the text cached for the new formula type under the same key, or null if
            // that type was never filled in.
            this.getView().getModel().setValue(FORMULA, this.getCacheFormula());
            this.getView().getModel().setValue(FORMULANAME, "");
            this.getView().getModel().setValue(CONTENT, "");
            this.getView().getModel().setValue("title", "");

        } else if (CELLTYPE.equals(name)) {
            // The help text on the name field depends on the cell type, so it is rebuilt on each
            // change.
            this.setTips();
        } else if (FORMULA.equals(name)) {
            // Every edit of the formula re-caches it, keeping the cache in step for later type
            // switches.
            this.setCacheFormula();
        } else if (TAX_TYPE.equals(name)) {
            // A new tax type reloads the template list and selects its first entry.
            this.createCombo(true);
        } else if (TEMPLATE_NUM.equals(name)) {
            // Resolves the template id from the number to id map that createCombo left in the page
            // cache.
            String templateNum = (String) this.getView().getModel().getValue(TEMPLATE_NUM);
            Map<String, String> map = TreeUtils.getCache(this.getPageCache(), "templateList", Map.class);
            this.getModel().setValue(TEMPLATE_ID, map.get(templateNum));
        }
    }

    /**
     * Fills the template number combo in one of three ways: the single template passed by a
     * templateForm caller, the record's own number when editing, or every template of the chosen
     * tax type; isSetSelect decides whether the first item is also selected.
     */
    private void createCombo(boolean isSetSelect) {
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(TEMPLATE_NUM);
        Map<String, Object> customFormTemplateFormParams = this.getView().getFormShowParameter().getCustomParams();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if ("templateForm".equals(customFormTemplateFormParams.get("from"))) {
            String templateNum = (String) customFormTemplateFormParams.get(TEMPLATE_NUM);
            String templateId = (String) customFormTemplateFormParams.get(TEMPLATE_ID);
            List<ComboItem> comboItemList = new ArrayList<>();
            Map<String, String> map = new HashMap<>();
            // The templateForm case caches a one-entry map so a later number change can still
            // resolve the id.
            comboItemList.add(new ComboItem(new LocaleString(templateNum), templateNum));
            map.put(templateNum, templateId);
            TreeUtils.putCache(this.getPageCache(), "templateList", map);
            comboEdit.setComboItems(comboItemList);
        } else if (OperationStatus.EDIT.equals(status) && EmptyCheckUtils.isNotEmpty(this.getModel().getValue(TEMPLATE_NUM))) {
            String templateNum = (String) this.getModel().getValue(TEMPLATE_NUM);
            List<ComboItem> comboItemList = new ArrayList<>();
            comboItemList.add(new ComboItem(new LocaleString(templateNum), templateNum));
            comboEdit.setComboItems(comboItemList);
            this.getView().setEnable(Boolean.FALSE, new String[]{TAX_TYPE});
        } else if (this.getModel().getValue(TAX_TYPE) != null) {
            DynamicObject taxType = (DynamicObject) this.getModel().getValue(TAX_TYPE);
            QFilter typeFilter = new QFilter("type", "=", null == taxType ? "null" : taxType.get("id"));
            // Sorted by number descending, so the first combo item is the highest number.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_template_old",
                    "id,number",
                    new QFilter[]{typeFilter}, "number desc");
            if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                List<ComboItem> comboItemList = new ArrayList<>();
                Map<String, String> map = new HashMap<>();
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                    String templateNum = dynamicObject.getString("number");
                    String templateId = dynamicObject.getString("id");
                    // Duplicate numbers give one combo item, but the map keeps the id of the last
                    // loaded record; rows (N1, 10) then (N1, 11) give one item "N1" mapped to 11.
                    if (!map.containsKey(templateNum)) {
                        comboItemList.add(new ComboItem(new LocaleString(templateNum), templateNum));
                    }
                    map.put(templateNum, templateId);
                });
                TreeUtils.putCache(this.getPageCache(), "templateList", map);
                comboEdit.setComboItems(comboItemList);
                // Selecting the first item lets the template number branch of propertyChanged fill
                // in the matching id; nothing is selected when the query finds no templates.
                if (isSetSelect) {
                    this.getModel().setValue(TEMPLATE_NUM, comboItemList.get(0).getValue());
                }
            }
        }
    }

    private void setTips() {
        String celltype = (String) this.getView().getModel().getValue(CELLTYPE);
        // Cell types 2, 3 and 4 get help describing an option list as JSON objects with val and
        // text.
        if ("2".equals(celltype) || "3".equals(celltype) || "4".equals(celltype)) {
            this.addTips(FORMULANAME, ResManager.loadKDString("填写说明", "FormulaTempEditPlugin_1", "taxc-tpo"), ResManager.loadKDString("val:选项值\r\ntext:选项显示文本\r\n配置json样例:[{\"val\":\"选项值1\",\"text\":\"选项名称1\"}]", "FormulaTempEditPlugin_2", "taxc-tpo"));
        }
        // Cell type 5 gets help describing a basedata entity in val and a display pattern of
        // {property} placeholders in text.
        if ("5".equals(celltype)) {
            this.addTips(FORMULANAME, ResManager.loadKDString("填写说明", "FormulaTempEditPlugin_1", "taxc-tpo"), ResManager.loadKDString("val:基础资料配置基础资料实体\r\ntext:显示属性,可以多个属性任意拼接，如：\"编码是{number}，名称{name}\"\r\n配置json样例:[{\"val\":\"基础资料实体id\",\"text\":\"{显示字段属性1}\"}]", "FormulaTempEditPlugin_3", "taxc-tpo"));
        }
        // The content help is added for every cell type.
        this.addTips(CONTENT, ResManager.loadKDString("填写说明", "FormulaTempEditPlugin_1", "taxc-tpo"), ResManager.loadKDString("展示单元格值配置\"{{单元格id}}\"，单元格id实体名、行号、字段用\"_\"分割\r\n配置样例:单元格xxx是{{tcut_sb_fjsf_jz_1_textfield3}}", "FormulaTempEditPlugin_4", "taxc-tpo"));
    }

    /**
     * The control under key must be a TextEdit; the tip is of type "text" and is attached to that
     * control.
     */
    private void addTips(String key, String title, String content) {
        TextEdit textEdit = (TextEdit) this.getControl(key);
        Tips tips = new Tips(TEXT, new LocaleString(title), new LocaleString(content), false, null);
        textEdit.addTips(tips);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Only text fields open pages, and a key with no enum entry is ignored.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            TpoFormulaTempEditOpenPageEnum pageEnum = TpoFormulaTempEditOpenPageEnum.getInstanceByKey(textEdit.getKey());
            if (null != pageEnum) {
                this.openPage(pageEnum);
            }
        }
    }

    /**
     * Opens the picker page for the enum entry as a modal child of this page; its callback id
     * tells closedCallBack which result arrived.
     */
    private void openPage(TpoFormulaTempEditOpenPageEnum pageEnum) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageEnum.getPageId());
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the entity id cached by the last cell pick, which is null until the row key
        // picker has returned once.
        String entityid = TreeUtils.getCache(this.getPageCache(), ENTITYID, String.class);
        showParameter.setCustomParam(ENTITYID, entityid);
        // Template type and formula type are passed only once a tax type is chosen.
        if (this.getModel().getValue(TAX_TYPE) != null) {
            showParameter.setCustomParam("templateType", ((DynamicObject) this.getModel().getValue(TAX_TYPE)).get(ID));
            showParameter.setCustomParam(FORMULATYPE, this.getModel().getValue(FORMULATYPE));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, pageEnum.getCallbackId());
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Dispatches on the callback id; a null return, from a picker closed without a result,
        // changes nothing.
        String id = event.getActionId();
        if (id.equals(TpoFormulaTempEditOpenPageEnum.ROW_KEY.getCallbackId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (null != returnData) {
                // Remembered so the next picker opens on the same entity.
                TreeUtils.putCache(this.getPageCache(), ENTITYID, returnData.get(ENTITYID));
                List<Map<String, Object>> rows = (List<Map<String, Object>>) returnData.get(ROW);
                List<Map<String, Object>> columns = (List<Map<String, Object>>) returnData.get(COLUMN);
                // Only the first selected row and column are used, and both lists must be
                // non-empty.
                if (rows.size() > 0 && columns.size() > 0) {
                    String row = (String) rows.get(0).get(ID);
                    String column = (String) columns.get(0).get(ID);
                    String rowText = (String) rows.get(0).get(TEXT);
                    String columnText = (String) columns.get(0).get(TEXT);
                    // The row id is expected as table#row; row "T#5" with column "c3" gives key
                    // "T#5#c3", table "T", row "5", column "c3".
                    this.getModel().setValue(FORMULAKEY, row + SEPARATOR + column);
                    this.getModel().setValue(TABLE, row.split(SEPARATOR)[0]);
                    this.getModel().setValue(ROW, row.split(SEPARATOR)[1]);
                    this.getModel().setValue(COLUMN, column);
                    String entityName = (String) returnData.get(ENTITYNAME);
                    // Display name joins the entity name, row text and column text with "#".
                    this.getModel().setValue(NAME, entityName + SEPARATOR + rowText + SEPARATOR + columnText);
                }
            }
        } else if (id.equals(TpoFormulaTempEditOpenPageEnum.FORMULA.getCallbackId())) {
            //公式
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (null != returnData) {
                // The formula picker returns the formula in largetextfield and its name in
                // largetextfield1.
                String largeText = (String) returnData.get(LARGETEXTFIELD);
                this.getModel().setValue(FORMULA, largeText);
                String formulaName = (String) returnData.get(LARGETEXTFIELD1);
                this.getModel().setValue(FORMULANAME, formulaName);
            }

        } else if (id.equals(TpoFormulaTempEditOpenPageEnum.TIPS_CONTEXT.getCallbackId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (null != returnData) {
                // The content picker returns its text in largetextfield only.
                String largeText = (String) returnData.get(LARGETEXTFIELD);
                this.getModel().setValue(CONTENT, largeText);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Clears the cell and formula fields but keeps template, tax type and formula type, so the
        // next formula can be entered for the same template.
        if ("add".equals(key)) {
            for (String field : FORMULAFIELDS) {
                if (!TEMPLATE_NUM.equals(field) && !TEMPLATE_ID.equals(field) && !TAX_TYPE.equals(field) && !FORMULATYPE.equals(field)) {
                    this.getModel().setValue(field, null);
                }
            }
        } else if ("save".equals(key)) {
            for (String field : MUSTINPUTFIELDS) {
                // Any required field that is blank or null shows one error and ends the save.
                if (StringUtils.isBlank(this.getModel().getValue(field)) || null == this.getModel().getValue(field)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("有必填字段未录入，请补充完整!", "FormulaTempEditPlugin_5", "taxc-tpo"));
                    return;
                }
            }
            //格式校验
            String formulatype = (String) this.getView().getModel().getValue(FORMULATYPE);
            // Formula type is required above, so it is non-null here.
            if (formulatype.equals("3")) {
                String celltype = (String) this.getView().getModel().getValue(CELLTYPE);
                // For cell types 2 to 6 the name field must hold JSON of objects with val and
                // text.
                if ("2".equals(celltype) || "3".equals(celltype) || "4".equals(celltype) || "5".equals(celltype) || "6".equals(celltype)) {
                    String formulaname = (String) this.getView().getModel().getValue(FORMULANAME);
                    boolean formatValid = true;
                    try {
                        // An array needs every element to be an object with both keys; a single
                        // object needs both keys; other JSON values pass; a parse error or
                        // non-object element fails. For example [{"val":"1","text":"A"}] passes,
                        // [{"val":"1"}] fails.
                        Object jsonObject = JSONObject.parse(formulaname);
                        if (jsonObject instanceof JSONArray) {
                            JSONArray jSONArray = (JSONArray) jsonObject;
                            for (int i = 0; i < jSONArray.size(); i++) {
                                JSONObject jon = (JSONObject) jSONArray.get(i);
                                if (!(jon.containsKey("val") && jon.containsKey(TEXT))) {
                                    formatValid = false;
                                }
                            }
                        } else if (jsonObject instanceof JSONObject) {
                            JSONObject jon = (JSONObject) jsonObject;
                            if (!(jon.containsKey("val") && jon.containsKey(TEXT))) {
                                formatValid = false;
                            }
                        }
                    } catch (Exception e) {
                        formatValid = false;
                    }
                    if (!formatValid) {
                        // Only a two-second tip is shown; the save continues.
                        this.getView().showTipNotification(ResManager.loadKDString("公式名称格式配置错误", "FormulaTempEditPlugin_0", "taxc-tpo"), 2000);
                    }
                }
            }

            //按模板、公式类型、税种、公式标识查询已有公式，存在则覆盖，否则新增
            String formulakey = String.valueOf(this.getModel().getValue(FORMULAKEY));
            String templatenum = String.valueOf(this.getModel().getValue(TEMPLATE_NUM));
            QFilter templateIdFilter = new QFilter(TEMPLATE_ID, "=", String.valueOf(this.getModel().getValue(TEMPLATE_ID)));
            QFilter formulaTypeFilter = new QFilter(FORMULATYPE, "=", String.valueOf(this.getModel().getValue(FORMULATYPE)));
            // Tax type is required, so the cast object is non-null here.
            QFilter taxTypeFilter = new QFilter(TAX_TYPE, "=", ((DynamicObject) this.getModel().getValue(TAX_TYPE)).get(ID));
            QFilter formulaKeyFilter = new QFilter(FORMULAKEY, "=", formulakey);
            QFilter templateNumFilter = new QFilter(TEMPLATE_NUM, "=", templatenum);
            String selectProperties = "id,taxtype,templatenum,templateid,formulakey,table,row,column,formula,title,content,celltype,name,formulaname,formulatype,updatetime,describe";
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(FORMULA_MAIN_ENTITY,
                    selectProperties,
                    new QFilter[]{templateIdFilter, formulaTypeFilter, taxTypeFilter, formulaKeyFilter, templateNumFilter});
            OperationResult operationResult;
            if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                // More than one match means the key is ambiguous for this template and type, so
                // nothing is written.
                if(dynamicObjects.length > 1) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，编号为“%1$s”的模板存在多个标识为“%2$s”的同类型公式！", "FormulaTempEditPlugin_7", "taxc-tpo"), templatenum, formulakey));
                    return;
                }
                // Overwrites every copied field of the single match and stamps the update time
                // before running the save operation.
                for (Object obj : dynamicObjects) {
                    DynamicObject storedFormula = (DynamicObject) obj;
                    for (String field : FORMULAFIELDS) {
                        storedFormula.set(field, this.getModel().getValue(field));
                    }
                    storedFormula.set("updatetime", new Date());
                }
                operationResult = OperationServiceHelper.executeOperate("save", FORMULA_MAIN_ENTITY, dynamicObjects, OperateOption.create());
            } else {
                // No match: a new record gets the same fields and update time.
                DynamicObject newFormula = BusinessDataServiceHelper.newDynamicObject(FORMULA_MAIN_ENTITY);
                for (String field : FORMULAFIELDS) {
                    newFormula.set(field, this.getModel().getValue(field));
                }
                newFormula.set("updatetime", new Date());
                operationResult = OperationServiceHelper.executeOperate("save", FORMULA_MAIN_ENTITY, new DynamicObject[]{newFormula}, OperateOption.create());
            }
            // On success the model's changed flag is cleared; otherwise the framework shows the
            // operation's errors.
            if (null != operationResult && operationResult.isSuccess()) {
                //校验新增、修改表单数据变更
                this.getModel().setDataChanged(false);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FormulaTempEditPlugin_6", "taxc-tctb-formplugin"));

            } else {
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    /**
     * Applies the same three visibility sets as propertyChanged but keeps field values, and for
     * type "3" also adds the cell type help.
     */
    private void setVisible(String formulatype) {
        if (StringUtils.equals(formulatype, "3")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{CELLTYPE, CONTENT, FORMULANAME});
            this.getView().setVisible(Boolean.FALSE, new String[]{FORMULA, "title"});
            this.setTips();
        } else if (!StringUtils.equals(formulatype, "1") && !StringUtils.equals(formulatype, "4")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{CELLTYPE});
            this.getView().setVisible(Boolean.TRUE, new String[]{"title", CONTENT, FORMULANAME, FORMULA});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{FORMULANAME, FORMULA});
            this.getView().setVisible(Boolean.FALSE, new String[]{CONTENT, CELLTYPE, "title"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // Restricts the tax type list only when a parent page exists and its taxtype parameter
        // maps to a non-empty id list; otherwise the list stays unfiltered.
        if (TAX_TYPE.equals(key)) {
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                Map<String, Object> customParams = parentView.getFormShowParameter().getCustomParams();
                String type = (String) customParams.get(TAX_TYPE);
                String[] types = TemplateTypeConstant.getTypeMap().get(type);
                if (EmptyCheckUtils.isNotEmpty(types)) {
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Adds an id-in filter to the picker's existing list filters.
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", types));
                }
            }
        }
    }
}
