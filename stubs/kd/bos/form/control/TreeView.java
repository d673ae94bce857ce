// Stand-in of the host platform: a tree control. It keeps the nodes the plug-ins add; the user
// checks nodes (a node's subtree with it) or clicks one, which focuses it; the tree state tells the
// checked nodes apart from the focused one; it keeps the listeners that hear a node clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Map<String, TreeNode> checked = new LinkedHashMap<>();
    private final List<String> focused = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        ((FormView) getView()).log("tree " + getKey() + " " + describe(node));
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        focused.clear();
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(checked::remove);
    }

    /** The user checks the nodes with these ids, each with its subtree, and focuses the last. */
    public void check(List<String> ids) {
        for (String id : ids) {
            TreeNode node = find(roots, id);
            if (node == null) {
                ((FormView) getView()).log("tree " + getKey() + " has no node " + id);
                continue;
            }
            checkSubtree(node);
            focused.clear();
            focused.add(id);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this));
        }
    }

    /** The user clicks a node: it becomes the focused node, and the listeners hear the click. */
    public void click(String nodeId) {
        if (find(roots, nodeId) == null) {
            ((FormView) getView()).log("tree " + getKey() + " has no node " + nodeId);
            return;
        }
        focused.clear();
        focused.add(nodeId);
        fireClick();
    }

    /** The listeners hear a node clicked (a tree list's own tree included). */
    public void fireClick() {
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this));
        }
    }

    /** The client shows the node opened; the host keeps no state for it. */
    public void expand(String nodeId) {
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    private void checkSubtree(TreeNode node) {
        checked.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::checkSubtree);
        }
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        return nodes.stream().map(n -> n.getTreeNode(id)).filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    private static String describe(TreeNode node) {
        return node.getId() + (node.getChildren() == null ? "" : node.getChildren().stream().map(TreeView::describe)
                .collect(java.util.stream.Collectors.joining(", ", "[", "]")));
    }

    private static Map<String, Object> data(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("text", node.getText());
        map.put("parentid", node.getParentid());
        map.put("isParent", node.getChildren() != null && !node.getChildren().isEmpty());
        return map;
    }

    /** What the user checked and focused. */
    public class TreeState {
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            checked.values().forEach(n -> list.add(data(n)));
            return list;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked.keySet());
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            focused.forEach(id -> list.add(data(find(roots, id))));
            return list;
        }
    }
}
