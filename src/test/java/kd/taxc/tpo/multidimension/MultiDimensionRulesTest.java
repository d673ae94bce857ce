/*
 * Exercises the rule dialogs of multi-dimensional templates and the export of their configuration
 * scripts. Before each test the store is loaded from one JSON script, and tests add rows on top of
 * it with TestHost.seed. The helper config opens the formula-config dialog for template 41 on a
 * cell key, and export opens the export dialog for template 41 and model 2. Each test drives a
 * form by setting model values and clicking, then checks what the form showed or which link rows
 * the store holds afterwards.
 */
package kd.taxc.tpo.multidimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;

/** Rule dialogs of multi-dimensional templates and the export of their configuration scripts. */
public class MultiDimensionRulesTest {
    /**
     * The same script is seeded before every test and replayed whole by the first test, so all
     * tests share its rows (template 41, check rule 52 and so on).
     */
    private static final String SCRIPT = "src/test/resources/scripts/multidimension-rules.json";

    @Before
    public void seed() throws Exception {
        // Runs before each test, so every test starts from the script's rows no matter what an
        // earlier test wrote.
        TestHost.seedScript(SCRIPT);
    }

    @Test
    public void rulesScriptPlaysItsJobs() throws Exception {
        // playClean returns the transcript of the script's jobs as one text, and assertShows
        // checks that each fragment below occurs in it.
        String text = TestHost.playClean(SCRIPT);
        // The fragments cover a formula in key form and in name form, the tips and errors the
        // dialogs raise, SQL inserts from the export, and a change record for check rule 52.
        TestHost.assertShows(text, "value formula = {Q[R1#C1]}+{Q[R1#C2]}+{R[81]}+{P[tpo_sales#amount]}",
                "value name = {Q[Income amount]}+{Q[Income total]}+{R[Sales total]}+{P[tpo_sales#SALES01]}",
                "value formula = {Q[R1#C1]}>{C[0]}", "value checkrule[1] = 52", "value stylerule = 100011",
                "tip: 没有选中行。", "tip: 报表项不存在！", "tip: 请先选择报表项", "tip: 不得删除", "error: 申报表不存在。",
                "[tpo_tscoo1_declare_main] operation invalid {msgInput=Filed twice, type=msgInput} succeeded",
                "error: Please Select Template!", "INSERT INTO t_tpo_template_rule_check (FID,FTEMPLATEID",
                "INSERT INTO t_tpo_row_member (FID,", "\"number\":\"TPO_RULE_FETCH-0001\"",
                "changed tpo_rule_check {\"id\":52,\"creator\":0,\"createtime\":\"2024-01-05 10:00:00\"");
        // A "null" glued to a brace would mean a formula part was rendered from a missing value;
        // the whole text is the failure message, so the bad line is visible on failure.
        assertFalse(text, text.contains("null{") || text.contains("}null"));
    }

    /**
     * All custom params are strings, including the template id 41 and model 2, matching how the
     * dialog receives them.
     */
    private static FormView config(String cellkey) {
        Map<String, Object> params = new HashMap<>();
        params.put("templatenum", "T1");
        params.put("templateid", "41");
        params.put("cellkey", cellkey);
        params.put("model", "2");
        return TestHost.open("tpo_formula_config", null, params);
    }

    private static List<DynamicObject> links(String entity) {
        // Filters only on template 41, so link rows of every report item of that template come
        // back.
        return DataStore.get().load(entity, new kd.bos.orm.query.QFilter("template", "=", 41L));
    }

    @Test
    public void savingTheCellsRulesReplacesTheStoredLinks() {
        // Fetch rules 54 and 55 and check rule 56 are general rules (TYXGZ) of model 2, so any
        // cell may use them.
        TestHost.seed("tpo_rule_fetch", "[{\"id\":54,\"number\":\"F4\",\"model\":2,\"fittype\":\"TYXGZ\"},{\"id\":55,\"number\":\"F5\",\"model\":2,\"fittype\":\"TYXGZ\"}]");
        TestHost.seed("tpo_rule_check", "[{\"id\":56,\"number\":\"K6\",\"model\":2,\"fittype\":\"TYXGZ\"}]");
        // The cell's report item 31 starts linked to fetch rule 54; check rule 52 is linked to
        // item 31 and to item 32.
        TestHost.seed("tpo_template_rule_fetch", "[{\"template\":41,\"reportitem\":31,\"formula\":54,\"model\":2}]");
        TestHost.seed("tpo_template_rule_check", "[{\"template\":41,\"reportitem\":31,\"formula\":52,\"model\":2},{\"template\":41,\"reportitem\":32,\"formula\":52,\"model\":2}]");
        FormView view = config("R1#C1");
        // The dialog preloads the fetch rule already linked to the cell, so this read shows the
        // stored link before any edit.
        assertEquals(54L, ((DynamicObject) view.getModel().getValue("fetchrule")).getPkValue());
        view.getModel().setValue("fetchrule", 55L);
        // Index 0 addresses the first row of the checkrule entry, which replaces the cell's link
        // to rule 52.
        view.getModel().setValue("checkrule", 56L, 0);
        view.itemClick("bar_save");
        assertTrue(TestHost.shows(view, "success: 保存成功！"));
        // After saving, the cell's fetch link is replaced rather than added to: still one row, now
        // pointing at rule 55.
        assertEquals(1, links("tpo_template_rule_fetch").size());
        assertEquals(55L, links("tpo_template_rule_fetch").get(0).getLong("formula"));
        List<DynamicObject> checks = links("tpo_template_rule_check");
        assertEquals(2, checks.size());
        // The edited cell's check link now names rule 56, while item 32 keeps its link to rule 52,
        // so the save touches only the links of its own cell.
        assertTrue(checks.stream().anyMatch(c -> c.getLong("formula") == 56L && c.getLong("reportitem") == 31L));
        assertTrue(checks.stream().anyMatch(c -> c.getLong("formula") == 52L && c.getLong("reportitem") == 32L));
    }

    @Test
    public void theSelectionDialogOffersGeneralRulesAndThoseOfTheCell() {
        // K7 and K8 are report-item rules (BBXGZ) bound to items 31 and 32; K9 is a general rule
        // but belongs to model 3.
        TestHost.seed("tpo_rule_check", "[{\"id\":57,\"number\":\"K7\",\"model\":2,\"fittype\":\"BBXGZ\",\"entryentity\":[{\"reportitem\":31}]},"
                + "{\"id\":58,\"number\":\"K8\",\"model\":2,\"fittype\":\"BBXGZ\",\"entryentity\":[{\"reportitem\":32}]},"
                + "{\"id\":59,\"number\":\"K9\",\"model\":3,\"fittype\":\"TYXGZ\"}]");
        FormView view = config("R1#C1");
        // f7 opens the selection list for row 0 of checkrule, and that list becomes the view's
        // first child.
        view.f7("checkrule", 0, null);
        FormView dialog = view.getChildren().get(0);
        // Rule 52 from the script and K7, bound to this cell's item, are offered; K8 (other item)
        // and K9 (other model) are left out. On failure the message dumps everything the dialog
        // showed.
        assertTrue(dialog.getShown().toString(), TestHost.shows(dialog, "list billlistap1 of tpo_rule_check rows [52, 57]"));
    }

    @Test
    public void theRuleEditorAsksForEveryFieldItsTypeNeeds() {
        Map<String, Object> params = new HashMap<>();
        // A general check rule, for which the editor requires no report-item entries.
        params.put("formulatype", "check");
        params.put("fittype", "TYXGZ");
        params.put("model", "2");
        FormView editor = TestHost.open("tpo_formula_bz", null, params);
        editor.getModel().setValue("formula", "{Q[R1#C1]}>0");
        editor.getModel().setValue("prompt", "Positive");
        editor.getModel().setValue("title", "Amount");
        // The first save has formula, prompt and title but no name, and is refused with a tip
        // asking for the formula name.
        editor.itemClick("bar_save");
        assertTrue(TestHost.shows(editor, "tip: 保存失败，请填写公式名称。"));
        editor.getModel().setValue("name", "Amount positive");
        editor.itemClick("bar_save");
        // The editor's id after the second save is the primary key of the stored tpo_rule_check
        // row.
        DynamicObject rule = DataStore.get().loadReference("tpo_rule_check", editor.getModel().getValue("id"));
        assertEquals("TYXGZ", rule.getString("fittype"));
        assertEquals(editor.getModel().getValue("number"), rule.getString("number"));
        // The number the editor generated is stored as is, and a general rule keeps an empty entry
        // collection.
        assertTrue(rule.getDynamicObjectCollection("entryentity").isEmpty());
    }

    private static FormView export(boolean templaterel) {
        FormView view = TestHost.open("tpo_export_conf_script", null, new HashMap<>());
        view.getModel().setValue("template", 41L);
        view.getModel().setValue("model", 2L);
        // templaterel limits the export to rules linked to the selected template.
        view.getModel().setValue("templaterel", templaterel);
        return view;
    }

    @Test
    public void theTemplateRelationLimitsTheExportToTheTemplatesRulesAndTheTimeWindowToChangedRows() {
        // Both rules share one modify time; only rule 54 is linked to template 41.
        TestHost.seed("tpo_rule_fetch", "[{\"id\":54,\"number\":\"F4\",\"name\":\"Bound\",\"model\":2,\"modifytime\":\"2024-03-01 08:00:00\"},"
                + "{\"id\":55,\"number\":\"F5\",\"name\":\"Loose\",\"model\":2,\"modifytime\":\"2024-03-01 08:00:00\"}]");
        TestHost.seed("tpo_template_rule_fetch", "[{\"template\":41,\"reportitem\":31,\"formula\":54,\"model\":2}]");
        FormView all = export(false);
        all.click("exportscript");
        // Without the relation both rules' insert rows are written.
        assertTrue(TestHost.shows(all, "VALUES (54,") && TestHost.shows(all, "VALUES (55,"));
        FormView related = export(true);
        related.click("exportscript");
        assertTrue(TestHost.shows(related, "VALUES (54,"));
        // With the relation, rule 55, which has no link to template 41, is dropped.
        assertFalse(TestHost.shows(related, "VALUES (55,"));
        FormView window = export(false);
        // The time window ends before the rules' modify time, so it covers neither rule.
        window.getModel().setValue("starttime", "2024-02-01");
        window.getModel().setValue("endtime", "2024-02-28");
        window.click("exportscript");
        // Rule rows outside the window are left out, while the template's link rows are still
        // written.
        assertFalse(TestHost.shows(window, "INSERT INTO t_tpo_rule_fetch "));
        assertTrue(TestHost.shows(window, "INSERT INTO t_tpo_template_rule_fetch "));
    }

    @Test
    public void theTemplateUpdateExportSkipsWhatTheTemplateDoesNotMap() {
        // Replaces row-col mapping 95 with a row numbered after the declaration detail form, so
        // the template maps onto that number instead.
        DataStore.get().delete("tpo_rowcol_mapping", 95L);
        TestHost.seed("tpo_rowcol_mapping", "[{\"id\":96,\"number\":\"tpo_tscoo1_declare_detail\"}]");
        FormView view = export(true);
        // templateupd adds the template row itself and an update script to the export.
        view.getModel().setValue("templateupd", true);
        view.click("exportscript");
        assertTrue(TestHost.shows(view, "INSERT INTO t_tpo_template "));
        // The update script is recognised by its name prefix.
        assertTrue(TestHost.shows(view, "tpo_template_update_all_presit_data_"));
        // Once template type 7 is gone from the store, the export still writes the template row
        // but no longer emits the update script.
        DataStore.get().delete("tctb_template_type", 7L);
        FormView unmapped = export(true);
        unmapped.getModel().setValue("templateupd", true);
        unmapped.click("exportscript");
        assertTrue(TestHost.shows(unmapped, "INSERT INTO t_tpo_template "));
        assertFalse(TestHost.shows(unmapped, "tpo_template_update_all_presit_data_"));
    }
}
