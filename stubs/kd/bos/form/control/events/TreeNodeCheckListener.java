// Stand-in of the host platform: told when the user checks or unchecks nodes of a tree.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
