/*
 * Drives the refund list over the refund-list script, checking how custom parameters become filter
 * defaults and row restrictions, how a period search is rewritten, which conditions a search
 * keeps, where the declaration-number link leads and that operations reload rows. Helpers turn
 * parameter pairs into the list's custom map, read the primary keys of visible rows and pick lines
 * out of the view's shown log. Several assertions read the latest shown line with a prefix, so
 * each check must follow the call that produced its line.
 */
package kd.taxc.tpo.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.host.DataStore;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.TestHost;

/** The refund list (jobs J58 to J62), over the rows of the refund-list script. */
public class TaxRefundInfoListTest {
    private static final String REFUNDS = "tpo_tax_refund_info";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/refund-list.json");
    }

    /**
     * Takes key and value pairs, for example open("a", "1", "b", "2") gives {a=1, b=2}; an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static ListView open(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return TestHost.openList(REFUNDS, map);
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Parses the payload into filter kind mapped to entries, each entry mapping a key such as
     * FieldName to its values.
     */
    private static void search(ListView list, String values) {
        list.search(JSON.parseObject(values, new TypeReference<Map<String, List<Map<String, List<Object>>>>>() {
        }));
    }

    /**
     * Returns the last shown line with the prefix, or an empty string when none has it, so a later
     * line of the same kind hides earlier ones.
     */
    private static String shownLine(ListView list, String start) {
        return list.getShown().stream().filter(l -> l.startsWith(start)).reduce((a, b) -> b).orElse("");
    }

    @Test
    public void periodShowsAsARangeAndCallerSetsFilterDefaultsAndTypes() {
        // declaretype is comma-separated; it becomes a two-value filter default and limits the
        // rows to 201 and 203.
        ListView list = open("declaretype", "drawback,tcvat_taxrefund", "startdate", "2024-01-01");
        assertEquals("filters {\"org.name\":[\"\"],\"startdate\":[\"2024-01-01\"],\"declaretype\":[\"drawback\",\"tcvat_taxrefund\"]}",
                shownLine(list, "filters"));
        assertEquals(Arrays.asList(201L, 203L), ids(list));
        // A row's period is shown as one cell running from the quarter's start to its end.
        assertTrue(shownLine(list, "rows").contains("\"startdate\":\"2024年01月01日-2024年03月31日\""));
        // orgdefault true fills the org.name default and leaves startdate empty.
        assertTrue(shownLine(open("orgdefault", "true"), "filters").startsWith("filters {\"org.name\":[\"本组织\"],\"startdate\":[]"));
    }

    @Test
    public void periodSearchTestsTheUpperBoundAgainstThePeriodEnd() {
        ListView list = open();
        // Searching startdate from 2024-01-01 to before 2024-04-01 keeps 201, 203 and 204, and the
        // upper bound is applied as enddate <= 2024-04-01.
        search(list, "{schemefilter:[{FieldName:['startdate'],Compare:['>='],Value:['2024-01-01']},"
                + "{FieldName:['startdate'],Compare:['<'],Value:['2024-04-01']}]}");
        assertEquals(Arrays.asList(201L, 203L, 204L), ids(list));
        assertTrue(list.getFilters().stream().anyMatch(f -> "enddate <= 2024-04-01".equals(f.toString())));
    }

    @Test
    public void searchKeepsOnlyTheConditionsItRecorded() {
        ListView list = open();
        // The declaretype parameter and the isvoucher list filter are set after opening and take
        // effect on refresh; record 205, seeded with isvoucher 1, is left out.
        list.getFormShowParameter().getCustomParams().put("declaretype", "drawback,etrsc,jzjt_tssqb");
        ((kd.bos.list.ListShowParameter) list.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("isvoucher", "=", "0"));
        TestHost.seed(REFUNDS, "[{id:205,declarenum:'SBB00000005',declaretype:'etrsc',org:2,isvoucher:'1'}]");
        list.refresh();
        assertEquals(Arrays.asList(201L, 202L, 204L), ids(list));
        search(list, "{schemefilter:[{FieldName:['org.name'],Compare:['='],Value:['华南公司']}],fastfilter:[{FieldName:['declarenum'],Value:['0000']}]}");
        // 205 now appears despite isvoucher 1, so this search drops the filter set before it, and
        // the search at 247 likewise drops the org and number conditions.
        assertEquals(Arrays.asList(204L, 205L), ids(list));
        search(list, "{customfilter:[{FieldName:['declarenum'],Compare:['='],Value:['SBB00000001']}]}");
        assertEquals(Collections.singletonList(201L), ids(list));
    }

    @Test
    public void declarationNumberOpensTheSourceDeclaration() {
        ListView list = open();
        // Row 0's link opens a drawback declaration; the regex strips everything before the first
        // brace to leave the passed parameters as JSON.
        list.hyperlink("declarenum", 0);
        assertTrue(shownLine(list, "opened").startsWith("opened tcetr_drawback_declare_show "));
        JSONObject opened = JSON.parseObject(shownLine(list, "opened").replaceFirst("^[^{]*", ""));
        assertEquals("{\"id\":401,\"operation\":\"read\",\"orgId\":1,\"refresh\":false,\"skssqq\":\"2024-01-01\","
                + "\"skssqz\":\"2024-03-31\",\"templateType\":\"drawback\"}", opened.getString("declareRequestData"));
        assertEquals("401", opened.getString("sbbid"));
        assertEquals("drawback", opened.getString("type"));
        assertEquals("quarter", opened.getString("taxlimit"));
        assertEquals("caption 免抵退税申报", shownLine(list, "caption"));
        list.hyperlink("declarenum", 1);
        // Row 1 opens a form with two draft ids, while row 2 opens one without draftIds.
        assertTrue(shownLine(list, "opened").startsWith("opened tcvat_jzjt_tssqb_declare {\"declarenumber\":\"SBB00000002\",\"draftIds\":\"301,302\","));
        assertEquals("caption 退税申请表", shownLine(list, "caption"));
        list.hyperlink("declarenum", 2);
        assertTrue(shownLine(list, "opened").startsWith("opened tcvat_taxrefund_declare_show "));
        assertTrue(!shownLine(list, "opened").contains("draftIds"));
    }

    @Test
    public void refundAndVoucherOperationsReloadTheList() {
        ListView list = open();
        list.select(Collections.singletonList(201L));
        // Counting shown lines first limits the check to lines the operation produced; two rows
        // lines mean the list was reloaded twice.
        int before = list.getShown().size();
        list.invokeOperation("confirmtaxrefund");
        List<String> after = list.getShown().subList(before, list.getShown().size());
        assertEquals(2, after.stream().filter(l -> l.startsWith("rows")).count());
        assertEquals("1", DataStore.get().loadReference(REFUNDS, 201L).getString("taxrefundstatus"));
        list.invokeOperation("generatevoucher");
        assertEquals("1", DataStore.get().loadReference(REFUNDS, 201L).getString("isvoucher"));
    }
}
