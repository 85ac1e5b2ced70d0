/*
 * A MyBatis plugin on Executor.query that adds partition conditions to SQL before it runs. It
 * takes the organization code from the parameter and lets the query through untouched when
 * isWrapper says no rewrite applies. Otherwise it parses the SQL with Druid for the configured
 * database type. Each statement goes by kind to the select, update, delete or insert handler. The
 * select handler gets a callback that ANDs the condition into each query block. The invocation
 * then proceeds.
 */
package com.product.storage.slice.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Only the four-argument query signature is intercepted. The update, delete and insert branches
 * run only for such SQL arriving through this method.
 */
@Intercepts({
@Signature(   
            type= Executor.class,   
            method = "query",   
            args = { MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class })})   
public class ExecutorSliceWrapper extends CollectionInsertWrapper implements Interceptor{
	
	private static Logger logger = Logger.getLogger("sqlLog");
    
	public Object intercept(Invocation invocation) throws Throwable {
		
		MappedStatement mappedStatement  = (MappedStatement)invocation.getArgs()[0];
		Object parameter = null;   
        if (invocation.getArgs().length > 1) {   
            parameter = invocation.getArgs()[1];
        }
        // The SQL text and parameter object both come from the BoundSql built for this parameter.
        BoundSql boundSql = mappedStatement.getBoundSql(parameter);
        String sqlStatement = boundSql.getSql();
        logger.info(String.format("intercept--->1--->%1$s", sqlStatement));
        String organizationCode = "";
        Object  paramsValue = boundSql.getParameterObject();
        // The organization code comes only from the "@datakey" entry of a Map parameter. For any
        // other parameter, or a Map without that entry, it stays "".
        if(paramsValue instanceof  Map && ((Map<?, ?>)paramsValue).containsKey("@datakey")){
        	organizationCode = String.valueOf(((Map<?, ?>)paramsValue).get("@datakey"));
        }
		// Unless the code is in the organization table and the SQL names a known collection, the
		// query runs unchanged.
		if(!isWrapper(sqlStatement, organizationCode)){
            return invocation.proceed();       
		}
		
		final String partionKey = organizationCode;
		
		// Applies the same rule as for updates to each select block and collection it is given:
		// AND with any existing WHERE, otherwise the partition condition becomes the WHERE.
		ExecutorCallback callback = new ExecutorCallback() {
			
			// Does nothing when getPartionWhere returns "". Otherwise it changes the given block's
			// WHERE in place.
			@Override
			public void onAction(SQLSelectQueryBlock query, String collectionName, String collectionAlias) {
				SQLExpr newWhereExpr = new SQLBinaryOpExpr();
				String authWhereSql = getPartionWhere(collectionName, partionKey);
				if(!StringUtils.isEmpty(authWhereSql)){
					SQLExpr authWhereExpr = getWhereInfo(authWhereSql);
					if(query.getWhere() != null){
						((SQLBinaryOpExpr)newWhereExpr).setOperator(SQLBinaryOperator.BooleanAnd);
						((SQLBinaryOpExpr)newWhereExpr).setLeft(query.getWhere());
						((SQLBinaryOpExpr)newWhereExpr).setRight(authWhereExpr);
					} else newWhereExpr = authWhereExpr;
					query.setWhere(newWhereExpr);
				}				
			}
		};
		
    	try {
	    	JSONObject logJson = new JSONObject();
			
			// One SQL string may parse into several statements, and each is handled in turn.
			List<SQLStatement> statementList = SQLUtils.toStatementList(sqlStatement, getDbType());
			for (SQLStatement stmt : statementList) {
				logJson.put("selectSql", sqlStatement);
				// Statements of any other kind are left as parsed.
				if(stmt instanceof SQLSelectStatement){
					onSelectStatement(logger, sqlStatement, logJson, invocation, mappedStatement, boundSql, stmt, callback);
				} else if(stmt instanceof SQLUpdateStatement){
					onUpdateStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt, partionKey);
				}else if(stmt instanceof SQLDeleteStatement){
					onDeleteStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt, partionKey);
				}else if(stmt instanceof SQLInsertStatement){
					onInsertStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt, partionKey);
				}
				
			}
		} catch (Exception e) {
			// Puts the MappedStatement the call arrived with back as the first argument, then logs
			// and rethrows, so the query fails.
			invocation.getArgs()[0]= mappedStatement;
			logger.info(String.format("newSQL --->Faiure:%1$s ---> %2$s", e.getMessage()+"", sqlStatement));
			e.printStackTrace();
			throw e;
		}
		
		
        // Proceeds with whatever arguments the handlers left in the invocation.
        return invocation.proceed();       
	}

	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	// Reads dbType from the plugin's configured properties; a missing or empty value selects
	// mysql.
	public void setProperties(Properties properties) {

		String dbType = properties.getProperty("dbType");
		if(dbType == null || dbType.equals("")){
			setDbType("mysql");
		} else setDbType(dbType);
	}

}
