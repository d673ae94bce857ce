// Stand-in of the host platform: gives the filters of a list shown in a form.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
