/*
 * Checks how the Spread control is handled on three forms: the template page, the batch member
 * preview and the column-member dialog. Each test opens a form through TestHost, drives the spread
 * with edit, select or ask calls, then reads page-cache entries or the transcript of what the page
 * showed. Selection state (selRows, selCellKey, controlstates, currentIndex) lives in the page
 * cache, so the tests read it there rather than from the control.
 */
package kd.taxc.tpo.multidimension;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.spread.Spread;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;

/** The spread model of the template pages, the batch preview and the column-member dialog. */
public class SpreadModelTest {
    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/multidimension-templates.json");
    }

    @Test
    public void selectionIsCachedWithTheCellKeyOfTheActiveSheet() {
        // Opens stored template 500, so the cached cell key carries its templateId.
        FormView page = TestHost.open("tpo_template", 500L, Collections.emptyMap());
        Spread spread = page.getControl("spreadap");
        spread.edit(1, 1, "${A#B}");
        // Rows 1 and 2 are selected in column 1, and the cache keeps them as the JSON array [1,2].
        spread.select(null, Arrays.asList(1, 2), Collections.singletonList(1));
        assertEquals("[1,2]", page.getPageCache().get("selRows"));
        // Before saving, the cached key holds only the template id, with no selectCellKey for the
        // edited cell.
        assertEquals("{\"templateId\":500}", page.getPageCache().get("selCellKey"));
        page.itemClick("bar_save");
        // Only after bar_save does selecting the edited cell at row 1, column 1 add selectCellKey
        // A#B to the cache.
        spread.select(null, Collections.singletonList(1), Collections.singletonList(1));
        assertTrue(page.getPageCache().get("selCellKey").contains("\"selectCellKey\":\"A#B\""));
    }

    @Test
    public void clientActionsArePassedOnWithTheirIndexes() {
        FormView page = TestHost.open("tpo_template", null, Collections.emptyMap());
        Spread spread = page.getControl("spreadap");
        // An insert of 2 rows at selectIndex 2 is passed on as the index list [2,3].
        spread.ask(JSON.parseObject("{method:'insertRow',data:{selectIndex:2,count:2}}"));
        // The deleted columns [1,2] are passed on in descending order [2,1].
        spread.ask(JSON.parseObject("{method:'deleteCol',data:[1,2]}"));
        // A sheet inserted at index 0 is reported as Sheet1 with index 1.
        spread.ask(JSON.parseObject("{method:'insertSheet',index:0}"));
        spread.ask(JSON.parseObject("{method:'hideSheet',index:1}"));
        spread.ask(JSON.parseObject("{method:'activeSheetChange',index:1,sheetName:'Sheet2'}"));
        assertTrue(shows(page, "insertRow {\"method\":\"insertRow\",\"data\":[2,3]}"));
        assertTrue(shows(page, "deleteCol {\"method\":\"deleteCol\",\"data\":[2,1]}"));
        assertTrue(shows(page, "addSheets {\"sheets\":[{\"name\":\"Sheet1\",\"index\":1}]}"));
        assertTrue(shows(page, "setSheetsVisible {\"index\":[1],\"visible\":false}"));
        // activeSheetChange stores the new sheet index as a string.
        assertEquals("1", page.getPageCache().get("currentIndex"));
        spread.select(null, Collections.singletonList(0), Collections.singletonList(0));
        // The next selection records the active sheet's name in controlstates.
        assertTrue(page.getPageCache().get("controlstates").contains("\"sheetName\":\"Sheet2\""));
    }

    @Test
    public void thePreviewOpensOnTheSheetItCameFrom() {
        // The preview gets the sheet index and name it came from, plus spread JSON with sheets A
        // and B, of which only B holds data.
        Map<String, Object> params = JSON.parseObject("{currentSheetIndex:1,currentSheetName:'B',"
                + "spreadJson:'{\"sheets\":{\"A\":{},\"B\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"x\"}}}}}}}'}");
        FormView preview = TestHost.open("tpo_batch_member_preview", null, params);
        // Cells are shown as Sheet!row#col=value, so B's single cell becomes B!0#0=x.
        assertTrue(shows(preview, "setSpreadJson {B!0#0=x}"));
        Spread spread = preview.getControl("spreadap");
        spread.select(null, Collections.singletonList(0), Collections.singletonList(0));
        // The preview keeps no selCellKey, unlike the template page.
        assertEquals(null, preview.getPageCache().get("selCellKey"));
        assertTrue(preview.getPageCache().get("controlstates").contains("\"sheetName\":\"B\""));
    }

    @Test
    public void theColumnMemberDialogReturnsItsSettings() {
        FormView dialog = TestHost.open("tpo_batch_edit_col_member", null, Collections.emptyMap());
        dialog.getModel().setValue("datatype", "Decimal");
        dialog.getModel().setValue("maxlength", 18);
        dialog.click("btnok");
        // The dialog returns minlength 0 alongside the two values set here, and closes after
        // btnok.
        assertTrue(shows(dialog, "returns {\"minlength\":0,\"datatype\":\"Decimal\",\"maxlength\":18}"));
        assertTrue(dialog.isClosed());
    }
}
