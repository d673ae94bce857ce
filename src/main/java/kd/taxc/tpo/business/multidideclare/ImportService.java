/*
 * Maps cells of a declaration template's Excel-style layout to the report fields they show. The
 * DynamicObject overload reads the template's entry rows from tpo_template and builds one
 * EntityField per row/column key. It then passes those fields and the template's content_tag JSON
 * to the String overload. That overload walks the visible sheets, finds cells whose text holds
 * such a key, and returns the fields keyed by sheet#row#col. BASE_PATH is a static directory
 * constant beside these lookups.
 */
package kd.taxc.tpo.business.multidideclare;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 多维申报导出需要用到的其他业务方法
 */
public class ImportService {

    private static Log logger = LogFactory.getLog(ImportService.class);

    /**
     * Directory named template under the JVM user's home, ending in a separator so a file name can
     * be appended directly.
     */
    public static final String BASE_PATH= System.getProperty("user.home") +File.separator+"template"+File.separator;
    public static Map<String, EntityField> queryTemplateField(DynamicObject templateObject) {
        Map<String,EntityField> map = new HashMap<>(16);
        // A null template gives an empty map without querying.
        if(templateObject == null){
            return map;
        }
        DynamicObject typeObject =  (DynamicObject) templateObject.get("type");
        Map<String,EntityField> fieldMap = new HashMap<>(16);
        Long templateID = (Long) templateObject.get("id");
        QFilter filter = new QFilter("id","=",templateID);
        DynamicObjectCollection reportItem = QueryServiceHelper.query("tpo_template", "entryentity.rowcol,entryentity.reportitem.name", new QFilter[]{filter});
        Map<String,String> entityIds = new HashMap<>(reportItem.size());
        Map<String,String> itemNames = new HashMap<>(reportItem.size());
        for (DynamicObject object:reportItem){
            String key = object.getString("entryentity.rowcol");
            if(key == null){
                continue;
            }
            // The entity id of a field is the part of its rowcol key before the first "#", for
            // example "A" for "A#3#B".
            String row = key.split("#")[0];
            entityIds.put(key,row);
            String name = object.getString("entryentity.reportitem.name");
            // A missing report-item name is stored as an empty string. A repeated rowcol key keeps
            // the last row's name.
            itemNames.put(key,name == null ? "" : name);
        }
        //通过解析Excel模板获取单元格对应的字段 和报表项
        for (  Map.Entry<String,String> entry : entityIds.entrySet()){
            EntityField field = new EntityField();
            field.setEntityId(entry.getValue());
            field.setFieldId(entry.getKey());
            field.setFieldName(itemNames.get(entry.getKey()));
            fieldMap.put(entry.getKey(),field);
        }
        String jsonString = templateObject.getString("content_tag");
        return queryTemplateField(fieldMap,jsonString);
    }

    public static Map<String,EntityField> queryTemplateField(Map<String,EntityField> fieldMap, String jsonString) {
        Map<String,EntityField> map = new HashMap<>(16);
        LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
        Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashMap> entry = iterator.next();
            // Null entries, the excluded roster sheet and hidden sheets are skipped before any
            // cell is read.
            if (null == entry || isContainsExcludeSheet(entry) || SpreadUtils.isSheetInvisible(entry)) {
                continue;
            }
            String sheetName = (String) entry.getValue().get("name");
            Map<String, List<Cell>> dataMap = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), new ArrayList<>());
            // 名册单元格 信息
            for (Map.Entry<String, List<Cell>> data:dataMap.entrySet()){
                for (Cell cell : data.getValue()){
                    String text = cell.getText();
                    // Only cell text containing "#" can name a field. A placeholder such as
                    // "${A#3#B}" is stripped to "A#3#B" before the lookup.
                    if(text != null && text.contains("#")){
                        if(text.contains("{")){
                            text = text.replace("${","").replace("}","");
                        }
                        EntityField entityField = fieldMap.get(text);
                        if(entityField != null){
                            if (cell.getStyle() != null){
                                // The same EntityField instance is shared by every cell showing
                                // that key, so the formatter from the last such cell overwrites
                                // earlier ones.
                                entityField.setExcelFormatter(cell.getStyle().getFormatter());
                            }
                            // The result key joins the sheet name with the cell's row and column,
                            // for example "Sheet1#4#2".
                            map.put(sheetName+"#"+cell.getRow()+"#"+cell.getCol(), entityField);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 过滤需排除的sheet页
     * @param entry
     * @return
     */
    private static boolean isContainsExcludeSheet(Map.Entry<String, LinkedHashMap> entry) {
        boolean check = false;
        if (null != entry) {
            Set<String> set = new HashSet<>();
            // The excluded sheet is matched by its localized name, so it is skipped only when the
            // sheet key equals that resource string in the current language.
            set.add(ResManager.loadKDString("名册信息表", "ExportService_0", "taxc-tpo", new Object[0]));
            check = set.contains(entry.getKey());
        }
        return check;
    }
}
