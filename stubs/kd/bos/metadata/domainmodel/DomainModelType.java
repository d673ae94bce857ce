// Stand-in of the host platform: a kind of form model that a serializer binds to.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    private DomainModelType() {
    }

    public static DomainModelType getDomainModelType(String name, boolean extended) {
        return new DomainModelType();
    }
}
