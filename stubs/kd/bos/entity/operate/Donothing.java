// Stand-in of the host platform: the operation type "donothing": no built-in action; plug-ins act
// on it. Its name is the operation's "name" in the metadata.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final String operateName;

    public Donothing(String operateName) {
        this.operateName = operateName;
    }

    public String getOperateName() {
        return operateName;
    }
}
