/*
 * Turns stored spreadsheet templates into sheet models for multi-dimensional declaration forms.
 * Template records are loaded from "tpo_template" (a model's copy) or "bdtaxr_template_main" (the
 * base). Their content is parsed into Sheet lists by SpreadUtils, and some paths cache the result
 * under a key built from model, type, org and dates. parseTemplate walks every cell to hide rows,
 * columns and sheets, lock cells, strip styles, attach formulas from a cell-type map and record
 * visible keys; cells whose row matches a dynamic-row model are then expanded by setDynamicRowMap,
 * and handleDynCell applies the same rules to the copies. getTemplateStructrue chains loading,
 * formula lookup, parsing and field typing into one result.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.domain.TemplateCacheParams;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateBuildOptions;
import kd.taxc.bdtaxr.common.vo.TemplateStructureVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;
import kd.taxc.tpo.common.vo.GetTemplateOptions;
import kd.taxc.tpo.common.vo.TemplateDynamicRowVo;

/**
 * Stateless helper: every method is static, and parseTemplate passes its working collections
 * between helpers as arguments rather than keeping fields.
 */
public class MultiDiTemplateHelper {

    /**
     * Five slots filled in order with model id, template type, org id, start date and end date;
     * refreshTemplateCache and getBaseTemplate format it the same way, so equal inputs give the
     * same cache key, with the dates rendered through their toString.
     */
    private static final String TEMPLATE_SHEETS = "template_sheets_%s_%s_%s_%s_%s";

    /**
     * A keyed cell whose back colour equals this value has it cleared in parseTemplate, whatever
     * the template type, so white-listed templates lose this one colour too.
     */
    private static final List<String> COLOR_BLACK_LIST = Collections.singletonList("#d4ffaa");
    /**
     * 模板白名单
     */
    private static final List<String> TEMPLATE_WHITE_LIST = Arrays.asList("sdsjt_bd", "sdsjt_jt", "jtysbbd_bd", "jtysbbd_jt");

    /**
     * 查询模板关联的报表项目，按项目编码返回
     *
     * @param templateId
     * @return
     */
    public static Map<String, DynamicObject> getReportItemsByTemplate(String templateId) {
        // The template's entry rows each reference one report item; collecting "reportitem.id"
        // into a set drops repeats before the single batch load below.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), "tpo_template");
        DynamicObjectCollection entryentity = template.getDynamicObjectCollection("entryentity");
        Set<Object> reportItemIds = entryentity.stream().map(a -> a.get("reportitem.id")).collect(Collectors.toSet());
        DynamicObject[] cells = BusinessDataServiceHelper.load("tpo_report_item", "id,number,name,status,creator,modifier,enable,createtime,modifytime,model,row,col,longname", new QFilter("id", "in", reportItemIds).toArray());
        // The merge function keeps the first item when two share a number, so duplicate numbers do
        // not make toMap throw.
        return Stream.of(cells).collect(Collectors.toMap(a -> a.getString("number"), b -> b, (m, n) -> m));
    }

    /**
     * 查找系统预置的基础模版，按配置匹配
     *
     * @param modelId
     * @param templateType
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgid, Date startDate, Date endDate) {
        String templateEntity = "bdtaxr_template_main";
        QFilter filter = null;
        // 传入模型id时，从副本查询模板
        if (modelId != null) {
            filter = new QFilter("model", "=", modelId);
            templateEntity = "tpo_template";
        }
        return TemplateUtils.getTemplateObjectByConfig(templateType, orgid, startDate, endDate, templateEntity, filter);
    }

    /**
     * 缓存模版详细信息
     *
     * @param params 模板缓存参数
     */
    public static void refreshTemplateCache(TemplateCacheParams params) {
        // Invalid parameters end the call silently, leaving any existing cache entry untouched.
        if (!params.valitParam()) {
            return;
        }
        String templateCacheKey = String.format(TEMPLATE_SHEETS,
                params.getModelId(), params.getTemplateType(), params.getOrgid(), params.getStartDate(), params.getEndDate());
        // The cached TemplateVo holds only id, number and parsed sheets, not the dynamic rows or
        // show items that parseTemplate adds.
        List<Sheet> sheets = SpreadUtils.getSheets(params.getTemplateContent(), null);
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(params.getTemplateId());
        templateVo.setTemplateNumber(params.getTemplateNumber());
        templateVo.setTemplate(sheets);
        CacheUtils.put(templateCacheKey, templateVo);
    }

    /**
     * 根据配置，查找当前版本模板内容
     *
     * @param modelId
     * @param templateType
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static TemplateVo getBaseTemplate(Long modelId, String templateType, String orgid, Date startDate, Date endDate) {
        // Same key layout as refreshTemplateCache; this method never reads the cache, it always
        // reloads from the database and overwrites the entry.
        String templateCacheKey = String.format(TEMPLATE_SHEETS, modelId, templateType, orgid, startDate, endDate);
        DynamicObject templateObj = getTemplateByConfig(modelId, templateType, orgid, startDate, endDate);
        // No template matching the configuration for the period ends the call with a localized
        // business exception rather than returning null.
        if (templateObj == null) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u671f\u95f4\u67e5\u65e0\u53ef\u7528\u62a5\u8868\u6a21\u677f\u3002", "MultiDiTemplateHelper_0", "taxc-tpo", new Object[0]));
        }
        TemplateVo templateVo = getTemplateVo(templateObj);
        CacheUtils.put(templateCacheKey, templateVo);
        return templateVo;
    }

    /**
     * 根据编码查找当前版本模板内容
     *
     * @param templateNumber 模板编码
     * @return
     */
    public static TemplateVo getBaseTemplateByNumber(Long modelId, String templateNumber) {
        String templateEntity = "bdtaxr_template_main";
        // Matching here rests on the template number alone, with the model added when given,
        // because the type, org and date arguments below are all passed as null.
        QFilter filter = new QFilter("number", "=", templateNumber);
        // 如果传入了modelId使用上述条件从副本表查询
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
            templateEntity = "tpo_template";
        }
        DynamicObject templateObj = TemplateUtils.getTemplateObjectByConfig(null, null, null, null, templateEntity, filter);
        if (templateObj == null) {
            // Unlike getBaseTemplate, a miss raises a plain RuntimeException and nothing is
            // cached.
            throw new RuntimeException("No template Data!");
        }
        return getTemplateVo(templateObj);
    }

    /**
     * Shared by getBaseTemplate, getBaseTemplateByNumber and getTemplateStructrue: reads id,
     * number and the "content_tag" content and parses the content into sheets.
     */
    private static TemplateVo getTemplateVo(DynamicObject templateObj) {
        Long templateId = templateObj.getLong("id");
        // Sheets are copied into a fresh ArrayList, so the later iterator removal of hidden sheets
        // in parseTemplate changes only this list.
        List<Sheet> sheets = new ArrayList<>();
        String templateNumber = templateObj.getString("number");
        String templateContent = templateObj.getString("content_tag");
        sheets.addAll(SpreadUtils.getSheets(templateContent, null));
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(templateId);
        templateVo.setTemplateNumber(templateNumber);
        templateVo.setTemplate(sheets);
        return templateVo;
    }

    public static TemplateVo parseTemplate(GetTemplateVo getTemplateVo) {
        // Public entry: wraps the request object into GetTemplateOptions and delegates to the
        // private parser.
        GetTemplateOptions templateOptions = new GetTemplateOptions(getTemplateVo);
        return parseTemplate(templateOptions);
    }

    /*
     * 通过模板，处理坐标格式+样式
     *
     * @param options
     * @return TemplateVo中包含sheets、动态行模板、显示项目map、sheet的id与名称map
     */
    private static TemplateVo parseTemplate(GetTemplateOptions options) {
        Long templateId = options.getTemplateId();
        String templateType = options.getTemplateType();
        List<Sheet> sheets = options.getSheets();
        Map<String, FormulaVo> cellTypeMap = options.getCellTypeMap();
        List<DynamicRowModel> dynamicRowList = options.getDynamicRowList();
        //需要隐藏的行
        List<String> hideRows = options.getHideRows();
        //需要根据行号隐藏的行
        Map<String, List<Integer>> hideRowByRowNum = options.getHideRowByRowNum();
        //需要隐藏的列
        List<String> hideCols = options.getHideCols();
        //需要隐藏修改附注的列
        List<String> hideModificationNotes = options.getHideModificationNotes();
        List<String> hideSheets = options.getHideSheets();
        List<String> lockCellKeys = options.getLockCellKeys();

        // sheet格式，处理统计项行列，生成动态行列，以list形式返回
        Map<String, DynamicObject> reportItems = getReportItemsByTemplate(templateId.toString());
        // Maps each visible cell key, including the rewritten keys of dynamic-row cells, to "1";
        // hidden cells never enter it.
        Map<String, String> showItems = new HashMap<>(100);
        // Hidden sheets are removed by name before the walk, so they get no sheetIdNames entry and
        // no dynamic rows.
        if (null != hideSheets) {
            Iterator<Sheet> it = sheets.iterator();
            while (it.hasNext()) {
                Sheet sheet = it.next();
                if (hideSheets.contains(sheet.getName())) {
                    it.remove();
                }
            }
        }
        Map<String, String> sheetIdNames = new HashMap<>(sheets.size());
        List<TemplateDynamicRowVo> templateDynamicRowList = new ArrayList<>(16);
        List<Integer> hideColIndex = null;
        for (Sheet sheet : sheets) {
            sheetIdNames.put(sheet.getId(), sheet.getName());
            // Recreated per sheet, so a column index collected in one sheet hides cells only in
            // that sheet.
            hideColIndex = new ArrayList<>(10);
            String sheetName = sheet.getName();
            List<Integer> hideRowList = null;
            if (hideRowByRowNum != null) {
                hideRowList = hideRowByRowNum.get(sheetName);
            }
            //根据模版sheet构建行列模式
            List<List<Cell>> rowList = sheet.getRowList();
            for (int i = 0; i < rowList.size(); i++) {
                List<Cell> cellList = rowList.get(i);
                // Row numbers here are zero-based positions in this sheet's row list, looked up by
                // sheet name.
                boolean isHideRowByRowNum = hideRowList != null && !(CollectionUtils.isEmpty(hideRowList)) && hideRowList.contains(i);
                // A row is also hidden when any cell key's part before the first '#' is in
                // hideRows; a key such as "r1#c1" is checked as "r1".
                boolean isHideRowByRowKey = !CollectionUtils.isEmpty(hideRows) && cellList.stream()
                        .anyMatch(c -> c.getCellKey() != null && c.getCellKey().contains("#") && hideRows.contains(c.getCellKey().split("#")[0]));
                //隐藏行
                if (isHideRowByRowNum || isHideRowByRowKey) {
                    cellList.forEach(c -> c.setHide(true));
                }
                boolean dynamicRow = false;
                for (Cell cell : cellList) {
                    String cellKey = cell.getCellKey();
                    // Cells without a '#' key are plain labels: they get horizontal alignment 0
                    // when unset and are locked, then skip all key processing.
                    if (StringUtil.isBlank(cellKey) || !cellKey.contains("#")) {
                        if (cell.getStyle() != null) {
                            //ejs不能处理空值
                            if (cell.getStyle().gethAlign() == null) {
                                cell.getStyle().sethAlign(0);
                            }
                            cell.getStyle().setLocked(Boolean.TRUE);
                        }
                        continue;
                    }
                    //处理统计项行、非统计项行与隐藏行
                    cell.setCellKey(cellKey);
                    // 设置统计项单元格标识以及项目信息
                    DynamicObject reportItem = reportItems.get(cellKey);
                    if (reportItem != null) {
                        cell.setDimensionCell(true);
                        cell.setRowName(reportItem.getDynamicObject("row") != null ? reportItem.getDynamicObject("row").getString("name") : "");
                        cell.setColumnName(reportItem.getDynamicObject("col") != null ? reportItem.getDynamicObject("col").getString("name") : "");
                    }
                    // 获取单元格行列号
                    DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
                    // Column hiding is deferred: only the column index is recorded here and
                    // applied after the row loop, so label cells in that column are hidden too.
                    if (!CollectionUtils.isEmpty(hideCols) && hideCols.contains(cellKeyVo.getColMember())) {
                        int hideCol = cell.getCol();
                        if (!hideColIndex.contains(hideCol)) {
                            hideColIndex.add(hideCol);
                        }
                    }
                    //根据行列设置隐藏修改附注
                    if (!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(cellKeyVo.getColMember())) {
                        cell.setHideModificationNote(true);
                    }
                    // 未被隐藏项目需加入显示集合
                    if (!cell.isHide() && (CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                            && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()))) {
                        showItems.put(cellKey, "1");
                    }
                    //非动态行，保留，虽然实际上已经在动态行Map中保留了一份
                    cell.setFormulaVo(cellTypeMap.get(cell.getCellKey()));
                    //清除黑名单中的背景色
                    if (cell.getStyle() != null && COLOR_BLACK_LIST.contains(cell.getStyle().getBackColor())) {
                        if (cell.getStyle().getBackColor() != null) {
                            cell.getStyle().setBackColor(null);
                        }
                    }
                    //非白名单模板清除背景色、前景色与字体
                    if (cell.getStyle() != null && !TEMPLATE_WHITE_LIST.contains(templateType)) {
                        if (cell.getStyle().getBackColor() != null) {
                            cell.getStyle().setBackColor(null);
                        }
                        if (cell.getStyle().getForeColor() != null) {
                            cell.getStyle().setForeColor(null);
                        }
                        if (cell.getStyle().getFont() != null) {
                            cell.getStyle().setFont(null);
                        }
                    }

                    // 处理是否为动态行
                    String rowMember = cellKeyVo.getRowMember();
                    // 是否已加入动态行管理
                    TemplateDynamicRowVo templateDynamicRowVo = templateDynamicRowList.stream().filter(t -> t.getRowMember().equals(rowMember)).findAny().orElse(null);
                    int startRowNum = 0;
                    String dynamicRowNo = "";
                    boolean isDisablefronto = false;
                    if (templateDynamicRowVo == null) {
                        // No registered entry yet: try to match the cell's members against the
                        // dynamic-row models from the options.
                        DynamicRowModel dynamicRowModel = DeclareCellKeyService.matchDynamicRowByMembers(dynamicRowList, cellKeyVo);
                        if (dynamicRowModel != null) {
                            startRowNum = dynamicRowModel.getStartRow().intValue();
                            dynamicRowNo = dynamicRowModel.getDynRowNo();
                            isDisablefronto = dynamicRowModel.isDisablefrontop();
                            // Row count from the model; a model with no row list gives 0, which
                            // setDynamicRowMap treats like a single row.
                            int rowListSize = 0;
                            if (dynamicRowModel.getRowList() != null) {
                                rowListSize = dynamicRowModel.getRowList().size();
                            }
                            templateDynamicRowVo = new TemplateDynamicRowVo();
                            templateDynamicRowVo.setRowMember(rowMember);
                            templateDynamicRowVo.setDynamicRowNo(dynamicRowNo);
                            templateDynamicRowVo.setCellList(cellList);
                            templateDynamicRowVo.setDisablefrontop(isDisablefronto);
                            templateDynamicRowVo.setStartRowNum(startRowNum);
                            templateDynamicRowVo.setDynRowSize(rowListSize);
                            templateDynamicRowList.add(templateDynamicRowVo);
                        } else {
                            // Cells that match no dynamic-row model skip the dynamic-row fields
                            // and the second show-items check. They were already added to
                            // showItems by the earlier check, unless hidden.
                            continue; //非动态行显示
                        }
                    } else {
                        startRowNum = templateDynamicRowVo.getStartRowNum();
                        dynamicRowNo = templateDynamicRowVo.getDynamicRowNo();
                        isDisablefronto = templateDynamicRowVo.isDisablefrontop();
                    }
                    dynamicRow = true;
                    // The dynamic-row key is derived from the original key and the model's start
                    // row, and is used both for the formula lookup and the show map.
                    String newKey = DeclareCellKeyService.newCellKeyByRowIndex(cellKey, startRowNum);
                    FormulaVo formulaVo = cellTypeMap.get(newKey);
                    // The formula found under the new key is told its key, so the formula and the
                    // cell refer to the same rewritten key.
                    if (formulaVo != null) {
                        formulaVo.setFormulaKey(newKey);
                    }
                    cell.setFormulaVo(formulaVo);
                    //模板带入的公式中的cellkey在此处设置成单元格真实的格式
                    cell.setText(cell.getText().replace(cellKey, newKey));
                    String newCellKey = cell.getCellKey();
                    cell.setCellKey(newCellKey);
                    cell.setDynRowCell(dynamicRow);
                    cell.setDynRowNo(dynamicRowNo);
                    cell.setDisablefrontop(isDisablefronto);

                    // Same row and column test as the earlier show check, now recorded under the
                    // rewritten key.
                    boolean isShowItem = (CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                            && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()));
                    if (!cell.isHide() && isShowItem) {
                        showItems.put(newKey, "1");
                    }
                }
            }
            //隐藏部分列
            if (!CollectionUtils.isEmpty(hideColIndex)) {
                for (List<Cell> list : rowList) {
                    for (Cell cell : list) {
                        if (hideColIndex.contains(cell.getCol())) {
                            cell.setHide(true);
                        }
                    }
                }
            }
            //锁定需要锁定的单元格
            if (!CollectionUtils.isEmpty(lockCellKeys)) {
                for (List<Cell> list : rowList) {
                    for (Cell cell : list) {
                        if (cell.getCellKey() != null && lockCellKeys.contains(cell.getCellKey()) && cell.getStyle() != null) {
                            cell.getStyle().setLocked(true);
                        }
                    }
                }
            }
        }
        //动态行按个数复制，行+1
        Map<String, List<List<Cell>>> templateDynamicRowMap = setDynamicRowMap(templateDynamicRowList);
        //处理动态行
        if (!CollectionUtils.isEmpty(templateDynamicRowMap)) {
            templateDynamicRowMap.values().stream().flatMap(Collection::stream).flatMap(Collection::stream)
                    .forEach(cell -> handleDynCell(cell, hideRows, hideCols, hideModificationNotes, lockCellKeys, showItems));
        }
        // This result carries no template id or number, only sheets, dynamic rows, show items and
        // the sheet id-to-name map.
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplate(sheets);
        templateVo.setDynamicRow(templateDynamicRowMap);
        templateVo.setShowItems(showItems);
        templateVo.setSheetIdNames(sheetIdNames);
        return templateVo;
    }

    /**
     * Runs on every cell of every dynamic row, including the original row already handled in the
     * main loop; it hides by the cell's own row and column members rather than by row index, and
     * cells without a key are skipped.
     */
    private static void handleDynCell(Cell cell, List<String> hideRows, List<String> hideCols, List<String> hideModificationNotes, List<String> lockCellKeys, Map<String, String> showItems) {
        if (cell.getCellKey() == null) {
            return;
        }
        DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cell.getCellKey());
        if (!CollectionUtils.isEmpty(hideRows) && hideRows.contains(cellKeyVo.getRowMember())) {
            cell.setHide(true);
        }
        if (!CollectionUtils.isEmpty(hideCols) && hideCols.contains(cellKeyVo.getColMember())) {
            cell.setHide(true);
        }
        // Locking depends on a style being present, matching the main loop's rule.
        if (!CollectionUtils.isEmpty(lockCellKeys) && lockCellKeys.contains(cell.getCellKey()) && cell.getStyle() != null) {
            cell.getStyle().setLocked(true);
        }
        if (!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(cellKeyVo.getColMember())) {
            cell.setHideModificationNote(true);
        }
        boolean isShowItem = (CollectionUtils.isEmpty(hideRows) || !hideRows.contains(cellKeyVo.getRowMember()))
                && (CollectionUtils.isEmpty(hideCols) || !hideCols.contains(cellKeyVo.getColMember()));
        // Records the cell under its current key only if this or an earlier step did not hide it.
        if (!cell.isHide() && isShowItem) {
            showItems.put(cell.getCellKey(), "1");
        }
    }

    /**
     * Expands each registered dynamic row into its full set of rows, keyed by dynamic row number;
     * returns null for an empty or null input.
     */
    private static Map<String, List<List<Cell>>> setDynamicRowMap(List<TemplateDynamicRowVo> templateDynamicRowList) {
        if (CollectionUtils.isEmpty(templateDynamicRowList)) {
            return null;
        }
        Map<String, List<List<Cell>>> dynamicRowMap = new HashMap<>(templateDynamicRowList.size());
        for (TemplateDynamicRowVo templateDynamicRowVo : templateDynamicRowList) {
            //行数
            int rowListSize = templateDynamicRowVo.getDynRowSize();
            // 模板初始行，复制的第一行
            List<Cell> cellList = templateDynamicRowVo.getCellList();

            // Capacity is at least 1, because the original row is always the first element even
            // when the row count is 0.
            List<List<Cell>> dynamicList = new ArrayList<>(rowListSize == 0 ? 1 : rowListSize);
            int startRowNum = templateDynamicRowVo.getStartRowNum();
            String dynamicRowNo = templateDynamicRowVo.getDynamicRowNo();
            // The first element is the original cell list, the same objects that sit in the sheet,
            // not a copy.
            dynamicList.add(cellList); // 生成动态行
            // Rows 2 through the row count are copies; with start row 3 and row count 3 this makes
            // two copies numbered 4 and 5, while a count of 0 or 1 adds no copies.
            for (int j = 2; j <= rowListSize; j++) {
                List<Cell> cellListCopy = new ArrayList<>(cellList.size());
                Cell cell = null;
                for (Cell c : cellList) {
                    cell = new Cell(c);
                    // Each copy gets its own cloned formula, so setting its formula key below
                    // leaves the original row's formula unchanged.
                    cell.setFormulaVo(c.getFormulaVo() == null ? null : c.getFormulaVo().clone());
                    cellListCopy.add(cell);
                }

                int num = startRowNum + j - 1;
                for (Cell el : cellListCopy) {
                    // Every "#start#" in the copy's text becomes "#num#"; with start 3 and j 2,
                    // "#3#" becomes "#4#".
                    el.setText(el.getText().replace(new StringBuilder("#").append(startRowNum).append("#"), new StringBuilder("#").append(num).append("#")));
                    String cellKey = el.getCellKey();
                    el.setCellKey(cellKey);
                    FormulaVo vo = el.getFormulaVo();
                    if (vo != null) {
                        // The copy's formula key is set to the copy's cell key.
                        vo.setFormulaKey(el.getCellKey());
                        el.setFormulaVo(vo);
                    }
                }
                dynamicList.add(cellListCopy);
            }
            // Rows sharing a dynamic row number overwrite one another, so only the last registered
            // one is kept.
            dynamicRowMap.put(dynamicRowNo, dynamicList);
        }
        templateDynamicRowList = null;
        return dynamicRowMap;
    }

    public static TemplateStructureVo getTemplateStructrue(Long templateId, TemplateBuildOptions buildOptions){
        // Loads the model copy of the template by id; its type number selects the style rules and
        // its model id scopes the field types.
        DynamicObject templateObj =
                BusinessDataServiceHelper.loadSingle(templateId,"tpo_template");
        String templateType = templateObj.getString("type.number");
        Long modelId = templateObj.getLong("model.id");
        TemplateVo baseTemplate = getTemplateVo(templateObj);
        List<Sheet> sheets = baseTemplate.getTemplate();
        // Formulas keyed by cell key for this template, passed to parseTemplate as the cell-type
        // map.
        Map<String, FormulaVo> cellTypeMap =
                MultiFormulaService.getCellTypeFormulas(templateId,null);
        // Only sheets, cell-type map, type and id are set, so no sheet, row or column is hidden,
        // no cell is locked by key and no dynamic-row models are supplied.
        GetTemplateOptions options = new GetTemplateOptions();
        options.setSheets(sheets);
        options.setCellTypeMap(cellTypeMap);
        options.setTemplateType(templateType);
        options.setTemplateId(templateId);
        TemplateVo templateVo = parseTemplate(options);
        Map<String, EntityField> typeMap =
                MultiDataService.getFieldsTypeToShowByVersion(modelId,templateId,null,buildOptions.getStartDate(),buildOptions.getEndDate());
        TemplateStructureVo result = new TemplateStructureVo();
        result.setTemplate(templateVo);
        result.setTypeMap(typeMap);
        return result;
    }
}
