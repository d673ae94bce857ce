// Stand-in of the host platform: calls a service that an application serves, here in-process. A
// service that another application serves is registered here per application and service name;
// any other service SERVICE of application APP is the class kd.CLOUD.APP.mservice.SERVICE. The
// method is found by name and argument count and called on a new instance.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("tcvat.ApiRuleService", "kd.bos.host.ApiRuleService");
        SERVICES.put("tccit.ApiRuleService", "kd.bos.host.ApiRuleService");
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String cls = SERVICES.getOrDefault(appId + "." + serviceName, "kd." + cloudId + "." + appId + ".mservice." + serviceName);
        try {
            for (Method m : Class.forName(cls).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(Class.forName(cls).getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + serviceName + " in " + cloudId + "." + appId, e);
        }
        throw new IllegalArgumentException("no method " + methodName + " in " + serviceName);
    }
}
