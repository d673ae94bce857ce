package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen;

import java.util.ServiceLoader;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;

/**
 * Finds the open handler of a template type (see DeclareReportFactory); null when there is none.
 */
public class DeclareReportOpenFactory {
    public static DeclareReportOpenService createHandler(String templateType) {
        for (DeclareReportOpenService s : ServiceLoader.load(DeclareReportOpenService.class)) {
            if (s.getClass().getSimpleName().equalsIgnoreCase(templateType)) {
                return s;
            }
        }
        return null;
    }
}
