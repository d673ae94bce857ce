// Stand-in of the host platform: an operation invoked from a form or a list.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
