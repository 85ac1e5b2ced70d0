package com.product.component;

/**
 * The authority service bean that BaseConfiger declares.
 */
public class AuthorityBaseServiceImpl {
}
