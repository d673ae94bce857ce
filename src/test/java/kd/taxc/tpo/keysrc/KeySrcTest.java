/*
 * Exercises the key tax-source item entity through the test host: a batch import that checks each
 * row against its parent, the parent picker on the form, the type check on save, and a form opened
 * with a preset parent. Each test starts from the records that the script seeds in the @Before
 * method, and the ids 9001 and 9002 and the parent numbers used below must match records in that
 * script.
 */
package kd.taxc.tpo.keysrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;

/** Key tax-source items: the form (jobs J53 to J56) and the import (J57). */
public class KeySrcTest {
    private static final String SRC = "tpo_keytaxsrc";

    @Before
    public void seed() throws Exception {
        // Reseeds before each test, so each test starts from the script's records.
        TestHost.seedScript("src/test/resources/scripts/keytaxsrc.json");
    }

    /**
     * Returns the id of the form's parent reference, or 0 when none is set, so tests can assert
     * "no parent" as 0L.
     */
    private static long parent(FormView view) {
        DynamicObject parent = (DynamicObject) view.getModel().getValue("parent");
        return parent == null ? 0L : parent.getLong("id");
    }

    @Test
    public void importKeepsRowsWhoseParentExistsHasTheTypeAndIsValid() {
        ImportLogger logger = new ImportLogger();
        // Six rows go in. A01 is kept. X01 names a missing parent and fails as row 5. B01 fails
        // the type check as row 6. O01 fails the validity period as row 7. C has no parent and is
        // kept. A02 has no type and fails the type check as row 9. The reported row number is the
        // list position plus 4.
        int saved = BatchImportPlugin.importRows(SRC, JSON.parseArray("[{number:'A01',type:'1',parent:{number:'A'}},"
                + "{number:'X01',type:'1',parent:{number:'NONE'}},{number:'B01',type:'1',parent:{number:'B'}},"
                + "{number:'O01',type:'1',parent:{number:'OLD'}},{number:'C',type:'3'},{number:'A02',parent:{number:'A'}}]"), logger).size();
        assertEquals(Arrays.asList("row 5: 上级报表项目不存在。", "row 6: 类型需与上级项目类型一致。",
                "row 7: 当前时间不在上级项目有效期内。", "row 9: 类型需与上级项目类型一致。"), logger.getFailures());
        // Only A01 and C are saved. C has no parent, so no parent check applies to it.
        assertEquals(2, saved);
    }

    @Test
    public void pickerOffersValidParentsOfTheTypeAndAPickFillsAnEmptyType() {
        FormView form = TestHost.open(SRC, null, Collections.emptyMap());
        // The picker on row 0 of the parent field offers both parents while the type is empty.
        // Picking 9002 fills the empty type with that parent's type, 2.
        assertEquals(Arrays.asList(9001L, 9002L), form.f7("parent", 0, 9002L));
        assertEquals("2", form.getModel().getValue("type"));
        assertEquals(9002L, parent(form));
        // Switching the type to 1 clears the type-2 parent, and the picker then offers only 9001.
        form.getModel().setValue("type", "1");
        assertEquals(0L, parent(form));
        assertEquals(Collections.singletonList(9001L), form.f7("parent", 0, null));
    }

    @Test
    public void saveRefusesAParentOfAnotherType() {
        FormView form = TestHost.open(SRC, null, Collections.emptyMap());
        form.getModel().setValue("type", "1");
        form.getModel().setValue("parent", 9002L);
        // A refused save returns null rather than a failed result, and the error is shown on the
        // form.
        assertNull(form.invokeOperation("save"));
        assertTrue(TestHost.shows(form, "error: 子报表项目需与上级同一类型。"));
        form.getModel().setValue("parent", 9001L);
        assertTrue(form.invokeOperation("save").isSuccess());
    }

    @Test
    public void aNewItemUnderAPresetParentTakesItsType() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(SRC);
        // The preset parent arrives through the show parameter's data map, and the new item opens
        // already carrying that parent's type.
        p.getData().put("parent", 9002L);
        FormView form = FormView.open(p, null);
        assertEquals("2", form.getModel().getValue("type"));
        assertEquals(9002L, parent(form));
    }
}
