/*
 * Exercises the general depreciation policy bill, its list and the server-side policy operations
 * through the test host. New bills are opened from a list that carries the depreciation type, so
 * the bill inherits that type. newPolicy adds one 2024 row for class 01, while row and last are
 * shorthands for filling a row and reading the latest message. Client checks show their errors on
 * the view and return null from invokeOperation, while server operations report errors in the
 * OperationResult.
 */
package kd.taxc.tpo.depreciation;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

/** Policy form, policy list and the policy operations (jobs J01 to J10, J18 to J21). */
public class TaxDepreciationPolicyTest {
    private static final String YB = "tpo_yb_depreciation";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("examples/depreciation.json");
    }

    private static FormView newPolicy(String number) {
        // Opening the bill from a list with the type parameter, rather than directly, is what
        // gives the new bill depreciationtype 'ybzj'.
        FormView bill = TestHost.openList(YB, Collections.singletonMap("depreciationtype", "ybzj")).showBill(null);
        bill.getModel().setValue("number", number);
        bill.getModel().createNewEntryRow("entryentity");
        row(bill, 0, "01", "房屋", "2024-01-01", "2024-12-31");
        return bill;
    }

    /**
     * Sets one row's class code, class name and date range; the dates are passed as text.
     */
    private static void row(FormView bill, int row, String number, String name, String start, String end) {
        bill.getModel().setValue("classnumber", number, row);
        bill.getModel().setValue("class", name, row);
        bill.getModel().setValue("startdate", start, row);
        bill.getModel().setValue("enddate", end, row);
    }

    /**
     * Returns the latest message shown on the view; if nothing has been shown, the list lookup
     * throws.
     */
    private static String last(FormView view) {
        List<String> shown = view.getShown();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void newPolicyGetsTypeChinaSystemAndMainlandArea() {
        FormView bill = newPolicy("P1");
        assertEquals("ybzj", bill.getModel().getValue("depreciationtype"));
        // The type comes from the list parameter, the system and area default to 11 and 21, and
        // the class field stays hidden.
        assertEquals(11L, ((DynamicObject) bill.getModel().getValue("taxationsys")).getLong("id"));
        assertEquals(21L, ((DynamicObject) bill.getModel().getValue("taxarea")).getLong("id"));
        assertFalse(bill.isVisible("depreciationclass"));
    }

    @Test
    public void presetPolicyIsLocked() {
        // issystem '1' marks a preset policy, whose rows and system cannot be edited.
        TestHost.seed(YB, "[{id:7000,number:'SYS',issystem:'1',depreciationtype:'ybzj'}]");
        FormView bill = TestHost.open(YB, 7000L, Collections.emptyMap());
        assertFalse(bill.isEnable("entryentity"));
        assertFalse(bill.isEnable("taxationsys"));
    }

    @Test
    public void areaPickerFollowsTheTaxSystemCountry() {
        FormView bill = newPolicy("P1");
        // The area picker offers only areas in the chosen system's country: three for system 11
        // and one for system 12. Clearing the system also clears the area, and the picker then
        // returns null and shows a tip.
        assertEquals(Arrays.asList(21L, 22L, 23L), bill.f7("taxarea", 0, null));
        bill.getModel().setValue("taxationsys", 12L);
        assertEquals(Collections.singletonList(24L), bill.f7("taxarea", 0, null));
        bill.getModel().setValue("taxationsys", null);
        assertNull(bill.getModel().getValue("taxarea"));
        assertNull(bill.f7("taxarea", 0, null));
        assertTrue(shows(bill, "tip: 请先选择税收制度。"));
    }

    @Test
    public void typedDatesAreCheckedAndKept() {
        FormView bill = newPolicy("P1");
        // Each typed date is checked when it is set. A start must be the first of a month, an end
        // the last day of a month, and the start may not come after the end. A refused value still
        // stays in the row, as the 2023-12-31 end shows.
        bill.getModel().setValue("startdate", "2024-01-02", 0);
        assertEquals("error: 有效期起必须是月初。", last(bill));
        bill.getModel().setValue("startdate", "2024-01-01", 0);
        bill.getModel().setValue("enddate", "2024-02-28", 0);
        assertEquals("error: 有效期止必须是月末。", last(bill));
        bill.getModel().setValue("enddate", "2023-12-31", 0);
        assertEquals("error: 有效期起不能大于有效期止。", last(bill));
        assertEquals("2023-12-31", bill.getModel().getEntryRowEntity("entryentity", 0).getString("enddate"));
    }

    @Test
    public void savingRefusesBadAreasAndRows() {
        FormView bill = newPolicy("P1");
        bill.getModel().setValue("taxarea", 23L);
        // Refusals come in this order: disabled area 23, system 12 paired with area 21, code 01
        // under a second name, and a June 2024 to 2025 range that overlaps the 2024 row of the
        // same code and name. Code 02 passes all of these checks.
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 该税收辖区已禁用，无法保存。"));
        bill.getModel().setValue("taxationsys", 12L);
        bill.getModel().setValue("taxarea", 21L);
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 税收制度与税收辖区不匹配，无法保存。"));
        bill.getModel().setValue("taxationsys", 11L);
        bill.getModel().createNewEntryRow("entryentity");
        row(bill, 1, "01", "房屋建筑", "2025-01-01", "2025-12-31");
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 该税务资产类别编码下存在名称不同的税务资产类别，请核对信息。"));
        row(bill, 1, "01", "房屋", "2024-06-01", "2025-12-31");
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 该税务资产类别在有效期内已存在折旧政策，请核对信息。"));
        row(bill, 1, "02", "机器", "2024-06-01", "2025-12-31");
        assertTrue(bill.invokeOperation("save").isSuccess());
    }

    @Test
    public void secondPolicyOfTheSameSystemAndAreaIsSavedDisabledWithATip() {
        FormView bill = newPolicy("P1");
        assertTrue(bill.invokeOperation("save").isSuccess());
        // P1 is stored with enable '0' and a save tip; P2, moved to system 12 and area 24, keeps
        // enable '1'.
        assertEquals("0", DataStore.get().loadReference(YB, bill.getModel().getDataEntity().getPkValue()).getString("enable"));
        assertTrue(last(bill).startsWith("tip: 数据保存成功"));
        FormView second = newPolicy("P2");
        second.getModel().setValue("taxationsys", 12L);
        second.getModel().setValue("taxarea", 24L);
        assertTrue(second.invokeOperation("save").isSuccess());
        assertEquals("1", second.getModel().getValue("enable"));
    }

    @Test
    public void policyListFiltersByTypeAndPassesItToTheBill() {
        TestHost.seed(YB, "[{id:7000,number:'JS',depreciationtype:'jszj'}]");
        TestHost.seed("bd_taxationsys", "[{id:13,number:'003',enable:false}]");
        // Only policies of the list's type are shown, so the 'jszj' policy 7000 is left out. The
        // system filter lists enabled systems 11 and 12 but not the disabled 13.
        ListView list = TestHost.openList(YB, Collections.singletonMap("depreciationtype", "ybzj"));
        assertEquals(1, list.getRows().size());
        assertTrue(shows(list, "fast filters [name]"));
        assertEquals(Arrays.asList(11L, 12L), list.filterColumn("taxationsys.name"));
        assertEquals("ybzj", list.showBill(null).getFormShowParameter().getCustomParam("depreciationtype"));
    }

    @Test
    public void policyWithRowsInUseIsNotDeleted() {
        TestHost.seed(YB, "[{id:7000,number:'FREE',entryentity:[{id:7001,classnumber:'01'}]}]");
        ListView list = TestHost.openList(YB, Collections.emptyMap());
        list.select(Arrays.asList(5000L, 7000L));
        OperationResult result = list.invokeOperation("delete");
        // Delete judges each policy on its own: the seeded 5000 stays, with one error, while the
        // free policy 7000 is deleted.
        assertEquals(Collections.singletonList("删除失败，不可删除被引用数据。"), result.getAllErrorOrValidateInfo());
        assertEquals(Collections.singletonList(5000L), list.getRows().stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void onlyOnePolicyPerSystemAreaAndTypeIsEnabled() {
        TestHost.seed(YB, "[{id:7000,number:'A',depreciationtype:'ybzj',taxationsys:11,taxarea:21,enable:'0'},"
                + "{id:7100,number:'B',depreciationtype:'ybzj',taxationsys:12,taxarea:24,enable:'0'},"
                + "{id:7200,number:'C',depreciationtype:'ybzj',taxationsys:12,taxarea:24,enable:'0'}]");
        // A is refused because its system and area already have an enabled policy. B and C share
        // system 12 and area 24, so only B, the earlier one in the batch, is enabled and C is
        // refused.
        OperationResult result = OperationServiceHelper.executeOperate("enable", YB, new Object[]{7000L, 7100L, 7200L}, OperateOption.create());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().stream().allMatch(m -> String.valueOf(m).startsWith("启用失败，相同税制和辖区已存在可用的")));
        assertEquals(Collections.singletonList(7100L), result.getSuccessPkIds());
    }

    @Test
    public void serverSaveChecksAreaAndRows() {
        DynamicObject policy = DataStore.get().loadReference(YB, 5000L);
        policy.set("taxarea", 23L);
        // The server save repeats the client checks: first disabled area 23, then an end of
        // 2099-12-30 that is not a month end, then a second code 01 row with another name.
        OperationResult result = OperationServiceHelper.executeOperate("save", YB, new DynamicObject[]{policy}, OperateOption.create());
        assertEquals("该税收辖区已禁用，无法保存。", result.getMessage());
        policy.set("taxarea", 21L);
        policy.getDynamicObjectCollection("entryentity").get(0).set("enddate", "2099-12-30");
        result = OperationServiceHelper.executeOperate("save", YB, new DynamicObject[]{policy}, OperateOption.create());
        assertEquals("有效期止必须是月末。", result.getMessage());
        DynamicObject row = policy.getDynamicObjectCollection("entryentity").addNew();
        policy.getDynamicObjectCollection("entryentity").get(0).set("enddate", "2099-12-31");
        row.set("classnumber", "01");
        row.set("class", "其他");
        row.set("startdate", "2030-01-01");
        // The save is run under the accelerated-depreciation entity key, and the message wording
        // follows the entity key that was passed.
        result = OperationServiceHelper.executeOperate("save", "tpo_js_depreciation", new DynamicObject[]{policy}, OperateOption.create());
        assertEquals("该加速折旧类别编码下存在名称不同的加速折旧类别，请核对信息。", result.getMessage());
    }

    @Test
    public void serverSaveChecksEveryPolicyOfABatchAndNeedsStartDates() {
        TestHost.seed(YB, "[{id:7000,number:'NOSTART',taxarea:21,entryentity:[{id:7001,classnumber:'01',class:'房屋'}]}]");
        DynamicObject disabledArea = DataStore.get().loadReference(YB, 5000L);
        disabledArea.set("taxarea", 23L);
        // Every policy in the batch is checked and its error is reported in batch order; policy
        // 7000's row has no start date. With both failing, nothing is saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", YB,
                new DynamicObject[]{disabledArea, DataStore.get().loadReference(YB, 7000L)}, OperateOption.create());
        assertEquals(Arrays.asList("该税收辖区已禁用，无法保存。", "有效期起不能为空。"), result.getAllErrorOrValidateInfo());
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
