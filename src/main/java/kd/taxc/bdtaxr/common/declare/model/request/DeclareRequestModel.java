/*
 * A serializable request bean that gives the declaration's identity, template, period and
 * operation, plus free-form maps for business and extension values. It does no validation or
 * defaulting of its own. Every field, including the Boolean refresh and every map, is null until a
 * setter assigns it. Callers read it field by field; InitParamsService.InitParams, for example,
 * copies the organisation, period and template type out of it into a business parameter map.
 */
package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;
import java.util.Map;

/**
 * The request to open, calculate or save a declaration: which declaration, of which
 * organisation, template type and period, and what to do with it.
 */
public class DeclareRequestModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    private String templateType;
    private String skssqq;
    private String skssqz;
    private String operation;
    /**
     * A Boolean rather than a boolean, so any code that unboxes it must handle null, which is the
     * value when setRefresh was never called.
     */
    private Boolean refresh;
    private Long templateId;
    private Long modelId;
    private String billNo;
    private Map<String, String> businessMap;
    private Map<String, Object> extendParams;
    private Map<String, String> metaDataMap;
    private Map<String, String> preData;
    private Map<String, Object> ruleParamMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * InitParams.buildBizParam turns this into text with String.valueOf, so an unset id becomes
     * the string "null" under "orgid" rather than a missing key.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /** The period start, as yyyy-MM-dd. */
    public String getSkssqq() {
        return skssqq;
    }

    /**
     * Stored exactly as given; nothing here checks that the text has the yyyy-MM-dd form the
     * getter describes.
     */
    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    /** The period end, as yyyy-MM-dd. */
    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    /** What the page does with the declaration, such as "read". */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /** Whether the page calculates the declaration again. */
    public Boolean getRefresh() {
        return refresh;
    }

    /**
     * Accepts null, and null stays distinct from false for whoever reads it.
     */
    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    public Map<String, String> getMetaDataMap() {
        return metaDataMap;
    }

    public Map<String, String> getPreData() {
        return preData;
    }

    public Map<String, Object> getRuleParamMap() {
        return ruleParamMap;
    }
}
