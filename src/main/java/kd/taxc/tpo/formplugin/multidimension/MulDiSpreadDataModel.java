/*
 * Turns spread-control events on a template form into cell-key lookups and client calls. A
 * selection is resolved to a key and name map, remembered in the page cache and handed to the
 * owning plugin. Actions requested by the client, such as row, column and sheet edits and tab
 * changes, are sent back to the control through the client view proxy. The page cache is shared
 * state: "controlstates" holds the active sheet name under "spreadap", and fixed keys hold the
 * last selection, last event and sheet index. setPageCache must be called before selectedSpread or
 * askExecute use the pageCache field.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.SpreadConstants;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

/**
 * @Description: 智能模板表格事件处理类
 */
public class MulDiSpreadDataModel extends SpreadActionAdapter {


    /**
     * 格子最后一个点击格子
     */
    private static final String lastSelect = "lastselect";
    /**
     * Page-cache key whose JSON value maps control names to state maps; only the "spreadap" entry
     * is read or written here.
     */
    private static final String CONTROLSTATES = "controlstates";
    /**
     * Key for the active sheet name, both inside the "spreadap" state map and in the invoke params
     * the client sends.
     */
    private static final String SHEET_NAME = "sheetName";

    private static Log logger = LogFactory.getLog(MulDiSpreadDataModel.class);

    /**
     * These three keys, with lastSelect, are written to the plugin's page cache on each selection
     * handled by the non-callback branch, and the getters read them back.
     */
    private static final String selCols = "selCols";// spread列key
    private static final String selRows = "selRows";// spread行key
    private static final String selectCellKey = "selCellKey";// spread当前选中格子field

    /**
     * Name of the spread control on the view; every client invocation in this class targets it.
     */
    private String spreadName;
    private static final String METHOD = "method";
    private static final String INDEX = "index";
    private static final String VISIBLE = "visible";
    /**
     * Holds a sheet name set by activeSheetChange until the next selectedSpread moves it into
     * controlstates and removes it.
     */
    private static final String CURRENT_SHEET_NAME = "currentSheetName";
    /**
     * Stored as a string via String.valueOf and read back by getCurrentSheetIndex as an Integer.
     */
    private static final String CURRENT_SHEET_INDEX = "currentIndex";

    /**
     * Entity name checked against BLACKLIST and used by handleSelectedkey to load the template
     * record.
     */
    private String entityTemplate;

    /**
     * Injected through setPageCache; the sheet-name and controlstates logic uses this field, while
     * the selection getters go through plugin.getPageCache().
     */
    private IPageCache pageCache;

    /**
     * 对于以下实体,不需要处理选择事件
     */
    private static final List<String> BLACKLIST = Collections.singletonList("tpo_batch_member_preview");

    public MulDiSpreadDataModel(AbstractFormPlugin plugin, String spreadName, String entityTemplate) {
        super(plugin);
        this.spreadName = spreadName;
        this.entityTemplate = entityTemplate;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    //选择事件
    @Override
    public void selectedSpread(SpreadEvent event) {

        // Blacklisted entities return before anything is logged or cached, so they get no
        // selection state and no callback.
        if (StringUtil.isNotBlank(entityTemplate) && BLACKLIST.contains(entityTemplate)) return;
        logger.info("调用SpreadDataModel.selectedSpread()");
        if (event == null) {
            return;
        }

        // The pending sheet name is written into controlstates before the cell key is resolved, so
        // the lookup uses the sheet the user just switched to; removing the key makes the move
        // happen once.
        if (pageCache.get(CURRENT_SHEET_NAME) != null) {
            cacheSheetName(pageCache.get(CURRENT_SHEET_NAME));
            pageCache.remove(CURRENT_SHEET_NAME);
        }

        SpreadPostDataInfo postDataInfo = event.getPostData();
        List<Integer> selColsList = postDataInfo.getSelCols();
        List<Integer> selRowsList = postDataInfo.getSelRows();

        // Plugins implementing SpreadCallBack resolve against the cached "templatejson", get the
        // event itself in the map, and have nothing cached for them; other plugins use the model's
        // template JSON and id.
        if (plugin instanceof SpreadCallBack) {
            String json = getPageCache().get("templatejson");
            // An empty or "{}" template JSON skips resolution and the callback entirely.
            if (StringUtils.isNotEmpty(json) && !"{}".equals(json)) {
                Map<String, Object> cellParamMap = resolveCellKey(event, json, null);
                cellParamMap.put("SpreadEvent", event);
                ((SpreadCallBack) plugin).selectedCallBack(cellParamMap);
            }

        } else {
            // content_tag supplies the template JSON, and id becomes the templateId in the result
            // map.
            IDataModel model = plugin.getView().getModel();
            String json = (String) model.getValue("content_tag");
            Object id = model.getValue("id");
            Map<String, Object> cellParamMap = resolveCellKey(event, json, id);

            TreeUtils.putCache(plugin.getPageCache(), selCols, selColsList);
            TreeUtils.putCache(plugin.getPageCache(), selRows, selRowsList);
            // The whole result map is stored as JSON, and getSelectedCellKey returns that JSON
            // string.
            TreeUtils.putCache(plugin.getPageCache(), selectCellKey, JsonUtil.toJson(cellParamMap));//cache最后一次选中格子标识
            // The full post data is kept so that reSelectLastCell can rebuild an equivalent event
            // later.
            TreeUtils.putCache(plugin.getPageCache(), lastSelect, SerializationUtils.toJsonString(event.getPostData()));
            if (plugin instanceof MultiDiTemplateEditPlugin) {
                ((MultiDiTemplateEditPlugin) plugin).selectedCallBack(cellParamMap);
            }
        }
    }


    public List<Integer> getSelCols() {

        return (List<Integer>) TreeUtils.getCache(plugin.getPageCache(), selCols, List.class);
    }

    /**
     * Reads the index that executeAction stores for newTab and activeSheetChange requests.
     */
    public Integer getCurrentSheetIndex() {
        return TreeUtils.getCache(plugin.getPageCache(), CURRENT_SHEET_INDEX, Integer.class);
    }

    /**
     * Reads the sheet name from the "spreadap" entry of controlstates; returns null when the
     * pageCache field is unset, the state is empty, or the entry is missing.
     */
    public String getCurrentSheetName() {
        if (pageCache != null) {
            String controlstates = getPageCache().get(CONTROLSTATES);
            if (StringUtils.isNotEmpty(controlstates)) {
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(controlstates, Map.class);
                if (!map.isEmpty()) {
                    Map<String, Object> spreadmap = map.get("spreadap");
                    if (spreadmap != null && !spreadmap.isEmpty()) {
                        return (String) spreadmap.get(SHEET_NAME);
                    }
                }
            }
        }
        return null;
    }

    public String getSelectedCellKey() {
        logger.info("调用SpreadDataModel.getSelectedCellKey(),返回:{}", TreeUtils.getCache(plugin.getPageCache(), selectCellKey, String.class));
        return TreeUtils.getCache(plugin.getPageCache(), selectCellKey, String.class);

    }

    /**
     * Replays the last cached selection through selectedSpread so callbacks fire again; does
     * nothing when no selection was cached.
     */
    public void reSelectLastCell() {
        logger.info("调用SpreadDataModel.reSelectLastCell()");
        String eventJson = TreeUtils.getCache(getPageCache(), lastSelect, String.class);
        if (StringUtils.isNotEmpty(eventJson)) {
            SpreadPostDataInfo spreadPostDataInfo = SerializationUtils.fromJsonString(eventJson, SpreadPostDataInfo.class);
            Spread spread = plugin.getControl(spreadName);
            selectedSpread(new SpreadEvent(spread, spreadPostDataInfo));
        }
    }

    /**
     * 更新单元格的值
     *
     * @param event
     */
    public void updateCellValue(SpreadEvent event) {
        // Sends the posted cell values straight back through the client method named
        // "updataValue".
        SpreadPostDataInfo postDataInfo = event.getPostData();
        List<LinkedHashMap<String, Object>> list = postDataInfo.getValues();
        getClientViewProxy().invokeControlMethod(spreadName, "updataValue", new Object[]{list});
    }

    public List<Integer> getSelRows() {
        return (List<Integer>) TreeUtils.getCache(plugin.getPageCache(), selRows, List.class);
    }

    /**
     * 初始化表格
     */
    public void init() {
        // An empty JSON object resets the control's content.
        this.setSpreadJson("{}");
    }

    public void setCellStyle(List<Map<String, Object>> list) {
        getClientViewProxy().invokeControlMethod(spreadName, "setCellStyle", new Object[]{list});
    }

    public void updataValue(List<Map<String, Object>> list) {
        getClientViewProxy().invokeControlMethod(spreadName, "updataValue", new Object[]{list});
    }

    public void setSpreadJson(String json) {
        getClientViewProxy().invokeControlMethod(spreadName, "setSpreadJson", new Object[]{json});
    }

    /**
     * 获取控件的json
     *
     * @param params 请求参数
     */
    public void getSpreadJson(Map<String, String> params) {
        getClientViewProxy().invokeControlMethod(spreadName, "getSpreadJson", new Object[]{params});
    }

    /**
     * 设置表格参数
     *
     * @param params 参数内容
     */
    public void setSpreadParams(Map<String, Object> params) {
        getClientViewProxy().invokeControlMethod(spreadName, "setSpreadParams", new Object[]{params});
    }

    /**
     * 设置表格公式
     *
     * @param params 公式参数
     */
    public void setFormula(Map<String, Object> params) {
        getClientViewProxy().invokeControlMethod(spreadName, "setFormula", new Object[]{params});
    }

    /**
     * 设置自定义公式单元格内容
     *
     * @param params 自定义公式单元格参数
     */
    public void setCustomFormulaCell(Map<String, Object> params) {
        getClientViewProxy().invokeControlMethod(spreadName, "setCustomFormulaCell", new Object[]{params});
    }

    /**
     * Looked up from the plugin's view on each call rather than held in a field.
     */
    private IClientViewProxy getClientViewProxy() {
        return plugin.getView().getService(IClientViewProxy.class);
    }

    /**
     * spread上行事件处理
     *
     * @param event
     */
    public void askExecute(SpreadEvent event) {
        logger.info("spread custom event");
        // An empty invoke-param map is ignored, so executeAction only sees non-empty requests.
        LinkedHashMap<String, Object> map = event.getPostData().getInvokeParams();
        logger.debug("invoke params:" + map);
        if (!map.isEmpty()) {
            Object method = map.get(METHOD);
            logger.info("request method:" + method);
            executeAction(map);
        }
    }


    /**
     * 下行事件执行方法
     */
    private void executeAction(Map<String, Object> params) {
        // Dispatches on the "method" param. Most cases call the client method of the same name;
        // the sheet insert, delete and hide cases translate the name through
        // SpreadConstants.getActionMappings().
        if (!params.isEmpty()) {
            Object method = params.get(METHOD);
            Map<String, Object> objectMap = new HashMap<>(16);
            if (StringUtils.isNotBlank(method)) {
                switch (method.toString()) {
                    case "insertRow":
                    case "insertCol":
                        //封装运算数据
                        assembleActionRequestMap(params);
                        getClientViewProxy().invokeControlMethod(spreadName, method.toString(), new Object[]{params});
                        break;
                    case "deleteRow":
                    case "deleteCol":
                        //反转index顺序，避免删除出错
                        reverseIndexArr(params);
                        getClientViewProxy().invokeControlMethod(spreadName, method.toString(), new Object[]{params});
                        break;
                    //插入sheet页
                    case "insertSheet":
                        // Builds count new sheets numbered after the given index; with index 2 and
                        // count 2 this gives {3, "Sheet3"} and {4, "Sheet4"}. The index is parsed
                        // from its string form, so a non-numeric value throws
                        // NumberFormatException.
                        int count = SpreadConstants.getDefaultAddSheetCount();
                        List<Map<String, Object>> list = new ArrayList<>(count);
                        for (int i = 1; i <= count; i++) {
                            Map<String, Object> itemMap = new HashMap<>(16);
                            itemMap.put(INDEX, Integer.parseInt(params.get(INDEX).toString()) + i);
                            itemMap.put("name", "Sheet" + itemMap.get(INDEX));
                            list.add(itemMap);
                        }
                        objectMap.put("sheets",list);
                        getClientViewProxy().invokeControlMethod(spreadName, SpreadConstants.getActionMappings().get(method), new Object[]{objectMap});
                        break;
                    //删除sheet页
                    case "deleteSheet":
                        // The single index is wrapped in a one-element list under "index".
                        objectMap = assembleRequestMap(params);
                        getClientViewProxy().invokeControlMethod(spreadName, SpreadConstants.getActionMappings().get(method), new Object[]{objectMap});
                        break;
                    //隐藏sheet页
                    case "hideSheet":
                        objectMap = assembleRequestMap(params);
                        // Hiding reuses the delete request shape with visible set to false.
                        objectMap.put(VISIBLE, false);
                        getClientViewProxy().invokeControlMethod(spreadName, SpreadConstants.getActionMappings().get(method), new Object[]{objectMap});
                        break;
                    // This case deliberately falls through to newTab: it records the sheet name
                    // for the next selection, then also stores the index and forwards the call.
                    case "activeSheetChange":
                        if (params.get(SHEET_NAME) != null) {
                            pageCache.put(CURRENT_SHEET_NAME, params.get(SHEET_NAME).toString());
                        }
                        // 继续执行newTab的逻辑
                    case "newTab":
                        if (pageCache != null) {
                            // A missing index is stored as the string "null".
                            pageCache.put(CURRENT_SHEET_INDEX, String.valueOf(params.get(INDEX)));
                        }
                        getClientViewProxy().invokeControlMethod(spreadName, method.toString(), new Object[]{params});
                        break;
                    // Any other method is forwarded unchanged under its own name.
                    default:
                        getClientViewProxy().invokeControlMethod(spreadName, method.toString(), new Object[]{params});
                        break;
                }
            }
        }
    }


    /**
     * 封装行列加减计算参数
     *
     * @param params
     */
    private void assembleActionRequestMap(Map<String, Object> params) {

        // When "data" is not a Map, params are left as sent. The casts to int require Integer
        // values, and other numeric types throw ClassCastException.
        Object data = params.get("data");

        if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;

            int selectIndex = (int) map.get("selectIndex");

            int count = (int) map.get("count");

            String dir = (String) map.get("dir");

            List<Integer> list = Lists.newArrayListWithExpectedSize(count);
            //初始化
            for (int i = 0; i < count; i++) {
                // Post-increment yields consecutive indexes from selectIndex; for example,
                // selectIndex 3 and count 2 give [3, 4], and count 0 gives an empty list.
                list.add(selectIndex++);
            }
            params.put("data", list);
            // dir is written back only when it is non-empty.
            if (StringUtils.isNotEmpty(dir)) {
                params.put("dir", dir);
            }
        }
    }


    /**
     * Updates the sheet name only when controlstates already holds a non-empty map, creating the
     * "spreadap" entry if needed; saveChanges persists the rewritten JSON.
     */
    private void cacheSheetName(String sheetName) {
        if (pageCache != null) {
            String controlstates = getPageCache().get(CONTROLSTATES);
            if (StringUtils.isNotEmpty(controlstates)) {
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(controlstates, Map.class);
                if (!map.isEmpty()) {
                    Map<String, Object> spreadmap = map.get("spreadap");
                    if (spreadmap == null) {
                        spreadmap = new HashMap<>(10);
                        map.put("spreadap", spreadmap);
                    }
                    spreadmap.put(SHEET_NAME, sheetName);
                    pageCache.put(CONTROLSTATES, SerializationUtils.toJsonString(map));
                    pageCache.saveChanges();
                }
            }
        }
    }

    /**
     * 反转index arr
     *
     * @param params
     * @return
     */
    private Map<String, Object> reverseIndexArr(Map<String, Object> params) {
        // Reverses the list in place, which is why the caller can ignore the returned map.
        if (params.containsKey("data")) {
            List<Integer> indexs = (List<Integer>) params.get("data");
            if (indexs != null) {
                Collections.reverse(indexs);
            }
        }
        return params;
    }


    /**
     * @param params 请求参数
     * @return
     */
    private Map<String, Object> assembleRequestMap(Map<String, Object> params) {
        // The index must already be an Integer here, unlike in insertSheet, which parses it from a
        // string.
        Integer index = (Integer) params.get(INDEX);
        List<Integer> indexList = new ArrayList<>();
        indexList.add(index);
        Map<String, Object> requestMap = new HashMap<>(4);
        requestMap.put("index", indexList);
        return requestMap;
    }

    /**
     * 解析选择的单元格key
     */
    public Map<String, Object> resolveCellKey(SpreadEvent event, String json, Object id) {
        // Uses the page cache of the event's view, not the pageCache field. The first path needs
        // controlstates with a sheet name under "spreadap" and non-empty JSON. The chosen cell's
        // text is stripped of "${" and "}" and of "%" when it ends with one, so "${A01%}" becomes
        // "A01". In this path selectCellName stays null. Otherwise the lookup falls back to
        // handleSelectedkey with no sheet name.
        logger.info("调用SpreadDataModel.resolveCellKey");
        Map<String, Object> paramMap = new HashMap<>(16); //返回参数封装
        SpreadPostDataInfo postDataInfo = event.getPostData();
        Spread spread = (Spread) event.getSource();
        IPageCache pageCache = (IPageCache) spread.getView().getService(IPageCache.class);
        if (null != pageCache) {
            Map<String, String> cacheAll = pageCache.getAll();
            boolean hasFound = false;
            if (!CollectionUtils.isEmpty(cacheAll) && StringUtils.isNotBlank(cacheAll.get(CONTROLSTATES))) {
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cacheAll.get(CONTROLSTATES), Map.class);
                List<Integer> selColsList = postDataInfo.getSelCols();
                List<Integer> selRowsList = postDataInfo.getSelRows();
                if (!map.isEmpty() && StringUtils.isNotEmpty(json)) {
                    Map<String, Object> spreadmap = map.get("spreadap");
                    if (spreadmap != null && !spreadmap.isEmpty() && null != spreadmap.get(SHEET_NAME)) {
                        //获取后台的json
                        String sheetName = spreadmap.get(SHEET_NAME).toString();
                        List<Sheet> sheets = SpreadUtils.getSheets(json, sheetName);
                        List<Cell> columncellList = new ArrayList<>();
                        if (!sheets.isEmpty()) {
                            // Only the first sheet returned for the name is searched.
                            List<List<Cell>> rowList = sheets.get(0).getRowList();
                            for (int i = 0; i < rowList.size(); i++) {
                                // Picks the row at the first selected row index; a row past the
                                // end leaves the list empty, so the key ends up null.
                                if (i == selRowsList.get(0)) {
                                    columncellList = rowList.get(i);
                                    break;
                                }
                            }
                        }
                        String text = null;
                        String textName = null;
                        for (Cell cell : columncellList) {
                            // Only the first selected row and column are matched, so a multi-cell
                            // selection resolves to its first cell.
                            if (selRowsList.get(0).equals(cell.getRow()) && selColsList.get(0).equals(cell.getCol())) {
                                text = cell.getText();
                                if (StringUtils.isNotEmpty(text)) {
                                    if (text.startsWith("${")) {
                                        text = text.replace("${", "").replace("}", "");
                                        if (text.endsWith("%")) {
                                            text = text.replace("%", "");
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // id is null on the SpreadCallBack path.
                        paramMap.put("templateId", id);
                        paramMap.put("selectCellKey", text);
                        paramMap.put("selectCellName", textName);
                        hasFound = true;
                    }
                }
            }
            if (!hasFound) {
                handleSelectedkey(cacheAll, postDataInfo, null, paramMap);
            }
        }
        return paramMap;
    }


    /**
     * 根据缓存中的模板id加载模板，解析选中单元格的key及名称
     */
    private void handleSelectedkey(Map<String, String> cacheAll, SpreadPostDataInfo postDataInfo, String sheetName, Map<String, Object> paramMap) {
        // Takes the template id from MUTEX_OBJ_ID, or from HMUTEX_OBJ_ID when that is empty, and
        // Long.parseLong throws on a non-numeric id. The cell text is stripped as in
        // resolveCellKey, and its name comes from the report items' number-to-name map; for
        // example, "${A01}" with an item numbered A01 named X gives key A01 and name X.
        List<Integer> selColsList = postDataInfo.getSelCols();
        List<Integer> selRowsList = postDataInfo.getSelRows();
        String templateIdStr = StringUtils.isEmpty(cacheAll.get("MUTEX_OBJ_ID")) ? cacheAll.get("HMUTEX_OBJ_ID") : cacheAll.get("MUTEX_OBJ_ID");
        if (!CollectionUtils.isEmpty(cacheAll) && StringUtils.isNotEmpty(templateIdStr)) {
            Long templateId = Long.parseLong(templateIdStr);
            logger.info("调用SpreadDataModel.handleSelectedkey，templateId={}", templateId);
            DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, entityTemplate);
            // A missing record gives an empty collection, so the loop is skipped and paramMap is
            // left untouched below.
            DynamicObjectCollection entryentity = templateObject == null ? new DynamicObjectCollection() : templateObject.getDynamicObjectCollection("entryentity");
            Map<String, String> tempColsMap = new HashMap<>(entryentity.size());
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject cell = (DynamicObject) dynamicObject.get("reportitem");
                if (cell != null) {
                    String name = cell.getString("name");
                    String number = cell.getString("number");
                    tempColsMap.put(number, name);
                }
            }
            if (templateObject != null && StringUtils.isNotEmpty(templateObject.getString("content_tag"))) {
                String jsonString = templateObject.getString("content_tag");
                // resolveCellKey passes a null sheetName here.
                List<Sheet> sheets = SpreadUtils.getSheets(jsonString, sheetName);
                List<Cell> columncellList = new ArrayList<>();
                if (!sheets.isEmpty()) {
                    List<List<Cell>> rowList = sheets.get(0).getRowList();
                    for (int i = 0; i < rowList.size(); i++) {
                        if (i == selRowsList.get(0)) {
                            columncellList = rowList.get(i);
                            break;
                        }
                    }
                }
                String text = null;
                for (Cell cell : columncellList) {
                    if (selRowsList.get(0).equals(cell.getRow()) && selColsList.get(0).equals(cell.getCol())) {
                        text = cell.getText();
                        if (StringUtils.isNotEmpty(text)) {
                            if (text.startsWith("${")) {
                                text = text.replace("${", "").replace("}", "");
                                if (text.endsWith("%")) {
                                    text = text.replace("%", "");
                                }
                            }
                        }
                        break;
                    }
                }
                String textName = tempColsMap.get(text);

                paramMap.put("templateId", templateId);
                paramMap.put("selectCellKey", text);
                paramMap.put("selectCellName", textName);
            }

        }
    }

}
