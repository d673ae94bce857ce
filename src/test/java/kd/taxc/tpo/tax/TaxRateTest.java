/*
 * Exercises the tax-rate range list with its condition dialog, and the tax-rate entry list
 * filtered by taxpayer type and organisation. The condition tests open the dialog from a selected
 * range, set filter rows and read back both the stored condition text and the restored grid state.
 * The entry-list tests check which rows and merged rates are shown and which selections let the
 * list close. Every test starts from the tax-rates script, and some reseed range 82 to change what
 * the list shows.
 */
package kd.taxc.tpo.tax;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tpo.TestHost;

/** Conditions of the tax-rate ranges (J32 to J35) and the tax-rate selection list (J63 to J66). */
public class TaxRateTest {
    /**
     * A stored condition with one filter row on levytype with value B; it is the value expected on
     * range 83 and also the condition seeded onto range 82.
     */
    private static final String LEVY_B = "{\"_Type_\":\"FilterCondition\",\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"levytype\",\"value\":\"B\"}]}";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/taxrates.json");
    }

    /**
     * The range must be selected before the filter-config click, or the list shows an error
     * instead of a dialog; the newest child view is taken as the dialog just opened.
     */
    private static FormView conditionOf(ListView ranges, long range) {
        ranges.select(Collections.singletonList(range));
        ranges.itemClick("filterconfig");
        return ranges.getChildren().get(ranges.getChildren().size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Object compareTypes(FilterGrid grid, String field) {
        return grid.getFilterColumns().stream().filter(c -> field.equals(c.get("fieldName")))
                .map(c -> ((List<Object>) c.get("compareTypes")).toString()).findFirst().orElse(null);
    }

    @Test
    public void conditionDialogOffersTheTaxpayerAttributes() {
        FilterGrid grid = conditionOf(TestHost.openList("tpo_tcvat_taxrate", Collections.emptyMap()), 82L).getControl("filtergridap");
        Map<Object, Object> captions = grid.getFilterColumns().stream().collect(Collectors.toMap(c -> c.get("fieldName"), c -> c.get("fieldCaption")));
        // Captions come from the column set: retiredsoldiers has a display caption,
        // taxoffice.number a key-like caption, and registeraddress is not offered at all.
        assertEquals("法人/业主身份信息(retiredsoldiers)", captions.get("retiredsoldiers"));
        assertEquals("taxofficenumber", captions.get("taxoffice.number"));
        assertFalse(captions.containsKey("registeraddress"));
        // Compare-type sets differ by field; levytype offers the most, nine.
        assertEquals("[67, 83, 17, 34, 58, 59, 60]", compareTypes(grid, "taxoffice.number"));
        assertEquals("[67, 83, 17, 34]", compareTypes(grid, "actualaddress"));
        assertEquals("[67, 83, 17, 34, 58, 59, 60, 105, 106]", compareTypes(grid, "levytype"));
    }

    @Test
    public void conditionIsStoredOnTheRangeRestoredAndKeptOnCancel() {
        ListView ranges = TestHost.openList("tpo_tcvat_taxrate", Collections.emptyMap());
        ranges.itemClick("filterconfig");
        // With no row selected the dialog does not open and an error is shown.
        assertTrue(shows(ranges, "error: 至多选中一行记录"));
        FormView dialog = conditionOf(ranges, 82L);
        dialog.filter("filtergridap", JSON.parseArray("[{fieldName:'taxpayertype',compareType:'67',value:'ybnsr'}]", SimpleFilterRow.class));
        dialog.click("btnok");
        // OK writes the condition text onto the range record, and the list row shows it without
        // being reopened.
        assertEquals("taxpayertype = ybnsr", DataStore.get().loadReference("tpo_tcvat_taxrate", 82L).getString("filtercondition"));
        assertTrue(shows(ranges, "\"filtercondition\":\"taxpayertype = ybnsr\""));
        FilterGrid grid = conditionOf(ranges, 82L).getControl("filtergridap");
        assertEquals("[taxpayertype = ybnsr]", grid.getFilterGridState().getFilterCondition().getFilterRow().toString());
        // Cancelling range 83's dialog leaves its stored condition JSON exactly as seeded.
        conditionOf(ranges, 83L).click("btncancel");
        assertEquals(LEVY_B, DataStore.get().loadReference("tpo_tcvat_taxrate", 83L).getString("conditionjson"));
    }

    /**
     * Passes taxpayertype and org_id to the rate-entry list as its custom parameters.
     */
    private static ListView rates(String taxpayertype, long org) {
        return TestHost.openList("tpo_tcvat_taxrateentry", JSON.parseObject("{taxpayertype:'" + taxpayertype + "',org_id:" + org + "}"));
    }

    @Test
    public void listShowsTodaysGeneralRangeMergedWithTheOrganisationsOwnRanges() {
        ListView list = rates("ybnsr", 1L);
        // For ybnsr and org 1 four rows show in id order, and the iscontainnow column is hidden.
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L), list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
        assertFalse(list.isVisible("iscontainnow"));
        // Several rates and methods of one row are merged into one cell, rates joined by 、 and
        // each method bracketed.
        assertTrue(shows(list, "{\"id\":1001,\"number\":\"101\",\"taxrate\":\"9%、13%、3%\",\"taxmethod\":\"【一般计税】【按3%简易征收】\"}"));
        assertTrue(shows(list, "{\"id\":1002,\"number\":\"201\",\"taxrate\":\"13%\",\"taxmethod\":\"【一般计税】\"}"));
        assertTrue(shows(list, "{\"id\":1003,\"number\":\"301\",\"taxrate\":\"6%、5%\",\"taxmethod\":\"【一般计税】【按5%简易征收】\"}"));
        // A non-general range whose condition matches levytype B narrows row 1001 to 13% and one
        // method; with a retiredsoldiers condition at 138 the merged rates return, so row 1001
        // depends on the seeded range's condition.
        TestHost.seed("tpo_tcvat_taxrate", "[{id:82,taxpayertype:'ybnsr',general:'0',startdate:'2020-01-01',conditionjson:'" + LEVY_B.replace("\"", "\\\"") + "'}]");
        assertTrue(shows(rates("ybnsr", 1L), "{\"id\":1001,\"number\":\"101\",\"taxrate\":\"13%\",\"taxmethod\":\"【一般计税】\"}"));
        String retired = LEVY_B.replace("levytype", "retiredsoldiers").replace("\"B\"", "\"1\"");
        TestHost.seed("tpo_tcvat_taxrate", "[{id:82,taxpayertype:'ybnsr',general:'0',startdate:'2020-01-01',conditionjson:'" + retired.replace("\"", "\\\"") + "'}]");
        assertTrue(shows(rates("ybnsr", 1L), "{\"id\":1001,\"number\":\"101\",\"taxrate\":\"9%、13%、3%\",\"taxmethod\":\"【一般计税】【按3%简易征收】\"}"));
        // For xgmnsr and org 2 the list has no rows.
        assertTrue(rates("xgmnsr", 2L).getRows().isEmpty());
    }

    /**
     * Clears the shown log before closing, so the result is "closed" or else the first message
     * this close produced.
     */
    private static String close(ListView list, Long... ids) {
        list.select(Arrays.asList((Object[]) ids));
        list.getShown().clear();
        list.close();
        return list.isClosed() ? "closed" : list.getShown().get(0);
    }

    @Test
    public void closeRefusesSelectionsThatMixCategoriesOrShareNoRate() {
        ListView general = rates("ybnsr", 1L);
        // Each pair trips one refusal: 1001 with 1002 mixes two categories, 1001/1003 and
        // 1002/1004 mix one with the third, 1003/1004 share no rate, and for xgmnsr 1001/1003
        // names all three categories.
        assertEquals("error: 货物类和劳务类税收业务类型不允许同时选择，请分别配置规则！", close(general, 1001L, 1002L));
        assertTrue(close(general, 1001L, 1003L).contains("货物类和销售服务、无形资产、不动产类"));
        assertTrue(close(general, 1002L, 1004L).contains("劳务类和销售服务、无形资产、不动产类"));
        assertEquals("error: 所选的税收业务分类没有相同的税率, 请重新选择！", close(general, 1003L, 1004L));
        assertTrue(close(rates("xgmnsr", 2L), 1001L, 1003L).contains("货物类、劳务类和销售服务、无形资产、不动产类"));
        // A single row closes the list, which then has no parent view.
        assertEquals("closed", close(general, 1001L));
        assertNull(general.getParentView());
    }
}
