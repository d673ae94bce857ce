// Stand-in of the host platform: the answers to a message box, with their button values.
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2), Yes(6);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
