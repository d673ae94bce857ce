/*
 * Edits one formula record of a multi-dimension report model, which is a fetch, check or style
 * formula. afterCreateNewData fills the form in one of two ways: from a stored record when the
 * caller passes operateType edit, or with a fresh code-rule number for a new record. Operator
 * buttons, picker dialogs, a template picker and spreadsheet cell selection all insert tokens into
 * the formula text at the cursor. While the name field has focus, they also insert a readable copy
 * into name. The page-cache entry focusfield picks which text field receives input, and
 * closedCallBack routes each dialog result by its action id. The toolbar save checks the required
 * fields for the formula type, fills a new or loaded record and saves it; close hands the formula
 * type and id back to the parent page.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 多维度报表 制定规则 公式编辑界面
 */
public class MultiDiFormulaBzPlugin extends AbstractFormPlugin implements InputFocusListener, SpreadCallBack {
    /**
     * 公式类型 fetch：取数公式 check：校验公式 style：样式公式
     */
    private final static String FORMULATYPE = "formulatype";
    /**
     * Value of the operateType custom parameter that selects edit mode; any other value, including
     * null, is handled as creating a new formula.
     */
    private final static String EDIT = "edit";
    private final static String OPERATE_TYPE = "operateType";
    private final static String REPORTITEM = "reportitem";
    /**
     * Page-cache key holding the key of the text field that receives inserted text: "name" after
     * creation, later "name" or "prompt" as set by inputFocus.
     */
    private final static String FOCUS_KEY = "focusfield";
    /**
     * Token templates in which the literal "values" is replaced, e.g. a fetch rule set with id 591
     * becomes {R[591]} in the formula and {R[name]} in the name field.
     */
    private final static String R_FORMULA_FORMAT = "{R[values]}";
    private final static String C_FORMULA_FORMAT = "{C[values]}";
    private final static String P_FORMULA_FORMAT = "{P[values]}";
    private final static String Q_FORMULA_FORMAT = "{Q[values]}";
    /**
     * Form id of the constant-entry dialog, whose string result comes back under the action id
     * selectConstant.
     */
    private static final String BDTAXR_FORMULA_CONSTANT = "bdtaxr_formula_constant";
    /**
     * Key of the spreadsheet control that shows a report template for picking cells.
     */
    private static final String SPREAD_NAME = "spreadap";

    /**
     * Maps a button key to the text inserted for it. initialize attaches a click listener to a
     * control for every key, so each key must exist on the form as a button, and click treats any
     * key found here as an operator. qushu, param and bbxqs are caught earlier in click, clr
     * clears, and constant opens the constant dialog.
     */
    private static final Map<String, String> operationCharacter = new HashMap<String, String>() {{
        put("plus", "+");
        put("subtract", "-");
        put("multiple", "*");
        put("divide", "/");
        put("equal", "==");
        put("less", "<");
        put("lessequal", "<=");
        put("leftparentheses", "(");
        put("greater", ">");
        put("greaterequal", ">=");
        put("squarebrackets","<>");
        put("rightparentheses", ")");
        put("and", "&&");
        put("or", "||");
        put("clr", "CLR");
        put("constant", "constant");
        put("if","if(");
        put("comma",",");
        put("qushu","qushu");
        put("param","param");
        put("bbxqs","bbxqs");
        put("sum","sum");
        put("seqno","seq()");
    }};

    /**
     * Model field keys of the style formula's cell type and the check formula's check type, saved
     * only for those formula types.
     */
    private final static String CELLTYPE="celltype";
    private final static String CHECKTYPE="checktype";

    /**
     * Field key to the localized label named in the save-failure message. Checked fields missing
     * here (number, datatype, celltype) fall back to DEFAUL_VALUE.
     */
    private static Map<String, String> CHECKMAP = new HashMap<String, String>(4) {
        {
            put("formula", ResManager.loadKDString("公式","MultiDiFormulaBzPlugin_3", "taxc-tpo", new Object[0]));
            put("name", ResManager.loadKDString("公式名称", "MultiDiFormulaBzPlugin_4", "taxc-tpo", new Object[0]));
            put("prompt", ResManager.loadKDString("提示语", "MultiDiFormulaBzPlugin_5","taxc-tpo", new Object[0]));
            put("title", ResManager.loadKDString("标题", "MultiDiFormulaBzPlugin_6","taxc-tpo", new Object[0]));
        }
    };
    /**
     * Fields whose values saveCheck reads into its map, each cast to String.
     */
    private static ArrayList<String> CHECK_FIELDS = Lists.newArrayList("number","formula", "name", "prompt", "title",
            "datatype","celltype","checktype");

    /**
     * Localized "required item" text used when CHECKMAP has no label for a failing field.
     */
    private static String getDefaultValue() {
        return ResManager.loadKDString("必填项", "MultiDiFormulaBzPlugin_2","taxc-tpo", new Object[0]);
    }
    private static final String DEFAUL_VALUE = getDefaultValue();

    @Override
    public void initialize() {
        // Registers this plugin as click listener on every operator button, so click receives all
        // of them.
        Iterator<Map.Entry<String, String>> i = operationCharacter.entrySet().iterator();
        //遍历运算符按钮
        while (i.hasNext()){
            Map.Entry entry = i.next();
            String key = entry.getKey().toString().toLowerCase();
            // The key is lower-cased before lookup; all map keys are already lower case, so lookup
            // is unchanged.
            Button btn = (Button)this.getControl(key);
            btn.addClickListener(this);
        }
        //设置光标
        TextEdit name = getControl("name");
        name.addInputFocusListener(this);
        //设置光标
        TextEdit prompt = getControl("prompt");
        prompt.addInputFocusListener(this);

        // Builds the spreadsheet model for the spreadap control over tpo_template and registers it
        // as the view's ISpreadAction service; getSpreadDataModel fetches it back in later events.
        // The page cache gives it storage that survives between requests.
        MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this,SPREAD_NAME,"tpo_template");
        spreadDataModel.setPageCache(this.getPageCache());
        getView().addService(ISpreadAction.class, spreadDataModel);

    }

    private MulDiSpreadDataModel getSpreadDataModel() {
        return (MulDiSpreadDataModel) getView().getService(ISpreadAction.class);
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar clicks to itemClick, where save and close are handled.
        this.addItemClickListeners("toolbarap");


    }

    /**
     * 初始化,设置界面基础数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //设置默认值
        getPageCache().put(FOCUS_KEY, "name");
        //初始化表格
        getSpreadDataModel().init();
        // Caller parameters read here: formulatype, operateType, pk, fittype, cellid and model.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String formulatype = (String) customParams.get(FORMULATYPE);
        String operateType = (String) customParams.get(OPERATE_TYPE);
        //根据公式类型找到对应的单据的编码:
        String formulaBillId = MultiDiConstant.FORMULA_BILL_TYPE_MAP.get(formulatype);
        //默认隐藏报表项
        this.getView().setVisible(false, REPORTITEM);
        //修改时，公式类型和所属模型不允许编辑
        this.getView().setEnable(!EDIT.equals(operateType), FORMULATYPE, "model");  //公式类型，所属模型不能修改
        //根据操作类型，选择新增还是修改
        if (EDIT.equals(operateType)) { //修改
            // Edit path: loads the record by pk from the bill type mapped from formulatype. If
            // nothing is found, only id is set and the fields stay blank.
            Object id = customParams.get("pk");
            // Setting id first makes itemClick treat the next save as an update of this record.
            getModel().setValue("id", id);
            DynamicObject formula = BusinessDataServiceHelper.loadSingle(id, formulaBillId);
            if(formula!=null){
                //取数
                getModel().setValue(FORMULATYPE,formulatype);
                getModel().setValue("model", formula.getString("model.id")); //所属模型
                getModel().setValue("number",formula.getString("number"));//编码
                getModel().setValue("formula", formula.getString("formula"));  //公式
                getModel().setValue("name", formula.getString("name")); //公式名称
                getModel().setValue("description", formula.getString("description"));  //公式描述
                DynamicObjectCollection entryentity = formula.getDynamicObjectCollection("entryentity");
                if(EmptyCheckUtils.isNotEmpty(entryentity)){
                    // Only the report item of the first entry row is shown.
                    getModel().setValue(REPORTITEM, entryentity.get(0).get(REPORTITEM));  //报表项
                }
                getModel().setValue("description", formula.getString("description"));  //公式描述
                // Loads the fields specific to each type; a check formula's prompt is stored in
                // the record's content field.
                switch (formulatype){
                    case "fetch": //取数公式
                        getModel().setValue("datatype", formula.getString("datatype")); //数据类型
                        break;
                    case "check": //校验公式

                        getModel().setValue("title", formula.getString("title")); //标题
                        getModel().setValue("prompt", formula.getString("content")); //提示语
                        getModel().setValue(CHECKTYPE,formula.get(CHECKTYPE)); //获取校验类型
                        break;
                    case "style": //样式公式
                        getModel().setValue(CELLTYPE, formula.getString(CELLTYPE)); //样式类型
                            break;
                    default: //如果没有以上类型，啥也不干
                        break;
                }
            }
        } else {
            // New path: fittype is the scope (TYXGZ general or BBXGZ report rule), and cellid,
            // when present, preselects a report item.
            String fittype = (String) customParams.get("fittype"); //适用范围 TYXGZ:通用规则， BBXGZ：报表规则
            String cellid=(String)customParams.get("cellid");
            getModel().setValue(FORMULATYPE,formulatype);  //公式类型
            // A given cellid fixes the report item and locks the model, since the item belongs to
            // that model.
            if(StringUtil.isNotEmpty(cellid)){
                getModel().setValue(REPORTITEM, Long.valueOf(cellid));  //报表项
                this.getView().setEnable(false, "model");  //所属模型不能修改
            }

            //赋值上级模型
            Long modelId = this.getModelId();
            // getModelId returns 0 when the caller passed no model, and the model field is then
            // left empty.
            if (modelId > 0L) {
                getModel().setValue("model", modelId);
            }
            //获取编码
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formulaBillId);
            // fittype is set on a throwaway object only so the code rule can take it into account
            // when issuing the number; this object is never saved.
            dynamicObject.set("fittype", fittype);
            String number = CodeRuleServiceHelper.readNumber(formulaBillId, dynamicObject, null);
            getModel().setValue("number",number); //赋值编码
        }
        // The report item field becomes visible only when a report item value ended up set.
        this.setFieldVisible((String) getModel().getValue(FORMULATYPE), (String) getModel().getValue(CELLTYPE),getModel().getValue(REPORTITEM));
    }

    /**
     * Only the cell argument is used: the report item field shows when it is non-null; formulaType
     * and cellType have no effect.
     */
    private void setFieldVisible(String formulaType,String cellType,Object cell){
        this.getView().setVisible(cell!=null, REPORTITEM);
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
        // Order matters: the picker keys are handled before the operator lookup, because they are
        // also keys of operationCharacter.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("qushu".equals(key)) {
            showQushuForm(this.getView().getFormShowParameter().getCustomParams());
        } else if ("param".equals(key)) {
            showRuleListForm(this.getView().getFormShowParameter().getCustomParams());
        } else if("bbxqs".equals(key)){
            // Lets the user pick a report template whose cells can then be clicked to insert
            // report item tokens.
            bbxqsClick("cellCallback");
        }else if (null != operationCharacter.get(key)) {
            operation(key);
        }
    }

    /**
     * Opens the tpo_template list as a modal child of this page; closing it fires closedCallBack
     * with the given action id.
     */
    private void bbxqsClick(String callbackName) {
        //创建一个主单据列表界面
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_template", false, 0);
        listShowParameter.setStatus(OperationStatus.EDIT);
        listShowParameter.setBillFormId("tpo_template");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setParentPageId(this.getView().getPageId());
        CloseCallBack closeCallBack = new CloseCallBack(this, callbackName);
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);

    }

    /**
     * Inserts values into the field at index and moves the cursor to just after it. When the
     * current text is null or blank, index is forced to 0, so a stale cursor such as 5 on empty
     * text inserts at 0 and leaves the cursor at values.length().
     */
    private void setValueName(String values, int index,String key) {
        String currentFormula = (String) this.getModel().getValue(key);
        StringBuilder sb = new StringBuilder();
        sb.append(currentFormula == null ? "" : currentFormula);
        if(StringUtils.isBlank(currentFormula)){
            index=0;
        }
        sb.insert(index, values);
        getModel().setValue(key, sb.toString());
        FormulaEditHelper.setCursorIndex(getView(),key,index+values.length());
    }

    /**
     * Same insert without the blank-text reset, so index must lie between 0 and the current
     * length, otherwise StringBuilder.insert throws StringIndexOutOfBoundsException.
     */
    private void setValue(String values, int index,String key) {
        String currentFormula = (String) this.getModel().getValue(key);
        StringBuilder sb = new StringBuilder();
        sb.append(currentFormula == null ? "" : currentFormula);
        sb.insert(index, values);
        getModel().setValue(key, sb.toString());
        FormulaEditHelper.setCursorIndex(getView(),key,index+values.length());
    }

    /**
     * @param values 公式/公式名称受影响的值,比如 591
     * @param name   公式名称显示的值,比如 车辆销售汇总
     */
    private void setFormulaValue(String values, String name,String formulaType) {
        // The focused field decides the targets: with name focused, the name field gets the
        // readable token and formula gets the id token; otherwise the focused field (prompt) gets
        // the id token alone.
        String focusKey = getPageCache().get(FOCUS_KEY);
        // 设置公式名称
        String btnName = formulaType;
        // For param with fieldsubname a, fieldname b and bizsubname c, name receives {P[a#c]}
        // while formula receives {P[a#b]}.
        if ("name".equals(focusKey)) {
            String formulaTextName = "name";
            if ("qushu".equals(formulaType)) {
                //公式名称中显示名称
                setValueName(R_FORMULA_FORMAT.replace("values", name),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName),formulaTextName);
            } else if ("param".equals(formulaType)) {
                //公式名称中显示名称
                setValueName(P_FORMULA_FORMAT.replace("values", name),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName),formulaTextName);
            } else if (REPORTITEM.equals(formulaType)) {
                //公式名称中显示名称
                setValueName(Q_FORMULA_FORMAT.replace("values", name),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName),formulaTextName);
            }
            else if ("constant".equals(formulaType)) {
                //公式名称中显示名称
                if(StringUtils.isNotBlank(name)){
                    setValueName(C_FORMULA_FORMAT.replace("values", name),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaTextName),formulaTextName);
                }
            }
        }

        // 设置公式
        String formulaKey = "name".equals(focusKey) ? "formula" : focusKey;
        // formulaType picks the template; an unrecognized type inserts nothing.
        if ("qushu".equals(formulaType)) {
            setValue(R_FORMULA_FORMAT.replace("values", values),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey),formulaKey);
        } else if ("param".equals(formulaType)) {
            setValue(P_FORMULA_FORMAT.replace("values", values),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey),formulaKey);
        } else if (REPORTITEM.equals(formulaType)) {
            setValue(Q_FORMULA_FORMAT.replace("values", values),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey),formulaKey);
        }
        else if ("constant".equals(formulaType)) {
            // A blank constant inserts nothing; for constants, values and name are the same
            // string.
            if(StringUtils.isNotBlank(name)){
                setValue(C_FORMULA_FORMAT.replace("values", values),FormulaEditHelper.getCursorIndex(getView(), btnName, formulaKey),formulaKey);
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // A dialog closed without a selection returns null and changes nothing.
        if(event.getReturnData()==null){
            return;
        }
        // Only the first selected rule set is used; its id goes into the formula, and its name,
        // queried here, goes into the name field.
        if ("selectQushu".equals(event.getActionId())) {
            ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
            if (list != null && list.size() > 0) {
                ListSelectedRow row = list.get(0);
                String id = row.getPrimaryKeyValue().toString();
                // The primary key is parsed as a long, so a non-numeric key throws
                // NumberFormatException.
                QFilter idFilter = new QFilter("id", "=", Long.parseLong(id));
                QFilter[] filters = new QFilter[] {idFilter};
                DynamicObject ruleSet = QueryServiceHelper.queryOne("bdtaxr_rule_set",
                "id,name", filters);
                if (null != ruleSet) {
                    String name =ruleSet.get("name").toString();
                    setFormulaValue(id, name,"qushu");
                }
            }
        }
        else if ("callbackRuleList".equals(event.getActionId())) {
            // Data-source entry: the formula gets entity#field, the name gets entity#rule number,
            // from the first selected row.
            ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
            if (list != null && list.size() > 0) {
                ListSelectedRow row = list.get(0);
                String id = row.getPrimaryKeyValue().toString();
                QFilter idFilter = new QFilter("id", "=", Long.parseLong(id));
                QFilter[] filters = new QFilter[] {idFilter};
                DynamicObject dataSourceEntry = QueryServiceHelper.queryOne("bdtaxr_datasource_entry",
                        "fieldsubname,fieldname,bizsubname", filters);
                if (null != dataSourceEntry) {
                    String fieldsubname =dataSourceEntry.get("fieldsubname").toString();//表名分录实体标识
                    String fieldname =dataSourceEntry.get("fieldname").toString();//字段标识符
                    String bizsubname =dataSourceEntry.get("bizsubname").toString();//通过子单据传来的取数规则编号
                    setFormulaValue(fieldsubname+'#'+fieldname, fieldsubname+'#'+bizsubname,"param");
                }
            }
        }else if("selectConstant".equals(event.getActionId())){
            // The constant dialog returns a plain string, used as both the formula value and the
            // name text.
            String constantValue = (String)event.getReturnData();
            setFormulaValue(constantValue,constantValue,"constant");
        } else if("cellCallback".equals(event.getActionId())){
            // Template selection: the first selected template's content_tag JSON is kept raw in
            // the page cache under templatejson. firstflag makes selectedCallBack ignore the next
            // selection event, and report item numbers are swapped for names before the
            // spreadsheet is loaded.
            ListSelectedRowCollection  listSelectedRows  =  (ListSelectedRowCollection) event.getReturnData();
            Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
            if(primaryKeyValues !=null && primaryKeyValues.length>0){
                Object primaryKeyValue = primaryKeyValues[0];
                DynamicObject template = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tpo_template");
                String json = template.getString("content_tag");
                this.getPageCache().put("templatejson", json);
                this.getPageCache().put("firstflag","1");
                json = replaceCellNumberToName(json);
                getSpreadDataModel().setSpreadJson(json);
            }
        }

    }

    /**
     * Replaces each ${number} placeholder with ${name} using the report item map, e.g. ${A01} with
     * A01 mapped to Sales becomes ${Sales}; placeholders with no matching number stay as they are.
     */
    private String replaceCellNumberToName(String json) {
        Map<String, String> colsMap = this.getColsMap();
        Iterator<Map.Entry<String, String>> it = colsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> ent = it.next();
            json = json.replace("${" + ent.getKey() + "}", "${" + ent.getValue() + "}");
        }
        return json;
    }

    /**
     * Report item number-to-name map for the current model, built once per page and then read from
     * the page cache under tpo_report_item_allField.
     */
    private Map<String,String> getColsMap(){
        //先从缓存中拿汇总表列信息
        Map<String, String> colsMap = TreeUtils.getCache(this.getPageCache(),"tpo_report_item_allField", Map.class);
        if(colsMap!=null){
            return colsMap;
        }
        //查询报表项编码与名称对应关系
        DynamicObjectCollection reportItems = QueryServiceHelper.query("tpo_report_item", "number ,name", new QFilter("model", "=", this.getModelId()).toArray());
         // If two report items share a number, the first one queried keeps its name.
         colsMap = reportItems.stream().collect(Collectors.toMap(a -> a.getString("number"), b -> b.getString("name"), (m, n) -> m));
        TreeUtils.putCache(this.getPageCache(),"tpo_report_item_allField", colsMap);
        return colsMap;
    }

    /**
     * 显示规则列表
     */
    private void showQushuForm(Map<String, Object> customParams) {
        //创建一个主单据列表界面
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bdtaxr_rule_set", false, 0);
        //设置单据状态为可编辑
        parameter.setStatus(OperationStatus.EDIT);
        //设置列表过滤条件
        if(EmptyCheckUtils.isNotEmpty(customParams)){
            // The filter is set only when the caller passed any custom parameters, and then it
            // limits the list to rule sets whose enable is "1".
            List<QFilter> qFilterList = new ArrayList<>(customParams.size());

            qFilterList.add(new QFilter("enable", "=","1"));
            parameter.getListFilterParameter().setQFilters(qFilterList);
        }
        //设置弹出页面关闭后的回调事件标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectQushu");
        // The selection returns to closedCallBack as selectQushu.
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

    }
    /**
     * 显示规则列表
     */
    private void showRuleListForm(Map<String, Object> customParams) {
        //创建一个主单据列表界面
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bdtaxr_datasource_entry", false, 0);
        //设置单据状态为可编辑
        parameter.setStatus(OperationStatus.EDIT);
        //设置列表过滤条件
        if(EmptyCheckUtils.isNotEmpty(customParams)){
            // An empty filter list is set, so every data-source entry is listed; the result
            // returns as callbackRuleList.
            List<QFilter> qFilterList = new ArrayList<>(customParams.size());
            parameter.getListFilterParameter().setQFilters(qFilterList);
        }
        //设置弹出页面关闭后的回调事件标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "callbackRuleList");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

    }

    private void operation(String key) {
        // The inserted text comes from operationCharacter; key is always one of its keys, because
        // click checks membership first.
        String character = operationCharacter.get(key);
        String focusKey = getPageCache().get(FOCUS_KEY);
        // Clear empties the focused field and resets its cursor. With name focused, formula is
        // cleared too, so the two fields stay parallel.
        if (character.equalsIgnoreCase("clr")) {
            getModel().setValue(focusKey,"");
            FormulaEditHelper.setCursorIndex(getView(),focusKey,0);
            if("name".equals(focusKey)){
                getModel().setValue("formula","");
                FormulaEditHelper.setCursorIndex(getView(),"formula",0);
            }
        } else if("backspace".equalsIgnoreCase(character)){
            // Backspace removes from the focused field and, with name focused, from formula as
            // well.
            FormulaEditHelper.backSpaceExpression(getView(), key, focusKey);
            if("name".equals(focusKey)){
                FormulaEditHelper.backSpaceExpression(getView(), key, "formula");
            }
        } else if("constant".equalsIgnoreCase(character)) {
            showConstantForm();
        } else {
            // Any other operator goes into the focused field and, with name focused, into formula
            // too, so both hold the same operators in the same places.
            FormulaEditHelper.insertExpression(getView(), key, focusKey, character);
            if("name".equals(focusKey)){
                FormulaEditHelper.insertExpression(getView(), key, "formula", character);
            }
        }
    }

    /**
     * 显示常量
     */
    private void showConstantForm() {

        // Opens the constant dialog modally; its returned string is handled in closedCallBack
        // under selectConstant.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(BDTAXR_FORMULA_CONSTANT);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        //设置弹出页面关闭后的回调事件标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectConstant");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // bar_save validates and saves; bar_close returns data to the parent and closes.
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            //先拿到当前参数和模型，所属模型找到
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String formulatype = (String) customParams.get(FORMULATYPE);
            String fittype = (String) customParams.get("fittype"); //适用范围 TYXGZ:通用规则， BBXGZ：报表规则
            // saveCheck returns the label of the first missing required field, or an empty string
            // when all are present.
            String checkResult = saveCheck(formulatype);
            if (StringUtil.isNotEmpty(checkResult)) {
                String msg = String.format(ResManager.loadKDString("保存失败，请填写%s。","MultiDiFormulaBzPlugin_0", "taxc-tpo", new Object[0]),checkResult);
                this.getView().showTipNotification(msg);
                return ;
            }

            DynamicObject record = null;
            String formulaBillId = null;
            // id is set when an existing record was loaded or after an earlier successful save, so
            // saving twice updates rather than creates a second record.
            Long id = (Long)getModel().getValue("id");
            if(id!=null && id>0){//说明是修改保存
                formulaBillId = MultiDiConstant.FORMULA_BILL_TYPE_MAP.get(formulatype);
                record = BusinessDataServiceHelper.loadSingle(id, formulaBillId);
            }else{
                //根据公式类型找到对应的单据的编码
                formulaBillId = MultiDiConstant.FORMULA_BILL_TYPE_MAP.get(getModel().getValue(FORMULATYPE));
                record = BusinessDataServiceHelper.newDynamicObject(formulaBillId);
                // A report rule entry row is written only for a BBXGZ rule with a report item
                // selected. Any other case is stored as TYXGZ, including BBXGZ without a report
                // item.
                if("BBXGZ".equals(fittype) && getModel().getValue(REPORTITEM)!=null){
                    DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
                    DynamicObject dynamicObject = entryentity.addNew();
                    dynamicObject.set(REPORTITEM, getModel().getValue(REPORTITEM));
                    record.set("fittype", "BBXGZ");
                }else{
                    record.set("fittype", "TYXGZ");
                }
            }
            // Common fields are copied from the form for both new and loaded records, with the
            // modifier and time refreshed on each save.
            record.set("number", getModel().getValue("number"));
            record.set("name", getModel().getValue("name"));
            record.set("formula", getModel().getValue("formula"));
            record.set("description", getModel().getValue("description"));
            record.set("model", getModel().getValue("model"));
            record.set("modifytime", new Date());
            record.set("modifier", RequestContext.get().getCurrUserId());
            // createtime and creator are set when the rule is created, not on edits.
            if (id == null || id <= 0) {
                record.set("createtime", new Date());
                record.set("creator", RequestContext.get().getCurrUserId());
            }
            // Each save sets status to A and enable to 1, including on an existing record.
            record.set("status", "A");
            record.set("enable", "1");

            // The branch follows formulatype from the caller's parameters, not the form's formula
            // type field.
            switch (formulatype){
                case "fetch": //取数公式
                    record.set("datatype", getModel().getValue("datatype"));
                    break;
                case "check": //校验公式
                    record.set("title", getModel().getValue("title"));
                    record.set("content",getModel().getValue("prompt"));
                    record.set(CHECKTYPE, getModel().getValue(CHECKTYPE));
                    break;
                case "style":
                    record.set(CELLTYPE,getModel().getValue(CELLTYPE));
                    break;
                default: //如果没有以上类型，啥也不干
                    break;
            }
            // Saves through the bill's save operation. On success, the first saved primary key is
            // written back to id, which turns the next save into an update.
            OperationResult operationResult = SaveServiceHelper.saveOperate(formulaBillId,new DynamicObject[]{record},OperateOption.create());
            if (operationResult.isSuccess()){
                operationResult.setMessage(ResManager.loadKDString("保存成功！","MultiDiFormulaBzPlugin_1", "taxc-tpo", new Object[0]));
                this.getModel().setValue("id",operationResult.getSuccessPkIds().get(0));
            }
            this.getView().showOperationResult(operationResult);
        } else if ("bar_close".equals(key)) {
            // Returns the formula type and the current id (null if never saved) so the parent page
            // can refresh or select the record.
            String formulatype = (String) getView().getFormShowParameter().getCustomParam("formulatype");
            Map<String,Object> customParams = new HashMap<>();
            customParams.put(FORMULATYPE,formulatype);
            customParams.put("id",getModel().getValue("id"));

            getView().setReturnData(customParams);
            getView().returnDataToParent(customParams);

            getView().close();
        }
    }

    private Long getModelId() {
        // Reads the model id passed by the caller: an empty value gives 0, and a non-numeric value
        // throws NumberFormatException.
        String model = (String) getView().getFormShowParameter().getCustomParam("model");
        return StringUtil.isNotEmpty(model) ? Long.parseLong(model) : 0L;
    }

    private String saveCheck(String formulatype) {
        // Copies the checked fields into a map and returns the label of the first empty one.
        // number is always checked first, then the list for the formula type in its fixed order.
        HashMap<String, String> valueMap = new HashMap<>(8);
        for (String field : CHECK_FIELDS) {
            valueMap.put(field, (String) getModel().getValue(field));
        }
        // CHECKMAP has no number label, so a missing number reports the generic required-item
        // text.
        if(StringUtil.isEmpty(valueMap.get("number"))){
            return CHECKMAP.getOrDefault("number", DEFAUL_VALUE);

        }
        switch (formulatype){
            case "fetch": //取数公式
                // A fetch formula with datatype set but no name reports the name label before
                // checking formula.
                for (String s : Arrays.asList("datatype", "name", "formula")) {
                    if(StringUtil.isEmpty(valueMap.get(s))){
                        return CHECKMAP.getOrDefault(s, DEFAUL_VALUE);
                    }
                }
                break;
            case "check": //校验公式
                for (String s : Arrays.asList("prompt","title","formula","name")) {
                    if(StringUtil.isEmpty(valueMap.get(s))){
                        return CHECKMAP.getOrDefault(s, DEFAUL_VALUE);
                    }
                }
                break;
            case "style": //样式公式
                //对于需要显示公式的不进行校验
                List<String> needFormulas = Arrays.asList("1", "6");
                List<String> checkedFields = Arrays.asList(CELLTYPE, "formula","name");

                for (String s : checkedFields) {
                    if(StringUtil.isEmpty(valueMap.get(s)) && !needFormulas.contains(valueMap.get(CELLTYPE))){
                        return CHECKMAP.getOrDefault(s, DEFAUL_VALUE);
                    }
                }
                break;
            default: //如果没有以上类型，啥也不干
                break;
        }
        // An unknown formula type passes once number is present.
        return "";
    }

    @Override
    public void inputFocus(FireFocusEvent fireFocusEvent) {
        // Only focus on name or prompt moves the insert target; focus on any other field leaves
        // the cached target as it was.
        Control control = (Control)fireFocusEvent.getSource();
        String key = control.getKey();
        if ("name".equals(key)) {// 公式名称
            getPageCache().put(FOCUS_KEY, key);
        } else if ("prompt".equals(key)) {// 校验描述
            getPageCache().put(FOCUS_KEY, key);
        }
    }

    @Override
    public void doubleClickLockedCell(Integer row, Integer column) {

    }

    @Override
    public void showFormulaPanel(Integer row, Integer column) {

    }

    @Override
    public void selectedCallBack(Map<String, Object> params) {
        // firstflag is set when a template is loaded, so the first selection event after loading
        // is consumed and removed without inserting anything.
        Map<String, String> cacheAll = this.getPageCache().getAll();
        if(cacheAll.containsKey("firstflag")){ //说明是第一次不进行选用值
            this.getPageCache().remove("firstflag");
            return ;
        }
        //选中单元格后，将报表项填入公式
        if(params==null || params.get("selectCellKey")==null) return ;
        // focusKey decides only whether the name field also receives the readable token.
        String focusKey = getPageCache().get(FOCUS_KEY);
        String selectCellKey =  (String)params.get("selectCellKey");
        String selectCellName =  this.getColsMap().get(selectCellKey);
        // The formula always gets {Q[cellKey]} at its own cursor, even when prompt has focus. The
        // name field gets {Q[itemName]} only when name has focus and the key has a report item
        // name for this model.
        if(StringUtil.isNotEmpty(selectCellKey)){
            String formulaKey = "formula";
            setValue(Q_FORMULA_FORMAT.replace("values", selectCellKey),FormulaEditHelper.getCursorIndex(getView(), "bbxqs", formulaKey),formulaKey);
        }
        if ("name".equals(focusKey) && StringUtil.isNotEmpty(selectCellName)) {

            String formulaTextName = "name";

            //公式名称中显示名称
            setValueName( Q_FORMULA_FORMAT.replace("values", selectCellName),FormulaEditHelper.getCursorIndex(getView(), "bbxqs", formulaTextName),formulaTextName);

        }
    }

}
