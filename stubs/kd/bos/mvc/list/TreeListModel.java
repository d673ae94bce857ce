// Stand-in of the host platform: the tree of a tree list, with the filters its plug-ins add to the
// list's rows (buildTreeListFilter) or to the tree's own rows (refreshNode), its query parameters
// ("order"), its root and its current node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel {
    private final Collection<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private final TreeNode root = new TreeNode();
    private Object currentNodeId = "0";

    public TreeListModel() {
        root.setId("0");
    }

    public Collection<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** The nodes under the root: the rows of the tree's entity that pass the tree filter, in the
     * query order, each under its parent when that is shown too. */
    public void load(String entity) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name,parent", treeFilter.toArray(new QFilter[0]),
                (String) queryParas.get("order"))) {
            TreeNode node = new TreeNode();
            node.setId(row.getString("id"));
            node.setParentid(row.getLong("parent") == 0 ? root.getId() : row.getString("parent"));
            node.setText(row.getString("name"));
            nodes.put(node.getId(), node);
        }
        root.getChildren().clear();
        for (TreeNode node : nodes.values()) {
            nodes.getOrDefault(node.getParentid(), root).getChildren().add(node);
        }
    }
}
