/*
 * Checks through the hosted form and list views that saving a provision draft tab is refused when
 * one of its tax systems is invalid or its number is preset, and that a list save reports an error
 * for each selected tab.
 */
package kd.taxc.tpo.sdsjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tpo.TestHost;

/** Draft tabs of the income-tax provision: the save checks (jobs J22, J23). */
public class DraftTabSettingTest {
    private static final String TAB = "tpo_provision_tab";

    @Before
    public void seed() throws Exception {
        // Runs before each test, so each test starts from the rows the draft-tabs script seeds.
        TestHost.seedScript("src/test/resources/scripts/drafttabs.json");
    }

    @Test
    public void saveRefusesInvalidTaxSystemsAndPresetNumbers() {
        FormView form = TestHost.open(TAB, null, Collections.emptyMap());
        form.getModel().setValue("number", "SDS01");
        // The checks are met in order: tax system 14 fails the tax-system check, dropping it
        // leaves only the preset-number failure for SDS01, and renaming to MY02 lets the save
        // through.
        form.getModel().setValue("taxationsys", new Object[]{11L, 14L});
        assertEquals("不存在有效的税收制度：旧税收制度", form.invokeOperation("save").getMessage());
        form.getModel().setValue("taxationsys", new Object[]{11L});
        assertEquals("系统预设的数据不允许修改", form.invokeOperation("save").getMessage());
        form.getModel().setValue("number", "MY02");
        assertTrue(form.invokeOperation("save").isSuccess());
    }

    @Test
    public void everyTabOfABatchIsChecked() {
        ListView list = TestHost.openList(TAB, Collections.emptyMap());
        // Each selected tab yields its own error, so the batch save checks every tab instead of
        // stopping at the first that fails.
        list.select(Arrays.asList(7102L, 7101L));
        OperationResult result = list.invokeOperation("save");
        assertEquals(Arrays.asList("不存在有效的税收制度：旧税收制度", "系统预设的数据不允许修改"), result.getAllErrorOrValidateInfo());
    }
}
