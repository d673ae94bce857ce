/*
 * Drives the business-definition bills through the test host. It covers the corporate income tax
 * bill's save, which ends earlier versions of a row and fills its tree columns, the international
 * tax bill's parent picker and row deletion, and the form-naming bill's form picker. The tccit
 * helper builds and saves the three-row bill that the first three tests check.
 */
package kd.taxc.tpo.bizdef;

import static kd.taxc.tpo.TestHost.row;
import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;

/** The corporate income tax, international tax and form-naming business definitions (J46 to J52). */
public class BizDefTest {
    @Before
    public void seed() throws Exception {
        // Seeds the script data before every test; definition 600, form 801 and the other ids used
        // below are expected to exist in it.
        TestHost.seedScript("src/test/resources/scripts/bizdefs.json");
    }

    /**
     * Saves bill T1 with three rows: a top row '01' whose parent the caller passes, then two
     * versions of row '0101' under parent 301, the first valid in 2024 only and the second from
     * 2025 on with no end. Passing the first parent lets one helper serve both the normal save and
     * the cycle case.
     */
    private static FormView tccit(String firstParent) {
        FormView bill = TestHost.open("tpo_tccit_bizdef", null, Collections.emptyMap());
        bill.getModel().setValue("number", "T1");
        row(bill, "entry_detail", "{subnumber:'01',projectname:'收入',parent:" + firstParent + ",validfrom:'2024-01-01'}");
        row(bill, "entry_detail", "{subnumber:'0101',projectname:'销售收入',parent:301,validfrom:'2024-01-01',expired:'2099-12-31'}");
        row(bill, "entry_detail", "{subnumber:'0101',projectname:'销售收入',parent:301,validfrom:'2025-01-01'}");
        bill.itemClick("bar_save");
        return bill;
    }

    @Test
    public void tccitSaveEndsEarlierVersionsAndFillsTheTree() {
        tccit("300");
        DynamicObjectCollection rows = DataStore.get().load("tpo_tccit_bizdef").get(0).getDynamicObjectCollection("entry_detail");
        // The 2024 version's end is rewritten from 2099-12-31 to the day before the next version
        // starts, so 2025-01-01 less one day gives 2024-12-31, while the newest version keeps a
        // null end.
        assertEquals("2024-12-31", rows.get(1).getString("expired"));
        assertNull(rows.get(2).get("expired"));
        // Long number and full name join the parent's value and the row's own with a dot, so
        // parent 301 leads to row '01' here; levels start at 1 and only the childless row is a
        // leaf.
        assertEquals(Arrays.asList("01", "01.0101"), Arrays.asList(rows.get(0).getString("longnumber"), rows.get(2).getString("longnumber")));
        assertEquals("收入.销售收入", rows.get(1).getString("fullname"));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(rows.get(0).getInt("level"), rows.get(1).getInt("level")));
        assertEquals(Arrays.asList(false, true), Arrays.asList(rows.get(0).getBoolean("isleaf"), rows.get(1).getBoolean("isleaf")));
        // parentnumber takes the bill's own number, not a row's subnumber.
        assertEquals("T1", rows.get(2).getString("parentnumber"));
    }

    @Test
    public void tccitSaveRefillsTheTreeOfSavedRows() {
        tccit("300");
        FormView bill = TestHost.open("tpo_tccit_bizdef", DataStore.get().load("tpo_tccit_bizdef").get(0).getPkValue(), Collections.emptyMap());
        row(bill, "entry_detail", "{subnumber:'010101',projectname:'主营',parent:302,validfrom:'2024-01-01'}");
        // Moving row 1 under parent 300, the top row's parent, lifts it to level 1 with long
        // number '0101'. The new row under 302 makes it a non-leaf and gets '0101.010101'.
        bill.getModel().setValue("parent", 300L, 1);
        bill.itemClick("bar_save");
        DynamicObjectCollection rows = DataStore.get().load("tpo_tccit_bizdef").get(0).getDynamicObjectCollection("entry_detail");
        assertEquals(Arrays.asList("0101", "销售收入", 1, false), Arrays.asList(rows.get(1).getString("longnumber"),
                rows.get(1).getString("fullname"), rows.get(1).getInt("level"), rows.get(1).getBoolean("isleaf")));
        assertEquals("0101.010101", rows.get(3).getString("longnumber"));
    }

    @Test
    public void tccitRefusesAParentCycle() {
        // With the top row pointing at 302, the parents form a cycle, so the save is cancelled and
        // nothing is stored.
        FormView bill = tccit("302");
        assertTrue(shows(bill, "error: 父级ID存在循环引用"));
        assertTrue(shows(bill, "operation save cancelled"));
        assertTrue(DataStore.get().load("tpo_tccit_bizdef").isEmpty());
    }

    @Test
    public void tccitOffersOnlyCurrentTaxSystems() {
        FormView bill = TestHost.open("tpo_tccit_bizdef", null, Collections.emptyMap());
        assertEquals(Collections.singletonList(11L), bill.f7("taxationsys", 0, null));
    }

    @Test
    public void ictmParentPickerStaysInTheDefinition() {
        // Stored definition 600 offers only its own row 601 as a parent for row 1; an unsaved bill
        // has no stored rows, so its list is empty.
        assertEquals(Collections.singletonList(601L), TestHost.open("tpo_ictm_bizdef", 600L, Collections.emptyMap()).f7("parent", 1, null));
        FormView unsaved = TestHost.open("tpo_ictm_bizdef", null, Collections.emptyMap());
        unsaved.getModel().createNewEntryRow("entryentity");
        assertEquals(Collections.emptyList(), unsaved.f7("parent", 0, null));
    }

    @Test
    public void ictmDeletesOnlyRowsNoOtherRowHasAsParent() {
        FormView bill = TestHost.open("tpo_ictm_bizdef", 600L, Collections.emptyMap());
        // With no selection only a message is shown. Row 0 is refused because another row names it
        // as parent, and row 1 is removed from both the bill and the store.
        bill.invokeOperation("deleteentry");
        assertTrue(shows(bill, "message: 没有选中行"));
        bill.selectRows("entryentity", new int[]{0});
        bill.invokeOperation("deleteentry");
        assertTrue(shows(bill, "error: 存在引用，删除失败"));
        bill.selectRows("entryentity", new int[]{1});
        bill.invokeOperation("deleteentry");
        assertTrue(shows(bill, "success: 删除成功"));
        assertEquals(1, bill.getModel().getEntryEntity("entryentity").size());
        assertNull(DataStore.get().loadReference("tpo_ictm_bizdef_entry", 602L));
    }

    @Test
    public void tceptPicksAFormForTheRowAndClearsItsNumberWithTheName() {
        FormView bill = TestHost.open("tpo_tcept_bizdef", null, Collections.emptyMap());
        bill.getModel().createNewEntryRow("entryentity");
        bill.getModel().createNewEntryRow("entryentity");
        bill.selectRows("entryentity", new int[]{1});
        // Clicking the name opens a list picker as the first child; choosing 801 and closing
        // writes the form's name and number into selected row 1.
        bill.click("projectname");
        FormView picker = bill.getChildren().get(0);
        assertTrue(shows(picker, "rows [{\"id\":801"));
        ((kd.bos.mvc.list.ListView) picker).select(Collections.singletonList(801L));
        picker.close();
        DynamicObject row = bill.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(Arrays.asList("表单A", "tpo_a"), Arrays.asList(row.getString("projectname"), row.getString("entrynumber")));
        // Clearing the name also clears the form number on the same row.
        bill.getModel().setValue("projectname", "", 1);
        assertNull(row.get("entrynumber"));
    }
}
