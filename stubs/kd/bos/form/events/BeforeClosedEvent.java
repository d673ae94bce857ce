// Stand-in of the host platform: the event before a form closes; it may be cancelled.
package kd.bos.form.events;

public class BeforeClosedEvent {
    private final Object source;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
