package kd.taxc.tpo.formplugin.multidimension;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/**
 * Helpers of the multi-dimensional rule pages.
 */
public class MultiDiUtils {

    /**
     * Opens the rule editor (tpo_formula_bz) on an existing rule of the type ("fetch", "check",
     * "style") in a new tab; its close comes back to the plug-in as "tpo_formula_bz".
     */
    public static void openEditRuleBzForm(IFormView view, String formulaType, Object pk, AbstractFormPlugin plugin) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("formulatype", formulaType);
        // Always "edit": this helper opens only existing rules, named by pk. The map keeps
        // insertion order.
        params.put("operateType", "edit");
        params.put("pk", pk);
        PageShowCommon.showForm(ShowType.MainNewTabPage, "tpo_formula_bz", view, params, plugin);
    }
}
