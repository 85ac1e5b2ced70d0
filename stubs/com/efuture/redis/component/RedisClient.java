// Stand-in for the outside com.efuture.redis.component.RedisClient: keeps the rows of a collection
// in Redis through a Jedis pool. A row is the hash <collection>:<key>, every key is in the sorted
// set <collection> (the paging order, first insert first) and each index field value has the set
// <collection>:<field>:<value> of keys. Conditions of onQueryByLua are checked in the client.
package com.efuture.redis.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.efuture.redis.constant.RedisConstant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.sortedset.ZAddParams;

/**
 * Rows of collections kept in Redis hashes, with a sorted set of keys per collection and a set of
 * keys per index field value.
 */
public class RedisClient {

    private final JedisPool pool;

    public RedisClient(JedisPool pool) {
        this.pool = pool;
    }

    /** Writes the row under the key, replacing a row already there. */
    public void onRowInsert(String collection, Map<String, Object> row, String key, List<String> indexFields, int keepSeconds) {
        try (Jedis jedis = pool.getResource()) {
            alive(jedis, collection, key);
            index(jedis, collection, key, indexFields, false);
            jedis.del(rowKey(collection, key));
            write(jedis, collection, key, row, indexFields, keepSeconds);
        }
    }

    /** Writes updateRow's fields, and insertRow's too when there is no row under the key yet. */
    public void onRowUpsert(String collection, Map<String, Object> updateRow, Map<String, Object> insertRow, String key,
            List<String> indexFields, int keepSeconds) {
        try (Jedis jedis = pool.getResource()) {
            Map<String, Object> row = new HashMap<>(updateRow);
            if (!alive(jedis, collection, key)) {
                row.putAll(insertRow);
            }
            index(jedis, collection, key, indexFields, false);
            write(jedis, collection, key, row, indexFields, keepSeconds);
        }
    }

    public void onRowDelete(String collection, String key, List<String> indexFields) {
        try (Jedis jedis = pool.getResource()) {
            alive(jedis, collection, key);
            index(jedis, collection, key, indexFields, false);
            jedis.del(rowKey(collection, key));
            jedis.zrem(collection, key);
        }
    }

    /** The number of rows, or of the keys in redisQuery and in every one of otherKeys. */
    public long onCount(String collection, String redisQuery, List<String> otherKeys) {
        try (Jedis jedis = pool.getResource()) {
            return keys(jedis, collection, redisQuery, otherKeys).size();
        }
    }

    public Map<String, String> onQueryById(String collection, String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.hgetAll(rowKey(collection, key));
        }
    }

    public List<Object> onQueryByIdList(String collection, List<String> keys) {
        List<Object> rows = new ArrayList<>();
        try (Jedis jedis = pool.getResource()) {
            for (String key : keys) {
                rows.add(jedis.hgetAll(rowKey(collection, key)));
            }
        }
        return rows;
    }

    /** A page of all rows; a limit of 0 means no limit. */
    public List<Map<String, String>> onQueryPage(String collection, int limit, int skip, RedisConstant.Sort sort) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Jedis jedis = pool.getResource()) {
            for (String key : page(keys(jedis, collection, null, null), skip, limit)) {
                rows.add(jedis.hgetAll(rowKey(collection, key)));
            }
        }
        return rows;
    }

    /** A page of the keys in redisQuery and in every one of otherKeys; a limit of 0 means no limit. */
    public List<String> onQueryPageByCondition(RedisConstant.Sort sort, String collection, int skip, int limit, String redisQuery,
            List<String> otherKeys) {
        try (Jedis jedis = pool.getResource()) {
            return page(keys(jedis, collection, redisQuery, otherKeys), skip, limit);
        }
    }

    /** The keys of the rows whose field fieldList[i] meets operatorList[i] with argsList[i], for every i. */
    public List<String> onQueryByLua(String collection, List<String> fieldList, List<String> operatorList, List<Object> argsList) {
        List<String> result = new ArrayList<>();
        try (Jedis jedis = pool.getResource()) {
            for (String key : keys(jedis, collection, null, null)) {
                Map<String, String> row = jedis.hgetAll(rowKey(collection, key));
                boolean hit = true;
                for (int i = 0; hit && i < fieldList.size(); i++) {
                    hit = meets(row.get(fieldList.get(i)), operatorList.get(i), argsList.get(i));
                }
                if (hit) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    private static String rowKey(String collection, String key) {
        return collection + ":" + key;
    }

    private static String text(Object value) {
        return value instanceof Map || value instanceof Collection ? JSON.toJSONString(value) : TypeUtils.castToString(value);
    }

    private static void write(Jedis jedis, String collection, String key, Map<String, Object> row, List<String> indexFields,
            int keepSeconds) {
        String rowKey = rowKey(collection, key);
        for (Map.Entry<String, Object> field : row.entrySet()) {
            if (field.getValue() == null) {
                jedis.hdel(rowKey, field.getKey());
            } else {
                jedis.hset(rowKey, field.getKey(), text(field.getValue()));
            }
        }
        if (keepSeconds > 0) {
            jedis.expire(rowKey, keepSeconds);
        }
        index(jedis, collection, key, indexFields, true);
        jedis.zadd(collection, System.currentTimeMillis(), key, ZAddParams.zAddParams().nx());
    }

    /** Adds the key to, or removes it from, the index sets of the row's current values. */
    private static void index(Jedis jedis, String collection, String key, List<String> indexFields, boolean add) {
        if (indexFields == null) {
            return;
        }
        for (String field : indexFields) {
            String value = jedis.hget(rowKey(collection, key), field);
            if (value != null && add) {
                jedis.sadd(collection + ":" + field + ":" + value, key);
            } else if (value != null) {
                jedis.srem(collection + ":" + field + ":" + value, key);
            }
        }
    }

    /** Whether the row exists. The key of an expired row leaves the sorted set and every index set. */
    private static boolean alive(Jedis jedis, String collection, String key) {
        if (jedis.exists(rowKey(collection, key))) {
            return true;
        }
        if (jedis.zrem(collection, key) > 0) {
            for (String set : jedis.keys(collection + ":*")) {
                if ("set".equals(jedis.type(set))) {
                    jedis.srem(set, key);
                }
            }
        }
        return false;
    }

    /** The keys of existing rows in paging order: all, or those in every one of the given sets. */
    private static List<String> keys(Jedis jedis, String collection, String redisQuery, List<String> otherKeys) {
        Set<String> hits = null;
        if (redisQuery != null) {
            List<String> sets = new ArrayList<>(otherKeys);
            sets.add(redisQuery);
            hits = jedis.sinter(sets.toArray(new String[0]));
        }
        List<String> keys = new ArrayList<>();
        for (String key : jedis.zrange(collection, 0, -1)) {
            if (alive(jedis, collection, key) && (hits == null || hits.contains(key))) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static List<String> page(List<String> keys, int skip, int limit) {
        int from = Math.min(skip, keys.size());
        return keys.subList(from, limit > 0 ? Math.min(from + limit, keys.size()) : keys.size());
    }

    /** Whether the row's value meets the condition; numbers compare as numbers. */
    private static boolean meets(String value, String operator, Object arg) {
        if (value == null) {
            return "!=".equals(operator);
        }
        if ("in".equals(operator)) {
            return ((List<?>) arg).stream().anyMatch(one -> compare(value, one) == 0);
        }
        if ("like".equals(operator)) {
            String regex = Arrays.stream(text(arg).split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            return value.matches(regex);
        }
        int order = compare(value, arg);
        switch (operator) {
            case "=":
                return order == 0;
            case "!=":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            default: // "<="
                return order <= 0;
        }
    }

    private static int compare(String value, Object arg) {
        String other = text(arg);
        try {
            return new BigDecimal(value).compareTo(new BigDecimal(other));
        } catch (NumberFormatException e) {
            return value.compareTo(other);
        }
    }
}
