// Stand-in of the host platform: hears that a node of a tree control was clicked.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
