// Stand-in of the host platform: told after the user picked rows in a reference field's picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
