/*
 * Adds the partition condition to a parsed UPDATE and then passes the statement on to
 * onNewStatement. The table's simple name and the organization code go to getPartionWhere; a
 * non-empty result is turned into an expression by getWhereInfo and merged into the WHERE.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Invocation;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class CollectionUpdateWrapper extends CollectionDeleteWrapper {
	
	/**
	 * stmt must be an SQLUpdateStatement, or the cast throws. partionKey is passed as the
	 * organization code.
	 */
	protected void onUpdateStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String partionKey) throws Throwable {
		SQLUpdateStatement updateStmt = (SQLUpdateStatement)stmt;
		String collectionName = updateStmt.getTableName().getSimpleName();
		// This empty binary expression is used only when a WHERE already exists; otherwise it is
		// replaced by the condition.
		SQLExpr newWhereExpr = new SQLBinaryOpExpr();
		String authWhereSql = getPartionWhere(collectionName, partionKey);
		if(!StringUtils.isEmpty(authWhereSql)){
			SQLExpr authWhereExpr = getWhereInfo(authWhereSql);
			// Any existing WHERE is ANDed with the partition condition. Without a WHERE the
			// partition condition becomes the WHERE.
			if(updateStmt.getWhere() != null){
				((SQLBinaryOpExpr)newWhereExpr).setOperator(SQLBinaryOperator.BooleanAnd);
				((SQLBinaryOpExpr)newWhereExpr).setLeft(updateStmt.getWhere());
				((SQLBinaryOpExpr)newWhereExpr).setRight(authWhereExpr);
			} else newWhereExpr = authWhereExpr;
			// The statement is changed in place, so onNewStatement receives the rewritten tree
			// through the same stmt.
			updateStmt.setWhere(newWhereExpr);
		}
		// Runs whether or not a condition was added, so an UPDATE on an unpartitioned table is
		// passed on unchanged.
		onNewStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt);
	}
	

}
