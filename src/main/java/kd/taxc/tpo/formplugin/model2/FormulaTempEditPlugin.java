/*
 * Drives a form for editing one formula record that belongs to a tax template. It shows or hides
 * fields by formula type and fills the template-number combo from the templates of the chosen tax
 * type. It also opens modal picker pages, whose results come back through closedCallBack. The page
 * cache carries state between events: the last formula text for each formula type, the template
 * number-to-id map that setTemplate reads, and the entity id that the row picker returns and
 * openPage later forwards. On save, required fields are checked and the record matching template
 * id, formula type, tax type and key is updated or created; the form then closes and a parent list
 * is refreshed.
 */
package kd.taxc.tpo.formplugin.model2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tpo.common.enums.TpoFormulaTempEditOpenPageEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class FormulaTempEditPlugin extends AbstractFormPlugin{
    private static final String FORMULAKEY = "formulakey";
    private static final String FORMULA = "formula";
    private static final String FORMULANAME ="formulaname";
    private static final String ENTITYID = "entityid";
    private static final String LARGETEXTFIELD = "largetextfield";

    private static final String TAX_TYPE = "taxtype";

    private static final String CONTENT="content";

    /**
     * Fields copied from the opener's params on create, cleared by the add button (except four of
     * them), and written one by one onto the stored record on save.
     */
    private static final String[] FORMULAFIELDS = new String[]{"taxtype", "templatenum","templateid" , "formulatype", "formulakey", "table", "row", "column"
            , "formula", "title", "content", "celltype", "name", "formulaname","describe"};
    /**
     * Fields checked before saving; any blank or null one stops the save with an error
     * notification.
     */
    private static final String[] MUSTINPUTFIELDS = new String[]{"taxtype", "formulakey","formulatype","templatenum"};
    private static final String TEMPLATE_NUM = "templatenum";
    private static final String TEMPLATE_ID = "templateid";

    @Override
    public void registerListener(EventObject e) {
        // click looks these keys up in TpoFormulaTempEditOpenPageEnum, so a listened field without
        // an enum entry opens nothing.
        addClickListeners(new String[]{FORMULAKEY, FORMULA, "content"});
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the type-dependent fields first; setVisible below shows them again for the current
        // formula type.
        this.getView().setVisible(Boolean.FALSE, new String[]{"celltype", "content", "title"});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When opened from the template form, every formula field is taken from the custom params,
        // and the template number and tax type are locked.
        if ("templateForm".equals(customParams.get("from"))) {
            String formulatype = (String) customParams.get("formulatype");
            for (String field : FORMULAFIELDS) {
                this.getModel().setValue(field, customParams.get(field));
                if ("formula".equals(field)) {
                    // Seeds the cache with the incoming formula under its type. If the user
                    // switches type and back and nothing is stored for that type, propertyChanged
                    // restores this text.
                    this.getPageCache().put(formulatype, (String) this.getModel().getValue("formula"));
                }
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"templatenum"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxtype"});
            setVisible(formulatype);
        } else {
            // Otherwise the tax type comes from the parent view's params and is mapped to its
            // template type codes through TemplateTypeConstant.
            IFormView parentView = this.getView().getParentView();
            String[] types = null;
            if (null != parentView) {
                customParams = parentView.getFormShowParameter().getCustomParams();
                String type = (String) customParams.get(TAX_TYPE);
                types = TemplateTypeConstant.getTypeMap().get(type);
            }
            ComboItem item = null;
            if (null != types) {
                for (String typeCode : types) {
                    item = new ComboItem();
                    item.setValue(typeCode);
                    item.setCaption(new LocaleString(TemplateTypeConstant.getMap().getOrDefault(typeCode, typeCode)));
                }
            } else {
                for (Map.Entry<String, String> entry : TemplateTypeConstant.getMap().entrySet()) {
                    item = new ComboItem();
                    item.setValue(entry.getKey());
                    item.setCaption(new LocaleString(entry.getValue()));
                }
            }
            // The formula type is read from the model here, not from the params, because this
            // branch does not copy the params into the model.
            String formulatype = (String) this.getView().getModel().getValue("formulatype");
            setVisible(formulatype);
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        // Reapplies visibility, caches the current formula under the current type, and rebuilds
        // the template combo without selecting an item, so the bound template number is kept.
        String formulatype = (String) this.getView().getModel().getValue("formulatype");
        setVisible(formulatype);
        this.getPageCache().put(formulatype, (String) this.getModel().getValue("formula"));
        createCombo(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("formulatype".equals(name)) {
            String formulatype = (String) this.getView().getModel().getValue("formulatype");
            // Same three groups as setVisible, but this branch also toggles the formulaview field
            // and does not call setTips for type 3.
            if (StringUtils.equals(formulatype, "3")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"celltype", "content", "formulaname"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"formula", "title","formulaview"});
            } else if (!StringUtils.equals(formulatype, "1") && !StringUtils.equals(formulatype, "4")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"celltype"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"title", "content", "formulaname", "formula"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"formulaname", "formula","formulaview"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"content", "celltype", "title"});
            }
            // After a type change, the stored record for the current template id, new type, tax
            // type and key is looked up. If one exists, its texts replace the model's. If not, the
            // formula comes back from the cache for that type and the other texts are blanked.
            // Example: a type 1 formula "A+B" is entered, the type switches to 3 with nothing
            // stored, then back to 1, and "A+B" is restored from the cache.
            String formulaEntity = this.getModel().getDataEntityType().getExtendName();
            DynamicObject[] storedFormulas = getFormulaFromDb(formulaEntity);
            if (storedFormulas != null && storedFormulas.length > 0) {
                this.getView().getModel().setValue("formula", storedFormulas[0].getString("formula"));
                this.getView().getModel().setValue("formulaname", storedFormulas[0].getString("formulaname"));
                this.getView().getModel().setValue("content", storedFormulas[0].getString("content"));
                this.getView().getModel().setValue("title", storedFormulas[0].getString("title"));
                if (StringUtils.equals(formulatype, "3")) {
                    // Cell type is only copied for type 3, the only type that shows it.
                    this.getView().getModel().setValue("celltype", storedFormulas[0].getString("celltype"));
                }
                this.getPageCache().put(formulatype, storedFormulas[0].getString("formula"));
            } else {
                this.getView().getModel().setValue("formula", this.getPageCache().get(formulatype));
                this.getView().getModel().setValue("formulaname", "");
                this.getView().getModel().setValue("content", "");
                this.getView().getModel().setValue("title", "");
            }
        } else if ("celltype".equals(name)) {
            setTips();
        } else if ("formula".equals(name)) {

            // Keeps the cache entry for the current type in step with each edit, so a later type
            // switch can restore it.
            this.getPageCache().put((String) this.getModel().getValue("formulatype"), (String) this.getModel().getValue("formula"));
        } else if ("taxtype".equals(name)) {
            // A new tax type means a new set of templates, so the combo is reloaded and its first
            // item selected.
            createCombo(true);
        } else if (TEMPLATE_NUM.equals(name)) {
            setTemplate();
        }
    }

    private void setTemplate() {
        // Resolves the template id from the number-to-id map that createCombo cached. If that map
        // was never cached, the template id is left as it is.
        String templateNum = (String) this.getView().getModel().getValue("templatenum");
        Map<String, String> map = TreeUtils.getCache(this.getPageCache(), "templateList", Map.class);
        if (null != map) {
            this.getModel().setValue("templateid",map.get(templateNum));
        }
    }

    /**
     * Fills the template number combo. For the entity tpo_formula_edit, templates come from
     * bdtaxr_template_main matched on type; for any other entity they come from bdtaxr_template
     * matched on group. Both compare against the tax type id, or against the text "null" when no
     * tax type is set. isSetSelect decides whether the first item is also written to the model.
     */
    private void createCombo(boolean isSetSelect) {
        String formulaEntity = this.getModel().getDataEntityType().getExtendName();
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("templatenum");
        DynamicObject taxType = (DynamicObject) this.getModel().getValue("taxtype");
        DynamicObject[] dynamicObjects = null;
        if ("tpo_formula_edit".equals(formulaEntity)) {
            QFilter typeFilter = new QFilter("type", "=", null == taxType ? "null" : ((DynamicObject) this.getModel().getValue("taxtype")).getString("id"));
            dynamicObjects = BusinessDataServiceHelper.load("bdtaxr_template_main", "id,number", new QFilter[]{typeFilter});
        } else {
            QFilter groupFilter = new QFilter("group", "=", null == taxType ? "null" : ((DynamicObject) this.getModel().getValue("taxtype")).getString("id"));
            dynamicObjects = BusinessDataServiceHelper.load("bdtaxr_template", "id,number", new QFilter[]{groupFilter});
        }
        // When no templates are found, the combo gets the single template number passed in by the
        // opener, selected when asked. If none was passed, that item has a null value.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            List<ComboItem> comboItemList = new ArrayList<>();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            comboItemList.add(new ComboItem(new LocaleString((String) customParams.get(TEMPLATE_NUM)), (String) customParams.get(TEMPLATE_NUM)));
            comboEdit = (ComboEdit) this.getView().getControl("templatenum");
            comboEdit.setComboItems(comboItemList);
            if (isSetSelect) {
                this.getModel().setValue(TEMPLATE_NUM, comboItemList.get(0).getValue());
            }
        } else {
            // One combo item is added per distinct number, while the map keeps the last id seen
            // for that number. Example: rows (N1, 10) and (N1, 11) give a single item N1 that maps
            // to 11.
            List<ComboItem> comboItemList = new ArrayList<>();
            Map<String,String> map = new HashMap<>();
            Arrays.stream(dynamicObjects).forEach(template -> {
                String templateNum = template.getString("number");
                String templateId = template.getString("id");
                if (!map.containsKey(templateNum)){
                    comboItemList.add(new ComboItem(new LocaleString(templateNum), templateNum));
                }
                map.put(templateNum,templateId);
                // The cache is rewritten after each template, so once the loop ends it holds the
                // full map.
                TreeUtils.putCache(this.getPageCache(), "templateList", map);
            });
            comboEdit.setComboItems(comboItemList);
            if (isSetSelect) {
                this.getModel().setValue(TEMPLATE_NUM, comboItemList.get(0).getValue());
            }
        }
    }

    private void setTips() {
        // Adds option-list help to the formula name for cell types 2, 3 and 4, and base-data help
        // for type 5. The content help is added for every cell type. It runs on each cell type
        // change and from setVisible for type 3.
        String celltype = (String) this.getView().getModel().getValue("celltype");
        if ("2".equals(celltype) || "3".equals(celltype) || "4".equals(celltype)) {
            addTips(FORMULANAME, ResManager.loadKDString("填写说明", "FormulaTempEditPlugin_1", "taxc-tpo", new Object[0]),
                    ResManager.loadKDString("val:选项值\r\ntext:选项显示文本\r\n" +
                            "配置json样例:[{\"val\":\"选项值1\",\"text\":\"选项名称1\"}]", "FormulaTempEditPlugin_2", "taxc-tpo", new Object[0]));
        }
        if ("5".equals(celltype)) {
            addTips( FORMULANAME, ResManager.loadKDString("填写说明", "FormulaTempEditPlugin_1", "taxc-tpo", new Object[0]),
                    ResManager.loadKDString("val:基础资料配置基础资料实体\r\ntext:显示属性," +
                            "可以多个属性任意拼接，如：\"编码是{number}，名称{name}\"\r\n" +
                            "配置json样例:[{\"val\":\"基础资料实体id\",\"text\":\"{显示字段属性1}\"}]", "FormulaTempEditPlugin_3", "taxc-tpo", new Object[0]));
        }
        addTips(CONTENT, ResManager.loadKDString("填写说明", "FormulaTempEditPlugin_1", "taxc-tpo", new Object[0]),
                ResManager.loadKDString("展示单元格值配置\"{{单元格id}}\"，单元格id" +
                        "实体名、行号、字段用\"_\"分割\r\n配置样例:单元格xxx是{{tcut_sb_fjsf_jz_1_textfield3}}", "FormulaTempEditPlugin_4", "taxc-tpo", new Object[0]));
    }

    private void addTips( String key, String title, String content) {
        // The key must name a TextEdit control; any other control type fails the cast.
        TextEdit textEdit = ((TextEdit) this.getControl(key));
        Tips tips = new Tips("text", new LocaleString(title),
                new LocaleString(content), false, null);
        textEdit.addTips(tips);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Only text fields are handled, and the field key picks which page opens.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            TpoFormulaTempEditOpenPageEnum pageEnum = TpoFormulaTempEditOpenPageEnum.getInstanceByKey(textEdit.getKey());
            if (null != pageEnum) {
                openPage(pageEnum);
            }
        }
    }

    /**
     * Nothing opens until a tax type is chosen. This guard also protects the tax type dereference
     * that gives every page its template type.
     */
    private void openPage(TpoFormulaTempEditOpenPageEnum pageEnum) {
        if (this.getModel().getValue(TAX_TYPE) == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageEnum.getPageId());
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This is the entity id that getValue cached after an earlier row pick; it is forwarded so
        // the picker can use it.
        String  entityid =TreeUtils.getCache(this.getPageCache(), "entityid", String.class);
        showParameter.setCustomParam(ENTITYID, entityid);
        showParameter.setCustomParam("templateType", ((DynamicObject) this.getModel().getValue(TAX_TYPE)).get("id"));
        // Only the row picker receives the formula type.
        if (TpoFormulaTempEditOpenPageEnum.ROW_KEY.getKey().equals(pageEnum.getKey())) {
            showParameter.setCustomParam("formulatype",  this.getModel().getValue("formulatype"));
        }
        IFormView parentView = this.getView().getParentView();
        String[] types = null;
        // Organization and country are forwarded from the parent's params when a parent view
        // exists.
        if (null != parentView) {
            Map<String, Object> customParams = parentView.getFormShowParameter().getCustomParams();
            showParameter.setCustomParam("orgId", customParams.get("orgId"));
            showParameter.setCustomParam("country", customParams.get("country"));
        }
        // The current formula and name are sent under "calculate" so the picker starts from them;
        // the formula callback reads a FormulaVo back under the same key.
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormula((String) this.getModel().getValue(FORMULA));
        formulaVo.setFormulaName((String) this.getModel().getValue(FORMULANAME));
        showParameter.setCustomParam("calculate", formulaVo);
        // The enum's callback id is what closedCallBack matches on to route the returned data.
        CloseCallBack closeCallBack = new CloseCallBack(this, pageEnum.getCallbackId());
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Three callback ids are handled; results from any other page are ignored, as is a null
        // return from the handled ones.
        String id = event.getActionId();
        if (id.equals(TpoFormulaTempEditOpenPageEnum.ROW_KEY.getCallbackId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (null != returnData) {
                // getValue returns null when no row and column pair matched, and the formula key
                // and name are then left unchanged.
                Map<String, String> value = getValue(returnData);
                if (value != null) {
                    this.getModel().setValue(FORMULAKEY, value.get("id"));
                    this.getModel().setValue("name", value.get("name"));
                }
            }
        } else if (id.equals(TpoFormulaTempEditOpenPageEnum.FORMULA.getCallbackId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (null != returnData) {
                // The formula page is expected to return a FormulaVo under "calculate"; its
                // formula and name replace both model fields.
                FormulaVo formulaVo = (FormulaVo) returnData.get("calculate");
                this.getModel().setValue(FORMULA, formulaVo.getFormula());
                this.getModel().setValue(FORMULANAME, formulaVo.getFormulaName());
            }
        } else if (id.equals(TpoFormulaTempEditOpenPageEnum.TIPS_CONTEXT.getCallbackId())) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (null != returnData) {
                // The tips page returns its text under largetextfield, and that text becomes the
                // content field.
                String content = (String) returnData.get(LARGETEXTFIELD);
                this.getModel().setValue(CONTENT, content);
            }

        }
    }

    /**
     * Turns the row picker's selection into an id and display name. Before scanning, it caches the
     * entity id and name; openPage reads that entity id on the next open, even when no pair
     * matches here. Rows are walked in order, and within each row the columns, with ROOT entries
     * skipped.
     */
    private Map<String, String> getValue(Map<String, Object> returnData) {
        Map<String, String> data = new HashMap<>();
        Boolean rowfill = (Boolean) returnData.get("rowfill");
        Boolean columnfill = (Boolean) returnData.get("columnfill");
        List<Map<String, Object>> column = (List<Map<String, Object>>) returnData.get("column");
        List<Map<String, Object>> row = (List<Map<String, Object>>) returnData.get("row");
        String entityid = (String) returnData.get(ENTITYID);
        TreeUtils.putCache(this.getPageCache(), "entityid", entityid);
        String entityname = (String) returnData.get("entityname");
        TreeUtils.putCache(this.getPageCache(), "entityname", entityname);
        for (Map<String, Object> rowMap : row) {
            String rowValueId = (String) rowMap.get("id");
            if ("ROOT".equals(rowValueId)) {
                continue;
            }
            for (Map<String, Object> colMap : column) {
                String colValueId = (String) colMap.get("id");
                if ("ROOT".equals(colValueId)) {
                    continue;
                }
                // The first pair whose row id starts with the entity id is returned; any other pair
                // goes on to the fill flags below.
                String valText = entityname + '#' + (String) colMap.get("text") + '#' + (String) rowMap.get("text");
                // id and name are only filled when the row id starts with the entity id. Example:
                // entity "T1", row "T1_3", col "c2" gives id "T1_3#c2" and name "T1name#<row
                // text>#<col text>".
                if (rowValueId.startsWith(entityid)) {
                    valText = (String) rowMap.get("id") + '#' + (String) colMap.get("id");
                    data.put("id", valText);
                    valText = entityname + "#" + (String) rowMap.get("text") + "#" + (String) colMap.get("text");
                    data.put("name", valText);
                }
                if (!data.isEmpty()) {
                    return data;
                }
                // With columnfill false, only the first non-ROOT column of each row is tried.
                if (!columnfill) {
                    break;
                }
            }
            // With rowfill false, only the first non-ROOT row is tried. Example: entity "T1" with
            // a first row "X_1" returns null without looking at later rows.
            if (!rowfill) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("add".equals(key)) {
            // Clears every formula field except template number, template id, tax type and formula
            // type, so the next entry stays in the same template context. Because the save lookup
            // includes the formula key, a new key leads to a new record.
            for (String field : FORMULAFIELDS) {
                if (!TEMPLATE_NUM.equals(field) && !TEMPLATE_ID.equals(field) && !TAX_TYPE.equals(field) && !"formulatype".equals(field)) {
                    this.getModel().setValue(field, null);
                }
            }
        } else if ("save".equals(key)) {
            for (String field : MUSTINPUTFIELDS) {
                if (StringUtils.isBlank(this.getModel().getValue(field)) || null == this.getModel().getValue(field)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("有必填字段未录入，请补充完整!", "FormulaTempEditPlugin_5", "taxc-tpo", new Object[0]));
                    return;
                }
            }
            String formulatype = (String) this.getView().getModel().getValue("formulatype");
            // The formula type is non-null here because it passed the required check above.
            if(formulatype.equals("3")){
                String celltype = (String) this.getView().getModel().getValue("celltype");
                // For cell types 2 to 6, the formula name must be JSON with val and text, either
                // as one object or as an array of objects. Example: [{"val":"1","text":"A"}]
                // passes, {"val":"1"} fails, and plain text such as abc fails to parse and is
                // caught as invalid. An array element that is not an object also ends in the
                // catch.
                if(   "2".equals(celltype)
                        || "3".equals(celltype)
                        || "4".equals(celltype) || "5".equals(celltype) || "6".equals(celltype)){
                    String formulaname = (String) this.getView().getModel().getValue(FORMULANAME);
                    boolean formatValid = true;
                    try{
                        Object jsonObject  = JSONObject.parse(formulaname);
                        if(jsonObject instanceof  JSONArray){
                            JSONArray jSONArray = (JSONArray)jsonObject;
                            for(int i=0;i<jSONArray.size();i++){
                                JSONObject jon = (JSONObject)jSONArray.get(i);
                                if(!jon.containsKey("val") || !jon.containsKey("text")){
                                    formatValid = false;
                                }
                            }
                        }else if(jsonObject  instanceof JSONObject){
                            JSONObject jon = (JSONObject)jsonObject;
                            if(!jon.containsKey("val") || !jon.containsKey("text")){
                                formatValid = false;
                            }
                        }
                    }catch (Exception e){
                        formatValid =false;
                    }
                    // The notice is shown for 2000 ms, and saveFormula still runs afterwards.
                    if(!formatValid){
                        this.getView().showTipNotification(ResManager.loadKDString("公式名称格式配置错误","FormulaTempEditPlugin_0","taxc-tpo",new Object[0]),2000);
                    }
                }
            }
            saveFormula();
        }
        //查看公式结果预览，并没有保存公式
        else if("formulaview".equals(key)){
            // Preview is allowed only for types 1 and 4; it opens bdtaxr_formulaview in a new main
            // tab with the current formula text.
            Object formulatype= this.getModel().getValue("formulatype");
            if(!"1".equals(formulatype) && !"4".equals(formulatype)){
                this.getView().showTipNotification(ResManager.loadKDString("只支持计算公式和字符串公式预览","FormulaTempEditPlugin_8","taxc-tpo",new Object[0]),3000);
                return;
            }
            String formula =(String) this.getModel().getValue("formula");
            HashMap<String,Object> customParams = new HashMap<>();
            customParams.put("formula",formula);
            PageShowCommon.showForm(ShowType.MainNewTabPage, "bdtaxr_formulaview", this.getView(), customParams, this);
        }
    }

    private void saveFormula() {
        // Writes the record to this form's own entity. With no match a new object is created, with
        // one match it is updated, and with several matches an error naming the template number
        // and key is shown and nothing is saved.
        String formulaEntity = this.getModel().getDataEntityType().getExtendName();
        DynamicObject[] formulaObjs = getFormulaFromDb(formulaEntity);
        DynamicObject formula = null;
        if (formulaObjs == null || formulaObjs.length == 0) {
            formula = BusinessDataServiceHelper.newDynamicObject(formulaEntity);
        } else {
            if(formulaObjs.length != 1){
                String templatenum = String.valueOf(this.getModel().getValue("templatenum"));
                String formulakey = String.valueOf(this.getModel().getValue("formulakey"));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，编号为“%1$s”的模板存在多个标识为“%2$s”的同类型公式！","FormulaTempEditPlugin_7", "taxc-tpo",new Object[0]),templatenum,formulakey));
                return;
            }
            formula = formulaObjs[0];
        }
        // All fields listed in FORMULAFIELDS overwrite the record, and updatetime is set to the
        // current time.
        for (String field : FORMULAFIELDS) {
            formula.set(field, this.getModel().getValue(field));
        }
        formula.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{formula});
        // The data-changed flag is cleared before closing, so the close does not treat the form as
        // holding unsaved changes.
        this.getModel().setDataChanged(false);
        // The success notice goes to the parent view, because this view closes on the next line.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功","FormulaTempEditPlugin_6", "taxc-tpo",new Object[0]),3000);
        this.getView().close();
        // When the parent is a list, it is refreshed and the action is sent to that view so the
        // new or updated row appears.
        if(this.getView().getParentView() instanceof ListView){
            ((ListView)this.getView().getParentView()).refresh();
            getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Looks up the stored formula by template id, formula type, tax type and formula key together.
     * Template id, formula type and formula key come from the model as String.valueOf, so an unset
     * value matches the text "null", not a missing value. An unset tax type is compared as "null" too.
     */
    private DynamicObject[] getFormulaFromDb(String formulaEntity) {
        QFilter templateIdFilter = new QFilter(TEMPLATE_ID, "=", String.valueOf(this.getModel().getValue(TEMPLATE_ID)));

        QFilter formulaTypeFilter = new QFilter("formulatype", "=", String.valueOf(this.getModel().getValue("formulatype")));

        DynamicObject taxType = (DynamicObject) this.getModel().getValue(TAX_TYPE);
        // Unlike the other three filters, the tax type is compared by its id value itself, not by
        // the id's string form.
        QFilter taxTypeFilter = new QFilter(TAX_TYPE, "=", null == taxType ? "null" : taxType.get("id"));

        QFilter formulaKeyFilter = new QFilter("formulakey", "=", String.valueOf(this.getModel().getValue("formulakey")));
        // Loads every field that propertyChanged and saveFormula read or write on the stored
        // record.
        return BusinessDataServiceHelper.load(formulaEntity, "id,taxtype,templatenum,templateid,formulakey,table,row,column,formula,title,content,celltype,name,formulaname,formulatype,updatetime,describe", new QFilter[]{templateIdFilter
                , formulaTypeFilter, taxTypeFilter, formulaKeyFilter});
    }

    /**
     * Splits formula types into three groups: type 3; types 1 and 4; and every other value,
     * including null. Example: a null type fails both equality checks and lands in the middle
     * branch, showing title, content, name and formula. Type 3 also adds its field tips.
     */
    private void setVisible(String formulatype) {
        if (StringUtils.equals(formulatype, "3")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"celltype", CONTENT, FORMULANAME});
            this.getView().setVisible(Boolean.FALSE, new String[]{FORMULA, "title"});
            setTips();
        } else if (!StringUtils.equals(formulatype, "1") && !StringUtils.equals(formulatype, "4")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"celltype"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"title", CONTENT, "formulaname", FORMULA});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"formulaname", FORMULA});
            this.getView().setVisible(Boolean.FALSE, new String[]{CONTENT, "celltype", "title"});
        }
    }

}
