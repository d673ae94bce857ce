/*
 * Edits a template type record. On save it rejects a duplicate number, loads the existing record
 * or creates one whose id is its number, copies the header fields and entry rows from the form,
 * then saves and closes. The "add" button opens an entity tree modal, and each entity it returns
 * becomes a new entry row.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模板类型编辑插件
 */
public class TemplateTypePlugin extends AbstractFormPlugin implements ICloseCallBack {

    @Override
    public void registerListener(EventObject e) {
        // Listens on both toolbars, so the save, add and del keys all reach itemClick.
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("rowtoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("save".equals(key)) {
            Object id = this.getModel().getValue("id");
            Object number = this.getModel().getValue("number");
            // For a new record with number X the query is number = X OR id = X; when editing
            // record 5 it is number = X AND id != 5.
            QFilter numberFilter = new QFilter("number", "=", number);
            // When editing, the record itself is excluded so keeping its number is not a
            // duplicate; a new record takes its number as id, so no record may hold that id.
            if (id != null) {
                numberFilter = numberFilter.and(new QFilter("id", "!=", id));
            }
            if (id == null || "".equals(id.toString().trim())) {
                numberFilter = numberFilter.or(new QFilter("id", "=", number));
            }
            DynamicObjectCollection collection = QueryServiceHelper.query(this.getView().getEntityId(),
                "id,name", new QFilter[] {numberFilter});
            // Any row matched blocks the save, and nothing has been written at that point.
            if (collection != null && !collection.isEmpty()) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("模板类型编码不能重复", "TemplateTypePlugin_0", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            DynamicObject templateType = null;
            // 修改时
            if (id != null && !"".equals(id.toString().trim())) {
                // When editing, the stored record is loaded, so fields not copied below keep their
                // saved values.
                templateType = BusinessDataServiceHelper.loadSingle(id, this.getView().getEntityId());
            } else {
                // 增加时
                templateType = BusinessDataServiceHelper.newDynamicObject(this.getView().getEntityId());
                templateType.set("id", number);
            }
            templateType.set("number", number);
            templateType.set("name", this.getModel().getValue("name"));
            templateType.set("maintable", this.getModel().getValue("maintable"));
            templateType.set("uniquetype", this.getModel().getValue("uniquetype"));
            templateType.set("taxtype", this.getModel().getValue("taxtype"));
            // 实体
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            // The form's entry collection replaces the record's rows as a whole, so rows removed
            // on the form are gone after saving.
            templateType.set("entryentity", entries);

            SaveServiceHelper.save(new DynamicObject[] {templateType});
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功！", "TemplateTypePlugin_2", "taxc-tctb-formplugin", new Object[0]));
            // The model is marked unchanged so that the close that follows does not treat the form
            // as holding unsaved edits.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
        if ("add".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tpo_entity_tree");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_entity_tree");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
        if ("del".equals(key)) {
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("tpo_entity_tree".equals(event.getActionId())) {
            List<Map<String, String>> list = (List<Map<String, String>>)event.getReturnData();
            if (list == null) {
                return;
            }
            // beginInit/endInit suppress change handling while the rows are added, so updateView
            // is needed to redraw the entry grid.
            getModel().beginInit();
            for (Map<String, String> map : list) {
                int index = getModel().createNewEntryRow("entryentity");
                getModel().setValue("entityid", map.get("id"), index);
                getModel().setValue("entityname", map.get("name"), index);
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }
}
