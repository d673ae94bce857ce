package kd.taxc.bdtaxr.mservice;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;

/**
 * The base library's template service: templates as HTML.
 */
public class TemplateService {

    /**
     * The multi-dimensional template as the HTML of its declaration page: every report-item cell
     * "${name|code}" (or "${code}") is an input of its code, read-only unless the operation is "edit".
     */
    public String extractMuldiJson(String json, Object data, Object typeMap, String pageId, Map<String, Object> customParams) {
        // Only the operation is read from customParams. Without custom parameters it is null, so
        // every cell is read-only.
        return TemplateShowUtils.buildSbbHtml(SpreadUtils.getSheets(json, null), null, null,
                customParams == null ? null : (String) customParams.get("operation"), pageId);
    }
}
