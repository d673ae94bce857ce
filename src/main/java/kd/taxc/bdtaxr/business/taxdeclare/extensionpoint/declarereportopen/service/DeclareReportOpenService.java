package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A handler of the extend parameters a declaration of a template type is opened with.
 */
public interface DeclareReportOpenService {

    /**
     * Returns the extend parameters the declaration of templateType is opened with.
     */
    Map<String, Object> getExtendParams(String templateType, DynamicObject declare, boolean refresh);
}
