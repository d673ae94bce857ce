/*
 * Backs the modal dialog that lists rules of one type for a report item and returns the user's
 * choice to its opener. The formulatype custom parameter decides which of three bill lists is
 * shown and filtered. afterCreateNewData stores that list's key in the page cache, where the OK
 * button and the refresh item look it up. Confirming, pressing new rule or clicking a hyperlink
 * returns a map flagged okreturn, newrule or editrule, then closes the dialog.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * kd.taxc.tpo.formplugin.multidimension.MultiDiFormulaSelectPlugin
 * 多报表-规则选择
 */
public class MultiDiFormulaSelectPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String BTNOK = "btnok";

    private static final String[] billListaps = new String[]{"billlistap", "billlistap1", "billlistap2"};
    private static final String BILLLISTKEY = "billlistkey";

    /**
     * Maps each formula type to its bill list; an unknown type falls back to billlistap when the
     * filter listener is attached.
     */
    public static Map<String, String> BILLLIST_TYPE_MAP = new HashMap<String, String>(4) {{
        put("fetchrule", "billlistap");
        put("checkrule", "billlistap1");
        put("stylerule", "billlistap2");
    }};


    public void registerListener(EventObject e) {
        init();
        // Hyperlink clicks are registered on all three lists, whichever one is visible.
        this.addHyperClickListener(billListaps);
    }

    @Override
    public void initialize() {
        init();

    }

    private void init() {

        String formulatype = (String)this.getView().getFormShowParameter().getCustomParam("formulatype");
        if(StringUtil.isNotEmpty(formulatype)) {
            String billListap = BILLLIST_TYPE_MAP.getOrDefault(formulatype, "billlistap");
            BillList billList = (BillList) this.getControl(billListap);
            if(null != billList) {
                // Only the list matching the type gets the rule filter.
                billList.addSetFilterListener(this::setFilter);
            }
        }
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btncancel", "btnok");
    }
    private void addHyperClickListener(String... controls) {
        for(String control : controls) {
            BillList billList = this.getControl(control);
            billList.addHyperClickListener(this);
        }
    }

    public void afterCreateNewData(EventObject e) {

        String formulatype = (String)this.getView().getFormShowParameter().getCustomParam("formulatype");

        // All lists are hidden first and the matching one is shown; for an empty or unknown type
        // none is shown and no key is cached.
        this.getView().setVisible(Boolean.FALSE, billListaps);
        if(StringUtil.isNotEmpty(formulatype)) {
            switch (formulatype){
                case "fetchrule":
                    this.getView().setVisible(Boolean.TRUE, "billlistap");
                    getPageCache().put(BILLLISTKEY,"billlistap");
                    break;
                case "checkrule":
                    this.getView().setVisible(Boolean.TRUE, "billlistap1");
                    getPageCache().put(BILLLISTKEY,"billlistap1");
                    break;
                case "stylerule":
                    this.getView().setVisible(Boolean.TRUE, "billlistap2");
                    getPageCache().put(BILLLISTKEY,"billlistap2");
                    break;
            }
        }
    }

    public void setFilter(SetFilterEvent e) {
        String cellid = (String)this.getView().getFormShowParameter().getCustomParam("cellid");

        if(StringUtil.isNotEmpty(cellid)) {
            List<QFilter> qFilters = e.getQFilters();
            // The added filter keeps rules of this model that either have fittype TYXGZ, or have
            // fittype BBXGZ with an entry for this report item; without cellid the list gets no
            // extra filter.
            QFilter cellQf = new QFilter("entryentity.reportitem.id", QCP.equals,Long.parseLong(cellid)).and("fittype","=","BBXGZ");

            QFilter fittype = new QFilter("fittype",QCP.equals,"TYXGZ").or(cellQf);

            QFilter qFilter = new QFilter("model",QCP.equals , this.getModelId()).and(fittype);
            qFilters.add(qFilter);
        }
    }

    private Long getModelId() {
        String model = (String)this.getView().getFormShowParameter().getCustomParam("model");
        // Falls back to 0 when no model parameter is given.
        return StringUtil.isNotEmpty(model) ? Long.parseLong(model) : 0L;
    }

    public void click(EventObject evt){
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            String billlistkey = getPageCache().get(BILLLISTKEY);
            BillList billList = (BillList)getControl(billlistkey);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if(selectedRows.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("没有选中行。", "MultiDiFormulaSelectPlugin_2", "taxc-tpo", new Object[0]));
            }else {
                // The opener's own custom parameters are returned with okreturn and the first
                // selected row's key added, so cellid, formulatype, model and row go back
                // unchanged.
                Map<String, Object> returnData = this.getView().getFormShowParameter().getCustomParams();
                returnData.put("okreturn", Boolean.TRUE);
                returnData.put("selectedRow", selectedRows.get(0).getPrimaryKeyValue());
                this.getView().setReturnData(returnData);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("newrule".equals(key)){
            String formulatype = (String)this.getView().getFormShowParameter().getCustomParam("formulatype");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("formulatype", formulatype);
            // Only formulatype and the newrule flag are returned; the opener decides how the rule
            // is created.
            customParams.put("newrule", "true");
            this.getView().setReturnData(customParams);
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }else if("refresh".equals(key)){
            String billlistkey = getPageCache().get(BILLLISTKEY);
            BillList billList = (BillList)getControl(billlistkey);
            billList.refresh();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {

        Map<String, Object> returnData = this.getView().getFormShowParameter().getCustomParams();

        BillList list = (BillList) args.getSource();

        String formulatype = (String)this.getView().getFormShowParameter().getCustomParam("formulatype");

        returnData.put("editrule", Boolean.TRUE);
        // The clicked row's key is returned with editrule so the opener can open that rule for
        // editing.
        returnData.put("selectedRow", list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        returnData.put("formulatype", formulatype);

        this.getView().setReturnData(returnData);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
