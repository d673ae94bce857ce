package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service.DeclareReportSaveHisService;

/**
 * The handlers of the business data a declaration of a template type saves with its history, by template type.
 */
public class DeclareReportSaveHisFactory {
    private static final Map<String, DeclareReportSaveHisService> HANDLERS = new HashMap<>();

    /** The handler of the template type; null when the type has none. */
    public static DeclareReportSaveHisService createHandler(String templateType) {
        // Callers must allow for null. A null template type is accepted by HashMap and finds no
        // handler.
        return HANDLERS.get(templateType);
    }
}
