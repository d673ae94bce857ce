package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A handler of the business data a declaration of a template type saves with its history.
 */
public interface DeclareReportSaveHisService {

    /**
     * Saves the business data of declare alongside its history record hisData.
     */
    void saveBusinessData(DynamicObject declare, DynamicObject hisData, Map<String, Object> requestParams);
}
