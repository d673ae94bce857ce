/*
 * Hides the list's filter container and toolbar when the page is opened with custom parameter
 * "from" equal to "zlxz".
 */
package kd.taxc.tpo.formplugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class HideControlListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object from = this.getView().getFormShowParameter().getCustomParam("from");
        if ("zlxz".equals(from)) {
            this.getView().setVisible(false, new String[]{"filtercontainerap", "toolbarap"});
        }

    }
}
