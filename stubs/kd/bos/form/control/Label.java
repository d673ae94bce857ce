// Stand-in of the host platform: a label; the text set on it is recorded.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public void setText(String text) {
        ((FormView) getView()).log("label " + getKey() + " " + text);
    }
}
