// Stand-in of the host platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The Java type of the field's values. */
    Class<?> getPropertyType();
}
