/*
 * Form plugin that turns multidimensional declaration configuration into preset-data insert
 * scripts, driven by the settings on its form. A click on the exportscript button runs execScript,
 * which reads the form's flags, id selections, model, template and time range. It then walks every
 * DeclareConfExtraTableEnum value and builds a where clause per main table from the enum's filter,
 * the parseFilter placeholders and the id fragments made by getFieldFilterStr and
 * filterByTemplateId. Each main table, its side table and its entry table (selected by the main
 * rows' fids) are scripted through getSqlMap, appended to one buffer and optionally downloaded
 * through downloadFile or downloadXmlFile, which hand streams to exportFile. When both template
 * flags are set, row members, column members and report items are exported by exportTemplateUpdate
 * instead, which follows the template's mapping rows to the members and items they reference.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.enums.DeclareConfExtraTableEnum;

/**
 * 多维申报配置自动化导出脚本表单插件
 */
public class ExportDeclareConfScriptPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(ExportDeclareConfScriptPlugin.class);
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    //起始日期
    public static final String START = "1900-01-01 00:00:00";
    public static final String END = "2055-01-01 00:00:00";
    //大文本最大限制
    public static final int CODEMAXLENTH = 100000;
    /**
     * Table names and fixed column lists used by exportTemplateUpdate, which scripts these tables
     * directly instead of reading columns from entity metadata.
     */
    private static final String t_tpo_rowcol_mapping = "t_tpo_rowcol_mapping";
    private static final String t_tpo_rowcol_mapping_fields = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FISPRESIT";
    private static final String t_tpo_rowcol_mapping_l = "t_tpo_rowcol_mapping_l";
    private static final String t_tpo_rowcol_mapping_fields1 = "FPKID,FID,FLOCALEID,FNAME";
    private static final String t_tpo_row_mapping = "t_tpo_row_mapping";
    private static final String t_tpo_row_mapping_fields = "FID,FENTRYID,FSEQ,FROW,FISRPRESIT,FROWNAME,FROWMEMBER";
    private static final String t_tpo_col_mapping = "t_tpo_col_mapping";
    private static final String t_tpo_col_mapping_fields = "FID,FENTRYID,FSEQ,FCOLUMN,FISCPRESIT,FCOLUMNNAME,FCOLUMNMEMBER";
    private static final String t_tpo_row_member = "t_tpo_row_member";
    private static final String t_tpo_row_member_fields = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FLONGNUMBER,FLEVEL,FISLEAF,FPARENTID,FREMARK,FSYSPRESET,FMODEL,FDIMENSION";

    private static final String t_tpo_col_member = "t_tpo_col_member";
    private static final String t_tpo_col_member_fields = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FLONGNUMBER,FLEVEL,FISLEAF,FPARENTID,FDATATYPE,FSYSPRESET,FREMARK,FMODEL,FDIMENSION,FFORMAT,FMINLENGTH,FMAXLENGTH";


    private static final String t_tpo_report_item = "t_tpo_report_item";
    private static final String t_tpo_report_item_fields = "FID,FNUMBER,FMODELID,FROWID,FFCOLUMNID,FNAME,FLONGNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID";

    @Override
    public void initialize() {
        // Registers this plugin for clicks on the exportscript control, so click() receives that
        // button's events.
        this.addClickListeners("exportscript");

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject e) {
        // Dispatches by control key; any other key is ignored.
        Control control = (Control) e.getSource();
        switch (control.getKey()) {
            case "exportscript":
                execScript();
                break;
            default:
                break;
        }
    }

    /**
     * 生成脚本
     */
    private void execScript() {
        // These flags decide the flow: downloadfile offers per-table files, combinefile merges the
        // scripts into one file, and templaterel together with templateupd moves member and item
        // export to exportTemplateUpdate.
        boolean bDownloadfile = (boolean) this.getModel().getValue("downloadfile");
        boolean templaterel = (boolean) this.getModel().getValue("templaterel");
        boolean templateupd = (boolean) this.getModel().getValue("templateupd");
        boolean combinefile = (boolean) this.getModel().getValue("combinefile");
        String textfield = (String) this.getModel().getValue("textfield");
        // Every script is generated against the taxc route with no ordering, and textfield is
        // passed through unchanged to the script builder.
        String routefield = "taxc";
        String orderfield = "";
        Long modelId = (Long) this.getModel().getValue("model_id");
        Long templateId = (Long) this.getModel().getValue("template_id");
        Date startTime = (Date) this.getModel().getValue("starttime");
        Date endTime = (Date) this.getModel().getValue("endtime");

        // Each selection becomes either an empty string or a fragment such as " and fid in (5,7)"
        // that is appended to a table's where clause later.
        String rowMemberIdList = getFieldFilterStr("rowmember");
        String colMemberIdList = getFieldFilterStr("colmember");
        // Report items have no selection field, so their fragment starts empty and can only be
        // filled by template filtering.
        String reportItemIdList = "";

        String ruleFetchIdList = getFieldFilterStr("rulefetch");
        String ruleStyleIdList = getFieldFilterStr("rulestyle");
        String ruleCheckIdList = getFieldFilterStr("rulecheck");

        String ruleFetchTempIdList = "";
        String ruleStyleTempIdList = "";
        String ruleCheckTempIdList = "";
        // Template filtering appends the ids from the enum's template-relation query as another
        // fid IN, so a selection and the template result combine as an intersection. The three
        // template-table fragments start empty and are filled only here.
        if (templaterel) {
            rowMemberIdList = filterByTemplateId(rowMemberIdList, templateId, DeclareConfExtraTableEnum.ROW_MEMBER.getTempRelSql());

            colMemberIdList = filterByTemplateId(colMemberIdList, templateId, DeclareConfExtraTableEnum.COL_MEMBER.getTempRelSql());

            reportItemIdList = filterByTemplateId(reportItemIdList, templateId, DeclareConfExtraTableEnum.REPORT_ITEM.getTempRelSql());

            ruleFetchIdList = filterByTemplateId(ruleFetchIdList, templateId, DeclareConfExtraTableEnum.RULE_FETCH.getTempRelSql());
            ruleStyleIdList = filterByTemplateId(ruleStyleIdList, templateId, DeclareConfExtraTableEnum.RULE_STYLE.getTempRelSql());
            ruleCheckIdList = filterByTemplateId(ruleCheckIdList, templateId, DeclareConfExtraTableEnum.RULE_CHECK.getTempRelSql());

            ruleFetchTempIdList = filterByTemplateId(ruleFetchTempIdList, templateId, DeclareConfExtraTableEnum.REP_IT_FETCH_RE.getTempRelSql());
            ruleStyleTempIdList = filterByTemplateId(ruleStyleTempIdList, templateId, DeclareConfExtraTableEnum.TEMP_REP_RELATION.getTempRelSql());
            ruleCheckTempIdList = filterByTemplateId(ruleCheckTempIdList, templateId, DeclareConfExtraTableEnum.REP_IT_CHECK_RE.getTempRelSql());

        }


        // A template is required because its type number fills {templateType} in the enum filters.
        if (this.getModel().getValue("template") == null) {
            this.getView().showErrorNotification("Please Select Template!");
            return;
        }
        String templateType = ((DynamicObject) this.getModel().getValue("template")).getString("type.number");
        // 单表
        StringBuilder sqlStr = new StringBuilder();

        // Holds only the merged script under key sql, so its final download produces one .sql file
        // and no long-text xml files.
        HashMap<String, Object> combineMap = new HashMap<>(4);
        //如果勾选生成模板增量数据，该sql模块跳过(其中行列成员、 申报项取的业务关联数据也跟随如上三个业务实体生成)
        for (DeclareConfExtraTableEnum declareConfExtraTableEnum : DeclareConfExtraTableEnum.values()) {

            String entity = declareConfExtraTableEnum.getEntity();

            // With both template flags set, row members, column members and report items are
            // produced only by exportTemplateUpdate. Enum values without an entity are skipped as
            // well.
            if (templateupd && templaterel && upd_entitys.contains(entity))
                continue;

            if (StringUtil.isBlank(entity)) continue;
            // 取表
            EntityInfo entityInfo = MetadataUtil.getEntityById(declareConfExtraTableEnum.getEntity());
            String fromfield = entityInfo.getTableName();
            // 取字段
            String selectFieldStr = declareConfExtraTableEnum.getEntityFields();
            // A blank or "*" field list means every mapped column from the entity metadata. It
            // leaves out columns without a name, multilingual text fields and the
            // t_tctb_template_taxtype column. The trailing comma is then trimmed, so columns a and
            // b give "a,b".
            if (StringUtil.isBlank(selectFieldStr) || selectFieldStr.equals("*")) {
                StringBuilder selectField = new StringBuilder();
                List<EntityField> fieldList = entityInfo.getFieldList();
                fieldList.forEach(e -> {
                    if (StringUtil.isEmpty(e.getColumnName()) || e.getFieldType().equals("MuliLangText") || "t_tctb_template_taxtype".equals(e.getColumnName())) {
                        return;
                    }
                    selectField.append(e.getColumnName()).append(',');
                });
                selectFieldStr = selectField.substring(0, selectField.length() - 1);
            }
            // 过滤数据
            String wherefield = declareConfExtraTableEnum.getEntityFilter();

            // 根据传参过滤
            wherefield = parseFilter(wherefield, modelId, templateId, templateType, startTime, endTime);
            //表头
            if (fromfield.equals("t_tpo_row_member") && StringUtil.isNotBlank(rowMemberIdList)) {
                wherefield = wherefield + rowMemberIdList;
            }
            if (fromfield.equals("t_tpo_col_member") && StringUtil.isNotBlank(colMemberIdList)) {
                wherefield = wherefield + colMemberIdList;
            }
            // Report items reuse the member selections by renaming fid to frowid and ffcolumnid.
            // The renamed text is stored back into the shared variables, so any table handled
            // later in this loop sees the renamed column. replace also rewrites every occurrence
            // of "fid" in the fragment.
            if (fromfield.equals("t_tpo_report_item")) {
                if (StringUtil.isNotBlank(rowMemberIdList)) {
                    rowMemberIdList = rowMemberIdList.replace("fid", "frowid");
                    wherefield += rowMemberIdList;
                }
                if (StringUtil.isNotBlank(colMemberIdList)) {
                    colMemberIdList = colMemberIdList.replace("fid", "ffcolumnid");
                    wherefield = wherefield + colMemberIdList;
                }
            }
            // 申报取数规则
            if (fromfield.equals("t_tpo_rule_fetch") && StringUtil.isNotBlank(ruleFetchIdList)) {
                wherefield += ruleFetchIdList;
            }
            // 申报关系式规则
            if (fromfield.equals("t_tpo_rule_style") && StringUtil.isNotBlank(ruleStyleIdList)) {
                wherefield += ruleStyleIdList;
            }
            // 申报校验规则
            if (fromfield.equals("t_tpo_rule_check") && StringUtil.isNotBlank(ruleCheckIdList)) {
                wherefield += ruleCheckIdList;
            }

            //申报项第二次筛选
            if (fromfield.equals("t_tpo_report_item") && StringUtil.isNotBlank(reportItemIdList)) {
                wherefield += reportItemIdList;
            }
            //模板申报取数
            if (fromfield.equals("t_tpo_template_rule_fetch") && StringUtil.isNotBlank(ruleFetchTempIdList)) {
                wherefield += ruleFetchTempIdList;
            }
            //简易公式
            if (fromfield.equals("t_tpo_template_rule_style") && StringUtil.isNotBlank(ruleStyleTempIdList)) {
                wherefield += ruleStyleTempIdList;
            }
            //模板校验规则映射
            if (fromfield.equals("t_tpo_template_rule_check") && StringUtil.isNotBlank(ruleCheckTempIdList)) {
                wherefield += ruleCheckTempIdList;
            }
            // 取脚本
            Map<String, Object> map = getSqlMap(routefield, fromfield, selectFieldStr, wherefield, orderfield, textfield);

            String sql = (String) map.get("sql");
            // 下载
            if (bDownloadfile) {
                // In combined mode only the xml long-text files are offered per table; the script
                // text waits for the merged file at the end.
                if (combinefile)
                    downloadXmlFile(map);
                else
                    downloadFile(map, fromfield);
            }

            sqlStr.append(sql);

            // 副表取
            String table = declareConfExtraTableEnum.getExtTable();
            // The side table is keyed by the main rows' fids, so the main where clause is run
            // again just to collect them.
            if (StringUtil.isNotBlank(table)) {
                // 主表过滤存在则创建副表过滤
                List<Map<String, Object>> result = DBUtils.query("select fid from " + fromfield + " where " + wherefield);
                // No matching main rows means nothing to script. continue also skips this enum
                // value's entry table below.
                if (CollectionUtils.isEmpty(result)) continue;

                StringBuilder entryIdListStr = new StringBuilder();
                // For this table the ids are quoted, so fids 10 and 11 give '10','11'; otherwise
                // they are joined bare as 10,11.
                if ("t_tctb_template_type_det".equals(table)){
                    result.forEach(e -> entryIdListStr.append("\'").append(e.get("FID").toString()).append("\'").append(','));
                } else {
                    result.forEach(e -> entryIdListStr.append(e.get("FID").toString()).append(','));
                }

                String entryIdList = entryIdListStr.substring(0, entryIdListStr.length() - 1);
                String tableWherefield = declareConfExtraTableEnum.getTableFilter();
                // The side-table filter receives the id list through its {entityId} placeholder; a
                // filter without that placeholder is used as written.
                if (tableWherefield.contains("{entityId}")) {
                    tableWherefield = tableWherefield.replace("{entityId}", entryIdList);
                }
                // 取脚本
                Map<String, Object> extScript = getSqlMap(routefield, table, declareConfExtraTableEnum.getTableFields(), tableWherefield, orderfield, textfield);
                String extSql = (String) extScript.get("sql");

                // 下载
                if (bDownloadfile) {
                    if (combinefile)
                        downloadXmlFile(extScript);
                    else
                        downloadFile(extScript, table);
                }
                sqlStr.append(extSql);

            }

            // 分录取
            String entryTable = declareConfExtraTableEnum.getEntryTable();
            // Entry rows are selected by the same main-row fids, so the id list becomes a plain
            // fid IN filter.
            if (StringUtil.isNotBlank(entryTable)) {
                // 主表过滤存在则创建分录过滤
                List<Map<String, Object>> result = DBUtils.query("select fid from " + fromfield + " where " + wherefield);
                if (CollectionUtils.isEmpty(result)) continue;

                StringBuilder entryIdListStr = new StringBuilder();
                if ("t_tctb_template_type_det".equals(entryTable)){
                    result.forEach(e -> entryIdListStr.append("\'").append(e.get("FID").toString()).append("\'").append(','));
                } else {
                    result.forEach(e -> entryIdListStr.append(e.get("FID").toString()).append(','));
                }

                String entryIdList = entryIdListStr.substring(0, entryIdListStr.length() - 1);
                // No filter template is used here: ids 10 and 11 give fid in (10,11).
                String tableWherefield = String.format("fid in (%s)",entryIdList);
                // 取脚本
                Map<String, Object> entryScript = getSqlMap(routefield, entryTable, declareConfExtraTableEnum.getEntryTableFields(), tableWherefield, orderfield, textfield);
                String entrySql = (String) entryScript.get("sql");

                // 下载
                if (bDownloadfile) {
                    if (combinefile)
                        downloadXmlFile(entryScript);
                    else
                        downloadFile(entryScript, entryTable);
                }
                sqlStr.append(entrySql);

            }
        }
        // The merged file is offered whenever combinefile is set, independent of the downloadfile
        // flag.
        if (combinefile) {
            combineMap.put("sql", sqlStr.toString());
            downloadFile(combineMap, "tpo_multi_declare_presit_data");
        }
        // Runs after the loop and writes its own buffer and file, so its script does not appear in
        // the editor below.
        if (templateupd && templaterel)
            exportTemplateUpdate(bDownloadfile, textfield, routefield, orderfield, templateId);

        // 代码展示
        CodeEdit codeSQLshow = this.getView().getControl("ksqltext");
        // Only the display is truncated: a 150000-character script shows the localized notice
        // followed by its first 100000 characters.
        if (sqlStr.length() > CODEMAXLENTH) {
            String text = String.format(ResManager.loadKDString("脚本太大，将被截断 ...%1$s%2$s", "ExportDeclareConfScriptPlugin1", "taxc-tpo", new Object[0]), System.lineSeparator(), sqlStr.substring(0, CODEMAXLENTH));
            codeSQLshow.setText(text);
        } else {
            codeSQLshow.setText(sqlStr.toString());
        }
    }

    /**
     * Entities whose rows exportTemplateUpdate derives from template mappings instead of the main
     * loop.
     */
    private static final Set<String> upd_entitys = Sets.newHashSet(DeclareConfExtraTableEnum.COL_MEMBER.getEntity(),
            DeclareConfExtraTableEnum.ROW_MEMBER.getEntity(),
            DeclareConfExtraTableEnum.REPORT_ITEM.getEntity());

    /**
     * Follows the template's mapping chain. Metadata numbers select t_tpo_rowcol_mapping rows, and
     * their fids select the localized names and the row and column mappings. Those mappings point
     * to row and column members, which are exported with their direct parents, and the member ids
     * select report items. Each table is added to one buffer by dealTable and offered as a single
     * file at the end, whatever bDownloadfile says, since dealTable only appends.
     */
    private void exportTemplateUpdate(boolean bDownloadfile, String textfield, String routefield, String orderfield, Long templateId) {

        StringBuilder sqlStr = new StringBuilder();

        // 取行名称对应的过滤条件
        Set<String> tempMetadata = this.getTempMetadata(templateId);
        if (tempMetadata.isEmpty()) return;
        // Numbers are quoted for the IN list, so numbers A and B give fnumber in ('A','B').
        String numbers = tempMetadata.stream().map(num -> "'" + num + "'").collect(Collectors.joining(","));
        String where = String.format("fnumber in (%s)", numbers);

        // 根据过滤条件在t_tpo_rowcol_mapping中取fid
        String sql = String.format("select %s from %s where %s", "FID", t_tpo_rowcol_mapping, where);
        List<Map<String, Object>> result = DBUtils.query(sql);
        // If the template has no metadata or no mapping matches it, nothing is exported and no file
        // is offered.
        if (CollectionUtils.isEmpty(result)) return;
        // Mapping fids are joined bare, for example 3,4, and reused as the fid filter for the
        // localized names and both mapping tables.
        String fidStr = result.stream().map(row -> String.valueOf(row.get("FID"))).collect(Collectors.joining(","));

        //将t_tpo_rowcol_mapping表中和模板相关的行添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_rowcol_mapping,t_tpo_rowcol_mapping_fields,where);

        //将t_tpo_rowcol_mapping_l表中和t_tpo_rowcol_mapping 表中的相关行添加脚本
        where = String.format("fid in (%s)", fidStr);
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_rowcol_mapping_l, t_tpo_rowcol_mapping_fields1, where);

        //将t_tpo_row_mapping表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_row_mapping,t_tpo_row_mapping_fields,where);

        //将t_tpo_col_mapping表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_col_mapping,t_tpo_col_mapping_fields,where);

        //在t_tpo_row_mapping取FROWMEMBER
        result = DBUtils.query(String.format("select %s from %s where %s", "FROWMEMBER", t_tpo_row_mapping, where));
        String rowfidStr = result.stream().map(row -> String.valueOf(row.get("FROWMEMBER"))).collect(Collectors.joining(","));
        // An empty result becomes "0" so the IN list stays valid SQL instead of reading fid in ().
        rowfidStr = StringUtil.isNotBlank(rowfidStr) ? rowfidStr : "0";

        String rowWhere = String.format("fid in (%s)", rowfidStr);

        //根据fid在t_tpo_row_member取FPARENTID
        result = DBUtils.query(String.format("select %s from %s where %s", "FPARENTID", t_tpo_row_member, rowWhere));
        // Parents are deduplicated because several members can share one parent.
        String rowParentidStr = result.stream().map(row -> String.valueOf(row.get("FPARENTID"))).distinct().collect(Collectors.joining(","));

        // Members and their direct parents are exported together: members 3,4 with parent 1 give
        // fid in (3,4,1). Only one level of parents is added.
        rowWhere = String.format("fid in (%s,%s)",rowfidStr,  StringUtil.isNotBlank(rowParentidStr) ? rowParentidStr : "0");

        //将t_tpo_row_member 表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_row_member, t_tpo_row_member_fields,rowWhere);

        //将行成员副表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, DeclareConfExtraTableEnum.ROW_MEMBER.getExtTable(), DeclareConfExtraTableEnum.ROW_MEMBER.getTableFields(),rowWhere);

        //在t_tpo_col_mapping取FCOLUMNMEMBER
        result = DBUtils.query(String.format("select %s from %s where %s", "FCOLUMNMEMBER", t_tpo_col_mapping, where));
        String colfidStr = result.stream().map(row -> String.valueOf(row.get("FCOLUMNMEMBER"))).collect(Collectors.joining(","));
        colfidStr = StringUtil.isNotBlank(colfidStr) ? colfidStr : "0";

        String colWhere = String.format("fid in (%s)", colfidStr);

        //根据fid在t_tpo_col_member取FPARENTID
        result = DBUtils.query(String.format("select %s from %s where %s", "FPARENTID", t_tpo_col_member, colWhere));
        String colParentidStr = result.stream().map(row -> String.valueOf(row.get("FPARENTID"))).distinct().collect(Collectors.joining(","));

        colWhere = String.format("fid in (%s,%s)",colfidStr,  StringUtil.isNotBlank(colParentidStr) ? colParentidStr : "0");

        //将t_tpo_col_member 表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_col_member, t_tpo_col_member_fields,colWhere);

        //将列成员副表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, DeclareConfExtraTableEnum.COL_MEMBER.getExtTable(), DeclareConfExtraTableEnum.COL_MEMBER.getTableFields(),colWhere);

        //将t_tpo_report_item 表中添加脚本
        String reportWhere = String.format("frowid in (%s) and ffcolumnid  in (%s) ", rowfidStr, colfidStr);

        //根据行列成员在t_tpo_report_item取FID
        result = DBUtils.query(String.format("select %s from %s where %s", "FID", t_tpo_report_item, reportWhere));
        String reportItemIdStr = result.stream().map(row -> String.valueOf(row.get("FID"))).collect(Collectors.joining(","));
        reportItemIdStr = StringUtil.isNotBlank(reportItemIdStr) ? reportItemIdStr : "0";

        // The filter is rebuilt on fid so the report item side table can be selected by the same
        // item ids.
        reportWhere = String.format("fid in (%s) ",reportItemIdStr);

        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, t_tpo_report_item,t_tpo_report_item_fields,reportWhere);

        //将申报项副表中添加脚本
        dealTable(bDownloadfile, textfield, routefield, orderfield, sqlStr, DeclareConfExtraTableEnum.REPORT_ITEM.getExtTable(), DeclareConfExtraTableEnum.REPORT_ITEM.getTableFields(),reportWhere);

        HashMap<String, Object> map = new HashMap<>(4);
        map.put("sql",sqlStr.toString());
        downloadFile(map,"tpo_template_update_all_presit_data");
    }

    /**
     * Appends one table's script to the shared buffer. The download flag and any xml long-text
     * files in the builder result are not used here.
     */
    private void dealTable(boolean bDownloadfile, String textfield, String routefield, String orderfield, StringBuilder sqlStr, String table, String fields, String where) {
        Map<String, Object> map = getSqlMap(routefield, table, fields, where, orderfield, textfield);
        String sql = (String) map.get("sql");

        sqlStr.append(sql);
    }
    /**
     * Puts the template id into the {templateid} placeholder, runs the query and reads column ID
     * from each row. Matches append " and fid in (ids)" to the existing fragment, so " and fid in
     * (5)" with results 5,9 becomes " and fid in (5) and fid in (5,9)". No matches append " and 1
     * != 1", which makes the table select nothing.
     */
    private String filterByTemplateId(String existingFilter, Long templateId, String tempRelSql) {
        String replaceSql =tempRelSql.replace("{templateid}", String.valueOf(templateId));
        List<Map<String, Object>> query = DBUtils.query(replaceSql);
        String ids = query.stream().map(row -> String.valueOf(row.get("ID"))).collect(Collectors.joining(","));
        if (query.size() > 0) {
            String filter = String.format(" and fid in (%s)", ids);
            if (StringUtil.isNotBlank(existingFilter))
                return existingFilter + filter;
            else
                return filter;
        }else {
            String filter = " and 1 != 1";
            if (StringUtil.isNotBlank(existingFilter))
                return existingFilter + filter;
            else
                return filter;
        }
    }

    /**
     * Reads the id of each entry's fbasedataid in a multi-select basedata field: ids 5 and 7 give
     * " and fid in (5,7)". An empty selection gives an empty string, so the table is not filtered
     * by selection.
     */
    private String getFieldFilterStr(String fieldName ) {
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(fieldName);
        StringBuilder memberIdListStr = new StringBuilder();
        String memberIdList = "";
        if (collection.size() > 0) {
            memberIdListStr.append(" and fid in (");
            collection.forEach(e -> memberIdListStr.append(((DynamicObject) e.get("fbasedataid")).getLong("id")).append(","));
            memberIdList = memberIdListStr.substring(0, memberIdListStr.length() - 1) + ")";

        }
        return memberIdList;
    }

    /**
     * 构建 sql 脚本
     */
    private Map<String, Object> getSqlMap(String routefield, String fromfield, String selectFieldStr, String wherefield, String orderfield, String textfield) {
        // Any builder failure is wrapped in a KDBizException carrying the cause's message, so one
        // failing table aborts the whole export.
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        try {
            return builder.genInsertSQLScript(DBRoute.of(routefield), fromfield, selectFieldStr, wherefield, orderfield, textfield);
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.bOS, new Object[]{String.format("KSQLExpPlugin Error:%s.", e.getMessage())});
        }
    }

    /**
     * 根据传参替换过滤
     */
    private String parseFilter(String filterStr, Long modelId, Long templateId, String templateType, Date startTime, Date endTime) {
        // Each placeholder is replaced only if present. A missing model or template id is written
        // as the text null. An empty start or end time falls back to START or END, and a set time
        // is formatted as yyyy-MM-dd HH:mm:ss.
        String filter = filterStr;
        if (filter.contains("{modelId}")) {
            filter = filter.replace("{modelId}", String.valueOf(modelId));
        }
        if (filter.contains("{templateId}")) {
            filter = filter.replace("{templateId}", String.valueOf(templateId));
        }
        if (filter.contains("{templateType}")) {
            filter = filter.replace("{templateType}", templateType);
        }
        String start ="";
        String end = "";
        if (startTime == null) {
            start = START;
        } else {
            start = DateUtils.format(startTime,"yyyy-MM-dd HH:mm:ss");
        }
        if (endTime == null) {
            end = END;
        } else {
            end = DateUtils.format(endTime,"yyyy-MM-dd HH:mm:ss");
        }
        if (filter.contains("{startTime}")) {
            filter = filter.replace("{startTime}", start);
        }
        if (filter.contains("{endTime}")) {
            filter = filter.replace("{endTime}", end);
        }
        return filter;
    }

    /**
     * 导出sql脚本文件
     *
     * @param map       sql脚本返回值
     * @param fileName  保存文件名
     */
    private void downloadFile(Map<String, Object> map, String fileName) {
        // An empty or missing script produces no .sql file, but the xml long-text files are still
        // offered through downloadXmlFile at the end.
        String sql = (String) map.get("sql");
        if (StringUtil.isNotBlank(sql)) {
            // The name gets a second-precision timestamp suffix in yyyyMMddHHmmss form before
            // .sql.
            String sqlFileName = String.format("%s_%s.sql", fileName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            try {
                InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
                Throwable primaryError = null;

                // Closes the stream after export. If the export threw, a failure while closing is
                // attached as suppressed, so the original error is the one reported.
                try {
                    this.exportFile(ins, sqlFileName);
                } catch (Throwable exportError) {
                    primaryError = exportError;
                    throw exportError;
                } finally {
                    if (ins != null) {
                        if (primaryError != null) {
                            try {
                                ins.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            ins.close();
                        }
                    }

                }
            } catch (Exception e) {
                // Any failure here, including the rethrown export error, surfaces as a KDException
                // with the downloadFailed code.
                throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
            }
        }

        this.downloadXmlFile(map);
    }

    /**
     * Exports each long-text file held under the xml key, a map from file name to StringWriter.
     * Each file's text is encoded as UTF-8 and keeps the map key as its file name; without an xml
     * entry nothing happens.
     */
    private void downloadXmlFile(Map<String, Object> map) {
        Object xml = map.get("xml");
        if (xml != null) {

            HashMap<String, Object> longTextDataFile = (HashMap<String, Object>)xml;
            for (Map.Entry<String, Object> entry : longTextDataFile.entrySet()) {
                StringWriter sw = (StringWriter) entry.getValue();
                byte[] barray = sw.toString().getBytes(StandardCharsets.UTF_8);
                try {
                    InputStream fileStream = new ByteArrayInputStream(barray);
                    Throwable primaryError = null;
                    try {
                        try {
                            this.exportFile(fileStream, entry.getKey());
                        } catch (Throwable e) {
                            primaryError = e;
                            throw e;
                        }

                    } finally {
                        if (fileStream != null) {
                            if (primaryError != null) {
                                try {
                                    fileStream.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                fileStream.close();
                            }
                        }

                    }

                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
                }
            }
           
        }

    }

    /**
     * Same export as the sql part of downloadFile but for a raw script string, with no blank check
     * and no xml files.
     */
    private void downloadFileBatch(String sql, String fileName) {
        String sqlFileName = String.format("%s_%s.sql", fileName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        try {
            InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
            Throwable primaryError = null;

            try {
                this.exportFile(ins, sqlFileName);
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (ins != null) {
                    if (primaryError != null) {
                        try {
                            ins.close();
                        } catch (Throwable e) {
                            primaryError.addSuppressed(e);
                        }
                    } else {
                        ins.close();
                    }
                }

            }

        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
        }
    }

    /**
     * Stores the stream in the common temp file cache and opens the returned URL in the view so
     * the user receives the file.
     */
    private void exportFile(InputStream ins, String sqlFileName) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        this.getView().openUrl(url);
    }

    /**
     *
     * @param templateId 模板id
     * @return 模板对应的元数据
     */
    private Set<String> getTempMetadata(long templateId) {
        // Collects the template's metadata values into a set, so duplicate numbers appear only
        // once in exportTemplateUpdate's IN list.
        Map<String, String> metadata = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        return new HashSet<>(metadata.values());
    }

}
