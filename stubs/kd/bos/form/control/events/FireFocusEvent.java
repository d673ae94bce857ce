// Stand-in of the host platform: a control got the input focus; its source is the control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FireFocusEvent extends EventObject {
    public FireFocusEvent(Object source) {
        super(source);
    }
}
