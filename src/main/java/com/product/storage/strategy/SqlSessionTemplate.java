/*
 * Extends mybatis-spring's SqlSessionTemplate so that selectOne, selectList, insert, update and
 * delete, in their overloads taking a statement and a parameter, first call onSetContext with the
 * entID, shopCode and userCode last set on this instance and then run the inherited method.
 * onSetContext does nothing here, so the hook only has an effect in a subclass that overrides it,
 * and that subclass receives the template itself as the session. Other overloads are not
 * overridden and do not call the hook.
 */
package com.product.storage.strategy;

import java.util.List;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.dao.support.PersistenceExceptionTranslator;

/**
 * mybatis-spring's SqlSessionTemplate that keeps the caller's context and hands it to
 * onSetContext before each statement it runs.
 */
public class SqlSessionTemplate extends org.mybatis.spring.SqlSessionTemplate {

    /**
     * Context is kept per template instance: each setter overwrites one value, and every
     * intercepted call reads whatever is current at that moment.
     */
    private Long entID;
    private String shopCode;
    private String userCode;
    private String entCode;
    private String appCode;
    private String dataRangeId;

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
    }

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        super(sqlSessionFactory, executorType, exceptionTranslator);
    }

    public void setEntID(Long entID) {
        this.entID = entID;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setEntCode(String entCode) {
        this.entCode = entCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setDataRangeId(String dataRangeId) {
        this.dataRangeId = dataRangeId;
    }

    /**
     * Called with the current context before each statement.
     */
    public void onSetContext(SqlSession sqlSession, Long entID, String shopCode, String userCode) {
    }

    /**
     * Each override runs the hook before delegating, so a subclass can act on the context before
     * the statement executes.
     */
    @Override
    public <T> T selectOne(String statement, Object parameter) {
        onSetContext(this, entID, shopCode, userCode);
        return super.selectOne(statement, parameter);
    }

    @Override
    public <E> List<E> selectList(String statement, Object parameter) {
        onSetContext(this, entID, shopCode, userCode);
        return super.selectList(statement, parameter);
    }

    @Override
    public int insert(String statement, Object parameter) {
        onSetContext(this, entID, shopCode, userCode);
        return super.insert(statement, parameter);
    }

    @Override
    public int update(String statement, Object parameter) {
        onSetContext(this, entID, shopCode, userCode);
        return super.update(statement, parameter);
    }

    @Override
    public int delete(String statement, Object parameter) {
        onSetContext(this, entID, shopCode, userCode);
        return super.delete(statement, parameter);
    }
}
