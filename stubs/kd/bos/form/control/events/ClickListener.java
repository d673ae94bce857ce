// Stand-in of the host platform: hears clicks on controls; the host calls the form plug-ins' click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
