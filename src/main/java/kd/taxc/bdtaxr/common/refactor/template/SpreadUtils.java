package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;

/**
 * Reads the workbook JSON of the spread control: {"sheets": {name: {"name", "rowCount",
 * "columnCount", "data": {"dataTable": {row: {col: {"value", "style"}}}}, "spans": [{"row", "col",
 * "rowCount", "colCount"}]}}}.
 */
public class SpreadUtils {

    /** The stored form of the workbook the control returns: the workbook object, as JSON text. */
    public static String getJson(String spreadJson) {
        // Parsing and then writing again gives the object's own JSON form rather than the text as
        // it came in.
        return JSON.toJSONString(JSON.parseObject(spreadJson));
    }

    /** Sheet name to the sheet's own JSON object, in workbook order; empty for a blank text. */
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String json) {
        LinkedHashMap<String, LinkedHashMap> result = new LinkedHashMap<>();
        // Blank text, or a workbook without "sheets", yields no sheets.
        JSONObject sheets = json == null || json.trim().isEmpty() ? null : JSON.parseObject(json).getJSONObject("sheets");
        if (sheets != null) {
            for (Map.Entry<String, Object> e : sheets.entrySet()) {
                // A null sheet is kept under its name so that the sheet positions stay the same;
                // getSheets skips it.
                result.put(e.getKey(), e.getValue() == null ? null : new LinkedHashMap<>((JSONObject) e.getValue()));
            }
        }
        return result;
    }

    /**
     * The sheets of the workbook (only the named one when a name is given), each with a row of
     * cells for every row index; a merged cell stands once, at its top-left place, with its size.
     */
    public static List<Sheet> getSheets(String templateJson, String sheetName) {
        List<Sheet> result = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, LinkedHashMap> e : getTemplateSheetMapFromJsonString(templateJson).entrySet()) {
            String name = e.getKey();
            // A skipped sheet still counts, so a sheet's id is its place in the whole workbook
            // even when only one name is asked for.
            if (e.getValue() == null || sheetName != null && !sheetName.equals(name)) {
                index++;
                continue;
            }
            JSONObject sheet = new JSONObject(e.getValue());
            JSONObject data = sheet.getJSONObject("data");
            JSONObject table = data == null || data.getJSONObject("dataTable") == null ? new JSONObject() : data.getJSONObject("dataTable");
            // Without "rowCount" the highest row key sets the size: keys "0" and "3" give 4 rows,
            // and an empty table gives 0. With "rowCount", rows at or beyond it are not read.
            int rowCount = sheet.containsKey("rowCount") ? sheet.getIntValue("rowCount") : maxIndex(table.keySet()) + 1;
            int colCount = sheet.getIntValue("columnCount");
            // The column count is widened to the widest stored row, so a cell past "columnCount"
            // is still read.
            for (String r : table.keySet()) {
                colCount = Math.max(colCount, maxIndex(table.getJSONObject(r).keySet()) + 1);
            }
            // Holds the span's index plus one for each covered place; 0 means not covered.
            int[][] spanned = new int[rowCount][colCount];
            JSONArray spans = sheet.getJSONArray("spans");
            for (int s = 0; spans != null && s < spans.size(); s++) {
                JSONObject span = spans.getJSONObject(s);
                // Spans are clipped to the sheet's size. Where spans overlap, the later one wins.
                for (int r = span.getIntValue("row"); r < span.getIntValue("row") + span.getIntValue("rowCount") && r < rowCount; r++) {
                    for (int c = span.getIntValue("col"); c < span.getIntValue("col") + span.getIntValue("colCount") && c < colCount; c++) {
                        spanned[r][c] = s + 1;
                    }
                }
            }
            List<List<Cell>> rows = new ArrayList<>(rowCount);
            for (int r = 0; r < rowCount; r++) {
                List<Cell> cells = new ArrayList<>();
                JSONObject row = table.getJSONObject(String.valueOf(r));
                for (int c = 0; c < colCount; c++) {
                    // A covered place that is not its span's top-left corner is left out. Rows can
                    // then differ in length, and a cell's place in its row is not its column.
                    JSONObject span = spanned[r][c] == 0 ? null : spans.getJSONObject(spanned[r][c] - 1);
                    if (span != null && (span.getIntValue("row") != r || span.getIntValue("col") != c)) {
                        continue;
                    }
                    JSONObject value = row == null ? null : row.getJSONObject(String.valueOf(c));
                    Object text = value == null ? null : value.get("value");
                    Object style = value == null ? null : value.get("style");
                    // The merge size is taken as stored, not clipped to the sheet.
                    cells.add(new Cell(r, c, span == null ? 1 : span.getIntValue("rowCount"), span == null ? 1 : span.getIntValue("colCount"),
                            text == null ? null : text.toString(), style instanceof JSONObject ? ((JSONObject) style).toJavaObject(Style.class) : null));
                }
                rows.add(cells);
            }
            result.add(new Sheet(String.valueOf(index++), name, rows));
        }
        return result;
    }

    /** Whether a sheet (name to its JSON object) is hidden: "visible" is false. */
    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> sheet) {
        // Only an explicit false hides a sheet. A missing "visible" means shown.
        return sheet.getValue() != null && Boolean.FALSE.equals(sheet.getValue().get("visible"));
    }

    /** The workbook's named styles ("namedStyles": [{"name", ...}]) by name. */
    public static Map<String, Style> parseStyles(JSONObject templateJson) {
        Map<String, Style> styles = new HashMap<>();
        JSONArray named = templateJson == null ? null : templateJson.getJSONArray("namedStyles");
        for (int i = 0; named != null && i < named.size(); i++) {
            // When two styles share a name, the later one wins.
            styles.put(named.getJSONObject(i).getString("name"), named.getJSONObject(i).toJavaObject(Style.class));
        }
        return styles;
    }

    /**
     * The cells of one sheet (name to its JSON object) by row index, as getSheets reads them; a cell
     * whose style is the name of a named style gets that style. Every cell is also added to the list.
     */
    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> sheet, Map<String, Style> styles, List<Cell> cells) {
        // The sheet is wrapped as a one-sheet workbook so that getSheets reads it. Its value must
        // not be null: a null sheet is skipped, and get(0) would then find nothing.
        JSONObject one = new JSONObject();
        one.put(sheet.getKey(), sheet.getValue());
        JSONObject workbook = new JSONObject();
        workbook.put("sheets", one);
        JSONObject data = new JSONObject(sheet.getValue()).getJSONObject("data");
        JSONObject table = data == null || data.getJSONObject("dataTable") == null ? new JSONObject() : data.getJSONObject("dataTable");
        Map<String, List<Cell>> rows = new LinkedHashMap<>();
        for (List<Cell> row : getSheets(workbook.toJSONString(), null).get(0).getRowList()) {
            List<Cell> read = new ArrayList<>();
            for (Cell cell : row) {
                JSONObject raw = table.getJSONObject(String.valueOf(cell.getRow()));
                // Read again from the raw table because getSheets drops styles given by name.
                Object style = raw == null || raw.getJSONObject(String.valueOf(cell.getCol())) == null ? null
                        : raw.getJSONObject(String.valueOf(cell.getCol())).get("style");
                read.add(style instanceof String && styles.containsKey(style) ? new Cell(cell.getRow(), cell.getCol(),
                        cell.getRowCount(), cell.getColCount(), cell.getText(), styles.get(style)) : cell);
            }
            // A row that merges cover fully has no cells and gets no entry. The keys are therefore
            // not always consecutive.
            if (!read.isEmpty()) {
                rows.put(String.valueOf(read.get(0).getRow()), read);
            }
            // The list is only appended to, never cleared.
            cells.addAll(read);
        }
        return rows;
    }

    /**
     * -1 for no keys, so that adding 1 gives a size of 0. Every key must be a decimal integer, or
     * parseInt throws.
     */
    private static int maxIndex(Iterable<String> keys) {
        int max = -1;
        for (String k : keys) {
            max = Math.max(max, Integer.parseInt(k));
        }
        return max;
    }
}
