package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Page-cache values (as in kd.taxc.bdtaxr.common.util.tree.TreeUtils) and tree building.
 */
public class TreeUtils extends kd.taxc.bdtaxr.common.util.tree.TreeUtils {

    /** The nodes nested under their parents by parent id; the nodes with no parent among them are returned. */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        // A LinkedHashMap keeps the input order. When two nodes share an id, the later one wins
        // the lookup, so children attach to that one.
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            // A node whose parent id is null, or names no node in the list, becomes a root.
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            // A node that names itself as parent is also a root, so it is never added as its own
            // child.
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                List<TreeNode> one = new ArrayList<>();
                one.add(node);
                // This changes the given nodes in place: each child is added to its parent object.
                parent.addChildren(one);
            }
        }
        // The roots come back in input order, and their subtrees hang off them.
        return roots;
    }

    /** Expands the node and every node under it. */
    public static void expandAll(TreeView view, TreeNode root) {
        // Each parent is expanded before its children. The recursion goes as deep as the tree.
        view.expand(root.getId());
        root.getChildren().forEach(child -> expandAll(view, child));
    }
}
