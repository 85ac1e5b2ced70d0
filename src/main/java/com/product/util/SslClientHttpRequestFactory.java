package com.product.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * The request factory of RestBaseUtils; each call sets its own connect and read timeouts on it.
 */
public class SslClientHttpRequestFactory extends SimpleClientHttpRequestFactory {
}
