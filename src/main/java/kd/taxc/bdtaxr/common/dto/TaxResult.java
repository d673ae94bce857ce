package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

/**
 * The result of a base-library service call: whether it succeeded and its data.
 */
public class TaxResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, but data itself is not copied, so a mutable payload can still change.
     */
    private final boolean success;
    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    /**
     * Only success has a factory. A failed result is built with new TaxResult<>(false, data).
     */
    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(true, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
