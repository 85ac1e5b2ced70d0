package com.product.component;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * The library's SQL connection pool, bound from spring.datasource.*.
 */
public class EasyDataSource extends DruidDataSource {

    private static final long serialVersionUID = 1L;
}
