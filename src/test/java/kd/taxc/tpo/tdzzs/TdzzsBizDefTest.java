/*
 * Drives the land VAT business definition bill and list, checking when the setting, filter and
 * description columns show, how entry dates are checked, what a save derives for entry rows, and
 * how the clearing-unit filter dialog stores its condition on a row. Each test reseeds the bizdefs
 * script plus bill 501 in group 71. addNew opens a new bill under a tree group, and openFilter
 * opens a row's dialog and returns its grid.
 */
package kd.taxc.tpo.tdzzs;

import static kd.taxc.tpo.TestHost.row;
import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;

/** The land VAT business definition and its clearing-unit filter dialog (J24 to J31). */
public class TdzzsBizDefTest {
    private static final String FORM = "tpo_tdzzs_bizdef";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/bizdefs.json");
        // Bill 501 is put in group 71 so it shows the filter column whether opened from the form
        // or the list.
        TestHost.seed(FORM, "[{id:501,group:71}]");
    }

    private static FormView addNew(long group) {
        // The group goes in as tree_parent_id's value, for example {tree_parent_id:{value:71}}.
        return TestHost.open(FORM, null, JSON.parseObject("{tree_parent_id:{value:" + group + "}}"));
    }

    @Test
    public void filterColumnsShowOnlyForTheLvatGroup() {
        // Only group 71 shows setting; group 72 hides it, unseeded bill 500 hides description, and
        // a bill with neither id nor group hides filter.
        assertTrue(addNew(71).isVisible("setting"));
        assertFalse(addNew(72).isVisible("setting"));
        assertTrue(TestHost.open(FORM, 501L, Collections.emptyMap()).isVisible("filter"));
        assertTrue(TestHost.openList(FORM, Collections.emptyMap()).showBill(501L).isVisible("filter"));
        assertFalse(TestHost.open(FORM, 500L, Collections.emptyMap()).isVisible("description"));
        assertFalse(TestHost.open(FORM, null, Collections.emptyMap()).isVisible("filter"));
    }

    @Test
    public void endDateBeforeTheStartIsCleared() {
        FormView bill = addNew(71);
        // An end before the start shows an error and clears expired to null, while an end equal to
        // the start at 466 is kept.
        row(bill, "entry_detail", "{validfrom:'2024-01-01',expired:'2023-12-31'}");
        assertTrue(shows(bill, "error: 有效期止时间不得早于开始时间"));
        assertNull(bill.getModel().getValue("expired", 0));
        bill.getModel().setValue("expired", "2024-01-01", 0);
        assertEquals("2024-01-01", bill.getModel().getEntryRowEntity("entry_detail", 0).getString("expired"));
    }

    @Test
    public void saveEndsEarlierVersionsAndFillsTheTree() {
        FormView bill = addNew(71);
        bill.getModel().setValue("group", 71L);
        // Two versions each of 01 and 0101; the save gives 0101 from 2024-01-01 the end
        // 2024-06-30, the day before its next version starts, and leaves the later versions open.
        row(bill, "entry_detail", "{subnumber:'01',projectname:'土地',parent:400,validfrom:'2024-01-01',expired:'2024-06-30'}");
        row(bill, "entry_detail", "{subnumber:'0101',projectname:'出让金',parent:401,validfrom:'2024-01-01'}");
        row(bill, "entry_detail", "{subnumber:'01',projectname:'土地',parent:400,validfrom:'2025-01-01'}");
        row(bill, "entry_detail", "{subnumber:'0101',projectname:'出让金',parent:401,validfrom:'2024-07-01'}");
        bill.itemClick("bar_save");
        // The new bill is the third stored one.
        DynamicObjectCollection rows = DataStore.get().load(FORM).get(2).getDynamicObjectCollection("entry_detail");
        assertEquals(Arrays.asList("2024-06-30", "2024-06-30", null, null),
                rows.stream().map(r -> r.getString("expired")).collect(Collectors.toList()));
        // Row 1, under row 0, gets long number 01.0101, full name 土地.出让金, level 2 and leaf status,
        // so row 0 is not a leaf.
        assertEquals(Arrays.asList("01.0101", "土地.出让金", 2, true), Arrays.asList(rows.get(1).getString("longnumber"),
                rows.get(1).getString("fullname"), rows.get(1).getInt("level"), rows.get(1).getBoolean("isleaf")));
        assertFalse(rows.get(0).getBoolean("isleaf"));
        FormView saved = TestHost.open(FORM, DataStore.get().load(FORM).get(2).getPkValue(), Collections.emptyMap());
        // Repointing row 1 to parent 400 and saving again gives it level 1 with its own number and
        // name, and row 0 becomes a leaf.
        saved.getModel().setValue("parent", 400L, 1);
        saved.itemClick("bar_save");
        rows = DataStore.get().load(FORM).get(2).getDynamicObjectCollection("entry_detail");
        assertEquals(Arrays.asList("0101", "出让金", 1, true), Arrays.asList(rows.get(1).getString("longnumber"),
                rows.get(1).getString("fullname"), rows.get(1).getInt("level"), rows.get(0).getBoolean("isleaf")));
    }

    @Test
    public void aBlankRowIsSavedAsARoot() {
        FormView bill = addNew(71);
        // A row with no fields set saves and gets level 1.
        bill.getModel().createNewEntryRow("entry_detail");
        bill.itemClick("bar_save");
        assertTrue(shows(bill, "operation save succeeded"));
        assertEquals(1, DataStore.get().load(FORM).get(2).getDynamicObjectCollection("entry_detail").get(0).getInt("level"));
    }

    private static FilterGrid openFilter(FormView bill, int row) {
        // Clicks the row's setting link and takes the newest child view as the dialog.
        bill.hyperlink("setting", row);
        FormView dialog = bill.getChildren().get(bill.getChildren().size() - 1);
        return dialog.getControl("filtergridap");
    }

    @Test
    public void clearingUnitFilterIsStoredOnTheRowAndShownAgain() {
        FormView bill = addNew(71);
        bill.getModel().createNewEntryRow("entry_detail");
        bill.getModel().createNewEntryRow("entry_detail");
        FilterGrid grid = openFilter(bill, 1);
        // Only the two taxauthority columns are offered.
        assertEquals(Arrays.asList("taxauthority.number", "taxauthority.name"),
                grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
        // Child 0 is the dialog for row 1; its condition becomes row 1's description and comes
        // back as the grid state when reopened.
        bill.getChildren().get(0).filter("filtergridap", JSON.parseArray("[{fieldName:'taxauthority.name',compareType:'58',value:'%深圳%'}]", SimpleFilterRow.class));
        bill.getChildren().get(0).click("btnok");
        DynamicObject row = bill.getModel().getEntryRowEntity("entry_detail", 1);
        assertEquals("taxauthority.name like %深圳%", row.getString("description"));
        assertEquals("[taxauthority.name like %深圳%]", openFilter(bill, 1).getFilterGridState().getFilterCondition().getFilterRow().toString());
        // Cancelling the second dialog keeps the description, and row 0's dialog starts empty, so
        // each row holds its own condition.
        bill.getChildren().get(1).click("btncancel");
        assertEquals("taxauthority.name like %深圳%", row.getString("description"));
        assertTrue(openFilter(bill, 0).getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
    }
}
