package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;

/**
 * The handlers of the extend parameters a declaration of a template type is opened with, by template type.
 */
public class DeclareReportOpenFactory {
    private static final Map<String, DeclareReportOpenService> HANDLERS = new HashMap<>();

    /** The handler of the template type; null when the type has none. */
    public static DeclareReportOpenService createHandler(String templateType) {
        // Callers must allow for null. A null template type is accepted by HashMap and finds no
        // handler.
        return HANDLERS.get(templateType);
    }
}
