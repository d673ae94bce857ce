/*
 * Tests the report template designer, template list and template types over the report-templates
 * script. saveNew fills and saves a new template from the designer, stored reads one field from
 * every stored record of an entity in load order, and download builds the line the view shows when
 * it opens a file under target/downloads. The tests cover type number uniqueness, validity
 * overlaps between templates, which templates cover a period, copying, cell formulas and the
 * preview.
 */
package kd.taxc.tpo.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.Spread;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.formplugin.template.TemplateListPlugin;

/** Report templates: the designer, the template list and the template types. */
public class ReportTemplatesTest {
    /**
     * Seeds every test and is also replayed whole by the first test.
     */
    private static final String SCRIPT = "src/test/resources/scripts/report-templates.json";
    private static final String TEMPLATE = "tpo_template_old";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript(SCRIPT);
    }

    /**
     * Values in load order, used to check which records were added and in what position.
     */
    private static List<String> stored(String entity, String field) {
        return DataStore.get().load(entity).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /** A new template of the type, with its dates, saved from the designer. */
    private static FormView saveNew(String type, String number, String start, String end) {
        // The type is picked through F7 at row 0 and the number doubles as the name; a null end
        // leaves the template open-ended.
        FormView designer = TestHost.open(TEMPLATE, null, Collections.emptyMap());
        designer.f7("type", 0, type);
        designer.getModel().setValue("number", number);
        designer.getModel().setValue("name", number);
        designer.getModel().setValue("startdate", start);
        designer.getModel().setValue("enddate", end);
        designer.itemClick("btn_save");
        return designer;
    }

    @Test
    public void theScriptPlaysTheTypeListPickerGeneralAndDownloadJobs() throws Exception {
        // The replayed script's output must contain each expected line, including the download
        // lines built by download.
        TestHost.assertShows(TestHost.playClean(SCRIPT),
                "error: 模板类型编码不能重复", "added tpo_template_type {\"id\":\"yhs\"",
                "column filter type.name offers [zzs_ybnsr]", "picker type offers [zzs_ybnsr]",
                "\"v\":\"${附表一#第2栏#税额}\"", download("增值税取数.xlsx"), download("ZZS-001增值税取数.json"), "success: 标识通用成功",
                "changed tpo_template_old {\"id\":9001,\"number\":\"ZZS-G\",\"general\":false,\"filtercondition\":\"组织 = 1\"",
                download("QY-C全年.json"), "\"entityname\":\"附表一\",\"entityid\":\"tpo_declare_sheet\"}],\"name\":\"企业所得税季度\"");
        // the JSON download holds the cells by field key, as they are stored
        assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target", "downloads", "QY-C全年.json")),
                java.nio.charset.StandardCharsets.UTF_8).contains("\"value\":\"${tpo_declare_sheet#3#amount}\""));
        // and the Excel download holds the stored cells
        try (InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Paths.get("target", "downloads", "全年.xlsx"));
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            // Cell A1 of Sheet1 holds the stored field-key formula.
            Sheet sheet = book.getSheet("Sheet1");
            assertEquals("${tpo_declare_sheet#3#amount}", sheet.getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void aNewTypeTakesNoNumberThatIsTheIdOfAnotherType() {
        // Type qysds_jd is renumbered QY, yet a new type numbered qysds_jd is refused, and the
        // store keeps the single record with that id under its original name.
        FormView edited = TestHost.open("tpo_template_type", "qysds_jd", Collections.emptyMap());
        edited.getModel().setValue("number", "QY");
        edited.itemClick("save");
        FormView added = TestHost.open("tpo_template_type", null, Collections.emptyMap());
        added.getModel().setValue("number", "qysds_jd");
        added.getModel().setValue("name", "新类型");
        added.itemClick("save");
        assertTrue(TestHost.shows(added, "error: 模板类型编码不能重复"));
        assertEquals(Arrays.asList("企业所得税季度预缴"), DataStore.get().load("tpo_template_type").stream()
                .filter(r -> "qysds_jd".equals(r.getString("id"))).map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    /** What the view shows when it opens the download of the file. */
    private static String download(String name) {
        // For example download("a.json") gives "open url " plus the absolute file URI of
        // target/downloads/a.json.
        return "open url " + java.nio.file.Paths.get("target", "downloads", name).toAbsolutePath().toUri();
    }

    @Test
    public void aTemplateIsRefusedForEveryValidityThatOverlapsOneOfItsType() {
        // QY-A runs 2023-01..2024-06, QY-B 2025-03..2025-04, both of qysds_jd, which checks every template
        assertTrue(TestHost.shows(saveNew("qysds_jd", "N1", "2025-01-01", "2025-12-31"), "模板生效时间段已经有模板"));
        // N2 from 2024-03-01 with no end and N3 over 2024-05 to 2024-07 both overlap QY-A, which
        // runs to 2024-06.
        assertTrue(TestHost.shows(saveNew("qysds_jd", "N2", "2024-03-01", null), "模板生效时间段已经有模板"));
        assertTrue(TestHost.shows(saveNew("qysds_jd", "N3", "2024-05-01", "2024-07-31"), "模板生效时间段已经有模板"));
        // N4, from 2024-07-01 to 2025-02-28, fits the gap between QY-A and QY-B.
        assertTrue(TestHost.shows(saveNew("qysds_jd", "N4", "2024-07-01", "2025-02-28"), "success: 保存成功"));
        // zzs_ybnsr checks templates of the same number only
        assertTrue(TestHost.shows(saveNew("zzs_ybnsr", "ZZS-H", "2024-03-01", null), "success: 保存成功"));
        // ZZS-H from 2024-03-01 saves, but ZZS-G from 2024-12-01 is refused because a ZZS-G
        // template already overlaps it.
        assertTrue(TestHost.shows(saveNew("zzs_ybnsr", "ZZS-G", "2024-12-01", null), "模板生效时间段已经有模板"));
        // Only N4 and ZZS-H were stored, at positions 4 and 5 after the earlier templates.
        assertEquals(Arrays.asList("N4", "ZZS-H"), stored(TEMPLATE, "number").subList(4, 6));
    }

    @Test
    public void theTemplatesThatCoverAPeriodIncludeOnesThatEncloseIt() {
        // For org 1 and zzs_ybnsr, 9001 and 9002 both cover 2024-02-10 to 2024-02-20; a query from
        // 2025-01-01 with no end finds none.
        List<Object> ids = Arrays.stream(TemplateListPlugin.getCoverTemplateObjects(1L, "zzs_ybnsr", Values.parseDate("2024-02-10"),
                Values.parseDate("2024-02-20"), TEMPLATE)).map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(9001L, 9002L), ids);
        assertEquals(0, TemplateListPlugin.getCoverTemplateObjects(1L, "zzs_ybnsr", Values.parseDate("2025-01-01"), null, TEMPLATE).length);
    }

    @Test
    public void aCopyOpensWithoutContentAndTakesTheFormulasOnItsFirstSave() {
        TestHost.seed(TEMPLATE, "[{id:9005,number:'ZZS-E',name:'空',type:'zzs_ybnsr',startdate:'2024-03-01',enddate:'2024-03-31'}]");
        TestHost.seed("tpo_formula_temp_edit", "[{id:9102,templateid:'9005',formulakey:'tpo_declare_sheet#1#amount',formulatype:'3',taxtype:'zzs_ybnsr',templatenum:'ZZS-E'}]");
        // The copy opens in add-new mode from source 9005, which has one formula row.
        FormView copy = FormView.open(copyOf(9005L), null);
        copy.getModel().setValue("number", "ZZS-E2");
        copy.itemClick("btn_save");
        copy.itemClick("btn_save");
        assertTrue(TestHost.shows(copy, "success: 保存成功"));
        // After two saves the formula rows are ZZS-F, ZZS-E and ZZS-E2: the copy gained one row
        // under its new number, the second save added none, and the source kept its own.
        assertEquals(Arrays.asList("ZZS-F", "ZZS-E", "ZZS-E2"), stored("tpo_formula_temp_edit", "templatenum"));
    }

    private static kd.bos.bill.BillShowParameter copyOf(Long pk) {
        kd.bos.bill.BillShowParameter p = FormView.billParameter(TEMPLATE);
        p.setPkId(pk);
        // ADDNEW with a source pk opens a copy of that template rather than the stored bill.
        p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        return p;
    }

    @Test
    public void cellFormulasNeedASelectedCellOfASavedTemplate() {
        FormView designer = TestHost.open(TEMPLATE, 9002L, Collections.emptyMap());
        Spread spread = (Spread) designer.getControl("spreadap");
        // Cell (5,5) has no formula key, so set-formula shows an error; cell (0,0) has one, and
        // the two delete items remove the template's formula rows one kind at a time.
        spread.select(null, Arrays.asList(5), Arrays.asList(5));
        designer.itemClick("btn_setformula");
        assertTrue(TestHost.shows(designer, "error: 选中的单元格没有读取到正确的公式标识"));
        spread.select(null, Arrays.asList(0), Arrays.asList(0));
        designer.itemClick("del_validate_formula");
        assertEquals(Arrays.asList("9002"), stored("tpo_formula_temp_edit", "templateid"));
        designer.itemClick("del_calculate_formula");
        assertTrue(stored("tpo_formula_temp_edit", "templateid").isEmpty());
    }

    @Test
    public void aCellFilledAndSavedTakesItsFormulaBeforeTheTemplateIsReopened() {
        FormView designer = saveNew("zzs_ybnsr", "ZZS-H", "2025-01-01", null);
        Spread spread = (Spread) designer.getControl("spreadap");
        // A cell filled and saved yields its formula key at once when set-formula runs on it.
        spread.edit(0, 0, "${tpo_declare_sheet#2#taxamount}");
        designer.itemClick("btn_save");
        spread.select(null, Arrays.asList(0), Arrays.asList(0));
        designer.itemClick("btn_setformula");
        assertTrue(TestHost.shows(designer, "\"formulakey\":\"tpo_declare_sheet#2#taxamount\""));
    }

    @Test
    public void thePreviewShowsTheCellTypesOfTheTemplatesOfItsTypeInForce() {
        // Two rows share one key, cell type 2 on template 9001 and 5 on 9003; the preview of 9002
        // shows 2, from 9001's row.
        TestHost.seed("tpo_formula_temp_edit", "[{templateid:'9001',formulakey:'tpo_declare_sheet#2#taxamount',formulatype:'3',celltype:'2'},"
                + "{templateid:'9003',formulakey:'tpo_declare_sheet#2#taxamount',formulatype:'3',celltype:'5'}]");
        FormView designer = TestHost.open(TEMPLATE, 9002L, Collections.emptyMap());
        designer.itemClick("btn_view");
        assertTrue(TestHost.shows(designer, "<input id=\\\"tpo_declare_sheet#2#taxamount\\\" title=\\\"附表一#第2栏#税额\\\" data-celltype=\\\"2\\\"/>"));
    }
}
