/*
 * Pairs a parsed template with a map of cell key to field metadata; typeMap has a setter but no
 * getter here.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * A parsed template with the field types of its cells.
 */
public class TemplateStructureVo {
    private TemplateVo template;
    private Map<String, EntityField> typeMap;

    public TemplateVo getTemplate() {
        return template;
    }

    public void setTemplate(TemplateVo template) {
        this.template = template;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }
}
