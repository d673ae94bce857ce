/*
 * Bundles the inputs of one formula calculation in a mutable object. The six-argument constructor
 * takes the parameter, rule-parameter, taxpayer and metadata maps with the template id and dynamic
 * rows; the field types and formulas are added afterwards through their setters. Only the
 * parameter map and the data map can be read back here.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * What a calculation runs with: parameters ({P[...]} values), rule parameters, taxpayer info,
 * metadata, the template, its dynamic rows, the cell values so far, the field types and formulas.
 */
public class FormulaCalVo {
    /**
     * The maps start as empty HashMaps, so an instance made with the no-argument constructor
     * returns non-null maps from its getters.
     */
    private Map<String, Object> paramMap = new HashMap<>();
    private Map<String, Object> businessParam = new HashMap<>();
    private Map<String, String> nsrxxMap = new HashMap<>();
    private Map<String, String> metaMap = new HashMap<>();
    private Long templateId;
    private List<DynamicRowModel> dynRows;
    private Map<String, String> dataMap = new HashMap<>();
    /**
     * No initializer: the field types and the formulas stay null until their setters run.
     */
    private Map<String, EntityField> metaTypeMap;
    private FormulaCollectionVo formulas;

    public FormulaCalVo() {
    }

    public FormulaCalVo(Map<String, Object> paramMap, Map<String, Object> ruleParamMap, Map<String, String> nsrxxMap,
            Map<String, String> metaMap, Long templateId, List<DynamicRowModel> dynRows) {
        // The constructor stores the given maps themselves, replacing the empty defaults, so a
        // null argument leaves that field null.
        this.paramMap = paramMap;
        // The ruleParamMap argument lands in businessParam, the same field that setBusinessParam
        // replaces.
        this.businessParam = ruleParamMap;
        this.nsrxxMap = nsrxxMap;
        this.metaMap = metaMap;
        this.templateId = templateId;
        this.dynRows = dynRows;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    public void setMetaTypeMap(Map<String, EntityField> metaTypeMap) {
        this.metaTypeMap = metaTypeMap;
    }

    public void setFormulas(FormulaCollectionVo formulas) {
        this.formulas = formulas;
    }

    public void setBusinessParam(Map<String, Object> businessParam) {
        this.businessParam = businessParam;
    }
}
