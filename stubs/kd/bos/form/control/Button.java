// Stand-in of the host platform: a button; its clicks go to the form's plug-ins.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    /** The host fires clicks to every plug-in of the form, so registering records nothing. */
    public void addClickListener(ClickListener listener) {
    }
}
