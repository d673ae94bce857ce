// Stand-in of the host platform: the tree of a tree list, with the filters its plug-ins add to the
// list's rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class TreeListModel {
    private final Collection<QFilter> treeFilter = new ArrayList<>();

    public Collection<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
