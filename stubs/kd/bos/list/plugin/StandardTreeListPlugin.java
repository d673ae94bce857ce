// Stand-in of the host platform: the base of tree-list plug-ins; the list also asks them for the
// filters of its tree.
package kd.bos.list.plugin;

import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractListPlugin {
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
