package kd.taxc.tpo.rule;

import org.junit.Test;

import kd.taxc.tpo.TestHost;

/** The rules script plays every job of the rule library from the start command. */
public class RuleScriptTest {
    @Test
    public void rulesScriptPlaysItsJobs() throws Exception {
        TestHost.assertShows(TestHost.playClean("src/test/resources/scripts/rules.json"),
                "error: 请先选择规则分组子节点。", "success: 未开票收入规则启用成功。", "operation disable succeeded",
                "“分公司”组织为小规模纳税人，无需下载自用的“免抵退规则C”。", "caption 下载结果提示",
                "opened tcvat_rule_income {\"ruledetail\":\"{\\\"name\\\":\\\"收入规则A\\\",\\\"enable\\\":\\\"1\\\"}\"}\n  [bos_list] pk 11 VIEW",
                "error: 当前用户无“下载”的权限，请联系管理员。", "changed tcvat_rule_wkpsr {\"id\":41");
    }
}
