package kd.taxc.tpo;

import org.junit.Test;

/** The runner scripts of issue 3: key tax sources, report-item templates, draft tabs. */
public class Issue3ScriptsTest {
    @Test
    public void theIssueScriptsPlayTheirJobs() throws Exception {
        TestHost.assertShows(TestHost.playClean("src/test/resources/scripts/issue-3-keytaxsrc.json"), "import failed row 5: 上级报表项目不存在。",
                "import failed row 6: 类型需与上级项目类型一致。", "import failed row 7: 当前时间不在上级项目有效期内。",
                "imported 2 rows", "added tpo_keytaxsrc {\"id\":100001,\"number\":\"A01\",\"parent\":9001",
                "error: 子报表项目需与上级同一类型。", "data {\"id\":0,\"parent\":9002,\"type\":\"2\"}");
        TestHost.assertShows(TestHost.playClean("src/test/resources/scripts/issue-3-reportitems.json"), "visible false: filtercontainerap,toolbarap",
                "operation delete failed: 数据已被报表报告的取数配置引用，不允许删除：企业会计准则  利润表  营业收入",
                "\"fullnamecopy\":\"资产.流动资产.货币资金\",\"leaf\":true", "\"levelcopy\":3", "\"longnumbercopy\":\"01.0101.010101\"",
                "error: 当前数据或其下级项目已被报表报告的取数配置引用，不允许删除：企业会计准则  资产负债表  负债",
                "failed: 同一有效期内，已存在相同的会计准则或会计制度和报表类型：企业会计准则、资产负债表.\n编码01已存在.",
                "changed tpo_bbbscwbb {\"id\":8000");
        TestHost.assertShows(TestHost.playClean("src/test/resources/scripts/issue-3-drafttabs.json"), "operation save failed: 不存在有效的税收制度：旧税收制度",
                "operation save failed: 系统预设的数据不允许修改", "operation save succeeded",
                "failed: 不存在有效的税收制度：旧税收制度\n系统预设的数据不允许修改");
    }
}
