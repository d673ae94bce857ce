// Stand-in of the host platform: binds a serializer to a kind of form model; the stand-in's
// serializer writes the same JSON whatever the binding.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    public DomainModelBinder(DomainModelType type) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
