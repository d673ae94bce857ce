/*
 * Edits a multidimensional template whose layout is spreadsheet JSON, in which each cell refers to
 * a report item through a "${code}" placeholder. Loading and copying replace each code with
 * "name|code" display text, and saving reverses that. Toolbar clicks go through
 * invokeOperationByKey, which opens dialogs or asks the spread model for its JSON through
 * spreadOption; the public actionSave, actionView and actionCacheJson take that JSON under the
 * matching markers. actionSave runs doSave in its own transaction, which creates missing report
 * items, syncs the entry rows, saves, and prunes or copies formula and dynamic-row records. The
 * page cache carries state between events: "spreadJson", "tpo_report_item_allField",
 * "tpo_report_item_tempCell", "formulaType" and "templateId".
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.domain.TemplateCacheParams;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.formula.MultiDynamicRowService;
import kd.taxc.tpo.business.multidideclare.BatchMemberSettingService;
import kd.taxc.tpo.business.multidideclare.MultiDiTemplateHelper;

public class MultiDiTemplateEditPlugin  extends AbstractFormPlugin {

	private final static String FORMULA_CACHE_CAL = "formulaCacheCal";
	private final static String FORMULA_CACHE_VAL = "formulaCacheVal";
	private final static String FORMULA_CACHE_CELL = "formulaCacheCell";
	private final static String CALLBACK_SELECT_FORMULA = "selectFormula"; // 公式配置回调值
	private final static String CALLBACK_DYN_ROW = "dynamicRow"; // 动态行回调值

	private static final String TEMPLATE = "template";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Separator in the display text "name|code". doSave rebuilds this exact string to find and
	 * restore codes, so a change here must keep both directions in step.
	 */
	private final static String LINKING_CHAR = "|";
	public static final String PROPERTYSET = "propertyset";

	private static Log LOGGER = LogFactory.getLog(MultiDiTemplateEditPlugin.class);

	private static final String DYNROWSET_ENTITY_NAME = "bdtaxr_template_dynrow";
	private static final String SPREAD_NAME = "spreadap";
	private static final String TEMPLATE_ENTITY_NAME = "tpo_template";
	private static final String BUTTON_SETTING = "btn_setting";
	private static final String BUTTON_SAVE = "bar_save";
	private static final String BUTTON_VIEW = "btn_view";
	private static final String ACTIONID_SETTIING = "ACTIONID_SETTIING";
	private static final String BUTTON_SETFORMULA = "btn_setformula";
	private static final String BUTTON_FORMULA = "btn_formula";
	private static final String BUTTON_DELETE_FORMULA = "btn_delete_formula";
	private static final String DELETE_CALCULATE_FORMULA = "del_calculate_formula";
	private static final String DELETE_VALIDATE_FORMULA = "del_validate_formula";
	private static final String DELETE_STYLE_FORMULA = "del_style_formula";
	private static final String BUTTON_DYNROW = "btn_dynrow";
	private static final String BUTTON_DYNROWDEL = "btn_dynrowdel";
	private static final String BTN_TYPE = "btn_type";
	private static final String ORIGINAL_ID = "originalId";
	private static final String TEMPLATE_ID = "template_id";
	private static final String ROW = "row";
	private static final String COLUMN = "column";
	private static final String TPO_TEMPLATE_TYPE = "tpo_template_type";
	private static final String ACTION_VIEW = "actionView";
	private static final String TCTB_TEMPLATE_FORMULA = "tpo_template_formula";
	private static final String SELECT_CELL_KEY = "selectCellKey";
	private static final String ACTION_SAVE = "actionSave";
	/**
	 * Fields loaded from the source template's dynamic-row records and copied into new ones on
	 * copy-save; copyDynrowFormula skips "id" so each copy gets its own key.
	 */
	private static final String DYN_ROW_ALL_KEYS = "id,dynrow_no,rule_name,start_row,enable,rule_id,modifier,creator,template_id,modifytime,createtime,seq_no,group_no,type,pluginpath,disablefrontop,modeltype";
	/**
	 * Lazy group that captures the text between "${" and the next "}"; for "${R01#C02}" it yields
	 * "R01#C02".
	 */
	private final static String bbx_Exp = "\\$\\{(.*?)\\}";

	/**
	 * The spread model is registered as the view's ISpreadAction service so getSpreadDataModel can
	 * fetch it in later events, and it gets this page's cache so it reads and writes the same
	 * entries as the plugin.
	 */
	@Override
	public void initialize() {

		MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this, SPREAD_NAME, TEMPLATE_ENTITY_NAME);
		spreadDataModel.setPageCache(this.getPageCache());
		this.getView().addService(ISpreadAction.class, spreadDataModel);
	}

	private MulDiSpreadDataModel getSpreadDataModel() {
		// The cast holds because initialize registered a MulDiSpreadDataModel under this service
		// type.
		return (MulDiSpreadDataModel) this.getView().getService(ISpreadAction.class);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new template starts with the default model, which getColsMap and buildReportCell read
		// to scope report-item queries.
		this.getModel().setValue("model", MultiDiConstant.DEFAULT_MODEL);
		this.getSpreadDataModel().init();
	}

	@Override
	public void afterBindData(EventObject e) {
		// Spread parameters are sent before any content is set, with "useNewInsert" switched off.
		Map<String, Object> params = new HashMap<>(4);
		Map<String, Object> data = new HashMap<>(4);
		data.put("useNewInsert", "false");
		params.put("data", data);
		this.getSpreadDataModel().setSpreadParams(params);
		// content_tag holds raw codes; the loop below turns each known code into display text,
		// e.g. "${R01#C02}" with name "Sales#Tax" becomes "${Sales#Tax|R01#C02}". Codes missing
		// from colsMap are left unchanged.
		String json = (String) this.getModel().getValue("content_tag");
		if (!StringUtils.isEmpty(json)) {
			Map<String, String> colsMap = this.getColsMap();
			Iterator<Map.Entry<String, String>> it = colsMap.entrySet().iterator();
			Map.Entry<String, String> ent;
			// 将报表项编码替换为“名称|编码”的展示文本
			while (it.hasNext()) {
				ent = it.next();
				json = json.replace("${" + ent.getKey() + "}", "${" + getShowText(ent.getValue(), ent.getKey()) + "}");
			}
			this.getSpreadDataModel().setSpreadJson(json);
		}
		// Only a saved template has entry rows, so only then is the temporary code-to-name cache
		// rebuilt from them.
		if (this.getModel().getValue("id") != null) {
			this.setTempColsMap();
		}
	}

	private String getShowText(String name, String key) {
		return name + LINKING_CHAR + key;
	}

	/**
	 * 复制新增时表体不需要复制模板表体,重新生成模板所有的文件信息
	 */
	@Override
	public void afterCopyData(EventObject e) {
		// In copy mode the show parameter's pk id is the source template, which is loaded again to
		// take its content and header fields.
		BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
		DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(), TEMPLATE_ENTITY_NAME);
		String json = copyFrom.getString("content_tag");// 5.模板内容json
		this.getModel().setValue("content_tag", json); // 5.模板内容json
		// Clearing id makes doSave create a new record; getCopyTemplateNumAndId later finds the
		// source through the ADDNEW status and pk id to copy formulas and dynamic rows.
		this.getModel().setValue("id", null);
		this.getModel().setValue("number", copyFrom.get("number")); // 1.模板编码
		this.getModel().setValue("name", copyFrom.get("name")); // 2.模板名称
		this.getModel().setValue("type", copyFrom.get("type")); // 3.模板类型
		this.getModel().setValue("description", copyFrom.get("description")); // 7.模板描述
		this.getModel().setValue("model", copyFrom.get("model"));//6.体系
		// The copied content still holds raw codes, so it gets the same code-to-display
		// substitution as afterBindData before it reaches the spread.
		Map<String, String> colsMap = this.getColsMap();
		Set<Map.Entry<String, String>> entry = colsMap.entrySet();
		Iterator<Map.Entry<String, String>> it = entry.iterator();
		Map.Entry<String, String> ent;
		while (it.hasNext()) {
			ent = it.next();
			json = json.replace("${" + ent.getKey() + "}", "${" + getShowText(ent.getValue(), ent.getKey()) + "}");
		}
		this.getSpreadDataModel().setSpreadJson(json);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		this.invokeOperationByKey(evt.getItemKey());
	}

	private void invokeOperationByKey(final String key) {
		// id is null for an unsaved template. The delete cases pass String.valueOf(id), and the
		// "btn_setting" dialog and dynamic-row checks read their own state.
		Object id = this.getModel().getValue("id");
		FormShowParameter showParameter = new FormShowParameter();
		if (StringUtils.isNotBlank(key)) {
			switch (key) {
				case BUTTON_SAVE:
					this.save();
					break;
				case BUTTON_SETTING:
					// The JSON request is issued before the row/column dialog opens, so
					// actionCacheJson can store "spreadJson" for getFillCells to read when the
					// dialog closes.
					if (this.checkCellFormulaIsSelected()) {
						this.spreadOption("actionCacheJson");
						this.settingClick();
					}
					break;
				case "globalsetting"://整张表
				case "designatedsetting"://选择区域
					// For "globalsetting" the row and column lists stay null, and hasIdentifyCell
					// gets nulls for the whole sheet; "designatedsetting" fills them from the
					// current selection.
					List<Integer> selRows = null;
					List<Integer> selCols = null;
					if (key.equals("designatedsetting")) {
						if (!checkCellFormulaIsSelected()) {
							return;
						}
						selRows = this.getSpreadDataModel().getSelRows();
						selCols = this.getSpreadDataModel().getSelCols();
						showParameter.setCustomParam("selectRows", selRows);
						showParameter.setCustomParam("selectCols", selCols);
						showParameter.setCustomParam("currentSheetName", this.getSpreadDataModel().getCurrentSheetName());
						showParameter.setCustomParam("currentSheetIndex", this.getSpreadDataModel().getCurrentSheetIndex());
					}
					// The check reads the stored content_tag, not the live spread, so unsaved
					// edits are not seen and a template never saved is refused.
					String json = (String) this.getModel().getValue("content_tag");
					if (StringUtil.isBlank(json)) {
						this.getView().showErrorNotification(ResManager.loadKDString("请先保存模板",  "MultiDiTemplateEditPlugin_16", "taxc-tpo", new Object[0]));
						return;
					}
					boolean hasIdentifyCell = BatchMemberSettingService.hasIdentifyCell(json, selRows, selCols, this.getSpreadDataModel().getCurrentSheetName());
					if (!hasIdentifyCell) {
						this.getView().showErrorNotification(ResManager.loadKDString("无待标识区域以生成行列维",  "MultiDiTemplateEditPlugin_18", "taxc-tpo", new Object[0]));
						return;
					}
					showParameter.setFormId("tpo_batch_member_setting");
					showParameter.setCustomParam("settingKey", key);
					showParameter.setCustomParam("templateId", id);
					showParameter.setCustomParam("preadJson", json);
					showParameter.setCustomParam("model", this.getModel().getValue("model"));
					showParameter.setParentPageId(this.getView().getPageId());
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					// This callback id makes closedCallBack reload content_tag from the database
					// after the batch form has written it.
					showParameter.setCloseCallBack(new CloseCallBack(this, "tpo_batch_member_setting"));
					this.getView().showForm(showParameter);
					break;
				case BUTTON_VIEW:
					this.spreadOption(ACTION_VIEW);
					break;
				case BUTTON_FORMULA:
					showParameter.setFormId(TCTB_TEMPLATE_FORMULA);
					showParameter.setParentPageId(this.getView().getPageId());
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					this.getView().showForm(showParameter);
					break;
				case BUTTON_SETFORMULA:
					// Needs a selected cell that has a key; the whole selection map is passed on,
					// and showFormulaList reads its "selectCellKey".
					if(this.checkCellKeyDimensionInfo()){
						Map<String, String> paramMap = (Map<String, String>) SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
						Map<String, Object> param = new HashMap<>();
						param.putAll(paramMap);
						showFormulaList(param, "tpo_formula_config");
					}
					break;
				case BTN_TYPE:
					// BTN_TYPE opens the template-type list instead of a plain form; its close
					// callback refreshes this view so type changes show.
					showParameter = new ListShowParameter();
					((ListShowParameter)showParameter).setBillFormId(TPO_TEMPLATE_TYPE);
					showParameter.setFormId("bos_list");
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					CloseCallBack closeCallBack = new CloseCallBack(this, TPO_TEMPLATE_TYPE);
					showParameter.setCloseCallBack(closeCallBack);
					this.getView().showForm(showParameter);
					break;
				case BUTTON_DELETE_FORMULA:
					if(this.checkCellKeyDimensionInfo()){
						// A null type deletes formulas of every type; the cases below pass
						// "fetch", "check" or "style" to delete one type.
						deleteFormulaByKeyAndType(null, String.valueOf(id), key);
					}
					break;
				case DELETE_CALCULATE_FORMULA:
					if(this.checkCellKeyDimensionInfo()){
						deleteFormulaByKeyAndType("fetch", String.valueOf(id), key);
					}
					break;
				case DELETE_VALIDATE_FORMULA:
					if(this.checkCellKeyDimensionInfo()){
						deleteFormulaByKeyAndType("check", String.valueOf(id), key);
					}
					break;
				case DELETE_STYLE_FORMULA:
					if(this.checkCellKeyDimensionInfo()){
						deleteFormulaByKeyAndType("style", String.valueOf(id), key);
					}
					break;
				case BUTTON_DYNROW:
					if(this.checkCellFormulaIsSelected()) {
						dynamicRowSetting();
					}
					break;
				case BUTTON_DYNROWDEL:
					if(this.checkCellFormulaIsSelected()) {
						// The confirmation id "btn_dynrowdel" is routed in confirmCallBack to
						// dynamicRowDel only when the user answers Yes.
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_dynrowdel", this);
						Map<Integer, String> btnNameMaps = new HashMap<>();
						btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiDiTemplateListPlugin_7", "taxc-tpo"));
						btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MultiDiTemplateListPlugin_8", "taxc-tpo"));
						MessageBoxOptions options = MessageBoxOptions.OKCancel;
						String msg = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "MultiDiTemplateListPlugin_11", "taxc-tpo");
						this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
					}
					break;
			}
		}
	}

	/**
	 * Called when the formula maintenance form reports an update; it only rebuilds the embedded
	 * formula page for the selected cell.
	 */
	public void selectedCallBack(Map<String, Object> params){
		//公式维护单 - 更新完成，刷新界面的公式信息查询并更新界面
		loadFormulaPage();
	}

	public void loadFormulaPage(){
		// The property panel is made visible first and hidden again on each early return: no
		// selected key, no "selectCellKey" in it, or no report item with that number.
		this.getView().setVisible(true, new String[]{PROPERTYSET});
		String spreadSelectedCellKey = this.getSpreadSelectedCellKey();
		DynamicObject typeObject;
		if(StringUtils.isEmpty(spreadSelectedCellKey)){
			this.getView().setVisible(false, new String[]{PROPERTYSET});
			return;
		}

		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(spreadSelectedCellKey, Map.class);
		String cellkey = (String)paramMap.get("selectCellKey");
		if(StringUtils.isEmpty(cellkey)){
			this.getView().setVisible(false, new String[]{PROPERTYSET});
			return;
		}

		Map<String, Object> param = new HashMap<>();
		param.putAll(paramMap);
		String formId = "tpo_formula_config";
		// Unlike showFormulaList, this opens the formula config inside the "formulaconfig"
		// container and adds "fromTemplate".
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("formulaconfig");
		parameter.setParentPageId(this.getView().getPageId());
		parameter.setStatus(OperationStatus.EDIT);

		typeObject = (DynamicObject) this.getModel().getValue("type");
		cellkey = (String) param.get("selectCellKey");
		// 报表项未生成时不展示公式配置
		if(!QueryServiceHelper.exists("tpo_report_item", new QFilter("number", "=", cellkey).toArray())){
			this.getView().setVisible(false, new String[]{PROPERTYSET});
			return;
		}

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		//模板类型ID
		String templatetype = typeObject.getString("id");
		String templateNumber = (String) this.getModel().getValue("number");
		String templateId = String.valueOf(this.getModel().getValue("id"));
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("templatenum", templateNumber);
		customParams.put("templateid", templateId);
		customParams.put("cellkey", cellkey);
		customParams.put("model", model.getString("id"));
		customParams.put("templatetype", templatetype);
		customParams.put("fromTemplate", true);
		parameter.setCustomParams(customParams);

		// 设置返回监听
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SELECT_FORMULA);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	private String convertLocalName(OrmLocaleValue ormLocaleValue) {
		// Returns an empty string for a missing name, so checkTemplate's isEmpty test also catches
		// a null name.
		if (null != ormLocaleValue) {
			return ormLocaleValue.getLocaleValue();
		}
		return "";
	}

	/**
	 * 删除报表项的公式
	 * @param formulaType 为空则删所有类型
	 */
	private void deleteFormulaByKeyAndType(String formulaType, String templateId, String operationKey){
		// The type and template id go into the page cache because the Yes answer comes back in a
		// separate confirmCallBack event that must read them.
		if(!checkCellFormulaIsSelected()){
			return;
		}
		TreeUtils.putCache(this.getPageCache(), "formulaType", formulaType);
		TreeUtils.putCache(this.getPageCache(), "templateId", templateId);
		// 点击确认后的回调函数
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",  "MultiDiTemplateListPlugin_7", "taxc-tpo"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",  "MultiDiTemplateListPlugin_8", "taxc-tpo"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？",  "MultiDiTemplateListPlugin_11", "taxc-tpo");
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// The two confirmation ids come from deleteFormulaByKeyAndType ("delete") and the
		// BUTTON_DYNROWDEL case ("btn_dynrowdel"); other answers are ignored.
		if ("delete".equals(callBackId)) {
			if (e.getResult() == MessageBoxResult.Yes) {
				try{
					//删除选中公式
					Map<String, String> paramMap = (Map<String, String>) SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
					// The cached templateId must be parseable as a Long; for a new template the
					// text "null" was cached, so the delete fails and its error is shown.
					long templateId = TreeUtils.getCache(this.getPageCache(), "templateId", Long.class);
					String formulaType = TreeUtils.getCache(this.getPageCache(), "formulaType", String.class);
					// Both filters apply together, so only this template's formulas for the
					// selected report item number are deleted.
					QFilter templateFilter = new QFilter("template", "=", templateId);
					String cellNumber = paramMap.get("selectCellKey");
					QFilter cellFilter = new QFilter("reportitem.number", "=", cellNumber);
					//阴影 / 校验 / 计算
					if(StringUtils.isEmpty(formulaType)){
						// A null or empty type deletes from every formula entity in
						// TEMPLATE_FORMULA_MAP.
						MultiDiConstant.TEMPLATE_FORMULA_MAP.values().forEach(a -> DeleteServiceHelper.delete(a, new QFilter[]{templateFilter, cellFilter}));
					}else {
						// A type not among the map keys deletes nothing, yet the success message
						// is still shown.
						if(MultiDiConstant.TEMPLATE_FORMULA_MAP.containsKey(formulaType)){
							DeleteServiceHelper.delete(MultiDiConstant.TEMPLATE_FORMULA_MAP.get(formulaType), new QFilter[]{templateFilter, cellFilter});
						}
					}
					//刷新公式配置页
					loadFormulaPage();
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "MultiDiTemplateEditPlugin_3", "taxc-tpo"));
				}catch (Exception ex){
					// Any error in reading the cache, parsing the key or deleting is logged and
					// reported as a failed delete; no exception leaves the callback.
					LOGGER.error("deleteFormulaByKeyAndType error:" + ThrowableHelper.toString(ex));
					this.getView().showErrorNotification(ResManager.loadKDString("删除失败", "MultiDiTemplateEditPlugin_19", "taxc-tpo"));
				}
			}
		} else if("btn_dynrowdel".equals(callBackId)){
			if (e.getResult() == MessageBoxResult.Yes) {
				dynamicRowDel();
			}
		}

	}

	private void save() {
		// checkTemplate returns true when the header is invalid, so save stops there; when it is
		// valid the spread JSON is requested and saving goes on in actionSave.
		if (this.checkTemplate(this.getModel(), this.getView())) {
			return;
		}
		this.spreadOption(ACTION_SAVE);
	}

	/**
	 * Returns true on the first failed rule after showing its message. The start date is moved to
	 * the first day of its month and the end date to the last day of its month before the
	 * comparisons.
	 */
	private boolean checkTemplate(IDataModel dataModel, IFormView view) {
		DynamicObject typeObject = (DynamicObject) this.getModel().getValue("type");
		String name = this.convertLocalName((OrmLocaleValue) this.getModel().getValue("name"));
		String number = (String) this.getModel().getValue("number");
		Date startdate = DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue("startdate"));
		Date enddate = DateUtils.getLastDateOfMonth((Date) this.getModel().getValue("enddate"));
		if (StringUtils.isEmpty(number)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入模板编码",  "MultiDiTemplateEditPlugin_4", "taxc-tpo"));
			return true;
		}
		if (StringUtils.isEmpty(name)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入模板名称",  "MultiDiTemplateEditPlugin_5", "taxc-tpo"));
			return true;
		}
		if (typeObject == null || StringUtils.isEmpty(typeObject.getString("id"))) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择模板类型",  "MultiDiTemplateEditPlugin_6", "taxc-tpo"));
			return true;
		}
		if (startdate == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入模板生效日期",  "MultiDiTemplateEditPlugin_7", "taxc-tpo"));
			return true;
		}
		// A missing end date means an open-ended template, so only a start later than the end is
		// refused.
		if (enddate != null && startdate.compareTo(enddate) > 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请模板生效日期不能晚于失效日期",  "MultiDiTemplateEditPlugin_8", "taxc-tpo"));
			return true;
		} else {
			String type = typeObject.getString("id");
			DynamicObject tempTypeObj = BusinessDataServiceHelper.loadSingle(typeObject.get("id"), TPO_TEMPLATE_TYPE);
			// Overlap is checked only when the type's "uniquetype" is not "multiple"; for "number"
			// only templates with the same number count as clashes.
			String uniqueType  = tempTypeObj.getString("uniquetype");
			if (!"multiple".equals(uniqueType)) {
				Object idObj = this.getModel().getValue("id");
				QFilter qfilter = new QFilter("type", "=", type);
				// When editing, the template's own record is left out so it does not clash with
				// itself.
				if(idObj != null){
					qfilter = qfilter.and(new QFilter("id", "!=", idObj));
				}
				if("number".equals(uniqueType)){
					qfilter = qfilter.and(new QFilter("number", "=", number));
				}
				//同一模板类型，有效时间段包含了未完成的模板时间段报错
				if (enddate == null) {
					// An open-ended new range clashes with any template whose end is empty or not
					// before the new start.
					QFilter endFilter = QFilter.isNull("enddate");
					endFilter = endFilter.or(new QFilter("enddate", ">=", startdate));
					qfilter = qfilter.and(endFilter);
				}else{
					// Three tests are built: an existing template that covers the new end, one
					// that covers the new start, and one that starts inside the new range.
					QFilter coverEndFilter = new QFilter("startdate", "<=", enddate);
					coverEndFilter = coverEndFilter.and(new QFilter("enddate", ">=", enddate).or(QFilter.isNull("enddate")));
					QFilter coverStartFilter = new QFilter("startdate", "<=", startdate);
					coverStartFilter = coverStartFilter.and(new QFilter("enddate", ">=", startdate));
					QFilter startInRange = new QFilter("startdate", ">=", startdate);
					startInRange = startInRange.and(new QFilter("startdate", "<=", enddate));
					qfilter.and(coverEndFilter.or(coverStartFilter).or(startInRange));
				}
				DynamicObjectCollection collection = QueryServiceHelper.query(TEMPLATE_ENTITY_NAME, "id,name", new QFilter[]{qfilter});
				// Any matching template blocks the save.
				if(collection != null && !collection.isEmpty()){
					this.getView().showErrorNotification(ResManager.loadKDString("模板生效时间段已经有模板，请修改生效或失效日期",  "MultiDiTemplateEditPlugin_9", "taxc-tpo"));
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 设置需要获取的文件内容标识
	 *
	 * @param method 标记
	 */
	private void spreadOption(String method) {
		// The "invokemethod" value names the action that should receive the JSON ("actionSave",
		// "actionView" or "actionCacheJson"); the request start time is kept in the page cache as
		// "starttime".
		Map<String,String> params = new HashMap<>(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", method);// 标记
		this.getPageCache().put("starttime",System.currentTimeMillis() + "");
		this.getSpreadDataModel().getSpreadJson(params);

	}

	public void doubleClickLockedCell(int r, int c) {
	}

	private void settingClick() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("tpo_rowcol_setting");
		Map<String, Object> param = new HashMap<>();
		DynamicObject model=(DynamicObject)this.getModel().getValue("model");
		// The row/column setting form is scoped to the current model, so no model means no dialog.
		if(model==null){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "MultiDiTemplateEditPlugin_17", "taxc-tpo"));
			return;
		}
		Long modelId = model.getLong("id");
		param.put("modelid", modelId);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParams(param);
		CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The temporary map is loaded for every close event; getFillCells adds new codes to it,
		// and it is written back to the cache further down.
		Map<String,String> tempColsMap = this.getTempColsMap();
		Object data = event.getReturnData();
		if (data != null && ACTIONID_SETTIING.equals(event.getActionId())) {
			if (Map.class.isAssignableFrom(data.getClass())) {
				List<Integer> selRows = this.getSpreadDataModel().getSelRows();
				List<Integer> selCols = this.getSpreadDataModel().getSelCols();

				// The selection is read again when the dialog closes, since the user could have
				// changed it while the dialog was open.
				if (selCols == null || selRows == null||selRows.isEmpty() || selCols.isEmpty()) {
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格",  "MultiDiTemplateEditPlugin_10", "taxc-tpo"));
					return;
				}
				Map<String, Object> returnData = (Map<String, Object>) data;
				List<Map<String, Object>> row = (List<Map<String, Object>>) returnData.get(ROW);
				List<Map<String, Object>> column = (List<Map<String, Object>>) returnData.get(COLUMN);
				// The first selected row and column are the anchor; the returned row and column
				// dimension lists are laid out from there.
				List<Map<String, Object>> updateCells = this.getFillCells(selRows.get(0), selCols.get(0), row, column,tempColsMap);
				// getFillCells returns nothing when no cached sheet JSON or sheet name is
				// available, so the plain grid builder is the fallback.
				if(EmptyCheckUtils.isEmpty(updateCells)){//防止模板解析json出错，兜底处理
					updateCells = getFillCellsOld(selRows, selCols, row, column, tempColsMap);
				}
				// 选中区域描色高亮
				Map<String, Object> features = new HashMap<>(4);
				Map<String, Object> styleMap = new HashMap<>(4);
				styleMap.put("bkc", "#d4ffaa");
				features.put("style", styleMap);
				features.put("range", updateCells);
				this.getSpreadDataModel().updataValue(updateCells);
				this.getSpreadDataModel().setCellStyle(Lists.newArrayList(features));
				// 填写前将临时报表项存缓存，用于保存模板时刷新entity
				TreeUtils.putCache(this.getPageCache(), "tpo_report_item_tempCell", tempColsMap);
			}
		}else if(TPO_TEMPLATE_TYPE.equals(event.getActionId())){
			this.getView().updateView();
		}else if("tpo_batch_member_setting".equals(event.getActionId())){
			// 批量设置已直接保存模板内容，重新加载，避免再次保存时被旧内容覆盖
			this.getModel().setValue("content_tag", BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), TEMPLATE_ENTITY_NAME).getString("content_tag"));
			this.afterBindData(null);
		}
	}

	private List<Map<String, Object>> getFillCellsOld(List<Integer> selRows, List<Integer> selCols,
			List<Map<String, Object>> row, List<Map<String, Object>> column, Map<String, String> tempColsMap) {
		// Fills a dense grid without regard to merged cells: anchor (2,3) with 2 row members and 3
		// column members gives cells (2,3) to (3,5), each valued "${rowText#colText|rowId#colId}"
		// with spans of 1.
		List<Map<String, Object>> updateCells = new ArrayList<>();
		int rowId = selRows.get(0);
		for (Map<String, Object> rowMap : row) {
			String rowValueId = (String) rowMap.get("id");
			int colId = selCols.get(0);
			for (Map<String, Object> colMap : column) {
				String colValueId = (String) colMap.get("id");
				Map<String, Object> valMap = new HashMap<>(16);
				valMap.put("r", rowId);
				valMap.put("c", colId);
				//单元格展示值 标识  #展示
				String valnumber = rowValueId + "#" + colValueId;
				String valText = rowMap.get("text") + "#" + colMap.get("text");
				tempColsMap.put(valnumber, valText);
				valText = this.getShowText(valText, valnumber);
				valMap.put("v", "${" + valText + "}");
				valMap.put("rc", 1);
				valMap.put("cc", 1);
				updateCells.add(valMap);
				colId = colId + 1;
			}
			rowId = rowId + 1;
		}
		return updateCells;
	}

	/**
	 * Lays members onto the real sheet cells so merged cells count once. It reads the cached sheet
	 * JSON and the active "sheetName" from the control states, takes the first sheet that matches,
	 * and returns an empty list when any of these is missing.
	 */
	private List<Map<String, Object>> getFillCells(int startR, int startC, List<Map<String, Object>> rowMap, List<Map<String, Object>> colMap, Map<String,String> tempColsMap) {
		int rCount = rowMap.size();
		int cCount = colMap.size();
		List<Map<String, Object>> result = new ArrayList<>(rCount);
		String spreadJson = this.getPageCache().get("spreadJson");
		String controlstates = this.getPageCache().get("controlstates");
		if (!StringUtils.isEmpty(spreadJson) && !StringUtils.isEmpty(controlstates)) {
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(controlstates, Map.class);
			Map<String, Object> spreadmap = map.get(SPREAD_NAME);
			if (spreadmap != null && !spreadmap.isEmpty()) {
				if (null != spreadmap.get("sheetName")) {
					String jsonString = SpreadUtils.getJson(spreadJson);
					String sheetName = spreadmap.get("sheetName").toString();
					List<Sheet> sheets = SpreadUtils.getSheets(jsonString, sheetName);
					List<List<Cell>> rowList = sheets.get(0).getRowList();
					// 单元格可能合并,填充模板时需要考虑偏移量
					int rowOffset = startR;
					for (int i = 0; i < rCount; i++) {
						int rowIndex = i + rowOffset;
						// A member row past the end of the sheet's row list produces no cells.
						if (rowList.size() > rowIndex) {
							// 当前填充行
							List<Cell> cells = rowList.get(rowIndex);
							String rowValueId = (String) rowMap.get(i).get("id");
							int columnOffset = 0;
							// Finds the list index of the cell whose column range covers startC; a
							// cell at column 2 spanning 3 columns covers columns 2 to 4. If no
							// cell covers it, filling starts at index 0.
							for (int cellIndex = 0; cellIndex < cells.size(); cellIndex++) {
								Cell cell = cells.get(cellIndex);
								if (cell.getCol() <= startC && cell.getCol() + cell.getColCount() > startC) {
									columnOffset = cellIndex;
									break;
								}
							}
							// 当前填充行的行合并数量，用于偏移填充行
							int jumpRow = 0;
							for (int j = 0; j < cCount; j++) {
								int columnIndex = j + columnOffset;
								// Column members are matched to consecutive cells in list order,
								// so a merged cell takes one member; members past the end of the
								// row's cells are dropped.
								if (cells.size() > columnIndex) {
									Cell cell = cells.get(columnIndex);
									jumpRow =
											cell.getRowCount() - 1 > jumpRow ? cell.getRowCount() - 1 : jumpRow;
									if (cell != null) {
										String colValueId = (String) colMap.get(j).get("id");
										Map<String, Object> valMap = new HashMap<>(16);
										// Position and spans come from the sheet cell itself, so a
										// merged cell is written at its top-left corner with its
										// full spans.
										valMap.put("r", cell.getRow());
										valMap.put("c", cell.getCol());
										//单元格展示值 标识  #展示
										String valnumber = rowValueId + "#" + colValueId;
										String valText = rowMap.get(i).get("text") + "#" + colMap.get(j).get("text");
										// Every generated code is recorded as code to
										// "rowText#colText", which becomes the name part of the
										// display text.
										tempColsMap.put(valnumber, valText);

										valText = this.getShowText(valText, valnumber);
										valMap.put("v", "${" + valText + "}");
										valMap.put("rc", cell.getRowCount());
										valMap.put("cc", cell.getColCount());
										result.add(valMap);
									}
								}
							}
							rowOffset += jumpRow;
						}
					}
				}

			}
			return result;
		}
		return result;
	}

	private Map<String,String> getTempColsMap() {
		// A missing entry is replaced by an empty map that is cached at once; callers that add
		// entries store the map again.
		Map<String, String> tempColsMap = TreeUtils.getCache(this.getPageCache(), "tpo_report_item_tempCell", Map.class);
		if (tempColsMap == null) {
			tempColsMap = new HashMap<>(4);
			TreeUtils.putCache(this.getPageCache(), "tpo_report_item_tempCell", tempColsMap);
		}
		return tempColsMap;
	}

	private void setTempColsMap() {
		// Rebuilds the temporary map from the saved entry rows as report item number to name,
		// replacing whatever was cached; rows without a report item are skipped.
		DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
		Map<String, String> tempColsMap = new HashMap<>(entryentity.size());
		for (DynamicObject dynamicObject : entryentity) {
			DynamicObject cell = (DynamicObject)dynamicObject.get("reportitem");
			if(cell!=null) {
				String name = cell.getString("name");
				String number = cell.getString("number");
				tempColsMap.put(number, name);
			}
		}
		TreeUtils.putCache(this.getPageCache(), "tpo_report_item_tempCell", tempColsMap);
	}

	private void buildReportCell(DynamicObject template, String json, Set<String> bbxList) {
		// Creates report items for placeholder codes that contain "#" and have no item yet in the
		// current model; the template and json arguments are not read.
		if(bbxList.isEmpty()){
			return;
		}
		// The codes are queried in chunks of 1000 so each "in" filter stays bounded; the results
		// are merged into one collection.
		List<List<String>> partList = Lists.partition(new ArrayList<>(bbxList), 1000);
		DynamicObjectCollection reportCell = new DynamicObjectCollection();
		DynamicObjectCollection partReportCell = null;
		for(List<String> part : partList){
			partReportCell = QueryServiceHelper.query("tpo_report_item", "id,number",
					new QFilter("number", "in", part).and("model", "=", ((DynamicObject) this.getModel().getValue("model")).getLong("id")).toArray());
			reportCell.addAll(partReportCell);
		}
		// 存在的表项
		Map<String, Long> existMap = reportCell.stream().collect(Collectors.toMap(a -> a.getString("number"), b -> b.getLong("id"), (m, n) -> m));
		List<String> newNumbers = bbxList.stream().filter(a -> a.contains("#") && !existMap.containsKey(a)).collect(Collectors.toList());
		// A code "R01#C02" gives row member code "R01" and column member code "C02".
		List<String> rows = newNumbers.stream().map(a -> a.split("#")[0]).collect(Collectors.toList());
		List<String> cols = newNumbers.stream().map(a -> a.split("#")[1]).collect(Collectors.toList());
		Long model = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
		// 行维度：编码和 DO字典
		Map<String, DynamicObject> rowMembers = MultiDiHelper.queryRowDimensionByNumber(rows, model).stream().collect(Collectors.toMap(a->a.getString("number"), b->b, (m, n)->m));
		// 列维度：编码和 DO字典
		Map<String, DynamicObject> colMembers = MultiDiHelper.queryColDimensionByNumber(cols, model).stream().collect(Collectors.toMap(a->a.getString("number"), b->b, (m, n)->m));

		ArrayList<DynamicObject> reportCellCreate = new ArrayList<>(bbxList.size());
		for (String bbx : newNumbers) {
			String[] split = bbx.split("#");
			String rowNum = split[0];
			String colNum = split[1];

			// A code is skipped without notice unless both its row and column member exist in the
			// model.
			if(rowMembers.containsKey(rowNum) && colMembers.containsKey(colNum)) {

				DynamicObject rowMember = rowMembers.get(rowNum);
				DynamicObject colMember = colMembers.get(colNum);

				DynamicObject cell = BusinessDataServiceHelper.newDynamicObject("tpo_report_item");
				cell.set("number", bbx);
				// The name joins member names and the long name joins member full names, each with
				// "#", matching the code's row#column form.
				String name = rowMember.getString("name") + "#" + colMember.getString("name");
				cell.set("name", name);
				String longName = rowMember.getString("fullname") + "#" + colMember.getString("fullname");
				cell.set("longname", longName);
				cell.set("row", rowMember.getLong("id"));
				cell.set("col", colMember.getLong("id"));
				cell.set("model", model);

				cell.set("status", "C");
				cell.set("enable", "1");
				cell.set("createtime", new Date());
				cell.set("creator", RequestContext.get().getCurrUserId());
				cell.set("modifytime", new Date());
				cell.set("modifier", RequestContext.get().getCurrUserId());
				reportCellCreate.add(cell);
			}
		}
		if(reportCellCreate.size() > 0) {
			SaveServiceHelper.save(reportCellCreate.toArray(new DynamicObject[reportCellCreate.size()]));
		}
	}

	private Set<String> parseCellBbx(String json) {
		// The set removes repeated placeholders, so each code is handled once per save.
		Pattern pattern = Pattern.compile(bbx_Exp);
        Matcher matcher = pattern.matcher(json);
		HashSet<String> sets = new HashSet<>(128);
        while (matcher.find()) {
        	sets.add(matcher.group(1));
        }
		return sets;
	}

	/**
	 * 点击新增/修改动态行规则入口，打开动态行规则
	 *
	 */
	private void dynamicRowSetting() {
		// The key is checked before the form opens: the template must be saved and the selected
		// cell must carry a key.
		Map<String, Object> param = getDynrowKeyParam();
		if(!checkDynrowKeyParam(param)){
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(DYNROWSET_ENTITY_NAME);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParams(param);
		parameter.setCustomParam("modeltype", "3");
		// 设置返回监听
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_DYN_ROW);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);
	}

	private boolean checkDynrowKeyParam(Map<String, Object> param) {
		Object templateId = param.get("templateId");
		// A null id or id 0 means the template has not been saved, so rules cannot be attached to
		// it yet.
		if(templateId == null || Long.parseLong(templateId.toString()) == 0L){
			this.getView().showTipNotification(ResManager.loadKDString("请先保存模板",  "MultiDiTemplateEditPlugin_16", "taxc-tpo"));
			return false;
		}

		String selectedKey = (String) param.get(SELECT_CELL_KEY);
		if (StringUtils.isEmpty(selectedKey)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择已设置行列维的单元格操作。",  "MultiDiTemplateEditPlugin_14", "taxc-tpo"));
			return false;
		}
		return true;
	}

	private Map<String, Object> getDynrowKeyParam() {
		// Reads the selected cell's key and puts "#1" before its first "#", e.g. "R01#C02" becomes
		// "R01#1#C02"; a key without "#" is left as it is.
		String cellJson = this.getSpreadDataModel().getSelectedCellKey();
		Map<String, Object> param = (Map<String, Object>) JsonUtil.fromJson(cellJson, Map.class);
		// 动态行开始行标志 不需要识别行列模式 在第一个#字符串后加入#1
		if (param.get(SELECT_CELL_KEY) != null) {
			String selectCellKey = (String) param.get(SELECT_CELL_KEY);
			int i = selectCellKey.indexOf("#");
			if (i > -1) {
				String newkey = selectCellKey.substring(0, i) + "#1" + selectCellKey.substring(i);
				param.put(SELECT_CELL_KEY, newkey);
			}
		}
		// "jumpFrom" marks the caller for the dynamic-row form.
		param.put("jumpFrom", "muldi");
		return param;
	}

	private void dynamicRowDel() {
		// The same key rules as dynamicRowSetting apply before anything is deleted.
		Map<String, Object> param = getDynrowKeyParam();
		if(checkDynrowKeyParam(param)) {
			String selectedKey = (String) param.get(SELECT_CELL_KEY);
			Long templateId = Long.parseLong(param.get("templateId").toString());
			// Everything from the last "#" on is cut off, so "R01#1#C02" becomes "R01#1", the
			// dynamic-row number matched for this template.
			selectedKey = selectedKey.substring(0, selectedKey.lastIndexOf('#'));
			QFilter qFilter = new QFilter(TEMPLATE_ID, "=", templateId).and("dynrow_no", "=", selectedKey);
			int delete = DeleteServiceHelper.delete(DYNROWSET_ENTITY_NAME, qFilter.toArray());
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功",  "MultiDiTemplateEditPlugin_3", "taxc-tpo"), delete));
		}
	}

	public void actionView(String spreadJson) {
		// The preview HTML comes from the TemplateService "extractMuldiJson" business service,
		// given an MD5 of the page id and an "edit" operation flag.
		String json = SpreadUtils.getJson(spreadJson);
		String pageId = MD5.md5crypt(this.getView().getPageId());
		Map<String, Object> customParams = new HashMap<>();// 根据需要新增参数，文本域显示就用到operation
		customParams.put("operation", "edit");
		// 增加兼容新模板json
		String templateHtml = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TemplateService", "extractMuldiJson", new Object[] {json, null, null, pageId, customParams});
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("tpo_templat_view");
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("json", templateHtml);
		this.getView().showForm(showParameter);
	}


	public void actionCacheJson(String spreadJson) {
		// Stores the sheet JSON requested by the "btn_setting" flow, for getFillCells to read when
		// the setting dialog closes.
		this.getPageCache().put("spreadJson", spreadJson);
	}

	public void actionSave(String spreadJson) {
		boolean isSuccess = false;
		IDataModel model = this.getModel();
		Long idObj = (Long) model.getValue("id");
		String number = (String) model.getValue("number");
		// 检查编码是否重复
		QFilter numberQfilter = new QFilter("id", "!=", idObj).and("number", "=", number);
		if (QueryServiceHelper.exists(TEMPLATE_ENTITY_NAME, numberQfilter.toArray())) {
			this.getView().showErrorNotification(ResManager.loadKDString("编码重复！",  "MultiDiTemplateEditPlugin_15", "taxc-tpo"));
			return;
		}
		// 校验动态行配置是否重复
		Optional<String> optional = MultiDynamicRowService.checkDynRowDuplicate(idObj);
		if(optional.isPresent()) {
			this.getView().showErrorNotification(optional.get());
			return;
		}

		// requiresNew runs the save in its own transaction; any Throwable from doSave marks it for
		// rollback, gives the model back the id it had and leaves isSuccess false, so the error
		// notification is shown.
		try(TXHandle h = TX.requiresNew()) {
			try {
				isSuccess = this.doSave(spreadJson);
			} catch (Throwable t) {
				h.markRollback();
				model.setValue("id", idObj);
				LOGGER.error("Template save error!!!", t);
			}
		}
		// The last selected cell is selected again after the save, whether it succeeded or failed.
		this.getSpreadDataModel().reSelectLastCell();
		if (isSuccess) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",  "MultiDiTemplateEditPlugin_11", "taxc-tpo"));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("保存失败",  "MultiDiTemplateEditPlugin_12", "taxc-tpo"));
		}
		// The data-changed flag is cleared only when the save succeeded.
		if (isSuccess) {
			this.getModel().setDataChanged(false);
		}
		// Sends the queued view changes, including the notifications and entry updates made during
		// the save, back to the client.
		this.getView().sendFormAction(this.getView());

	}

	private boolean doSave(String spreadJson) {
		// Loads the existing record only when the id is positive and still in the database;
		// otherwise a new record with creator and creation time is built.
		String json = SpreadUtils.getJson(spreadJson);
		IDataModel model = this.getModel();
		Long idObj = (Long) model.getValue("id");
		Object name = this.getModel().getValue("name");
		String number = (String) model.getValue("number");

		DynamicObject template;
		if (idObj != null && idObj > 0L && QueryServiceHelper.exists(TEMPLATE_ENTITY_NAME, idObj)) {
			template = BusinessDataServiceHelper.loadSingle(idObj, TEMPLATE_ENTITY_NAME);
		} else {
			template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_ENTITY_NAME);
			template.set("creator", RequestContext.get().getCurrUserId());
			template.set("createtime", new Date());
		}

		Date startdate = DateUtils.getFirstDateOfMonth((Date) model.getValue("startdate"));
		LOGGER.info(DateUtils.format((Date) model.getValue("enddate"),"yyyy-MM-dd HH:mm:ss"));
		// Dates are normalised to whole months again, as in checkTemplate; the end date is logged
		// before and after that step.
		Date enddate = DateUtils.getLastDateOfMonth((Date) model.getValue("enddate"));
		if(enddate!=null){
			enddate= DateUtils.trunc(enddate);
		}
		LOGGER.info(DateUtils.format(enddate,"yyyy-MM-dd HH:mm:ss"));

		Map<String, String> colsMap = this.getColsMap();
		Iterator<Map.Entry<String, String>> it = colsMap.entrySet().iterator();
		Map.Entry<String, String> ent;
		// 将“名称|编码”的展示文本还原为报表项编码
		while (it.hasNext()) {
			ent = it.next();
			json = json.replace("${" + this.getShowText(ent.getValue(), ent.getKey()) + "}", "${" + ent.getKey() + "}");
		}
		DynamicObject type = (DynamicObject) this.getModel().getValue("type");
		template.set("type", type); // 1、模板类型
		template.set("number", number); // 2.模板编码
		template.set("name", name); // 3.模板名称
		template.set("startdate", startdate); // 4.生效日期
		template.set("enddate", enddate);
		template.set("modifytime", new Date());
		template.set("modifier", RequestContext.get().getCurrUserId());
		template.set("status", "C");
		template.set("enable", "1");
		template.set("content_tag", json); // 5.模板内容json
		DynamicObject md = (DynamicObject) this.getModel().getValue("model");
		template.set("model", md); // 6、模板模型Id
		template.set("description", this.getModel().getValue("description")); // 7、描述

		// Order matters: report items must exist before updateEntrySet queries them, and entry
		// rows must be updated before the template is saved so they are stored with it.
		Set<String> bbxList = this.parseCellBbx(json);
		this.buildReportCell(template, json, bbxList);// 生成尚不存在的报表项
		this.updateEntrySet(template, md, bbxList);// 保存后更新表头缓存内模板表体的表项
		Object[] ids = SaveServiceHelper.save(new DynamicObject[] { template });
		Object id = null;
		// The new id and the stored content go back into the model, so a later save updates this
		// record and other actions see the saved content.
		for (Object obj : ids) {
			DynamicObject saved = (DynamicObject)obj;
			id = saved.getPkValue();
			model.setValue("id", id);
			model.setValue("content_tag", json);
		}
		if(id != null){
			// Formula records are pruned only once the save has produced an id.
			this.deleteChangeOldRel(bbxList, id);
		}
		// 复制时
		Map<String, Object> map = this.getCopyTemplateNumAndId();
		// Formulas and dynamic rows are copied only when this save created the template (no
		// earlier id) and the page was opened as a copy of an original.
		if(StringUtils.isNotBlank(map.get(ORIGINAL_ID)) && (idObj == null || idObj == 0L)) {
			QFilter qFilter = new QFilter(TEMPLATE, "=", map.get(ORIGINAL_ID));
			for (String formulaBillID : MultiDiConstant.TEMPLATE_FORMULA_MAP.values()) {
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formulaBillID, MetadataUtil.getAllFieldToQuery(formulaBillID), new QFilter[] { qFilter });
				if (dynamicObjects.length > 0) {
					// 校验 计算复制
					SaveServiceHelper.save(copyFormula(formulaBillID, dynamicObjects, model.getValue("id")));
				}
			}
			QFilter dynRowFilter = new QFilter(TEMPLATE_ID, "=", map.get(ORIGINAL_ID));
			DynamicObject[] dynrows = BusinessDataServiceHelper.load(DYNROWSET_ENTITY_NAME,
					DYN_ROW_ALL_KEYS, new QFilter[]{dynRowFilter});
			if (dynrows.length > 0) {
				// 复制动态行
				SaveServiceHelper.save(copyDynrowFormula(dynrows, model, DYN_ROW_ALL_KEYS));
			}
		}
		// The template cache is refreshed with the new dates, content and id; a failure here is
		// only logged, so the save still succeeds.
		try{
			TemplateCacheParams params = new TemplateCacheParams();
			params.setStartDate(startdate);
			params.setEndDate(enddate);
			params.setModelId(md.getLong("id"));
			params.setTemplateType(type.getString("id"));
			params.setTemplateContent(json);
			params.setTemplateNumber(number);
			params.setTemplateId((Long)model.getValue("id"));
			MultiDiTemplateHelper.refreshTemplateCache(params);
		}catch (Exception e){
			//刷新缓存异常非关键逻辑
			LOGGER.error(e);
		}
		return true;
	}

	/**
	 * 保存时，删除检查、计算、阴影中已不在模板内的报表项的记录
	 * @param bbxList 模板中的报表项编码
	 * @param id 模板ID
	 */
	private void deleteChangeOldRel(Set<String> bbxList, Object id) {
		// For each of the three rule entities, this template's records whose report item number no
		// longer appears in the content are deleted; records for codes still present are kept.
		QFilter qFilter = new QFilter(TEMPLATE, "=", id);
		List<String> entitys = Arrays.asList("tpo_template_rule_check", "tpo_template_rule_fetch", "tpo_template_rule_style");
		for(String relEntityId : entitys) {

			DynamicObjectCollection query = QueryServiceHelper.query(relEntityId, "id,reportitem.number", qFilter.toArray());

			List<Object> staleIds = query.stream().filter(a -> !bbxList.contains((a.getString("reportitem.number")))).map(b -> b.get("id")).collect(Collectors.toList());

			DeleteServiceHelper.delete(relEntityId, new QFilter[]{new QFilter("id", "in", staleIds)});
		}
	}

	private void updateEntrySet(DynamicObject template, DynamicObject model, Set<String> bbxList) {
		// Entry rows are matched by their "rowcol" code. A code gets a new row only if a report
		// item with that number exists in the model, and rows whose code has no item in the
		// content are removed.
		DynamicObjectCollection entryentity = template.getDynamicObjectCollection(ENTRYENTITY);
		Set<String> oldSet = entryentity.stream().map(a -> a.getString("rowcol")).collect(Collectors.toSet());

		List<List<String>> partList = Lists.partition(new ArrayList<>(bbxList), 1000);
		DynamicObjectCollection reportCell = new DynamicObjectCollection();
		DynamicObjectCollection partReportCell = null;
		for(List<String> part : partList){
			partReportCell = QueryServiceHelper.query("tpo_report_item", "id,number",
					new QFilter("number", "in", part).and("model", "=", model.get("id")).toArray());
			reportCell.addAll(partReportCell);
		}

		Set<String> newSet = reportCell.stream().map(a -> a.getString("number")).collect(Collectors.toSet());

		for(DynamicObject cell : reportCell) {
			if(!oldSet.contains(cell.get("number"))) {
				DynamicObject dynamicObject = entryentity.addNew();
				dynamicObject.set("reportitem", BusinessDataServiceHelper.loadSingle(cell.get("id"), "tpo_report_item"));
				dynamicObject.set("rowcol", cell.get("number"));
				// New rows are added to the template object and also created in the form model, so
				// both hold the same rows.
				this.getModel().createNewEntryRow(ENTRYENTITY, dynamicObject);
			}
		}
		// 删除不存在的表体对象
		List<DynamicObject> removeobjs = entryentity.stream().filter(cell -> !newSet.contains(cell.get("rowcol"))).collect(Collectors.toList());
		removeobjs.forEach(a -> entryentity.remove(a));
		// The entry cache and the entry grid are refreshed so the form shows the synced rows
		// without a reload.
		this.getModel().updateEntryCache(entryentity);
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * 关闭再打开时重新查询 并且缓存所有报表项信息
	 */
	private Map<String, String> getColsMap() {
		// All report items of the model are queried once per page and cached as number to name;
		// the temporary map is then merged in on each call, and its names win for any shared code.
		Map<String, String> colsMap = TreeUtils.getCache(this.getPageCache(), "tpo_report_item_allField", Map.class);
		if (colsMap != null) {
			colsMap.putAll(this.getTempColsMap());
			return colsMap;
		} else {
			DynamicObject model = (DynamicObject) this.getModel().getValue("model");
			long modelId = model.getLong("id");
			DynamicObjectCollection query = QueryServiceHelper.query("tpo_report_item", "number ,name",
					new QFilter("model", "=", modelId).toArray());
			// Duplicate numbers keep the first name found.
			colsMap = query.stream().collect(Collectors.toMap(a->a.getString("number"), b->b.getString("name"), (m, n)->m));
			TreeUtils.putCache(this.getPageCache(), "tpo_report_item_allField", colsMap);
			colsMap.putAll(this.getTempColsMap());
			return colsMap;
		}
	}

	private boolean checkCellKeyDimensionInfo() {
		// Both an empty selection result and a selection without "selectCellKey" give the same
		// message, since formula actions need a cell that already has dimensions.
		String spreadSelectedCellKey = this.getSpreadSelectedCellKey();
		String kdString = ResManager.loadKDString("请选择已设置行列维的单元格操作。",  "MultiDiTemplateEditPlugin_14", "taxc-tpo");
		if (StringUtils.isEmpty(spreadSelectedCellKey)) {
			this.getView().showErrorNotification(kdString);
			return false;
		}

		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(spreadSelectedCellKey, Map.class);
		String cellkey = (String)paramMap.get("selectCellKey");
		if (StringUtils.isEmpty(cellkey)) {
			this.getView().showErrorNotification(kdString);
			return false;
		}
		return true;
	}
	// 是否选中单元格，并且模板类型不能为空
	private boolean checkCellFormulaIsSelected() {
		// The template type is checked before the selection, so with neither only the type message
		// appears.
		List<Integer> selCols = this.getSpreadDataModel().getSelCols();
		List<Integer> selRows = this.getSpreadDataModel().getSelRows();
		Object type = this.getModel().getValue("type");
		if(type == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择模板类型",  "MultiDiTemplateEditPlugin_6", "taxc-tpo"));

			return false;
		}
		if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格",  "MultiDiTemplateEditPlugin_10", "taxc-tpo"));
			return false;
		}
		return true;
	}

	private String getSpreadSelectedCellKey() {
		return this.getSpreadDataModel().getSelectedCellKey();
	}

	private Map<String, Object> getCopyTemplateNumAndId() {
		// The source id is returned only when the page was opened in ADDNEW status with a pk id,
		// which afterCopyData shows to be copy mode; otherwise the map holds null under
		// "originalId".
		Map<String, Object> paramMap = new HashMap<>();
		Object originalId = null;
		Object object = this.getView().getFormShowParameter();
		if (object instanceof BillShowParameter) {
			BillShowParameter showParameter = (BillShowParameter) object;
			OperationStatus status = showParameter.getStatus();
			Object pkId = showParameter.getPkId();
			if (OperationStatus.ADDNEW == status && StringUtils.isNotBlank(pkId)) {
				originalId = pkId;
			}
		}

		paramMap.put(ORIGINAL_ID, originalId);
		return paramMap;
	}

	/**
	 * 查询原页面的公式信息生成新的公式信息
	 * @param formulaBillID 单据ID
	 * @param dynamicObjects 原公式信息
	 * @param templateid 复制后的模板ID
	 * @return 新的公式信息
	 */
	private DynamicObject[] copyFormula(String formulaBillID, DynamicObject[] dynamicObjects, Object templateid) {
		// Each source record gives a new record under the new template, keeping its report item,
		// formula and model; the creator is the current user and all copies share one creation
		// time.
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
			Date now = new Date();
			for (DynamicObject source : dynamicObjects) {
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject(formulaBillID);
				object.set(TEMPLATE, templateid);
				object.set("reportitem", source.get("reportitem"));
				object.set("formula", source.get("formula"));
				object.set("creator", source.get("creator"));
				object.set("model", source.get("model"));
				object.set("creator", RequestContext.get().getCurrUserId());
				object.set("createtime", now);
				list.add(object);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}

	/**
	 * 复制模板动态行配置
	 * @param dynamicObjects 原动态行配置
	 * @param model 复制后的模板数据模型
	 * @param allFields 需复制的字段
	 * @return 新的动态行配置
	 */
	private DynamicObject[] copyDynrowFormula(DynamicObject[] dynamicObjects, IDataModel model, String allFields) {
		// Copies every listed field except "id", then points the copy at the newly saved template
		// and stamps fresh creation and change times.
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
			for (DynamicObject source : dynamicObjects) {
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject(DYNROWSET_ENTITY_NAME);
				for(String key : allFields.split(",")){
					if(!key.equals("id")){
						object.set(key, source.get(key));
					}
				}
				object.set(TEMPLATE_ID, model.getValue("id"));
				object.set("createtime", new Date());
				object.set("modifytime", new Date());
				list.add(object);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}


	private void showFormulaList(Map<String, Object> param, String formId){
		// Opens the formula config in a new tab for the selected code, after checking that its
		// report item exists, which happens only after a save.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		parameter.setParentPageId(this.getView().getPageId());
		parameter.setStatus(OperationStatus.EDIT);

		DynamicObject typeObject = (DynamicObject) this.getModel().getValue("type");
		String cellkey = (String) param.get("selectCellKey");
		if(!QueryServiceHelper.exists("tpo_report_item", new QFilter("number", "=", cellkey).toArray())){
			this.getView().showTipNotification(ResManager.loadKDString("对应报表项未生成，请先保存模板。",  "MultiDiTemplateEditPlugin_13", "taxc-tpo"));
			return;
		}

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		//模板类型ID
		String templatetype = typeObject.getString("id");
		String templateNumber = (String) this.getModel().getValue("number");
		String templateId = String.valueOf(this.getModel().getValue("id"));


		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("templatenum", templateNumber);
		customParams.put("templateid", templateId);
		customParams.put("cellkey", cellkey);
		customParams.put("model", model.getString("id"));
		customParams.put("templatetype", templatetype);
		parameter.setCustomParams(customParams);

		// 设置返回监听
		CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SELECT_FORMULA);
		parameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(parameter);

	}
}
