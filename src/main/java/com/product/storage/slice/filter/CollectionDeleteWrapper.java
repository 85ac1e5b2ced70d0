package com.product.storage.slice.filter;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.fastjson.JSONObject;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Invocation;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Adds the partition condition to DELETE statements.
 */
public class CollectionDeleteWrapper extends CollectionSliceWrapper {

	/**
	 * Adds the partition condition to the DELETE and puts a rebuilt MappedStatement into the
	 * invocation, so that proceed() runs the new SQL.
	 */
	protected void onDeleteStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String partionKey) throws Throwable {
		SQLDeleteStatement deleteStmt = (SQLDeleteStatement)stmt;
		String authWhereSql = getPartionWhere(deleteStmt.getTableName().getSimpleName(), partionKey);
		if(!StringUtils.isEmpty(authWhereSql)){
			SQLExpr authWhereExpr = getWhereInfo(authWhereSql);
			// Any existing WHERE is ANDed with the partition condition. Without a WHERE the
			// partition condition becomes the WHERE.
			if(deleteStmt.getWhere() != null){
				authWhereExpr = new SQLBinaryOpExpr(deleteStmt.getWhere(), SQLBinaryOperator.BooleanAnd, authWhereExpr);
			}
			deleteStmt.setWhere(authWhereExpr);
		}
		onNewStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt);
	}

}
