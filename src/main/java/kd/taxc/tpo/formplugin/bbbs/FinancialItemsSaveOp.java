/*
 * Validates saves of financial report item templates, then fills each template's project-detail
 * rows with values copied from the header. The validator added after the parent's validators
 * checks each record in turn. The selected accounting standard must exist, and the report type
 * must be listed for that standard. The effective dates must run forward and must not overlap
 * another template of the same standard and report type, whether stored or in the same batch. The
 * xmmx_table rows must be present, with unique pronumber values. Rows are stamped only when the
 * standard, report type, date-order and row checks pass; an overlap error does not stop the
 * stamping.
 */
package kd.taxc.tpo.formplugin.bbbs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.common.utils.AbstractEndDateUpdateSavePlugin;

/**
 * @Desc 保存操作
 */
public class FinancialItemsSaveOp extends AbstractEndDateUpdateSavePlugin {
    /**
     * Header field keys used in the overlap query filter and when reading dates from the stored
     * and batch records.
     */
    private static final String  kjzzhzd = "kjzzhzd";
    private static final String startdate = "startdate";
    private static final String enddate = "enddate";
    private static final String tabletype = "tabletype";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {


        // Keeps the validators registered by the parent save plugin ahead of the one appended
        // here.
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator(){
            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    String number = currentObj.getString("kjzzhzd");//会计准则对象
                    Date startTime = currentObj.getDate("startdate");//开始时间
                    Date endTime = currentObj.getDate("enddate");//结束时间
                    // Report type id as a string: it is matched against the ids of the allowed
                    // report types, parsed to a long for the overlap query and compared with other
                    // batch records.
                    String type = currentObj.getString("tabletype.id");//表类型对象ID
                    String onlykey = currentObj.getString("parent");
                    String kjzzhzdnumber = currentObj.getString("kjzzhzd.number");
                    // Standard id as a string: it is parsed to a long for the overlap query and
                    // compared with the standard ids of other records in the batch.
                    String kjzzhzdId = currentObj.getString("kjzzhzd.id");
                    String kjzzhzdProjectname = currentObj.getString("kjzzhzd.projectname");
                    String typeName = currentObj.getString("tabletype.name");

                    // Loads the selected standard by its id from tpo_tccit_bizdef_kjzz to confirm
                    // it still exists; an empty result rejects the record and skips all further
                    // checks for it.
                    DynamicObject[] kjzds = BusinessDataServiceHelper.load("tpo_tccit_bizdef_kjzz", "id",
                            new QFilter[] {new QFilter("id", "=", ((DynamicObject) currentObj.get("kjzzhzd")).getLong("id"))});
                    if (kjzds == null || kjzds.length == 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("不存在会计准则或会计制度：%s .", "FinancialItemsSaveOp_0", "taxc-tpo",
                                (new Object[] {((DynamicObject) currentObj.get("kjzzhzd")).getString("projectname")})));
                    } else {
                        // Loads every report type whose entry rows list this standard. The chosen
                        // tabletype id must be one of theirs, otherwise the not-found error is
                        // raised, the same error as when no report type lists the standard at all.
                        DynamicObject[] reportTypes = BusinessDataServiceHelper.load("tpo_reporttype", "id,entryentity.sykjzzhzd,entryentity.presetrule", new QFilter[] {new QFilter("entryentity.sykjzzhzd", "=", ((DynamicObject) currentObj.get("kjzzhzd")).getLong("id"))});
                        if (reportTypes!= null && reportTypes.length > 0){
                            List<String> reportTypeIds = Arrays.stream(reportTypes).map(o -> (o.getString("id"))).collect(Collectors.toList());
                            if (reportTypeIds == null || !reportTypeIds.contains(type)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("会计准则或会计制度：%1$s 不存在报表类型：%2$s.", "FinancialItemsSaveOp_1", "taxc-tpo",
                                        new Object[] {((DynamicObject) currentObj.get(kjzzhzd)).getString("projectname"), currentObj.getString("tabletype.name")}));
                            } else {
                                // The date order is checked only when both dates are present: a
                                // start after the end, or a start equal to the end, is rejected. A
                                // missing date on either side skips this check and gets a default
                                // below.
                                if (null != endTime && null != startTime && startTime.after(endTime)) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("模板生效开始时间不能晚于结束时间.", "FinancialItemsSaveOp_2", "taxc-tpo",
                                            new Object[0]));
                                } else if (null != endTime && null != startTime && startTime.equals(endTime)){
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("模板生效开始时间不能等于结束时间.", "FinancialItemsSaveOp_3", "taxc-tpo",
                                            new Object[0]));
                                }else {
                                    // A missing start defaults to the current moment and a missing
                                    // end to a fixed far-future date, so the overlap tests below
                                    // always work on a complete range for the record being saved.
                                    boolean startTimeIsNull = false;//判断开始时间是否为空
                                    if(null==startTime){
                                        startTimeIsNull = true;
                                        startTime = new Date();
                                    }
                                    boolean endTimeIsNull = false;
                                    if(null==endTime){
                                        endTimeIsNull = true;
                                        endTime = DateUtils.stringToDate("2099-12-31");
                                    }
                                    // 与数据库中已经存在的数据比较有效期是否重叠
                                    Object id = currentObj.get("id");
                                    Long standardId = Long.valueOf(kjzzhzdId);
                                    Long tableTypeId = Long.valueOf(type);
                                    // Queries stored records of the same entity with the same
                                    // standard and report type. The record's own stored copy is
                                    // skipped by id, so re-saving an existing template does not
                                    // collide with itself.
                                    DynamicObjectCollection colls = QueryServiceHelper.query(currentObj.getDataEntityType().getExtendName(), "id,startdate,enddate",
                                            new QFilter[]{new QFilter(kjzzhzd, "=", standardId).and(tabletype, "=", tableTypeId)});
                                    for (DynamicObject exist : colls) {
                                        if (id.equals(exist.get("id"))) {
                                            continue;
                                        }
                                        Date existStart = exist.getDate(startdate);
                                        Date existEnd = exist.getDate(enddate);
                                        // A stored record with no end date is treated as ending
                                        // now, not at the far-future default used for the record
                                        // being saved.
                                        if (null == existEnd){
                                            existEnd = new Date();
                                        }
                                        // Closed-interval test: two ranges conflict when the other
                                        // start is not after this end and the other end is not
                                        // before this start. Ranges that share a boundary instant
                                        // therefore still conflict; for example, a template ending
                                        // at the instant this one starts is rejected. A record
                                        // without a start date never conflicts.
                                        if (null!=existStart && !existStart.after(endTime) && !existEnd.before(startTime)) {
                                            // One error is added per conflicting record, and the
                                            // later checks for this record still run, so its rows
                                            // can be stamped even after an overlap error.
                                            this.addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString("同一有效期内，已存在相同的会计准则或会计制度和报表类型：%1$s、%2$s.", "FinancialItemsSaveOp_4", "taxc-tpo",
                                                            new Object[0]), kjzzhzdProjectname, typeName));
                                        }
                                    }
                                    // 与本次一起保存的其他数据比较有效期是否重叠
                                    if(dataEntities.length>1){
                                        // The other records of the same standard and report type
                                        // saved in the same batch are compared by their dates.
                                        // One error is added for each conflicting record, and new
                                        // records that share an id are skipped.
                                        for (ExtendedDataEntity otherEntity : dataEntities) {
                                            DynamicObject obj = otherEntity.getDataEntity();
                                            // This record's range, with its defaults already
                                            // applied, is compared with the other batch member's
                                            // raw dates; a missing end on the other member is
                                            // again treated as now.
                                            if (!currentObj.getString("id").equals(obj.getString("id")) && kjzzhzdId.equals(obj.getString("kjzzhzd.id")) && type.equals(obj.getString("tabletype.id"))) {
                                                Date existStart = obj.getDate(startdate);
                                                Date existEnd = obj.getDate(enddate);
                                                if (null == existEnd){
                                                    existEnd = new Date();
                                                }
                                                if (null!=existStart && !existStart.after(endTime) && !existEnd.before(startTime)) {
                                                    this.addErrorMessage(dataEntity, String.format(
                                                            ResManager.loadKDString("同一有效期内，已存在相同的会计准则或会计制度和报表类型：%1$s、%2$s.", "FinancialItemsSaveOp_4", "taxc-tpo",
                                                                    new Object[0]), kjzzhzdProjectname, typeName));
                                                }
                                            }
                                        }
                                    }
                                    // The detail rows are checked whether or not overlap errors
                                    // were added above.
                                    DynamicObjectCollection subColls = currentObj.getDynamicObjectCollection("xmmx_table");
                                    if (subColls == null || subColls.size() < 1) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("项目明细不能为空，请至少填写一行数据", "FinancialItemsSaveOp_5", "taxc-tpo",
                                                new Object[0]));
                                    } else {
                                        // Counts how often each pronumber occurs among the detail
                                        // rows. Any count above one is reported once for that
                                        // number and blocks the stamping step; for example,
                                        // numbers A, B, A give A=2 and B=1, which is one error,
                                        // for A.
                                        Map<String,Integer> pronumberCounts = new HashMap<>(12);
                                        for (DynamicObject dynamicObject : subColls) {
                                            if (pronumberCounts.get(dynamicObject.get("pronumber")) != null){
                                                pronumberCounts.put(dynamicObject.get("pronumber").toString(),pronumberCounts.get(dynamicObject.get("pronumber")) + 1);
                                            } else {
                                                pronumberCounts.put(dynamicObject.get("pronumber").toString(),1);
                                            }
                                        }
                                        List<String> duplicateNumbers = new ArrayList<>(12);
                                        Iterator<Map.Entry<String, Integer>> iterator = pronumberCounts.entrySet().iterator();
                                        while (iterator.hasNext()) {
                                            Map.Entry<String, Integer> next = iterator.next();
                                            if (next.getValue() > 1) {
                                                duplicateNumbers.add(next.getKey());
                                            }
                                        }
                                        if (duplicateNumbers != null && duplicateNumbers.size() > 0) {
                                            for (String duplicateNumber : duplicateNumbers) {
                                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码%s已存在.", "FinancialItemsSaveOp_6", "taxc-tpo",
                                                        new Object[0]), duplicateNumber));
                                            }
                                        } else {
                                            // These header audit values are copied onto every row,
                                            // so each row carries its template's standard, type,
                                            // range and authorship.
                                            Date createtime = currentObj.getDate("createtime");//创建日期
                                            String creator = currentObj.getString("creator.id");//创建者
                                            String modifier = currentObj.getString("modifier.id");//修改者
                                            for (DynamicObject dynamicObject : subColls) {
                                                // Writes the end date, possibly defaulted, back to
                                                // the header; a defaulted start is copied only into
                                                // the rows' startdatecopy, never into the header
                                                // startdate.
                                                currentObj.set("enddate", endTime);
                                                // Each row gets fixed enable and status values, its
                                                // own id as masteridfield and its proname as
                                                // entryname.
                                                dynamicObject.set("enablecopy", "1");
                                                dynamicObject.set("statuscopy", "C");
                                                dynamicObject.set("kjzzhzdcopy", currentObj.get("kjzzhzd"));
                                                dynamicObject.set("tabletypecopy", type);
                                                dynamicObject.set("startdatecopy", startTime);
                                                dynamicObject.set("enddatecopy", endTime);
                                                dynamicObject.set("modifytimecopy", new Date());
                                                dynamicObject.set("masteridfield",dynamicObject.get("id"));
                                                dynamicObject.set("createtimecopy", createtime);
                                                dynamicObject.set("createrfield", creator);
                                                dynamicObject.set("modifierfield", modifier);
                                                dynamicObject.set("entryname", dynamicObject.get("proname"));
                                                // The boolean leaf flag is stored as the string "1"
                                                // or "0".
                                                dynamicObject.set("leafcopy", dynamicObject.getBoolean("leaf") ? "1" : "0");
                                            }

                                        }
                                    }
                                }
                            }

                        }else {
                            // Reached when no report type lists this standard at all.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("会计准则或会计制度：%1$s 不存在报表类型：%2$s.", "FinancialItemsSaveOp_1", "taxc-tpo",
                                    new Object[] {((DynamicObject) currentObj.get(kjzzhzd)).getString("projectname"), currentObj.getString("tabletype.name")}));
                        }
                    }

                }
            }
        });
    }
}
