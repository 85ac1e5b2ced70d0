/*
 * Runs GoodsService queries through the "StorageOperation" template and checks that a session shop
 * listed in the Redis partition lookup sees only its own partition of goods. Before the class
 * runs, Redis database 2 is given the lookup: goods is partitioned by shop_id, and shop 001 has
 * split code A. Each test rewrites the table with two "A-001" rows and one "B-002" row. Shop 001
 * then sees two rows, while shop 002, which is not listed, and a session with no shop see all
 * three.
 */
package com.product.storage.slice.filter;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.product.component.StorageTest.GoodsService;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

import redis.clients.jedis.Jedis;

@RunWith(SpringRunner.class)
@SpringBootTest
public class PartitionQueryTest {

    @Autowired
    @Qualifier("StorageOperation")
    private FMybatisTemplate template;

    @Autowired
    @Qualifier("JdbcTemplate")
    private JdbcTemplate jdbc;

    @BeforeClass
    public static void lookupTables() {
        // The collection set lists the partitioned tables, each table's hash names its partition
        // field, and each shop's hash gives its split code.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(2);
            jedis.zadd("collection:log:update", 1, "goods");
            jedis.hset("collection:log:goods", "collection", "goods");
            jedis.hset("collection:log:goods", "fieldname", "shop_id");
            jedis.zadd("posshop:log:update", 1, "001");
            jedis.hset("posshop:log:001", "organizationCode", "001");
            jedis.hset("posshop:log:001", "splitCode", "A");
        }
    }

    private List<Object> rows(ServiceSession session, String json) {
        ServiceResponse response = new GoodsService(template).onQuery(session, JSON.parseObject(json));
        // The response data is the assertion message, so a failed query shows its cause.
        assertEquals(String.valueOf(response.getData()), "0", response.getReturncode());
        return (List<Object>) ((Map<String, Object>) response.getData()).get("goods");
    }

    @Test
    public void queriesOfAShopReachOnlyItsPartition() {
        jdbc.update("DELETE FROM goods");
        jdbc.update("INSERT INTO goods (goods_id, code, shop_id) VALUES (1, 'P1', 'A-001'), (2, 'P2', 'A-001'), (3, 'P3', 'B-002')");
        ServiceSession shop001 = new ServiceSession();
        shop001.setShop_code("001");
        // Only goods 1 and 2 carry shop_id "A-001".
        assertEquals(2, rows(shop001, "{}").size());
        // The code filter keeps P1 and P3, and the partition then drops P3, which belongs to
        // B-002.
        assertEquals(1, rows(shop001, "{\"code\":[\"P1\",\"P3\"]}").size());
        ServiceResponse page = new GoodsService(template).onQuery(shop001, JSON.parseObject("{\"page_no\":2,\"page_size\":1}"));
        // Page 2 with page size 1: the total still counts both A-001 rows, and the page holds one
        // of them.
        assertEquals(2L, ((Map<String, Object>) page.getData()).get("total_results"));
        assertEquals(1, ((List<Object>) ((Map<String, Object>) page.getData()).get("goods")).size());

        ServiceSession shop002 = new ServiceSession();
        shop002.setShop_code("002");
        // Shop 002 has no lookup entry, so the query runs unchanged and returns every row.
        assertEquals(3, rows(shop002, "{}").size());
        assertEquals(3, rows(new ServiceSession(), "{}").size());
    }
}
