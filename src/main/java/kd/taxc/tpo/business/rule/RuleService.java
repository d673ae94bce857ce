/*
 * Downloads rule records of tpo_rule onto organizations and logs each attempt. For every
 * organization and every source rule, downloadRule resolves an edit form from the rule's group
 * through RuleTypeStrategyEnum and deserializes the stored detail into that form's entity. It
 * rejects a rule whose name already exists in the organization and saves the rest through the tax
 * type's ApiRuleService. Each result after the form check is recorded by downloadHistory, which
 * also flags the source rule. Smaller helpers check taxpayer type, map button keys to permission
 * ids and choose the organization whose enterprise record is used.
 */
package kd.taxc.tpo.business.rule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.enums.RuleTypeStrategyEnum;

public class RuleService {

    public static final String       TPO_RULE          = "tpo_rule";

    /**
     * Maps button keys to permission item ids, and getPermIdByBtnKey returns an empty string for
     * any key not listed.
     */
    private static Map<String, String> ruleBtnPerm    = new HashMap<String, String>() {{
        this.put("download", "45H/O1=4C4D7");
        this.put("viewdownload", "45H/TA/UW5/8");
    }};

    /**
     * Rule group ids for which private VAT rules are not downloaded to small-scale taxpayers.
     */
    private static List<String>        SPECIAL_FORMIDS = new ArrayList<String>() {{
        this.add("1870264820906220544");
        this.add("1870265525532515328");
        this.add("1870266309020112896");
        this.add("1870265821113505792");
        this.add("1890543755803520000");
        this.add("1890632930188217344");
        this.add("1891260790015877120");
        this.add("1891260951278477312");
        this.add("1891379881984783360");
        this.add("1891408507782290432");
        this.add("1891408824250915840");
    }};

    /**
     * Returns true when ruletype is "public" or existTypeChange is set. Otherwise only the
     * taxpayertype of the first row decides: "ybnsr" gives true, and "xgmnsr", any other value or
     * an empty list gives false.
     */
    public static boolean isybnsr(DynamicObjectCollection list,String ruletype,boolean existTypeChange) {
        if ("public".equals(ruletype) || existTypeChange) {//如果是公规则校验
            return true;
        } else {
            if (EmptyCheckUtils.isNotEmpty(list)) {
                DynamicObject first = list.get(0);
                if ("ybnsr".equals(first.getString("taxpayertype"))) {
                    return true;
                } else if ("xgmnsr".equals(first.getString("taxpayertype"))){
                    return false;
                }
            }
        }
        return false;
    }

    public static String getPermIdByBtnKey(String btnKey){return ruleBtnPerm.getOrDefault(btnKey,"");}


    //获取企业建档数据的组织id，单组织传组织自己，多组织取当前组织，未建档时取默认组织，默认组织也未建档则返回0
    public static Long getCreateOrgId(List<Long> selectedMainOrgIds) {
        Long orgId;
        // Any size other than one, empty included, falls back to the request's current
        // organization, so the list must not be null. For example, two selected ids with current
        // org 100 unrecorded and recorded default org 1 return 1.
        if (selectedMainOrgIds.size() != 1) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = selectedMainOrgIds.get(0);
        }
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {	//获取的组织没有为建档组织
            // compareTo compares the Long values, not the object references.
            if (orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0) {	//获取的组织为默认组织，但是不建档
                return 0L;
            }
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId()).getData()) {	//默认组织不建档直接不建档
                return 0L;
            }
            orgId = PermissionUtils.getDefaultOrgId();
        }
        return orgId;
    }


    /**
     * Organizations form the outer loop and rules the inner one, and every pair appends exactly
     * one message line. For example, 2 organizations and 3 rules give 6 lines in the returned
     * text.
     */
    public static String downloadRule(List<Long> ruleList, List<Long> orgList, String ruleType) {
        StringBuilder message = new StringBuilder();
        //获取源规则集合
        DynamicObject[] ruleCollection = BusinessDataServiceHelper.load(ruleList.toArray(),
                MetadataServiceHelper.getDataEntityType(TPO_RULE));
        // If the query fails or returns nothing, taxcMains stays empty, and the taxpayer check
        // below then finds no organization and lets the rule through.
        TaxResult<List<DynamicObject>> orgInfo = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(orgList);
        List<DynamicObject> taxcMains = new ArrayList<>(0);
        if (orgInfo.isSuccess() && EmptyCheckUtils.isNotEmpty(orgInfo.getData())) {
            taxcMains = orgInfo.getData();
        }
        for (Long org : orgList) { // 循环组织，生成多条规则
            for (DynamicObject rule : ruleCollection) { // 生成一条规则
                // The start time is taken per organization and rule pair for the history record.
                Date starttime = new Date();

                String ruleName = rule.getString("name");
                String group = rule.getString("group.id");
                RuleTypeStrategyEnum ruleTypeStrategyEnum = RuleTypeStrategyEnum.getStrategyByGroupId(group);
                String formId = ruleTypeStrategyEnum.getFormId(); // 根据规则类型 得到 对应的规则编辑页面的id
                // A blank form id adds only a message. Unlike the later failures, it writes no
                // history record and does not flag the source rule.
                if (StringUtil.isBlank(formId)) {
                    message.append(String.format(ResManager.loadKDString("规则：“%s”数据格式错误。",
                                                                       "RuleDownloadConfirm_2",
                                                                       "taxc-tpo",
                                                                       new Object[0]),
                                                 ruleName)).append("\n");
                    continue;
                }
                // The skip applies only when all three hold: tax type "tcvat", the group listed in
                // SPECIAL_FORMIDS, and rule type "private". The organization is then found by
                // orgid.id, and the first category row's taxpayertype decides.
                if ("tcvat".equals(ruleTypeStrategyEnum.getTaxType()) && SPECIAL_FORMIDS.contains(group) && "private".equals(ruleType)){// 增值税 特殊附加 小规模 不能下载规则
                    DynamicObject orgObject = taxcMains.stream().filter(e -> org.equals(e.getLong("orgid.id"))).findFirst().orElse(null);
                    if (orgObject != null){
                        DynamicObjectCollection categoryentryentity = orgObject.getDynamicObjectCollection("categoryentryentity");
                        if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                            if ("xgmnsr".equals(categoryentryentity.get(0).getString("taxpayertype"))) {
                                String failMsg = String.format(ResManager.loadKDString("“%1$s”组织为小规模纳税人，无需下载自用的“%2$s”。",
                                                                                       "RuleDownloadConfirm_5",
                                                                                       "taxc-tpo",
                                                                                       new Object[0]),
                                                                 orgObject.getString("orgid.name"), ruleName);
                                message.append(failMsg)
                                        .append("\n");
                                // 下载日志
                                downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);

                                continue;
                            }
                        }
                    }
                }

                String ruledetail = rule.getString("ruledetail_tag");

                // 进行反序列化
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
                DynamicObject obj = null;
                try {
                    obj = (DynamicObject) DataEntitySerializer.deSerializerFromString(ruledetail, dataEntityType);
                } catch (Exception e) {
                    String failMsg = String.format(ResManager.loadKDString("规则：“%s”数据格式错误。",
                                                                           "RuleDownloadConfirm_2",
                                                                           "taxc-tpo",
                                                                           new Object[0]),
                                                   ruleName);
                    message.append(failMsg)
                            .append("\n");
                    downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                    continue;
                }
                if (obj == null){
                    String failMsg = String.format(ResManager.loadKDString("规则：“%s”数据格式错误。",
                                                                               "RuleDownloadConfirm_2",
                                                                               "taxc-tpo",
                                                                               new Object[0]),
                                                       ruleName);
                        message.append(failMsg)
                                .append("\n");
                        downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                        continue;
                }
                // 判断规则下载到的组织上是否存在同名规则
                QFilter orgFilter  = new QFilter("org", "=", org);
                QFilter ruleFilter = new QFilter("name", "=", ruleName);
                // The duplicate check looks only at the target form's records of this organization
                // with exactly the same name.
                boolean existData = QueryServiceHelper.exists(formId, new QFilter[]{orgFilter, ruleFilter});
                if (existData) { // 存在同名规则时规则下载失败
                    String failMsg = String.format(ResManager.loadKDString("规则：“%s”已存在。",
                                                                           "RuleDownloadConfirm_3",
                                                                           "taxc-tpo",
                                                                           new Object[0]),
                                                   ruleName);
                    message.append(failMsg).append("\n");
                    downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                } else { // 同组织下没有同名的规则，正常保存
                    // The organization, rule type and disabled state are set on the deserialized
                    // copy before it is saved.
                    obj.set("org_id", org);
                    obj.set("ruletype", ruleType);
                    // 自用的，是否启用
                    obj.set("enable", 0);
                    // 调用api级别的服务接口
                    TaxResult<DynamicObject> result = (TaxResult<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", ruleTypeStrategyEnum.getTaxType(), "ApiRuleService", "saveRule", new Object[]{obj, "1"});
                    // Success needs both isSuccess and non-null data. Anything else counts as a
                    // failed download.
                    if (result.isSuccess() && result.getData() != null) { // 保存编辑页面成功
                        DynamicObject resultObject = result.getData();
                        message.append(String.format(ResManager.loadKDString("规则：“%s”下载成功。",
                                                                             "RuleDownloadConfirm_4",
                                                                             "taxc-tpo",
                                                                             new Object[0]),
                                                     ruleName))
                                .append("\n");
                        // 下载日志
                        Date endtime = new Date();
                        // Only this path passes an end time and a target number. downloadHistory
                        // derives success from that number, which is why the failure paths pass an
                        // empty string.
                        downloadHistory(rule, starttime, endtime, org, ruleType, resultObject.getLong("id"), resultObject.getString("number"), "");
                    } else {
                        String failMsg = String.format(ResManager.loadKDString("规则：“%s”下载失败。", "RuleDownloadConfirm_6", "taxc-tpo", new Object[0]), ruleName);
                        message.append(failMsg).append("\n");
                        downloadHistory(rule, starttime, null, org, ruleType, 0L, "", failMsg);
                    }
                }
            } // 生成一条规则结束
        } // 循环组织，生成多条规则结束
        return message.toString();
    }

    /**
     * Writes one tpo_download_history record and then marks the source rule with dowloadhistory
     * set to "1". Each call therefore saves twice, and the rule is marked even when the download
     * failed.
     */
    public static void downloadHistory(DynamicObject rule, Date starttime, Date endtime, Long org, String ruleType, Long targetRuleId, String targetRuleNumber, String failMsg){
        // 下载日志
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tpo_download_history");
        // 头
        DynamicObject downloadLogObj = new DynamicObject(mainEntityType);

        downloadLogObj.set("sourserule", rule);
        downloadLogObj.set("targetrule", targetRuleId);
        downloadLogObj.set("number", targetRuleNumber);
        downloadLogObj.set("starttime", starttime);//不同的组织 结束的不同
        downloadLogObj.set("endtime", endtime);//不同的组织 结束的不同
        downloadLogObj.set("org", org);//不同的组织 所以会放在for循环中
        downloadLogObj.set("ruletype", ruleType);//都是一样的 可以放在外层
        RequestContext context = RequestContext.get();
        // The operator comes from the request context's user id.
        downloadLogObj.set("operator", context.getUserId());
        downloadLogObj.set("operatetime", new Date());
        downloadLogObj.set("detailmsg", failMsg);
        // issuccess is 1 only when a target rule number is present, so a blank number marks the
        // record as failed.
        downloadLogObj.set("issuccess", StringUtil.isBlank(targetRuleNumber) ? 0 : 1);
        SaveServiceHelper.save(new DynamicObject[]{downloadLogObj});

        rule.set("dowloadhistory", "1");
        SaveServiceHelper.update(rule);
    }
}
