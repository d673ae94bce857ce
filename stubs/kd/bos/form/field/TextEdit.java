// Stand-in of the host platform: a text field's editor; the view records the tips added to it, and
// focusing it tells its input-focus listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.mvc.form.FormView;

public class TextEdit extends Control {
    private final List<InputFocusListener> focusListeners = new ArrayList<>();

    /**
     * Only records the tips here; the platform shows them on the field.
     */
    public void addTips(Tips tips) {
        ((FormView) getView()).log("tips " + getKey() + " " + tips);
    }

    public void addInputFocusListener(InputFocusListener listener) {
        focusListeners.add(listener);
    }

    /** The user puts the cursor into the field. */
    public void focus() {
        new ArrayList<>(focusListeners).forEach(l -> l.inputFocus(new FireFocusEvent(this)));
    }
}
