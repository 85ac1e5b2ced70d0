/*
 * Extends SqlSessionTemplate so that the per-request tenant context can be filled in from a
 * ServiceSession. The constructors only pass their arguments to the parent. The one-argument
 * onSetContext copies six session values into the parent through its setters. The overriding
 * four-argument onSetContext builds a statement name and a parameter map, and prints the context
 * values to standard output.
 */
package com.product.storage.strategy;

import com.alibaba.druid.util.StringUtils;
import com.product.model.ServiceSession;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.dao.support.PersistenceExceptionTranslator;

public class MySqlSessionTemplate extends SqlSessionTemplate {

    private static final Logger logger = LogManager.getLogger(MySqlSessionTemplate.class);

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
    }

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        super(sqlSessionFactory, executorType, exceptionTranslator);
    }

    public MySqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType){
        super(sqlSessionFactory, executorType);
    }

    /**
     * Copies enterprise, shop, user, enterprise code, app code and data range id from the session
     * into the parent, one setter each; a null session throws NullPointerException on the first
     * getter.
     */
    public void onSetContext(ServiceSession session) {
        super.setEntID(session.getEnt_id());
        super.setShopCode(session.getShop_code());
        super.setUserCode(session.getUser_code());
        super.setEntCode(session.getEntCode());
        super.setAppCode(session.getAppCode());
        super.setDataRangeId(session.getDataRangeId());
    }

    @Override
    public void onSetContext(SqlSession sqlSession,Long entID, String shopCode, String userCode) {
        // The map keys are lower-case "shopcode" and "usercode" but camel-case "entID".
        String statement = "mybatis.sql.setcontext";
        Map<String, Object> params = new HashMap<>();
        params.put("entID",entID);
        params.put("shopcode",shopCode);
        params.put("usercode",userCode);
        // Output goes to System.out rather than the logger. With debug on, the values are printed
        // every time. Otherwise they are printed only when all three are absent, e.g. entID=null,
        // shopCode="" and userCode=null prints the "Null all" line.
        if(logger.isDebugEnabled()) {
            System.out.println(String.format("debugMode no strategy,current entID:%1$s shopCode:%2$s userCode:%3$s",
                    entID,shopCode,userCode));
        }else {
            if(entID == null && StringUtils.isEmpty(shopCode) && StringUtils.isEmpty(userCode)) {
                System.out.println(String.format("debugMode Null all,current entID:%1$s shopCode:%2$s userCode:%3$s",
                        entID,shopCode,userCode));
            }
        }
    }
}
