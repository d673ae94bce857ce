/*
 * A serializable bean that gathers everything one save of a declaration needs in a single object.
 * It holds the cell maps side by side: updateMap for edited cells, currMap for the current ones,
 * remarkMap for remarks and typeMap for field types, plus the taxpayer-info edits in
 * updateNsrxxMap. Nothing here merges, copies or validates them, so each map is null until set,
 * and a setter keeps the caller's instance by reference.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Map;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * What saving a declaration takes: model, organisation, period, declaration id, the edited, current and remark cells, field types, taxpayer-info edits, and the save event with its lock key.
 */
public class TaxDeclareSaveDataDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    /**
     * A primitive long unlike modelId and sbbId, so an unset organisation reads as 0 rather than
     * null, and 0 cannot be told apart from an explicit zero.
     */
    private long orgId;
    /**
     * Period bounds are kept as text here, unlike the Date fields of DeclareMainDataParamsDto, so
     * any parsing is up to the reader.
     */
    private String skssqq;
    private String skssqz;
    /**
     * A Long, so a save without an existing declaration id leaves it null.
     */
    private Long sbbId;
    private Map<String, String> updateMap;
    private Map<String, String> currMap;
    private Map<String, String> remarkMap;
    /**
     * Holds EntityField values rather than strings, so field types travel with the cells they
     * describe instead of being looked up again.
     */
    private Map<String, EntityField> typeMap;
    private Map<String, String> updateNsrxxMap;
    /**
     * A Boolean, so null, true and false are three distinct states for whoever unboxes it.
     */
    private Boolean refresh;
    private String templateType;
    private Map<String, String> newMaps;
    /**
     * Object values, so any reader has to cast them to the type the writer put in.
     */
    private Map<String, Object> extendParams;
    private String customEvent;
    private String uniKey;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public Long getSbbId() {
        return sbbId;
    }

    public void setSbbId(Long sbbId) {
        this.sbbId = sbbId;
    }

    public Map<String, String> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, String> updateMap) {
        this.updateMap = updateMap;
    }

    public Map<String, String> getCurrMap() {
        return currMap;
    }

    public void setCurrMap(Map<String, String> currMap) {
        this.currMap = currMap;
    }

    public Map<String, String> getRemarkMap() {
        return remarkMap;
    }

    public void setRemarkMap(Map<String, String> remarkMap) {
        this.remarkMap = remarkMap;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }

    public Map<String, String> getUpdateNsrxxMap() {
        return updateNsrxxMap;
    }

    public void setUpdateNsrxxMap(Map<String, String> updateNsrxxMap) {
        this.updateNsrxxMap = updateNsrxxMap;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<String, String> getNewMaps() {
        return newMaps;
    }

    public void setNewMaps(Map<String, String> newMaps) {
        this.newMaps = newMaps;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public String getUniKey() {
        return uniKey;
    }

    public void setUniKey(String uniKey) {
        this.uniKey = uniKey;
    }
}
