package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Shows a cross-table template (tpo_template_old): as the HTML of its declaration page, or as an
 * Excel workbook.
 */
public class TemplateShowUtils {

    /**
     * The declaration page of the sheets: a table per sheet, merged cells spanning; a cell that
     * holds ${key} (or ${name|key}) of a known field shows an input of that field (with its title,
     * and its cell type when one is configured), other cells their text. Without a field map every
     * such cell is an input. The page id names the page; in "edit" mode the inputs can be typed into.
     */
    public static String buildSbbHtml(List<Sheet> sheets, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap,
            String mode, String pageId) {
        StringBuilder html = new StringBuilder("<div id=\"").append(pageId).append("\">");
        for (Sheet sheet : sheets) {
            html.append("<table data-sheet=\"").append(escape(sheet.getName())).append("\">");
            for (List<Cell> row : sheet.getRowList()) {
                html.append("<tr>");
                for (Cell cell : row) {
                    // Spans are written only when larger than 1. Covered cells are already absent
                    // from the rows, so no extra cells appear.
                    html.append("<td").append(cell.getRowCount() > 1 ? " rowspan=\"" + cell.getRowCount() + "\"" : "")
                        .append(cell.getColCount() > 1 ? " colspan=\"" + cell.getColCount() + "\"" : "").append('>');
                    String text = cell.getText() == null ? "" : cell.getText();
                    // The key is taken only from placeholder text; a key set on a non-placeholder
                    // cell is not used here.
                    String key = text.startsWith("${") && text.endsWith("}") ? cell.getCellKey() : null;
                    EntityField field = key == null || fieldMap == null ? null : fieldMap.get(key);
                    // With a field map, a placeholder of an unknown key shows its raw text.
                    // Without one, every placeholder becomes an input.
                    if (field != null || key != null && fieldMap == null) {
                        FormulaVo cellType = cellTypeMap == null ? null : cellTypeMap.get(key);
                        html.append("<input id=\"").append(escape(key)).append('"')
                            .append(field == null ? "" : " title=\"" + escape(field.getFieldName()) + "\"")
                            .append(cellType == null ? "" : " data-celltype=\"" + escape(cellType.getCellType()) + "\"")
                            .append("edit".equals(mode) ? "" : " readonly").append("/>");
                    } else {
                        html.append(escape(text));
                    }
                    html.append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.append("</div>").toString();
    }

    /** The stored template as an xlsx workbook ("origin": the cells as stored, ${key} tags included). */
    public static InputStream getbuildExcel(String kind, Long templateId) throws IOException {
        // The template must exist; its "content_tag" holds the workbook JSON.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template_old");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Sheet sheet : SpreadUtils.getSheets(template.getString("content_tag"), null)) {
                // POI throws on a sheet name the workbook already holds.
                XSSFSheet xlsSheet = workbook.createSheet(sheet.getName());
                for (List<Cell> cells : sheet.getRowList()) {
                    for (Cell cell : cells) {
                        // A cell reuses the row an earlier cell of the same index created.
                        Row row = xlsSheet.getRow(cell.getRow()) == null ? xlsSheet.createRow(cell.getRow()) : xlsSheet.getRow(cell.getRow());
                        row.createCell(cell.getCol()).setCellValue(cell.getText());
                        // POI rejects a merged region of one cell, so only real merges are added.
                        if (cell.getRowCount() > 1 || cell.getColCount() > 1) {
                            // The bounds are inclusive: row 2 with rowCount 3 covers rows 2 to 4.
                            xlsSheet.addMergedRegion(new CellRangeAddress(cell.getRow(), cell.getRow() + cell.getRowCount() - 1,
                                cell.getCol(), cell.getCol() + cell.getColCount() - 1));
                        }
                    }
                }
            }
            // The whole workbook is built in memory, so the stream returned does not depend on the
            // closed resources.
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /** The text with &, <, > and " written as HTML entities; "" for null. */
    public static String escape(String text) {
        // "&" goes first, so the entities added after it are not escaped again. Single quotes are
        // left as they are, so attributes must use double quotes. "a<b" becomes "a&lt;b".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
