package com.product.util;

/**
 * The callback type that RestBaseUtils' calls take.
 */
public interface RestCallback {
}
