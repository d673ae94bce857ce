/*
 * Turns blank cells of a spreadsheet template into report items bound to row and column members.
 * paraJson reads the spread JSON into per-sheet cell maps, marks blank cells (inside an optional
 * row/column selection and sheet) as cells to set, and copies merged-cell values across each span.
 * setMember walks left and up from each such cell, using findMemberCells to collect header cells,
 * and cellsToMember joins those headers into member strings with "sheet#index" flags.
 * getMemberList builds tree nodes from member records, and saveMembers and saveReportItems build
 * the objects not yet stored, writing ids back onto the nodes and maps. The maps that
 * resetSpreadJson (which writes ${number} placeholders) and the relation save read get their
 * report numbers and ids from saveReportItems, so it must run first.
 */
package kd.taxc.tpo.business.multidideclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.pinyin.PinYinUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.vo.DeclareReportTemplateCellsVo;
import kd.taxc.tpo.common.vo.MemberTreeNode;
import kd.taxc.tpo.common.vo.TemplateCellVo;

/**
 * @Description 批量成员设置
 **/
public class BatchMemberSettingService {

    /**
     * Used only to log sheets whose data is empty; those sheets are skipped, not treated as
     * errors.
     */
    private static Log logger = LogFactory.getLog(BatchMemberSettingService.class);

    /**
     * Entity whose content_tag field holds the whole spread JSON of a template; saveSpreadJson
     * loads it by id and overwrites that field.
     */
    private static final String TEMPLATE_ENTITY_NAME = "tpo_template";

    private static final String REPORT_ITEM = "tpo_report_item";

    /**
     * Number of the tpo_dimension record that saveMembers attaches to row members;
     * COL_MEMBER_NUMBER is used instead only when the entity is COL_MEMBER.
     */
    private static final String ROW_MEMBER_NUMBER = "RowDimension";

    private static final String COL_MEMBER_NUMBER = "ColumnDimension";

    private static final String DIMENSION = "tpo_dimension";

    /**
     * Entity names passed to saveMembers as entityName; only COL_MEMBER switches the dimension to
     * ColumnDimension, so any other name is stored under RowDimension.
     */
    public static final String ROW_MEMBER = "tpo_row_member";
    public static final String COL_MEMBER = "tpo_col_member";

    /**
     * Separator of cell keys "row#col" and flags "sheet#index"; the other methods use the literal
     * "#", so this constant and those literals must stay equal.
     */
    private static final String SPLIT_STRING = "#";

    public static final String MEMBER_PREVIEW = "tpo_batch_member_preview";

    // 按钮：批量成员设置-全局
    public static final String BUTTON_BATCH_SETTING_GLOBAL = "globalsetting";

    // 按钮：批量成员设置-指定范围
    public static final String BUTTON_BATCH_SETTING_DESIGNATED = "designatedsetting";

    /**
     * Save the template Excel data to DB
     *
     * @param templateId
     * @param spreadJson
     */
    public static void saveSpreadJson(long templateId, String spreadJson) {
        // The template must exist for this id; its content_tag is replaced wholesale, not merged.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_ENTITY_NAME);
        obj.set("content_tag", spreadJson);
        // SaveServiceHelper.save takes an array, so the single object is wrapped in a collection
        // and converted.
        DynamicObjectCollection templates = new DynamicObjectCollection();
        templates.add(obj);
        SaveServiceHelper.save(templates.toArray(new DynamicObject[0]));
    }

    /**
     * Re-set template Excel data with report item number
     *
     * @param spreadJson
     * @param reportItems
     */
    public static String resetSpreadJson(String spreadJson, List<Map<String, Object>> reportItems) {
        // The spread JSON keeps one entry per sheet under "sheets", keyed by sheet name.
        JSONObject json = JSONObject.parseObject(spreadJson);
        JSONObject sheets = (JSONObject)json.get("sheets");

        // The sheets are re-parsed into a LinkedHashMap so sheet order is kept; every edit below
        // lands in this copy, which is why it is put back into json at the end.
        LinkedHashMap<String, LinkedHashMap> jsonMap =
            JSON.parseObject(
                sheets.toJSONString(),
                new TypeReference<LinkedHashMap<String, LinkedHashMap>>() {},
                new Feature[0]);
        for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
            String sheetName = entry.getKey();

            // dataTable maps row indexes (as strings) to row objects, which map column indexes (as
            // strings) to cell objects; missing keys mean empty rows or cells.
            JSONObject rowList = ((JSONObject)entry.getValue().get("data")).getJSONObject("dataTable");
            // Without an explicit rowCount the number of stored rows is used, and without
            // columnCount the cell count of the first row.
            int rowCount =
                entry.getValue().get("rowCount") == null ? rowList.size()
                    : ((Integer)entry.getValue().get("rowCount")).intValue();
            int colCount =
                entry.getValue().get("columnCount") == null ? ((JSONObject)rowList.get(0)).size()
                    : ((Integer)entry.getValue().get("columnCount")).intValue();
            for (int i = 0; i < rowCount; i++) {
                // A missing row becomes a detached empty object; it is attached to dataTable only
                // when a placeholder is actually written into it.
                JSONObject row = rowList.get("" + i) == null ? new JSONObject() : (JSONObject)rowList.get("" + i);
                for (int j = 0; j < colCount; j++) {
                    // Same "row#col" form as the cellKey that saveReportItems puts into each item,
                    // e.g. row 3, column 5 gives "3#5".
                    String cellKey = i + "#" + j;
                    JSONObject cellObj = row.getJSONObject("" + j);

                    // Cells that already hold text are never overwritten; only blank or absent
                    // cells can receive a placeholder.
                    if (cellObj != null && StringUtil.isNotBlank(cellObj.getString("value"))) {
                        continue;
                    }

                    if (cellObj == null) {
                        cellObj = new JSONObject();
                    }

                    // Linear search per cell through all items for the first one with the same
                    // sheet and cell key; "sheeName" is the key spelled as saveReportItems and
                    // cellsToMember write it.
                    Map<String, Object> reportItem = reportItems.stream()
                        .filter(e -> e.get("sheeName").equals(sheetName) && e.get("cellKey").equals(cellKey))
                        .findFirst().orElse(null);
                    if (reportItem != null) {
                        // The cell text becomes a placeholder of the report number, e.g. row
                        // member "a" and column member "b" give "${a#b}".
                        cellObj.put("value", "${" + reportItem.get("reportNumber") + "}");
                        Style style = new Style();
                        // An existing style is deserialized and kept, so only the background color
                        // changes; without a style a default Style is used.
                        if (cellObj.get("style") != null) {
                            style = SerializationUtils
                                .fromJsonString(((JSONObject)cellObj.get("style")).toJSONString(), Style.class);
                        }
                        style.setBackColor("#d4ffaa");
                        cellObj.put("style", style);
                        row.put("" + j, cellObj);
                        // 行数据原本不存在时需挂回表格
                        rowList.put("" + i, row);
                    }
                }
            }
        }
        // Puts the edited copy back; without this the changes made in jsonMap would be lost.
        json.put("sheets", jsonMap);
        return JSON.toJSONString(json);
    }

    /**
     * Build the report items that do not exist in DB yet
     *
     * @param modelId
     * @param rowMemberList
     * @param colMemberList
     * @param memberList
     */
    public static DynamicObjectCollection saveReportItems(long modelId, List<MemberTreeNode> rowMemberList,
        List<MemberTreeNode> colMemberList, List<Map<String, Object>> memberList) {
        // Row nodes without a flag are skipped; parent nodes built by getMemberList carry no flag,
        // so only leaf members produce report items.
        for (MemberTreeNode rowNode : rowMemberList) {
            String rowFlag = rowNode.getMemberFlag();
            if (!StringUtil.isNotBlank(rowFlag))
                continue;
            for (MemberTreeNode colNode : colMemberList) {
                String colFlag = colNode.getMemberFlag();
                // Every flagged row node is paired with every flagged column node whose flag has
                // the same sheet prefix. Example: row flag "S1#3" and column flag "S1#5" with
                // numbers "a" and "b" give sheet "S1", cellKey "3#5", reportNumber "a#b".
                if (!StringUtil.isNotBlank(colFlag) || !rowFlag.split("#")[0].equals(colFlag.split("#")[0]))
                    continue;
                Map<String, Object> memberMap = new HashMap<>();
                String cellKey = rowFlag.split("#")[1] + "#" + colFlag.split("#")[1];
                String reportNumber = rowNode.getNumber() + "#" + colNode.getNumber();
                memberMap.put("sheeName", rowFlag.split("#")[0]);
                memberMap.put("cellKey", cellKey);
                memberMap.put("reportNumber", reportNumber);
                memberMap.put("rowMember", rowNode.getNumber());
                // The ids stored here are the ones saveMembers wrote onto the nodes, so
                // saveMembers must run on these nodes before this method.
                memberMap.put("rowMemberId", rowNode.getPkId());
                memberMap.put("colMember", colNode.getNumber());
                memberMap.put("colMemberId", colNode.getPkId());
                memberMap.put("reportName", rowNode.getText() + "#" + colNode.getText());
                memberMap.put("reportLongName", rowNode.getLongText() + "#" + colNode.getLongText());
                memberList.add(memberMap);
            }
        }

        DynamicObjectCollection reportItemCollection = new DynamicObjectCollection();
        MainEntityType reportItemEntityType = EntityMetadataCache.getDataEntityType(REPORT_ITEM);
        // memberList may already hold entries on entry; those are also resolved here. An existing
        // item of the model with the same number reuses its id, otherwise a new id is generated. Only the new
        // items are returned, and saving them is left to the caller.
        for (Map<String, Object> map : memberList) {
            // One query per entry, matching both the report number and the model, so the same
            // number in another model counts as not existing.
            QFilter filter = new QFilter("number", "=", map.get("reportNumber"));
            DynamicObject[] existingItems =
                BusinessDataServiceHelper.load(REPORT_ITEM, "id", new QFilter[] {filter, new QFilter("model", "=", modelId)});
            // Only stored items are found, so two entries with the same new number in one call
            // each get a fresh id and object.
            if (existingItems != null && existingItems.length > 0) {
                // 存在则沿用已有的id
                long id = existingItems[0].getLong("id");
                map.put("reportItemId", id);
            } else {
                DynamicObject reportItemObj = new DynamicObject(reportItemEntityType);
                // Ids are allocated one at a time from the platform sequence; the id is written
                // into the map as well, where saveTemplaterReportItemsRelation later reads it.
                long id = DBServiceHelper.genLongIds(REPORT_ITEM, 1)[0];
                map.put("reportItemId", id);
                reportItemObj.set("id", id);
                reportItemObj.set("number", map.get("reportNumber"));
                reportItemObj.set("model", modelId);
                reportItemObj.set("row", map.get("rowMemberId"));
                reportItemObj.set("col", map.get("colMemberId"));
                reportItemObj.set("name", map.get("reportName"));
                reportItemObj.set("longname", map.get("reportLongName"));
                reportItemObj.set("status", "A");
                reportItemObj.set("creator", RequestContext.get().getCurrUserId());
                reportItemCollection.add(reportItemObj);
            }
        }
        // Only the new objects are returned; the caller is responsible for saving them.
        return reportItemCollection;
    }

    /**
     * Build the member objects that do not exist in DB yet
     *
     * @param modelId
     * @param memberList
     * @param entityName
     */
    public static DynamicObjectCollection saveMembers(long modelId, List<MemberTreeNode> memberList,
        String entityName) {
        // The row dimension is the default; only the column member entity switches to the column
        // dimension.
        String dimension = ROW_MEMBER_NUMBER;
        if (COL_MEMBER.equals(entityName)) {
            dimension = COL_MEMBER_NUMBER;
        }

        QFilter dimensionFilter = new QFilter("number", "=", dimension);
        DynamicObject[] dimensionObj =
            BusinessDataServiceHelper.load(DIMENSION, "id", new QFilter[] {dimensionFilter});
        // The dimension record must exist; an empty result fails here with an index exception.
        long dimensionId = dimensionObj[0].getLong("id");

        // Metadata is fetched once and reused for every new member object built in the loop.
        MainEntityType memberEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection memberCollection = new DynamicObjectCollection();

        for (MemberTreeNode node : memberList) {
            QFilter modelFilter = new QFilter("model", "=", modelId);
            QFilter numberFilter = new QFilter("number", "=", node.getNumber());

            DynamicObject[] existingMembers =
                BusinessDataServiceHelper.load(entityName, "id", new QFilter[] {modelFilter, numberFilter});
            // A member already stored under this model and number is not rebuilt, but its stored
            // id is copied onto a node that has none, so children and report items can still refer
            // to it.
            if (existingMembers != null && existingMembers.length > 0) {
                // 存在则跳过
                if (node.getPkId() == 0L) {
                    node.setPkId(existingMembers[0].getLong("id"));
                }
                continue;
            }
            DynamicObject memberObj = new DynamicObject(memberEntityType);
            long id = DBServiceHelper.genLongIds(entityName, 1)[0];
            // The id goes onto the node immediately, so later nodes in the same list can resolve
            // it as their parent by number.
            node.setPkId(id);
            long parentId = node.getParentPkId();
            // Nodes that know their parent only by number look it up in this list. The parent must
            // be present and must already have been processed, and getMemberList adds each
            // generated parent before its leaves; e.g. leaf "zc_xj" takes the id of node "zc".
            if (StringUtil.isNotBlank(node.getParentNumber()) && parentId == 0) {
                parentId = memberList.stream().filter(e -> e.getNumber().equals(node.getParentNumber())).findFirst()
                    .orElse(null).getPkId();
            }
            memberObj.set("id", id);
            memberObj.set("model", modelId);
            memberObj.set("dimension", dimensionId);
            memberObj.set("parent", parentId);
            memberObj.set("number", node.getNumber());
            memberObj.set("name", node.getText());
            memberObj.set("longnumber", node.getLongNumber());
            memberObj.set("fullname", node.getLongText());
            memberObj.set("level", node.getLevel());
            memberObj.set("isleaf", node.isLeaf());
            memberObj.set("status", "A");
            memberObj.set("enable", "1");
            memberObj.set("creator", RequestContext.get().getCurrUserId());
            memberCollection.add(memberObj);
        }
        // Existing members are absent from the result; only newly built objects come back,
        // unsaved.
        return memberCollection;
    }

    /**
     * Obtain the member tree node list from dynamicObject collection
     *
     * @param rootNode
     * @param collection
     * @param keyExt
     * @return
     */
    public static List<MemberTreeNode> getMemberList(MemberTreeNode rootNode, DynamicObjectCollection collection,
        String keyExt) {
        // keyExt selects the field suffix for the dimension being read; a blank suffix means row
        // members, which also controls the duplicate message and the underscore grouping below.
        List<MemberTreeNode> memberTreeList = new ArrayList<>(10);
        List<String> members = new ArrayList<>(10);
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject obj = collection.get(i);

            obj.getString("memberlist" + keyExt);
            String memberNumber = obj.getString("member" + keyExt);
            String memberFlag = obj.getString("memberflag" + keyExt);
            String firstName = obj.getString("firstmember" + keyExt);
            String secondName = obj.getString("secondmember" + keyExt);

            // Duplicate numbers are rejected with the 1-based position; e.g. a repeat at index 4
            // reports row 5.
            if (members.contains(memberNumber)) {
                String title = StringUtil.isBlank(keyExt)
                    ? ResManager.loadKDString("行维", "BatchMemberSettingService_2", "taxc-tpo")
                    : ResManager.loadKDString("列维", "BatchMemberSettingService_3", "taxc-tpo");
                throw new KDBizException(
                    String.format(ResManager.loadKDString("【%1$s】第【%2$s】行编码重复，请修改！", "BatchMemberSettingService_1",
                        "taxc-tpo"), title, i + 1));
            }
            members.add(memberNumber);
            // Without a root node, members sit at the top with parent id 0, empty parent number
            // and no prefixes; with one, numbers and names are prefixed with the root's number and
            // text plus "." and levels start one deeper.
            long rootId = 0;
            int rootLevel = 0;
            String rootNumber = "";
            String rootLongNumber = "";
            String rootName = "";
            if (rootNode != null) {
                rootId = rootNode.getPkId();
                rootNumber = rootNode.getNumber();
                rootLongNumber = rootNode.getNumber() + ".";
                rootName = rootNode.getText() + ".";
                rootLevel++;
            }

            String[] memberNumbers = memberNumber.split("_");
            // Only row members are grouped: the part before the first "_" becomes a parent node,
            // created once per distinct prefix. Example with root "R"/"Root", number "zc_xj",
            // names "Assets" and "Cash": parent "zc", long number "R.zc", level 2; leaf long
            // number "R.zc.zc_xj", text "Assets_Cash", long text "Root.Assets.Assets_Cash", level
            // 3.
            if (StringUtil.isBlank(keyExt) && memberNumbers.length > 1) {

                String parentNumber = memberNumbers[0];
                if (memberTreeList.stream().noneMatch(e -> e.getNumber().equals(parentNumber))) {
                    // The generated parent has no member flag, so saveReportItems pairs no report
                    // item with it.
                    MemberTreeNode parentTreeNode = new MemberTreeNode();
                    parentTreeNode.setParentPkId(rootId);
                    parentTreeNode.setParentNumber(rootNumber);
                    parentTreeNode.setNumber(parentNumber);
                    parentTreeNode.setLongNumber(rootLongNumber + parentNumber);
                    parentTreeNode.setText(firstName);
                    parentTreeNode.setLongText(rootName + firstName);
                    parentTreeNode.setLeaf(false);
                    parentTreeNode.setLevel(rootLevel + 1);
                    memberTreeList.add(parentTreeNode);
                }

                // The leaf gets only a parent number, not a parent id; saveMembers resolves that
                // id by number from this same list.
                MemberTreeNode treeNode = new MemberTreeNode();
                treeNode.setMemberFlag(memberFlag);
                treeNode.setParentNumber(parentNumber);
                treeNode.setLongNumber(rootLongNumber + parentNumber + "." + memberNumber);
                treeNode.setNumber(memberNumber);
                String text = firstName + (StringUtil.isEmpty(secondName) ? "" : "_" + secondName);
                treeNode.setText(text);
                treeNode.setLongText(rootName + firstName + "." + text);
                treeNode.setLeaf(true);
                treeNode.setLevel(rootLevel + 2);

                memberTreeList.add(treeNode);
            } else {
                // Column members, and row members without an underscore, become direct children of
                // the root (or top-level nodes) even if their number contains "_".
                MemberTreeNode treeNode = new MemberTreeNode();
                treeNode.setMemberFlag(memberFlag);
                treeNode.setParentPkId(rootId);
                treeNode.setParentNumber(rootNumber);
                treeNode.setLongNumber(rootLongNumber + memberNumber);
                treeNode.setNumber(memberNumber);
                String text = firstName + (StringUtil.isEmpty(secondName) ? "" : "_" + secondName);
                treeNode.setText(text);
                treeNode.setLongText(rootName + text);
                treeNode.setLeaf(true);
                treeNode.setLevel(rootLevel + 1);

                memberTreeList.add(treeNode);
            }
        }
        return memberTreeList;
    }

    /**
     * Check whether has cell that is need to set member
     *
     * @param jsonString spreadJson
     * @return
     */
    public static boolean hasIdentifyCell(String jsonString, List<Integer> selRows,
        List<Integer> selCols, String currentSheetName) {

        // Returns on the first cell to set, so the scan stops early; an empty sheet is logged and
        // skipped, and a blank currentSheetName means all sheets are checked.
        LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
        for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
            String sheetName = entry.getKey();
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                logger.error("{} 页签数据为空！", entry.getKey());
                continue;
            }

            if (!StringUtil.isEmpty(currentSheetName) && !sheetName.equals(currentSheetName)) {
                continue;
            }

            // Row and column counts are derived as in resetSpreadJson, so both methods see the
            // same grid for a sheet.
            JSONObject rowList = ((JSONObject)entry.getValue().get("data")).getJSONObject("dataTable");
            int rowCount =
                entry.getValue().get("rowCount") == null ? rowList.size()
                    : ((Integer)entry.getValue().get("rowCount")).intValue();
            int colCount =
                entry.getValue().get("columnCount") == null ? ((JSONObject)rowList.get(0)).size()
                    : ((Integer)entry.getValue().get("columnCount")).intValue();

            for (int i = 0; i < rowCount; i++) {
                JSONObject row = rowList.get("" + i) == null ? new JSONObject() : (JSONObject)rowList.get("" + i);
                for (int j = 0; j < colCount; j++) {
                    JSONObject cellObj = row.getJSONObject("" + j);
                    if (isIdentifyCell(cellObj, i, j, selRows, selCols)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Parse the template Excel json info
     * 
     * @param jsonString Excel json info
     * @param selRows
     * @param selCols
     * @return
     */
    public static List<DeclareReportTemplateCellsVo> paraJson(String jsonString, List<Integer> selRows,
        List<Integer> selCols, String currentSheetName) {
        JSONObject.parseObject(jsonString);
        // Each sheet yields one cells object; empty sheets and, when currentSheetName is given,
        // all other sheets are left out of the result.
        LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
        List<DeclareReportTemplateCellsVo> cellsVoList = new ArrayList<>(16);
        for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
            DeclareReportTemplateCellsVo cellsVo = new DeclareReportTemplateCellsVo();
            String sheetName = entry.getKey();
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                logger.error("{} 页签数据为空！", entry.getKey());
                continue;
            }

            if (!StringUtil.isEmpty(currentSheetName) && !sheetName.equals(currentSheetName)) {
                continue;
            }

            JSONObject rowList = ((JSONObject)entry.getValue().get("data")).getJSONObject("dataTable");
            int rowCount =
                entry.getValue().get("rowCount") == null ? rowList.size()
                    : ((Integer)entry.getValue().get("rowCount")).intValue();
            int colCount =
                entry.getValue().get("columnCount") == null ? ((JSONObject)rowList.get(0)).size()
                    : ((Integer)entry.getValue().get("columnCount")).intValue();
            JSONArray spans = (JSONArray)entry.getValue().get("spans");

            Map<String, TemplateCellVo> cellsMap = new HashMap<>();
            // A cell object is created for every position in the rowCount × columnCount grid, even
            // where the JSON has none, so later lookups by key inside the grid never miss.
            for (int i = 0; i < rowCount; i++) {
                JSONObject row = rowList.get("" + i) == null ? new JSONObject() : (JSONObject)rowList.get("" + i);
                for (int j = 0; j < colCount; j++) {
                    JSONObject cellObj = row.getJSONObject("" + j);
                    String key = i + "#" + j;
                    TemplateCellVo cell = new TemplateCellVo();
                    cell.setCellKey(key);
                    cell.setSpan(false);
                    cell.setIdentifyCell(isIdentifyCell(cellObj, i, j, selRows, selCols));
                    String value = cellObj == null ? null : cellObj.getString("value");
                    cell.setCellValue(value);
                    cellsMap.put(key, cell);
                }
            }

            // 合并单元格沿用首个单元格的值和标识
            for (int i = 0; spans != null && i < spans.size(); i++) {
                // Each span gives its top-left row and col plus rowCount and colCount. Example:
                // row 2, col 1, rowCount 1, colCount 3 makes cells "2#1", "2#2" and "2#3" carry
                // the value and flag of "2#1" and spanKey "2#1".
                JSONObject span = (JSONObject)spans.get(i);
                Integer spanRowCount = span.getInteger("rowCount");
                Integer spanColCount = span.getInteger("colCount");
                Integer row = span.getInteger("row");
                Integer col = span.getInteger("col");
                String firstCellKey = row + "#" + col;
                TemplateCellVo firstCell = cellsMap.get(firstCellKey);
                // The top-left cell itself is also marked as span, with its own key as spanKey;
                // spans must lie inside the grid for every lookup to find a cell.
                for (int r = 0; r < spanRowCount.intValue(); r++) {
                    for (int c = 0; c < spanColCount.intValue(); c++) {
                        int cellRow = row.intValue() + r;
                        int cellCol = col.intValue() + c;
                        String cellKey = cellRow + "#" + cellCol;
                        TemplateCellVo cell = cellsMap.get(cellKey);
                        cell.setCellValue(firstCell.getCellValue());
                        cell.setSpan(true);
                        cell.setSpanRowCount(spanRowCount);
                        cell.setSpanColCount(spanColCount);
                        cell.setIdentifyCell(firstCell.isIdentifyCell());
                        cell.setSpanKey(firstCellKey);
                        cellsMap.put(cellKey, cell);
                    }
                }
            }
            cellsVo.setCellsMap(cellsMap);
            cellsVo.setSheetName(sheetName);
            cellsVo.setRowCount(rowCount);
            cellsVo.setColCount(colCount);
            cellsVoList.add(cellsVo);
        }
        return cellsVoList;
    }

    /**
     * Check whether is need to set the member cell
     *
     * @param cellObj
     * @param rowIndex
     * @param columnIndex
     * @param selRows
     * @param selCols
     * @return
     */
    private static boolean isIdentifyCell(JSONObject cellObj, int rowIndex, int columnIndex, List<Integer> selRows,
        List<Integer> selCols) {
        // The selection applies only when both lists are given, and then a cell must lie in both.
        // Example: rows [2,3], columns [4]: blank cell (3,4) counts, (3,5) does not.
        if (selRows != null && selCols != null && (!selRows.contains(rowIndex) || !selCols.contains(columnIndex))) {
            return false;
        }
        // A missing cell counts as blank, so positions absent from the JSON are cells to set too.
        if (cellObj != null && !StringUtil.isBlank(cellObj.getString("value"))) {
            return false;
        }
        return true;
    }

    /**
     * Set row / column cell of the Excel
     *
     * @param cellsVoList
     * @return
     */
    public static List<DeclareReportTemplateCellsVo> setMember(List<DeclareReportTemplateCellsVo> cellsVoList) {
        // The result keeps, per sheet, only the cells to set, each carrying its row and column
        // header cells.
        List<DeclareReportTemplateCellsVo> identifyList = new ArrayList<>(16);
        for (DeclareReportTemplateCellsVo cellsVo : cellsVoList) {
            DeclareReportTemplateCellsVo resultVo = new DeclareReportTemplateCellsVo();
            String sheetName = cellsVo.getSheetName();
            Map<String, TemplateCellVo> cellsMap = cellsVo.getCellsMap();
            Map<String, TemplateCellVo> identifyCells = new HashMap<>();
            for (Map.Entry<String, TemplateCellVo> cellEntry : cellsMap.entrySet()) {
                // Cells that are not to be set are skipped, and so are span cells other than the
                // top-left one (whose key equals its spanKey), so a merged area is handled once.
                if (!cellEntry.getValue().isIdentifyCell() || (cellEntry.getValue().isSpan() && !cellEntry.getKey().equals(cellEntry.getValue().getSpanKey()))) {
                        continue;
                }

                String cellKey = cellEntry.getKey();
                TemplateCellVo identifyCellVo = cellEntry.getValue();
                String[] needSetIndex = cellKey.split("#");
                int rowIndex = Integer.parseInt(needSetIndex[0]);
                int colIndex = Integer.parseInt(needSetIndex[1]);
                List<TemplateCellVo> rowMemberList = new ArrayList<>();
                List<TemplateCellVo> colMemberList = new ArrayList<>();

                // 向左找到第一个有值的非待设置单元格
                int startRowIndex = rowIndex;
                int startColIndex = colIndex;
                boolean startFlag;
                // Moves left past cells to set and past blank cells outside the selection,
                // stopping at the first non-blank cell that is not to be set, or after column 0
                // where the lookup finds nothing. Example: cell "3#4" with "3#3" blank and "3#2"
                // holding text stops at column 2.
                do {
                    startColIndex--;
                    String startRowKey = startRowIndex + "#" + startColIndex;
                    TemplateCellVo cellVo = cellsMap.get(startRowKey);
                    startFlag = cellVo == null || cellVo != null && !cellVo.isIdentifyCell()
                        && StringUtil.isNotBlank(cellVo.getCellValue());
                } while (!startFlag);
                // The row headers are collected leftwards from the stop position along the same
                // row; a stop at column -1 yields an empty list.
                List<TemplateCellVo> rowMemberCells = findMemberCells(cellsMap, rowMemberList, startRowIndex,
                    startColIndex, "row");

                int nextRowIndex = rowIndex - 1;
                // 向上找到第一个有值的非待设置单元格
                int upRowIndex = rowIndex;
                int upColIndex = colIndex;
                boolean upFlag;
                // Same walk as above but upwards in the same column, stopping at the first
                // non-blank cell that is not to be set or above row 0.
                do {
                    upRowIndex--;
                    String startRowKey = upRowIndex + "#" + upColIndex;
                    TemplateCellVo cellVo = cellsMap.get(startRowKey);
                    upFlag = cellVo == null || cellVo != null && !cellVo.isIdentifyCell()
                        && StringUtil.isNotBlank(cellVo.getCellValue());
                } while (!upFlag);
                // For "col" the fixed index is the column and the walk runs upwards through rows,
                // hence the swapped argument order compared with the row call.
                List<TemplateCellVo> colMemberCells = findMemberCells(cellsMap, colMemberList, upColIndex,
                    upRowIndex, "col");

                identifyCellVo.setRowMemberList(rowMemberCells);
                identifyCellVo.setColMemberList(colMemberCells);
                identifyCells.put(cellKey, identifyCellVo);
            }
            resultVo.setSheetName(sheetName);
            resultVo.setCellsMap(identifyCells);
            identifyList.add(resultVo);
        }
        return identifyList;
    }

    /**
     * Translate the identifying cells to row / column member info
     *
     * @param list
     * @return
     */
    public static List<Map<String, String>> cellsToMember(List<DeclareReportTemplateCellsVo> list) {
        // One map per cell to set, across all sheets, each carrying sheet, cell key, "sheet#row"
        // and "sheet#col" flags and the joined member strings.
        List<Map<String, String>> rowMapList = new ArrayList<>(list.size());
        for (DeclareReportTemplateCellsVo declareReportTemplateCellsVo : list) {
            StringBuilder memberStr = new StringBuilder();
            // 页签
            String sheetName = declareReportTemplateCellsVo.getSheetName();
            memberStr.append(sheetName);

            for (Map.Entry<String, TemplateCellVo> entry : declareReportTemplateCellsVo.getCellsMap().entrySet()) {
                Map<String, String> rowMap = new HashMap<>();
                List<String> rowMember = new ArrayList<>(8);
                List<String> rowMemberStr = new ArrayList<>(8);
                List<String> colMember = new ArrayList<>(8);
                List<String> colMemberStr = new ArrayList<>(8);
                TemplateCellVo cellVo = entry.getValue();
                List<TemplateCellVo> rowMemberList = cellVo.getRowMemberList();
                List<TemplateCellVo> colMemberList = cellVo.getColMemberList();
                // 单元格key
                String cellKey = entry.getKey();
                String[] cellKeys = cellKey.split(SPLIT_STRING);
                String rowFlag = sheetName + SPLIT_STRING + cellKeys[0];
                String colFlag = sheetName + SPLIT_STRING + cellKeys[1];
                rowMap.put("sheeName", sheetName);
                rowMap.put("cellKey", entry.getKey());
                rowMap.put("rowFlag", rowFlag);
                rowMap.put("colFlag", colFlag);
                // 行成员
                for (TemplateCellVo vo : rowMemberList) {
                    String cellValue = vo.getCellValue();
                    // The Str variants hold each cell value passed through
                    // PinYinUtil.getPinYinHeadChar and StringUtil.removeSpecialCharacter, grouped
                    // into segments the same way as the plain values.
                    String cellValueStr = StringUtil
                        .removeSpecialCharacter(PinYinUtil.getPinYinHeadChar(vo.getCellValue()));
                    if (vo.isSpan()) {
                        rowMember.add(cellValue);
                        rowMemberStr.add(cellValueStr);
                        continue;
                    }

                    if (rowMember.size() == 0) {
                        rowMember.add(cellValue);
                    } else {
                        int lastIndex = rowMember.size() - 1;
                        rowMember.set(lastIndex, rowMember.get(lastIndex) + cellValue);
                    }

                    if (rowMemberStr.size() == 0) {
                        rowMemberStr.add(cellValueStr);
                    } else {
                        int lastIndex = rowMemberStr.size() - 1;
                        rowMemberStr.set(lastIndex, rowMemberStr.get(lastIndex) + cellValueStr);
                    }
                }

                // 最顶层行成员增加页签名称
                rowMemberStr.add(StringUtil.removeSpecialCharacter(PinYinUtil.getPinYinHeadChar(sheetName)));

                // 列成员
                for (TemplateCellVo vo : colMemberList) {
                    String cellValue = vo.getCellValue();
                    String cellValueStr = StringUtil
                        .removeSpecialCharacter(PinYinUtil.getPinYinHeadChar(vo.getCellValue()));
                    if (vo.isSpan()) {
                        colMember.add(cellValue);
                        colMemberStr.add(cellValueStr);
                        continue;
                    }

                    if (colMember.size() == 0) {
                        colMember.add(cellValue);
                    } else {
                        int lastIndex = colMember.size() - 1;
                        colMember.set(lastIndex, colMember.get(lastIndex) + cellValue);
                    }

                    if (colMemberStr.size() == 0) {
                        colMemberStr.add(cellValueStr);
                    } else {
                        int lastIndex = colMemberStr.size() - 1;
                        colMemberStr.set(lastIndex, colMemberStr.get(lastIndex) + cellValueStr);
                    }
                }

                // Reversing puts the outermost header first, so each string reads from the outer
                // group to the inner one.
                Collections.reverse(rowMember);
                Collections.reverse(rowMemberStr);
                Collections.reverse(colMember);
                Collections.reverse(colMemberStr);
                // Segments are joined with "_", the same separator getMemberList splits member
                // numbers on.
                rowMap.put("rowMember", rowMember.stream().collect(Collectors.joining("_")));
                rowMap.put("rowMemberStr", rowMemberStr.stream().collect(Collectors.joining("_")));
                rowMap.put("colMember", colMember.stream().collect(Collectors.joining("_")));
                rowMap.put("colMemberStr", colMemberStr.stream().collect(Collectors.joining("_")));
                rowMapList.add(rowMap);
            }
        }
        return rowMapList;
    }

    /**
     * Collects member cells by recursion: the index of the current dimension stays fixed while the
     * other index decreases by one per call, appending cells nearest first to memberCells, which
     * is also returned.
     */
    private static List<TemplateCellVo> findMemberCells(Map<String, TemplateCellVo> cellMap,
        List<TemplateCellVo> memberCells, int currDimensionStartIndex, int anotherStartIndex, String dimension) {
        // 固定当前维度的下标，沿另一个维度递减递归收集成员单元格
        int nextIndex = anotherStartIndex;

        // 到末尾停止
        if (nextIndex < 0) {
            return memberCells;
        }

        // 迭代
        if (nextIndex >= 0) {
            // 单元格
            String nextCellKey = dimension.equalsIgnoreCase("row") ? (currDimensionStartIndex + "#" + nextIndex)
                : (nextIndex + "#" + currDimensionStartIndex);
            TemplateCellVo nextCellVo = cellMap.get(nextCellKey);

            // 到达待设置单元格或空单元格时停止
            if (nextCellVo.isIdentifyCell() || nextCellVo == null) {
                return memberCells;
            }

            if (nextCellVo != null) {
                // 一级分组一行多个或则一列多个-停止
                if (nextCellVo.isSpan()) {
                    // 获取合并宽度
                    int spanCount = dimension.equalsIgnoreCase("row") ? nextCellVo.getSpanRowCount()
                        : nextCellVo.getSpanColCount();
                    if (spanCount > 1) {
                        memberCells.add(nextCellVo);
                        return memberCells;
                    }
                }
                // 当前成员为Span&&尾部节点也是合并单元格&&相同的单元格key，继续递归
                if (nextCellVo.isSpan() && memberCells.size() > 0) {
                    TemplateCellVo tailNode = memberCells.get(memberCells.size() - 1);
                    if (tailNode.isSpan() && tailNode.getSpanKey().equals(nextCellVo.getSpanKey())) {
                        nextIndex = nextIndex - 1;
                        return findMemberCells(cellMap, memberCells, currDimensionStartIndex, nextIndex,
                            dimension);
                    }
                }
                memberCells.add(nextCellVo);
                nextIndex = nextIndex - 1;
                return findMemberCells(cellMap, memberCells, currDimensionStartIndex, nextIndex, dimension);
            }
        }
        return memberCells;
    }

    /**
     * Save the relationship between the template and the report items
     *
     * @param templateId
     * @param reportItems
     */
    public static void saveTemplaterReportItemsRelation(long templateId, List<Map<String, Object>> reportItems) {
        // Inserts one relation row per report item: template id, a new entry id, sequence 0, the
        // item id and the report number.
        String sql =
            "insert into t_tpo_temp_rep_relation (fid, fentryid, fseq, freportitemid, frowcol) values (?,?,?,?,?)";
        List<Object[]> paramList = new ArrayList<>(10);
        for (Map<String, Object> map : reportItems) {
            // Each row needs its own entry id, drawn from the table's id sequence before the batch
            // runs.
            long id = DBUtils.getLongId("t_tpo_temp_rep_relation");
            // reportItemId must already be set on every map by saveReportItems; a missing value
            // fails on unboxing.
            long reportItemId = (Long)map.get("reportItemId");
            String reportItemNumber = (String)map.get("reportNumber");
            paramList.add(new Object[] {templateId, id, 0, reportItemId, reportItemNumber});
        }
        // All rows go in one batch on the "taxc" route; existing relation rows are not removed
        // here, so repeating the call inserts the pairs again.
        DBUtils.executeBatch("taxc", sql, paramList);
    }

}
