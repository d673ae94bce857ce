/*
 * Tests the batch member setting page, which reads a spreadsheet template and proposes row members
 * from the first column's labels and column members from the header labels. The SHEET JSON is
 * stored as the template's content and is also passed to the page as preadJson, so both views of
 * the sheet agree. The tests cover the proposed codes, the duplicate-code check in preview, saving
 * members and report items back into the template, and the service methods that build member trees
 * and report items.
 */
package kd.taxc.tpo.multidimension;

import static kd.taxc.tpo.TestHost.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.TestHost;
import kd.taxc.tpo.business.multidideclare.BatchMemberSettingService;
import kd.taxc.tpo.common.vo.MemberTreeNode;

/** Batch member setting (tpo_batch_member_setting): proposals from the empty cells, codes, preview and save. */
public class BatchMemberTest {
    /**
     * A 3x3 sheet. Row 0 holds the header labels of columns 1 and 2. Rows 1 and 2 carry the same
     * label in column 0. Only cell (2,2) has a value, 5. The two rows sharing one label are what
     * make the proposed row codes collide.
     */
    private static final String SHEET = "{\"sheets\":{\"利润表\":{\"rowCount\":3,\"columnCount\":3,\"data\":{\"dataTable\":{"
            + "\"0\":{\"0\":{\"value\":\"项目\"},\"1\":{\"value\":\"本期金额\"},\"2\":{\"value\":\"本年累计\"}},\"1\":{\"0\":{\"value\":\"营业收入\"}},"
            + "\"2\":{\"0\":{\"value\":\"营业收入\"},\"2\":{\"value\":\"5\"}}}}}}}";

    @Before
    public void seed() throws Exception {
        TestHost.seedScript("src/test/resources/scripts/multidimension-templates.json");
        // The template's content_tag is the sheet JSON re-encoded as a JSON string literal,
        // because the seed text is itself JSON.
        TestHost.seed("tpo_template", "[{id:3000000001,number:'B',name:'b',type:11,model:1,content_tag:" + JSON.toJSONString(SHEET) + "}]");
    }

    private static FormView open() {
        // The page reads these on open: which setting, which template and which model. preadJson
        // is added after parsing, so it stays a raw string in the map.
        Map<String, Object> params = JSON.parseObject("{settingKey:'globalsetting',templateId:3000000001,model:{id:1}}");
        params.put("preadJson", SHEET);
        return TestHost.open("tpo_batch_member_setting", null, params);
    }

    private static List<String> column(FormView page, String entry, String field) {
        // Values are sorted so that assertions do not depend on entry order.
        return page.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).sorted().collect(Collectors.toList());
    }

    @Test
    public void emptyCellsProposeOneMemberPerRowAndColumnCodedByPinyinInitials() {
        FormView page = open();
        // Both data rows share one label, so both proposals get the same code. memberflag tells
        // them apart as sheet name and row index.
        assertEquals(Arrays.asList("LRB_YYSR", "LRB_YYSR"), column(page, "entryentity", "member"));
        assertEquals(Arrays.asList("利润表#1", "利润表#2"), column(page, "entryentity", "memberflag"));
        // Column codes come from the two header labels. Sorted, BNLJ comes before BQJE.
        assertEquals(Arrays.asList("BNLJ", "BQJE"), column(page, "entryentity1", "member1"));
    }

    @Test
    public void aRepeatedCodeIsRefusedUntilTheNamesOrTheCodeChange() {
        FormView page = open();
        page.click("preview");
        // Preview is refused while row 2 repeats row 1's code. The message names the second row,
        // counting from one.
        assertTrue(shows(page, "error: 【行维】第【2】行编码重复，请修改！"));
        // A code typed directly is kept as typed. Changing the second-level name regenerates the
        // code from the new label, so LRB_YYSR2 is overwritten with LRB_YYCB.
        page.getModel().setValue("member", "LRB_YYSR2", 1);
        assertEquals("LRB_YYSR2", page.getModel().getValue("member", 1));
        page.getModel().setValue("secondmember", "营业成本", 1);
        assertEquals("LRB_YYCB", page.getModel().getValue("member", 1));
        page.click("preview");
        assertTrue(shows(page, "opened tpo_batch_member_preview"));
        FormView preview = page.getChildren().get(0);
        // Preview lists cells as sheet!row#col=value. Cell (1,1) gets a member reference, while
        // cell (2,2) keeps its value 5.
        assertTrue(shows(preview, "利润表!1#1=${LRB_YYSR#BQJE}"));
        assertTrue(shows(preview, "利润表!2#2=5"));
        // Preview stores nothing: no row member with status A exists afterwards.
        assertEquals(0, kd.bos.servicehelper.BusinessDataServiceHelper.load("tpo_row_member", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("status", "=", "A")}).length);
    }

    @Test
    public void saveStoresMembersItemsAndTheTemplateCellsAndTheTemplatePageReloadsThem() {
        FormView template = TestHost.open("tpo_template", 3000000001L, Collections.emptyMap());
        // The page is opened from the template's toolbar this time, and it becomes the template's
        // first child view.
        template.itemClick("globalsetting");
        FormView page = template.getChildren().get(0);
        page.getModel().setValue("secondmember", "营业成本", 1);
        page.click("update");
        assertTrue(shows(page, "success: 保存成功"));
        DynamicObjectCollection items = kd.bos.servicehelper.QueryServiceHelper.query("tpo_report_item", "number,name,row.number,col.number,status",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", 1)}, "number");
        // Two row codes times two column codes give four report items, numbered row#column and
        // sorted by number.
        assertEquals("[LRB_YYCB#BNLJ, LRB_YYCB#BQJE, LRB_YYSR#BNLJ, LRB_YYSR#BQJE]",
                items.stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        // Item 3, LRB_YYSR#BQJE, is named sheet_rowlabel#columnlabel, links its row and column
        // members and is saved with status A.
        assertEquals("利润表_营业收入#本期金额 LRB_YYSR BQJE A", items.get(3).getString("name") + " " + items.get(3).getString("row.number")
                + " " + items.get(3).getString("col.number") + " " + items.get(3).getString("status"));
        String json = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(3000000001L, "tpo_template").getString("content_tag");
        // Saving writes the item reference into the template cell and gives that cell a background
        // colour.
        assertTrue(json, json.contains("\"1\":{\"style\":{\"backColor\":\"#d4ffaa\"},\"value\":\"${LRB_YYSR#BQJE}\"}"));
        // The template gets one entry per report item, four in all.
        assertEquals(4, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(3000000001L, "tpo_template")
                .getDynamicObjectCollection("entryentity").size());
        page.close();
        // After the page closes, the template shows the new cell reference.
        assertTrue(shows(template, "利润表!1#1=${LRB_YYSR#BQJE}"));
    }

    @Test
    public void memberTreesGroupRowCodesAndRefuseRepeats() {
        FormView page = open();
        // For the column entries, the nodes' long numbers are just the codes.
        assertEquals("[BNLJ, BQJE]", BatchMemberSettingService.getMemberList(null, page.getModel().getEntryEntity("entryentity1"), "1")
                .stream().map(MemberTreeNode::getLongNumber).sorted().collect(Collectors.toList()).toString());
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        rows.get(1).set("member", "LRB_YYCB");
        List<MemberTreeNode> nodes = BatchMemberSettingService.getMemberList(null, rows, "");
        // For rows, codes that share the prefix before the underscore are grouped under a parent
        // node named by that prefix. LRB becomes a non-leaf, with the two codes as its leaves.
        assertEquals("LRB LRB.LRB_YYSR LRB.LRB_YYCB", nodes.stream().map(MemberTreeNode::getLongNumber).collect(Collectors.joining(" ")));
        assertEquals(Arrays.asList(false, true, true), nodes.stream().map(MemberTreeNode::isLeaf).collect(Collectors.toList()));
        rows.get(1).set("member", "LRB_YYSR");
        // Restoring the duplicate makes the service throw the same message that preview shows.
        try {
            BatchMemberSettingService.getMemberList(null, rows, "");
            fail();
        } catch (KDBizException e) {
            assertEquals("【行维】第【2】行编码重复，请修改！", e.getMessage());
        }
    }

    @Test
    public void reportItemsPairRowsAndColumnsOfOneSheetAndReuseItemsOfTheSameModel() {
        TestHost.seed("tpo_model", "[{id:2,number:'M2'}]");
        TestHost.seed("tpo_report_item", "[{id:700,number:'A#X',model:2}]");
        // Two rows, on sheets S and T, and one column on S. memberFlag is sheet#index.
        List<MemberTreeNode> rows = JSON.parseArray("[{number:'A',memberFlag:'S#1'},{number:'B',memberFlag:'T#1'}]", MemberTreeNode.class);
        List<MemberTreeNode> cols = JSON.parseArray("[{number:'X',memberFlag:'S#4'}]", MemberTreeNode.class);
        List<Map<String, Object>> pairs = new ArrayList<>();
        // Only A pairs with X, because B is on another sheet, so one new item A#X is created. The
        // cellKey 1#4 joins the row index 1 and the column index 4.
        assertEquals(1, BatchMemberSettingService.saveReportItems(1, rows, cols, pairs).size());
        assertEquals("[{sheeName=S, cellKey=1#4, reportNumber=A#X}]", pairs.stream().map(m -> "{sheeName=" + m.get("sheeName")
                + ", cellKey=" + m.get("cellKey") + ", reportNumber=" + m.get("reportNumber") + "}").collect(Collectors.toList()).toString());
        pairs.clear();
        // Under model 2 the seeded item A#X is reused. Nothing new is saved, and the pair carries
        // the existing id 700.
        assertEquals(0, BatchMemberSettingService.saveReportItems(2, rows, cols, pairs).size());
        assertEquals(700L, pairs.get(0).get("reportItemId"));
    }
}
