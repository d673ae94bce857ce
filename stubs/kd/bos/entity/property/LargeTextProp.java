// Stand-in of the host platform: a large-text field; its text is kept under the field's "_tag" name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {
    public LargeTextProp(String name) {
        super(name, "text", null, null);
    }
}
