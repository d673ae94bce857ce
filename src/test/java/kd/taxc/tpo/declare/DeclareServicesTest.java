/*
 * Calls the tax services directly, without forms. It covers writing payment numbers back to
 * payment records, finding taxpayer information for a period, describing assist-list cells,
 * listing the user's permitted organisations and zipping export files. The payInfo and params
 * helpers build the inputs, and stored records come from the script seeded before each test.
 */
package kd.taxc.tpo.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.DeclareMainDataParamsDto;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.assist.AssistEntryListService;
import kd.taxc.tpo.business.declare.DeclarePayServiceHelper;
import kd.taxc.tpo.business.declare.NxxDeclareMainService;
import kd.taxc.tpo.business.org.OrgService;
import kd.taxc.tpo.common.dataexport.DataExportUtil;
import kd.taxc.tpo.common.vo.ResultResponse;

/** The declaration payment, taxpayer information, assist list, organisation and export services. */
public class DeclareServicesTest {
    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/services.json");
    }

    /**
     * Builds one payment result for the first quarter of 2024. One string serves as both id and
     * e-tax number, and the ticket number is that string with a 'YZ-' prefix, so DZ1 gives
     * 'YZ-DZ1'. Org 1 gets one fixed name and every other org the other.
     */
    private static Map<String, Object> payInfo(long org, long zsxm, long zspm, String dzsph) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", dzsph);
        m.put("org", org);
        m.put("orgname", org == 1 ? "华东公司" : "华南公司");
        m.put("zsxm", zsxm);
        m.put("zspm", zspm);
        m.put("skssqq", Values.parseDate("2024-01-01"));
        m.put("skssqz", Values.parseDate("2024-03-31"));
        m.put("dzsph", dzsph);
        m.put("yzpzxh", "YZ-" + dzsph);
        return m;
    }

    /**
     * Every query starts on 2024-01-01 with the annual declare type; only tax type, org and end
     * date vary.
     */
    private static DeclareMainDataParamsDto params(String taxType, long org, String end) {
        DeclareMainDataParamsDto dto = new DeclareMainDataParamsDto();
        dto.setTaxType(taxType);
        dto.setOrgId(org);
        dto.setStartDate(Values.parseDate("2024-01-01"));
        dto.setEndDate(Values.parseDate(end));
        dto.setDeclareType("qysds_nd");
        return dto;
    }

    @Test
    public void paymentNumbersGoToTheOnePaymentRecordOfTheItemOrTheFee() {
        // DZ1 and DZ2 each match one record. DZ3's org has several records for the item and DZ4's
        // has none. The call fails if any item fails and lists one line per failure in input
        // order, yet the matched records are still written and record 503 is left untouched.
        ResultResponse r = DeclarePayServiceHelper.setElectrictaxnoAndYspzno(Arrays.asList(payInfo(1, 1, 0, "DZ1"),
                payInfo(1, 9, 1101, "DZ2"), payInfo(2, 1, 0, "DZ3"), payInfo(1, 5, 0, "DZ4")));
        assertFalse(r.getSuccess());
        assertEquals("【华南公司】【增值税】【2024-01-01至2024-03-31】凭证反写失败：该税务组织在对应的所属期中存在多张该征收项目的缴款单，无法匹配\n"
                + "【华东公司】【城市维护建设税】【2024-01-01至2024-03-31】凭证反写失败：该税务组织在对应的所属期中无该征收项目的缴款单\n", r.getMessage());
        assertEquals("DZ1", DataStore.get().loadReference("bdtaxr_pay_record", 501L).getString("electrictaxno"));
        assertEquals("YZ-DZ1", DataStore.get().loadReference("bdtaxr_pay_record", 501L).getString("yspzno"));
        assertEquals("DZ2", DataStore.get().loadReference("bdtaxr_pay_record", 502L).getString("electrictaxno"));
        assertNull(DataStore.get().loadReference("bdtaxr_pay_record", 503L).getString("electrictaxno"));
        // A batch whose every item matches reports success.
        assertTrue(DeclarePayServiceHelper.setElectrictaxnoAndYspzno(Collections.singletonList(payInfo(1, 1, 0, "DZ5"))).getSuccess());
    }

    @Test
    public void taxpayerInformationIsTheOneOfThePeriodOrTheLatestInside() {
        // Org 1 has two records in 2024. The latest record within the period is 601 for the full
        // year and 602 when the period ends on 2024-09-30, and an org with none gives null.
        assertEquals(2, NxxDeclareMainService.queryDeclareMain(params("qysds", 1, "2024-12-31")).length);
        assertEquals(601L, NxxDeclareMainService.queryLastDeclareMainWithinTaxPeriod(params("qysds", 1, "2024-12-31")).getLong("id"));
        assertEquals(602L, NxxDeclareMainService.queryLastDeclareMainWithinTaxPeriod(params("qysds", 1, "2024-09-30")).getLong("id"));
        assertNull(NxxDeclareMainService.queryLastDeclareMainWithinTaxPeriod(params("qysds", 9, "2024-12-31")));
        assertEquals(Long.valueOf(603), NxxDeclareMainService.queryDeclareMainId(Collections.singletonList(new QFilter("org", "=", 2L))));
        // With no match the id lookup returns 0, not null.
        assertEquals(Long.valueOf(0), NxxDeclareMainService.queryDeclareMainId(Collections.singletonList(new QFilter("org", "=", 9L))));
        assertEquals("A", NxxDeclareMainService.queryDeclareMainById(602L).getString("billstatus"));
    }

    @Test
    public void assistCellsGiveTheirHiddenFieldsAndTheKeyName() {
        // A three-part cell key yields four hidden fields, and a two-part key yields none.
        assertEquals(Arrays.asList("policy", "filterwhere", "startdate", "enddate"),
                AssistEntryListService.getFieldHideList("tcvat_ybnsr_gjncpzjxshd#0#policy"));
        assertEquals(Collections.emptyList(), AssistEntryListService.getFieldHideList("tcvat_gjncpzjxshd#tcvat_gjncpzjxsmxdt"));
        assertEquals("开始日期", AssistEntryListService.getKeyName("tcvat_ybnsr_gjncpzjxshd#0#startdate"));
        // An unknown field or an unknown form gives null; an empty key gives an empty map.
        assertNull(AssistEntryListService.getKeyName("tcvat_ybnsr_gjncpzjxshd#0#nofield"));
        assertNull(AssistEntryListService.getKeyName("tcvat_unknown#0#startdate"));
        assertEquals(Collections.emptyMap(), AssistEntryListService.getCellData(""));
    }

    @Test
    public void permittedOrganisationsAreTheCurrentUsersGrants() {
        // Only grants of the asked permission count: view gives orgs 1 and 2, and delete gives
        // none.
        assertEquals(Arrays.asList(1L, 2L), OrgService.getAllPermOrgs("tpo", "tpo_rule_collect", "view"));
        assertEquals(Collections.emptyList(), OrgService.getAllPermOrgs("tpo", "tpo_rule_collect", "delete"));
    }

    @Test
    public void exportZipsOneEntryPerFile() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        files.put("b/c.txt", "world".getBytes(StandardCharsets.UTF_8));
        // Entries come out in the map's insertion order, with the folder part kept in the name,
        // and each entry holds its file's bytes.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(DataExportUtil.zipFiles(files)))) {
            assertEquals("a.txt", zip.getNextEntry().getName());
            assertEquals("hello", new java.util.Scanner(zip, "UTF-8").next());
            assertEquals("b/c.txt", zip.getNextEntry().getName());
            assertNull(zip.getNextEntry());
        }
    }
}
