// Stand-in of the host platform: named option values passed along with an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The option values, as the host prints them. */
    @Override
    public String toString() {
        return new java.util.TreeMap<>(variables).toString();
    }
}
