// Stand-in of the host platform: entity types, read from the metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Metadata.of(entityId).type();
    }
}
