// Stand-in of the host platform: a text field's editor; the view records the tips added to it.
package kd.bos.form.field;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class TextEdit extends Control {
    public void addTips(Tips tips) {
        ((FormView) getView()).log("tips " + getKey() + " " + tips);
    }
}
