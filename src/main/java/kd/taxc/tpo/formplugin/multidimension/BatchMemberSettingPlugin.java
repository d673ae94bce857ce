/*
 * A form that pulls row and column members out of a report template, lets the user edit them and
 * saves them. afterCreateNewData parses the template JSON through BatchMemberSettingService and
 * removes duplicates by row flag and by column flag. It caches the model id, template id, JSON and
 * both lists in the page cache, then fills two entry grids. Preview and Update both run checkData
 * first, which rejects duplicate codes within a grid. Preview builds member trees with no parent
 * and a rewritten JSON, then opens the preview form. Update builds the trees under the chosen
 * parents and saves the members, report items, template JSON and relations. Changing a member name
 * rebuilds that row's code from pinyin initials.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.pinyin.PinYinUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.BatchMemberSettingService;
import kd.taxc.tpo.common.vo.DeclareReportTemplateCellsVo;
import kd.taxc.tpo.common.vo.MemberTreeNode;

public class BatchMemberSettingPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(BatchMemberSettingPlugin.class);

    /**
     * The column grid reuses the row field names with the suffix "1". propertyChanged gets that
     * suffix from the entity name.
     */
    private static final String ROW_MEMBER_ENTITY = "entryentity";
    private static final String COL_MEMBER_ENTITY = "entryentity1";

    /**
     * Set again in initialize. Every cache read and write in this class goes through this field.
     */
    private IPageCache pageCache = this.getPageCache();

    @Override
    public void initialize() {
        this.addClickListeners("preview", "update");
        this.pageCache = this.getPageCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The template JSON is read from the parameter "preadJson". If it is blank the method
        // stops after the error, so nothing is cached and both grids stay empty.
        String spreadJson = (String) customParams.get("preadJson");
        if(StringUtil.isBlank(spreadJson)){
            this.getView().showErrorNotification("Template Is Null!");
            return;
        }
        // 获取报表模型
        JSONObject modelObj = (JSONObject) customParams.get("model");
        // The "model" parameter must be present, or this line throws.
        long modelId = modelObj.getLong("id");
        // Reading templateId and settingKey this way requires the parameter map itself to be a
        // fastjson JSONObject.
        long templateId = ((JSONObject) customParams).getLong("templateId");
        String settingKey = ((JSONObject) customParams).getString("settingKey");

        List<Integer> selRows = null;
        List<Integer> selCols = null;
        String currentSheetName = null;
        // Only "designatedsetting" narrows parsing to the selected rows, columns and sheet. For
        // any other key the nulls passed below mean the whole template is parsed.
        if("designatedsetting".equals(settingKey)) {
            selRows = (List<Integer>) customParams.get("selectRows");
            selCols = (List<Integer>) customParams.get("selectCols");
            currentSheetName = (String) customParams.get("currentSheetName");
        }
        // 解析模板json
        List<DeclareReportTemplateCellsVo> cells = BatchMemberSettingService.paraJson(spreadJson, selRows, selCols, currentSheetName);
        // 规范成员内容
        List<DeclareReportTemplateCellsVo> member = BatchMemberSettingService.setMember(cells);
        // 解析所有成员列表
        List<Map<String, String>> memberList = BatchMemberSettingService.cellsToMember(member);

        // 去重并生成行、列成员列表
        List<Map<String, String>> rowMemberList = new ArrayList<>();
        List<Map<String, String>> colMemberList = new ArrayList<>();
        // Keeps the first map for each row flag and the first for each column flag, with each test
        // scanning the list kept so far. Example: maps with (rowFlag, colFlag) = (A,X), (A,Y),
        // (B,X) give rows [(A,X), (B,X)] and columns [(A,X), (A,Y)].
        for (Map<String, String> map : memberList) {
            if(rowMemberList.stream().noneMatch(el -> el.get("rowFlag").equals(map.get("rowFlag")))){
                rowMemberList.add(map);
            }
            if(colMemberList.stream().noneMatch(el -> el.get("colFlag").equals(map.get("colFlag")))){
                colMemberList.add(map);
            }
        }
        // 缓存
        TreeUtils.putCache(pageCache, "modelId", modelId);
        TreeUtils.putCache(pageCache, "templateId", templateId);
        TreeUtils.putCache(pageCache, "spreadJson", spreadJson);
        TreeUtils.putCache(pageCache, "rowMemberList", rowMemberList);
        TreeUtils.putCache(pageCache, "colMemberList", colMemberList);

        // 填充行成员列表
        IDataModel model = this.getModel();
        if(rowMemberList.size() > 0){
            // The values are set inside beginInit and endInit, which keeps these setValue calls
            // from firing propertyChanged and replacing the parsed codes with generated ones.
            // updateView then redraws the grid.
            model.beginInit();
            // The new rows are numbered 0 to n-1, which matches rowIndex in the loop.
            model.batchCreateNewEntryRow(ROW_MEMBER_ENTITY, rowMemberList.size());
            int rowIndex = 0;
            for (Map<String, String> memberMap : rowMemberList) {
                model.setValue("id", memberMap.get("id"), rowIndex);
                model.setValue("datastatus", ResManager.loadKDString("新增", "BatchMemberSettingPlugin_0", "taxc-tpo", new Object[0]), rowIndex);
                model.setValue("firstmember", memberMap.get("sheeName"), rowIndex);
                model.setValue("secondmember", memberMap.get("rowMember"), rowIndex);
                // A row entry keeps the sheet name as its first member and the row member as its
                // second. A column entry below fills only its first member.
                model.setValue("memberlist", memberMap.get("rowMember"), rowIndex);
                model.setValue("member", memberMap.get("rowMemberStr"), rowIndex);
                model.setValue("memberflag", memberMap.get("rowFlag"), rowIndex);

                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(ROW_MEMBER_ENTITY);
        }

        // 填充列成员列表
        if(colMemberList.size() > 0){
            model.beginInit();
            model.batchCreateNewEntryRow(COL_MEMBER_ENTITY, colMemberList.size());
            int rowIndex = 0;
            for (Map<String, String> memberMap : colMemberList) {
                model.setValue("id1", memberMap.get("id"), rowIndex);
                model.setValue("datastatus1", ResManager.loadKDString("新增", "BatchMemberSettingPlugin_0", "taxc-tpo", new Object[0]), rowIndex);
                model.setValue("firstmember1", memberMap.get("colMember"), rowIndex);
                model.setValue("memberlist1", memberMap.get("colMember"), rowIndex);
                model.setValue("member1", memberMap.get("colMemberStr"), rowIndex);
                model.setValue("memberflag1", memberMap.get("colFlag"), rowIndex);

                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(COL_MEMBER_ENTITY);
        }
    }

    /**
     * Runs the same service steps as updateMember, but without a parent node and without the
     * SaveServiceHelper calls, and returns the rewritten JSON. The reportItems list that
     * saveReportItems fills is what resetSpreadJson uses.
     */
    private String getMembers(long modelId, String spreadJson){
        DynamicObjectCollection rowMemberCollection = this.getModel().getEntryEntity(ROW_MEMBER_ENTITY);
        DynamicObjectCollection colMemberCollection = this.getModel().getEntryEntity(COL_MEMBER_ENTITY);
        try {
            // 获取要保存的行、列成员树
            List<MemberTreeNode> rowMemberListFromCollection = BatchMemberSettingService.getMemberList(null, rowMemberCollection, "");
            // The suffix "1" makes the service read the column grid's field names.
            List<MemberTreeNode> colMemberListFromCollection = BatchMemberSettingService.getMemberList(null, colMemberCollection, "1");
            BatchMemberSettingService.saveMembers(modelId, rowMemberListFromCollection, "tpo_row_member");
            // 保存列成员
            BatchMemberSettingService.saveMembers(modelId, colMemberListFromCollection, "tpo_col_member");
            List<Map<String, Object>> reportItems = new ArrayList<>();
            // 保存报表主体和行列成员
            BatchMemberSettingService.saveReportItems(modelId, rowMemberListFromCollection, colMemberListFromCollection, reportItems);
            // 更新spreadJson中的数据
            spreadJson = BatchMemberSettingService.resetSpreadJson(spreadJson, reportItems);
        } catch (Exception e) {
            // If a step fails, the error is shown and the JSON is returned as it was before the
            // failing step. For example, if saveReportItems throws, the cached original JSON is
            // returned unchanged.
            this.getView().showErrorNotification(e.getMessage());
        }
        // The result is also cached as "spreadJsonNew" and kept apart from the original
        // "spreadJson".
        TreeUtils.putCache(pageCache, "spreadJsonNew", spreadJson);

        return spreadJson;
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        switch (control.getKey()){
            case "preview":
                if(checkData()){
                    this.previewMember();
                }
                break;
            case "update":
                if(checkData()) {
                    this.updateMember();
                }
                break;
            default: break;
        }
    }

    private boolean checkData(){
        // Checks the row grid before the column grid and stops at the first duplicate code. The
        // message gives the 1-based row of the later copy. Example: codes A, B, A give an error
        // for row 3.
        List<String> rowMembers = new ArrayList<>(10);
        List<String> colMembers = new ArrayList<>(10);
        DynamicObjectCollection rowMemberCollection = this.getModel().getEntryEntity(ROW_MEMBER_ENTITY);
        DynamicObjectCollection colMemberCollection = this.getModel().getEntryEntity(COL_MEMBER_ENTITY);
        // 检测成员
        int size = rowMemberCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject obj = rowMemberCollection.get(i);
            // contains also matches empty or missing codes, so two rows with no code count as
            // duplicates.
            String memberNumber = obj.getString("member");
            if(rowMembers.contains(memberNumber)){
                String title = ResManager.loadKDString("行维", "BatchMemberSettingService_2", "taxc-tpo", new Object[0]);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%1$s】第【%2$s】行编码重复，请修改！", "BatchMemberSettingService_1", "taxc-tpo", new Object[0]), title, i + 1));
                return false;
            }
            rowMembers.add(memberNumber);
        }
        // 检测成员
        size = colMemberCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject obj = colMemberCollection.get(i);
            String memberNumber = obj.getString("member1");
            if(colMembers.contains(memberNumber)){
                String title = ResManager.loadKDString("列维", "BatchMemberSettingService_3", "taxc-tpo", new Object[0]);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("【%1$s】第【%2$s】行编码重复，请修改！", "BatchMemberSettingService_1", "taxc-tpo", new Object[0]), title, i + 1));
                return false;
            }
            colMembers.add(memberNumber);
        }
        return true;
    }

    /**
     * The sheet index and name are passed through from this form's own parameters, so the preview
     * opens on the same sheet.
     */
    public void previewMember() {
        // 获取缓存
        long modelId = TreeUtils.getCache(pageCache, "modelId", Long.class);
        String spreadJson = TreeUtils.getCache(pageCache, "spreadJson", String.class);
        spreadJson = this.getMembers(modelId, spreadJson);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tpo_batch_member_preview");
        showParameter.setCustomParam("spreadJson", spreadJson);
        // The preview opens in a new main tab as a child of this page.
        showParameter.setCustomParam("currentSheetIndex", this.getView().getFormShowParameter().getCustomParams().get("currentSheetIndex"));
        showParameter.setCustomParam("currentSheetName", this.getView().getFormShowParameter().getCustomParams().get("currentSheetName"));
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);

    }

    private void updateMember() {
        // 获取行列成员父级
        DynamicObject rowRoot = (DynamicObject) this.getModel().getValue("rowmemberparent");
        DynamicObject colRoot = (DynamicObject) this.getModel().getValue("colmemberparent");
        MemberTreeNode rowRootNode = null;
        MemberTreeNode colRootNode = null;
        // Each parent is optional. When none is chosen, a null node is passed to getMemberList, as
        // getMembers does.
        if(rowRoot != null) {
            long id = rowRoot.getLong("id");
            String number = rowRoot.getString("number");
            String name = rowRoot.getString("name");
            rowRootNode = new MemberTreeNode();
            rowRootNode.setPkId(id);
            rowRootNode.setNumber(number);
            rowRootNode.setText(name);
        }
        if(colRoot != null) {
            long id = colRoot.getLong("id");
            String number = colRoot.getString("number");
            String name = colRoot.getString("name");
            colRootNode = new MemberTreeNode();
            colRootNode.setPkId(id);
            colRootNode.setNumber(number);
            colRootNode.setText(name);
        }

        // 获取缓存
        long modelId = TreeUtils.getCache(pageCache, "modelId", Long.class);
        // These are the values that afterCreateNewData cached.
        long templateId = TreeUtils.getCache(pageCache, "templateId", Long.class);
        String spreadJson = TreeUtils.getCache(pageCache, "spreadJson", String.class);

        // 获取分录中的行列成员
        DynamicObjectCollection rowMemberCollection = this.getModel().getEntryEntity(ROW_MEMBER_ENTITY);
        DynamicObjectCollection colMemberCollection = this.getModel().getEntryEntity(COL_MEMBER_ENTITY);

        // 获取要保存的行、列成员树
        List<MemberTreeNode> rowMemberListFromCollection = BatchMemberSettingService.getMemberList(rowRootNode, rowMemberCollection, "");
        List<MemberTreeNode> colMemberListFromCollection = BatchMemberSettingService.getMemberList(colRootNode, colMemberCollection, "1");

        DynamicObjectCollection rowCollection = BatchMemberSettingService.saveMembers(modelId, rowMemberListFromCollection, "tpo_row_member");
        // 保存列成员
        DynamicObjectCollection colCollection = BatchMemberSettingService.saveMembers(modelId, colMemberListFromCollection, "tpo_col_member");

        // saveReportItems fills this list. Both resetSpreadJson and the relation save below need
        // it, so the list must be filled before either runs.
        List<Map<String, Object>> reportItems = new ArrayList<>();
        // 保存报表主体和行列成员
        DynamicObjectCollection reportItemsCollection = BatchMemberSettingService.saveReportItems(modelId, rowMemberListFromCollection, colMemberListFromCollection, reportItems);

        // 更新spreadJson中的数据
        spreadJson = BatchMemberSettingService.resetSpreadJson(spreadJson, reportItems);

        // 保存成员
        if(rowCollection.size() > 0) {
            // An empty collection skips its save call.
            SaveServiceHelper.save(rowCollection.toArray(new DynamicObject[0]));
        }
        if(colCollection.size() > 0) {
            SaveServiceHelper.save(colCollection.toArray(new DynamicObject[0]));
        }
        // 保存报表主体和行列成员
        if(reportItemsCollection.size()>0) {
            SaveServiceHelper.save(reportItemsCollection.toArray(new DynamicObject[0]));
        }
        // 保存模板json
        BatchMemberSettingService.saveSpreadJson(templateId, spreadJson);

        // 保存关系数据
        if(reportItems.size() > 0) {
            // Nothing here catches exceptions. A step that fails stops the sequence, skips the
            // later saves and skips the success message.
            BatchMemberSettingService.saveTemplaterReportItemsRelation(templateId,reportItems);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MultiDiTemplateEditPlugin_11", "taxc-tpo", new Object[0]));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the names regenerates the code, so a code typed in by hand stays.
        if (!e.getProperty().getName().matches("(first|second)member1?")) {
            return;
        }
        // Only the first change in the set is read. Its entity and row tell which grid and which
        // row to update.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject object = changeData.getDataEntity();
        String entity = object.getDataEntityType().getName();
        // The entity name must start with "entryentity". What follows it, "" for the row grid or
        // "1" for the column grid, is used as the field-name suffix.
        if(!entity.startsWith("entryentity")){
            return;
        }
        String ext = entity.replace("entryentity", "");
        String firstmember = object.getString("firstmember"+ext);
        String secondmember = object.getString("secondmember"+ext);
        // 根据成员名称生成编码，只取拼音首字母
        String member = StringUtil.removeSpecialCharacter(PinYinUtil.getPinYinHeadChar(firstmember))
                + (StringUtil.isNoneBlank(secondmember) ? "_" + StringUtil.removeSpecialCharacter(PinYinUtil.getPinYinHeadChar(secondmember)) : "");
        // The code is the first name's initials, plus "_" and the second name's initials when a
        // second name is not blank. memberlist joins the raw names the same way. For example, a
        // first name with an empty second name gives only the first name's initials as the code
        // and the bare first name as the list.
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("member"+ext, member, rowIndex);
        model.setValue("memberlist"+ext, firstmember + (StringUtil.isNoneBlank(secondmember) ? "_" + secondmember : ""), rowIndex);
        model.endInit();
        this.getView().updateView(entity);
    }
}
