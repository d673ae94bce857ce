/*
 * Lists the three formula-template pop-ups, each tying a field key to the page id to open, the
 * callback action id for its return and a localized description. getInstanceByKey finds an entry
 * by key, ignoring case, and returns null when none matches, so callers must check for null.
 */
package kd.taxc.tpo.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * TPO流程模板设计-配置公式动态弹框枚举类
 */
public enum TpoFormulaTempEditOpenPageEnum {

    ROW_KEY("formulakey","tpo_entity_select_old","ACTIONID_SETTIING",new MultiLangEnumBridge(ResManager.loadKDString("类似唯一主键", "TpoFormulaTempEditOpenPageEnum_0","taxc-tpo-common"), "TpoFormulaTempEditOpenPageEnum_0","taxc-tpo-common")),
    FORMULA("formula","tpo_formula_temp_add","ACTIONID_SETTIING_1",new MultiLangEnumBridge(ResManager.loadKDString("公式和公式名称", "TpoFormulaTempEditOpenPageEnum_1","taxc-tpo-common"),"TpoFormulaTempEditOpenPageEnum_1","taxc-tpo-common")),
    TIPS_CONTEXT("content","tpo_formula_tip","ACTIONID_SETTIING_2",new MultiLangEnumBridge(ResManager.loadKDString("提示语", "TpoFormulaTempEditOpenPageEnum_2","taxc-tpo-common"),"TpoFormulaTempEditOpenPageEnum_2","taxc-tpo-common"))
    ;

    private String key;

    private String pageId;

    private String callbackId;

    private MultiLangEnumBridge desc;


    TpoFormulaTempEditOpenPageEnum(String key, String pageId, String callbackId, MultiLangEnumBridge desc) {
        this.key = key;
        this.pageId = pageId;
        this.callbackId = callbackId;
        this.desc = desc;
    }

    /**
     * Scans in declaration order. A null key never matches, since equalsIgnoreCase(null) is false,
     * so the method yields null; for example, "FORMULA" finds FORMULA, whose key is formula.
     */
    public static final TpoFormulaTempEditOpenPageEnum getInstanceByKey(String key){
        for(TpoFormulaTempEditOpenPageEnum item : TpoFormulaTempEditOpenPageEnum.values()){
            if(item.getKey().equalsIgnoreCase(key)){
                return item;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getPageId() {
        return pageId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /**
     * Returns the bridge's description text, not the bridge itself.
     */
    public String getDesc() {
        return desc.getDescription();
    }
}
