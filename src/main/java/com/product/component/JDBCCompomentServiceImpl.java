/*
 * Maps the generic Query and Update flow onto SQL statements in the mybatis.sql namespace: count,
 * select, update, insert and delete. Every statement gets a parameter map from onParams with the
 * table, "@datakey" from the session's shop code, and {field, op, value} conditions decoded from
 * the query. Inserts add "columns" and updates add "sets" in that same shape. onParams first
 * passes the session to template.onSetContext, and an upsert is a count followed by either an
 * UPDATE or an INSERT.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * SQL storage of one table through the statements of the mapper namespace mybatis.sql. The table
 * is the collection name and the columns are the row or query keys; every value is bound as a
 * parameter.
 */
public abstract class JDBCCompomentServiceImpl<M> extends BaseCompomentServiceImpl<FMybatisTemplate, M> {

    /**
     * Operators read from a Map condition, in this order. Any other key in the map, such as a
     * "$"-prefixed one, adds no condition.
     */
    private static final String[] OPERATORS = {"=", ">", ">=", "<", "<=", "!=", "like", "in"};

    private FMybatisTemplate mybatisTemplate;

    public JDBCCompomentServiceImpl(FMybatisTemplate mybatisTemplate, String collectionName, String keyfieldName) {
        super(collectionName, keyfieldName);
        this.mybatisTemplate = mybatisTemplate;
    }

    @Override
    public FMybatisTemplate getTemplate() {
        return mybatisTemplate;
    }

    /**
     * The row an upsert inserts when no row matches its query.
     */
    protected abstract DBObject onBeforeRowInsert(Query query, Update update);

    /**
     * The parameters every statement takes: the table, the partition key "@datakey" and the
     * conditions of the query, each {field, op, value}.
     */
    private Map<String, Object> onParams(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
        template.onSetContext(session);
        Map<String, Object> params = new HashMap<>();
        params.put("table", collectionName);
        // A null shop code becomes an empty string, so "@datakey" is never null.
        params.put("@datakey", session.getShop_code() == null ? "" : session.getShop_code());
        List<Map<String, Object>> conditions = new ArrayList<>();
        // Inserts pass a null query and so get an empty condition list.
        if (query != null) {
            DBObject dbQuery = query.getQueryObject();
            for (String field : dbQuery.keySet()) {
                Object value = dbQuery.get(field);
                // A Map can hold several operators, each giving its own condition, e.g. {price:
                // {">=":1, "<":5}} gives two. An "in" with a single value is wrapped in a
                // one-element list.
                if (value instanceof Map) {
                    for (String op : OPERATORS) {
                        if (((Map<?, ?>) value).containsKey(op)) {
                            Object operValue = ((Map<?, ?>) value).get(op);
                            conditions.add(onCondition(field, op, "in".equals(op) && !(operValue instanceof List) ? Collections.singletonList(operValue) : operValue));
                        }
                    }
                } else {
                    // A plain List value means "in", and any other value means "=".
                    conditions.add(onCondition(field, value instanceof List ? "in" : "=", value));
                }
            }
        }
        params.put("conditions", conditions);
        return params;
    }

    private Map<String, Object> onCondition(String field, String op, Object value) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("field", field);
        condition.put("op", op);
        condition.put("value", value);
        return condition;
    }

    private List<Map<String, Object>> onColumns(Map<String, Object> row) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            columns.add(onCondition(entry.getKey(), "=", entry.getValue()));
        }
        return columns;
    }

    @Override
    protected long onCount(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
        // The count gets only the conditions, without skip or limit, so total_results in onQuery
        // is the unpaged count.
        Number count = template.selectOne("mybatis.sql.count", onParams(session, template, query, collectionName));
        return count.longValue();
    }

    @Override
    protected <E> List<E> onFind(ServiceSession session, FMybatisTemplate template, Query query, Class<E> entityClass, String collectionName) {
        Map<String, Object> params = onParams(session, template, query, collectionName);
        // Paging is passed only when a limit is set, so page_size 0 gives limit 0 and an unpaged
        // select.
        if (query.getLimit() > 0) {
            params.put("skip", query.getSkip());
            params.put("limit", query.getLimit());
        }
        List<Map<String, Object>> rows = template.selectList("mybatis.sql.select", params);
        // Rows go through a JSON round trip to become entityClass objects, e.g. RowMap for
        // onQuery.
        return JSON.parseArray(JSON.toJSONString(rows), entityClass);
    }

    /**
     * The BATCH executor gives no row counts, so a count decides between UPDATE and INSERT.
     */
    @Override
    protected void onUpsert(ServiceSession session, FMybatisTemplate template, Query query, Update update, String collectionName) {
        if (onCount(session, template, query, collectionName) > 0) {
            Map<String, Object> params = onParams(session, template, query, collectionName);
            // The UPDATE uses the query's conditions and only the $set fields, so the key sent in
            // $setOnInsert is not rewritten.
            params.put("sets", onColumns(((DBObject) update.getUpdateObject().get("$set")).toMap()));
            template.update("mybatis.sql.update", params);
        } else if (isUpsert()) {
            // The inserted row comes from onBeforeRowInsert. With upsert off, an unmatched query
            // changes nothing.
            onInsert(session, template, new JSONObject(onBeforeRowInsert(query, update).toMap()), collectionName);
        }
    }

    @Override
    protected void onInsert(ServiceSession session, FMybatisTemplate template, JSONObject dataRow, String collectionName) {
        Map<String, Object> params = onParams(session, template, null, collectionName);
        params.put("columns", onColumns(dataRow));
        template.insert("mybatis.sql.insert", params);
    }

    @Override
    protected int onInsertd(ServiceSession session, FMybatisTemplate template, JSONObject dataRow, String collectionName) {
        onInsert(session, template, dataRow, collectionName);
        // Each insert counts as 1, since no row count comes back from the store.
        return 1;
    }

    @Override
    protected void onRemove(ServiceSession session, FMybatisTemplate template, Query query, String collectionName) {
        // Only the conditions are passed, so any skip or limit on the query does not reach the
        // delete.
        template.delete("mybatis.sql.delete", onParams(session, template, query, collectionName));
    }
}
