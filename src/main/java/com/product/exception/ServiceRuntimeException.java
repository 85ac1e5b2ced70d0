package com.product.exception;

/**
 * A service failure carrying the code that goes back to the caller.
 */
public class ServiceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public ServiceRuntimeException(String message) {
        this("10000", message);
    }

    public ServiceRuntimeException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
