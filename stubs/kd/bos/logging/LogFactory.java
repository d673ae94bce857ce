// Stand-in of the host platform: gives a logger per class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log(owner.getSimpleName());
    }
}
