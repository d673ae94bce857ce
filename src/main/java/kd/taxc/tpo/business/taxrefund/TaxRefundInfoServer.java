/*
 * Validates, stores, looks up and removes downstream tax refund records, all in the entity named
 * by the entityName field. Callers pass each record as a map of field name to value.
 * saveTaxRefundInfo and saveOrUpdateTaxRefund run every map through a chain of checks: required
 * keys, then amount digits, then, for new records, a duplicate lookup by declaration number and
 * tax category. Maps that fail become small result maps with failnum and errormsg, while the maps
 * that pass are still saved in the same call. deleteTaxRefundInfo removes records by declaration
 * number but keeps any marked refunded or vouchered, and queryTaxRefundInfo returns matching ids.
 */
package kd.taxc.tpo.business.taxrefund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.common.vo.ResultResponse;

import org.apache.commons.collections.CollectionUtils;

public class TaxRefundInfoServer {

    /**
     * Entity name shared by every query, save and delete below, and by bill number generation.
     */
    private String entityName = "tpo_tax_refund_info";

    private static Log logger = LogFactory.getLog(TaxRefundInfoServer.class);

    /**
     * 批量查询下游退税信息id
     *
     * @param orgIds       组织
     * @param declareTypes 申报类型
     * @param taxTypes     税种
     * @param periods      期间集合
     * @return 返回id
     */
    public List<Long> queryTaxRefundInfo(List<Long> orgIds, List<String> declareTypes, List<Long> taxTypes, Map<Date, Date> periods) {
        // The three list filters are always applied together, so a record must match an org, a tax
        // category and a declaration type from the given lists.
        List<QFilter> qFilters = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter taxTypeFilter = new QFilter("taxcategory", "in", taxTypes);
        QFilter declareTypeFilter = new QFilter("declaretype", "in", declareTypes);
        qFilters.add(orgFilter);
        qFilters.add(taxTypeFilter);
        qFilters.add(declareTypeFilter);
        // With an empty period map no date condition is added, and records from any period match.
        if (CollectionUtils.isNotEmpty(periods.entrySet())) {
            List<QFilter> dateFilters = new ArrayList<>();
            periods.forEach((key, value) -> {
                // Each entry widens to whole months: a key in month M and a value in month N
                // require startdate on or after the first day of M and enddate on or before the
                // last day of N.
                QFilter startdateQ = new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(key));
                QFilter enddateQ = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(value));
                dateFilters.add(startdateQ.and(enddateQ));
            });
            // The per-period conditions are meant to be alternatives, so a record matching any one
            // period qualifies.
            QFilter dateFilter = dateFilters.get(0);
            for (int i = 1; i < dateFilters.size(); i++) {
                dateFilter.or(dateFilters.get(i));
            }
            qFilters.add(dateFilter);

        }
        // Only the id column is read, and each row's id becomes one element of the returned list
        // in query order.
        DynamicObjectCollection collection = QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0]));
        return collection.stream().map(c -> c.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Inserts only new records; each map is checked on its own, so one bad entry does not block
     * the others. The fail response lists only the failing entries' result maps, and the success
     * response carries an empty list.
     */
    public ResultResponse saveTaxRefundInfo(List<Map<String, Object>> taxRefundInfoList) {
        List<Map<String, Object>> enableSaveInfoList = new ArrayList<>(taxRefundInfoList.size());
        //校验未通过的结果集合
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Checks stop at the first failing rule, so each rejected map yields exactly one result
        // map.
        for (Map<String, Object> taxRefundInfo : taxRefundInfoList) {
            ResultResponse checkResult = checkTaxRefundInfo(taxRefundInfo);
            if (!checkResult.getSuccess()) {
                resultList.add((Map) checkResult.getData());
                continue;
            }
            enableSaveInfoList.add(taxRefundInfo);
        }
        // Saving is skipped when every entry failed, so no empty save call is made.
        if (CollectionUtils.isNotEmpty(enableSaveInfoList)) {
            save(enableSaveInfoList);
        }
        if (CollectionUtils.isNotEmpty(resultList)) {
            return ResultResponse.fail("fail", resultList);
        } else {
            return ResultResponse.success("ok", resultList);
        }
    }

    /**
     * Same flow as saveTaxRefundInfo, but a map carrying an id is treated as an update and skips
     * the duplicate check.
     */
    public ResultResponse saveOrUpdateTaxRefund(List<Map<String, Object>> taxRefundInfoList) {
        List<Map<String, Object>> enableSaveInfoList = new ArrayList<>(taxRefundInfoList.size());
        //校验未通过的结果集合
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Map<String, Object> taxRefundInfo : taxRefundInfoList) {
            ResultResponse checkResult = checkTaxRefundInfoForUpdate(taxRefundInfo);
            if (!checkResult.getSuccess()) {
                resultList.add((Map) checkResult.getData());
                continue;
            }
            enableSaveInfoList.add(taxRefundInfo);
        }
        if (CollectionUtils.isNotEmpty(enableSaveInfoList)) {
            // Unlike save, no status fields are forced here, so the values supplied in the maps
            // are stored as given.
            saveOrUpdate(enableSaveInfoList);
        }
        if (CollectionUtils.isNotEmpty(resultList)) {
            return ResultResponse.fail("fail", resultList);
        } else {
            return ResultResponse.success("ok", resultList);
        }

    }


    /**
     * Returns a fail response listing the protected declaration numbers, while the remaining
     * numbers are still deleted in the same call.
     */
    public ResultResponse deleteTaxRefundInfo(List<String> declareNumList) {
        logger.info("需删除编码集合deleteDeclareNumList：%s", String.join(",", declareNumList));
        // 下游退税状态为已退税、凭证状态为已生成的申报表编号不能删除
        QFilter statusFilter = new QFilter("taxrefundstatus", "=", "1").or("isvoucher", "=", "1");
        // Loads only records for the requested numbers whose refund status or voucher flag is "1";
        // these are the rows that must survive.
        DynamicObjectCollection notDelRefundInfos = QueryServiceHelper.query(entityName, "id,declarenum,taxrefundstatus,isvoucher", new QFilter[]{
                new QFilter("declarenum", "in", declareNumList), statusFilter});
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (DynamicObject taxRefundInfo : notDelRefundInfos) {
            Map<String, Object> resultMap = new HashMap<>();
            String declarenum = taxRefundInfo.getString("declarenum");
            // Refund status is tested first, so a record with both flags set gets only the
            // refund-status message.
            if ("1".equals(taxRefundInfo.getString("taxrefundstatus"))) {
                resultMap.put("errormsg", String.format(ResManager.loadKDString("操作失败。申报表编号：%s 的下游退税信息为未退税或未生成凭证时才能操作", "TaxRefundInfoServer_0", "taxc-tpo", new Object[0]), declarenum));
                resultMap.put("failnum", declarenum);
                resultList.add(resultMap);
            } else if ("1".equals(taxRefundInfo.getString("isvoucher"))) {
                resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s 退税信息凭证状态为已生成凭证不允许删除", "TaxRefundInfoServer_1", "taxc-tpo", new Object[0]), declarenum));
                resultMap.put("failnum", declarenum);
                resultList.add(resultMap);
            }
        }
        // A declaration number is excluded from deletion if any one of its records is protected,
        // even when other records share that number.
        List<String> notDelDeclareNum = notDelRefundInfos.stream().map(e -> e.getString("declarenum")).collect(Collectors.toList());
        List<String> canDelDeclareNum = declareNumList.stream().filter(e -> !notDelDeclareNum.contains(e)).collect(Collectors.toList());
        logger.info("可删除编码集合deleteDeclareNumList：%s", String.join(",", canDelDeclareNum));
        // Deletes every record whose declaration number is in the remaining list, across all tax
        // categories.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("declarenum", "in", canDelDeclareNum)});
        if (CollectionUtils.isNotEmpty(resultList)) {
            return ResultResponse.fail("fail", resultList);
        } else {
            return ResultResponse.success("ok", resultList);
        }

    }

    /**
     * Builds one new entity object per map and saves all of them in a single batch call.
     */
    private void save(List<Map<String, Object>> enableSaveInfoList) {
        List<DynamicObject> saveObjectList = new ArrayList<>(enableSaveInfoList.size());
        for (Map<String, Object> taxRefundInfo : enableSaveInfoList) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
            // Map keys are used directly as field names, so they must match the entity's field
            // keys.
            taxRefundInfo.forEach((key, value) -> object.set(key, value));
            // Each record gets its own newly generated bill number, so any billno supplied in the
            // map is replaced.
            String billno = DeclareServiceHelper.generateSBBNo(entityName);
            object.set("billno", billno);
            // These fixed values are set after the map is copied, so they always override caller
            // values: new records start completed, from data source "0", not refunded and without
            // voucher.
            object.set("billstatus", "C");
            object.set("datasource", "0");
            object.set("taxrefundstatus", "0");
            object.set("isvoucher", "0");
            saveObjectList.add(object);
        }
        SaveServiceHelper.save(saveObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * Entries with an id are treated as updates and entries without one as inserts; both end up in
     * one save call.
     */
    private void saveOrUpdate(List<Map<String, Object>> enableSaveInfoList) {
        List ids = new ArrayList<>(enableSaveInfoList.size());
        List<DynamicObject> saveObjectList = new ArrayList<>(enableSaveInfoList.size());
        for (Map<String, Object> taxRefundInfo : enableSaveInfoList) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
            taxRefundInfo.forEach((key, value) -> object.set(key, value));
            // Only new records get a generated bill number; updates keep whatever billno the map
            // supplies.
            if (Objects.isNull(taxRefundInfo.get("id"))) {
                String billno = DeclareServiceHelper.generateSBBNo(entityName);
                object.set("billno", billno);
            } else {
                // Raw list, since ids arrive as untyped map values and are passed to the delete
                // call as an Object array.
                ids.add(taxRefundInfo.get("id"));
            }
            saveObjectList.add(object);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (CollectionUtils.isNotEmpty(ids)) {
            // Existing rows are deleted by primary key before the save, so each updated record is
            // written again from the map's contents.
            DeleteServiceHelper.delete(entityType, ids.toArray());
        }
        if (CollectionUtils.isNotEmpty(saveObjectList)) {
            SaveServiceHelper.save(saveObjectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Order matters: checkAmountField casts fields that checkField has first confirmed are
     * present.
     */
    private ResultResponse checkTaxRefundInfo(Map<String, Object> taxRefundInfo) {
        ResultResponse checkFieldResult = checkField(taxRefundInfo);
        if (!checkFieldResult.getSuccess()) {
            return checkFieldResult;
        }
        ResultResponse checkAmountFieldResult = checkAmountField(taxRefundInfo);
        if (!checkAmountFieldResult.getSuccess()) {
            return checkAmountFieldResult;
        }
        ResultResponse existData = checkExistData(taxRefundInfo);
        if (!existData.getSuccess()) {
            return existData;
        }
        return ResultResponse.success("ok", true);
    }

    /**
     * A non-null id means the record already exists, so the duplicate check, which would find that
     * record itself, is skipped.
     */
    private ResultResponse checkTaxRefundInfoForUpdate(Map<String, Object> taxRefundInfo) {
        ResultResponse checkFieldResult = checkField(taxRefundInfo);
        if (!checkFieldResult.getSuccess()) {
            return checkFieldResult;
        }
        ResultResponse checkAmountFieldResult = checkAmountField(taxRefundInfo);
        if (!checkAmountFieldResult.getSuccess()) {
            return checkAmountFieldResult;
        }
        if (Objects.isNull(taxRefundInfo.get("id"))) {
            ResultResponse existData = checkExistData(taxRefundInfo);
            if (!existData.getSuccess()) {
                return existData;
            }
        }
        return ResultResponse.success("ok", true);
    }

    /**
     * A record counts as a duplicate when the same declaration number and tax category are already
     * stored; other fields are not compared.
     */
    private ResultResponse checkExistData(Map<String, Object> taxRefundInfo) {
        String declarenum = (String) taxRefundInfo.get("declarenum");
        // The cast requires the tax category value to be a Long.
        Long taxcategory = (Long) taxRefundInfo.get("taxcategory");
        QFilter filter = new QFilter("declarenum", "=", declarenum).and("taxcategory", "=", taxcategory);
        boolean exists = QueryServiceHelper.exists(entityName, new QFilter[]{filter});
        Map<String, Object> resultMap = new HashMap<>();
        if (exists) {
            resultMap.put("failnum", declarenum);
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，已经生成过对应的退税信息数据，无需再次生成", "TaxRefundInfoServer_2", "taxc-tpo", new Object[0]), declarenum));
            // On failure the result map holds the number and message; on success it is empty.
            return ResultResponse.fail("fail", resultMap);
        }
        return ResultResponse.success("ok", resultMap);
    }

    /**
     * This runs after checkField, so the amount and declaration number keys are known to be
     * present. The amount value must be a BigDecimal.
     */
    private ResultResponse checkAmountField(Map<String, Object> taxRefundInfo) {
        Map<String, Object> resultMap = new HashMap<>();
        BigDecimal refundableamount = (BigDecimal) taxRefundInfo.get("refundableamount");
        String declarenum = (String) taxRefundInfo.get("declarenum");
        // toPlainString avoids exponent notation, so the split on the decimal point sees real
        // digits: 1E+14 becomes a 15-digit integer part.
        String amountStr = refundableamount.toPlainString();
        // The split yields one part for a whole number and two when a decimal point is present.
        String[] amountArr = amountStr.split("[.]");
        resultMap.put("failnum", declarenum);
        // Limits allow 13 integer digits, so 12345678901234.5 (14 digits) fails while
        // 1234567890123.5 passes.
        if (amountArr[0].length() > 13) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，应退金额整数位不得超过13位", "TaxRefundInfoServer_3", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        // 金额没有小数部分时不校验小数位
        if (amountArr.length > 1 && amountArr[1].length() > 10) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，应退金额小数位不得超过10位", "TaxRefundInfoServer_4", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        return ResultResponse.success("ok", true);
    }

    /**
     * Checks the required keys in a fixed order and reports only the first missing one. Only key
     * presence is tested, so a key mapped to null passes.
     */
    private ResultResponse checkField(Map<String, Object> taxRefundInfo) {
        Set<String> keySet = taxRefundInfo.keySet();
        Map<String, Object> resultMap = new HashMap<>();
        // Without a declaration number there is nothing to report as the failing number, so this
        // failure's result map carries only the message.
        if (!keySet.contains("declarenum")) {
            resultMap.put("errormsg", ResManager.loadKDString("缺少申报表编号字段", "TaxRefundInfoServer_5", "taxc-tpo", new Object[0]));
            return ResultResponse.fail("fail", resultMap);
        }
        String declarenum = (String) taxRefundInfo.get("declarenum");
        // Every failure after this point reports the declaration number as failnum.
        resultMap.put("failnum", declarenum);
        if (!keySet.contains("taxcategory")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少税种字段", "TaxRefundInfoServer_6", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("org")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少组织字段", "TaxRefundInfoServer_7", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("startdate")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少所属税期起字段", "TaxRefundInfoServer_8", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("enddate")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少所属税期止字段", "TaxRefundInfoServer_9", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("applicationdate")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少申请日期字段", "TaxRefundInfoServer_10", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("currency")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少币别字段", "TaxRefundInfoServer_11", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("refundableamount")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少应退金额字段", "TaxRefundInfoServer_12", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("taxoffice")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少税务机关字段", "TaxRefundInfoServer_13", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("declaretype")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少申报表类型字段", "TaxRefundInfoServer_14", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        if (!keySet.contains("creator")) {
            resultMap.put("errormsg", String.format(ResManager.loadKDString("申报编号：%s ，缺少创建人字段", "TaxRefundInfoServer_15", "taxc-tpo", new Object[0]), declarenum));
            return ResultResponse.fail("fail", resultMap);
        }
        // The success result still carries the map with failnum; callers look only at the success
        // flag.
        return ResultResponse.success("ok", resultMap);
    }
}
