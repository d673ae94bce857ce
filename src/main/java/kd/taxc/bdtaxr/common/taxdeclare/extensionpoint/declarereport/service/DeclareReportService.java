package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service;

import java.util.Map;

/**
 * Extension point of a template type: the built-in parameters its formulas read.
 */
public interface DeclareReportService {
    Map<String, Object> getFormmulaParams();
}
