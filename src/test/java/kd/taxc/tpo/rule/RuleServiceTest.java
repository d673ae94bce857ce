/*
 * Checks RuleService directly: downloading library rules to organisations, choosing the create
 * org, and the general-taxpayer test. Rows come from rules.json, and the request user and org are
 * set to 1 before each test. Download results are read back from the returned message, from
 * tpo_download_history rows per org and from the copied rule rows in their target entities.
 */
package kd.taxc.tpo.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.rule.RuleService;

/** Downloading library rules to organisations, and the rules the rule list rests on (rules.json seeds the store). */
public class RuleServiceTest {
    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/rules.json");
        RequestContext.get().setCurrUserId(1);
        RequestContext.get().setOrgId(1);
    }

    private static List<String> history(long org) {
        // Keeps store order and renders each row of the org as "sourcerule:issuccess", so one list
        // compares both the rules and their outcomes.
        return DataStore.get().load("tpo_download_history").stream().filter(h -> h.getLong("org") == org)
                .map(h -> h.getLong("sourserule") + ":" + h.getInt("issuccess")).collect(Collectors.toList());
    }

    @Test
    public void downloadCopiesEachRuleToEachOrganisation() {
        // Seven rules go to orgs 1 and 2; the message lists org 1's results first, then org 2's,
        // one line per rule.
        String message = RuleService.downloadRule(Arrays.asList(11L, 12L, 13L, 14L, 15L, 16L, 17L), Arrays.asList(1L, 2L), "private");
        // Rule 15 fails with a format error for both orgs; for org 2, rule 11 already exists and
        // the private rules 12, 13 and 16 are skipped because org 2 is a small-scale taxpayer.
        assertEquals("规则：“收入规则A”下载成功。\n规则：“转出规则B”下载成功。\n规则：“免抵退规则C”下载成功。\n规则：“收入成本规则D”下载成功。\n"
                + "规则：“损坏规则E”数据格式错误。\n规则：“抵扣规则F”下载成功。\n规则：“利润规则G”下载成功。\n规则：“收入规则A”已存在。\n"
                + "“分公司”组织为小规模纳税人，无需下载自用的“转出规则B”。\n“分公司”组织为小规模纳税人，无需下载自用的“免抵退规则C”。\n"
                + "规则：“收入成本规则D”下载成功。\n规则：“损坏规则E”数据格式错误。\n“分公司”组织为小规模纳税人，无需下载自用的“抵扣规则F”。\n"
                + "规则：“利润规则G”下载成功。\n", message);
        assertEquals(Arrays.asList("11:1", "12:1", "13:1", "14:1", "15:0", "16:1", "17:1"), history(1));
        // Skipped, existing and failed rules are all recorded with issuccess 0.
        assertEquals(Arrays.asList("11:0", "12:0", "13:0", "14:1", "15:0", "16:0", "17:1"), history(2));
        DynamicObject copy = DataStore.get().load("tcvat_rule_rollout").get(0);
        // The rollout copy keeps name and number, takes org 1 and ruletype private, and starts
        // disabled.
        assertEquals("转出规则B TOIT-01 1 private 0", copy.getString("name") + " " + copy.getString("number") + " "
                + copy.getLong("org") + " " + copy.getString("ruletype") + " " + copy.getString("enable"));
        // Rule 14 or 17 reaches org 2 as one tccit_year_rule row.
        assertEquals(1, DataStore.get().load("tccit_year_rule").stream().filter(r -> r.getLong("org") == 2).count());
        // Rule 15 gets its download-history flag "1" even though both of its downloads failed.
        assertEquals("1", DataStore.get().loadReference("tpo_rule", 15L).getString("dowloadhistory"));
    }

    @Test
    public void publicRulesGoToSmallScaleTaxpayersToo() {
        // As a public rule, rule 13 is downloaded to small-scale org 2.
        assertEquals("规则：“免抵退规则C”下载成功。\n",
                RuleService.downloadRule(Collections.singletonList(13L), Collections.singletonList(2L), "public"));
    }

    @Test
    public void createOrgIsTheChosenTaxpayerOrElseTheDefaultOne() {
        // A single org 2 is returned as chosen, while org 3 and the pair 2 and 4 fall back to 1.
        assertEquals(Long.valueOf(2), RuleService.getCreateOrgId(Collections.singletonList(2L)));
        assertEquals(Long.valueOf(1), RuleService.getCreateOrgId(Collections.singletonList(3L)));
        assertEquals(Long.valueOf(1), RuleService.getCreateOrgId(Arrays.asList(2L, 4L)));
        RequestContext.get().setOrgId(3);
        // With no org given and request org 3, the result is 0.
        assertEquals(Long.valueOf(0), RuleService.getCreateOrgId(Collections.emptyList()));
    }

    @Test
    public void onlyGeneralTaxpayersMayAddPrivateRulesOfTheirType() {
        List<DynamicObject> mains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Arrays.asList(1L, 2L)).getData();
        // With private rules, only org 1's tax categories pass the general-taxpayer test; public
        // rules pass even with null categories, while private rules with null categories fail.
        assertTrue(RuleService.isybnsr(mains.get(0).getDynamicObjectCollection("categoryentryentity"), "private", false));
        assertFalse(RuleService.isybnsr(mains.get(1).getDynamicObjectCollection("categoryentryentity"), "private", false));
        assertTrue(RuleService.isybnsr(null, "public", false));
        assertFalse(RuleService.isybnsr(null, "private", false));
    }
}
