/*
 * A serializable holder of the organisation id, the period bounds and extra parameters. The dates
 * have setters only, so this class gives them back only inside toString.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * The business parameters of fetching dynamic rows: organisation, period and extra parameters.
 */
public class BussinessParamsVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String orgId;
    private Date startDate;
    private Date endDate;
    private Map<String, Object> extendParams;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    /**
     * Lists all four fields for logs, using the Date's and the map's own text, and prints "null"
     * for any field not set.
     */
    @Override
    public String toString() {
        return "orgId=" + orgId + ", startDate=" + startDate + ", endDate=" + endDate + ", extendParams=" + extendParams;
    }
}
