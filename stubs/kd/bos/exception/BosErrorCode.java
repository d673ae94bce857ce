// Stand-in of the host platform: the platform's error codes that the code names.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
    public static final ErrorCode downloadFailed = new ErrorCode("downloadFailed", "{0}");
}
