/*
 * A serializable bean of lookup keys. It stores what it is given as it is, and checks neither that
 * startDate comes no later than endDate nor that orgId is set.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * What to look up the taxpayer information (纳税信息) of a declaration by: tax type, organisation,
 * period and declaration type.
 */
public class DeclareMainDataParamsDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String taxType;
    /**
     * A Long, so an unset organisation is null rather than 0.
     */
    private Long orgId;
    /**
     * java.util.Date is mutable and the setter keeps the caller's instance, so a later change to
     * that Date changes this object too.
     */
    private Date startDate;
    private Date endDate;
    private String declareType;

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }
}
