// Stand-in of the host platform: an error code with its message pattern ({0}, {1}, ... for the
// arguments).
package kd.bos.exception;

import java.text.MessageFormat;

public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String format(Object... args) {
        return code + ": " + MessageFormat.format(message, args);
    }
}
