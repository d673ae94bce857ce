/*
 * Keeps a record's type equal to its parent's type. The parent picker offers only currently valid
 * records of the same type. Picking a parent fills an empty type. Changing a type that already had
 * a value clears the parent. Saving is cancelled if the parent's type differs or the parent no
 * longer loads.
 */
package kd.taxc.tpo.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.business.keysrc.KeySrcBusiness;

public class KeySrcPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit parent =  this.getView().getControl("parent");
        // The plugin is its own F7 listener, so beforeF7Select below runs before the parent list
        // opens.
        parent.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // Only Save is checked, and only when a parent is set.
        if(args.getSource() instanceof Save && getModel().getValue("parent")!=null){
            QFilter filter = new QFilter("id", "=", ((DynamicObject) getModel().getValue("parent")).getPkValue());
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("tpo_keytaxsrc", "type", filter.toArray());
            String type = (String) getModel().getValue("type");
            // A parent that no longer loads also cancels the save, with the same message.
            if(parent == null || !Objects.equals(type, parent.getString("type"))){
                this.getView().showErrorNotification(ResManager.loadKDString("子报表项目需与上级同一类型。", "KeySrcPlugin_0", "taxc-tpo"));
                args.setCancel(true);
            }
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ///限制上级数据范围。1.与子级相同类型。2.在有效范围内
        String type = (String) getModel().getValue("type");
        Date cur = new Date();
        QFilter typeFilter=new QFilter("type", "=", type);
        QFilter validFromFilter = new QFilter("validfrom", "<=", cur);
        // Comparing with now minus one day keeps parents that end today. At 10:00 on day D, a
        // validto of D 00:00 passes, but one of D-1 00:00 does not.
        QFilter validToFilter = new QFilter("validto", ">=", DateUtils.addDay(cur,-1));
        QFilter noValidToFilter = new QFilter("validto", "=", null);
        QFilter filter;
        // With no type chosen yet, only validity is checked, so parents of any type are offered.
        if (type == null)
            filter =  validFromFilter.and(validToFilter.or(noValidToFilter));
        else {
            filter = typeFilter.and(validFromFilter.and(validToFilter.or(noValidToFilter)));
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on every property change. The parent's type is copied only while the type is still
        // empty.
        if(getModel().getValue("parent")!=null){
            QFilter filter = new QFilter("id", "=", ((DynamicObject) getModel().getValue("parent")).getPkValue());
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("tpo_keytaxsrc", "type", filter.toArray());
            String type = (String) getModel().getValue("type");

            if (parent!=null&&type == null){
                getModel().setValue("type", parent.getString("type"));
            }
        }
        // Changing a type already set clears parent, so a parent of another type cannot remain
        // selected; an empty type filled from the parent keeps it.
        if ("type".equalsIgnoreCase(e.getProperty().getName()) && e.getChangeSet()[0].getOldValue() != null){
            getModel().setValue("parent",null);
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A parent that is already set on a new record, such as one passed in by the caller, sets
        // the type through KeySrcBusiness.queryParentType for the parent's id.
        if(!ObjectUtils.isEmpty(getModel().getValue("parent"))){
            Long id = ((DynamicObject) getModel().getValue("parent")).getLong("id");
            String type = KeySrcBusiness.queryParentType(id);
            getModel().setValue("type",type );
        }
    }
}
