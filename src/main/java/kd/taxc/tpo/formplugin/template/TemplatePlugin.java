/*
 * Backs a tax template editor form whose grid is a spreadsheet control, bound in initialize as the
 * form's ISpreadAction service and fetched again by getSpreadDataModel. The stored template text
 * (content_tag) holds field placeholders in the key form of getColsMap, and the grid shows them in
 * the value form. Loading swaps keys for values, while save, preview and JSON download swap them
 * back. Save, preview and JSON download do not read the grid directly: spreadOption asks the
 * spread for its JSON, naming actionSave, actionView or actionDownJson, which take that JSON. The
 * page cache carries shared state between events: the template id, the field map per template
 * type, the entity chosen in the settings dialog and a request start time.
 */
package kd.taxc.tpo.formplugin.template;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.db.formula.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tpo.business.multidideclare.ImportService;
import kd.taxc.tpo.formplugin.multidimension.MulDiSpreadDataModel;

/**
 * 
 * <p>
 * 表间取数模板操作插件
 * </p>
 * 
 */
public class TemplatePlugin extends AbstractFormPlugin {

	private static Log LOGGER = LogFactory.getLog(TemplatePlugin.class);
	/**
	 * Control key of the spreadsheet that initialize binds the spread data model to.
	 */
	private static final String SPREAD_NAME = "spreadap"; // 表格

	/**
	 * Template entity used to load and save the record and to look for date-range conflicts in
	 * save.
	 */
	private static final String TEMPLATE_ENTITY_NAME = "tpo_template_old"; // 模板apid表间模板
	private static final String BUTTON_SETTING = "btn_setting";
	private static final String BUTTON_SAVE = "btn_save";
	private static final String BUTTON_VIEW = "btn_view";
	/**
	 * Close-callback action id for the settings dialog; closedCallBack matches it to fill the
	 * selected cells.
	 */
	private static final String ACTIONID_SETTIING = "ACTIONID_SETTIING";
	private static final String SETTIING_FORM_ID = "tpo_entity_select_old";
	private static final String BUTTON_SETFORMULA = "btn_setformula";
	private static final String BUTTON_FORMULA = "btn_formula";
	/**
	 * The three delete buttons map to formula types "1", "2" and "3" in invokeOperationByKey.
	 */
	private static final String DELETE_CALCULATE_FORMULA = "del_calculate_formula";
	private static final String DELETE_VALIDATE_FORMULA = "del_validate_formula";
	private static final String DELETE_CELLTYPE_FORMULA = "del_celltype_formula";
	private static final String BUTTON_FLOAT_SETTING = "btn_floatsetting";

	private static final String BTN_TYPE = "btn_type";
	private static final String BTN_DOWN = "btn_down";
	private static final String DOWN_JSON = "down_json"; // 下载json
	private static final String ORIGINAL_NUMBER = "originalNumber";
	/**
	 * Key of the map built by getCopyTemplateNumAndId; a non-blank value marks this new record as
	 * a copy of that template id.
	 */
	private static final String ORIGINAL_ID = "originalId";

	/**
	 * Formula entity whose rows are keyed by templateid; doSave copies them for a copied template,
	 * or re-stamps them with the current number and type.
	 */
	private static final String FORMULA_ENTITY_NAME = "tpo_formula_temp_edit"; // 表间取数公式
	private static final String TAXTYPE = "taxtype";
	private static final String TEMPLATENUM = "templatenum";
	private static final String TEMPLATEID = "templateid";
	private static final String FORMULAKEY = "formulakey";
	private static final String TABLE = "table";
	private static final String ROW = "row";
	private static final String COLUMN = "column";
	private static final String FORMULA = "formula";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String CELLTYPE = "celltype";
	private static final String FORMULANAME = "formulaname";
	private static final String FORMULATYPE = "formulatype";
	private static final String DESCRIBE = "describe";

	private static final String TPO_TEMPLATE_TYPE = "tpo_template_type"; // 模板类型动态表
	/**
	 * The ACTION_* names are sent as "invokemethod" and are the same as the public methods
	 * actionView, actionSave and actionDownJson, which receive the spread JSON.
	 */
	private static final String ACTION_VIEW = "actionView";
	private static final String TCTB_TEMPLATE_FORMULA = "tpo_template_formula"; // 表间取数公式弹框
	private static final String ACTION_DOWN_JSON = "actionDownJson";
	/**
	 * Key inside the JSON returned by getSpreadSelectedCellKey that holds the selected cell's
	 * formula key.
	 */
	private static final String SELECT_CELL_KEY = "selectCellKey";
	private static final String ACTION_SAVE = "actionSave";
	/**
	 * An id of 0 is treated like null, meaning the template has not been saved yet.
	 */
	private static final long DEFAULT_ID_VALUE = 0L;
	/**
	 * Used as the visibility flag of "delsheet" in registerListener, so the delete-sheet control
	 * stays hidden while this is false.
	 */
	private static final boolean PERMIT_DEL_SHEET = false; // 控制是否允许删除sheet页


	@Override
	public void initialize() {
		super.initialize();
		// One spread model instance is registered as a view service so that every later
		// getSpreadDataModel call reaches the same object and page cache.
		MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this, SPREAD_NAME, TEMPLATE_ENTITY_NAME);
		spreadDataModel.setPageCache(getPageCache());
		this.getView().addService(ISpreadAction.class, spreadDataModel);

		// Hooks the type field's F7 picker so beforeF7Select can limit the template types offered.
		BasedataEdit typeEdit = (BasedataEdit) this.getControl("type");
		typeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			this.beforeF7Select(beforeF7SelectEvent);
		});

	}

	private MulDiSpreadDataModel getSpreadDataModel() {
		// Valid only after initialize has registered the service; the cast relies on that
		// registration.
		return (MulDiSpreadDataModel) this.getView().getService(ISpreadAction.class);
	}

	@Override
	public void registerListener(EventObject e) {
		// Toolbar clicks reach itemClick and from there invokeOperationByKey.
		this.addItemClickListeners("toolbarap");
		this.getView().setVisible(PERMIT_DEL_SHEET, "delsheet");
	}


	public void afterCreateNewData(EventObject e) {
		// A new record gets an initialised grid before any content is set.
		getSpreadDataModel().init();
		IFormView parentView = this.getView().getParentView();
		if (null != parentView) {
			FormShowParameter showParameter = parentView.getFormShowParameter();
			Map<String, Object> parentCustomParams = showParameter.getCustomParams();
			String type = (String)parentCustomParams.get("taxtype");
			// putIfAbsent keeps a taxtype already passed to this form and only falls back to the
			// parent's value.
			this.getView().getFormShowParameter().getCustomParams().putIfAbsent("taxtype", type);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String json = (String) getModel().getValue("content_tag");
		// A null id is cached as null, which is how later code sees an unsaved template.
		String id = getModel().getValue("id") == null ? null : getModel().getValue("id").toString();
		getPageCache().put(TEMPLATEID, id);
		if (!StringUtils.isEmpty(json)) {
			Map<String, String> colsMap = getColsMap();
			Set<Entry<String, String>> entry = colsMap.entrySet();
			Iterator<Entry<String, String>> it = entry.iterator();
			while (it.hasNext()) {
				Entry<String, String> ent = it.next();
				// Turns the stored key form into the display form; for example, with a map entry
				// k→n, "${k}" becomes "${n}". The entries are applied one after another over the
				// whole text.
				json = json.replace("${" + ent.getKey() + "}", "${" + ent.getValue() + "}");
			}
			getSpreadDataModel().setSpreadJson(json);
		}
	}
	public void afterCopyData(EventObject e) {
		// 根据配置的单元格查询表单字段的专业名称
		String json = (String) getModel().getValue("content_tag");
		// As in afterBindData, a copy without content leaves the sheet as it is.
		if (StringUtils.isEmpty(json)) {
			return;
		}
		// The map depends on the template type now selected and comes from the page cache after
		// its first load.
		Map<String, String> colsMap = getColsMap();
		Set<Entry<String, String>> entry = colsMap.entrySet();
		Iterator<Entry<String, String>> it = entry.iterator();
		while (it.hasNext()) {
			Entry<String, String> ent = it.next();
			// Same key-to-name swap as afterBindData.
			json = json.replace("${" + ent.getKey() + "}", "${" + ent.getValue() + "}");
		}
		getSpreadDataModel().setSpreadJson(json);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// All toolbar buttons are routed by item key.
		invokeOperationByKey(evt.getItemKey());
	}

	public void showFormulaPanel(int row, int col) {

	}

	private void invokeOperationByKey(String key) {
		// 根据选择的key 调方法
		Map<String, String> paramMap = new HashMap<>(16);
		// Read once here; the download, delete and float-setting cases all use this id.
		Object id = this.getModel().getValue("id");
		FormShowParameter showParameter = new FormShowParameter();
		// A blank key falls through and does nothing.
		if (StringUtils.isNotBlank(key)) {
			switch (key) {
			case BUTTON_SAVE: // 保存
				save();
				break;
			case BUTTON_SETTING: // 设置
				// Shows a notification when no type or no cell is selected before the settings
				// dialog is opened.
				checkCellFormulaIsSelected();
				settingClick();
				break;
			case BUTTON_VIEW: // 预览
				// Preview is asynchronous: the spread returns its JSON to actionView.
				spreadOption(ACTION_VIEW);
				break;
			case BUTTON_FORMULA: // 公式
				// 弹出公式框，展示当前模板下现有公式、
				showParameter.setFormId(TCTB_TEMPLATE_FORMULA);
				showParameter.setParentPageId(this.getView().getPageId());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
				break;
			case BUTTON_SETFORMULA: // 设置公式
				// 弹出公式设置框，根据选择单元格查询时候有公式、
				// 传参：公式类型、公式名称、公式描述、公式内容、表、行、列、单元格类型、标题、内容
				showParameter = new BillShowParameter();
				showParameter.setFormId(FORMULA_ENTITY_NAME);
				showParameter.setParentPageId(this.getView().getPageId());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The selected cell key is a JSON string; checkParamMap stops here when it has no
				// usable selectCellKey.
				paramMap = (Map<String, String>) SerializationUtils.fromJsonString(getSpreadSelectedCellKey(), Map.class);
				if (checkParamMap(paramMap, this.getView())) {
					return;
				}
				// Pre-fills the formula form from an existing type "1" formula for this cell, or
				// from the cell key itself.
				Map<String, Object> customParams = createCustomParams(paramMap, getModel());
				showParameter.setCustomParams(customParams);
				this.getView().showForm(showParameter);
				break;
			case BTN_TYPE: // 模版类型维护
				// Opens the template-type list; closedCallBack refreshes this view when that list
				// closes, so type changes show up.
				showParameter = new ListShowParameter();
				((ListShowParameter) showParameter).setBillFormId(TPO_TEMPLATE_TYPE);
				showParameter.setFormId("bos_list");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				CloseCallBack closeCallBack = new CloseCallBack(this, TPO_TEMPLATE_TYPE);
				showParameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showParameter);
				break;
			case BTN_DOWN: // 下载excel
				// Both downloads need a saved id, since the export and file name are built from
				// the stored template.
				if (checkTemplateIsSave(id, this.getView())) {
					return;
				}
				// The stream is closed by try-with-resources; an IOException is rethrown as
				// KDBizException with an empty error code.
				try(InputStream in = TemplateShowUtils.getbuildExcel("origin", (Long) id)){
					String name = (String)this.getModel().getValue("name");
					// The workbook is stored in the temporary file cache under the template name
					// plus ".xlsx", and the returned URL is opened in the browser.
					String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 5000);
					this.getView().openUrl(urls);
				}catch (IOException e){
					 throw new KDBizException(e,new ErrorCode("",e.toString()));
				}

				break;
			case DOWN_JSON: // 下载模板
				if (checkTemplateIsSave(id, this.getView())) {
					return;
				}
				// The JSON download also goes through the spread callback, ending in
				// actionDownJson.
				spreadOption(ACTION_DOWN_JSON);
				break;
			case DELETE_CALCULATE_FORMULA:
				deleteFormulaByKeyAndType("1", String.valueOf(id));
				break;
			case DELETE_VALIDATE_FORMULA:
				deleteFormulaByKeyAndType("2", String.valueOf(id));
				break;
			case DELETE_CELLTYPE_FORMULA:
				deleteFormulaByKeyAndType("3", String.valueOf(id));
				break;
			case BUTTON_FLOAT_SETTING: {
				// Reuses the customParams variable declared in the set-formula case, which is in
				// scope across the switch.
				customParams = new HashMap<>(16);
				customParams.put("basetemplateid", id);
				customParams.put("templateType", ((DynamicObject) this.getModel().getValue("type")).getString("id"));
				PageShowCommon.showBillList(ShowType.Modal, "tpo_template_floatset", this.getView(), customParams);
			}
			// The float-setting block has no break and runs into default, which only breaks.
			default:
				break;
			}
		}
	}

	private boolean checkTemplateIsSave(Object id, IFormView view) {
		// Example: a new record with id 0 notifies and returns true, so the caller stops. The cast
		// expects the id to be a Long.
		if (id == null || (Long) id == DEFAULT_ID_VALUE) {
			view.showErrorNotification(
					ResManager.loadKDString("请先保存模板", "TemplatePlugin_8", "taxc-tpo", new Object[0]));
			return true;
		}
		return false;
	}

	private boolean checkParamMap(Map<String, String> paramMap, IFormView view) {
		// Fails when no cell is selected or selectCellKey is missing or empty, so later code can
		// rely on a non-empty formula key.
		if (paramMap == null || StringUtils.isEmpty(paramMap.get(SELECT_CELL_KEY)) || paramMap.isEmpty()) {
			view.showErrorNotification(ResManager.loadKDString("选中的单元格没有读取到正确的公式标识",
					"TemplatePlugin_11", "taxc-tpo", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * Parse or delete errors are logged and reported as a failed delete, never thrown to the
	 * caller.
	 */
	private void deleteFormulaByKeyAndType(String formulaType, String templateId) {
		checkCellFormulaIsSelected();
		// 根据selectCellKey删除对应公式
		try {
			Map<String, String> paramMap = (Map<String, String>) SerializationUtils
					.fromJsonString(getSpreadSelectedCellKey(), Map.class);
			if (checkParamMap(paramMap, this.getView())) {
				return;
			}
			// Deletes only formulas of the given type that match both the selected cell key and
			// this template's id.
			QueryFormulaService.deleteFormulaByKeyAndType(formulaType, paramMap.get(SELECT_CELL_KEY), templateId);
		} catch (Exception e) {
			LOGGER.error("serialization error:" + ThrowableHelper.toString(e));
			this.getView().showErrorNotification(ResManager.loadKDString("删除失败", "TemplatePlugin_10", "taxc-tpo", new Object[0]));
		}
	}

	private void save() {
		DynamicObject typeObject = (DynamicObject) this.getModel().getValue("type");
		String name = (String) this.getModel().getValue("name");
		String number = (String) this.getModel().getValue("number");
		// Dates are widened to whole months before checking; for example, a start in mid-March
		// becomes March 1 and an end in mid-May becomes the last day of May.
		Date startdate = DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue("startdate"));
		Date enddate = DateUtils.getLastDateOfMonth((Date) this.getModel().getValue("enddate"));

		// Checks run in a fixed order (number, name, type, start date, date order), and the first
		// failure notifies and stops the save.
		if (StringUtils.isEmpty(number)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请输入模板编码", "TemplatePlugin_0", "taxc-tpo", new Object[0]));
			return;
		}
		if (StringUtils.isEmpty(name)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请输入模板名称", "TemplatePlugin_1", "taxc-tpo", new Object[0]));
			return;
		}
		if (typeObject == null || StringUtils.isEmpty(typeObject.getString("id"))) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请选择模板类型", "TemplatePlugin_2", "taxc-tpo", new Object[0]));
			return;
		}
		if (startdate == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请输入模板生效日期", "TemplatePlugin_3", "taxc-tpo", new Object[0]));
			return;
		}
		if (enddate != null && (startdate.compareTo(enddate) > 0)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请模板生效日期不能晚于失效日期", "TemplatePlugin_4", "taxc-tpo", new Object[0]));
			return;
		}
		String type = typeObject.getString("id");
		// The type record is loaded to read uniquetype, which decides how strict the overlap check
		// is.
		DynamicObject templateType = BusinessDataServiceHelper.loadSingle(typeObject.get("id"), TPO_TEMPLATE_TYPE);
		// 判断模板唯一性，不能在同一个日期范围有相同的模板。（注：模板类型名称选项添加唯一性字段值，取值：唯一/不唯一/编码唯一）
		String uniqueType = templateType.getString("uniquetype");
		// "multiple" skips the conflict check; "number" limits conflicts to templates with the
		// same number; any other value checks every template of the same type.
		if (!"multiple".equals(uniqueType)) {
			Object idObj = this.getModel().getValue("id");
			QFilter qfilter = new QFilter("type", "=", type);
			if (idObj != null) {
				// Excludes the record being edited, so saving it again does not count as a
				// conflict with itself.
				qfilter = qfilter.and(new QFilter("id", "!=", idObj));
			}
			if ("number".equals(uniqueType)) {
				qfilter = qfilter.and(new QFilter("number", "=", number));
			}
			// An open-ended new template conflicts with any open-ended template, or any that
			// ends on or after its start date.
			if (enddate == null) {
				QFilter endFilter = QFilter.isNull("enddate");
				endFilter = endFilter.or(new QFilter("enddate", ">=", startdate));
				qfilter = qfilter.and(endFilter);
			} else {
				// With an end date, a conflict is an existing range that starts by the new end date
				// and ends on or after the new start date, treating a missing end date as open.
				QFilter overlapFilter = new QFilter("startdate", "<=", enddate);
				overlapFilter = overlapFilter.and(new QFilter("enddate", ">=", startdate).or(QFilter.isNull("enddate")));
				QFilter coverStartFilter = new QFilter("startdate", "<=", startdate);
				coverStartFilter = coverStartFilter.and(new QFilter("enddate", ">=", startdate).or(QFilter.isNull("enddate")));
				qfilter.and(overlapFilter.or(coverStartFilter));
			}
			// Any returned row is a conflict; the save stops with a notification and the grid JSON
			// is never requested.
			DynamicObjectCollection collection = QueryServiceHelper.query(TEMPLATE_ENTITY_NAME, "id,name",new QFilter[] { qfilter });
			if (collection != null && !collection.isEmpty()) {
				this.getView().showErrorNotification(ResManager.loadKDString("模板生效时间段已经有模板，请修改生效或失效日期",
						"TemplatePlugin_5", "taxc-tpo", new Object[0]));
				return;
			}
		}
		// Persisting happens later in actionSave, once the spread sends back its JSON.
		spreadOption(ACTION_SAVE);
	}

	private void spreadOption(String method) {
		// The spread is told to call back through "invokeAction" with the method name;
		// getSpreadJson returns nothing here, so the result arrives only through that callback.
		Map<String, String> params = new HashMap<>(4);
		params.put("callback", "invokeAction");
		params.put("invokemethod", method);
		// Records when the request was made, in milliseconds, in the page cache under "starttime".
		this.getPageCache().put("starttime", System.currentTimeMillis() + "");
		getSpreadDataModel().getSpreadJson(params);
	}

	public void doubleClickLockedCell(int r, int c) {
	}

	/**
	 * 设置
	 */
	private void settingClick() {
		// 弹框选择表类型，选中数据后缓存起来
		FormShowParameter showParameter = new FormShowParameter();
		// Modal dialog for picking an entity and its rows and columns; its result is handled in
		// closedCallBack under ACTIONID_SETTIING.
		showParameter.setFormId(SETTIING_FORM_ID);
		showParameter.setParentPageId(this.getView().getPageId()); // 设置父窗体
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The entity chosen last time (stored by closedCallBack) is passed back so the dialog
		// opens on it; it is null on first use.
		String entityid = TreeUtils.getCache(getPageCache(), "entityid", String.class);
		showParameter.setCustomParam("entityid", entityid);
		String type = getTemplateType();
		showParameter.setCustomParam("templateType", type);
		CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	// 表单关闭回调事件
	public void closedCallBack(ClosedCallBackEvent event) {

		// Two callbacks are handled: the settings dialog fills cells, and closing the
		// template-type list refreshes the view.
		Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
		// ACTIONID_SETTIING
		if (returnData != null && ACTIONID_SETTIING.equals(event.getActionId())) {
			List<Integer> selCols = getSpreadDataModel().getSelCols();
			List<Integer> selRows = getSpreadDataModel().getSelRows();
			// The selection is checked again here because it may have changed while the modal
			// dialog was open.
			if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择单元格", "TemplatePlugin_7", "taxc-tpo", new Object[0]));
				return;
			}
			// 选中单元格行列
			Boolean rowfill = (Boolean) returnData.get("rowfill");
			Boolean columnfill = (Boolean) returnData.get("columnfill");
			List<Map<String, Object>> column = (List<Map<String, Object>>) returnData.get("column");
			List<Map<String, Object>> row = (List<Map<String, Object>>) returnData.get("row");
			String entityid = (String) returnData.get("entityid");
			String entityname = (String) returnData.get("entityname");
			// 存储在缓存中
			TreeUtils.putCache(getPageCache(), "entityid", entityid);

			// 1、把column、row拼成[{r:1,c:1,v:'A1',rc:1,cc:1}]填充到spread本地方法
			// 格式:${表名#列名称#行名称}
			List<Map<String, Object>> updateCells = new ArrayList<>();
			// Filling starts at the first selected row and column: rows go down in the outer loop
			// and columns go right in the inner loop. Skipped root nodes do not use a row or
			// column.
			int rowId = selRows.get(0); // 纵向增长
			for (Map<String, Object> rowMap : row) {
				int colId = selCols.get(0);// 横向增长
				String rowValueId = (String) rowMap.get("id");
				if ("ROOT".equals(rowValueId)) {
					continue;
				}
				for (Map<String, Object> colMap : column) {
					String colValueId = (String) colMap.get("id");
					if ("ROOT".equals(colValueId)) {
						continue; // 根节点不填充数据
					}
					Map<String, Object> valMap = new HashMap<>(16);
					// 构造参数
					valMap.put("r", rowId);
					valMap.put("c", colId);
					String valText = entityname + "#" + (String) colMap.get("text") + "#"
							+ (String) rowMap.get("text");
					// Placeholder text is "entity#column#row" unless the row node's id starts with
					// the entity id, in which case the order becomes "entity#row#column".
					if (rowValueId.startsWith(entityid)) {
						// 列属性
						valText = entityname + "#" + (String) rowMap.get("text") + "#" + (String) colMap.get("text");
					}
					valMap.put("v", "${" + valText + "}");
					valMap.put("rc", 1);
					valMap.put("cc", 1);
					updateCells.add(valMap);

					// With columnfill false each row gets only its first non-root column. With
					// rowfill false only the first non-root row is filled. Example: start (2,3),
					// two rows, three columns, both true → six cells in rows 2–3, columns 3–5.
					if (!columnfill) { // 列生长
						break; // 只填充选中字段
					}
					colId++;
				}
				if (!rowfill) { // 行生长
					break; // 只填充选中字段
				}
				rowId++;
			}

			// 背景色填充
			Map<String, Object> features = new HashMap<>(4);
			Map<String, Object> styleMap = new HashMap<>(4);
			styleMap.put("bkc", "#d4ffaa"); // 背景色
			// The same cell list is used as the style range, so exactly the filled cells get the
			// background colour.
			features.put("range", updateCells);
			features.put("style", styleMap);

			// 更新数据
			getSpreadDataModel().updataValue(updateCells);
			getSpreadDataModel().setCellStyle(Lists.newArrayList(features));

		}
		// Checked apart from returnData, so the refresh happens even when the list returns
		// nothing.
		if (TPO_TEMPLATE_TYPE.equals(event.getActionId())) {
			this.getView().updateView();
		}
	}

	/**
	 * 预览
	 */
	public void actionView(String spreadJson) {
		// 先把数据取出来
		String json = SpreadUtils.getJson(spreadJson);
		String type = getTemplateType();
		Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);// 单据表
		Map<String, String> colsMap = TemplateUtils.getAllEntityFieldMap(listTab); // 所有字段map
		// 把spreadjson转换成保存在数据库中的标签格式
		Set<Entry<String, String>> entry = colsMap.entrySet();
		Iterator<Entry<String, String>> it = entry.iterator();
		while (it.hasNext()) {
			Entry<String, String> ent = it.next();
			// Reverse of afterBindData: each "${value}" becomes "${key}", the form that
			// TemplateUtils and the field map use.
			json = json.replace("${" + ent.getValue() + "}", "${" + ent.getKey() + "}");
		}
		// 把数据弄成tagmap
		Map<String, EntityField> fieldMap = TemplateUtils.getAllEntityShow(listTab);
		List<Sheet> sheets = SpreadUtils.getSheets(json, null);
		Date startdate = DateUtils.getFirstDateOfMonth((Date) getModel().getValue("startdate"));
		Date endDate = DateUtils.getLastDateOfMonth((Date) getModel().getValue("enddate"));
		// 单元格类型
		Map<String, FormulaVo> cellTypeMap = FormulaService.queryCellConfig(type, DateUtils.format(startdate),
				DateUtils.format(endDate), null);
		// 获取表单id加密字符串
		String pageId = MD5.md5crypt(this.getView().getPageId());
		String templateHtml = TemplateShowUtils.buildSbbHtml(sheets, fieldMap, cellTypeMap,"edit", pageId);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("tpo_templat_view");
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam("templateType", type);
		// The whole rendered HTML travels to the preview form as the custom parameter "json".
		showParameter.setCustomParam("json", templateHtml);

		this.getView().showForm(showParameter);
	}

	public void actionSave(String spreadJson) {
		boolean isSuccess = false;
		// Captured before doSave, because doSave writes the newly saved id into the model before
		// its formula steps; after a rollback the model would otherwise hold the id of a row that
		// was never committed.
		Object id = getModel().getValue("id");
		// The save runs in its own transaction; any Throwable from doSave marks it for rollback,
		// gives the model back the id it had and leaves isSuccess false.
		try(TXHandle h = TX.requiresNew()){
			try {
				isSuccess = doSave(spreadJson);
			}catch (Throwable t){
				h.markRollback();
				getModel().setValue("id", id);
				LOGGER.error("Template save error!!!",t);
			}
		}
		// The notification is shown after the transaction has closed, so success means it was
		// committed.
		// The data-changed flag is cleared on success only, so closing after a failure still warns.
		if (isSuccess) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "TemplatePlugin_9", "taxc-tpo", new Object[0]));
			getModel().setDataChanged(false);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "TemplatePlugin_12", "taxc-tpo", new Object[0]));
		}
		getView().sendFormAction(getView());
	}

	private boolean doSave(String spreadJson) {
		// 先把数据取出来
		String json = SpreadUtils.getJson(spreadJson);
		IDataModel model = getModel();
		Long idObj = (Long) model.getValue("id");
		DynamicObject template;
		// A null or 0 id creates a new template object; otherwise the stored one is loaded and
		// overwritten.
		if (idObj == null || idObj == DEFAULT_ID_VALUE) {
			template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_ENTITY_NAME);
		} else {
			template = BusinessDataServiceHelper.loadSingle(idObj, TEMPLATE_ENTITY_NAME);
		}
		String name = (String) model.getValue("name");
		String number = (String) model.getValue("number");
		Date startdate = DateUtils.getFirstDateOfMonth((Date) model.getValue("startdate"));
		Date enddate;
		// The two info logs record the end date before month widening and after the widening and
		// DateUtils.trunc.
		LOGGER.info(DateUtils.format((Date) model.getValue("enddate"), "yyyy-MM-dd HH:mm:ss"));
		enddate = DateUtils.getLastDateOfMonth((Date) model.getValue("enddate"));
		if(enddate !=null){
			enddate = DateUtils.trunc(enddate);
		}
		LOGGER.info(DateUtils.format(enddate, "yyyy-MM-dd HH:mm:ss"));
		// 设置实体字段值
		template.set("type", getModel().getValue("type")); // 模板类型
		template.set("number", number);
		template.set("name", name);
		template.set("startdate", startdate);
		template.set("enddate", enddate);
		template.set("updatetime", new Date());
		Map<String, String> colsMap = getColsMap();
		// 把spreadjson转换成保存在数据库中的标签格式
		Set<Entry<String, String>> entry = colsMap.entrySet();
		Iterator<Entry<String, String>> it = entry.iterator();
		while (it.hasNext()) {
			Entry<String, String> ent = it.next();
			// Stores placeholders in key form, the reverse of the swap done in afterBindData.
			json = json.replace("${" + ent.getValue() + "}", "${" + ent.getKey() + "}");
		}

		// 把数据弄成tagmap
		String type = getTemplateType();
		Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);// 关联字段
		Map<String, EntityField> fieldMap = new HashMap<>(16);
		// Field definitions of every entity linked to the type, with "#" as separator;
		// ImportService picks those used in the JSON, and the result is serialized into html_tag.
		for (Entry<String, String> entity : listTab.entrySet()) {
			fieldMap.putAll(TemplateUtils.getEntityFieldMap(entity.getKey(), "#", null));
		}
		Map<String, EntityField> mapEntity = ImportService.queryTemplateField(fieldMap, json);
		template.set("html_tag", SerializationUtils.toJsonString(mapEntity));
		template.set("content_tag", json);
		Object[] ids = SaveServiceHelper.save(new DynamicObject[] { template });
		// On a successful save the new primary key is pushed into the model, the stored content
		// and the page cache, so later steps and buttons see a saved template.
		if (EmptyCheckUtils.isNotEmpty(ids)) {
			DynamicObject saved = (DynamicObject) ids[0];
			model.setValue("id", saved.getPkValue());
			model.setValue("content_tag", json);
			getPageCache().put(TEMPLATEID, saved.getPkValue().toString());
		}

		Map<String, Object> map = getCopyTemplateNumAndId();
		// Formulas are copied only when this form was opened as a copy and the record had no id
		// before this save; saving the copy again takes the re-stamp branch instead.
		if (StringUtils.isNotBlank(map.get(ORIGINAL_ID)) && (idObj == null || idObj == DEFAULT_ID_VALUE)) {
			// 复制表单时，复制表间取数公式
			QFilter qFilter = new QFilter(TEMPLATEID, "=", map.get(ORIGINAL_ID).toString());
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
					FORMULA_ENTITY_NAME,
					"id,formulakey,name,formula,formulaname,describe,table,row,column,formulatype,title,content,celltype,templateid,updatetime,taxtype,templatenum",
					new QFilter[] { qFilter });
			if (dynamicObjects.length > 0) {
				SaveServiceHelper.save(copyFormula(dynamicObjects, model));
			}
		} else {
			// 查询tpo_formula_temp_edit表，更新taxtype、templatenum字段
			QFilter qFilter = new QFilter(TEMPLATEID, "=", String.valueOf(model.getValue("id")));
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(FORMULA_ENTITY_NAME, "id,taxtype,templatenum,updatetime",
					new QFilter[] { qFilter });
			List<DynamicObject> list = new ArrayList<>();
			DynamicObject typeObject = (DynamicObject) this.getModel().getValue("type");
			if (dynamicObjects.length > 0) {
				for (DynamicObject formula : dynamicObjects) {
					// Rows whose templatenum and taxtype already match the current number and type
					// are left alone. For example, after renaming the number from A to B, every
					// row still holding A is updated and saved.
					if(!(StringUtils.isNotBlank(formula.get(TEMPLATENUM))&&StringUtils.equals(number, (String)formula.get(TEMPLATENUM))&&
							StringUtils.isNotBlank(formula.getDynamicObject(TAXTYPE).getString("id"))&& StringUtils.equals(typeObject.getString("id"), formula.getDynamicObject(TAXTYPE).getString("id")))){
						formula.set(TEMPLATENUM, number);
						formula.set(TAXTYPE, typeObject.getString("id"));
						formula.set("updatetime", new Date());
						list.add(formula);
					}
				}
				if(!CollectionUtils.isEmpty(list)){
					SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
				}
			}
		}
		// Returns true whenever no exception was thrown; failures reach actionSave only as
		// exceptions.
		return true;
	}

	public void actionDownJson(String spreadJson) {
		// 把spreadjson转换成保存在数据库中的标签格式
		String json = SpreadUtils.getJson(spreadJson);
		Map<String, String> colsMap = getColsMap();
		Set<Entry<String, String>> entry = colsMap.entrySet();
		Iterator<Entry<String, String>> it = entry.iterator();
		while (it.hasNext()) {
			Entry<String, String> ent = it.next();
			json = json.replace("${" + ent.getValue() + "}", "${" + ent.getKey() + "}");
		}
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		// The file name is the template number followed by its name, with ".json" added.
		String name = getModel().getValue("number") + (String) getModel().getValue("name");

		String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".json", in, 5000);
		this.getView().openUrl(urls);

	}

	private Map<String, String> getColsMap() {
		// 获取所有字段
		String type = getTemplateType();
		// The field map is cached per template type under "<type>allField", so each type is
		// queried only once per page.
		Map<String, String> colsMap = TreeUtils.getCache(getPageCache(), type + "allField", Map.class);
		if (colsMap != null) {
			return colsMap;
		}
		if (type != null) {
			Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);// 关联字段
			colsMap = TemplateUtils.getAllEntityFieldMap(listTab);// 所有字段map
			TreeUtils.putCache(getPageCache(), type + "allField", colsMap);
			return colsMap;
		} else {
			// Without a type an empty map is returned and not cached, so placeholder swaps change
			// nothing.
			return new HashMap<>();
		}
	}

	public String getTemplateType() {
		DynamicObject typeObject = (DynamicObject) getModel().getValue("type");
		if (typeObject != null) {
			return typeObject.getString("id");
		}
		return null;
	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {

		Control control = (Control) evt.getSource();
		// Only the type field is filtered; F7 events from other fields pass through unchanged.
		if ("type".equals(control.getKey())) {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();

			String type = null;
			if (null != getView().getParentView()) {
				FormShowParameter showParameter = getView().getParentView().getFormShowParameter();
				Map<String, Object> customParams = showParameter.getCustomParams();
				type = (String)customParams.get("taxtype");
			}

			List<String> combos = new ArrayList<>();

			// The parent form's taxtype picks the allowed type ids. With no parent or no entry for
			// it, every key of TemplateTypeConstant.getMap() is offered.
			String[] types = TemplateTypeConstant.getTypeMap().get(type);
			if (null != types) {
				combos.addAll(Arrays.asList(types));
			} else {
				for (Map.Entry<String, String> entry : TemplateTypeConstant.getMap().entrySet()) {
					combos.add(entry.getKey());
				}
			}

			List<QFilter> list = new ArrayList<>();
			// Limits the F7 list to records whose id is in the allowed set.
			list.add(new QFilter("id", "in", combos.toArray(new String[0])));
			param.setListFilterParameter(new ListFilterParameter(list, (String) null));

		}

	}

	private void checkCellFormulaIsSelected() {
		// 判断是否选择了单元格
		List<Integer> selCols = getSpreadDataModel().getSelCols();
		List<Integer> selRows = getSpreadDataModel().getSelRows();
		Object type = this.getModel().getValue("type");
		// The type is checked first, so at most one notification is shown. The method only
		// notifies and returns nothing to its callers.
		if (type == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择模板类型", "TemplatePlugin_6", "taxc-tpo", new Object[0]));
			return;
		}
		if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择单元格", "TemplatePlugin_7", "taxc-tpo", new Object[0]));
			return;
		}
	}


	/**
	 * 读取 表格中保存的当前选择的单元格的label值
	 */
	private String getSpreadSelectedCellKey() {
		// Returns a JSON string; callers parse it into a map and read selectCellKey from it.
		return getSpreadDataModel().getSelectedCellKey();
	}

	/**
	 * 创建自定义参数
	 */
	public Map<String, Object> createCustomParams(Map<String, String> paramMap, IDataModel model) {
		DynamicObject typeObject = (DynamicObject) model.getValue("type");

		String taxType = typeObject.getString("id");// 模板类型
		String templateNumber = (String) model.getValue("number");
		String formulaKey = paramMap.get(SELECT_CELL_KEY);
		String templateId = String.valueOf(model.getValue("id"));
		// Looks for an existing type "1" formula with this cell key and template id; if one is
		// found, the first match fills the form.
		List<FormulaVo> formulaVoList = QueryFormulaService.queryDBFormulaByFormulaKey("1", formulaKey, templateId);
		Map<String, Object> customParams = new HashMap<>(16);
		if (null != formulaVoList && !formulaVoList.isEmpty()) {
			FormulaVo vo = formulaVoList.get(0);

			customParams.put(FORMULAKEY, formulaKey);
			customParams.put(FORMULATYPE, vo.getFormulaType());
			customParams.put(FORMULANAME, vo.getFormulaName());
			customParams.put(FORMULA, vo.getFormula());

			customParams.put(TABLE, vo.getTable());
			customParams.put(ROW, vo.getRow());
			customParams.put(COLUMN, vo.getColumn());
			customParams.put(CONTENT, vo.getContent());
			customParams.put(CELLTYPE, vo.getCellType());
			customParams.put(TITLE, vo.getTitle());
			customParams.put("name", vo.getName());

		} else {
			// With no stored formula the key itself is split on "#": "T#R#C" gives table T, row R,
			// column C. Keys with any other number of parts leave those three out.
			String[] splitKeys = formulaKey.split("#");
			if (splitKeys.length == 3) {
				customParams.put(TABLE, splitKeys[0]);
				customParams.put(ROW, splitKeys[1]);
				customParams.put(COLUMN, splitKeys[2]);
			}
			customParams.put(FORMULAKEY, formulaKey);
			customParams.put(FORMULATYPE, "1");
			customParams.put("name", paramMap.get("selectCellName"));
		}

		customParams.put(TAXTYPE, taxType);
		customParams.put(TEMPLATENUM, templateNumber);
		customParams.put(TEMPLATEID, templateId);
		customParams.put("from", "templateForm");
		// fromType depends on the type id: a prefix "zzs" or "qysds" keeps that prefix, exactly
		// "yhs" gives "yhs", and anything else gives "fjsf".
		if (taxType.startsWith("zzs")){
			customParams.put("fromType", "zzs");
		}else if(taxType.startsWith("qysds")){
			customParams.put("fromType", "qysds");
		}else if(taxType.equals("yhs")){
			customParams.put("fromType", "yhs");
		}else{
			customParams.put("fromType", "fjsf");
		}

		return customParams;
	}

	private Map<String, Object> getCopyTemplateNumAndId() {
		Map<String, Object> paramMap = new HashMap<>();
		Object originalId = null;
		Object object = this.getView().getFormShowParameter();
		// Only a bill opened in ADDNEW status with a non-blank pk id counts as a copy; otherwise
		// the ORIGINAL_ID entry is null.
		if (object instanceof BillShowParameter) {
			BillShowParameter showParameter = (BillShowParameter) object;
			OperationStatus status = showParameter.getStatus();
			Object pkId = showParameter.getPkId();
			// 如果此时状态是新增 ，并且pkId存在 是复制
			if (OperationStatus.ADDNEW == status && StringUtils.isNotBlank(pkId)) {
				originalId = pkId;
			}
		}
		paramMap.put(ORIGINAL_ID, originalId);
		return paramMap;
	}

	/**
	 * 复制需要copy的公式
	 */
	private DynamicObject[] copyFormula(DynamicObject[] dynamicObjects, IDataModel model) {
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
			for (DynamicObject source : dynamicObjects) {
				// Each copy is a new formula object. Type, number and template id come from the
				// current model, which doSave has already set to the new template's id, and the
				// cell and formula content comes from the source row.
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject(FORMULA_ENTITY_NAME);
				object.set(TAXTYPE, ((DynamicObject) model.getValue("type")).getString("id"));
				object.set(TEMPLATENUM, model.getValue("number"));
				object.set(TEMPLATEID, model.getValue("id"));
				object.set(FORMULAKEY, source.getString("formulakey"));
				object.set(TABLE, source.getString("table"));
				object.set(ROW, source.getString("row"));
				object.set(COLUMN, source.getString("column"));
				object.set(FORMULA, source.getString("formula"));
				object.set(TITLE, source.getString("title"));
				object.set(CONTENT, source.getString("content"));
				object.set(CELLTYPE, source.getString("celltype"));
				object.set("name", source.getString("name"));
				object.set(FORMULANAME, source.getString("formulaname"));
				object.set(FORMULATYPE, source.getString("formulatype"));
				object.set(DESCRIBE, source.getString("describe"));
				object.set("updatetime", new Date());
				list.add(object);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}
}
