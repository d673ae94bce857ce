package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of a template type: its own data saved with a history snapshot.
 */
public interface DeclareReportSaveHisService {
    void saveBusinessData(DynamicObject declare, DynamicObject hisData, Map<String, Object> requestParams);
}
