/*
 * Lets the user pick a form definition for the projectname field and keeps entrynumber in step
 * with it. Clicking projectname opens a list of bill and base form metadata; the closed callback
 * copies the first selected row's name into projectname and its number into entrynumber, and
 * blanking projectname later clears entrynumber on the edited row.
 */
package kd.taxc.tpo.formplugin.tcept;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TceptBizDefEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final String PROJECTNAME = "projectname";
    public static final String ENTRYNUMBER = "entrynumber";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{PROJECTNAME});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The row index comes from the first change set entry, so the clear below targets the same
        // entry row that was edited.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (PROJECTNAME.equals(name)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Blank covers null as well as whitespace, so erasing the name also erases the number
            // chosen with it.
            if (StringUtil.isBlank(newValue)){
                this.getModel().setValue(ENTRYNUMBER,null,rowIndex);
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (PROJECTNAME.equals(key)) {
            // The list parameters are built for the form metadata entity, then the form id is
            // swapped for the tree list picker.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_formmeta", false);
            if (listShowParameter != null) {
                listShowParameter.setFormId("bos_devp_formtreelistf7");
                listShowParameter.setCaption(ResManager.loadKDString("通用表单选择","TceptBizDefEditPlugin_0","taxc-tpo"));
                // Both flags are false, so hidden and undeployed forms are listed too.
                listShowParameter.setCustomParam("onlyvisible", false);
                listShowParameter.setCustomParam("onlydeployed", false);
                List<QFilter> qFilters = new ArrayList();
                qFilters.add(new QFilter("modeltype", "in", Arrays.asList("BillFormModel", "BaseFormModel")));
                listShowParameter.getListFilterParameter().setQFilters(qFilters);
                // closedCallBack recognises this picker's return by the action id formCallBack.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the picker closed without a selection, and nothing changes.
        if ("formCallBack".equalsIgnoreCase(closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected row is used, even if several come back.
            String itemNumber = selectedRows.get(0).getNumber();
            this.getModel().setValue(PROJECTNAME, selectedRows.get(0).getName());
            this.getModel().setValue(ENTRYNUMBER, itemNumber);
        }
    }
}
