package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * The base of plug-ins that fetch the rows of a dynamic row.
 */
public abstract class AbstractDynamicListBasePlugin {

    /** Whether the plug-in fetches rows for these parameters. */
    public abstract boolean check(BussinessParamsVo params);

    /** The rows, one map of field to value each. */
    public abstract List<Map<String, Object>> query(BussinessParamsVo params);
}
