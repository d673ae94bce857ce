/*
 * JUnit tests that drive the report-item template form, list and operations through TestHost, then
 * check entry rows, shown messages and operation results. The store is reseeded before each test.
 * Helpers open a seeded template by key, build a new template, and flatten entry rows into
 * strings. Most tests use template 8000, whose entry rows 0 to 3 are 8001 to 8004.
 */
package kd.taxc.tpo.bbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tpo.TestHost;

/** Report-item templates: the form (jobs J36 to J42), the save (J43, J44) and delete (J45) operations, the list (J67). */
public class FinancialItemsTest {
    private static final String TPL = "tpo_bbbscwbb";

    /**
     * Runs before every test, so each test starts from the same seeded store and an empty view
     * log.
     */
    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/reportitems.json");
    }

    private static FormView template(long pk) {
        return TestHost.open(TPL, pk, Collections.emptyMap());
    }

    /**
     * Joins the string value of each chosen field with single spaces, one string per row in entry
     * order. This lets a whole entry be compared as one list.
     */
    private static List<String> rows(FormView form, String... fields) {
        return form.getModel().getEntryEntity("xmmx_table").stream().map(r -> Arrays.stream(fields)
                .map(r::getString).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    /**
     * Builds a new template of standard 41 and type 51 with the given start date and one entry row
     * per number. Each row is named by its index.
     */
    private static FormView newTemplate(String start, String... numbers) {
        FormView form = TestHost.open(TPL, null, Collections.emptyMap());
        form.getModel().setValue("kjzzhzd", 41L);
        form.getModel().setValue("tabletype", 51L);
        form.getModel().setValue("startdate", start);
        for (int i = 0; i < numbers.length; i++) {
            form.getModel().createNewEntryRow("xmmx_table");
            form.getModel().setValue("pronumber", numbers[i], i);
            form.getModel().setValue("proname", "项目" + i, i);
        }
        return form;
    }

    @Test
    public void parentPickerOffersOnlyOtherNodesOfThisTemplateOutsideTheRowsSubtree() {
        FormView form = template(8000L);
        // f7 returns the keys the picker offers for a row, and picks the given key when one is
        // passed. Here row 2 (8003) goes under 8002.
        form.f7("parentid", 2, 8002L);
        assertEquals(Arrays.asList(8002L, 8003L, 8004L), form.f7("parentid", 0, null));
        form.getModel().createNewEntryRow("xmmx_table");
        form.getModel().setValue("proname", "其他", 4);
        // Row 1 (8002) is offered neither itself nor its new child 8003, and a template with only
        // unsaved rows offers nothing.
        assertEquals(Arrays.asList(8001L, 8004L), form.f7("parentid", 1, null));
        assertEquals(Arrays.asList(8001L, 8002L, 8003L, 8004L), form.f7("parentid", 4, null));
        assertEquals(Collections.emptyList(), newTemplate("2030-01-01", "01").f7("parentid", 0, null));
    }

    @Test
    public void tableTypePickerNeedsAStandardAndTheStandardClearsIt() {
        FormView form = TestHost.open(TPL, null, Collections.emptyMap());
        // With no standard chosen, the picker offers nothing and shows a tip instead.
        assertNull(form.f7("tabletype", 0, null));
        assertTrue(TestHost.shows(form, "tip: 请先选择会计准则或制度"));
        form.getModel().setValue("kjzzhzd", 42L);
        assertEquals(Arrays.asList(52L, 53L), form.f7("tabletype", 0, 53L));
        // Switching the standard to 41 drops type 53, which was picked under 42.
        form.getModel().setValue("kjzzhzd", 41L);
        assertNull(form.getModel().getValue("tabletype"));
    }

    @Test
    public void saveFillsLongNumbersFullNamesLevelsAndLeavesOnEveryRow() {
        FormView form = template(8000L);
        form.f7("parentid", 1, 8001L);
        form.f7("parentid", 2, 8002L);
        form.getModel().createNewEntryRow("xmmx_table");
        form.focus("proname", 4);
        form.getModel().setValue("pronumber", "0102", 4);
        form.getModel().setValue("proname", "非流动资产", 4);
        // The full name follows the name as soon as the name is set, before any save.
        assertEquals("非流动资产", rows(form, "fullnamecopy").get(4));
        form.f7("parentid", 4, 8001L);
        form.getModel().createNewEntryRow("xmmx_table");
        form.getModel().setValue("pronumber", "0201", 5);
        form.getModel().setValue("proname", "流动负债", 5);
        form.f7("parentid", 5, 8004L);
        assertTrue(form.invokeOperation("save").isSuccess());
        FormView saved = template(8000L);
        // Long numbers and full names join the ancestors' values with dots, and level counts depth
        // from 1. The leaf flag appears both as a boolean and as 1 or 0. Row order stays the entry
        // order, not tree order.
        assertEquals(Arrays.asList("01 资产 1 false 0", "01.0101 资产.流动资产 2 false 0", "01.0101.010101 资产.流动资产.货币资金 3 true 1",
                "02 负债 1 false 0", "01.0102 资产.非流动资产 2 true 1", "02.0201 负债.流动负债 2 true 1"), rows(saved, "longnumbercopy", "fullnamecopy", "levelcopy", "leaf", "leafcopy"));
        assertEquals("2099-12-31 C 8001", rows(saved, "enddatecopy", "statuscopy", "masteridfield").get(0));
    }

    @Test
    public void saveRefusesOverlapDuplicateNumbersAndATypeOutsideTheStandard() {
        // Two rows numbered 01, in a period that clashes with the seeded template of the same
        // standard and type, produce both errors in one message.
        FormView form = newTemplate("2025-01-01", "01", "01");
        assertFalse(form.invokeOperation("save").isSuccess());
        assertTrue(TestHost.shows(form, "failed: 同一有效期内，已存在相同的会计准则或会计制度和报表类型：企业会计准则、资产负债表.\n编码01已存在."));
        // A non-clashing period and the new number 02 clear those errors, so type 53 now fails as
        // not belonging to standard 41.
        form.getModel().setValue("startdate", "2020-01-01");
        form.getModel().setValue("enddate", "2023-12-31");
        form.getModel().setValue("pronumber", "02", 1);
        form.getModel().setValue("tabletype", 53L);
        form.invokeOperation("save");
        assertTrue(TestHost.shows(form, "failed: 会计准则或会计制度：企业会计准则 不存在报表类型：现金流量表."));
        form.getModel().setValue("tabletype", 51L);
        assertTrue(form.invokeOperation("save").isSuccess());
    }

    @Test
    public void aBatchComparesPeriodsOnlyWithinOneStandardAndType() {
        // Both seeded templates pass when saved in one batch.
        DynamicObject[] both = {DataStore.get().loadReference(TPL, 8000L), DataStore.get().loadReference(TPL, 8100L)};
        OperationResult result = OperationServiceHelper.executeOperate("save", TPL, both, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
    }

    @Test
    public void rowInUseIsKeptAndAFreeRowTakesItsDescendants() {
        FormView form = template(8000L);
        form.f7("parentid", 2, 8002L);
        form.selectRows("xmmx_table", new int[]{3});
        // A refused entry delete returns null instead of a result, and the error names row 3
        // (8004).
        assertNull(form.invokeOperation("deleteentry"));
        assertTrue(TestHost.shows(form, "error: 当前数据或其下级项目已被报表报告的取数配置引用，不允许删除：企业会计准则  资产负债表  负债"));
        form.getModel().createNewEntryRow("xmmx_table");
        form.getModel().setValue("pronumber", "010102", 4);
        form.getModel().setValue("parentid", 8002L, 4);
        form.selectRows("xmmx_table", new int[]{1});
        // Deleting 8002 also removes its descendants, 8003 and the new row, which leaves 8001 and
        // 8004. After save, both are level-1 leaves.
        assertTrue(form.invokeOperation("deleteentry").isSuccess());
        assertEquals(Arrays.asList("8001", "8004"), rows(form, "id"));
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("01 资产 1 true 1", "02 负债 1 true 1"), rows(template(8000L), "longnumbercopy", "fullnamecopy", "levelcopy", "leaf", "leafcopy"));
    }

    @Test
    public void aRowWithoutNumberLeavesTheOtherSelectedRowsInPlace() {
        FormView form = template(8000L);
        // Row 2 loses its number, yet the delete of rows 2 and 3 is refused as a whole because row
        // 3 is in use. No row is removed.
        form.getModel().setValue("pronumber", null, 2);
        form.selectRows("xmmx_table", new int[]{2, 3});
        assertNull(form.invokeOperation("deleteentry"));
        assertTrue(TestHost.shows(form, "error: 当前数据或其下级项目已被报表报告的取数配置引用，不允许删除：企业会计准则  资产负债表  负债"));
        assertEquals(Arrays.asList("8001", "8002", "8004"), rows(form, "id"));
    }

    @Test
    public void templateInUseIsNotDeletedFromTheEmbeddedList() {
        // When opened with from=zlxz, the list hides its filter and toolbar. Opened without it,
        // the list shows the toolbar.
        ListView list = TestHost.openList(TPL, Collections.singletonMap("from", "zlxz"));
        assertFalse(list.isVisible("filtercontainerap"));
        assertFalse(list.isVisible("toolbarap"));
        // Template 8200 gets deleted, while 8100 is in use and stays. The single error covers only
        // 8100.
        TestHost.seed(TPL, "[{id:8200,kjzzhzd:42,tabletype:53,xmmx_table:[{id:8201,pronumber:'01'}]}]");
        list.select(Arrays.asList(8200L, 8100L));
        OperationResult result = list.invokeOperation("delete");
        assertEquals(Collections.singletonList("数据已被报表报告的取数配置引用，不允许删除：企业会计准则  利润表  营业收入 "), result.getAllErrorOrValidateInfo());
        assertEquals(Arrays.asList(8000L, 8100L), list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertTrue(TestHost.openList(TPL, Collections.emptyMap()).isVisible("toolbarap"));
    }
}
