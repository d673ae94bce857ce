// Stand-in of the host platform: the filter columns of a list's filter panel, as the list plug-ins get them.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends FilterContainerInitEvent {
}
