package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions.
 */
public class ThrowableHelper {

    /** The exception with its stack trace. */
    public static String toString(Throwable t) {
        StringWriter w = new StringWriter();
        // printStackTrace also prints causes and suppressed exceptions.
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
