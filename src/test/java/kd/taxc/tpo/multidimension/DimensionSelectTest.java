/*
 * Tests the row and column member picker opened for model 1: its two trees, the grids of checked
 * leaves, returning the choice to a template's selected cell, and the guards and grid operations.
 * Each test opens a fresh picker after seeding the script plus one extra row member, R03, whose
 * status is A. The trees leave R03 out.
 */
package kd.taxc.tpo.multidimension;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.TreeView;
import kd.bos.form.spread.Spread;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;

/** The row and column member picker (tpo_rowcol_setting). */
public class DimensionSelectTest {
    private FormView picker;

    @Before
    public void open() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/multidimension-templates.json");
        TestHost.seed("tpo_row_member", "[{id:34,number:'R03',name:'草稿',isleaf:true,parent:31,model:1,status:'A',enable:'1'}]");
        picker = TestHost.open("tpo_rowcol_setting", null, Collections.singletonMap("modelid", 1L));
    }

    /**
     * Checks the given node ids in the named tree control.
     */
    private void check(String tree, String... ids) {
        ((TreeView) picker.getControl(tree)).check(Arrays.asList(ids));
    }

    @Test
    public void treesShowTheAuditedMembersOfTheModelAndTheGridsMirrorCheckedLeaves() {
        assertTrue(shows(picker, "tree rowtree ROOT[R[R01[], R02[]]]"));
        assertTrue(shows(picker, "tree columntree ROOT[C01[], C02[]]"));
        // Checking parent R checks its two leaves. They fill the row grid, and its count label
        // shows 2.
        check("rowtree", "R");
        assertTrue(shows(picker, "label label_row 已选（2）"));
        assertEquals(2, picker.getModel().getEntryEntity("entryentity_row").size());
    }

    @Test
    public void submitReturnsEveryCheckedLeafIntoTheSelectedCells() {
        FormView template = TestHost.open("tpo_template", 500L, Collections.emptyMap());
        ((Spread) template.getControl("spreadap")).select(null, Collections.singletonList(1), Collections.singletonList(2));
        template.itemClick("btn_setting");
        picker = template.getChildren().get(0);
        check("rowtree", "R");
        check("columntree", "C02");
        picker.click("btn_submit");
        assertTrue(shows(picker, "returns {\"column\":[{\"id\":\"C02\",\"text\":\"本年累计\",\"isParent\":false}],\"row\":[{\"id\":\"R01\","
                + "\"text\":\"营业收入\",\"isParent\":false,\"parentid\":\"R\"},{\"id\":\"R02\""));
        assertTrue(picker.isClosed());
        // The picker returns the checked leaves and closes. The template writes names joined by #,
        // then |, then codes joined by # into the selected cell for the first row and column pair.
        assertTrue(shows(template, "updataValue [{\"cc\":1,\"rc\":1,\"r\":1,\"c\":2,\"v\":\"${营业收入#本年累计|R01#C02}\"}"));
    }

    @Test
    public void submitNeedsRowsAndColumns() {
        // The first submit has neither rows nor columns and the second has rows only, so between
        // them both messages are shown.
        picker.click("btn_submit");
        check("rowtree", "R01");
        picker.click("btn_submit");
        assertTrue(shows(picker, "error: 请先选择行维成员"));
        assertTrue(shows(picker, "error: 请先选择列维成员"));
    }

    @Test
    public void aPickNarrowsTheTreeAndDeletedRowsAreUncheckedAndMovedRowsReordered() {
        // Picking 33 in the base-data field returns ids 31 to 33 and narrows the row tree to R02
        // alone.
        assertEquals(Arrays.asList(31L, 32L, 33L), picker.f7("mulbasedatafield", 0, 33L));
        assertTrue(shows(picker, "tree rowtree ROOT[R02[]]"));
        check("rowtree", "R02");
        picker.selectRows("entryentity_row", new int[]{0});
        // Moves the selected first grid row to the bottom.
        picker.invokeOperation("movebuttom_row");
        assertTrue(shows(picker, "moved rows entryentity_row[0] to the bottom"));
        // After the delete, no node in the row tree is left checked.
        picker.invokeOperation("deleteentry_row");
        assertEquals(Collections.emptyList(), ((TreeView) picker.getControl("rowtree")).getTreeState().getCheckedNodeIds());
        picker.click("btn_cancel");
        assertTrue(picker.isClosed());
    }
}
