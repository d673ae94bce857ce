package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.util.Map;

/**
 * A handler of the built-in formula parameters of declarations of a template type.
 */
public interface DeclareReportService {

    /**
     * The built-in parameters, by name.
     */
    Map<String, Object> getFormmulaParams();
}
