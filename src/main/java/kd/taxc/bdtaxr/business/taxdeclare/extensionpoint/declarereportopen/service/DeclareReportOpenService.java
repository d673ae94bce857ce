package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of a template type: extra parameters when a declaration is opened.
 */
public interface DeclareReportOpenService {
    Map<String, Object> getExtendParams(String templateType, DynamicObject declare, boolean isNew);
}
