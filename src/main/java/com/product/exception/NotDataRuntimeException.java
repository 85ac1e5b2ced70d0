package com.product.exception;

/**
 * Thrown when a service answered that it has no data (code "10003").
 */
public class NotDataRuntimeException extends ServiceRuntimeException {

    private static final long serialVersionUID = 1L;

    public NotDataRuntimeException() {
        super("10003", "no data");
    }
}
