/*
 * Wraps the inherited query, insert, update and delete operations with optional required-field
 * checks, audit stamping and error logging, and turns query results into entity objects. Each
 * wrapper calls the matching onQuery, onInsert, onUpdate or onDelete and logs the response data
 * whenever the returncode is not "0". The entity class and the logger both come from the
 * subclass's generic type arguments, which the constructor reads once by reflection.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;
import com.product.model.RowMap;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * M is the entity type that query rows are converted to; S is used only to name the logger.
 */
public class CommonServiceImpl<M,S> extends JDBCCompomentServiceImpl<M> {

    public Logger logger;
    private Class<M> entityClass;

    /**
     * Requires the runtime class to extend CommonServiceImpl directly with concrete type
     * arguments, e.g. class XService extends CommonServiceImpl<X, XService>, since the casts below
     * assume argument 0 and argument 1 are plain classes.
     */
    public CommonServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(mybatisTemplate, collectionName, keyfieldName);

        ParameterizedType superclass = (ParameterizedType) this.getClass().getGenericSuperclass();
        Type[] actualTypeArguments = superclass.getActualTypeArguments();
        entityClass = (Class<M>) actualTypeArguments[0];
        // Logging under the S class means messages from each concrete service appear under that
        // service's name.
        logger = LoggerFactory.getLogger((Class<S>) actualTypeArguments[1]);
    }

    /**
     * Insert hook from the base class; every row insert goes through the default handling
     * unchanged.
     */
    @Override
    protected DBObject onBeforeRowInsert(Query query, Update update) {
        return onDefaultRowInsert(query, update);
    }

    /**
     * 查询
     *
     * @param session
     * @param paramsObject
     * @return
     * @throws Exception
     */
    public M wrapQueryBean(ServiceSession session, JSONObject paramsObject) throws Exception {
        // A non-zero returncode is logged but not returned early, so the result is still read from
        // the response data below.
        ServiceResponse response = onQuery(session, paramsObject);
        if (!"0".equals(response.getReturncode())) {
            // Stack trace element 1 is normally the currently running method, so the log line
            // starts with this wrapper's name.
            logger.error(Thread.currentThread().getStackTrace()[1].getMethodName() + " --- " + response.getData());
        }
        // The data is expected to be a map from collection name to its rows, as returned by
        // onQuery.
        Map<String, List<RowMap>> map = ((Map<String, List<RowMap>>) response.getData());
        // Only the first row is converted: with rows [r1, r2] the result is r1 as an M, and with
        // an empty list the result is null.
        return map.get(getCollectionName()).isEmpty() ? null : JSONObject.toJavaObject(new JSONObject(map.get(getCollectionName()).get(0)), entityClass);
    }

    /**
     * 查询
     *
     * @param session
     * @param paramsObject
     * @return
     * @throws Exception
     */
    public List<M> wrapQueryBeanList(ServiceSession session, JSONObject paramsObject) throws Exception {
        ServiceResponse response = onQuery(session, paramsObject);
        if (!"0".equals(response.getReturncode())) {
            logger.error(Thread.currentThread().getStackTrace()[1].getMethodName() + " --- " + response.getData());
        }
        Map<String, List<RowMap>> map = ((Map<String, List<RowMap>>) response.getData());
        // Rows are serialized to JSON text and parsed back as a list of entityClass, which maps
        // each RowMap's keys onto the entity's fields.
        List<RowMap> rowMapList = map.get(getCollectionName());
        return JSON.parseArray(JSON.toJSONString(rowMapList), entityClass);
    }

    /**
     * 查询
     *
     * @param session
     * @param paramsObject
     * @return
     * @throws Exception
     */
    public ServiceResponse wrapQuery(ServiceSession session, JSONObject paramsObject, String... requiredFields) throws Exception {

        // A returncode of 50003 from the required-field check stops the call and is returned as
        // is; any other result lets the query go ahead.
        if (!StringUtils.isEmpty(requiredFields)) {
            ServiceResponse response = QueryBlankValuePreFilter.getInstance().checkRequiredField(session, paramsObject, requiredFields);
            if ("50003".equals(response.getReturncode())) {
                return response;
            }
        }

        ServiceResponse response = onQuery(session, paramsObject);
        if (!"0".equals(response.getReturncode())) {
            logger.error(Thread.currentThread().getStackTrace()[1].getMethodName() + " --- " + response.getData());
        }
        return response;
    }

    /**
     * 插入
     *
     * @param session
     * @param paramsObject
     * @return
     * @throws Exception
     */
    public ServiceResponse wrapInsert(ServiceSession session, JSONObject paramsObject, String... requiredFields) throws Exception {
        // Same required-field gate as wrapQuery: only a 50003 result returns before the insert.
        if (!StringUtils.isEmpty(requiredFields)) {
            //校验
            ServiceResponse response = QueryBlankValuePreFilter.getInstance().checkRequiredField(session, paramsObject, requiredFields);
            if ("50003".equals(response.getReturncode())) {
                return response;
            }
        }

        // One Date instance feeds both createDate and updateDate, so a freshly inserted row has
        // identical timestamps.
        Date now = new Date();
        // A key named after the collection marks a batch: if its value is a list, every element is
        // stamped; if it is something else, nothing is stamped; with no such key the top-level
        // object itself is the single row to stamp.
        if (paramsObject.containsKey(getCollectionName())) {
            Object dataObject = paramsObject.get(getCollectionName());
            if (dataObject instanceof List) {
                JSONArray paramsArray = paramsObject.getJSONArray(getCollectionName());
                for (int i = 0; i < paramsArray.size(); i++) {
                    JSONObject params = paramsArray.getJSONObject(i);
                    params.put("creator", session.getUser_code());
                    params.put("createDate", now);
                    params.put("updateDate", now);
                }
            }
        } else {
            // The stamps are written into the caller's paramsObject, so the caller sees creator
            // and the dates afterwards.
            paramsObject.put("creator", session.getUser_code());
            paramsObject.put("createDate", now);
            paramsObject.put("updateDate", now);
        }

        ServiceResponse response = onInsert(session, paramsObject);
        if (!"0".equals(response.getReturncode())) {
            logger.error(Thread.currentThread().getStackTrace()[1].getMethodName() + " --- " + response.getData());
        }
        return response;
    }

    /**
     * 更新
     *
     * @param session
     * @param paramsObject
     * @return
     * @throws Exception
     */
    public ServiceResponse wrapUpdate(ServiceSession session, JSONObject paramsObject, String... requiredFields) throws Exception {
        // Only a 50003 result from the required-field check returns before the update.
        if (!StringUtils.isEmpty(requiredFields)) {
            //校验
            ServiceResponse response = QueryBlankValuePreFilter.getInstance().checkRequiredField(session, paramsObject, requiredFields);
            if ("50003".equals(response.getReturncode())) {
                return response;
            }
        }

        // Updates set modifier and updateDate but leave creator and createDate untouched,
        // following the same batch rule as wrapInsert.
        Date now = new Date();
        if (paramsObject.containsKey(getCollectionName())) {
            Object dataObject = paramsObject.get(getCollectionName());
            if (dataObject instanceof List) {
                JSONArray paramsArray = paramsObject.getJSONArray(getCollectionName());
                for (int i = 0; i < paramsArray.size(); i++) {
                    JSONObject params = paramsArray.getJSONObject(i);
                    params.put("modifier", session.getUser_code());
                    params.put("updateDate", now);
                }
            }
        } else {
            paramsObject.put("modifier", session.getUser_code());
            paramsObject.put("updateDate", now);
        }

        // Turns upsert off before the update made through this method, so onUpdate is not asked to
        // create missing rows.
        setUpsert(false);
        ServiceResponse response = onUpdate(session, paramsObject);
        if (!"0".equals(response.getReturncode())) {
            logger.error(Thread.currentThread().getStackTrace()[1].getMethodName() + " --- " + response.getData());
        }
        return response;
    }

    /**
     * 删除
     *
     * @param session
     * @param paramsObject
     * @return
     * @throws Exception
     */
    public ServiceResponse wrapDelete(ServiceSession session, JSONObject paramsObject, String... requiredFields) throws Exception {
        // Only a 50003 result from the required-field check returns before the delete.
        if (!StringUtils.isEmpty(requiredFields)) {
            //校验
            ServiceResponse response = QueryBlankValuePreFilter.getInstance().checkRequiredField(session, paramsObject, requiredFields);
            if ("50003".equals(response.getReturncode())) {
                return response;
            }
        }

        // Delete parameters are passed through with no audit stamping.
        ServiceResponse response = onDelete(session, paramsObject);
        if (!"0".equals(response.getReturncode())) {
            logger.error(Thread.currentThread().getStackTrace()[1].getMethodName() + " --- " + response.getData());
        }
        return response;
    }

}
