/*
 * An immutable result that can be built only through the success and fail factories. The
 * constructor is private, so the flag always matches the factory that was used.
 */
package kd.taxc.tpo.common.vo;

import java.io.Serializable;

/**
 * The result of a service of this module: whether it succeeded, a message and its data.
 */
public class ResultResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String message;
    /**
     * Typed Object and kept exactly as given, and it may be null. A reader must know what the
     * service put here before casting it.
     */
    private final Object data;

    private ResultResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ResultResponse success(String message, Object data) {
        return new ResultResponse(true, message, data);
    }

    public static ResultResponse fail(String message, Object data) {
        return new ResultResponse(false, message, data);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
