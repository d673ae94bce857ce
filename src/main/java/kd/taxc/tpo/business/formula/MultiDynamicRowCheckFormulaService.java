/*
 * Expands the check formulas set on template cells into concrete per-row formulas for dynamic
 * rows, with the row count taken from each DynamicRowModel's row list. generateDynCheckFormula
 * drives the process. parseCheckFormula drops formulas for dynamic rows that have no data and
 * sorts the rest into sum, seq, custom-plugin and copy buckets. sumFormula, seqFormula,
 * copyFormula and getCustomFormulas each turn one bucket into key-to-formula maps, which are
 * merged back into the caller's map. Keys are '#'-joined segments whose first part is a table and
 * last part a field; getNewKey puts a row index between them, and matchDyn ties a key to its row
 * model by table and row index.
 */
package kd.taxc.tpo.business.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Holds no state besides the shared logger, and every helper except parseCheckFormula is static.
 */
public class MultiDynamicRowCheckFormulaService {

    private static Log logger = LogFactory.getLog(MultiDynamicRowCheckFormulaService.class);

    /**
     * Changes the given map in place. formulas must be non-null when dynList is non-empty, because
     * parseCheckFormula iterates it. Returns a new map when formulas is still non-empty at the
     * end; otherwise it returns the given formulas unchanged, possibly null or empty. Timing is
     * logged only on the first path.
     */
    public Map<String, List<FormulaVo>> generateDynCheckFormula(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynList ){
        long time = System.currentTimeMillis();
        if(dynList != null && dynList.size() > 0){
            Map<String, Map<String, List<FormulaVo>>> formulaMap = parseCheckFormula( formulas,  dynList);
            //根据解析出来的sum公式，根据单据中动态行的配置，生成具体每一行的校验公式
            Map<String, List<FormulaVo>> sum = sumFormula(formulaMap.get("sum"), dynList);
            // Sum results are keyed by each VO's formulaKey, so they replace the original entries
            // only where that key equals the map key.
            formulas.putAll(sum);
            Map<String, List<FormulaVo>> customFormula = formulaMap.get("dynRowCustomFormula");
            //获取动态行的自定义公式，由自定义插件生成各行的公式
            Map<String, List<FormulaVo>> dynRowCustomFormulas = getCustomFormulas(customFormula, null, dynList);
            // Original custom entries are removed before plugin output is merged, so a template
            // key keeps a formula only if a plugin returns one for it.
            if (formulas != null && customFormula != null) {
                for (String key : customFormula.keySet()) {
                    formulas.remove(key);
                }
            }
            formulas.putAll(dynRowCustomFormulas);
            // Seq and copy originals stay in formulas; the generated row keys are added beside
            // them and overwrite any entry with the same key.
            Map<String, List<FormulaVo>> seqMap = seqFormula(formulaMap.get("seq"), dynList);
            formulas.putAll(seqMap);
            Map<String, List<FormulaVo>> copyMap = copyFormula(formulaMap.get("copy"), dynList);
            formulas.putAll(copyMap);
        }
        /* 处理明细表为空的情况：剔除明细表为空的动态行对应的公式 */
        if(dynList != null && formulas != null){
            //获取明细表存在为空的动态行数据
            Map<String, List<DynamicRowModel>> emptyDynRowMap = dynList.stream().filter(a -> EmptyCheckUtils.isEmpty(a.getRowList())).collect(Collectors.groupingBy(a -> a.getDynRowNo()));
            // The part before the last '#' is compared with the empty row models' dynRowNo: if
            // "A#2" has no rows, key "A#2#B" is removed, while key "A#2" has prefix "A" and stays.
            List<String> list = formulas.keySet().stream().filter(a -> a.contains("#") && emptyDynRowMap.containsKey(a.substring(0,a.lastIndexOf("#")))).collect(Collectors.toList());
            //剔除
            list.forEach(a ->{formulas.remove(a);});
        }

        if(formulas != null && !formulas.isEmpty()) {
            Map<String, List<FormulaVo>> normalFormulas = new HashMap<>(formulas.size());
            Map<String, List<FormulaVo>> customFormulas = new HashMap<>(16);
            for (Map.Entry<String, List<FormulaVo>> entry : formulas.entrySet()) {
                String key = entry.getKey();
                List<FormulaVo> formulaVos = entry.getValue();
                for (FormulaVo formulaVo : formulaVos) {
                    // A VO counts as normal when its formula is null, or when its key is non-blank
                    // and its formula lacks the custom marker; a non-null formula under a blank
                    // key is routed to the plugins. Custom formulas still reach this point when
                    // dynList is empty, because the first pass never runs.
                    if (formulaVo.getFormula() == null || (StringUtil.isNotBlank(key)
                            && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]"))) {
                        normalFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                    } else {
                        customFormulas.computeIfAbsent(key, k -> new ArrayList<>(1)).add(formulaVo);
                    }
                }
            }
            if (!customFormulas.isEmpty()) {
                // Plugin output is merged last, so a plugin key overrides a normal formula with
                // the same key.
                Map<String, List<FormulaVo>> dynRowCustomFormulas = getCustomFormulas(customFormulas, null, dynList);
                normalFormulas.putAll(dynRowCustomFormulas);
            }
            logger.info("动态生成公式时间:" + (System.currentTimeMillis() - time));
            return normalFormulas;

        }
        return formulas;
    }


    /**
     * Runs two passes. The first collects keys whose non-custom formula belongs to a dynamic row
     * without data, and removes them only after the iteration has ended, so the map is not changed
     * while it is being iterated. The second pass sorts what remains.
     */
    private  Map<String, Map<String, List<FormulaVo>>>  parseCheckFormula(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynList) {

        Map<String, Map<String, List<FormulaVo>>> result = new HashMap<>();
        Map<String, List<FormulaVo>> sumFormulas= new HashMap<>();
        Map<String, List<FormulaVo>> seqFormulas= new HashMap<>();
        Map<String, List<FormulaVo>> copyFormulas= new HashMap<>();
        Map<String, List<FormulaVo>> dynRowCustomFormulas= new HashMap<>();

        Iterator entries = formulas.entrySet().iterator();
        List<String> formulaList = new ArrayList<>();
        while (entries.hasNext()) {
            Map.Entry<String, List<FormulaVo>> entry = (Map.Entry) entries.next();
            String key = entry.getKey();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                try{
                    if(StringUtil.isNotBlank(key)
                            && formulaVo.getFormula()!= null
                            && !formulaVo.getFormula().trim().startsWith("{[DynRowCustomFormula]") && isDelKey(dynList,key)){
                        // A key is added once per matching VO, and removing it again has no
                        // effect.
                        formulaList.add(key);
                    }
                }catch (Exception e){
                    // A failing element, such as a null VO, is logged and the exception is
                    // rethrown, which stops the whole generation.
                    logger.error("公式存在异常数据{}",formulaVo == null ? null : formulaVo.toString());
                    throw e;
                }
            }
        }

        for (String key :formulaList){
            formulas.remove(key);
        }

        Iterator it = formulas.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, List<FormulaVo>> entry = (Map.Entry)it.next();
            String key = entry.getKey();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                String formula = formulaVo.getFormula();
                if(StringUtil.isNotBlank(key) && formula!= null){
                    // Order matters: the sum test runs first on the whitespace-free text, so a sum
                    // formula is never treated as seq. Blank keys and null formulas are skipped,
                    // and a formula that fits no bucket and whose key matches no dynamic table
                    // stays in formulas untouched.
                    if(FormulaUtils.isSumFormula(StringUtil.formatStringNoBlank(formula))){
                        sumFormulas.computeIfAbsent(key,k -> new ArrayList<>(1)).add(formulaVo);
                    }else if (formula.trim().startsWith("seq")) {
                        seqFormulas.computeIfAbsent(key,k -> new ArrayList<>(1)).add(formulaVo);
                    }else if(formula.trim().startsWith("{[DynRowCustomFormula]")){
                        dynRowCustomFormulas.computeIfAbsent(key,k -> new ArrayList<>(1)).add(formulaVo);
                    }else{
                        if (!(matchDyn(dynList,key) == null)) {
                            copyFormulas.computeIfAbsent(key,k -> new ArrayList<>(1)).add(formulaVo);
                        }
                    }
                }
            }
        }
        // These four keys are what generateDynCheckFormula reads; each map is present even when
        // empty.
        result.put("sum",sumFormulas);
        result.put("seq",seqFormulas);
        result.put("copy",copyFormulas);
        result.put("dynRowCustomFormula",dynRowCustomFormulas);

        return result;
    }


    /**
     * Each VO is matched by its own formulaKey rather than the map key, and each generated row key
     * collects the copies made for it. Returns an empty map when formulas is null or dynList is
     * empty.
     */
    public static Map<String, List<FormulaVo>> copyFormula(Map<String, List<FormulaVo>>  formulas, List<DynamicRowModel> dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if(formulas == null || CollectionUtils.isEmpty(dynList)){
            return result;
        }
        formulas.values().stream().flatMap(r->r.stream()).forEach(v->{
            String formula = v.getFormula();
            String formulaKey = v.getFormulaKey();
            // When formulaKey matches no table, matchDyn returns null and the overload below
            // yields an empty map.
            Map<String, FormulaVo> map = copyFormula(matchDyn(dynList, formulaKey), v,dynList);
            logger.info("动态行复制公式，原公式为："+formula+"，复制后的公式为："+map.toString());
            for (Map.Entry<String, FormulaVo> entry : map.entrySet()) {
                List<FormulaVo> formulaVos = result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(1));
                formulaVos.add(entry.getValue());
            }
        });
        return result;
    }

    /**根据动态行复制数据
     @param rowModel 复制规则
     @param srcFormulaVo 原生公式*/
    private static Map<String, FormulaVo> copyFormula(DynamicRowModel rowModel, FormulaVo srcFormulaVo, List<DynamicRowModel> dynList) {
        // Example: formulaKey "T1#5#F3", startRow 5 and three rows give keys "T1#5#F3", "T1#6#F3"
        // and "T1#7#F3". Each key gets its own rewritten formula, and content and title are copied
        // from the source VO.
        List<Map<String, String>> rowList = rowModel == null ? null : rowModel.getRowList();
        Map<String, FormulaVo> result = new HashMap<>(CollectionUtils.isEmpty(rowList) ? 0 : rowList.size());
        String formula = srcFormulaVo.getFormula();
        String formulaKey = srcFormulaVo.getFormulaKey();
        if(StringUtil.isBlank(formula) || StringUtil.isBlank(formulaKey)){
            return result;
        }
        if (!CollectionUtils.isEmpty(rowList)) {
            long startRow = rowModel.getStartRow();
            for (int i = 0; i < rowList.size(); i++) {
                String newKey = getNewKey(formulaKey, i + startRow);
                String formulaTemp = handleCopyFormula(formula, formulaKey, rowModel, i + startRow,dynList);
                result.put(newKey, buildFormulaVo(newKey, formulaTemp, srcFormulaVo));
            }
        }
        return result;
    }


    /**处理复制动态行的公式,目前只替换Q和P符的ZKH*/
    private static String handleCopyFormula(String formula, String formulaKey, DynamicRowModel rowModel, long rowIndex, List<DynamicRowModel> dynList) {
        // Each token is parsed into a type and a referenced key. A Q reference whose key matches
        // any dynamic table in dynList gets the current row index. A P reference containing '#'
        // gets the row index and this row model's table name as a prefix. Example: rowIndex 7 and
        // table T1 turn "P[A#1#B]" into "P[T1_A#7#B]" and "Q[T1#5#F2]" into "Q[T1#7#F2]". Every
        // occurrence in the text is replaced.
        List<String> list = ParseUtils.parseformula(formula);
        String formulaTemp = formula;
        // The table name is the part of dynRowNo before the first '#'.
        String tableName = rowModel.getDynRowNo().split("#")[0];
        for (String formulaStr : list) {
            Map<String, String> map = ParseUtils.parseFormulaZKH(formulaStr);
            String key = ParseUtils.getValue(map);
            String type = ParseUtils.getType(map);
            if ("Q".equals(type) && !(matchDyn(dynList, key) == null)) {
                formulaTemp = formulaTemp.replaceAll("Q\\["+key+"\\]", "Q\\[" + getNewKey(key, rowIndex) + "\\]");
            }
            if ("P".equals(type) && key.contains("#")) {
                String[] ary = key.split("#");
                String newKey = getJoinKey("#" , ary[0], rowIndex , ary[ary.length - 1]);
                formulaTemp = formulaTemp.replaceAll("P\\[" + key + "\\]", "P\\[" + tableName + "_" + newKey + "\\]");
            }
        }
        return formulaTemp;
    }

    /**处理序号,包括带前缀的*/
    public static Map<String, List<FormulaVo>> seqFormula(Map<String, List<FormulaVo>>  formulas, List<DynamicRowModel> dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if(formulas == null || CollectionUtils.isEmpty(dynList)){
            return result;
        }
        long seqNo = 1;
        String groupNo = "";
        // seq keeps its value across iterations, so a formula that is not in "seq(...)" form
        // reuses the previous start value.
        String seq = "";
        /*一个明细表内有多行明细数据时要按从上到下的顺序给序号赋值*/
        for (DynamicRowModel rowModel : dynList) {
            List<FormulaVo> formulaList = findSeqFormulaVo(rowModel.getDynRowNo(),formulas);
            if(null == formulaList || formulaList.size() == 0){
                continue;
            }
            for (FormulaVo formulaVo : formulaList) {
                String formula = formulaVo.getFormula();
                String formulaKey = formulaVo.getFormulaKey();
                if(StringUtil.isBlank(groupNo) || !groupNo.equals(rowModel.getGroupNo())){
                    seqNo = 1L;
                }
                groupNo = rowModel.getGroupNo();
                List<Map<String, String>> rowList = rowModel.getRowList();
                if(!CollectionUtils.isEmpty(rowList)){
                    long startRow = rowModel.getStartRow();
                    // 从seq公式中获取序号值
                    if(formula.substring(0, 4).equalsIgnoreCase("seq(") && formula.substring(formula.length() - 1).equalsIgnoreCase(")")){
                        // 去掉seq(和)
                        seq = formula.replace("seq(", "");
                        seq = seq.replace(")","");
                    }
                    // The start number is read again from seq for every formula, so each row model
                    // starts counting at that value.
                    seqNo = getDefaultSeqNo(seq);
                    for (int i = 0; i < rowList.size(); i++) {
                        String newKey = getNewKey(formulaKey, i + startRow);
                        // 序号为"00000001"时，序号左侧补零至8位；否则保留"."前的前缀
                        if(seq.equals("00000001")){
                            // Example for "seq(00000001)": seqNo 1 gives "{C[00000001]}" and 12
                            // gives "{C[00000012]}".
                            String zeroPrefix = "00000000".substring(0,8-String.valueOf(seqNo).length());
                            formula = "{C[" + zeroPrefix + seqNo + "]}";
                        }else {
                            // Example for "seq(0001.0003)": the rows give "{C[0001.3]}" and then
                            // "{C[0001.4]}". Only the first dot segment is kept as the prefix, and
                            // the number is not padded.
                            formula = "{C[" + (seq.contains(".") ? seq.split("\\.")[0]+ "." : "") + seqNo + "]}";
                        }
                        // This overload carries only the formula type, not content or title.
                        result.computeIfAbsent(newKey, k -> new ArrayList<>(1)).add(buildFormulaVo(newKey, formula, formulaVo.getFormulaType()));
                        seqNo++;
                    }
                }
            }
        }
        return result;
    }

    /*
    * 序号可能包含前缀(例如：seq(0001.0003))，从seq公式中获取起始序号
    * */
    private static long getDefaultSeqNo(String seq) {
        long seqNo = 1;

        if(StringUtil.isBlank(seq)){
            return  seqNo;
        }

        // 带前缀的序号，例如：0001.0003，最后一段0003才是序号
        if(seq.contains(".")){
            String[] seqs = seq.split("\\.");
            try {
                return Long.parseLong(seqs[seqs.length -1]);
            }catch (Exception e){
                logger.error("序号公式格式不正确："+e.getMessage());
            }

        }
        // 序号为00000001时，实际序号从1开始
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
     * Scans every entry, not only the one under dynRowNo. It matches formulaKey by prefix and
     * accepts "seq" anywhere in the formula.
     */
    private static List<FormulaVo> findSeqFormulaVo(String dynRowNo, Map<String, List<FormulaVo>> formulas) {
        List<FormulaVo> formulaList = new ArrayList<>(1);
        Iterator it = formulas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<FormulaVo>> entry = (Map.Entry)it.next();
            List<FormulaVo> formulaVos = entry.getValue();
            for (FormulaVo formulaVo : formulaVos) {
                if(formulaVo.getFormulaKey().startsWith(dynRowNo)){
                    if(formulaVo.getFormula().contains("seq")){
                        formulaList.add(formulaVo);
                    }
                }
            }
        }
        return formulaList;

    }


    /**
     * Uses the formula text as the name and defaults a blank type to "1".
     */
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
     * Applies the same defaults as the other overload and also carries content and title over from
     * the source VO.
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
     * For each sum sub-expression in a VO, the referenced keys are expanded into one Q reference
     * per data row, and the sub-expression is replaced by " sum(...)". Example: a reference to
     * "T1#5#F3" with table T1 starting at row 5 with two rows gives " sum({Q[T1#5#F3]},
     * {Q[T1#6#F3]})". A sub-expression that expands to nothing is left as it is.
     */
    public static Map<String, List<FormulaVo>> sumFormula(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if(formulas == null){
            return result;
        }
        formulas.values().stream().flatMap(r->r.stream()).forEach(v->{
            String key = v.getFormulaKey();
            //将sum公式中的所有空格去除
            String sumFormula = StringUtil.formatStringNoBlank(v.getFormula());
            List<String> sumFormulas = FormulaUtils.getSumFormula(sumFormula);
            for(String f : sumFormulas){
                List<String> sumMatchKey = FormulaUtils.getMatchKeyList(f);
                List<String> list = getSumFormulaList(dynList, sumMatchKey,key,f);
                if(!CollectionUtils.isEmpty(list)){
                    StringBuilder formula = new StringBuilder();
                    for (int i = 0; i < list.size(); i++) {
                        if (i == list.size() - 1) {
                            formula.append("{Q[").append(list.get(i)).append("]}");
                        } else {
                            formula.append("{Q[").append(list.get(i)).append("]}, ");
                        }
                    }
                    sumFormula = sumFormula.replace(f," sum("+formula+")");
                }
            }
            // The VO is changed in place, so even unexpanded formulas end up in whitespace-free
            // form. It is marked unparsed so it will be parsed again.
            v.setFormula(sumFormula);
            v.setParsed(false);
            result.computeIfAbsent(key, k -> new ArrayList<>(1)).add(v);
        });
        return result;
    }


    /**
     * The formula text, with the marker and braces removed, is used as a class name:
     * "{[DynRowCustomFormula]a.b.Plugin}" becomes "a.b.Plugin". The class must extend
     * AbstractDynamicCustomFormulaPlugin, and its key-to-VO map is merged into the result.
     * resultFlag is "0" when nothing was returned or the class is not a plugin, "1" when formulas
     * came back, and "2" when an exception was caught and logged; other plugins still run after a
     * failure.
     */
    public static  Map<String, List<FormulaVo>> getCustomFormulas(Map<String, List<FormulaVo>> formulas, DeclareRequestModel requestModel, List<DynamicRowModel>dynList) {
        Map<String, List<FormulaVo>> result = new HashMap<>();
        if(formulas == null){
            return result;
        }
        formulas.values().stream().flatMap(r->r.stream()).forEach(v->{

            String formula = v.getFormula();
            String pluginName = formula.replace("[DynRowCustomFormula]","").replace("{", "").replace("}", "");
            logger.info("公式处理后的自定义插件为：{}",pluginName);
            String resultFlag = "0";
            if(StringUtil.isNotEmpty(pluginName)){
                try{
                    Class<?> aClass = Class.forName(pluginName);
                    if(AbstractDynamicCustomFormulaPlugin.class.isAssignableFrom(aClass)){
                        AbstractDynamicCustomFormulaPlugin plugin = (AbstractDynamicCustomFormulaPlugin)aClass.newInstance();
                        logger.info("自定义公式的自定义插件对象为：{}",plugin);
                        Map<String, FormulaVo> value = plugin.queryByDeclareRequestModel(requestModel,dynList);
                        logger.info("自定义公式返回的结果为：{}",value);
                        if(!CollectionUtils.isEmpty(value)){
                            for (Map.Entry<String, FormulaVo> entry : value.entrySet()) {
                                result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(1)).add(entry.getValue());
                            }
                            resultFlag = "1";
                        }
                    }
                }catch (Exception e){
                    logger.error("公式：{}获取动态行自定义公式异常：{}",formula,e);
                    resultFlag = "2";
                }
            }
            //公式类型为2且插件未返回公式时，公式置为"1"
            if("2".equals(v.getFormulaType())){
                if("0".equals(resultFlag)){
                    v.setFormula("1");
                }
            }
        });
        return result;
    }

    /**
     * Keeps only the first and last '#' segments and puts rowIndex between them. Examples with 8:
     * "T1#5#F3" and "T1#F3" both give "T1#8#F3", and "X" gives "X#8#X".
     */
    public static String getNewKey(String srcKey,long rowIndex) {
        String[] ary = srcKey.split("#");
        return getJoinKey("#" , ary[0], rowIndex , ary[ary.length - 1]);
    }

    /**
     * Places joinStr between the values, with none after the last; no values give an empty string.
     */
    public static String getJoinKey(String joinStr, Object... split) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                stringBuilder.append(split[i]);
            } else {
                stringBuilder.append(split[i]);
                stringBuilder.append(joinStr);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * For each referenced key, the matching table's rows yield "table#row#field" keys, where field
     * is the last segment of the reference. The keys from all references are concatenated in
     * order. Unmatched references are logged and skipped, and an empty row list adds nothing.
     */
    public static List<String> getSumFormulaList(List<DynamicRowModel> list, List<String> sumFormulaList,String formulaKey,String formula) {
        List<String> dataResult = new ArrayList<>();
        if(CollectionUtils.isEmpty(list)){
            return dataResult;
        }
        for (String sumFormula : sumFormulaList) {
            DynamicRowModel rowModel = matchDyn(list, sumFormula);
            if(rowModel != null){
                List<Map<String, String>> rowList = rowModel.getRowList();
                if (!CollectionUtils.isEmpty(rowList)) {
                    String dynRowNo = rowModel.getDynRowNo();
                    String tableName = dynRowNo.split("#")[0];
                    long startRow = rowModel.getStartRow();
                    String[] ary = sumFormula.split("#");
                    buildFormulaList(tableName , startRow, rowList, dataResult, ary[ary.length - 1]);
                }
            }else{
                logger.error("动态行sum公式，配置有误:formulaKey="+formulaKey+",formula="+formula);
            }
        }

        return dataResult;
    }

        /**
         * Returns the first row model whose table (the first segment) matches the key's, or null
         * if none does. A key with fewer than three segments matches on table alone. Otherwise the
         * second segment is the row index and must be at least startRow: with startRow 5,
         * "T1#8#F3" matches and "T1#3#F3" does not. A non-numeric row segment is logged and
         * treated as 0.
         */
        public static DynamicRowModel matchDyn(List<DynamicRowModel> list, String key) {
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            int startRow = rowModel.getStartRow().intValue();
            String[] keys = key.split("#");
            //key的表名与动态行的表名一致
            if (keys[0].equals(dynRowNo.split("#")[0]) ) {
                //key不带行号时直接匹配
                if(keys.length < 3){
                    return rowModel;
                }
                int rowIndex = 0;
                try{
                    rowIndex = Integer.parseInt(keys[1]);
                }catch (NumberFormatException e){
                    logger.error("key格式不符合要求！");
                }
                //行序号不小于维护数据的开始行，属于动态行key
                if(rowIndex >= startRow){
                    return rowModel;
                }
            }
        }
        return null;
    }


    /**
     * Returns true when the key starts, as a plain string prefix, with the dynRowNo of any row
     * model whose row list is empty.
     */
    public static boolean isDelKey(List<DynamicRowModel> list, String key) {
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (key.startsWith(dynRowNo)) {
                if(CollectionUtils.isEmpty(rowList) || rowList.size() == 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Appends one "table#row#field" key per row, counting up from startRow, to the given list and
     * returns that same list.
     */
    private static List<String> buildFormulaList(String tableName , long startRow,
                                                 List<Map<String, String>> rowList, List<String> list, String fieldId) {
        if (!CollectionUtils.isEmpty(rowList)) {
            for (int i = 0; i < rowList.size(); i++) {
                String colKey = getJoinKey("#" , tableName, i + startRow, fieldId);
                list.add(colKey);
            }
        }
        return list;
    }
}
