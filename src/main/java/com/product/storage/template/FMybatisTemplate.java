package com.product.storage.template;

import com.product.storage.strategy.MySqlSessionTemplate;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * The template the JDBC storage components run their statements through.
 */
public class FMybatisTemplate extends MySqlSessionTemplate {

    public FMybatisTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }
}
