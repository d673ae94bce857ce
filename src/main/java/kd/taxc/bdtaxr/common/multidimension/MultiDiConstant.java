package kd.taxc.bdtaxr.common.multidimension;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the multi-dimensional declaration model.
 */
public class MultiDiConstant {

    /** The model a new template starts with (tpo_model id). */
    public static final Long DEFAULT_MODEL = 1L;

    /** The fields of a row member that report items are made from. */
    public static final String TPO_ROW_MEMBER_ALL_FIELDS = "id,number,name,fullname,longnumber,level,isleaf,parent,model,dimension,status,enable";

    /** The fields of a column member that report items are made from. */
    public static final String TPO_COL_MEMBER_ALL_FIELDS = "id,number,name,fullname,longnumber,level,isleaf,parent,model,dimension,status,enable";

    /** The fields of a column member that give a cell its field type, with the versions of its format. */
    public static final String TPO_ROW_MEMBER_QUERY_FIELDS = "number,datatype,defaultvalue,format,maxlength,entryentity.startdate,entryentity.enddate,entryentity.entryformat,entryentity.entrymaxlength";

    /** Rule type to the entity linking a template's cells to rules of that type. */
    public static final Map<String, String> TEMPLATE_FORMULA_MAP = new HashMap<>();

    /** Rule type to the entity of the rules themselves. */
    public static final Map<String, String> FORMULA_BILL_TYPE_MAP = new HashMap<>();

    static {
        // Both maps use the same keys, fetch, check and style. Each key pairs a template link
        // entity with its rule entity, so a new rule type needs an entry in both.
        TEMPLATE_FORMULA_MAP.put("fetch", "tpo_template_rule_fetch");
        TEMPLATE_FORMULA_MAP.put("check", "tpo_template_rule_check");
        TEMPLATE_FORMULA_MAP.put("style", "tpo_template_rule_style");
        FORMULA_BILL_TYPE_MAP.put("fetch", "tpo_rule_fetch");
        FORMULA_BILL_TYPE_MAP.put("check", "tpo_rule_check");
        FORMULA_BILL_TYPE_MAP.put("style", "tpo_rule_style");
    }
}
