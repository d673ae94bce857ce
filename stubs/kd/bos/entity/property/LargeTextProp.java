// Stand-in of the host platform: a large-text field type; the metadata files declare large texts
// as text fields, so no property of the stand-in is one.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {
    public LargeTextProp(String name) {
        super(name, "text", null, null);
    }
}
