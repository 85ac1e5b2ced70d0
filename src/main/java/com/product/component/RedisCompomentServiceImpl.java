/*
 * Serves entity reads and writes from Redis through a RedisClient, turning Spring Data MongoDB
 * Query and Update objects into Redis key strings and Lua filter lists. Each query key becomes a
 * "collection:field:value" string: the first one is the main key and the rest go into a side list.
 * onFind picks one of three client paths from the query's shape, and fastjson turns the returned
 * hash maps into entities. The write methods key each row by the configured key field and pass the
 * index fields and keepSeconds to the client, so both should be set before any insert or upsert.
 */
package com.product.component;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.efuture.redis.component.RedisClient;
import com.efuture.redis.constant.RedisConstant;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.product.controller.ProductController;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public abstract class RedisCompomentServiceImpl<X> extends BaseCompomentServiceImpl<RedisClient, X> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

    /**
     * Passed unchanged to the client on insert and upsert; it stays 0 unless the setter is called.
     */
    private int keepSeconds;
    /**
     * Passed on insert, upsert and delete; it stays null unless the setter is called.
     */
    private List<String> indexFields;

    public int getKeepSeconds() {
        return keepSeconds;
    }

    public void setKeepSeconds(int keepSeconds) {
        this.keepSeconds = keepSeconds;
    }

    public List<String> getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(List<String> indexFields) {
        this.indexFields = indexFields;
    }

    public RedisCompomentServiceImpl(String collectionName, String keyfieldName) {
        super(collectionName, keyfieldName);
    }

    /**
     * Key strings are built from getCollectionName(); the collectionName argument appears only in
     * the error log. With an empty query, redisQuery stays null and otherKeys stays empty. A build
     * error is logged and swallowed, and the client is still called with whatever was built.
     */
    @Override
    protected long onCount(ServiceSession session, RedisClient template, Query query, String collectionName) {
        DBObject dbQuery = query.getQueryObject();

        String redisQuery = null;
        List<String> otherKeys = new ArrayList<>();

        Set<String> keySet = dbQuery.keySet();
        try {
            for (String keyName : keySet) {
                if (StringUtils.isEmpty(redisQuery)) {
                    // Example: with collection "goods" and query {status:"A", type:"B"}, the first
                    // key gives "goods:status:A" and the next lands in otherKeys as
                    // "goods:type:B". Which key comes first follows the key set's iteration order.
                    redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName));
                } else {
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbQuery.get(keyName)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("onCount执行异常, 查询条件:query--" + query + ", collectionName--" + collectionName);
            LOGGER.error(e.getMessage(), e);
        }
        return template.onCount(getCollectionName(), redisQuery, otherKeys);
    }

    /**
     * Each key adds one entry at the same index in fieldList, operatorList and argslist, so the
     * three lists stay aligned for the Lua call. An exception is logged and rethrown, not
     * swallowed.
     */
    @Override
    protected <T> List<T> onFind(ServiceSession session, RedisClient template, Query query, Class<T> entityClass, String collectionName) {
        List<T> response = new ArrayList<>();
        try {
            List<String> fieldList = new ArrayList<>();
            List<String> operatorList = new ArrayList<>();
            List<Object> argslist = new ArrayList<>();

            DBObject dbQuery = query.getQueryObject();
            int limit = query.getLimit();
            int skip = query.getSkip();

            String redisQuery = null;
            boolean isLuaQuery = false;
            List<String> otherKeys = new ArrayList<>();

            Set<String> keySet = dbQuery.keySet();
            for (String keyName : keySet) {
                Object dbValue = dbQuery.get(keyName);

                if (StringUtils.isEmpty(redisQuery)) {
                    // The key string is built even for map or list values, where it holds the
                    // value's string form; it is only used when no key had such a value.
                    redisQuery = String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue);
                } else {
                    otherKeys.add(String.format("%1$s:%2$s:%3$s", getCollectionName(), keyName, dbValue));
                }
                // A map value holds operator-to-operand pairs. Unknown operator keys add nothing,
                // so the filter drops them without error. Example: {price: {">=": 10, "<": 50}}
                // adds two entries for price, with operators ">=" and "<" and arguments 10 and 50.
                if (dbValue instanceof Map) {
                    isLuaQuery = true;
                    Map<String, Object> dataRow = (Map<String, Object>) dbValue;
                    Set<String> operKeys = dataRow.keySet();

                    for (String operKey : operKeys) {
                        Object operValue = dataRow.get(operKey);

                        if ("=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("=");
                            argslist.add(operValue);
                        } else if (">".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add(">");
                            argslist.add(operValue);
                        } else if (">=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add(">=");
                            argslist.add(operValue);
                        } else if ("<".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("<");
                            argslist.add(operValue);
                        } else if ("<=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("<=");
                            argslist.add(operValue);
                        } else if ("!=".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("!=");
                            argslist.add(operValue);
                        } else if ("like".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("like");
                            argslist.add(operValue);
                        } else if ("in".equals(operKey)) {
                            fieldList.add(keyName);
                            operatorList.add("in");
                            // A scalar "in" operand is wrapped so the Lua side always gets a list:
                            // {"in": 5} becomes [5].
                            if (operValue instanceof List) {
                                argslist.add(operValue);
                            } else {
                                List<Object> sublist = new ArrayList<>();
                                sublist.add(operValue);
                                argslist.add(sublist);
                            }
                        }
                    }
                } else if (dbValue instanceof List) {
                    isLuaQuery = true;

                    fieldList.add(keyName);
                    operatorList.add("in");
                    argslist.add(dbValue);
                } else {
                    fieldList.add(keyName);
                    operatorList.add("=");
                    argslist.add(dbValue);
                }
            }

            // Any map or list value routes the whole query through Lua, and the skip and limit are
            // not passed on that path. Each returned id is then fetched one call at a time.
            if (isLuaQuery) {
                List<String> results = template.onQueryByLua(getCollectionName(), fieldList, operatorList, argslist);
                LOGGER.info("... queryByLua 查询到结果集：" + results.size());
                for (String id : results) {
                    Map<String, String> dataMap = template.onQueryById(getCollectionName(), id);
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else if (keySet.size() < 1) {
                List<Map<String, String>> dataList = template.onQueryPage(getCollectionName(), limit, skip, RedisConstant.Sort.nosort);
                for (Map<String, String> dataMap : dataList) {
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            } else {
                // Plain equality queries page over the key strings, then fetch all matching rows
                // in one call by their id list.
                List<String> dataList = template.onQueryPageByCondition(RedisConstant.Sort.nosort, getCollectionName(), skip, limit, redisQuery, otherKeys);
                List<Object> mapList = template.onQueryByIdList(getCollectionName(), dataList);
                for (Object dataMap : mapList) {
                    String data = JSON.toJSONString(dataMap);
                    T dataRow = JSON.parseObject(data, entityClass);
                    response.add(dataRow);
                }
            }
        } catch (Exception e) {
            LOGGER.error("onFind执行异常, 查询条件:query--" + query + ", collectionName--" + collectionName);
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
        return response;
    }

    @Override
    protected void onUpsert(ServiceSession session, RedisClient template, Query query, Update update, String collectionName) {
        DBObject dbQuery = query.getQueryObject();

        String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));

        Map<String, Object> updateRow = new HashMap<String, Object>();
        Map<String, Object> insertRow = new HashMap<String, Object>();

        Set<String> keys = update.getUpdateObject().keySet();
        for (String keyname : keys) {
            if ("$set".equalsIgnoreCase(keyname)) {
                BasicDBObject updateMap = (BasicDBObject) update.getUpdateObject().get(keyname);
                updateRow.putAll(updateMap);
            } else if ("$setOnInsert".equalsIgnoreCase(keyname)) {
                BasicDBObject insertMap = (BasicDBObject) update.getUpdateObject().get(keyname);
                // $setOnInsert fields go into insertRow, which the client writes only when it
                // creates the row.
                insertRow.putAll(insertMap);
            }
        }

        template.onRowUpsert(getCollectionName(), updateRow, insertRow, primaryKey, getIndexFields(), getKeepSeconds());
    }

    @Override
    protected int onInsertd(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
        String primaryKey = dataRow.getString(getKeyfieldName());
        System.out.println("name--->"+ getCollectionName() + "  key->" + primaryKey + " data--->" + JSON.toJSONString(dataRow));
        template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
        return 1;
    }

    @Override
    protected void onInsert(ServiceSession session, RedisClient template, JSONObject dataRow, String collectionName) {
        String primaryKey = dataRow.getString(getKeyfieldName());
        System.out.println("name--->"+ getCollectionName() + "  key->" + primaryKey + " data--->" + JSON.toJSONString(dataRow));
        template.onRowInsert(getCollectionName(), dataRow, primaryKey, getIndexFields(), getKeepSeconds());
    }

    @Override
    protected void onRemove(ServiceSession session, RedisClient template, Query query, String collectionName) {
        DBObject dbQuery = query.getQueryObject();

        String primaryKey = TypeUtils.castToString(dbQuery.get(getKeyfieldName()));

        template.onRowDelete(getCollectionName(), primaryKey, getIndexFields());
    }
}
