package com.product.storage.slice.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlOutputVisitor;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleASTVisitorAdapter;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.fastjson.JSONObject;
import com.product.storage.filter.FtSqlSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Invocation;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Base of the partition wrappers: parses SQL for the configured dbType, hands the query blocks of a
 * SELECT to a callback and puts the rewritten statement into the invocation.
 */
public class CollectionSQLWrapper {

	private String dbType;

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	protected SQLExpr getWhereInfo(String sql) {
		return SQLUtils.toSQLExpr(sql, dbType);
	}

	/**
	 * Copies the MappedStatement with another SqlSource.
	 */
	protected MappedStatement copyFromMappedStatement(MappedStatement ms, SqlSource sqlSource) {
		MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), sqlSource, ms.getSqlCommandType());
		builder.resource(ms.getResource()).fetchSize(ms.getFetchSize()).timeout(ms.getTimeout())
			.statementType(ms.getStatementType()).resultSetType(ms.getResultSetType())
			.parameterMap(ms.getParameterMap()).resultMaps(ms.getResultMaps()).cache(ms.getCache())
			.flushCacheRequired(ms.isFlushCacheRequired()).useCache(ms.isUseCache()).resultOrdered(ms.isResultOrdered())
			.keyGenerator(ms.getKeyGenerator()).keyProperty(StringUtils.arrayToCommaDelimitedString(ms.getKeyProperties()))
			.keyColumn(StringUtils.arrayToCommaDelimitedString(ms.getKeyColumns())).databaseId(ms.getDatabaseId())
			.lang(ms.getLang()).resultSets(StringUtils.arrayToCommaDelimitedString(ms.getResultSets()));
		return builder.build();
	}

	/**
	 * Hands the callback every query block of the SELECT (those of unions and subqueries too) with
	 * each table in its FROM, then puts the rewritten statement into the invocation.
	 */
	protected void onSelectStatement(Logger logger, String sql, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, ExecutorCallback callback) throws Throwable {
		final List<SQLSelectQueryBlock> queryList = new ArrayList<SQLSelectQueryBlock>();
		SQLASTVisitor visitor = null;
		// The dialect's own visitor is needed, as dialect nodes reject any other visitor.
		if(getDbType().equals("oracle")){
			visitor = new OracleASTVisitorAdapter() {
				@Override
				public void preVisit(SQLObject x) {
					if(x instanceof SQLSelectQueryBlock) queryList.add((SQLSelectQueryBlock)x);
				}
			};
		} else{
			visitor = new MySqlASTVisitorAdapter() {
				@Override
				public void preVisit(SQLObject x) {
					if(x instanceof SQLSelectQueryBlock) queryList.add((SQLSelectQueryBlock)x);
				}
			};
		}
		// The blocks are collected before the callback changes any WHERE.
		stmt.accept(visitor);
		for(SQLSelectQueryBlock query : queryList){
			onTableSource(query, query.getFrom(), callback);
		}
		onNewStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt);
	}

	// Tables of subqueries are not handed here; their own blocks are.
	private void onTableSource(SQLSelectQueryBlock query, SQLTableSource tableSource, ExecutorCallback callback) {
		if(tableSource instanceof SQLExprTableSource){
			callback.onAction(query, ((SQLExprTableSource)tableSource).getName().getSimpleName(), tableSource.getAlias());
		} else if(tableSource instanceof SQLJoinTableSource){
			onTableSource(query, ((SQLJoinTableSource)tableSource).getLeft(), callback);
			onTableSource(query, ((SQLJoinTableSource)tableSource).getRight(), callback);
		}
	}

	/**
	 * Writes the statement with the dbType's output visitor and puts a copy of the MappedStatement
	 * with the new SQL into the invocation, so that proceed() runs it. Returns the new SqlSource.
	 */
	protected SqlSource onNewStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt) throws Throwable {
		StringBuffer newSql = new StringBuffer();
		SQLASTOutputVisitor outputVisitor = null;
		if(getDbType().equals("mysql")){
			outputVisitor = new MySqlOutputVisitor(newSql);
		} else if(getDbType().equals("oracle")){
			outputVisitor = new OracleOutputVisitor(newSql);
		} else{
			throw new Exception("未识别的dbType");
		}
		stmt.accept(outputVisitor);
		SqlSource sqlSource = new FtSqlSource(mappedStatement.getConfiguration(), newSql.toString(), boundSql);
		// Argument 0 is the MappedStatement that Executor.query will run.
		invocation.getArgs()[0]= copyFromMappedStatement(mappedStatement, sqlSource);
		logJson.put("newSql", newSql.toString());
		logger.info(String.format("newSQL --->%1$s", newSql.toString()));
		return sqlSource;
	}

}
