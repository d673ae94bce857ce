/*
 * Holds the settings for each exported entity: the entity name, the field list and filter template
 * for its main query, and the table, columns and filter for its extension rows. Some constants
 * also carry an entry table with its columns, and a SQL template that lists the IDs linked to a
 * template. Filters are text templates with brace placeholders such as {modelId}, {startTime},
 * {endTime}, {templateId} and {entityId}, which a caller must replace before use. The constructor
 * a constant uses decides which optional values are set, and the rest stay null.
 */
package kd.taxc.tpo.common.enums;

/**
 * 附加表实体枚举
 */
public enum DeclareConfExtraTableEnum {
    // 模型表
    MODEL("tpo_model", "*", "fid={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_model_l", "FID,FPKID,FLOCALEID,FFULLNAME,FNAME", "fid in ({entityId})"),
    // 行表样
    ROW_MEMBER("tpo_row_member", "*", "fmodel={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_row_member_l", "FID,FPKID,FLOCALEID,FREMARK,FFULLNAME,FNAME", "fid in ({entityId})",
            "select frowid as id from t_tpo_report_item  where fid in (select freportitemid from t_tpo_temp_rep_relation where fid = {templateid});"),
    // 列表样
    COL_MEMBER("tpo_col_member", "*", "fmodel={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_col_member_l", "FID,FPKID,FLOCALEID,FREMARK,FFULLNAME,FNAME", "fid in ({entityId})",
            "select ffcolumnid as id from t_tpo_report_item  where fid in (select freportitemid from t_tpo_temp_rep_relation where fid = {templateid});"),
    // 报表明细项
    REPORT_ITEM("tpo_report_item", "*", "fmodelid={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_report_item_l", "FID,FPKID,FLOCALEID,FNAME,FLONGNAME", "fid in ({entityId})",
            "select freportitemid as id from t_tpo_temp_rep_relation where fid = {templateid};"),
    // 取数规则
    RULE_FETCH("tpo_rule_fetch", "*", "fmodelid={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_rule_fetch_l", "FID,FPKID,FLOCALEID,FNAME", "fid in ({entityId})",
             "t_tpo_rep_it_fetch_re", "FID,FREPORTITEMID,FENTRYID,FSEQ",
            "select fformulaid as id from t_tpo_template_rule_fetch where ftemplateid = {templateid};"),
    // 样式规则
    RULE_STYLE("tpo_rule_style", "*", "fmodelid={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_rule_style_l", "FID,FPKID,FLOCALEID,FNAME", "fid in ({entityId})",
            "t_tpo_rep_it_style_re", "FID,FREPORTITEMID,FENTRYID,FSEQ",
            "select fstyleid as id from t_tpo_template_rule_style where ftemplateid = {templateid};"),
    // 校验规则
    RULE_CHECK("tpo_rule_check", "*", "fmodelid={modelId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "T_TPO_RULE_CHECK_L", "FPKID,FID,FLOCALEID,FNAME", "fid in ({entityId})",
            "t_tpo_rep_it_check_re", "FID,FREPORTITEMID,FENTRYID,FSEQ",
            "select fcheckid as id from t_tpo_template_rule_check where ftemplateid = {templateid};"),
    // 配置模板
    TEMPLATE("tpo_template", "*", "fid={templateId} and fmodifytime >= '{startTime}' and fmodifytime <= '{endTime}'", "t_tpo_template_l", "FID,FPKID,FLOCALEID,FNAME", "fid in ({entityId})",
            "t_tpo_temp_rep_relation", "FID,FENTRYID,FSEQ,FREPORTITEMID,FROWCOL"),
    // 动态行数据
    DYNROW("bdtaxr_template_dynrow", "*", "ftemplate_id={templateId}", "", "", ""),
    /**
     * Unlike the model and template entries, this filter matches a quoted number taken from
     * {templateType} and has no modify-time window.
     */
    TEMPLATE_TYPE_DET("tctb_template_type", "*", "fnumber='{templateType}'", "t_tctb_template_type_det", "FID,FENTITYID,FENTRYID,FSEQ,FENTITYNAME", "fid in ({entityId})"),

    // 模板取数规则：
    REP_IT_FETCH_RE("tpo_template_rule_fetch","*","fmodelid={modelId} and ftemplateid={templateId}", "", "", "",
            "select fid as id from t_tpo_template_rule_fetch where ftemplateid = {templateid};"),
    // 模板样式规则：
    TEMP_REP_RELATION("tpo_template_rule_style","*","fmodelid={modelId} and ftemplateid={templateId}", "", "", "",
            "select fid as id from t_tpo_template_rule_style where ftemplateid = {templateid};"),
    // 模板校验规则：
    REP_IT_CHECK_RE("tpo_template_rule_check","*","fmodelid={modelId} and ftemplateid={templateId}", "", "", "",
            "select fid as id from t_tpo_template_rule_check where ftemplateid = {templateid};");
    // 实体名，实体字段，实体过滤，关联数据表，关联数据表字段，关联数据过滤
    private String entity;
    /**
     * Every constant passes "*" here.
     */
    private String entityFields;
    /**
     * Most constants bound this filter by a model or template ID and a modify-time range, with
     * {startTime} and {endTime} placed inside single quotes.
     */
    private String entityFilter;
    /**
     * Table read with tableFields and tableFilter. It is an empty string for DYNROW and for the
     * three template-rule constants.
     */
    private String extTable;
    /**
     * Only the eight- and nine-argument constructors set this, so it is null for MODEL, DYNROW and
     * every constant built with six or seven values. Each set entry table lists FREPORTITEMID
     * among its columns.
     */
    private String entryTable;
    private String entryTableFields;
    /**
     * Comma-separated column list read from extTable. The localized tables include FID, FPKID and
     * FLOCALEID, while TEMPLATE_TYPE_DET has no locale column.
     */
    private String tableFields;
    /**
     * Every non-empty filter here is fid in ({entityId}), so the placeholder must become a
     * comma-separated list of IDs.
     */
    private String tableFilter;


    /**
     * SQL that returns linked IDs in a column aliased id for one template. Its placeholder is the
     * lowercase {templateid}, unlike {templateId} in entityFilter, so both spellings need
     * replacing. Only the seven- and nine-argument constructors set it.
     */
    private String tempRelSql;

    /**
     * Six-argument form, which leaves entryTable, entryTableFields and tempRelSql null.
     */
    DeclareConfExtraTableEnum(String entity, String entityFields, String entityFilter, String extTable, String tableFields, String tableFilter) {
        this.entity = entity;
        this.entityFields = entityFields;
        this.entityFilter = entityFilter;
        this.extTable = extTable;
        this.tableFields = tableFields;
        this.tableFilter = tableFilter;
    }
    /**
     * Adds an entry table after tableFilter and leaves tempRelSql null; only TEMPLATE uses this
     * form.
     */
    DeclareConfExtraTableEnum(String entity, String entityFields, String entityFilter, String extTable, String tableFields, String tableFilter, String entryTable, String entryTableFields) {
        this.entity = entity;
        this.entityFields = entityFields;
        this.entityFilter = entityFilter;
        this.extTable = extTable;
        this.tableFields = tableFields;
        this.tableFilter = tableFilter;
        this.entryTable = entryTable;
        this.entryTableFields = entryTableFields;
    }

    /**
     * Adds template relation SQL without an entry table, as used by the row, column and report
     * item constants and the three template-rule constants.
     */
    DeclareConfExtraTableEnum(String entity, String entityFields, String entityFilter, String extTable, String tableFields, String tableFilter, String tempRelSql) {
        this.entity = entity;
        this.entityFields = entityFields;
        this.entityFilter = entityFilter;
        this.extTable = extTable;
        this.tableFields = tableFields;
        this.tableFilter = tableFilter;
        this.tempRelSql = tempRelSql;
    }

    /**
     * Takes the entry table pair before tempRelSql, matching the argument order of RULE_FETCH,
     * RULE_STYLE and RULE_CHECK.
     */
    DeclareConfExtraTableEnum(String entity, String entityFields, String entityFilter, String extTable, String tableFields, String tableFilter, String entryTable, String entryTableFields, String tempRelSql) {
        this.entity = entity;
        this.entityFields = entityFields;
        this.entityFilter = entityFilter;
        this.extTable = extTable;
        this.tableFields = tableFields;
        this.tableFilter = tableFilter;
        this.tempRelSql = tempRelSql;
        this.entryTable = entryTable;
        this.entryTableFields = entryTableFields;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public String getEntryTableFields() {
        return entryTableFields;
    }

    public String getTempRelSql() {
        return tempRelSql;
    }

    public String getEntity() {
        return entity;
    }

    public String getEntityFields() {
        return entityFields;
    }

    public String getEntityFilter() {
        return entityFilter;
    }

    public String getExtTable() {
        return extTable;
    }

    public String getTableFields() {
        return tableFields;
    }

    public String getTableFilter() {
        return tableFilter;
    }
}
