/*
 * Maps each rule category of the tcvat and tccit tax families to its form id, reference scheme
 * number, numeric group id and family config table, and to the extra list columns it supplies.
 * Three static lookups (by group id, by scheme number and by form id) scan the constants in
 * declaration order, return the first match and fall back to DEFAULT. Each constant's
 * getListColumnByRuleType fills a field-key-to-caption map and hands it to getiListColumnsList,
 * which makes one ListColumn per entry. Constants without extra columns return an empty list. The
 * fields have public setters, so the constants hold mutable state shared by all users.
 */
package kd.taxc.tpo.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * Every constant passes its arguments in the order taxType, ruleType, formId, ruleNumber, groupId,
 * mainTable to the single constructor below.
 */
public enum  RuleTypeStrategyEnum {

    /**
     * 增值税纳税申报
     */
    INCOME("tcvat", "income", "tcvat_rule_income","VAT-RULE-INCOME", 1870263476069751808L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // Double-brace initialization builds a new anonymous HashMap subclass on each call, so
            // the captions are loaded through ResManager at call time. Each key is the list field
            // key and each value is the caption.
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("taxation.name", ResManager.loadKDString("征收方式", "", "", new Object[0]));
                put("taxrate.name", ResManager.loadKDString("税率/征收率", "", "", new Object[0]));
                put("jzjt", ResManager.loadKDString("即征即退业务", "", "", new Object[0]));
            }};
            // Three entries become three ListColumn objects, in HashMap iteration order rather
            // than the order of the put calls.
            return getiListColumnsList(columnMap);
        }
    },
    ROLLOUT("tcvat", "rollout", "tcvat_rule_rollout", "VAT-RULE-TOIT",1870265525532515328L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("rollouttype.value", ResManager.loadKDString("转出类型", "", "", new Object[0]));
                put("jzjt", ResManager.loadKDString("即征即退业务", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    DEDUCT("tcvat", "deduct", "tcvat_rule_deduct", "VAT-RULE-INPUT",1870264820906220544L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("deducttype.name", ResManager.loadKDString("抵扣类型", "", "", new Object[0]));
                put("jzjt", ResManager.loadKDString("即征即退业务", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    DIFF("tcvat", "diff", "tcvat_rule_diff", "VAT-RULE-DIFF",1870264280101051392L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("difftype.value", ResManager.loadKDString("差额扣除类型", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    PERPRE("tcvat", "perpre", "tcvat_rule_perpre","VAT-RULE-PERPRE", 1870265821113505792L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("perpreproduct.value", ResManager.loadKDString("分次预缴项目类型", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    DEDUCTION("tcvat", "deduction", "tcvat_rule_deduction", "VAT-RULE-RELIEFS",1870266078643771392L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("reductiontype", ResManager.loadKDString("减税项目类型", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    MDTS("tcvat", "mdts", "tcvat_rule_mdts","VAT-RULE-ExportRefund", 1870266309020112896L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("mdtype", ResManager.loadKDString("免抵类型", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    PREPAY("tcvat", "prepay", "tcvat_rule_prepay","VAT-RULE-PRE", 1889922790833095680L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // No extra columns here. A fresh empty list is returned on each call, so a caller
            // adding to it does not affect later calls.
            return new ArrayList<>(0);
        }
    },
    APPORTION("tcvat", "apportion", "tcvat_rule_apportion","VAT-Prorate", 1890543755803520000L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("wfhfzclx", ResManager.loadKDString("无法划分转出类型", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    WKPSR("tcvat", "wkpsr", "tcvat_rule_wkpsr", "VAT-UNINRE",1890632930188217344L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            
            // Same three captions as INCOME, with each field key prefixed by rulename.; the keys
            // reach ListColumn unchanged.
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("rulename.taxation.name", ResManager.loadKDString("征收方式", "", "", new Object[0]));
                put("rulename.taxrate.name", ResManager.loadKDString("税率/征收率", "", "", new Object[0]));
                put("rulename.jzjt", ResManager.loadKDString("即征即退业务", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    PRODUCT("tcvat", "product", "tcvat_ncp_product_rule","VAT-RULE-FP", 1891260790015877120L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("cpmc", ResManager.loadKDString("产品名称", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    NCP("tcvat", "ncp", "tcvat_ncp_rule","VAT-RULE-AP", 1891260951278477312L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("ylfl", ResManager.loadKDString("用途", "", "", new Object[0]));
                put("hyncp", ResManager.loadKDString("耗用农产品名称", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    LDTS("tcvat", "ldts", "tcvat_rule_refund","VAT-RULE-LDTS", 1891379881984783360L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>(){{
                put("refundtype", ResManager.loadKDString("退税企业类型", "", "", new Object[0]));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * This ruleNumber mixes case, and getFormIdByBillNumber compares with equals, so only the
     * exact spelling VAT-RULE-refund matches it.
     */
    refund("tcvat", "refund", "tcvat_rule_incomeproject","VAT-RULE-refund", 1891408507782290432L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
          return new ArrayList<>(0);
        }
    },
    JZJTXX("tcvat", "JZJTXX", "tcvat_rule_outputproject","VAT-RULE-JZJTX", 1891408824250915840L, "tcvat_all_rule_config") {
        /**
         * 动态列
         * @return
         */
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },

    /**
     * 企业所得税纳税申报
     */
    SRCB("tccit", "srcb", "tccit_year_rule","income", 1928961577395311616L, "tccit_all_rule_config") {

        // None of the tccit constants add columns. SRCB and the eight constants after it all use
        // formId tccit_year_rule, so getGroupIdByFormId on that form id returns SRCB's group id,
        // the first one declared.
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    PERIODFEE("tccit", "periodfee","tccit_year_rule", "period", 1928962011790986240L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    DEDUCTADJUST("tccit", "deductadjust", "tccit_year_rule","ajust", 1928965294681115648L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    SAMESOLD("tccit", "samesold", "tccit_year_rule","dsale", 1928965632825906176L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    ZCAJUST("tccit", "zcajust", "tccit_year_rule","zcajust", 1928965938892657664L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    INCOMEADJUST("tccit", "incomeadjust", "tccit_year_rule","srajust", 1928966301834171392L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    TSSX("tccit", "tssx","tccit_year_rule", "tssx", 1928966623143023616L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    HJOTHER("tccit", "hjother", "tccit_year_rule","other", 1928966964920079360L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    SSYH("tccit", "ssyh", "tccit_year_rule","ssyh", 1928967322140562432L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    PROFITS("tccit", "profits", "tccit_profits_rule","profits", 1928968801094093824L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    /**
     * PREFERENTIAL repeats ruleNumber income from SRCB. Because getFormIdByBillNumber stops at the
     * first match, income resolves to tccit_year_rule and not to this constant's formId.
     */
    PREFERENTIAL("tccit", "preferential", "tccit_preferential_item","income", 1928969244809516032L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    DEPRECIATION("tccit", "depreciation", "tccit_depreciate_rule","depreciate", 1928969677351308288L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    YJOTHER("tccit", "yjother","tccit_other_rule", "yjother", 1928970280542557184L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    STANDINGBOOK("tccit", "standingbook", "tccit_standbook_rule_item","standbook", 1928972325081205760L, "tccit_all_rule_config") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    /**
     * Fallback returned or read by each static lookup when no constant matches; it adds no
     * columns.
     */
    DEFAULT("tcvat", "default", "","", 0L, "") {

        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    };
    /**
     * Tax family code, tcvat or tccit in the declared constants.
     */
    private String taxType;
    private String ruleType;
    /**
     * Form id of the rule page. getGroupIdByFormId matches on it and getFormIdByBillNumber returns
     * it.
     */
    private String formId;
    //引用方案编码
    private String ruleNumber;
    /**
     * Boxed group id. getStrategyByGroupId compares its decimal text rather than the number.
     */
    private Long groupId;
    /**
     * Config table name, shared by the non-DEFAULT constants of each tax family.
     */
    private String mainTable;







    /**
     * Finds the constant whose groupId, written as a decimal string, equals the argument; for
     * example, "1870263476069751808" returns INCOME. The scan follows declaration order. A null or
     * unmatched argument falls through to DEFAULT, since String.equals(null) is false.
     */
    public static RuleTypeStrategyEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Turns a field-key-to-caption map into list columns, one per entry, and each constant's
     * override calls it. An empty map gives an empty list.
     */
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        // Capacity 5 is only the starting size, and the list grows past it for larger maps.
        List<IListColumn> list = new ArrayList<>(5);
        // Column order follows the map's iteration order, which for a HashMap is not the order in
        // which the entries were put.
        for(Map.Entry<String, String> entry : columnMap.entrySet()) {
            ListColumn taxationColumn = new ListColumn();
            taxationColumn.setListFieldKey(entry.getKey());
            // Blank-field ordering and filtering is switched on for every generated column.
            taxationColumn.setBlankFieldCanOrderAndFilter(true);
            // The already-loaded caption text is wrapped as a LocaleString.
            taxationColumn.setCaption(new LocaleString(entry.getValue()));
            list.add(taxationColumn);
        }
        return list;
    }

    /**
     * Each constant overrides this with the extra list columns for its rule type, and every
     * override returns a newly built list.
     */
    public abstract List<IListColumn> getListColumnByRuleType();

    public String getTaxType() {
        return taxType;
    }

    /**
     * Setters write to the enum constant itself, which is a single shared instance. A change is
     * therefore seen by every caller and by the static lookups.
     */
    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * Enum constructors run once per constant when the class initializes. No argument is checked,
     * so the values are stored as passed.
     */
    RuleTypeStrategyEnum(String taxType, String ruleType, String formId, String ruleNumber, Long groupId, String mainTable) {
        this.taxType = taxType;
        this.ruleType = ruleType;
        this.formId = formId;
        this.ruleNumber = ruleNumber;
        this.groupId = groupId;
        this.mainTable = mainTable;
    }


    /**
     * 根据引用方案编码获取表单id
     * @param ruleNumber
     * @return
     */
    public static String getFormIdByBillNumber(String ruleNumber) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            // The match is exact and case-sensitive, in declaration order. The first hit wins, and
            // a null or unmatched number falls back to DEFAULT.formId.
            if (value.ruleNumber.equals(ruleNumber)) {
                return value.formId;
            }
        }
        return DEFAULT.formId;
    }

    /**
     * Reverse lookup from form id to group id, taking the first match in declaration order. For
     * example, tcvat_rule_income gives 1870263476069751808, and a null or unknown form id gives
     * DEFAULT.groupId.
     */
    public static Long getGroupIdByFormId(String formId) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            if (value.formId.equals(formId)) {
                return value.groupId;
            }
        }
        return DEFAULT.groupId;
    }
}
