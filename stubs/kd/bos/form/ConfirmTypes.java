// Stand-in of the host platform: the kinds of confirmation boxes.
package kd.bos.form;

public enum ConfirmTypes {
    Delete, Save
}
