// Stand-in of the host platform: a combo field's editor; the view records the choices it is given.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends Control {
    /**
     * Only records the items here; the platform sets the field's drop-down choices.
     */
    public void setComboItems(List<ComboItem> comboItems) {
        ((FormView) getView()).log("combo " + getKey() + " " + comboItems);
    }
}
