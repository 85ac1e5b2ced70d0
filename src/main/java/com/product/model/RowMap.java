package com.product.model;

import java.util.HashMap;

/**
 * One row of a query result, keyed by field name.
 */
public class RowMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
