/*
 * Dialog that helps write formula text. On open it fills the entity combo with the entities
 * returned for the "templateType" parameter and selects the "entityid" parameter or the first
 * entity. initTree then builds two trees from that entity's metadata. Row nodes come from the
 * ewblxh combo values, with ids like "entity#value". Column nodes come from the entity's fields,
 * minus BASE_FIELD_LAST. The page-cache flag button_change records the layout: true means the row
 * nodes are in rowtree, false means the two trees have been swapped. changeClick flips the flag,
 * and formulaadd reads it to find the row and column selections. formulaadd appends a reference to
 * largetextfield, and btn_submit returns that text to the parent.
 */
package kd.taxc.tpo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

public class FormulaTempTipPlugin extends AbstractFormPlugin {
	private final static String EWBLXH = "ewblxh";
	private final static String ENTITY_SELECT = "entity_select";
	private final static String ROW_TREE = "rowtree";
	private final static String COLUMN_TREE = "columntree";
	private final static String BUTTON_CHANGE = "button_change";
	/**
	 * Fields left out of the column tree; ewblxh is listed because its values already make up the
	 * row tree.
	 */
	private final static Set<String> BASE_FIELD_LAST = new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{
			add("id");
			add(EWBLXH);
			add("ewblname");
			add("sbbid");
		}
	};
	
    @Override
    public void registerListener(EventObject e) {
		addClickListeners(BUTTON_CHANGE);
        // Of these keys, click in this class acts only on btn_submit and formulaadd; button_change
        // is registered above.
        this.addClickListeners(new String[]{"btn_cancel", "btn_submit","add","minu","miv","div","khz","khs","wh","mh","formulaadd","buttonap","buttonap1","buttonap2","buttonap3","buttonap4","buttonap5","buttonap6","buttonap7","buttonap8","buttonap9"});
    }

    @Override
    public void afterCreateNewData(EventObject e){
		/* 初始化隐藏的位置 */
		getView().setVisible(Boolean.FALSE, new String[] {"tablecontent","tableid","fieldid","filterjson","mainid","ischild","condition"});
		
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityid");
		if(entityId != null) {
			// The parameter is set first so that it stays selected even when it is not in the
			// returned map.
			getModel().setValue(ENTITY_SELECT, entityId);
		}
		String templateType = (String) getView().getFormShowParameter().getCustomParam("templateType");
		Map<String, String> tableMap = TemplateUtils.queryEntityByTypeId(templateType);
		Iterator<Map.Entry<String, String>> it = tableMap.entrySet().iterator();
		int index = 0;
		List<ComboItem> combos = new ArrayList<>(tableMap.size());
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			ComboItem item = new ComboItem();
			item.setId(entry.getKey());
			item.setValue(entry.getKey());
			item.setCaption( new LocaleString(entry.getValue()));
			combos.add(item);
			// The first entity is selected, then replaced by entityid if the map contains it. For
			// map {a, b} and entityid b, the selection ends as b.
			if (index == 0) {
				getModel().setValue(ENTITY_SELECT, entry.getKey());
			}
			if(entry.getKey().equals(entityId)) {
				getModel().setValue(ENTITY_SELECT, entityId);
			}
			index++;
		}
		ComboEdit comboEdit = getView().getControl(ENTITY_SELECT);
		comboEdit.setComboItems(combos);
		/* 设置点击变为倒置切换 */
		TreeUtils.putCache(getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
		/* 初始化节点树信息 */
        initTree(Boolean.TRUE);
    }
    
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
		if(BUTTON_CHANGE.equals(key)) {
			changeClick();
		}
        if("btn_submit".equals(key)){
            Map<String, Object> returnData = new HashMap<>();

            // Only largetextfield is returned to the parent page.
            returnData.put("largetextfield", this.getView().getModel().getValue("largetextfield"));

            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if("formulaadd".equals(key)){
			String templateType = (String) getView().getFormShowParameter().getCustomParam("templateType");
			if(null != templateType) {
				// After a swap (button_change false) the report rows are in the column tree.
				Boolean rowsInRowTree = TreeUtils.getCache(getPageCache(), BUTTON_CHANGE, Boolean.class);
				TreeView rowTreeView = getView().getControl(rowsInRowTree ? ROW_TREE : COLUMN_TREE);
				TreeView columnTreeView = getView().getControl(rowsInRowTree ? COLUMN_TREE : ROW_TREE);
				List<Map<String, Object>> rowListMap = rowTreeView.getTreeState().getSelectedNodes();
				List<Map<String, Object>> columnListMap = columnTreeView.getTreeState().getSelectedNodes();

				// Both trees need a selection, and only the first selected node of each is used; a
				// selected root contributes the id "ROOT".
				if(rowListMap.size() > 0 && columnListMap.size() > 0) {
					String row = (String) rowListMap.get(0).get("id");
					String column = (String) columnListMap.get(0).get("id");
					String formulatype = (String) getView().getFormShowParameter().getCustomParam("formulatype");
					// With formulatype "2", row "e#3" and column "amt" give "{F[{Q[e#3#amt]}]}";
					// otherwise the '#' becomes '_' and the result is "{{e_3_amt}}".
					if(null!=formulatype&&formulatype.equals("2")){
						appendFormula("{F[{Q["+row+'#'+column+"]}]}");
					}
					else{
						appendFormula("{{"+row.replace('#','_')+'_'+column+"}}");
					}
				}

			}
		}
    }

	private void appendFormula(String text) {
		// A null current value counts as empty text, so the first insert is just the new text.
		getModel().setValue("largetextfield", Objects.toString(getModel().getValue("largetextfield"), "")+text);
	}
    /**
     * 初始化树节点信息
     */
    private void initTree(Boolean showType) {
    	// The flag is stored before the trees are rebuilt, so later calls to formulaadd and
    	// changeClick see the layout that is shown.
    	TreeUtils.putCache(getPageCache(), BUTTON_CHANGE, showType);
		String entityId = (String) getView().getModel().getValue(ENTITY_SELECT);
        // The metadata is looked up for the entity currently selected in the combo, so the combo
        // must hold a value before this runs.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        /* 申报表类型 */
        ComboProp ewblxhProp = ((ComboProp) mainPros.get(EWBLXH));
        TreeNode rowRoot = new TreeNode();
		rowRoot.setId("ROOT");
		rowRoot.setText(ResManager.loadKDString("根节点", "FormulaTempTipPlugin_0", "taxc-tpo"));
		rowRoot.setParentid("");
		List<TreeNode> ewblNodeList = new ArrayList<>();
		// Without an ewblxh property, the row root is added with no children.
		if (ewblxhProp != null) {
			List<ValueMapItem> listItem = ewblxhProp.getComboItems();
			for (ValueMapItem item : listItem) {
				TreeNode node = new TreeNode();
				node.setParentid("");
				// The entity id is placed in front of each value so that the formula reference
				// names both the entity and the row.
				node.setId(entityId + "#"+item.getValue());
				node.setText(item.getName().getLocaleValue());
				ewblNodeList.add(node);
			}
		}
		rowRoot.addChildren(ewblNodeList);
		
		/* 列节点 获取实体字段 */
        List<TreeNode> childListNode = new ArrayList<>();
        
        TreeNode columnRoot = new TreeNode();
		columnRoot.setId("ROOT");
		columnRoot.setText(ResManager.loadKDString("根节点", "FormulaTempTipPlugin_0", "taxc-tpo"));
		columnRoot.setParentid("");
		for (IDataEntityProperty property : mainPros) {
			if (BASE_FIELD_LAST.contains(property.getName())) {
				continue;
			}
			// Properties without a display name have no caption to show and are skipped.
			if (property.getDisplayName() == null) {
				continue;
			}
			TreeNode node = new TreeNode();
			node.setId(property.getName());
			node.setParentid("");
			node.setText(property.getDisplayName().getLocaleValue());
			childListNode.add(node);
		}
		columnRoot.addChildren(childListNode);
		
        // true puts row nodes in rowtree and fields in columntree; false puts them the other way
        // round. Both trees are cleared before the new nodes are added.
        if(showType) {
        	TreeView rowTreeView = (TreeView) getView().getControl(ROW_TREE);
			rowTreeView.deleteAllNodes();
			rowTreeView.addNode(rowRoot);
			TreeView columnTreeView = (TreeView) getView().getControl(COLUMN_TREE);
			columnTreeView.deleteAllNodes();
			columnTreeView.addNode(columnRoot);
			/* 展开 */
			TreeUtils.expandAll(rowTreeView, rowRoot);
			TreeUtils.expandAll(columnTreeView, columnRoot);
        }else {
			TreeView rowTreeView = (TreeView) getView().getControl(COLUMN_TREE);
			rowTreeView.deleteAllNodes();
        	rowTreeView.addNode(rowRoot);
        	/* 展开 */
			TreeUtils.expandAll(rowTreeView, rowRoot);
			TreeView columnTreeView = (TreeView) getView().getControl(ROW_TREE);
			columnTreeView.deleteAllNodes();
			columnTreeView.addNode(columnRoot);
			TreeUtils.expandAll(columnTreeView, columnRoot);
        }
    }
    
    /** 行列切换 */
	public void changeClick() {
		// Reads the current layout and rebuilds the trees with the opposite one, so each click
		// swaps the trees back and forth.
		Boolean showType = TreeUtils.getCache(getPageCache(), BUTTON_CHANGE, Boolean.class);
		initTree(!showType);
	}
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(ENTITY_SELECT.equals(name)){
			String entityId = (String) getView().getModel().getValue(ENTITY_SELECT);
			// A blank selection leaves the trees as they are; a new entity always starts again in
			// the unswapped layout.
			if (StringUtils.isNotBlank(entityId)) {
				TreeUtils.putCache(getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
	        	initTree(Boolean.TRUE);
	        	/* 缓存选中的实体 */
	        	TreeUtils.putCache(getPageCache(), ENTITY_SELECT, entityId);
			}
        } else if ("type".equals(name)) {
        	String type = (String) getModel().getValue("type");
        	// Only the exact value "{S[values]}" shows tablecontent and hides flexpanelap3; any
        	// other value does the reverse.
        	if("{S[values]}".equals(type)) {
        		getView().setVisible(Boolean.TRUE, new String[] {"tablecontent"});
        		getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap3"});	
        	}else {
        		getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap3"});
            	getView().setVisible(Boolean.FALSE, new String[] {"tablecontent"});	
        	}
        }
    }
}
