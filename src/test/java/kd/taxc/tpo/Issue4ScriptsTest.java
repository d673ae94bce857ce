package kd.taxc.tpo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scripts of issue 4: business definitions, condition dialogs and the tax-rate lists. */
public class Issue4ScriptsTest {
    @Test
    public void businessDefinitionsAreSavedWithTheirTrees() throws Exception {
        TestHost.assertShows(TestHost.playClean("src/test/resources/scripts/issue-4-bizdefs.json"),
                "picker taxationsys offers [11]",
                "error: 父级ID存在循环引用",
                "\"expired\":\"2024-12-31\",\"level\":2,\"longnumber\":\"01.0101\"",
                "\"fullname\":\"收入.销售收入\"",
                "error: 有效期止时间不得早于开始时间",
                "value description[2] = taxauthority.number = A01",
                "\"longnumber\":\"01.0101\",\"description\":\"taxauthority.number = A01\"",
                "[tpo_tdzzs_bizdef] visible false: filter",
                "error: 存在引用，删除失败",
                "deleted tpo_ictm_bizdef_entry 602",
                "picker parent offers []",
                "value entrynumber[1] = tpo_a",
                "value entrynumber[1] = null");
    }

    @Test
    public void taxRatesAreListedWithTheOrganisationsConditions() throws Exception {
        String text = TestHost.playClean("src/test/resources/scripts/issue-4-taxrates.json");
        assertTrue(text, !text.contains("changed tpo_tcvat_taxrate {\"id\":83"));
        TestHost.assertShows(text,
                "error: 至多选中一行记录",
                "\"filtercondition\":\"taxpayertype = ybnsr\"",
                "{\"id\":83,\"taxpayertype\":\"ybnsr\",\"general\":\"0\",\"filtercondition\":\"levytype = B\"}",
                "{\"id\":1001,\"number\":\"101\",\"taxrate\":\"9%、13%、3%\",\"taxmethod\":\"【一般计税】【按3%简易征收】\"}",
                "error: 货物类和劳务类税收业务类型不允许同时选择",
                "error: 所选的税收业务分类没有相同的税率",
                "[bos_list] closed",
                "changed tpo_tcvat_taxrate {\"id\":82");
    }
}
