// Stand-in of the host platform: a combo field's editor; the view records the choices it is given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        ((FormView) getView()).log("combo " + getKey() + " " + this.comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
