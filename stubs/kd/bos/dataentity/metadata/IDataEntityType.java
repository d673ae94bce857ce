// Stand-in of the host platform: the type of a data entity, read from the metadata files.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
