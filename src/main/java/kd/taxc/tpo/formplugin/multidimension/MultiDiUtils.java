package kd.taxc.tpo.formplugin.multidimension;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Helpers of the multi-dimensional rule pages.
 */
public class MultiDiUtils {

    /**
     * Opens the rule editor (tpo_formula_bz) on an existing rule of the type ("fetch", "check",
     * "style") in a new tab; its close comes back to the plug-in as "tpo_formula_bz".
     */
    public static void openEditRuleBzForm(IFormView view, String formulaType, Object pk, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tpo_formula_bz");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(view.getPageId());
        parameter.setCustomParam("formulatype", formulaType);
        parameter.setCustomParam("operateType", "edit");
        parameter.setCustomParam("pk", pk);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "tpo_formula_bz"));
        view.showForm(parameter);
    }
}
