package kd.taxc.bdtaxr.business.domain;

import java.util.Date;

/**
 * What identifies a template version in the cache (model, type, organisation, period) and the
 * template itself (id, number, content).
 */
public class TemplateCacheParams {
    /**
     * Only startDate is required to cache a version. endDate may stay null.
     */
    private Date startDate;
    private Date endDate;
    private Long modelId;
    private String templateType;
    private String orgid;
    private String templateContent;
    private String templateNumber;
    private Long templateId;

    /** A version can be cached once it has content, a model, a type and a start date. */
    public boolean valitParam() {
        // Empty content fails the same way as null content. templateNumber, templateId, orgid and
        // endDate are not checked, so a version can pass without them.
        return templateContent != null && !templateContent.isEmpty() && modelId != null && templateType != null && startDate != null;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getOrgid() {
        return orgid;
    }

    public String getTemplateContent() {
        return templateContent;
    }

    public void setTemplateContent(String templateContent) {
        this.templateContent = templateContent;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
