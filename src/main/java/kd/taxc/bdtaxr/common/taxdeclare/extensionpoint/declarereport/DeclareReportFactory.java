package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

/**
 * The handlers of the built-in formula parameters of declarations of a template type, by template type.
 */
public class DeclareReportFactory {
    private static final Map<String, DeclareReportService> HANDLERS = new HashMap<>();

    /** The handler of the template type; null when the type has none. */
    public static DeclareReportService createHandler(String templateType) {
        // Null for a type without a handler, including a null type; callers must check for it.
        return HANDLERS.get(templateType);
    }
}
