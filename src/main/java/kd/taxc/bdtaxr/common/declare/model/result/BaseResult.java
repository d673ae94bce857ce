/*
 * A serializable service result whose code compares as text against OK "0" or FAIL "1". The code
 * stays null until set, so a new result is neither OK nor FAIL.
 */
package kd.taxc.bdtaxr.common.declare.model.result;

import java.io.Serializable;

/**
 * The result of a declaration service: a code (OK or FAIL), a message and data.
 */
public class BaseResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String OK = "0";
    public static final String FAIL = "1";

    private String code;
    private String message;
    /**
     * Untyped, so a caller casts it to whatever the service stored there.
     */
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
