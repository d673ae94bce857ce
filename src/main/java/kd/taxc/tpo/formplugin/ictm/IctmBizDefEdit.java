/*
 * Edit-form plugin for a business definition whose entry rows can point at other rows through a
 * parent lookup. It limits the parent lookup to rows of the same saved definition. It also
 * replaces the standard entry-row delete with a guarded one. That delete refuses any row still
 * referenced as a parent, deletes saved rows through a backend operation, and only then removes
 * the row from the grid.
 */
package kd.taxc.tpo.formplugin.ictm;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class IctmBizDefEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * 业务定义
     * 父级查询lookup
     */
    private static final String PARENT = "parent";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parentBasedata = this.getView().getControl(PARENT);
        // Without this registration the parent lookup opens unfiltered. beforeF7Select acts only
        // when the event's property is named parent, compared ignoring case.
        parentBasedata.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            String name = beforeF7SelectEvent.getProperty().getName();
            if (PARENT.equalsIgnoreCase(name)) {
                // An id of 0 means the definition has not been saved yet, so its entries cannot be
                // matched by the bizdef field.
                long id = this.getModel().getDataEntity().getLong("id");
                QFilter filter;
                if (id != 0) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    String subNumber = (String) this.getModel().getValue("subnumber", rowIndex);
                    // Lists only entries of this definition and leaves out the current row's own
                    // subnumber, so a row cannot pick itself as its parent.
                    filter = new QFilter("bizdef", "=", id).and(new QFilter("number", "!=", subNumber));
                } else {
                    // For an unsaved definition the list is restricted to id -1 instead of showing
                    // entries of other definitions.
                    filter = new QFilter("id", "=", -1L);
                }
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                // 添加过滤条件
                qFilters.add(filter);
                // A row has one parent, so multi-select is turned off. The filter is appended to
                // the list's existing filters, not put in their place.
                formShowParameter.setMultiSelect(false);
            }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof DeleteEntry) {
            // The platform's own delete is cancelled first, so the row is removed only after the
            // checks below pass.
            e.setCancel(true);
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("没有选中行", "IctmBizDefEdit_0", "taxc-tpo", new Object[0]));
                return;
            }
            // Only the first selected row is handled, even when several are selected.
            int rowIndex = selectRows[0];
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            Long rowId = rowObj != null ? rowObj.getLong("id") : 0L;
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // Collects the parent ids referenced by the rows in the grid. A row whose id is in
            // this set is some row's parent and is kept.
            Set<Long> parentIds = rows.stream().filter(o -> o.get("parent") != null).map(o -> o.getLong("parent.id")).collect(Collectors.toSet());
            if (parentIds.contains(rowId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("存在引用，删除失败","IctmBizDefEdit_1" , "taxc-tpo", new Object[0]));
                return;
            }
            // A row id of 0 marks a row that was never saved, so it is only removed from the grid.
            // A saved row is deleted through the delete operation on tpo_ictm_bizdef_entry, and a
            // failed delete leaves the grid untouched.
            if (rowId != 0) {
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "tpo_ictm_bizdef_entry", new Object[]{rowId}, OperateOption.create());
                if (!deleteResult.isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("存在引用，删除失败", "IctmBizDefEdit_1", "taxc-tpo", new Object[0]));
                    return;
                }
            }
            this.getModel().deleteEntryRow("entryentity", rowIndex);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "IctmBizDefEdit_2", "taxc-tpo", new Object[0]));
        }
    }
}
