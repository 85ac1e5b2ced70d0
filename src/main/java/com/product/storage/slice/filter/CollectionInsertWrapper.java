package com.product.storage.slice.filter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Invocation;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Writes the partition value into the rows of INSERT statements.
 */
public class CollectionInsertWrapper extends CollectionUpdateWrapper {

	/**
	 * Gives the partition field the partition value in each row of the VALUES list, adding the
	 * column when the INSERT does not list it, and puts a rebuilt MappedStatement into the
	 * invocation, so that proceed() runs the new SQL.
	 */
	protected void onInsertStatement(Logger logger, JSONObject logJson, Invocation invocation, MappedStatement mappedStatement, BoundSql boundSql, SQLStatement stmt, String partionKey) throws Throwable {
		SQLInsertStatement insertStmt = (SQLInsertStatement)stmt;
		String authWhereSql = getPartionWhere(insertStmt.getTableName().getSimpleName(), partionKey);
		// Indexes of the parameters whose placeholders the partition value replaces.
		List<Integer> dropList = new ArrayList<Integer>();
		if(!StringUtils.isEmpty(authWhereSql)){
			// The condition "field = 'value'" gives the column and the quoted value.
			SQLBinaryOpExpr authWhereExpr = (SQLBinaryOpExpr)getWhereInfo(authWhereSql);
			List<SQLExpr> columns = insertStmt.getColumns();
			int index = -1;
			for(int i = 0; i < columns.size(); i++){
				if(SQLUtils.normalize(columns.get(i).toString()).equalsIgnoreCase(authWhereExpr.getLeft().toString())) index = i;
			}
			if(index == -1) insertStmt.addColumn(authWhereExpr.getLeft());
			for(SQLInsertStatement.ValuesClause values : insertStmt.getValuesList()){
				if(index == -1){
					values.addValue(authWhereExpr.getRight());
				} else{
					if(values.getValues().get(index) instanceof SQLVariantRefExpr){
						dropList.add(((SQLVariantRefExpr)values.getValues().get(index)).getIndex());
					}
					values.getValues().set(index, authWhereExpr.getRight());
				}
			}
		}
		List<ParameterMapping> mappings = onNewStatement(logger, logJson, invocation, mappedStatement, boundSql, stmt).getBoundSql(null).getParameterMappings();
		// The parser numbers placeholders in the order of the original SQL, as MyBatis does its
		// mappings; the highest are dropped first so the lower indexes stay valid.
		Collections.sort(dropList, Collections.<Integer>reverseOrder());
		for(Integer drop : dropList){
			mappings.remove(drop.intValue());
		}
	}

}
