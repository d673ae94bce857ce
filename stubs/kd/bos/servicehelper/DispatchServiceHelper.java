// Stand-in of the host platform: calls a service of an application, in process. The service of
// application APP named SERVICE is the class kd.taxc.APP.mservice.SERVICE; the method is found by
// name and argument count and called on a new instance.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        try {
            Class<?> cls = Class.forName("kd." + cloud + "." + app + ".mservice." + service);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(cls.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service method " + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + app + "/" + service, e);
        }
    }
}
