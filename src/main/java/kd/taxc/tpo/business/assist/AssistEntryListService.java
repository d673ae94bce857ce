/*
 * Splits a cell id of the form entity#...#key into an entity id and a field key. The parts are
 * then used either to look up a fixed list of field keys to hide for that entity, or to find the
 * display name of the key's field in the entity's metadata. getCellData is the first step of both
 * lookups, so both depend on its parsing rules.
 */
package kd.taxc.tpo.business.assist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 辅助表分录的一些操作的类
 */
public class AssistEntryListService {

    public static final String ENTITY = "entity";

    public static final String KEY = "key";

    /**
     * 辅助表分录列表不显示字段集合，按实体id区分
     */
    public static final Map<String, List<String>> FIELD_HIDE_LIST = new HashMap<>();

    static{
        // Both entity ids hide the same four field keys; getFieldHideList returns these fixed-size
        // lists as they are.
        FIELD_HIDE_LIST.put("tcvat_ybnsr_trccfhdncp", Arrays.asList("policy", "filterwhere", "startdate", "enddate"));
        FIELD_HIDE_LIST.put("tcvat_ybnsr_gjncpzjxshd", Arrays.asList("policy", "filterwhere", "startdate", "enddate"));
    }
    /**
     * 根据单元格Id字段获取辅助列表需要隐藏或不显示的字段集合
     * cellId:具体单元格id，如tcvat_gjncpzjxshd#tcvat_gjncpzjxsmxdt
     */
    public static List<String> getFieldHideList(String cellId) {
        Map<String,String> cellData = getCellData(cellId);
        String entity = cellData.get(ENTITY);
        if(StringUtil.isNotBlank(entity)) {
            List<String> list = FIELD_HIDE_LIST.get(entity);
            if (list != null) {
                return list;
            }
        }
        // Reached for a blank cell id, a blank entity part, or an entity with no entry, so callers
        // get a new empty list instead of null.
        return new ArrayList<>();
    }

    /**
     * 获取字段key对应的名称
     */
    public static String getKeyName(String cellId){
        Map<String,String> cellData = getCellData(cellId);
        String entity = cellData.get(ENTITY);
        String key = cellData.get(KEY);
        if(StringUtil.isNotBlank(entity) && StringUtil.isNotBlank(key)){
            EntityInfo metadata = MetadataUtil.getEntityById(entity);
            if(metadata != null) {
                List<EntityField> fieldList = metadata.getFieldList();
                // Only the first field whose id equals the key counts; no match, blank parts or
                // missing metadata all end in null.
                Optional<EntityField> field = fieldList.stream().filter(e -> key.equals(e.getFieldId())).findFirst();
                if(field.isPresent()){
                    return field.get().getFieldName();
                }
            }
        }
        return null;
    }

    /**
     * 解析cellId字段获取实体id以及key，并存在Map<String,String>对象返回
     */
    public static Map<String,String> getCellData(String cellId){
        HashMap<String, String> result = new HashMap<>();
        if(StringUtil.isNotBlank(cellId)) {
            // Entity is the text before the first '#' and key the text after the last '#', so
            // a#b#c gives entity a and key c; a non-blank id without '#' makes indexOf return -1
            // and substring throw.
            String entity = cellId.substring(0, cellId.indexOf("#"));
            result.put(ENTITY, entity);
            String key = cellId.substring(cellId.lastIndexOf("#") + 1);
            result.put(KEY, key);
        }
        return result;
    }
}
