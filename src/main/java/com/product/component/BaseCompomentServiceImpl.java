/*
 * Runs the generic request flow for one collection keyed by one field. onQuery, onInsert, onUpdate
 * and onDelete read a JSON parameter object and turn it into Spring Data Query and Update objects
 * or a list of rows. They pass these, with getTemplate() and the collection name, to the abstract
 * storage hooks a subclass implements. Each public handler catches any Exception and returns it
 * through onFailure, so callers get a ServiceResponse instead of a throw. The collection and key
 * field are fixed at construction, and upsert, true by default, is the one mutable setting.
 */
package com.product.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.product.exception.ServiceRuntimeException;
import com.product.model.RowMap;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.UniqueID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Storage of the rows of one collection, keyed by one field. T is the template the storage calls.
 * Requests come in as JSON and are turned into Mongo-style Query and Update objects, which the
 * subclass runs against its store.
 */
public abstract class BaseCompomentServiceImpl<T, X> {

    /**
     * The table or collection name, which is also the key that carries a batch of rows in requests
     * and the results in responses.
     */
    private String collectionName;
    /**
     * onInsert fills this field when it is missing, and onUpdate matches each row on it.
     */
    private String keyfieldName;
    /**
     * Read through isUpsert by JDBCCompomentServiceImpl to decide whether an upsert that matches
     * nothing inserts a row.
     */
    private boolean upsert = true;

    public BaseCompomentServiceImpl(String collectionName, String keyfieldName) {
        this.collectionName = collectionName;
        this.keyfieldName = keyfieldName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getKeyfieldName() {
        return keyfieldName;
    }

    public boolean isUpsert() {
        return upsert;
    }

    public void setUpsert(boolean upsert) {
        this.upsert = upsert;
    }

    /**
     * Called again for each hook call, never cached here.
     */
    public abstract T getTemplate();

    protected abstract long onCount(ServiceSession session, T template, Query query, String collectionName);

    protected abstract <E> List<E> onFind(ServiceSession session, T template, Query query, Class<E> entityClass, String collectionName);

    protected abstract void onUpsert(ServiceSession session, T template, Query query, Update update, String collectionName);

    protected abstract void onInsert(ServiceSession session, T template, JSONObject dataRow, String collectionName);

    protected abstract int onInsertd(ServiceSession session, T template, JSONObject dataRow, String collectionName);

    protected abstract void onRemove(ServiceSession session, T template, Query query, String collectionName);

    /**
     * Builds the full row for a first-time insert. Later puts override earlier ones: $set, then
     * $setOnInsert, then the query fields. Example: $set {a:1}, $setOnInsert {a:2}, query {id:7}
     * gives {a:2, id:7}.
     */
    protected DBObject onDefaultRowInsert(Query query, Update update) {
        DBObject dbInsert = new BasicDBObject();
        DBObject dbUpdateObject = update.getUpdateObject();

        Object oDataSet = dbUpdateObject.get("$set");
        Object oDataInsert = dbUpdateObject.get("$setOnInsert");
        if (oDataSet instanceof DBObject) {
            dbInsert.putAll((DBObject) oDataSet);
        }
        if (oDataInsert instanceof DBObject) {
            dbInsert.putAll((DBObject) oDataInsert);
        }

        // Query fields go last, so the matched key value wins over the same name in $set or
        // $setOnInsert.
        dbInsert.putAll(query.getQueryObject());

        return dbInsert;
    }

    /**
     * Every entry but page_no and page_size becomes a condition as it is: a plain value, a List
     * (in) or a Map of operators. page_no counts from 1.
     */
    protected Query onBuildQuery(JSONObject params) {
        DBObject dbQuery = new BasicDBObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!"page_no".equals(entry.getKey()) && !"page_size".equals(entry.getKey())) {
                dbQuery.put(entry.getKey(), entry.getValue());
            }
        }
        Query query = new BasicQuery(dbQuery);
        if (params.containsKey("page_size")) {
            int pageSize = params.getIntValue("page_size");
            int pageNo = params.containsKey("page_no") ? params.getIntValue("page_no") : 1;
            // Example: page_size 20 with page_no 3 skips 40 rows and limits to 20. Without
            // page_size no paging is set, even when page_no is given.
            query.skip((pageNo - 1) * pageSize).limit(pageSize);
        }
        return query;
    }

    /**
     * The rows of a request: the list under the collection name, or the parameters as one row.
     */
    protected List<JSONObject> onRowList(JSONObject params) {
        List<JSONObject> rows = new ArrayList<>();
        // Only a List under the collection name counts as a batch. Any other value there leaves
        // the whole params as the single row, with the collection-name entry still inside it.
        if (params.get(getCollectionName()) instanceof List) {
            JSONArray array = params.getJSONArray(getCollectionName());
            for (int i = 0; i < array.size(); i++) {
                rows.add(array.getJSONObject(i));
            }
        } else {
            rows.add(params);
        }
        return rows;
    }

    protected ServiceResponse onFailure(ServiceSession session, Exception e) {
        // Codes come from a ServiceRuntimeException, and any other exception becomes "10000" with
        // its message.
        String code = e instanceof ServiceRuntimeException ? ((ServiceRuntimeException) e).getCode() : "10000";
        return ServiceResponse.buildFailure(session, code, e.getMessage());
    }

    public ServiceResponse onQuery(ServiceSession session, JSONObject params) {
        try {
            // The same query, with its skip and limit, goes to both onFind and onCount, and
            // total_results is whatever onCount returns for it.
            Query query = onBuildQuery(params);
            List<RowMap> rows = onFind(session, getTemplate(), query, RowMap.class, getCollectionName());
            Map<String, Object> data = new HashMap<>();
            data.put(getCollectionName(), rows);
            data.put("total_results", onCount(session, getTemplate(), query, getCollectionName()));
            return ServiceResponse.buildSuccess(data);
        } catch (Exception e) {
            return onFailure(session, e);
        }
    }

    public ServiceResponse onInsert(ServiceSession session, JSONObject params) {
        try {
            // isList picks both the hook and the reply. A batch goes row by row through onInsertd
            // and reports the summed counts under the collection name, while a single row goes
            // through onInsert and reports its key.
            boolean isList = params.get(getCollectionName()) instanceof List;
            List<JSONObject> rows = onRowList(params);
            int count = 0;
            for (JSONObject row : rows) {
                // A null or empty-string key gets a generated UniqueID. For a single row, the row
                // is params itself, so the generated key is what the reply reads back from params.
                if (row.get(getKeyfieldName()) == null || "".equals(row.get(getKeyfieldName()))) {
                    row.put(getKeyfieldName(), UniqueID.getUniqueID());
                }
                if (isList) {
                    count += onInsertd(session, getTemplate(), row, getCollectionName());
                } else {
                    onInsert(session, getTemplate(), row, getCollectionName());
                }
            }
            Map<String, Object> data = new HashMap<>();
            if (isList) {
                data.put(getCollectionName(), count);
            } else {
                data.put(getKeyfieldName(), params.get(getKeyfieldName()));
            }
            return ServiceResponse.buildSuccess(data);
        } catch (Exception e) {
            return onFailure(session, e);
        }
    }

    public ServiceResponse onUpdate(ServiceSession session, JSONObject params) {
        try {
            List<JSONObject> rows = onRowList(params);
            for (JSONObject row : rows) {
                // Each row becomes an upsert matched on its key, e.g. {goods_id:7, name:"x"} gives
                // query {goods_id:7}, $setOnInsert {goods_id:7} and $set {name:"x"}.
                Query query = new BasicQuery(new BasicDBObject(getKeyfieldName(), row.get(getKeyfieldName())));
                Update update = new Update().setOnInsert(getKeyfieldName(), row.get(getKeyfieldName()));
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    if (!getKeyfieldName().equals(entry.getKey())) {
                        update.set(entry.getKey(), entry.getValue());
                    }
                }
                onUpsert(session, getTemplate(), query, update, getCollectionName());
            }
            Map<String, Object> data = new HashMap<>();
            // The count is the number of rows sent, not the number the store changed.
            data.put(getCollectionName(), rows.size());
            return ServiceResponse.buildSuccess(data);
        } catch (Exception e) {
            return onFailure(session, e);
        }
    }

    public ServiceResponse onDelete(ServiceSession session, JSONObject params) {
        try {
            // Conditions are built as for a query: page_no and page_size are dropped, and empty
            // params give a query with no conditions.
            onRemove(session, getTemplate(), onBuildQuery(params), getCollectionName());
            return ServiceResponse.buildSuccess(null);
        } catch (Exception e) {
            return onFailure(session, e);
        }
    }
}
