package kd.taxc.tpo.common.vo;

import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

/**
 * The options of parsing a multi-dimensional template: the same option set as GetTemplateVo.
 */
public class GetTemplateOptions extends GetTemplateVo {

    public GetTemplateOptions() {
    }

    /**
     * Takes the option values of src through the GetTemplateVo constructor.
     */
    public GetTemplateOptions(GetTemplateVo src) {
        super(src);
    }
}
