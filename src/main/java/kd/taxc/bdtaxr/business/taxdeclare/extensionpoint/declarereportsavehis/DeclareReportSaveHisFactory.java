package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis;

import java.util.ServiceLoader;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service.DeclareReportSaveHisService;

/**
 * Finds the history handler of a template type (see DeclareReportFactory); null when there is none.
 */
public class DeclareReportSaveHisFactory {
    public static DeclareReportSaveHisService createHandler(String templateType) {
        for (DeclareReportSaveHisService s : ServiceLoader.load(DeclareReportSaveHisService.class)) {
            if (s.getClass().getSimpleName().equalsIgnoreCase(templateType)) {
                return s;
            }
        }
        return null;
    }
}
