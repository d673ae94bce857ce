/*
 * Drives the template page over one seeded template: showing it, selecting a cell, deleting a
 * cell's rules, copying it and saving it. Each test starts from the templates script plus a report
 * item, a template whose sheet holds that item in cell 0#1, two check-rule links, one fetch-rule
 * link and one dynamic row. Most tests open the page through selected, which selects a cell and so
 * opens the rule panel for it. Results are read through count and the service helpers, which look
 * up the rows linked to the template id.
 */
package kd.taxc.tpo.multidimension;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.Spread;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.TestHost;

/** The template page (tpo_template): show, copy, save with its report items, rules and dynamic rows. */
public class TemplateEditTest {
    /**
     * Id of the seeded template; every link row below points at it.
     */
    private static final long TPL = 3001L;

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/multidimension-templates.json");
        // Report item 700 has key R01#C01 and the two-part name the page shows instead of the key.
        TestHost.seed("tpo_report_item", "[{id:700,number:'R01#C01',name:'营业收入#本期金额',model:1,row:32,col:41}]");
        // The content tag puts a text cell at 0#0 and the item reference ${R01#C01} at 0#1, and
        // the entry ties item 700 to that row-col.
        TestHost.seed("tpo_template", "[{id:" + TPL + ",number:'ZC',name:'资产表',type:11,model:1,startdate:'2026-01-01',"
                + "enddate:'2026-12-31',content_tag:'{\"sheets\":{\"Sheet1\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"收入\"},"
                + "\"1\":{\"value\":\"${R01#C01}\"}}}}}}}',entryentity:[{reportitem:700,rowcol:'R01#C01'}]}]");
        TestHost.seed("tpo_template_rule_check", "[{id:801,template:" + TPL + ",reportitem:700,formula:1},{id:802,template:" + TPL + ",reportitem:700,formula:2}]");
        TestHost.seed("tpo_template_rule_fetch", "[{id:803,template:" + TPL + ",reportitem:700,formula:3}]");
        // The dynamic row is keyed R01#1 with model type 3.
        TestHost.seed("bdtaxr_template_dynrow", "[{id:901,template_id:" + TPL + ",dynrow_no:'R01#1',modeltype:'3'}]");
    }

    /**
     * Selecting a cell holding a report item is what opens tpo_formula_config for it.
     */
    private static FormView selected(int row, int col) {
        FormView page = TestHost.open("tpo_template", TPL, Collections.emptyMap());
        ((Spread) page.getControl("spreadap")).select(null, Collections.singletonList(row), Collections.singletonList(col));
        return page;
    }

    private static long count(String entity) {
        // Counts rows whose template field equals TPL; dynamic rows use template_id and are
        // queried separately.
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("template", "=", TPL)}).size();
    }

    @Test
    public void aStoredTemplateShowsItsItemsByNameAndItsSelectionOpensTheRulePanel() {
        FormView page = selected(0, 1);
        // The item cell is shown as ${name|key}, with the item's name before the bar and its key
        // after it.
        assertTrue(shows(page, "setSpreadJson {Sheet1!0#0=收入, Sheet1!0#1=${营业收入#本期金额|R01#C01}}"));
        // The panel receives the template number, its type as a string and the selected cell key.
        assertTrue(shows(page, "opened tpo_formula_config {\"templatenum\":\"ZC\",\"templatetype\":\"11\",\"cellkey\":\"R01#C01\""));
        page.itemClick("btn_setformula");
        page.itemClick("btn_formula");
        page.itemClick("btn_view");
        // Of the three buttons clicked, the asserts check only that tpo_template_formula opened
        // and that an HTML row with the text cell and an input was shown.
        assertTrue(shows(page, "opened tpo_template_formula"));
        assertTrue(shows(page, "<td>收入</td><td><input id="));
    }

    @Test
    public void deletingTheCheckRulesOfACellAsksFirstAndKeepsTheOtherRules() {
        FormView page = selected(0, 1);
        page.itemClick("del_validate_formula");
        // Nothing is deleted until the confirmation is answered.
        assertEquals(2, count("tpo_template_rule_check"));
        page.answer("Yes");
        // Yes removes both check links of the cell but leaves its fetch link.
        assertEquals(0, count("tpo_template_rule_check"));
        assertEquals(1, count("tpo_template_rule_fetch"));
        assertTrue(shows(page, "success: 删除成功"));
    }

    @Test
    public void aDynamicRowRuleOpensOnTheMarkedKeyAndIsDeleted() {
        FormView page = selected(0, 1);
        page.itemClick("btn_dynrow");
        // The key combines the dynamic row R01#1 with the cell's column C01, and passes model type
        // 3 and the page it was opened from.
        assertTrue(shows(page, "opened bdtaxr_template_dynrow {\"selectCellKey\":\"R01#1#C01\",\"modeltype\":\"3\",\"jumpFrom\":\"muldi\""));
        page.itemClick("btn_dynrowdel");
        page.answer("Yes");
        assertEquals(0, BusinessDataServiceHelper.load("bdtaxr_template_dynrow", "id", new QFilter[]{new QFilter("template_id", "=", TPL)}).length);
    }

    @Test
    public void aFullSheetHasNoAreaForBatchSetting() {
        FormView page = selected(0, 1);
        page.itemClick("globalsetting");
        // Every area of the sheet is already marked, so batch setting has nothing to work on and
        // reports an error.
        assertTrue(shows(page, "error: 无待标识区域以生成行列维"));
        page.itemClick("btn_type");
        assertTrue(shows(page, "opened bos_list of tpo_template_type"));
    }

    @Test
    public void aCopySavesAsANewTemplateWithTheRulesAndDynamicRows() {
        BillShowParameter p = FormView.billParameter("tpo_template");
        p.setPkId(TPL);
        // ADDNEW with the pk of TPL loads the stored template as the start of a new one, so saving
        // creates a second template.
        p.setStatus(OperationStatus.ADDNEW);
        FormView copy = FormView.open(p, null);
        copy.getModel().setValue("number", "ZC-2027");
        // The new validity is moved past the source's, so the copy does not overlap it.
        copy.getModel().setValue("startdate", "2027-01-01");
        copy.getModel().setValue("enddate", "2027-12-31");
        copy.itemClick("bar_save");
        // Read after saving, this is the new template's id, not TPL.
        Object id = copy.getModel().getValue("id");
        assertTrue(shows(copy, "success: 保存成功"));
        // Both check links, the dynamic row and the entry's row-col are carried over to the copy.
        assertEquals(2, QueryServiceHelper.query("tpo_template_rule_check", "id", new QFilter[]{new QFilter("template", "=", id)}).size());
        assertEquals(1, BusinessDataServiceHelper.load("bdtaxr_template_dynrow", "id", new QFilter[]{new QFilter("template_id", "=", id)}).length);
        assertEquals("R01#C01", BusinessDataServiceHelper.loadSingle(id, "tpo_template").getDynamicObjectCollection("entryentity").get(0).getString("rowcol"));
    }

    @Test
    public void saveRemovesEveryRuleOfACellNoLongerInTheTemplate() {
        FormView page = selected(0, 1);
        ((Spread) page.getControl("spreadap")).edit(0, 1, "x");
        page.itemClick("bar_save");
        // Saving then deletes every check and fetch link of the dropped cell and empties the
        // entry.
        assertEquals(0, count("tpo_template_rule_check"));
        assertEquals(0, count("tpo_template_rule_fetch"));
        assertTrue(BusinessDataServiceHelper.loadSingle(TPL, "tpo_template").getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    public void reportItemsAreMadePerRowAndColumnPairInTheTemplatesModel() {
        // Model 2 has row member R01 and column member C01 but no C09.
        TestHost.seed("tpo_model", "[{id:2,number:'M2'}]");
        TestHost.seed("tpo_row_member", "[{id:62,number:'R01',name:'收入',fullname:'收入',model:2}]");
        TestHost.seed("tpo_col_member", "[{id:71,number:'C01',name:'本期',fullname:'本期',model:2}]");
        FormView page = TestHost.open("tpo_template", null, Collections.emptyMap());
        // The model is set first, as items are looked up and made within the template's model.
        for (String[] v : new String[][]{{"model", "2"}, {"number", "B"}, {"name", "b"}, {"type", "11"}, {"startdate", "2030-01-01"}}) {
            page.getModel().setValue(v[0], v[1]);
        }
        ((Spread) page.getControl("spreadap")).edit(0, 0, "${R01#C01}");
        ((Spread) page.getControl("spreadap")).edit(0, 1, "${R01#C09}");
        page.itemClick("bar_save");
        DynamicObject item = BusinessDataServiceHelper.loadSingle("tpo_report_item", "id",
                new QFilter[]{new QFilter("number", "=", "R01#C01"), new QFilter("model", "=", 2)});
        // Name and longname join the row and column names with '#', and the item points at the row
        // and column members.
        assertEquals(Arrays.asList("收入#本期", "收入#本期", 62L, 71L), Arrays.asList(item.getString("name"),
                item.getString("longname"), item.getLong("row.id"), item.getLong("col.id")));
        // R01#C09 has no column member, so no item is made and the entry holds just the one valid
        // cell.
        assertFalse(QueryServiceHelper.exists("tpo_report_item", new QFilter[]{new QFilter("number", "=", "R01#C09")}));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(page.getModel().getValue("id"), "tpo_template").getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void saveIsRefusedForAValidityOverlappingAnotherVersion() {
        FormView page = TestHost.open("tpo_template", TPL, Collections.emptyMap());
        // Moving the start date earlier makes the validity overlap another template in the store,
        // and the save is refused.
        page.getModel().setValue("startdate", "2024-06-01");
        page.itemClick("bar_save");
        assertTrue(shows(page, "error: 模板生效时间段已经有模板，请修改生效或失效日期"));
        // An open end date still overlaps, so the save is refused again.
        page.getModel().setValue("enddate", null);
        page.itemClick("bar_save");
        assertFalse(shows(page, "success: 保存成功"));
        // Adds a saved, enabled version 501 of the same type and model with a start date and no
        // end date.
        TestHost.seed("tpo_template", "[{id:501,number:'LR-2025',type:11,model:1,startdate:'2025-06-01',status:'C',enable:'1'}]");
        page.getModel().setValue("startdate", "2025-07-01");
        page.getModel().setValue("enddate", "2025-08-31");
        // A range beginning after 501's start falls inside 501's open range and is refused.
        page.itemClick("bar_save");
        assertFalse(shows(page, "success: 保存成功"));
        page.getModel().setValue("startdate", "2025-01-01");
        page.getModel().setValue("enddate", "2025-03-31");
        page.itemClick("bar_save");
        // A range ending before 501's start overlaps neither version and is saved.
        assertTrue(shows(page, "success: 保存成功"));
    }
}
