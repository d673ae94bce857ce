package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

/**
 * The period a template structure is built for.
 */
public class TemplateBuildOptions {
    /**
     * The class declares no setter or constructor for these dates.
     */
    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
