package kd.taxc.bdtaxr.mservice;

import static kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.escape;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

/**
 * The base library's template service: templates as HTML.
 */
public class TemplateService {

    /**
     * The multi-dimensional template as HTML: a table per sheet, merged cells spanning, texts
     * escaped; a report-item cell "${name|code}" (or "${code}") becomes an input named by its code
     * (id "pageId_code"), read-only unless the operation is "edit".
     */
    public String extractMuldiJson(String json, Object data, Object typeMap, String pageId, Map<String, Object> customParams) {
        boolean edit = customParams != null && "edit".equals(customParams.get("operation"));
        StringBuilder html = new StringBuilder();
        for (Sheet sheet : SpreadUtils.getSheets(json, null)) {
            html.append("<table data-sheet=\"").append(escape(sheet.getName())).append("\">");
            for (List<Cell> row : sheet.getRowList()) {
                html.append("<tr>");
                for (Cell cell : row) {
                    html.append("<td");
                    if (cell.getRowCount() > 1) {
                        html.append(" rowspan=\"").append(cell.getRowCount()).append('"');
                    }
                    if (cell.getColCount() > 1) {
                        html.append(" colspan=\"").append(cell.getColCount()).append('"');
                    }
                    html.append('>');
                    String text = cell.getText() == null ? "" : cell.getText();
                    if (text.startsWith("${") && text.endsWith("}")) {
                        String key = cell.getCellKey();
                        html.append("<input id=\"").append(escape(pageId + "_" + key)).append("\" name=\"").append(escape(key))
                                .append('"').append(edit ? "" : " readonly").append("/>");
                    } else {
                        html.append(escape(text));
                    }
                    html.append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
        return html.toString();
    }
}
