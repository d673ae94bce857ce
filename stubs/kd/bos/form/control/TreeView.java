// Stand-in of the host platform: a tree view. It keeps the nodes added to it and the node the user
// clicked (its selection); the view records the nodes it is given.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new HashSet<>();
    private final TreeState treeState = new TreeState();

    public void deleteAllNodes() {
        roots.clear();
        treeState.selected.clear();
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        ((FormView) getView()).log("tree " + getKey() + " " + node);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The user clicks a node: it becomes the selected node. */
    public void click(String nodeId) {
        TreeNode node = find(roots, nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no node " + nodeId + " in " + getKey());
        }
        Map<String, Object> selected = new HashMap<>();
        selected.put("id", node.getId());
        selected.put("text", node.getText());
        selected.put("parentid", node.getParentid());
        treeState.selected.clear();
        treeState.selected.add(selected);
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            TreeNode found = id.equals(n.getId()) ? n : find(n.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The selected nodes, each as its id, text and parent id. */
    public static class TreeState {
        private final List<Map<String, Object>> selected = new ArrayList<>();

        public List<Map<String, Object>> getSelectedNodes() {
            return selected;
        }
    }
}
