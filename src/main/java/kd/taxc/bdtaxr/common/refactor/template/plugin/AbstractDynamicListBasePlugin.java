package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * Base of the plug-ins that a dynamic row of type plugin_fetch names: they give its rows.
 */
public abstract class AbstractDynamicListBasePlugin {
    /** Whether the plug-in serves these parameters; all by default. */
    public boolean check(BussinessParamsVo params) {
        return true;
    }

    public abstract List<Map<String, Object>> query(BussinessParamsVo params);
}
