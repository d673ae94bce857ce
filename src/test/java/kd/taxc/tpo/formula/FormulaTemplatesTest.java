/*
 * Drives the formula forms through the test host: the template formula editor, the plain editor,
 * the bulk form, the tip dialog and the formula lists. A dialog opened by a click is reached as
 * the view's last child and answered with closeWith, which hands parsed JSON back to the parent
 * before closing. stored reads what actually reached the data store.
 */
package kd.taxc.tpo.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.formula.FormulaService;

/** Formula templates: both formula lists and editors, their dialogs, the bulk form and the tip dialog. */
public class FormulaTemplatesTest {
    private static final String EDIT = "tpo_formula_temp_edit";
    private static final String SCRIPT = "src/test/resources/scripts/formula-templates.json";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript(SCRIPT);
    }

    /**
     * Returns the most recently opened dialog; it throws if the view has no children.
     */
    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private static void closeWith(FormView dialog, String data) {
        dialog.returnDataToParent(JSON.parseObject(data));
        dialog.close();
    }

    /**
     * Returns one value for each stored row of the entity, in load order.
     */
    private static List<String> stored(String entity, String field) {
        return DataStore.get().load(entity).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    public void saveNeedsTaxTypeKeyTypeAndTemplateAndUpdatesTheOneStoredRowOfTheKey() {
        FormView form = TestHost.open(EDIT, null, Collections.emptyMap());
        form.f7("taxtype", 0, "zzs_ybnsr");
        form.getModel().setValue("formulakey", "tpo_declare_sheet#1#taxamount");
        // Without a formula type and template number, the save only shows the required-fields
        // error.
        form.itemClick("save");
        assertTrue(TestHost.shows(form, "error: 有必填字段未录入，请补充完整!"));
        form.getModel().setValue("formulatype", "1");
        form.getModel().setValue("templatenum", "ZZS-2023");
        form.getModel().setValue("formula", "{Q[tpo_declare_sheet#1#amount]}");
        form.itemClick("save");
        // After this save, the store holds the new formula and '1'.
        assertEquals(Arrays.asList("{Q[tpo_declare_sheet#1#amount]}", "1"), stored(EDIT, "formula"));
        // A second stored row with the same template, key and type makes the key ambiguous, so the
        // next save is refused and '2' never reaches the store.
        TestHost.seed(EDIT, "[{taxtype:'zzs_ybnsr',templatenum:'ZZS-2023',templateid:'11',formulakey:'tpo_declare_sheet#1#taxamount',formulatype:'1'}]");
        form.getModel().setValue("formula", "2");
        form.itemClick("save");
        assertTrue(TestHost.shows(form, "error: 保存失败，编号为“ZZS-2023”的模板存在多个标识为“tpo_declare_sheet#1#taxamount”的同类型公式！"));
        assertFalse(stored(EDIT, "formula").contains("2"));
    }

    @Test
    public void theFormulaTypeMayBeChosenBeforeTheTaxType() {
        FormView form = TestHost.open("tpo_formula_edit", null, Collections.emptyMap());
        // The cell-type field appears for type 3 even though no tax type is set yet.
        form.getModel().setValue("formulatype", "3");
        assertTrue(form.isVisible("celltype"));
    }

    @Test
    public void bulkFormulasTakeEachKeysTableAndRowIntoTheLastCellBeforeTheFirstHash() {
        FormView form = TestHost.open("tpo_formula_temp_batch", null, Collections.emptyMap());
        form.itemClick("baritemap1");
        assertTrue(TestHost.shows(form, "error: 有必填字段未录入，请补充完整!"));
        form.click("textfield");
        // The cell picker's answer supplies the table that the next dialog receives as entityid.
        closeWith(lastChild(form), "{row:[{id:'t#2',text:'第2栏'}],column:[{id:'tax',text:'税额'}],entityid:'tpo_declare_sheet',entityname:'附表一'}");
        form.click("textfield1");
        assertEquals("tpo_declare_sheet", lastChild(form).getFormShowParameter().getCustomParam("entityid"));
        // Keys and names are '@'-separated lists that match by position. Each key's row replaces
        // row 1 in the formula and name templates, so t#3#tax turns '[t].[t#1#amount]' into
        // '[t].[t#3#amount]' and '第1栏' into '第3栏'.
        form.getModel().setValue("textfield", "t#2#tax@t#3#tax");
        form.getModel().setValue("textfield3", "第2栏#税额@第3栏#税额");
        form.getModel().setValue("textfield1", "[t].[t#1#amount]+{F[{Q[t#1#amount]}]}");
        form.getModel().setValue("textfield2", "[附表一].[第1栏#金额]");
        form.itemClick("baritemap1");
        List<DynamicObject> rows = DataStore.get().load(EDIT, new QFilter("table", "=", "t"));
        assertEquals(Arrays.asList("[t].[t#2#amount]+{F[{Q[t#2#amount]}]}", "[t].[t#3#amount]+{F[{Q[t#3#amount]}]}"),
                rows.stream().map(r -> r.getString("formula")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("[附表一].[第2栏#金额]", "[附表一].[第3栏#金额]"),
                rows.stream().map(r -> r.getString("formulaname")).collect(Collectors.toList()));
        // Each generated row also stores its key split into row '3' and column 'tax', and takes
        // the name at the matching position.
        assertEquals("t#3#tax 3 tax 第3栏#税额", rows.get(1).getString("formulakey") + " " + rows.get(1).getString("row") + " "
                + rows.get(1).getString("column") + " " + rows.get(1).getString("name"));
    }

    @Test
    public void tipAppendsTheRowAndColumnPickedInEitherTreeOrder() {
        Map<String, Object> params = new HashMap<>();
        params.put("templateType", "zzs_ybnsr");
        params.put("formulatype", "2");
        FormView tip = TestHost.open("tpo_formula_tip", null, params);
        // With formula type 2, a row followed by a column adds '{F[{Q[...]}]}', and each add
        // appends to the text. After button_change the row tree supplies the column and the column
        // tree the row, so row 3 and taxamount still join as 'tpo_declare_sheet#3#taxamount'.
        tip.treeNodeClick("rowtree", "tpo_declare_sheet#1");
        tip.treeNodeClick("columntree", "amount");
        tip.click("formulaadd");
        tip.click("button_change");
        tip.treeNodeClick("rowtree", "taxamount");
        tip.treeNodeClick("columntree", "tpo_declare_sheet#3");
        tip.click("formulaadd");
        assertEquals("{F[{Q[tpo_declare_sheet#1#amount]}]}{F[{Q[tpo_declare_sheet#3#taxamount]}]}", tip.getModel().getValue("largetextfield"));
        params.put("formulatype", "1");
        tip = TestHost.open("tpo_formula_tip", null, params);
        tip.treeNodeClick("rowtree", "tpo_declare_sheet#2");
        tip.treeNodeClick("columntree", "amount");
        tip.click("formulaadd");
        // Type 1 writes '{{...}}' with each '#' of the cell key replaced by '_'.
        assertEquals("{{tpo_declare_sheet_2_amount}}", tip.getModel().getValue("largetextfield"));
    }

    @Test
    public void theCellPickedInTheEditorComesBackAndItsEntityGoesToTheNextDialog() {
        FormView form = TestHost.open(EDIT, null, Collections.emptyMap());
        form.f7("taxtype", 0, "zzs_ybnsr");
        form.click("formulakey");
        closeWith(lastChild(form), "{row:[{id:'tpo_declare_sheet#3',text:'第3栏'}],column:[{id:'amount',text:'金额'}],"
                + "entityid:'tpo_declare_sheet',entityname:'附表一'}");
        // The picked cell fills the key, table, row and column, and a name made by joining the
        // entity name, row text and column text with '#'.
        assertEquals("tpo_declare_sheet#3#amount|tpo_declare_sheet|3|amount|附表一#第3栏#金额", Arrays.asList("formulakey", "table", "row", "column", "name")
                .stream().map(f -> (String) form.getModel().getValue(f)).collect(Collectors.joining("|")));
        form.click("formula");
        // The formula dialog receives the table as entityid, and its returned largetextfield1
        // becomes the formula name.
        assertEquals("tpo_declare_sheet", lastChild(form).getFormShowParameter().getCustomParam("entityid"));
        closeWith(lastChild(form), "{largetextfield:'{Q[tpo_declare_sheet#3#taxamount]}',largetextfield1:'[第3栏#税额]'}");
        assertEquals("[第3栏#税额]", form.getModel().getValue("formulaname"));
    }

    @Test
    public void valuesFromTheTemplateFormSurviveTheirFormulaType() {
        Map<String, Object> params = new HashMap<>();
        params.put("from", "templateForm");
        params.put("taxtype", "zzs_ybnsr");
        params.put("templatenum", "ZZS-2024");
        params.put("templateid", "12");
        params.put("formulakey", "tpo_declare_sheet#3#taxamount");
        params.put("formulatype", "3");
        params.put("formulaname", "[{\"val\":\"1\",\"text\":\"是\"}]");
        params.put("content", "{{tpo_declare_sheet_3_amount}}");
        FormView form = TestHost.open(EDIT, null, params);
        // Opened from the template form, the editor takes the formula type, template id, name and
        // content from the parameters. The plain editor does the same with type 2 and also takes
        // the title.
        assertEquals("3 12 [{\"val\":\"1\",\"text\":\"是\"}] {{tpo_declare_sheet_3_amount}}", form.getModel().getValue("formulatype") + " "
                + form.getModel().getValue("templateid") + " " + form.getModel().getValue("formulaname") + " " + form.getModel().getValue("content"));
        params.put("formulatype", "2");
        params.put("title", "第3栏");
        form = TestHost.open("tpo_formula_edit", null, params);
        assertEquals("第3栏 [{\"val\":\"1\",\"text\":\"是\"}] {{tpo_declare_sheet_3_amount}}", form.getModel().getValue("title") + " "
                + form.getModel().getValue("formulaname") + " " + form.getModel().getValue("content"));
    }

    @Test
    public void aStoredFormulaOpensWithItsTemplateAndTaxTypeKept() {
        ListView list = TestHost.openList(EDIT, Collections.singletonMap("taxtype", "zzs"));
        assertTrue(TestHost.shows(list, "\"taxtype\":\"增值税一般纳税人\",\"templatenum\":\"ZZS-2023\""));
        // Opening a stored row disables the tax type and limits the template combo to that row's
        // template.
        list.hyperlink("formulakey", 0);
        FormView form = lastChild(list);
        assertFalse(form.isEnable("taxtype"));
        assertTrue(TestHost.shows(form, "combo templatenum [ZZS-2023=ZZS-2023]"));
        form.close();
        TestHost.seed("tpo_formula_edit", "[{id:71,taxtype:'qysds_jd',templatenum:'QY-1',templateid:'61',formulakey:'t#1#c',formulatype:'1'}]");
        // The plain formula list, filtered by 'qysds', reaches row 71, which opens with template
        // QY-1.
        list = TestHost.openList("tpo_formula_edit", Collections.singletonMap("taxtype", "qysds"));
        list.hyperlink("formulakey", 0);
        assertEquals("QY-1", lastChild(list).getModel().getValue("templatenum"));
        // The service finds the formula by template id '61' and key 't#1#c'.
        assertEquals("1", FormulaService.getCellFormula("61", "t#1#c").getFormulaType());
    }
}
