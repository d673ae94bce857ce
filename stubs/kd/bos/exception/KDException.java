// Stand-in of the host platform: a platform error with its code and cause.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.format(args), cause);
    }
}
