// Stand-in of the host platform: how a form is to be shown; nothing here reads it.
package kd.bos.form;

public class OpenStyle {
    /**
     * Ignored in this stub; the platform's open style keeps the show type.
     */
    public void setShowType(ShowType showType) {
    }

    /** The container a form shown InContainer goes into. */
    public void setTargetKey(String targetKey) {
    }
}
