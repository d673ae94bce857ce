/*
 * Tests the helpers that split and rebuild declaration cell keys, match keys to dynamic rows, and
 * build a template structure from stored template JSON. A key is a row member and a column member
 * joined by #, with an optional row index between them for dynamic rows. A key without an index
 * reads as index 0.
 */
package kd.taxc.tpo.multidimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.TemplateBuildOptions;
import kd.taxc.bdtaxr.common.vo.TemplateStructureVo;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.multidideclare.DeclareCellKeyService;
import kd.taxc.tpo.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

/** Cell keys "row#col" and "row#index#col", and the parsed structure of a stored template. */
public class CellKeyTest {
    @Test
    public void keysSplitIntoRowIndexAndColumn() {
        DeclareCellKeyVo key = DeclareCellKeyService.getMembersByCellKey("A01#3#C02");
        // A three-part key yields the row member, the index as an integer, and the column member.
        assertEquals(Arrays.asList("A01", 3, "C02"), Arrays.asList(key.getRowMember(), key.getIndex(), key.getColMember()));
        // A two-part key has index 0. A one-part key gives no row member at all.
        assertEquals(0, DeclareCellKeyService.getMembersByCellKey("A01#C02").getIndex());
        assertNull(DeclareCellKeyService.getMembersByCellKey("A01").getRowMember());
        // Rebuilding with a new index replaces an existing index, or inserts one into a two-part
        // key.
        assertEquals("A01#4#C02", DeclareCellKeyService.newCellKeyByRowIndex("A01#3#C02", 4));
        assertEquals("A01#4#C02", DeclareCellKeyService.newCellKeyByRowIndex("A01#C02", 4));
        // The same row means the same row member and the same index. In these cases a two-part key
        // does not match a three-part key, even when the members are equal.
        assertTrue(DeclareCellKeyService.isSameRow("A#2#X", "A#2#Y"));
        assertFalse(DeclareCellKeyService.isSameRow("A#2#X", "A#3#X"));
        assertFalse(DeclareCellKeyService.isSameRow("A#X", "A#2#X"));
        assertFalse(DeclareCellKeyService.isSameRow("A", "A#2#X"));
    }

    @Test
    public void aKeyMatchesTheDynamicRowOfItsRowFromTheStartRowOn() {
        // Dynamic row B#1 starts at row 1 and A#1 at row 3. The part of dynRowNo before # is the
        // row member.
        List<DynamicRowModel> rows = JSON.parseArray("[{dynRowNo:'B#1',startRow:1},{dynRowNo:'A#1',startRow:3}]", DynamicRowModel.class);
        // A#5#X matches A#1 because index 5 is at or past its start row 3. A#X, which has no
        // index, also matches. A#2#X lies before the start row and matches nothing.
        assertEquals("A#1", DeclareCellKeyService.matchDynamicRow(rows, "A#5#X").getDynRowNo());
        assertEquals("A#1", DeclareCellKeyService.matchDynamicRow(rows, "A#X").getDynRowNo());
        assertNull(DeclareCellKeyService.matchDynamicRow(rows, "A#2#X"));
        assertEquals("A", DeclareCellKeyService.getRowMemberByDynamicRowNo("A#1"));
    }

    @Test
    public void aParsedTemplateMarksItemCellsLocksLayoutAndKeepsColoursOfWhiteListedTypesOnly() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/multidimension-templates.json");
        // Template type 12 is seeded for the first template, whose colours are kept. The second
        // template uses type 11 instead.
        TestHost.seed("tpo_template_type", "[{id:12,number:'sdsjt_bd'}]");
        // Item 700 is the R01#C01 cell. The ${R01#C01} placeholder in the sheet refers to it, and
        // so do both templates' entries.
        TestHost.seed("tpo_report_item", "[{id:700,number:'R01#C01',name:'营业收入#本期金额',model:1,row:32,col:41}]");
        String cells = "'{\"sheets\":{\"S\":{\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"项目\",\"style\":{}},"
                + "\"1\":{\"value\":\"${R01#C01}\",\"style\":{\"backColor\":\"#ff0000\"}}}}}}}}'";
        TestHost.seed("tpo_template", "[{id:3000000001,number:'JT',type:12,model:1,content_tag:" + cells
                + ",entryentity:[{reportitem:700}]},{id:3000000002,number:'ZZ',type:11,model:1,content_tag:" + cells + ",entryentity:[{reportitem:700}]}]");
        // Parsing template 1 locks the label cell, keeps the item cell's red background, and lists
        // the item in showItems with the value 1.
        TemplateStructureVo kept = MultiDiTemplateHelper.getTemplateStructrue(3000000001L, new TemplateBuildOptions());
        List<Cell> row = kept.getTemplate().getTemplate().get(0).getRowList().get(0);
        assertTrue(row.get(0).getStyle().getLocked());
        assertEquals("#ff0000", row.get(1).getStyle().getBackColor());
        assertEquals("1", kept.getTemplate().getShowItems().get("R01#C01"));
        // The same content under type 11 loses the background colour.
        Cell plain = MultiDiTemplateHelper.getTemplateStructrue(3000000002L, new TemplateBuildOptions()).getTemplate().getTemplate()
                .get(0).getRowList().get(0).get(1);
        assertNull(plain.getStyle().getBackColor());
    }
}
