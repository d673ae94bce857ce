// Stand-in of the host platform: how a form is to be shown.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /** The container a form shown InContainer goes into. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
