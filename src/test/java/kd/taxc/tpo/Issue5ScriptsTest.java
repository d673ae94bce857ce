package kd.taxc.tpo;

import org.junit.Test;

/** The scripts of issue 5: the refund list, and the public services on seeded data. */
public class Issue5ScriptsTest {
    @Test
    public void refundListScript() throws Exception {
        TestHost.assertShows(TestHost.play("src/test/resources/scripts/issue-5-refund-list.json"),
                "\"startdate\":\"2024年01月01日-2024年03月31日\"",
                "opened tcvat_jzjt_tssqb_declare {\"declarenumber\":\"SBB00000002\",\"draftIds\":\"301,302\",",
                "rows [{\"id\":201,\"declarenum\":\"SBB00000001\",\"declaretype\":\"drawback\",\"org.name\":\"华东公司\",\"taxcategory.name\":\"增值税\","
                        + "\"startdate\":\"2024年01月01日-2024年03月31日\",\"refundableamount\":1200.50,\"taxrefundstatus\":\"0\",\"isvoucher\":\"0\"}, "
                        + "{\"id\":203,",
                "opened tcetr_drawback_declare_show ",
                "caption 免抵退税申报",
                "changed tpo_tax_refund_info {\"id\":201,\"taxcategory\":1,\"creator\":0,\"isvoucher\":\"1\",\"org\":1,\"taxrefundstatus\":\"1\"");
    }

    @Test
    public void servicesScript() throws Exception {
        TestHost.assertShows(TestHost.play("src/test/resources/scripts/issue-5-services.json"),
                "= [201,202]",
                "{\"errormsg\":\"缺少申报表编号字段\"}",
                "申报编号：D-002 退税信息凭证状态为已生成凭证不允许删除",
                "\"id\":\"p4\"}]",
                "\"message\":\"class java.lang.String cannot be cast to class java.util.Date",
                "= {\"id\":602,\"org\":1,\"billstatus\":\"A\"",
                "! java.lang.NullPointerException",
                "= \"开始日期\"",
                "! java.lang.StringIndexOutOfBoundsException: begin 0, end -1, length 23",
                "= [1,2]",
                "changed bdtaxr_pay_record {\"id\":501,\"electrictaxno\":\"DZ001\"",
                "\"datasource\":\"0\",\"currency\":1,\"billno\":\"SBB0000",
                "deleted tpo_tax_refund_info 203");
    }
}
