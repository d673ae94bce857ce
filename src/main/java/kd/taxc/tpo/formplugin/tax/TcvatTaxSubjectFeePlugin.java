/*
 * Adds a filter-configuration action to the tpo_tcvat_taxrate list. The filterconfig item needs
 * exactly one selected row and checks that the record still exists. It then opens the
 * tpo_tcvat_filtercondition dialog modally, passing the saved JSON and the tctb_tax_main_form
 * entity. When the dialog closes with data under action id setting, closedCallBack reloads the
 * selected record and stores the returned description and JSON in its filtercondition and
 * conditionjson fields.
 */
package kd.taxc.tpo.formplugin.tax;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class TcvatTaxSubjectFeePlugin extends AbstractListPlugin {

	private static final String ENTRY_ENTITY = "entryentity";
	private static final String KEY_FILTERCONDITION = "filtercondition";
	private static final String KEY_CONDITIONJSON = "conditionjson";

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (evt.getItemKey().equals("filterconfig")) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
			// Any count other than one, including none, is rejected before the lookup.
			if (listSelectedRows.size() != 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("至多选中一行记录", "TcvatTaxSubjectFeePlugin_0", "taxc-tpo", new Object[0]));
				return;
			}
			// A query by primary key confirms the row still exists and fetches its saved JSON for
			// the dialog.
			DynamicObjectCollection selectRecords = QueryServiceHelper.query("tpo_tcvat_taxrate",
					"id,"+KEY_FILTERCONDITION+","+KEY_CONDITIONJSON, new QFilter[] { 
							new QFilter("id", "=",
											listSelectedRows.get(0).getPrimaryKeyValue()) });
			if (EmptyCheckUtils.isEmpty(selectRecords)) {
				getView().showErrorNotification(ResManager.loadKDString("选中的记录已被删除，请刷新界面",
						"TcvatTaxSubjectFeePlugin_1", "taxc-tpo", new Object[0]));
				return;
			}
			openSettingPage(selectRecords.get(0), ENTRY_ENTITY, KEY_CONDITIONJSON,
					"setting");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// 保存条件配置页面返回的过滤条件
		if ("setting".equals(evt.getActionId()) && evt.getReturnData() != null) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			BillList billList = getControl("billlistap");
			// The selection is read again when the dialog closes, so whichever row is at index 0
			// at that moment receives the result; at least one row must still be selected.
			ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
			// loadSingle returns an entity object that SaveServiceHelper.update can persist,
			// unlike the query rows used when opening the dialog.
			DynamicObject selectRecord = BusinessDataServiceHelper.loadSingle("tpo_tcvat_taxrate",
					 "id,"+KEY_FILTERCONDITION+","+KEY_CONDITIONJSON, new QFilter[] { 
							new QFilter("id", "=",
											listSelectedRows.get(0).getPrimaryKeyValue()) });
			if (EmptyCheckUtils.isEmpty(selectRecord)) {
				getView().showErrorNotification(ResManager.loadKDString("选中的记录已被删除，请刷新界面",
						"TcvatTaxSubjectFeePlugin_1", "taxc-tpo", new Object[0]));
				return;
			}
			// An empty return clears both stored fields to null. A cancelled dialog returns null,
			// which is ignored above, so the earlier condition stays.
			selectRecord.set(KEY_FILTERCONDITION, EmptyCheckUtils.isEmpty(filterData) ? null : filterData.get(TcvatBillFilterOperPlugin.KEY_FILTERDESCRIPTION));
			selectRecord.set(KEY_CONDITIONJSON, EmptyCheckUtils.isEmpty(filterData) ? null : filterData.get(TcvatBillFilterOperPlugin.KEY_FILTER_VALUE));
			SaveServiceHelper.update(selectRecord);
			// Refreshes the list so the saved description shows.
			getView().updateView();
		}
	}

	private void openSettingPage(DynamicObject selectedRow, String entityfield, String conditionjson, String actionId) {
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("tpo_tcvat_filtercondition");
		// This action id must match the one closedCallBack tests, or the returned data is not
		// saved.
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		// Fixed entity number; the dialog applies its field aliases only for this number.
		formshowParameter.setCustomParam("entityNumber", "tctb_tax_main_form");
		formshowParameter.setCaption(ResManager.loadKDString("条件配置", "TcvatTaxSubjectFeePlugin_2", "taxc-tpo", new Object[0]));
		// For a record that was never configured this value is null, so the dialog restores no
		// filter.
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formshowParameter);
	}

}
