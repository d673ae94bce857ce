package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * The base of plug-ins that write the formulas of dynamic rows ({[DynRowCustomFormula]class}).
 */
public abstract class AbstractDynamicCustomFormulaPlugin {

    /** The formulas of the dynamic rows, by cell key. */
    public abstract Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel request, List<DynamicRowModel> dynRows);
}
