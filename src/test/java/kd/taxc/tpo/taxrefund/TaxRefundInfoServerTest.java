/*
 * Calls the refund service directly over the services script and checks its query, save,
 * save-or-update and delete results against stored refund records. A failing call returns a
 * response whose data is a list of error maps with errormsg and failnum, checked by position,
 * while the valid entries of the same batch are still stored. refund builds a complete record so
 * each test can break one field at a time.
 */
package kd.taxc.tpo.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Values;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.taxrefund.TaxRefundInfoServer;
import kd.taxc.tpo.common.vo.ResultResponse;

/** The refund service: query, save, replace and delete refund records, and the checks they rest on. */
public class TaxRefundInfoServerTest {
    /**
     * JUnit creates a new test object per test method, so each test gets its own server instance.
     */
    private final TaxRefundInfoServer server = new TaxRefundInfoServer();

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/services.json");
    }

    /**
     * A full third-quarter 2024 drawback record with fixed organisation, tax category, currency,
     * tax office and creator; the caller picks only the number and amount.
     */
    private static Map<String, Object> refund(String declarenum, Object amount) {
        Map<String, Object> m = new HashMap<>();
        m.put("declarenum", declarenum);
        m.put("taxcategory", 1L);
        m.put("org", 1L);
        m.put("startdate", Values.parseDate("2024-07-01"));
        m.put("enddate", Values.parseDate("2024-09-30"));
        m.put("applicationdate", Values.parseDate("2024-10-08"));
        m.put("currency", 1L);
        m.put("refundableamount", amount);
        m.put("taxoffice", 7L);
        m.put("declaretype", "drawback");
        m.put("creator", 1L);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> errors(ResultResponse r) {
        // Asserting failure first makes a successful response fail here rather than at the cast.
        assertFalse(r.getSuccess());
        return (List<Map<String, Object>>) r.getData();
    }

    private static DynamicObject stored(String declarenum) {
        // The first stored refund with that declaration number, or null when there is none.
        return DataStore.get().load("tpo_tax_refund_info", new kd.bos.orm.query.QFilter("declarenum", "=", declarenum))
                .stream().findFirst().orElse(null);
    }

    @Test
    public void queryWidensPeriodsToWholeMonthsAndJoinsThemWithOr() {
        Map<java.util.Date, java.util.Date> periods = new HashMap<>();
        periods.put(Values.parseDate("2024-01-15"), Values.parseDate("2024-03-10"));
        // A mid-January to early-March period still finds 201; a second period adds 202, so
        // periods widen the result, and with no periods org 2 and etrsc give only 203.
        assertEquals(Collections.singletonList(201L), server.queryTaxRefundInfo(Arrays.asList(1L), Arrays.asList("drawback"),
                Arrays.asList(1L), periods));
        periods.put(Values.parseDate("2024-04-20"), Values.parseDate("2024-06-01"));
        assertEquals(Arrays.asList(201L, 202L), server.queryTaxRefundInfo(Arrays.asList(1L), Arrays.asList("drawback"),
                Arrays.asList(1L), periods));
        assertEquals(Collections.singletonList(203L), server.queryTaxRefundInfo(Arrays.asList(2L), Arrays.asList("etrsc"),
                Arrays.asList(1L), new HashMap<>()));
    }

    @Test
    public void saveKeepsValidEntriesWithFixedStatesAndReportsEachRejectedOne() {
        Map<String, Object> refunded = refund("D-003", new BigDecimal("99.99"));
        refunded.put("taxrefundstatus", "1");
        Map<String, Object> noOrg = refund("D-005", BigDecimal.ONE);
        noOrg.remove("org");
        Map<String, Object> noNumber = refund("D-007", BigDecimal.ONE);
        noNumber.remove("declarenum");
        // Errors follow batch order, skipping D-003, which is accepted: D-007 has no number and so
        // no failnum, D-004 has 14 integer digits, D-006 has 11 decimals, D-001 is already stored
        // and D-005 has no organisation.
        List<Map<String, Object>> errors = errors(server.saveTaxRefundInfo(Arrays.asList(refunded, noNumber,
                refund("D-004", new BigDecimal("12345678901234.5")), refund("D-006", new BigDecimal("0.12345678901")),
                refund("D-001", BigDecimal.TEN), noOrg)));
        assertEquals("缺少申报表编号字段", errors.get(0).get("errormsg"));
        assertNull(errors.get(0).get("failnum"));
        assertEquals("申报编号：D-004 ，应退金额整数位不得超过13位", errors.get(1).get("errormsg"));
        assertEquals("申报编号：D-006 ，应退金额小数位不得超过10位", errors.get(2).get("errormsg"));
        assertEquals("申报编号：D-001 ，已经生成过对应的退税信息数据，无需再次生成", errors.get(3).get("errormsg"));
        assertEquals("申报编号：D-005 ，缺少组织字段", errors.get(4).get("errormsg"));
        DynamicObject saved = stored("D-003");
        // The given taxrefundstatus 1 becomes 0, billstatus becomes C, and billno is a fresh SBB
        // number with eight digits, other than SBB00000001.
        assertEquals("0", saved.getString("taxrefundstatus"));
        assertEquals("C", saved.getString("billstatus"));
        assertTrue(saved.getString("billno").matches("SBB\\d{8}") && !"SBB00000001".equals(saved.getString("billno")));
        // A rejected entry leaves no record behind.
        assertNull(stored("D-004"));
        assertTrue(server.saveTaxRefundInfo(Collections.singletonList(refund("D-008", BigDecimal.ONE))).getSuccess());
    }

    @Test
    public void saveOrUpdateReplacesRecordsWithAnIdAndChecksNewOnes() {
        Map<String, Object> update = refund("D-002", new BigDecimal("850.00"));
        // With an id, the entry replaces record 202 as given: amount and isvoucher are taken and
        // billno and taxrefundstatus end up null, while the new D-001 entry is checked and
        // rejected with D-001 as failnum.
        update.put("id", 202L);
        update.put("isvoucher", "1");
        List<Map<String, Object>> errors = errors(server.saveOrUpdateTaxRefund(Arrays.asList(update, refund("D-001", BigDecimal.ONE))));
        assertEquals(1, errors.size());
        assertEquals("D-001", errors.get(0).get("failnum"));
        DynamicObject replaced = DataStore.get().loadReference("tpo_tax_refund_info", 202L);
        assertEquals(new BigDecimal("850.00"), replaced.getBigDecimal("refundableamount"));
        assertEquals("1", replaced.getString("isvoucher"));
        assertNull(replaced.getString("billno"));
        assertNull(replaced.getString("taxrefundstatus"));
    }

    @Test
    public void deleteKeepsRefundedRecordsAndRecordsWithVouchers() {
        // D-008 is both refunded and vouchered, and D-009 only vouchered, giving two different
        // refusals; D-006 is absent afterwards.
        TestHost.seed("tpo_tax_refund_info", "[{id:204,declarenum:'D-008',taxrefundstatus:'1',isvoucher:'1'},{id:205,declarenum:'D-009',isvoucher:'1'}]");
        List<Map<String, Object>> errors = errors(server.deleteTaxRefundInfo(Arrays.asList("D-008", "D-009", "D-006")));
        assertEquals("操作失败。申报表编号：D-008 的下游退税信息为未退税或未生成凭证时才能操作", errors.get(0).get("errormsg"));
        assertEquals("申报编号：D-009 退税信息凭证状态为已生成凭证不允许删除", errors.get(1).get("errormsg"));
        assertNull(stored("D-006"));
        // Deleting D-002 alone succeeds and removes its record.
        assertTrue(server.deleteTaxRefundInfo(Collections.singletonList("D-002")).getSuccess());
        assertNull(stored("D-002"));
    }
}
