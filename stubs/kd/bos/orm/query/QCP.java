// Stand-in of the host platform: the compare types of filters.
package kd.bos.orm.query;

/**
 * Only two compare types here; the platform's QCP names more.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
