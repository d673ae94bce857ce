package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * Base of the plug-ins that a custom dynamic-row formula ({[DynRowCustomFormula]class}) names: they
 * give the formulas of the dynamic rows' cells, by cell key.
 */
public abstract class AbstractDynamicCustomFormulaPlugin {
    public abstract Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList);
}
