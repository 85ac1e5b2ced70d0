/*
 * Runs RedisCompomentServiceImpl against a local Redis server for the collection hb_redis_goods,
 * keyed by code with shop as its index field. Before each test every key carrying the collection
 * prefix is deleted and three rows are inserted: a1 (s1, price 5), a2 (s1, 12) and a3 (s2, 20).
 * The tests then check insert, paged queries, updates that move a row between index values,
 * upsert, delete, key expiry and the query operators.
 */
package com.product.component;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.efuture.redis.component.RedisClient;
import com.mongodb.BasicDBObject;
import com.product.model.RowMap;
import com.product.model.ServiceSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Update;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisStorageTest {

    private static final String COLL = "hb_redis_goods";
    private static final JedisPool POOL = new JedisPool("127.0.0.1", 6379);

    private final ServiceSession session = new ServiceSession();
    private final RedisCompomentServiceImpl<Object> service = service(0);

    /**
     * getTemplate is overridden so the service runs on a RedisClient over the test's pool;
     * keepSeconds is passed through unchanged.
     */
    private static RedisCompomentServiceImpl<Object> service(int keepSeconds) {
        RedisClient client = new RedisClient(POOL);
        RedisCompomentServiceImpl<Object> service = new RedisCompomentServiceImpl<Object>(COLL, "code") {
            @Override
            public RedisClient getTemplate() {
                return client;
            }
        };
        service.setIndexFields(Arrays.asList("shop"));
        service.setKeepSeconds(keepSeconds);
        return service;
    }

    @Before
    public void setUp() {
        // KEYS with the collection prefix finds every key this collection left behind, so each
        // test starts from the three rows inserted below.
        try (Jedis jedis = POOL.getResource()) {
            for (String key : jedis.keys(COLL + "*")) {
                jedis.del(key);
            }
        }
        // A single row is passed as the object itself, while several rows go in an array under the
        // collection name.
        service.onInsert(session, JSON.parseObject("{code:'a1',shop:'s1',price:5,name:'apple'}"));
        service.onInsert(session, JSON.parseObject("{" + COLL + ":[{code:'a2',shop:'s1',price:12,name:'pear'},"
                + "{code:'a3',shop:'s2',price:20,name:'plum'}]}"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> query(String params) {
        return (Map<String, Object>) service.onQuery(session, JSON.parseObject(params)).getData();
    }

    /** The values of one field of the rows a query finds, in order. */
    @SuppressWarnings("unchecked")
    private List<Object> find(String params, String field) {
        List<Object> values = new ArrayList<>();
        for (RowMap row : (List<RowMap>) query(params).get(COLL)) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * Both calls target code a4, which setUp never inserts: the first call creates the row, the
     * second finds it, so "made" keeps the setOnInsert value from the first call.
     */
    private void upsert(String name, String made) {
        service.onUpsert(session, service.getTemplate(), new BasicQuery(new BasicDBObject("code", "a4")),
                new Update().set("name", name).setOnInsert("made", made), COLL);
    }

    @Test
    public void keepsRowsOfCollectionInRedis() throws Exception {
        JSONObject one = JSON.parseObject("{code:'a6',shop:'s6'}");
        // A single insert returns the row itself, while an array insert returns the count under
        // the collection name.
        assertEquals("a6", ((Map<?, ?>) service.onInsert(session, one).getData()).get("code"));
        Object count = service.onInsert(session, JSON.parseObject("{" + COLL + ":[{code:'a7',shop:'s7'}]}")).getData();
        assertEquals(1, ((Map<?, ?>) count).get(COLL));

        assertEquals(Arrays.asList("a1", "a2"), find("{shop:'s1'}", "code"));
        assertEquals(2L, query("{shop:'s1'}").get("total_results"));
        // Rows come back in insertion order: shop s1 holds a1 and a2, so page 2 of size 1 is a2.
        assertEquals(Arrays.asList("a2"), find("{shop:'s1',page_size:1,page_no:2}", "code"));
        // All five rows are a1, a2, a3, a6 and a7, so page 2 of size 2 holds a3 and a6.
        assertEquals(Arrays.asList("a3", "a6"), find("{page_size:2,page_no:2}", "code"));
        assertEquals(5L, query("{}").get("total_results"));

        // Changing a2's shop from s1 to s2 moves it between index values; prices come back as
        // strings, "13" and "20".
        service.onUpdate(session, JSON.parseObject("{code:'a2',shop:'s2',price:13}"));
        assertEquals(Arrays.asList("a1"), find("{shop:'s1'}", "code"));
        assertEquals(Arrays.asList("13", "20"), find("{shop:'s2'}", "price"));
        // Updating a code that does not exist yet creates the row.
        service.onUpdate(session, JSON.parseObject("{code:'a5',shop:'s5',name:'fig'}"));
        assertEquals(Arrays.asList("a5"), find("{shop:'s5'}", "code"));

        upsert("kiwi", "first");
        upsert("kiwi2", "second");
        assertEquals(Arrays.asList("first"), find("{name:['kiwi2']}", "made"));

        service.onDelete(session, JSON.parseObject("{code:'a1'}"));
        assertEquals(Arrays.asList(), find("{shop:'s1'}", "code"));
        // Six rows remain: a2, a3, a6, a7, a5 and a4.
        assertEquals(6L, query("{}").get("total_results"));

        // A service with keepSeconds 1 inserts a9; after 1.5 seconds the row has gone from the s1
        // lookup and from its total, and the overall total is back to 6.
        service(1).onInsert(session, JSON.parseObject("{code:'a9',shop:'s1'}"));
        assertEquals(Arrays.asList("a9"), find("{shop:'s1'}", "code"));
        Thread.sleep(1500);
        assertEquals(Arrays.asList(), find("{shop:'s1'}", "code"));
        assertEquals(0L, query("{shop:'s1'}").get("total_results"));
        assertEquals(6L, query("{}").get("total_results"));
    }

    @Test
    public void findsByOperators() {
        // Against prices 5, 12 and 20: '>' 10 keeps a2 and a3, and the bounds '>=' 12 with '<' 20
        // keep a2 alone.
        assertEquals(Arrays.asList("a2", "a3"), find("{price:{'>':10}}", "code"));
        assertEquals(Arrays.asList("a2"), find("{price:{'>=':12,'<':20}}", "code"));
        assertEquals(Arrays.asList("a1", "a2"), find("{price:{'<=':12}}", "code"));
        assertEquals(Arrays.asList("a1", "a3"), find("{price:{'!=':12}}", "code"));
        assertEquals(Arrays.asList("a1"), find("{price:{'=':5}}", "code"));
        // "like" with 'p%' matches the names pear and plum.
        assertEquals(Arrays.asList("a2", "a3"), find("{name:{'like':'p%'}}", "code"));
        // "in" accepts a single value as well as an array, and a bare array on a field also acts
        // as "in".
        assertEquals(Arrays.asList("a3"), find("{price:{'in':20}}", "code"));
        assertEquals(Arrays.asList("a1", "a3"), find("{price:{'in':[5,20]}}", "code"));
        assertEquals(Arrays.asList("a1", "a2"), find("{shop:['s1']}", "code"));
        // Conditions on two fields must both hold: shop s1 together with price above 10 leaves
        // only a2.
        assertEquals(Arrays.asList("a2"), find("{shop:'s1',price:{'>':10}}", "code"));
        // The test expects '~' with 10 to keep all three rows.
        assertEquals(Arrays.asList("a1", "a2", "a3"), find("{price:{'~':10}}", "code"));
    }
}
