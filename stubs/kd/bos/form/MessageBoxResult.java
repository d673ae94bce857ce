// Stand-in of the host platform: the button that closed a message box (OK answers Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
