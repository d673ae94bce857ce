/*
 * Drives the tpo_rule list with its rule-group tree over the rows seeded from rules.json. Tests
 * open the list with custom params, pick a tree node and rows through at, invoke operations or
 * links, then check what the list showed or which child form it opened. The helper last turns the
 * newest child into the text "formId customParams" so that an opened form and its params are
 * compared in one assertion. The request's current user and org are set to 1, which the permission
 * and create-org checks depend on.
 */
package kd.taxc.tpo.rule;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tpo.TestHost;

/** The rule library by rule group and its download history (rules.json seeds the store). */
public class RuleListTest {
    /**
     * Tree node ids of two rule groups, named after their labels in the tree text below.
     */
    private static final String INCOME = "1870263476069751808";
    private static final String ROLLOUT = "1870265525532515328";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/rules.json");
        // User 1 and org 1 are the request context that the permission and default-org checks
        // read.
        RequestContext.get().setCurrUserId(1);
        RequestContext.get().setOrgId(1);
    }

    private static ListView rules(String params) {
        // Custom params are written as JSON text to keep each call short.
        return TestHost.openList("tpo_rule", JSON.parseObject(params));
    }

    private static ListView at(String node, Long... selected) {
        ListView list = rules("{}");
        list.clickNode(node);
        // Selects rows by primary key after the node click, so the selection belongs to that
        // node's rows.
        list.select(Arrays.asList((Object[]) selected));
        return list;
    }

    private static Object last(ListView list) {
        // Takes the newest child, since a test may open several forms from one list.
        FormView child = list.getChildren().get(list.getChildren().size() - 1);
        return child.getFormShowParameter().getFormId() + " " + child.getFormShowParameter().getCustomParams();
    }

    @Test
    public void treeAndRootRowsKeepToTheGivenGroups() {
        // The parent param limits the tree under the root to groups 1 and 1928961577395311616 and
        // their children.
        ListView list = rules("{parent: [1, 1928961577395311616]}");
        assertTrue(shows(list, "tree 0 规则汇总 [1 增值税规则 [" + INCOME + " 收入规则, " + ROLLOUT + " 进项转出规则, "
                + "1870266309020112896 免抵退规则], 1928961577395311616 收入成本规则]"));
        // The unfiltered root shows all 5 rows of those groups.
        assertEquals(5, list.getRows().size());
        list.clickNode(INCOME);
        // Clicking the income group narrows the rows to rules 11 and 15, in that order.
        assertEquals(Arrays.asList(11L, 15L), Arrays.asList(list.getRows().stream().map(r -> r.getPkValue()).toArray()));
        // Ids with no group row still appear as nodes under the root, named from their ids, listed
        // 70 before 60.
        assertTrue(shows(rules("{parent: [60, 70]}"), "tree 0 规则汇总 [70 分组70, 60 分组60]"));
    }

    @Test
    public void businessDownloadHidesNewAndDelete() {
        // Opened for a download from business, the list hides the new and delete buttons.
        assertTrue(shows(rules("{operateSource: 'downloadFromBusiness'}"), "visible false: tblnew,tbldel"));
    }

    @Test
    public void orgPickerOffersActiveTaxpayersOnly() {
        // Only orgs 1 and 2 are offered in the create-org filter.
        assertEquals(Arrays.asList(1L, 2L), rules("{}").filterColumn("createorg"));
    }

    @Test
    public void groupNodeAddsItsRuleTypeColumns() {
        // The rollout group adds its own columns (rollouttype.value, jzjt) after the common ones.
        assertTrue(shows(at(ROLLOUT), "columns [number, name, group.name, createorg.name, enable, dowloadhistory, rollouttype.value, jzjt]"));
    }

    @Test
    public void batchDownloadNeedsThePermissionOnTheOrg() {
        Map<String, Object> params = JSON.parseObject("{operateType: 'batchdownloadrule'}");
        params.put("org", 2L);
        ListView denied = TestHost.openList("tpo_rule", params);
        denied.select(Collections.singletonList(11L));
        // The user lacks the download permission on org 2, so an error is shown and no child form
        // opens.
        denied.invokeOperation("download");
        assertTrue(shows(denied, "error: 当前用户无“下载”的权限，请联系管理员。"));
        assertTrue(denied.getChildren().isEmpty());
        params.put("org", 1L);
        ListView allowed = TestHost.openList("tpo_rule", params);
        allowed.select(Collections.singletonList(11L));
        allowed.invokeOperation("download");
        // On org 1 the confirm form opens with the selected ids as a JSON array string.
        assertEquals("tpo_download_confirm {\"rule\":\"[11]\"}", last(allowed));
    }

    @Test
    public void enablingOffersTheLinkedUninvoicedIncomeRules() {
        ListView list = at(INCOME, 11L);
        list.invokeOperation("enable");
        // Enabling sets the rule's enable flag to "1" before the follow-up question is asked.
        assertEquals("1", DataStore.get().loadReference("tpo_rule", 11L).getString("enable"));
        assertTrue(shows(list, "confirm: 是否同时启用关联的未开票收入台账规则？"));
        // Yes enables the linked uninvoiced-income rule 41 as well.
        list.answer("Yes");
        assertTrue(shows(list, "success: 未开票收入规则启用成功。"));
        assertEquals("1", DataStore.get().loadReference("tcvat_rule_wkpsr", 41L).getString("enable"));
        list.invokeOperation("disable");
        // Disabling clears only the checked flag of rule 11 back to "0".
        assertEquals("0", DataStore.get().loadReference("tpo_rule", 11L).getString("enable"));
    }

    @Test
    public void addingNeedsARuleGroupAndAGeneralTaxpayer() {
        ListView list = at("1");
        list.invokeOperation("addnew");
        // The root group "1" is refused, since a rule must go under a group's child node.
        assertTrue(shows(list, "error: 请先选择规则分组子节点。"));
        list.clickNode(ROLLOUT);
        list.invokeOperation("addnew");
        // Under the rollout group the rollout form opens with org 1, ruletype private, the group
        // id, the add mode and the rule type code.
        assertEquals("tcvat_rule_rollout {\"createorg\":1,\"ruletype\":\"private\",\"groupId\":" + ROLLOUT
                + ",\"operateType\":\"addSysRule\",\"type\":\"VAT-RULE-TOIT\"}", last(list));
        // Filtering on org 2 makes it the current tax organisation, which is not a general
        // taxpayer, so adding a rollout rule is refused.
        list.search(JSON.parseObject("{commonfilter: [{FieldName: ['createorg.id'], Compare: ['='], Value: [2]}]}", Map.class));
        list.invokeOperation("addnew");
        assertTrue(shows(list, "error: 当前税务组织“分公司“非一般纳税人，不适用进项转出规则，无法执行当前操作。"));
    }

    @Test
    public void downloadConfirmsThenShowsTheResult() {
        ListView list = at("0", 11L, 12L);
        list.invokeOperation("download");
        assertEquals("tpo_download_confirm {\"rule\":\"[11,12]\"}", last(list));
        FormView confirm = list.getChildren().get(0);
        confirm.getModel().setValue("org", Collections.singletonList(1L));
        confirm.getModel().setValue("ruletype", "private");
        // Choosing org 1 and private and pressing OK runs the download; the result text lists each
        // rule on its own line.
        confirm.click("btnok");
        assertTrue(shows(list, "opened tcret_cjfcyzft_prompt {\"prompt\":\"规则：“收入规则A”下载成功。\\n规则：“转出规则B”下载成功。\\n\"}"));
        assertTrue(shows(list, "caption 下载结果提示"));
    }

    @Test
    public void copyOpensTheRulesFormInCopyMode() {
        ListView list = at(ROLLOUT);
        list.invokeOperation("copyrule");
        // With no row selected the copy is refused with the batch-copy tip.
        assertTrue(shows(list, "tip: 不支持批量复制，请重新选择数据。"));
        list.select(Collections.singletonList(12L));
        list.invokeOperation("copyrule");
        // Copy opens the rule's own form with its detail as JSON, the source list, the group id
        // and iscopy true, loading rule 12 in EDIT status.
        assertTrue(shows(list, "opened tcvat_rule_rollout {\"ruledetail\":\"{\\\"number\\\":\\\"TOIT-01\\\",\\\"name\\\":\\\"转出规则B\\\"}\","
                + "\"operateSource\":\"tpo_rule\",\"groupId\":\"" + ROLLOUT + "\",\"iscopy\":true}"));
        assertTrue(shows(list, "pk 12 EDIT"));
    }

    @Test
    public void ruleLinkOpensTheRuleAndHistoryLinkItsHistory() {
        ListView list = at(INCOME);
        // The name link opens rule 11 in VIEW status with its detail as JSON.
        list.hyperlink("name", 0);
        assertTrue(shows(list, "opened tcvat_rule_income {\"ruledetail\":\"{\\\"name\\\":\\\"收入规则A\\\",\\\"enable\\\":\\\"1\\\"}\"}"));
        assertTrue(shows(list, "pk 11 VIEW"));
        list.hyperlink("dowloadhistory", 0);
        assertEquals("bos_list {}", last(list));
        // The history link opens a bos_list as the second child, bound to tpo_download_history.
        assertEquals("tpo_download_history", list.getChildren().get(1).getEntityId());
    }

    @Test
    public void historyRowOpensItsSourceRule() {
        // Downloads rule 12 to org 1 first, so the history list has a row to click.
        kd.taxc.tpo.business.rule.RuleService.downloadRule(Collections.singletonList(12L), Collections.singletonList(1L), "private");
        ListView list = at("0");
        list.invokeOperation("viewdownload");
        ListView history = (ListView) list.getChildren().get(0);
        history.hyperlink("sourserule.name", 0);
        assertTrue(shows(history, "opened tcvat_rule_rollout {\"ruledetail\":\"{\\\"number\\\":\\\"TOIT-01\\\",\\\"name\\\":\\\"转出规则B\\\"}\"}"));
        assertTrue(shows(history, "pk 12 VIEW"));
        // The source-rule link opens a child form from the history list itself.
        assertFalse(history.getChildren().isEmpty());
    }
}
