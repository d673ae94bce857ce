// Stand-in of the host platform: a text field's editor; focusing it tells its input-focus listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;

public class TextEdit extends Control {
    private final List<InputFocusListener> focusListeners = new ArrayList<>();

    public void addInputFocusListener(InputFocusListener listener) {
        focusListeners.add(listener);
    }

    /** The user puts the cursor into the field. */
    public void focus() {
        new ArrayList<>(focusListeners).forEach(l -> l.inputFocus(new FireFocusEvent(this)));
    }
}
