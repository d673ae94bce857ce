/*
 * A serializable bean that carries a declaration back to the page. It computes nothing and applies
 * no defaults, so each field is null until a setter fills it, and an empty declaration is told
 * apart only by the caller's checks. Cell values travel as strings, so numbers and dates reach the
 * page as text.
 */
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * A declaration as the page shows it: its cells by key, its dynamic rows, its parameters, where its data came from and its formulas.
 */
public class DeclareResponseModel implements Serializable {
    /**
     * Fixed at 1 so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long templateId;
    /**
     * Cell key to cell value, both as strings; the map is kept by reference, so later changes the
     * caller makes to it show here.
     */
    private Map<String, String> data;
    /**
     * Null until set, not an empty list, so readers must check for null before iterating.
     */
    private List<DynamicRowModel> dynRowList;
    private Map<String, String> paramMap;
    private String dataSource;
    private FormulaCollectionVo allFormulas;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public FormulaCollectionVo getAllFormulas() {
        return allFormulas;
    }

    public void setAllFormulas(FormulaCollectionVo allFormulas) {
        this.allFormulas = allFormulas;
    }
}
