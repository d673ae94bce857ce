/*
 * Expands a tax template's dynamic rows, whose row count is known only when data arrives, into
 * concrete cells and formulas. Row configurations come from bdtaxr_template_dynrow through
 * getDynRowSetList. Each configuration's row list is then filled by one of three methods:
 * getDynamicRowList (rule service or plugin), getInitedDynData (saved entity rows) or
 * getDynRowListData (flat key-value data). Each fill stores a list of row maps on the
 * DynamicRowModel through setRowList. copyFormula, seqFormula, sumFormula and getDynRowData read
 * those row lists, so they must run after a fill; they turn a key such as "tab#3#amt" into one key
 * per actual row, numbered from the configuration's start row. sumFormula and getCustomFormulas
 * also change the FormulaVo objects they are given, besides returning a map.
 */
package kd.taxc.tpo.business.formula;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 动态行公式及数据处理
 *
 */
public class MultiDynamicRowService {

    private static Log logger = LogFactory.getLog(MultiDynamicRowService.class);

    /**
     * Configuration entity with one record per dynamic row of a template, queried by template_id.
     */
    private static final String DYNROWSET_ENTITY_NAME = "bdtaxr_template_dynrow";
    /**
     * Columns read by getDynRowSetList; it copies only some of them onto DynamicRowModel, and id,
     * enable, creator, modifier, the two times and modeltype are not mapped.
     */
    private static String DYNROWSET_ENTITY_NAME_ALL_FIELDS = "id,dynrow_no,rule_name,start_row,enable,rule_id,modifier,creator,template_id,modifytime,createtime,seq_no,group_no,type,pluginpath,disablefrontop,modeltype";
    private static final String FORMULA_ENTITY_NAME = "bdtaxr_formula_edit";
    private static final String KEY_FORMAT = "%s#%s#%s";
    private static final String START_ROW = "start_row";
    private static final String DYNROW_NO = "dynrow_no";
    private static final String RULE_ID="rule_id";

    /**
     * 处理复制公式
     * @param formulas
     * @param dynList
     * @return
     */
    public static Map<String, FormulaVo> copyFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList) {
        // Results are keyed by the new per-row key; an empty map comes back when formulas is null
        // or there are no dynamic rows.
        Map<String, FormulaVo> result = new HashMap<>();
        if (formulas == null || CollectionUtils.isEmpty(dynList)) {
            return result;
        }
        // Each source formula is expanded only against the configuration that matchDyn picks for
        // its own key. Example: key "tab#10#amt" on a row starting at 10 with three rows yields
        // tab#10#amt, tab#11#amt and tab#12#amt.
        formulas.values().forEach(v -> {
            String formula = v.getFormula();
            String formulaKey = v.getFormulaKey();
            // A key that matches no dynamic row is copied to no row. Keys generated for different
            // source formulas can collide, and putAll then keeps the last one.
            Map<String, FormulaVo> map = copyFormula(matchDyn(dynList, formulaKey), v, dynList);
            logger.info("动态行复制公式，原公式为：" + formula + "，复制后的公式为：" + map.toString());
            result.putAll(map);
        });
        return result;
    }

    /**
     * 动态行公式复制
     *
     * @param rowModel
     * @param dynList
     * @return
     */
    private static Map<String, FormulaVo> copyFormula(DynamicRowModel rowModel, FormulaVo srcFormulaVo, List<DynamicRowModel> dynList) {
        // rowModel is null when matchDyn found nothing, and then only an empty map can come back.
        List<Map<String, String>> rowList = rowModel == null ? null : rowModel.getRowList();
        Map<String, FormulaVo> result = new HashMap<>(CollectionUtils.isEmpty(rowList) ? 0 : rowList.size());
        String formula = srcFormulaVo.getFormula();
        String formulaKey = srcFormulaVo.getFormulaKey();
        // A formula without text or without a key produces no copies, even when the row has data.
        if (StringUtil.isBlank(formula) || StringUtil.isBlank(formulaKey)) {
            return result;
        }
        // 已配置的公式的key，也是复制原模板的key
        if (!CollectionUtils.isEmpty(rowList)) {
            // Row numbers run from startRow upward, one per row map: with startRow 10 and two rows
            // the keys are built with 10 and 11.
            long startRow = rowModel.getStartRow();
            for (int i = 0; i < rowList.size(); i++) {
                String newKey = getNewKey(formulaKey, i + startRow);
                // Each copy is rewritten separately because references inside the formula must
                // point at the same row number as the copy itself.
                String formulaTemp = handleCopyFormula(formula, formulaKey, rowModel, i + startRow, dynList);
                result.put(newKey, buildFormulaVo(newKey, formulaTemp, srcFormulaVo));
            }
        }
        return result;
    }

    /**
     * Rewrites the references in one formula so they point at row rowIndex. Q[...] references that
     * match a dynamic row keep their table and field but take the new row number. P[...]
     * references containing '#' are renamed to the table-prefixed form that getDynRowData builds.
     * ParseUtils supplies the list of references and each reference's type and key.
     */
    private static String handleCopyFormula(String formula, String formulaKey, DynamicRowModel rowModel, long rowIndex, List<DynamicRowModel> dynList) {
        List<String> list = ParseUtils.parseformula(formula);
        String formulaTemp = formula;
        // The prefix is the first '#' segment of the configuration's dynrow_no, and it is
        // prepended as "prefix_" to P references.
        String tableName = rowModel.getDynRowNo().split("#")[0];
        for (String formulaStr : list) {
            Map<String, String> map = ParseUtils.parseFormulaZKH(formulaStr);
            String key = ParseUtils.getValue(map);
            String type = ParseUtils.getType(map);
            // 如果已配置的公式中存在取数取自己复制源自己的key的场景
            if ("Q".equals(type) && matchDyn(dynList, key) != null) {
                // 如果公式中存在自己更改格式
                formulaTemp = formulaTemp.replaceAll("Q\\[" + key + "\\]", "Q\\[" + getNewKey(key, rowIndex) + "\\]");
            }
            // 动态行中自己引用自己，属于敞开行内部公式，存在替换动态行#后面的取数行次的情况
            if ("P".equals(type) && key.contains("#")) {
                // Example: with table prefix "sb" and rowIndex 5, P[col#2#amt] becomes
                // P[sb_col#5#amt], the same key getDynRowData builds for that row's cell.
                String[] ary = key.split("#");
                String newKey = getJoinKey("#", ary[0], rowIndex, ary[ary.length - 1]);
                formulaTemp = formulaTemp.replaceAll("P\\[" + key + "\\]", "P\\[" + tableName + "_" + newKey + "\\]");
            }
        }
        return formulaTemp;
    }

    /**
     * 处理序号公式seq
     *
     * @param formulas
     * @param dynList
     * @return
     */
    public static Map<String, FormulaVo> seqFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList) {
        // Produces one numbering formula per dynamic row; each output is a constant of the form
        // {C[n]}.
        Map<String, FormulaVo> result = new HashMap<>();
        if (formulas == null || CollectionUtils.isEmpty(dynList)) {
            return result;
        }
        // 根据rowIndex生成seq公式
        long seqNo=1L;
        String groupNo = "";
        String seq="";
        // dynList is walked in its given order, which getDynRowSetList sorts by group_no and then
        // seq_no.
        for(DynamicRowModel rowModel : dynList){
            // A configuration is numbered only when some formula key starts with its dynrow_no and
            // that formula's text contains "seq"; the rest are skipped.
            FormulaVo formulaVo = findSeqFormulaVo(rowModel.getDynRowNo(),formulas);
            if(null==formulaVo){
                continue;
            }
            String formula = formulaVo.getFormula();
            String formulaKey = formulaVo.getFormulaKey();
            if (StringUtil.isBlank(groupNo) || !groupNo.equals(rowModel.getGroupNo())) {
                seqNo = 1L;
            }
            groupNo = rowModel.getGroupNo();
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (!CollectionUtils.isEmpty(rowList)) {
                long startRow = rowModel.getStartRow();
                // The argument between "seq(" and ")" picks the numbering style and the first
                // number.
                if(formula.substring(0, 4).equalsIgnoreCase("seq(")
                        && formula.substring(formula.length() - 1).equalsIgnoreCase(")")){
                    seq = formula.replace("seq(","");
                    seq = seq.replace(")","");
                }
                // Numbering starts again from the seq argument for each configuration that has
                // rows.
                seqNo=getDefaultSeqNo(seq);
                for (int i = 0; i < rowList.size(); i++) {
                    String newKey = getNewKey(formulaKey, i + startRow);
                    // Example for "00000001": seqNo 12 gives prefix "000000" and formula
                    // {C[00000012]}, so the number is padded to eight characters while it has at
                    // most eight digits.
                    if(seq.equals("00000001")){
                        String zeroPrefix ="00000000".substring(0,8-String.valueOf(seqNo).length());
                        formula = "{C[" + zeroPrefix + seqNo + "]}";
                    }else{
                        // Examples: argument "3.1" gives {C[3.1]}, {C[3.2]}, ...; argument "5"
                        // gives {C[5]}, {C[6]}, ...
                        formula= "{C[" + (seq.contains(".")?(seq.split("\\.")[0]+"."):"") + seqNo + "]}";
                    }
                    // Uses the type-only builder, so the content and title of the seq formula are
                    // not carried to the copies.
                    result.put(newKey, buildFormulaVo(newKey, formula, formulaVo.getFormulaType()));
                    seqNo++;
                }
            }
        }
        return result;
    }

    /**
     * Reads the first number from the seq argument. For "a.b" it is the part after the last dot,
     * for "00000001" it is 1, and otherwise it is the whole argument. Blank input gives 1, and
     * unparsable input is logged and also gives 1.
     */
    private static long getDefaultSeqNo(String seq){
        long seqNo = 1L;
        if(StringUtil.isBlank(seq)){
            return seqNo;
        }
        if(seq.contains(".")) {
            String[] seqs = seq.split("\\.");
            try{
                // "3.7" returns 7. "3.x" fails here and is logged, then also fails the
                // whole-string parse below, ending at 1.
                return Long.parseLong(seqs[seqs.length-1]);
            }catch (Exception e){
                logger.error("序号公式格式不正确："+e.getMessage());
            }
        }
        if(seq.equals("00000001")){
            return seqNo;
        }
        try{
            return Long.parseLong(seq);
        }catch (Exception e){
            logger.error("序号公式格式不正确："+e.getMessage());
        }
        return seqNo;
    }

    /**
     * Returns the first formula met in the map's iteration order whose key starts with dynRowNo
     * and whose text contains "seq"; null when none does.
     */
    private static FormulaVo findSeqFormulaVo(String dynRowNo, Map<String, FormulaVo> formulas) {
        Iterator<Map.Entry<String, FormulaVo>> it = formulas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FormulaVo> entry = it.next();
            FormulaVo formulaVo = entry.getValue();
            if (formulaVo.getFormulaKey().startsWith(dynRowNo) && formulaVo.getFormula().contains("seq")) {
                return formulaVo;
            }
        }
        return null;
    }

    @Deprecated
    private static FormulaVo buildFormulaVo(String newKey, String formulaTemp, String formulaType) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(newKey);
        formulaVo.setFormulaType(StringUtil.isBlank(formulaType) ? "1" : formulaType);
        formulaVo.setFormula(formulaTemp);
        formulaVo.setFormulaName(formulaTemp);
        return formulaVo;
    }

    /**
     * Same as the type-only builder, but also carries content and title over from the source
     * formula.
     */
    private static FormulaVo buildFormulaVo(String newKey, String formulaTemp, FormulaVo formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(newKey);
        formulaVo.setFormulaType(StringUtil.isBlank(formula.getFormulaType()) ? "1" : formula.getFormulaType());
        formulaVo.setFormula(formulaTemp);
        formulaVo.setFormulaName(formulaTemp);
        formulaVo.setContent(formula.getContent());
        formulaVo.setTitle(formula.getTitle());
        return formulaVo;
    }

    /**
     * 处理sum公式
     *
     * @param formulas
     * @param dynList
     * @return
     */
    public static Map<String, FormulaVo> sumFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList) {
        // Unlike copyFormula, dynList may be null or empty here. In that case getSumFormulaList
        // yields nothing, and each formula comes back with only formatStringNoBlank applied.
        Map<String, FormulaVo> result = new HashMap<>();
        if (formulas == null) {
            return result;
        }
        // Every formula is returned under its own key, and the same FormulaVo object receives the
        // rewritten text.
        formulas.values().forEach(v -> {
            String key = v.getFormulaKey();
            String sumFormula = StringUtil.formatStringNoBlank(v.getFormula());
            List<String> sumFormulas = FormulaUtils.getSumFormula(sumFormula);
            for (String f : sumFormulas) {
                // f is one sum(...) call; dropping its first four characters and its last one
                // leaves the body, which serves as a pattern for each row.
                String formulaBody = f.substring(4,f.length()-1);
                List<String> sumMatchKey = FormulaUtils.getMatchKeyList(f);
                // list holds one array per row position, with one entry per matched key; see
                // getSumFormulaParams.
                List<String[]> list =  getSumFormulaParams(dynList,key,f,sumMatchKey);
                if (!CollectionUtils.isEmpty(list)) {
                    StringBuilder formula = new StringBuilder();
                    for (int i = 0; i < list.size(); i++) {
                        // FormulaUtils builds one item from the body and that row's keys; the
                        // items are joined with ", ".
                        StringBuffer formulaItem = FormulaUtils.getFormulaItem(formulaBody,list.get(i));
                        if (i == list.size() - 1) {
                            formula.append(formulaItem);
                        } else {
                            formula.append(formulaItem).append(", ");
                        }
                    }
                    // With three row positions the original call is replaced by " sum(i1, i2,
                    // i3)", each item built from one row's keys.
                    sumFormula = sumFormula.replace(f, " sum(" + formula + ")");
                }
            }
            v.setFormula(sumFormula);
            // The parsed flag is cleared because the text has changed.
            v.setParsed(false);
            result.put(key, v);
        });
        return result;
    }

    /**
     * Expands each matched key into its per-row keys, then transposes them so that entry i holds
     * the i-th row's key for every matched key. Example: A#1#x (three rows from 10) and B#1#y (two
     * rows from 5) give [A#10#x, B#5#y], [A#11#x, B#6#y], [A#12#x, null].
     */
    private static List<String[]> getSumFormulaParams(List<DynamicRowModel> dynList, String key, String f, List<String> sumMatchKey) {
        List<String> list = null;
        int listSize =0;
        int rowSize =  sumMatchKey.size();
        int colSize = 0;
        List<List<String>> paramList= new ArrayList<>(rowSize);
        for (String matchKey : sumMatchKey) {
            list = getSumFormulaList(dynList, Collections.singletonList(matchKey), key, f);
            paramList.add(list);
            listSize = list.size();
            colSize =  listSize>colSize?listSize:colSize;
        }
        // No keys or no rows gives null, and sumFormula then leaves that call unchanged.
        if(rowSize==0 || colSize==0){
            return null;
        }
        List<String[]> result=new ArrayList<>(colSize);
        for (int i = 0; i < colSize; i++) {
            String[] value = new String[rowSize];
            for (int j = 0; j < rowSize; j++) {
                // A shorter list is padded with null, so a key with fewer rows leaves gaps at the
                // end.
                if(paramList.get(j)!=null && i < paramList.get(j).size()){
                    value[j] = paramList.get(j).get(i);
                }else{
                    value[j]=null;
                }
            }
            result.add(value);
        }
        return result;
    }

    /**
     * 处理自定义公式
     *
     * @param formulas
     * @param dynList
     * @return
     */
    public static Map<String, FormulaVo> getCustomFormulas(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        // The result merges what each custom plugin returns; a later plugin overwrites equal keys.
        Map<String, FormulaVo> result = new HashMap<>();
        if (formulas == null) {
            return result;
        }
        formulas.values().forEach(v -> {
            String formula = v.getFormula();
            // The class name is the formula text with the [DynRowCustomFormula] marker and all
            // braces removed, e.g. {[DynRowCustomFormula]a.b.C} gives a.b.C.
            String pluginName = formula.replace("[DynRowCustomFormula]", "").replace("{", "").replace("}", "");
            logger.info("公式处理后的自定义插件为：{}",pluginName);
            // "0" means no result, "1" means the plugin returned formulas, and "2" means loading
            // or running the plugin threw.
            String resultFlag="0";//公式执行结果(默认为0)
            if (StringUtil.isNotEmpty(pluginName)) {
                try {
                    Class<?> aClass = Class.forName(pluginName);
                    // A class that does not extend AbstractDynamicCustomFormulaPlugin is ignored
                    // and leaves the flag at "0".
                    if (AbstractDynamicCustomFormulaPlugin.class.isAssignableFrom(aClass)) {
                        // A fresh plugin instance is created for each formula.
                        AbstractDynamicCustomFormulaPlugin plugin = (AbstractDynamicCustomFormulaPlugin) aClass.newInstance();
                        logger.info("自定义公式的自定义插件对象为：{}", plugin);
                        Map<String, FormulaVo> value = plugin.queryByDeclareRequestModel(requestModel, dynList);
                        logger.info("自定义公式返回的结果为：{}", value);
                        if (!CollectionUtils.isEmpty(value)) {
                            result.putAll(value);
                            resultFlag="1";//自定义公式返回结果
                        }
                    }
                } catch (Exception e) {
                    logger.error("公式：{}获取动态行自定义公式异常：{}",formula, e);
                    resultFlag="2";//公式异常
                }
            }
            //自定义类型动态行公式，未找到对应的公式，需要将其值更改为算术表达式
            if("2".equals(v.getFormulaType()) && "0".equals(resultFlag)){
                // The change is made on the input FormulaVo, which is not added to the returned
                // map.
                v.setFormula("1");
            }
        });
        return result;
    }

    /**
     * 获取新key
     *
     * @param srcKey
     * @param rowIndex
     * @return
     */
    public static String getNewKey(String srcKey, long rowIndex) {
        // Keeps the first and last '#' segments and puts rowIndex between them. "tab#3#amt" with
        // 12 gives "tab#12#amt", and "tab#amt" gives the same. A key without '#' repeats itself,
        // so "tab" gives "tab#12#tab".
        String[] ary = srcKey.split("#");
        return getJoinKey("#", ary[0], rowIndex, ary[ary.length - 1]);
    }


    /**
     * 拼接key
     *
     * @param joinStr
     * @param split
     * @return
     */
    public static String getJoinKey(String joinStr, Object... split) {
        // Puts joinStr between values only, never after the last: ("#", "a", 5, "b") gives
        // "a#5#b", and no values give "".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                stringBuilder.append(split[i]);
            } else {
                stringBuilder.append(split[i]).append(joinStr);
            }
        }
        return stringBuilder.toString();
    }


    /**
     * 获取动态行数据列表
     *
     * @param list
     * @return
     */
    public static Map<String, Object> getDynRowData(List<DynamicRowModel> list) {
        // Flattens every row's cells into one map keyed by the table-prefixed name and the real
        // row number; P[...] references rewritten by handleCopyFormula point to these keys.
        Map<String, Object> dataMap = new HashMap<>();
        if (CollectionUtils.isEmpty(list)) {
            return dataMap;
        }
        for (DynamicRowModel rowModel : list) {
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (!CollectionUtils.isEmpty(rowList)) {
                long startRow = rowModel.getStartRow();
                String tableName = rowModel.getDynRowNo().split("#")[0];
                for (int i = 0; i < rowList.size(); i++) {
                    Map<String, String> map = rowList.get(i);
                    Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        // Cells whose key has no '#' are dropped.
                        if (key.contains("#")) {
                            String[] ary = key.split("#");
                            // Example: dynrow_no "sb#1", start row 10, second row (i = 1), cell
                            // "col#0#amt" is stored as "sb_col#11#amt".
                            dataMap.put(getJoinKey("#", tableName + "_" + ary[0], i + startRow, ary[ary.length - 1]), entry.getValue());
                        }
                    }
                }
            }
        }
        return dataMap;
    }

    /**
     * 获取sum公式数据列表
     *
     * @param list
     * @return
     */
    public static List<String> getSumFormulaList(List<DynamicRowModel> list, List<String> sumFormulaList, String formulaKey, String formula) {
        // Returns one key per row for each sum key that matches a dynamic row, in order; a key
        // that matches none is logged and adds nothing. Example: "A#1#x" matching a configuration
        // with start 10 and two rows yields "A#10#x" and "A#11#x".
        List<String> dataResult = new ArrayList<>();
        if (CollectionUtils.isEmpty(list)) {
            return dataResult;
        }
        for (String sumFormula : sumFormulaList) {
            DynamicRowModel rowModel = matchDyn(list, sumFormula);
            if (rowModel != null) {
                List<Map<String, String>> rowList = rowModel.getRowList();
                if (!CollectionUtils.isEmpty(rowList)) {
                    String dynRowNo = rowModel.getDynRowNo();
                    String tableName = dynRowNo.split("#")[0];
                    long startRow = rowModel.getStartRow();
                    // Only the last segment of the sum key is kept as the field id; its row part
                    // is replaced by real row numbers.
                    String[] ary = sumFormula.split("#");
                    buildFormulaList(tableName, startRow, rowList, dataResult, ary[ary.length - 1]);
                }
            } else {
                logger.error("动态行sum公式，配置有误:formulaKey=" + formulaKey + ",formula=" + formula);
            }
        }
        return dataResult;
    }

    /**
     * 匹配动态行
     *
     * @param list
     * @param key
     * @return
     */
    public static DynamicRowModel matchDyn(List<DynamicRowModel> list, String key) {
        // Tables are compared by their first '#' segment, and the first eligible configuration
        // wins. A key with fewer than three segments matches the first configuration of its table.
        // Otherwise its middle segment must be a row number at or after that configuration's start
        // row: "tab#12#amt" skips a configuration starting at 15 and matches one starting at 10. A
        // non-numeric row is logged and treated as 0.
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            int startRow = rowModel.getStartRow().intValue();
            String[] keys = key.split("#");
            if (keys[0].equals(dynRowNo.split("#")[0])) {
                if (keys.length < 3) {
                    return rowModel;
                }
                int rowIndex = 0;
                try {
                    rowIndex = Integer.parseInt(keys[1]);
                } catch (NumberFormatException e) {
                    logger.error("key格式不符合要求！");
                }
                if (rowIndex >= startRow) {
                    return rowModel;
                }
            }
        }
        return null;
    }


    /**
     * 匹配动态行的key，行次号没有数据，说明这个key已经删除
     *
     * @param list
     * @param key
     * @return
     */
    public static boolean isDelKey(List<DynamicRowModel> list, String key) {
        // A key counts as deleted when it begins with the dynrow_no of a configuration that
        // currently has no rows; a null list and an empty list both count as no rows.
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (key.startsWith(dynRowNo) && (CollectionUtils.isEmpty(rowList) || rowList.size() == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建保存的key
     *
     * @param tableName
     * @param startRow
     * @param rowList
     * @param list
     * @param fieldId
     * @return
     */
    private static List<String> buildFormulaList(String tableName, long startRow, List<Map<String, String>> rowList, List<String> list, String fieldId) {
        // Appends to list in place and returns that same list; the keys are tableName#row#fieldId
        // for rows startRow, startRow+1, and so on.
        if (!CollectionUtils.isEmpty(rowList)) {
            for (int i = 0; i < rowList.size(); i++) {
                String colKey = getJoinKey("#", tableName, i + startRow, fieldId);
                list.add(colKey);
            }
        }
        return list;
    }

    /**
     * 获取已配置的动态行数据
     * @param templateId
     * @param param
     * @return
     */
    public static List<DynamicRowModel> getDynamicRowList(Long templateId, Map<String, Object> param) {
        // Reads fresh configurations for the template, fills each one's row list, and returns that
        // same list.
        List<DynamicRowModel> dynamicRowModelList = getDynRowSetList(templateId);
        BussinessParamsVo bussinessParamsVo = new BussinessParamsVo();
        if(param != null){
            bussinessParamsVo.setOrgId(String.valueOf(param.get("orgId")));
            // skssqq and skssqz are parsed as yyyy-MM-dd dates for the period start and end; a
            // missing key leaves the date null.
            bussinessParamsVo.setStartDate(param.get("skssqq") == null?null:DateUtils.stringToDate(param.get("skssqq").toString(), "yyyy-MM-dd"));
            bussinessParamsVo.setEndDate(param.get("skssqz") == null?null:DateUtils.stringToDate(param.get("skssqz").toString(), "yyyy-MM-dd"));
            // 组织参数模式
            bussinessParamsVo.setExtendParams(param);
        }
        // Records the paths of global plugins already run, so each one queries once even when
        // several rows name it.
        List<String> pluginList = new ArrayList<>(dynamicRowModelList.size());//存放已执行的全局插件
        for (DynamicRowModel rowModel : dynamicRowModelList) {
            List<Map<String, String>> dataList = new ArrayList<>();
            String type = rowModel.getType();
            List<Map<String, Object>> dynData = null;
            // 如果为来源规则
            if (Objects.equals(type, "rule_fetch")) {
                Long ruleId = rowModel.getRuleId();
                // Rule fetch reads param directly; a null param fetches without an organisation.
                dynData = getRuleDataByTmpId(ruleId,param);
            }else if(Objects.equals(type, "plugin_fetch")){
                String pluginpath = rowModel.getPluginpath();
                Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
                // 添加动态行no 、模板id的参数
                if(extendParams != null) {
                    extendParams.put("dynRowNo", rowModel.getDynRowNo());
                    extendParams.put("templateId", rowModel.getTemplateId());
                }
                logger.info("动态行：{}插件pluginpath：{}", rowModel.getDynRowNo(), pluginpath);
                if(StringUtil.isNotEmpty(pluginpath)){
                    try {
                        Class<?> aClass = Class.forName(pluginpath);
                        if (AbstractDynamicListBasePlugin.class.isAssignableFrom(aClass)) {
                            AbstractDynamicListBasePlugin plugin = (AbstractDynamicListBasePlugin) aClass.newInstance();
                            // A plugin whose check rejects the parameters yields no data, and the
                            // row ends up with an empty list.
                            if(plugin.check(bussinessParamsVo)) {
                                long t1 = System.currentTimeMillis();
                                GlobalDynamicRowPluginFlag pluginFlag = aClass.getAnnotation(GlobalDynamicRowPluginFlag.class);
                                //判断类上是否有GlobalDynamicRowPluginFlag注解
                                if(pluginFlag!=null){
                                    //几个动态行公用一个插件只执行一次查询全部
                                    if (pluginList.contains(pluginpath)) {
                                        continue;
                                    } else {
                                        // The global query is called through reflection on a
                                        // second fresh instance, and it returns rows for many
                                        // configurations at once.
                                        Method queryMethod = aClass.getMethod("globalDynrowQuery", BussinessParamsVo.class);
                                        Object pluginInstance =  aClass.newInstance();
                                        List<DynamicRowModel> queriedRows = (List<DynamicRowModel>) queryMethod.invoke(pluginInstance, bussinessParamsVo);
                                        // Every configuration whose dynrow_no equals a returned
                                        // row's gets that row list, whether it comes earlier or
                                        // later in this loop.
                                        for(DynamicRowModel configuredRow : dynamicRowModelList){
                                            DynamicRowModel dyn = queriedRows.stream().filter(e-> e.getDynRowNo().equals(configuredRow.getDynRowNo())).findFirst().orElse(null);
                                            if(dyn != null){
                                                configuredRow.setRowList(dyn.getRowList());
                                            }
                                        }
                                        pluginList.add(pluginpath);
                                        // continue skips the setRowList below, so rows just filled
                                        // by the global plugin are not reset to an empty list; the
                                        // continue above does the same when the plugin already
                                        // ran.
                                        continue;
                                    }
                                }else {
                                    dynData = plugin.query(bussinessParamsVo);
                                    long t2 = System.currentTimeMillis();
                                    logger.info("插件：{}（{}）执行耗时：{}",new Object[]{pluginpath,bussinessParamsVo.toString(),t2-t1});
                                }
                            }
                        }
                    }catch (Exception e){
                        // Any failure in loading or running the plugin is logged and leaves the
                        // row with an empty list.
                        logger.error("获取动态行数据列表异常：",e);
                    }
                }

            }
            if (dynData != null && !CollectionUtils.isEmpty(dynData)) {
                for (Map<String, Object> map : dynData) {
                    Map<String, String> rowData = new HashMap<>();
                    // Every value is stored as a string, and a null value becomes "".
                    map.entrySet().stream().forEach(v -> rowData.put(v.getKey(), v.getValue() == null ? "" : ObjectUtils.getStringByType(v.getValue())));
                    dataList.add(rowData);
                }
                logger.info("插件或规则：{}，动态行数据：{}",EmptyCheckUtils.isNotEmpty(rowModel.getPluginpath())? rowModel.getPluginpath(): rowModel.getRuleName(),dynData);
            }
            // Rule rows, plain-plugin rows and rows of any other type all get a list here, empty
            // when nothing came back.
            rowModel.setRowList(dataList);
        }
        return dynamicRowModelList;
    }

    /**
     * 取出已默认初始化的数据
     *
     * @param data
     * @param templateId
     * @return
     */
    public static List<DynamicRowModel> getInitedDynData(Map<String, DynamicObjectCollection> data, Long templateId) {
        // 获取动态行no数据集合
        List<DynamicRowModel> dynDoc = getDynRowSetList(templateId);
        // For each configuration, the entity named by the first segment of dynrow_no is looked up
        // in data.
        for (DynamicRowModel dynObj : dynDoc) {
            String dynRowNo = dynObj.getDynRowNo();
            Long startRow =  dynObj.getStartRow();
            String entityKey = dynRowNo.split("#")[0];
            DynamicObjectCollection doc = data.get(entityKey);
            if (doc != null) {
                List<Map<String, String>> list = new ArrayList<>();
                for (DynamicObject row : doc) {
                    String ewblxhStr = row.getString("ewblxh");
                    // Rows whose ewblxh is not numeric, or lies below startRow, are skipped.
                    if(FormulaUtils.isNumeric(ewblxhStr)){
                        int ewblxh = Integer.parseInt(ewblxhStr);
                        if(ewblxh>=startRow){
                            Map<String, String> map = new HashMap<>(16);
                            for (String fieldId : TemplateUtils.getEntityFieldList(entityKey)) {
                                // Example: entity "sb", ewblxh "7", start row 5: each field f of
                                // the entity is stored as "sb#7#f" with that row's value.
                                map.put(getJoinKey("#", entityKey, ewblxh, fieldId), row.getString(fieldId));
                            }
                            list.add(map);
                        }
                    }
                }
                // A configuration whose entity is missing from data keeps the row list it got from
                // getDynRowSetList.
                dynObj.setRowList(list);
            }
        }
        return dynDoc;
    }

    /**
     * 取出已默认初始化的数据
     *
     * @param list
     * @return
     */
    public static Map<String, String> getInitData(List<DynamicRowModel> list) {
        // Later rows overwrite earlier ones on equal keys; configurations with a null list are
        // skipped.
        Map<String, String> data = new HashMap<>();
        for (DynamicRowModel dynObj : list) {
            List<Map<String, String>> rowList = dynObj.getRowList();
            if (rowList != null) {
                for (Map<String, String> map : rowList) {
                    data.putAll(map);
                }
            }
        }
        return data;
    }

    /**
     * 获取动态行配置列表
     *
     * @param templateId    模板id
     * @return 动态行配置数据
     */
    public static List<DynamicRowModel> getDynRowSetList(Long templateId) {
        // An empty list comes back when the query returns null. Otherwise records are ordered by
        // group_no and then seq_no, and the loops in seqFormula and getDynamicRowList follow that
        // order.
        List<DynamicRowModel> result = new ArrayList<>();
        QFilter qFilter = new QFilter("template_id", "=", templateId);
        DynamicObjectCollection doc = QueryServiceHelper.query(DYNROWSET_ENTITY_NAME,DYNROWSET_ENTITY_NAME_ALL_FIELDS, new QFilter[]{qFilter}, "group_no,seq_no");
        if(null==doc){
            return result;
        }
        for (DynamicObject dynamicObject : doc) {
            DynamicRowModel dynamicRowModel = new DynamicRowModel();
            dynamicRowModel.setTemplateId(dynamicObject.getLong("template_id"));
            dynamicRowModel.setDynRowNo(dynamicObject.getString(DYNROW_NO));
            dynamicRowModel.setStartRow(dynamicObject.getLong(START_ROW));
            dynamicRowModel.setRuleId(dynamicObject.getLong(RULE_ID));
            dynamicRowModel.setRuleName(dynamicObject.getString("rule_name"));
            dynamicRowModel.setSeqNo(dynamicObject.getLong("seq_no"));
            dynamicRowModel.setGroupNo(dynamicObject.getString("group_no"));
            String type = dynamicObject.getString("type");
            dynamicRowModel.setType(type);
            String pluginPath = dynamicObject.getString("pluginpath");
            dynamicRowModel.setPluginpath(pluginPath);
            dynamicRowModel.setDisablefrontop(dynamicObject.getBoolean("disablefrontop"));
            result.add(dynamicRowModel);
        }
        return result;
    }

    /**
     * 获取动态行no列表
     * @param templateId
     * @return
     */
    public static List<String> getDynRowNoList(Long templateId){
        List<DynamicRowModel> dynRows = getDynRowSetList(templateId);
        List<String> list = new ArrayList<>(dynRows.size());
        for (int i = 0; i < dynRows.size(); i++) {
            DynamicRowModel dynObj = dynRows.get(i);
            String dynRowNo = dynObj.getDynRowNo();
            list.add(dynRowNo);
        }
        return list;
    }

    /**
     * 根据规则id获取规则计算的动态行数据
     * @param ruleId
     * @return
     */
    private static List<Map<String, Object>> getRuleDataByTmpId(Long ruleId,Map<String,Object> param){
        List<Map<String, Object>> rowList=new ArrayList<>();
        BussinessParamsVo bussinessParamsVo = new BussinessParamsVo();
        // A null param gives a null org id and no extended parameters.
        bussinessParamsVo.setOrgId(param == null ? null : String.valueOf(param.get("orgId")));// 组织id参数
        bussinessParamsVo.setExtendParams(param); // 参数条件模式
        logger.info("开始calculateService.batchRuleCalService，bussinessParamsVo={}，ruleId={}", JsonUtil.toJson(bussinessParamsVo),ruleId);
        // Calls batchRuleCalService of RuleCalculateService through DispatchServiceHelper, passing
        // the parameters as JSON plus the rule id; the result is taken as a list of row maps.
        rowList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr","RuleCalculateService", "batchRuleCalService",new Object[]{JsonUtil.toJson(bussinessParamsVo),ruleId});
        logger.info("结束calculateService.batchRuleCalService,result={}", JsonUtil.toJson(rowList));
        return rowList;
    }

    /**
     * 获取动态行公式key的映射
     * @param templateId
     * @param dynRowNo
     * @param isSrc
     * @return
     */
    private static Map<String,String> getDynRowKeyMapping(Long templateId, String dynRowNo, boolean isSrc){
        Map<String,String> resultMap = new HashMap<>();
        if(StringUtil.isBlank(dynRowNo) || templateId==null){
            return resultMap;
        }
        DynamicObject[] dynamicObjects = QueryFormulaService.getFormulaList(templateId);
        for(DynamicObject dynObj : dynamicObjects){
            String key = dynObj.getString("formulakey");
            String formula = dynObj.getString("formula");
            if(key.startsWith(dynRowNo)){
                String value = "";
                if(isSrc){
                    value = key.substring(key.lastIndexOf('#')+1);
                }else{
                    if(formula.contains("{P[")){
                        String matchKey = FormulaUtils.getMatchKey(formula);
                        if(matchKey.contains("#")){
                            String[] ary = matchKey.split("#");
                            value = ary[0] + '#' + ary[ary.length - 1];
                        }else{
                            value = matchKey;
                        }
                    }
                }
                resultMap.put(key,value);
            }
        }
        return resultMap;
    }

    /**
     * 校验动态行是否重复
     * @param templateId
     * @return
     */
    public static Optional<String> checkDynRowDuplicate(Long templateId){
        QFilter qFilter = new QFilter("template_id", "=", templateId);
        // Only configurations of model type '3' are checked.
        qFilter.and("modeltype", "=", Character.valueOf('3'));
        DynamicObjectCollection coll = QueryServiceHelper.query(DYNROWSET_ENTITY_NAME, DYNROW_NO, new QFilter[]{qFilter});
        Map<String, List<DynamicObject>> uniqueMap = new HashMap<>(10);
        if (coll != null && coll.size() > 0) {
            // Groups the configurations by dynrow_no; any number held by more than one
            // configuration is reported.
            uniqueMap = coll.stream().collect(Collectors.groupingBy(k -> k.getString(DYNROW_NO)));
        }
        List<String> duplicateList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : uniqueMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                duplicateList.add(entry.getKey());
            }
        }
        if(duplicateList.size() > 0){
            // Duplicate numbers are joined with "、" into a localized message, in the grouping
            // map's iteration order; an empty Optional means no duplicates.
            String msg = String.format(ResManager.loadKDString("模板中动态行：%s 存在重复，请检查。", "MultiDynamicRowService_0", "taxc-tpo", new Object[0]), duplicateList.stream().collect(Collectors.joining("、")));
            return Optional.of(msg);
        }
        return Optional.empty();
    }


    /**
     * 执行期根据模板与数据获取动态行数据
     * @param templateId
     * @param data
     * @return
     */
    public static List<DynamicRowModel> getDynRowListData(Long templateId, Map<String, String> data) {
        // Reads the configurations and fills their row lists from flat data; see setDynRowList.
        List<DynamicRowModel> dynRowList = MultiDynamicRowService.getDynRowSetList(templateId);
        setDynRowList(dynRowList, data);
        return dynRowList;
    }

    /**
     * 获取动态行数据到集合中
     *
     * @param dynRowList
     * @param data
     */
    private static void setDynRowList(List<DynamicRowModel> dynRowList, Map<String, String> data) {
        // Returns at once when EmptyCheckUtils reports the configuration list as empty.
        if (!EmptyCheckUtils.isNotEmpty(dynRowList)) {
            return;
        }
        /*
          key: 动态行表单标识
          rowsList: 动态行中行数据列表
          rowDataMap: 指定动态行表单标签的行数据缓存集合 (token 实体标识+行号)
         */
        // 动态行表
        Map<String, DynamicRowModel> dynRowMap = dynRowList.stream().collect(Collectors.toMap(d -> d.getDynRowNo().split("#")[0], r -> r));
        Map<String, List<Map<String, String>>> dynRowListEntityMap = new HashMap<>();
        Map<String, Map<String, String>> rowDataMap = new HashMap<>();

        // Each data key must have at least two '#' segments, entity and row number; cells with the
        // same entity and row number are gathered into one row map.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String[] split = entry.getKey().split("#");
            String entity = split[0];
            String ewblxh = split[1];
            // 获取该动态表的行数据列表
            List<Map<String, String>> mapList = dynRowListEntityMap.computeIfAbsent(entity, t -> new ArrayList<>());
            // 创建一个map 用作存储为一条数据
            Map<String, String> rowMap = rowDataMap.computeIfAbsent(entity + "#" + ewblxh, t -> {
                DynamicRowModel entityModel = dynRowMap.get(entity);
                // An entity with no configuration accepts every row number.
                if (entityModel == null) {
                    Map<String, String> newRow = new HashMap<>();
                    mapList.add(newRow);
                    return newRow;
                }
                try {
                    Long ewblxhNum = Long.parseLong(ewblxh);
                    // Rows below the start row, or with a non-numeric row number, are left out.
                    // Example: start 5 with keys "t#3#a", "t#6#a" and "t#6#b" gives one row
                    // {t#6#a, t#6#b}.
                    if (ewblxhNum < entityModel.getStartRow()) {
                        return null;
                    } else {
                        Map<String, String> newRow = new HashMap<>();
                        mapList.add(newRow);
                        return newRow;
                    }
                } catch (Exception e) {
                    return null;
                }
            });
            if (rowMap != null) {
                rowMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Rows keep the order in which they first appear in data. A configuration whose entity
        // never appears in data gets null; one whose entity appears but has only rejected rows
        // gets an empty list.
        for (DynamicRowModel dynamicRowModel : dynRowList) {
            String dynRowNo = dynamicRowModel.getDynRowNo();
            dynamicRowModel.setRowList(dynRowListEntityMap.get(dynRowNo.split("#")[0]));
        }
    }
}
