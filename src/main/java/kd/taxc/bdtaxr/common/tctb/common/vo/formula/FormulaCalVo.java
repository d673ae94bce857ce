package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * What a formula calculation reads besides the cells: the parameters (P), the fetch-rule
 * results (R), the taxpayer information, the metadata values (M), the template and its dynamic rows.
 */
public class FormulaCalVo {
    private Map<String, Object> paramMap = new HashMap<>();
    private Map<String, Object> businessParam = new HashMap<>();
    private Map<String, String> nsrxxMap = new HashMap<>();
    private Map<String, String> metaMap = new HashMap<>();
    private Map<String, String> dataMap = new HashMap<>();
    private Map<String, EntityField> metaTypeMap;
    private FormulaCollectionVo formulas;
    private Long templateId;
    private List<DynamicRowModel> dynRows;

    public FormulaCalVo() {
    }

    public FormulaCalVo(Map<String, Object> paramMap, Map<String, Object> ruleParamMap, Map<String, String> nsrxxMap,
                        Map<String, String> metaMap, Long templateId, List<DynamicRowModel> dynRows) {
        this.paramMap = new HashMap<>(paramMap);
        this.businessParam = ruleParamMap == null ? new HashMap<>() : ruleParamMap;
        this.nsrxxMap = nsrxxMap == null ? new HashMap<>() : nsrxxMap;
        this.metaMap = metaMap == null ? new HashMap<>() : metaMap;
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

    public Map<String, Object> getBusinessParam() {
        return businessParam;
    }

    public void setBusinessParam(Map<String, Object> businessParam) {
        this.businessParam = businessParam == null ? new HashMap<>() : businessParam;
    }

    public Map<String, String> getMetaMap() {
        return metaMap;
    }
}
