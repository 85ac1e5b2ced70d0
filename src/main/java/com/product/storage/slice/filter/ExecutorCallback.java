package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;

/**
 * Receives each query block of a SELECT together with each table it reads.
 */
public interface ExecutorCallback {

	void onAction(SQLSelectQueryBlock query, String collectionName, String collectionAlias);

}
