package kd.taxc.bdtaxr.common.vo;

import java.util.Date;
import java.util.Map;

/**
 * What a dynamic-row source (a fetch rule or a plug-in) is asked for: the organisation, the period
 * and further parameters.
 */
public class BussinessParamsVo {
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

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    @Override
    public String toString() {
        return "orgId=" + orgId + ", period=" + startDate + "~" + endDate + ", params=" + extendParams;
    }
}
