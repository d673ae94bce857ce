package kd.taxc.bdtaxr.common.declare.model.request;

import java.io.Serializable;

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
    private Boolean refresh;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }
}
