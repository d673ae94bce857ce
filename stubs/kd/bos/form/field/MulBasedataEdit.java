// Stand-in of the host platform: a multi-reference field's editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
