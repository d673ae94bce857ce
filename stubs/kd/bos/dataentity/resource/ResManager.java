// Stand-in of the host platform: resource texts. There is one language, so the text given is returned,
// its placeholders filled with the arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
