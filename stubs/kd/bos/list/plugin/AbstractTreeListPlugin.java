// Stand-in of the host platform: the base of tree-list plug-ins: the list's tree (built by the
// list after refreshNode), and the rows and main organisations selected in the list.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    public List<Long> getSelectedMainOrgIds() {
        return ((ListView) getView()).getSelectedMainOrgIds();
    }
}
