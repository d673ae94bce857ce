/*
 * Drives the multi-dimensional declaration services on template 10 of model 2. Formulas are read,
 * data is calculated with its dynamic rows, and cells are changed and recalculated. Declarations
 * are saved with history and snapshots, checks and style rules are evaluated, and base-data
 * references are looked up. The @Before method builds the dynamic rows and field types once per
 * test, and the calls below take them as arguments. Cell keys are row#column, or row#index#column
 * inside the dynamic row mx.
 */
package kd.taxc.tpo.multidimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.formula.MultiDynamicRowCheckFormulaService;
import kd.taxc.tpo.business.formula.MultiDynamicRowService;
import kd.taxc.tpo.business.multidideclare.MultiBaseDataService;
import kd.taxc.tpo.business.multidideclare.MultiDataService;
import kd.taxc.tpo.business.multidideclare.MultiDeclareMainService;
import kd.taxc.tpo.business.multidideclare.MultiFormulaService;

/**
 * Multi-dimensional declarations over the template of the declaration script: income from a
 * parameter, cost a constant, profit calculated, refund rows fetched by a rule into a dynamic row
 * with a sequence, their sum, checks and a base-data cell.
 */
public class MultiDimensionDeclareTest {
    private static final String SCRIPT = "src/test/resources/scripts/multidimension-declare.json";
    /**
     * Dynamic rows of template 10, rebuilt for each test because one test empties their row list.
     */
    private List<DynamicRowModel> dyn;
    /**
     * Field type of each cell key for the first quarter of 2024.
     */
    private Map<String, EntityField> types;

    @Before
    public void seed() throws Exception {
        TestHost.seedScript(SCRIPT);
        dyn = MultiDynamicRowService.getDynamicRowList(10L, new HashMap<>(Collections.singletonMap("orgId", 1L)));
        types = MultiDataService.getFieldsTypeToShowByVersion(2L, 10L, dyn, DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-03-31"));
    }

    /**
     * A request for declaration 901 covering the first quarter of 2024. The business map supplies
     * the income and yysr parameters that the formulas read.
     */
    private static DeclareRequestModel request() {
        DeclareRequestModel r = new DeclareRequestModel();
        r.setId(901L);
        r.setTemplateId(10L);
        r.setModelId(2L);
        r.setOrgId(1L);
        r.setTemplateType("tscoo1");
        r.setBillNo("SBB-901");
        r.setSkssqq("2024-01-01");
        r.setSkssqz("2024-03-31");
        r.setBusinessMap(edits("income", "1000", "yysr", "8600"));
        return r;
    }

    private Map<String, String> calculate() {
        // Computes the whole page from the calculation formulas and returns the cell values keyed
        // by cell key.
        FormulaCollectionVo formulas = MultiFormulaService.getCalFormulas(request(), dyn);
        return MultiDataService.refreshData(request(), formulas, dyn, types).getData();
    }

    private BaseResult save(Map<String, String> page, Map<String, String> edits, String event) {
        return save(2L, 901L, "tscoo1", page, edits, event);
    }

    /**
     * Builds a save request. newMaps gets a copy of the page while currMap is the page itself.
     * updateMap holds the edited cells, and nsrxx names the org, the period and the template.
     */
    private BaseResult save(long model, long sbbId, String type, Map<String, String> page, Map<String, String> edits, String event) {
        TaxDeclareSaveDataDto dto = new TaxDeclareSaveDataDto();
        dto.setModelId(model);
        dto.setOrgId(1L);
        dto.setSkssqq("2024-01-01");
        dto.setSkssqz("2024-03-31");
        dto.setSbbId(sbbId);
        dto.setTemplateType(type);
        dto.setCustomEvent(event);
        dto.setUniKey(type + "-1-2024Q1");
        dto.setNewMaps(new HashMap<>(page));
        dto.setCurrMap(page);
        dto.setUpdateMap(new HashMap<>(edits));
        dto.setTypeMap(types);
        dto.setRefresh(true);
        Map<String, String> nsrxx = new HashMap<>();
        nsrxx.put("org", "1");
        nsrxx.put("skssqq", "2024-01-01");
        nsrxx.put("skssqz", "2024-03-31");
        nsrxx.put("templateid", "10");
        dto.setUpdateNsrxxMap(nsrxx);
        return MultiDataService.saveTaxDeclareData(dto);
    }

    /**
     * Arguments alternate key and value. An odd count would run past the array, and a null value
     * is kept, which one test uses to clear a cell.
     */
    private static Map<String, String> edits(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void declarationIsCalculatedWithItsDynamicRowAndRecalculatedWhenACellChanges() {
        DeclareRequestModel fresh = request();
        fresh.setBillNo(null); // a new declaration has no bill number yet
        // Income 1000 minus the constant cost 400 gives a profit of 600. The two refund rows get
        // sequence numbers 1 and 2, and hj sums them: 1200.5 + 800.0 = 2000.5.
        Map<String, String> data = MultiDataService.refreshData(fresh, MultiFormulaService.getCalFormulas(fresh, dyn), dyn, types).getData();
        assertEquals("1,000.0", data.get("r1#amt"));
        assertEquals("400.0", data.get("r2#amt"));
        assertEquals("600.0", data.get("r3#amt"));
        assertEquals(Arrays.asList("1", "D-001", "1,200.5", "2", "D-002", "800.0"), Arrays.asList(data.get("mx#1#xh"),
                data.get("mx#1#name"), data.get("mx#1#amt"), data.get("mx#2#xh"), data.get("mx#2#name"), data.get("mx#2#amt")));
        assertEquals("2,000.500", data.get("hj#amt"));
        // r5 shows the yysr parameter, 8600.
        assertEquals("8,600.0", data.get("r5#amt"));

        DeclareResponseModel page = new DeclareResponseModel();
        page.setAllFormulas(MultiFormulaService.getCalFormulas(request(), dyn));
        // Changing the cost to 500 recalculates only the profit, returned unformatted: 1000 - 500
        // = 500.
        assertEquals(Collections.singletonMap("r3#amt", "500"),
                MultiDataService.changeData(page, request(), edits("r2#amt", "500"), data, types));
        DeclareRequestModel bare = request();
        bare.setBusinessMap(null);
        // Without the business map, income is still 1000, so the profit is 1000 - 450 = 550.
        assertEquals(Collections.singletonMap("r3#amt", "550"),
                MultiDataService.changeData(page, bare, edits("r2#amt", "450"), data, types));
    }

    @Test
    public void savedDeclarationReadsBackWithItsEditHistoryAndSnapshot() {
        Map<String, String> page = calculate();
        BaseResult saved = save(page, edits("r2#amt", "500", "r3#amt", "500"), "add");
        // A second add of the same declaration fails.
        assertEquals(BaseResult.OK, saved.getCode());
        assertEquals(BaseResult.FAIL, save(page, edits("r2#amt", "450"), "add").getCode());

        // Reading back returns the saved edits, the dynamic-row cells, and the main-table fields
        // keyed as table#field.
        Map<String, String> stored = MultiDataService.queryData(request()).getData();
        assertEquals("500", stored.get("r2#amt"));
        assertEquals("D-002", stored.get("mx#2#name"));
        assertEquals("华东公司", stored.get("tpo_tscoo1_declare_main#nsrmc"));
        DeclareTable main = new DeclareTable();
        main.setMainTable("tpo_tscoo1_declare_main");
        assertEquals(Long.valueOf(901), MultiDeclareMainService.queryDeclareMainId(main, Collections.singletonList(new QFilter("org", "=", 1L))));
        // Each history row holds a cell's original and target values. r2 went from 400.0 to 500.0
        // and r3 from 600.0 to 500.0.
        Map<String, String> history = DataStore.get().load("tctb_declare_his", new QFilter("sbbid", "=", "901")).stream()
                .collect(Collectors.toMap(h -> h.getString("cellid"), h -> h.getString("originalvalue") + ">" + h.getString("targetvalue")));
        assertEquals(edits("r2#amt", "400.0>500.0", "r3#amt", "600.0>500.0"), history);

        Map<String, Object> params = new HashMap<>();
        params.put("causedesc", "更正申报");
        params.put("modelId", 2L);
        // Saves a history snapshot of declaration 901 and reads it back by its id. The data, the
        // period parameters and the two dynamic rows come with it.
        Object hisId = MultiDataService.saveHisTaxDeclareData(901L, params).getData();
        DeclareRequestModel bare = request();
        bare.setBusinessMap(null);
        DeclareResponseModel his = MultiDataService.queryHistoryData(bare, Collections.singletonMap("sbbid", hisId));
        assertEquals("500", his.getData().get("r2#amt"));
        assertEquals("2024-01-01", his.getParamMap().get("skssqq"));
        assertEquals(2, his.getDynRowList().get(0).getRowList().size());

        // Empties the queue so that only the next save's messages are counted.
        MessageQueue.drain();
        // A save of type tsd001 for declaration 902 must publish exactly one accrual message,
        // starting with id 902.
        save(3L, 902L, "tsd001", new HashMap<>(), edits("r1#amt", "100"), "add");
        List<String> published = MessageQueue.drain();
        assertTrue(published.toString(), published.size() == 1 && published.get(0).startsWith("taxc_accrual {\"id\":902,"));
    }

    @Test
    public void editHistoryGoesOnAfterACellIsCleared() {
        Map<String, String> page = calculate();
        // Clearing r4#tax with a null value still writes history, and the later edit of r2 adds
        // its own row.
        save(page, edits("r4#tax", null), "add");
        save(page, edits("r2#amt", "450"), "edit");
        assertEquals(Arrays.asList("r2#amt", "r4#tax"), DataStore.get().load("tctb_declare_his").stream()
                .map(h -> h.getString("cellid")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void failingChecksAreReportedOncePerCell() {
        // Check formulas are keyed per cell. mx#name is not a key, because dynamic-row checks sit
        // under each row's key, and row 2's parameter is renamed to the mx_ form.
        Map<String, List<FormulaVo>> checks = MultiFormulaService.getCheckFormulas(10L, dyn);
        assertFalse(checks.containsKey("mx#name"));
        assertEquals("{Q[mx#2#amt]}>={P[mx_mx#2#refundableamount]}", checks.get("mx#2#amt").get(0).getFormula());
        List<String> failed = MultiDataService.calCheckFormulas(request(), calculate(), checks, types).stream()
                .map(f -> f.get("key") + " " + f.get("content")).sorted().collect(Collectors.toList());
        // Two checks fail, each reported once. The refund total 2000.5 exceeds the profit 600 on
        // hj#amt, and it exceeds the 1500 limit on mx#1#name.
        assertEquals(Arrays.asList("hj#amt 退税合计不得超过利润", "mx#1#name 明细退税额合计不得超过1500"), failed);
        TestHost.seed("tpo_rule_check", "[{id:55,name:'待定',model:2}]");
        TestHost.seed("tpo_template_rule_check", "[{id:505,template:10,reportitem:101,formula:55,model:2}]");
        // A check rule without formula text gives a null formula for r1#amt.
        assertNull(MultiFormulaService.getCheckFormulas(10L, dyn).get("r1#amt").get(0).getFormula());
    }

    @Test
    public void styleRulesAreCalculatedAndSelectionSettingsGiveNoValue() {
        List<FormulaVo> styles = MultiFormulaService.getCellTypeFormulas(10L, dyn).values().stream().collect(Collectors.toList());
        // r3#amt at -5 makes its style rule true. Rules that are selection settings produce no
        // entry.
        assertEquals(Collections.singletonMap("r3#amt", "true"),
                MultiDataService.calStyleFormulas(edits("r3#amt", "-5"), new HashMap<>(), types, dyn, styles));
    }

    @Test
    public void baseDataIsReferencedOnlyWhenABaseDataCellHoldsIt() {
        // Saving 5 into the base-data cell r4#tax makes tax category 5 referenced. Id 9, and the
        // same id under another base-data type, are not.
        save(calculate(), edits("r4#tax", "5"), "add");
        assertTrue(MultiBaseDataService.checkReference("bd_taxcategory", Collections.singletonList(5L)));
        assertFalse(MultiBaseDataService.checkReference("bd_taxcategory", Collections.singletonList(9L)));
        assertFalse(MultiBaseDataService.checkReference("bd_taxrate", Collections.singletonList(5L)));
        Map<Long, Boolean> single = MultiBaseDataService.checkSingleReference("bd_taxcategory", Arrays.asList(5L, 9L));
        assertEquals(Boolean.TRUE, single.get(5L));
        assertEquals(Boolean.FALSE, single.get(9L));
    }

    @Test
    public void cellTypeIsTheColumnVersionEffectiveInThePeriodForEachCell() {
        // The 2024 period picks the version with one decimal. 2023 Q2 uses the version with no
        // decimals, and 2025 Q2 the one with two.
        assertEquals("#,##0.0", types.get("r1#amt").getFormatStr());
        assertEquals(Arrays.asList("r1#amt", "r2#amt"), Arrays.asList(types.get("r1#amt").getFieldId(), types.get("r2#amt").getFieldId()));
        assertEquals("#,##0", MultiDataService.getFieldsTypeToShowByVersion(2L, 10L, dyn, DateUtils.stringToDate("2023-04-01"),
                DateUtils.stringToDate("2023-06-30")).get("r1#amt").getFormatStr());
        assertEquals("#,##0.00", MultiDataService.getFieldsTypeToShowByVersion(2L, 10L, dyn, DateUtils.stringToDate("2025-04-01"),
                DateUtils.stringToDate("2025-06-30")).get("r1#amt").getFormatStr());
    }

    @Test
    public void dynamicRowFormulasAreCopiedSummedAndNumberedOverTheRows() {
        DynamicRowModel row = dyn.get(0);
        // Copying the row-1 formula to row 2 changes the indexes and turns the P parameter into an
        // mx_-prefixed dynamic-row key.
        Map<String, FormulaVo> copy = MultiDynamicRowService.copyFormula(formula("mx#1#amt", "{P[mx#1#refundableamount]}*{Q[mx#1#xh]}"), dyn);
        assertEquals("{P[mx_mx#2#refundableamount]}*{Q[mx#2#xh]}", copy.get("mx#2#amt").getFormula());
        Map<String, List<FormulaVo>> checkCopy = MultiDynamicRowCheckFormulaService.copyFormula(
                Collections.singletonMap("mx#1#amt", Collections.singletonList(formula("mx#1#amt", "{Q[mx#1#amt]}>{P[mx#1#refundableamount]}")
                        .get("mx#1#amt"))), dyn);
        assertEquals("{Q[mx#2#amt]}>{P[mx_mx#2#refundableamount]}", checkCopy.get("mx#2#amt").get(0).getFormula());
        // A formula outside the dynamic row has no copies.
        assertTrue(MultiDynamicRowService.copyFormula(formula("r1#amt", "{Q[r1#amt]}*2"), dyn).isEmpty());
        // A sum over row 1 is widened to every row, with the copies joined by a comma and a space.
        assertEquals(" sum({Q[mx#1#amt]}*2, {Q[mx#2#amt]}*2)+1",
                MultiDynamicRowService.sumFormula(formula("hj#amt", "sum({Q[mx#1#amt]}*2)+1"), dyn).get("hj#amt").getFormula());
        // seq starts at the given number and steps by one per row while keeping the width and
        // decimals: 3.7 then 3.8, and 00000001 then 00000002.
        assertEquals(Arrays.asList("{C[3.7]}", "{C[3.8]}"), Arrays.asList(seq("seq(3.7)").get("mx#1#xh").getFormula(),
                seq("seq(3.7)").get("mx#2#xh").getFormula()));
        assertEquals("{C[00000002]}", seq("seq(00000001)").get("mx#2#xh").getFormula());
        // Dynamic-row data comes from the fetched rows, keyed with the mx_ prefix.
        assertEquals("800.00", MultiDynamicRowService.getDynRowData(dyn).get("mx_mx#2#refundableamount"));
        // With null parameters, three rows are fetched instead of two.
        assertEquals(3, MultiDynamicRowService.getDynamicRowList(10L, null).get(0).getRowList().size());
        // Emptying the rows makes mx#1#amt a deleted key, so it has no check formulas.
        row.setRowList(Collections.emptyList());
        assertTrue(MultiDynamicRowService.isDelKey(dyn, "mx#1#amt"));
        assertNull(MultiFormulaService.getCheckFormulas(10L, dyn).get("mx#1#amt"));
    }

    @Test
    public void aFetchRuleReferenceGivesTheTotalItsRuleFetchesForTheCell() {
        // Rule 83 fetches refundableamount from tpo_tax_refund_info for the org into r9#amt.
        // {R[83]}*2 doubles the fetched total of 2000.5, giving 4001.
        TestHost.seed("bdtaxr_rule_set", "[{id:83,entity:'tpo_tax_refund_info',orgfield:'org',fieldmap:'{\"r9#amt\":\"refundableamount\"}'}]");
        FormulaCollectionVo formulas = MultiFormulaService.getCalFormulas(request(), dyn);
        formulas.getFormulas().putAll(formula("r9#amt", "{R[83]}*2"));
        assertEquals("4001", MultiDataService.refreshData(request(), formulas, dyn, types).getData().get("r9#amt"));
    }

    /**
     * Expands the sequence formula on mx#1#xh across the dynamic rows.
     */
    private Map<String, FormulaVo> seq(String text) {
        return MultiDynamicRowService.seqFormula(formula("mx#1#xh", text), dyn);
    }

    /**
     * Wraps one formula in a mutable map keyed by its cell key, the shape the services take.
     */
    private static Map<String, FormulaVo> formula(String key, String text) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaKey(key);
        vo.setFormula(text);
        return new HashMap<>(Collections.singletonMap(key, vo));
    }

}
