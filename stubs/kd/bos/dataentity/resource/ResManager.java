// Stand-in of the host platform: resource texts. There is one language, so the text given is returned.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        return text;
    }
}
