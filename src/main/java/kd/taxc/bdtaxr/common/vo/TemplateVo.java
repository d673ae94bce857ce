/*
 * A serializable container of a parsed template. Most fields have setters only; the sheet list and
 * the show items are the only ones with getters, so the others are written here but not read back.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

/**
 * A parsed template: its sheets, the rows of its dynamic rows by rule number, the cell keys it
 * shows and the sheet names by sheet id.
 */
public class TemplateVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String templateNumber;
    /**
     * Despite its name, this field holds the template's list of sheets, returned by getTemplate.
     */
    private List<Sheet> template;
    /**
     * For each rule number, the rows of that dynamic row, each row a list of cells.
     */
    private Map<String, List<List<Cell>>> dynamicRow;
    private Map<String, String> showItems;
    private Map<String, String> sheetIdNames;

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public List<Sheet> getTemplate() {
        return template;
    }

    public void setTemplate(List<Sheet> template) {
        this.template = template;
    }

    public void setDynamicRow(Map<String, List<List<Cell>>> dynamicRow) {
        this.dynamicRow = dynamicRow;
    }

    /**
     * Returns the stored map itself, so a caller's changes to it change this template's show
     * items.
     */
    public Map<String, String> getShowItems() {
        return showItems;
    }

    public void setShowItems(Map<String, String> showItems) {
        this.showItems = showItems;
    }

    public void setSheetIdNames(Map<String, String> sheetIdNames) {
        this.sheetIdNames = sheetIdNames;
    }
}
