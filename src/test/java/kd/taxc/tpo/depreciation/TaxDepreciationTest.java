/*
 * Tests the depreciation-method bill and list, whose system and area fields are multi-select. It
 * also tests the service helper's queries over policies, methods and the asset records that cite
 * them. The ids helper turns a multi-select value into its list of base-data ids, so the
 * assertions can compare plain lists.
 */
package kd.taxc.tpo.depreciation;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.depreciation.TaxDepreciationServiceHelper;

/** Depreciation-method form and list (jobs J11 to J17) and the service helper's lookups. */
public class TaxDepreciationTest {
    private static final String METHOD = "tpo_depreciation";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("examples/depreciation.json");
    }

    private static Object ids(Object collection) {
        // Each row of a multi-select collection holds the chosen record's id in fbasedataid_id.
        return ((DynamicObjectCollection) collection).stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    public void newMethodGetsChinaSystemAndArea() {
        FormView bill = TestHost.openList(METHOD, Collections.emptyMap()).showBill(null);
        assertEquals(Collections.singletonList(11L), ids(bill.getModel().getValue("taxationsys")));
        // Unlike a policy, a new method defaults to area 22.
        assertEquals(Collections.singletonList(22L), ids(bill.getModel().getValue("taxarea")));
    }

    @Test
    public void methodListDropsCodeSearchAndOffersEnabledSystems() {
        TestHost.seed("bd_taxationsys", "[{id:13,number:'003',enable:false}]");
        ListView list = TestHost.openList(METHOD, Collections.emptyMap());
        assertTrue(shows(list, "fast filters [name]"));
        // The filter path goes through fbasedataid because systems are multi-select, and disabled
        // system 13 is left out.
        assertEquals(Arrays.asList(11L, 12L), list.filterColumn("taxationsys.fbasedataid.name"));
    }

    @Test
    public void presetMethodIsLocked() {
        TestHost.seed(METHOD, "[{id:8000,number:'SYS',issystem:'1'}]");
        FormView bill = TestHost.open(METHOD, 8000L, Collections.emptyMap());
        assertFalse(bill.isEnable("depreciationformula"));
    }

    @Test
    public void areaPickerNeedsASystemAndFollowsItsCountries() {
        FormView bill = TestHost.open(METHOD, null, Collections.emptyMap());
        // A set of systems limits the areas to the systems' countries. An empty set clears the
        // areas, and the picker then returns null and shows a tip.
        bill.getModel().setValue("taxationsys", new Long[]{12L});
        assertEquals(Collections.singletonList(24L), bill.f7("taxarea", 0, null));
        bill.getModel().setValue("taxationsys", new Long[0]);
        assertEquals(Collections.emptyList(), ids(bill.getModel().getValue("taxarea")));
        assertNull(bill.f7("taxarea", 0, null));
        assertTrue(shows(bill, "tip: 请先选择税收制度。"));
    }

    @Test
    public void savingChecksSystemsAndAreas() {
        TestHost.seed("bd_taxationsys", "[{id:13,number:'003',enable:false,countryid:2}]");
        FormView bill = TestHost.open(METHOD, null, Collections.emptyMap());
        // The save checks run in this order: any disabled system among those chosen, then any
        // disabled area, then an area outside the systems' countries. Areas 21 and 22 both pass
        // with system 11.
        bill.getModel().setValue("taxationsys", new Long[]{11L, 13L});
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 存在禁用的税收制度，无法保存。"));
        bill.getModel().setValue("taxationsys", new Long[]{11L});
        bill.getModel().setValue("taxarea", new Long[]{23L});
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 存在禁用的税收辖区，无法保存。"));
        bill.getModel().setValue("taxarea", new Long[]{24L});
        assertNull(bill.invokeOperation("save"));
        assertTrue(shows(bill, "error: 税收制度与税收辖区不匹配，无法保存。"));
        bill.getModel().setValue("taxarea", new Long[]{21L, 22L});
        assertTrue(bill.invokeOperation("save").isSuccess());
    }

    @Test
    public void helperFindsEnabledEntriesAndCitations() {
        TestHost.seed("tpo_yb_depreciation", "[{id:7000,number:'B',depreciationtype:'ybzj',taxationsys:12,taxarea:24,enable:'1',"
                + "entryentity:[{id:7001,depreciation:8000},{id:7002}]}]");
        TestHost.seed(METHOD, "[{id:8000,number:'M'},{id:8100,number:'N'}]");
        TestHost.seed("tdm_asset_taxc_card", "[{id:92,taxdepreciation:8100,quicktaxassetclass:7002}]");
        TestHost.seed("tdm_asset_mapping", "[{id:93,entryentity:[{taxassettype:7001}]}]");
        // With no arguments, the entries of every enabled general policy come back, seeded 5002
        // included; with system 12 and area 24, only B's two entries come back.
        assertEquals(Arrays.asList(5002L, 7001L, 7002L), TaxDepreciationServiceHelper.queryYbDepreciationEntryIds());
        assertEquals(Arrays.asList(7001L, 7002L), TaxDepreciationServiceHelper.queryYbDepreciationEntryIds(12L, 24L));
        // A method counts as cited when a policy entry or an asset card names it: 8000 is cited by
        // entry 7001 and 8100 by card 92.
        assertEquals(Arrays.asList(8000L, 8100L), TaxDepreciationServiceHelper.isCiteDepreciationId());
        // Cited entries come back as 5002, then card 92's quick class 7002, then mapping 93's
        // 7001.
        assertEquals(Arrays.asList(5002L, 7002L, 7001L), TaxDepreciationServiceHelper.isCiteDepreciationPolicyEntryId());
        // Another number with system 12, area 24 and type 'ybzj' finds policy B. B's own number is
        // excluded, so that check gives false.
        assertTrue(TaxDepreciationServiceHelper.isExistDepreciation("tpo_yb_depreciation", "X", 12L, 24L, "ybzj"));
        assertFalse(TaxDepreciationServiceHelper.isExistDepreciation("tpo_yb_depreciation", "B", 12L, 24L, "ybzj"));
    }
}
