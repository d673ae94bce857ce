// Stand-in of the host platform: a button; its clicks go to the plug-ins that listen to it.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    /** A plug-in listening to the button hears its clicks. */
    public void addClickListener(ClickListener listener) {
        ((kd.bos.form.plugin.AbstractFormPlugin) listener).addClickListeners(getKey());
    }
}
