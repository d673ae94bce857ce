package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import java.util.ServiceLoader;

import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

/**
 * Finds the handler of a template type: a DeclareReportService registered (as a Java service)
 * under a class named after the template type; null when there is none.
 */
public class DeclareReportFactory {
    public static DeclareReportService createHandler(String templateType) {
        for (DeclareReportService s : ServiceLoader.load(DeclareReportService.class)) {
            if (s.getClass().getSimpleName().equalsIgnoreCase(templateType)) {
                return s;
            }
        }
        return null;
    }
}
