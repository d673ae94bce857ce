// Stand-in of the host platform: a code editor; the view records the text set into it.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class CodeEdit extends Control {
    public void setText(String text) {
        ((FormView) getView()).log("text " + getKey() + ":\n" + text);
    }
}
