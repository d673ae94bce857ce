/*
 * A mutable options object for parsing a template for a declaration. The template id, type, sheets
 * and cell-type map have setters; the dynamic rows and the hide and lock lists have getters only.
 * So these stay null on an instance made with the no-argument constructor, and the copy
 * constructor only passes on what its source already holds.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * The options of parsing a template for a declaration: the template and its sheets, the cell-type
 * formulas by cell key, its dynamic rows, and the rows, columns, notes, sheets and cells to hide or
 * lock.
 */
public class GetTemplateVo {
    private Long templateId;
    private String templateType;
    private List<Sheet> sheets;
    private Map<String, FormulaVo> cellTypeMap;
    private List<DynamicRowModel> dynamicRowList;
    private List<String> hideRows;
    /**
     * Row numbers to hide, as Integers, grouped under a string key, beside hideRows, which holds
     * plain strings.
     */
    private Map<String, List<Integer>> hideRowByRowNum;
    private List<String> hideCols;
    private List<String> hideModificationNotes;
    private List<String> hideSheets;
    private List<String> lockCellKeys;

    public GetTemplateVo() {
    }

    /** A copy of every option of the source. */
    public GetTemplateVo(GetTemplateVo src) {
        // A shallow copy: the lists and maps are shared with the source, so a change made through
        // one object's getter shows in the other. A null source throws NullPointerException here.
        this.templateId = src.templateId;
        this.templateType = src.templateType;
        this.sheets = src.sheets;
        this.cellTypeMap = src.cellTypeMap;
        this.dynamicRowList = src.dynamicRowList;
        this.hideRows = src.hideRows;
        this.hideRowByRowNum = src.hideRowByRowNum;
        this.hideCols = src.hideCols;
        this.hideModificationNotes = src.hideModificationNotes;
        this.hideSheets = src.hideSheets;
        this.lockCellKeys = src.lockCellKeys;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<Sheet> sheets) {
        this.sheets = sheets;
    }

    public Map<String, FormulaVo> getCellTypeMap() {
        return cellTypeMap;
    }

    public void setCellTypeMap(Map<String, FormulaVo> cellTypeMap) {
        this.cellTypeMap = cellTypeMap;
    }

    public List<DynamicRowModel> getDynamicRowList() {
        return dynamicRowList;
    }

    public List<String> getHideRows() {
        return hideRows;
    }

    public Map<String, List<Integer>> getHideRowByRowNum() {
        return hideRowByRowNum;
    }

    public List<String> getHideCols() {
        return hideCols;
    }

    public List<String> getHideModificationNotes() {
        return hideModificationNotes;
    }

    public List<String> getHideSheets() {
        return hideSheets;
    }

    /**
     * Like the other getters, returns the stored list itself, so a caller that adds keys changes
     * the locked cells of this object and of any copy sharing the list.
     */
    public List<String> getLockCellKeys() {
        return lockCellKeys;
    }
}
