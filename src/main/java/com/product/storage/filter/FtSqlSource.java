package com.product.storage.filter;

import java.util.ArrayList;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.session.Configuration;

/**
 * A SqlSource for a rewritten SQL: its BoundSql keeps the original's parameter mappings, parameter
 * object and additional parameters, so the rewritten statement binds the same values.
 */
public class FtSqlSource implements SqlSource {

	private BoundSql boundSql;

	public FtSqlSource(Configuration configuration, String sql, BoundSql boundSql) {
		// The mappings are copied, so a rewrite may drop some without touching the original.
		this.boundSql = new BoundSql(configuration, sql, new ArrayList<ParameterMapping>(boundSql.getParameterMappings()), boundSql.getParameterObject());
		// Additional parameters, such as the items that <foreach> adds, are copied under the names
		// the mappings use.
		for(ParameterMapping mapping : boundSql.getParameterMappings()){
			String name = new PropertyTokenizer(mapping.getProperty()).getName();
			if(boundSql.hasAdditionalParameter(name)){
				this.boundSql.setAdditionalParameter(name, boundSql.getAdditionalParameter(name));
			}
		}
	}

	public BoundSql getBoundSql(Object parameterObject) {
		return boundSql;
	}

}
