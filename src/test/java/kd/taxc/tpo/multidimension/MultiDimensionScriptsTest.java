package kd.taxc.tpo.multidimension;

import org.junit.Test;

import kd.taxc.tpo.TestHost;

/** The runner script of multi-dimensional templates: picker, overlap refusal, save, batch setting. */
public class MultiDimensionScriptsTest {
    @Test
    public void theTemplateScriptPlaysItsJobs() throws Exception {
        TestHost.assertShows(TestHost.playClean("src/test/resources/scripts/multidimension-templates.json"),
                "tree rowtree ROOT[R[R01[], R02[]]]",
                "updataValue [{\"cc\":1,\"rc\":1,\"r\":1,\"c\":2,\"v\":\"${营业收入#本年累计|R01#C02}\"}",
                "error: 模板生效时间段已经有模板，请修改生效或失效日期",
                "Sheet1!1#1=${Sheet1_YYSR#BQJE}",
                "[tpo_batch_member_setting] success: 保存成功",
                "added tpo_report_item {\"id\":100002,\"longname\":\"利润表.营业收入#本年累计\",\"col\":42,",
                "added tpo_row_member {\"id\":100014,\"parent\":100013,", "\"longnumber\":\"LR.LR_YYCB\"",
                "\"entryentity\":[{\"id\":100004,\"seq\":1,\"rowcol\":\"R02#C02\",\"reportitem\":100001},{\"id\":100005,\"seq\":2,"
                        + "\"rowcol\":\"R01#C02\",\"reportitem\":100002},{\"id\":100020,\"seq\":3,\"rowcol\":\"LR_YYCB#BQJE\",\"reportitem\":100018},"
                        + "{\"id\":100021,\"seq\":4,\"rowcol\":\"Sheet1_YYSR#BQJE\",\"reportitem\":100019}]");
    }
}
