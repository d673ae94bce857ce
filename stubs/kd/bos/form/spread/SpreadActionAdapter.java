// Stand-in of the host platform: the base of spread models; it keeps the plug-in that registered
// it, and each event does nothing unless a subclass overrides it.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {
    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void selectedSpread(SpreadEvent event) {
    }

    @Override
    public void updateCellValue(SpreadEvent event) {
    }

    @Override
    public void askExecute(SpreadEvent event) {
    }
}
