// Stand-in of the host platform: a tree list builds the filters of its tree (the source).
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
