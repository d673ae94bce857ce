// Stand-in of the host platform: the base of operation plug-ins; the host calls these methods in
// the platform's order around the operation's built-in action.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
