// Stand-in of the host platform: a kind of form model, by name, that a serializer binds to.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean extended) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
