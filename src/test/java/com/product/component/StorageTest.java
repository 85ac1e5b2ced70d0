/*
 * Spring Boot test that drives CommonServiceImpl on table goods (key goods_id) through the
 * FMybatisTemplate bean named StorageOperation, checking results both through the service and
 * directly with JdbcTemplate. Each test empties the table and sets the session's user code to
 * tester, which the audit columns are expected to record. The tests cover single and array
 * inserts, condition shapes, paging, bean queries, updates, deletes, required fields, upsert on
 * and off, and a duplicate key.
 */
package com.product.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class StorageTest {

    /**
     * Row type that wrapQueryBean and wrapQueryBeanList fill; public fields with the column names.
     */
    public static class Goods {
        public long goods_id;
        public String code;
        public String name;
    }

    public static class GoodsService extends CommonServiceImpl<Goods, GoodsService> {
        public GoodsService(FMybatisTemplate mybatisTemplate) {
            super(mybatisTemplate, "goods", "goods_id");
        }
    }

    @Autowired
    @Qualifier("StorageOperation")
    private FMybatisTemplate template;

    @Autowired
    @Qualifier("JdbcTemplate")
    private JdbcTemplate jdbc;

    private GoodsService service;

    private ServiceSession session = new ServiceSession();

    /**
     * Deleting through JdbcTemplate bypasses the service, so every test starts with an empty goods
     * table.
     */
    @Before
    public void setUp() {
        jdbc.update("DELETE FROM goods");
        service = new GoodsService(template);
        session.setUser_code("tester");
    }

    /**
     * Asserts return code "0", using the data as the failure message, then returns the row list
     * found under the table name.
     */
    private List<Object> rows(ServiceResponse response) {
        assertEquals(String.valueOf(response.getData()), "0", response.getReturncode());
        return (List<Object>) ((Map<String, Object>) response.getData()).get("goods");
    }

    private ServiceResponse query(String json) throws Exception {
        return service.wrapQuery(session, JSON.parseObject(json));
    }

    @Test
    public void keepsRowsOfOneTable() throws Exception {
        // "code" is named as a required field; the response carries the generated goods_id, and
        // the stored row is expected to have creator tester and equal createDate and updateDate.
        ServiceResponse added = service.wrapInsert(session, JSON.parseObject("{\"code\":\"S1\",\"name\":\"one\",\"price\":5}"), "code");
        long id = ((Number) ((Map<String, Object>) added.getData()).get("goods_id")).longValue();
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM goods WHERE goods_id = ?", id);
        assertEquals("tester", row.get("creator"));
        assertEquals(row.get("createDate"), row.get("updateDate"));

        // An array under the table name inserts several rows, and the data holds their count, 2.
        added = service.wrapInsert(session, JSON.parseObject("{\"goods\":[{\"code\":\"S2\",\"name\":\"two\",\"price\":7},{\"code\":\"S3\",\"name\":\"three\",\"price\":9}]}"));
        assertEquals(2, ((Map<String, Object>) added.getData()).get("goods"));
        // The two array rows are also expected to get the creator and a createDate.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject("SELECT COUNT(*) FROM goods WHERE creator = 'tester' AND createDate IS NOT NULL AND goods_id <> ?", Integer.class, id));

        assertEquals(1, rows(query("{\"code\":\"S1\"}")).size());
        // An array value selects S1 and S3; price above 5 matches 7 and 9; "like" 't%' matches two
        // and three.
        assertEquals(2, rows(query("{\"code\":[\"S1\",\"S3\"]}")).size());
        assertEquals(2, rows(query("{\"price\":{\">\":5}}")).size());
        assertEquals(2, rows(query("{\"name\":{\"like\":\"t%\"}}")).size());
        // Three rows in pages of 2 leave one row on page 2, while total_results still counts all
        // 3.
        ServiceResponse page = query("{\"page_no\":2,\"page_size\":2}");
        assertEquals(1, rows(page).size());
        assertEquals(3L, ((Map<String, Object>) page.getData()).get("total_results"));

        assertEquals("two", service.wrapQueryBean(session, JSON.parseObject("{\"code\":\"S2\"}")).name);
        // A query matching nothing yields null rather than an empty bean.
        assertNull(service.wrapQueryBean(session, JSON.parseObject("{\"code\":\"none\"}")));
        assertEquals(3, service.wrapQueryBeanList(session, new JSONObject()).size());

        // Update by goods_id changes only name and sets modifier to the session user.
        assertEquals("0", service.wrapUpdate(session, JSON.parseObject("{\"goods_id\":" + id + ",\"name\":\"renamed\"}"), "goods_id").getReturncode());
        row = jdbc.queryForMap("SELECT * FROM goods WHERE goods_id = ?", id);
        assertEquals("renamed", row.get("name"));
        assertEquals("tester", row.get("modifier"));

        assertEquals("0", service.wrapDelete(session, JSON.parseObject("{\"goods_id\":" + id + "}"), "goods_id").getReturncode());
        assertEquals(2, rows(query("{}")).size());

        // With name and code required, a code of only a space is expected to count as missing:
        // return code 50003, error data present, and still two rows.
        ServiceResponse missing = service.wrapInsert(session, JSON.parseObject("{\"code\":\" \",\"name\":\"x\"}"), "name", "code");
        assertEquals("50003", missing.getReturncode());
        assertNotNull(missing.getData());
        assertEquals(2, rows(query("{}")).size());
    }

    @Test
    public void conditionShapesAndUpsertBranches() throws Exception {
        // Explicit goods_id values 1..3 with prices 1..3 make each condition count easy to trace.
        service.wrapInsert(session, JSON.parseObject("{\"goods\":[{\"goods_id\":1,\"code\":\"A\",\"price\":1},{\"goods_id\":2,\"code\":\"B\",\"price\":2},{\"goods_id\":3,\"code\":\"C\",\"price\":3}]}"));
        assertEquals(2, rows(query("{\"price\":{\">=\":2}}")).size());
        assertEquals(1, rows(query("{\"price\":{\"<\":2}}")).size());
        // Two operators on one field combine: above 1 and at most 3 keep prices 2 and 3.
        assertEquals(2, rows(query("{\"price\":{\">\":1,\"<=\":3}}")).size());
        assertEquals(2, rows(query("{\"code\":{\"!=\":\"B\"}}")).size());
        assertEquals(1, rows(query("{\"code\":{\"in\":\"C\"}}")).size());
        // An operator condition and a plain value on different fields combine with AND: code C and
        // price 3 match one row.
        assertEquals(1, rows(query("{\"code\":{\"=\":\"C\"},\"price\":3}")).size());

        // upsert on (the default): an update of a missing key inserts the row
        assertEquals("0", service.onUpdate(session, JSON.parseObject("{\"goods_id\":4,\"code\":\"D\"}")).getReturncode());
        assertEquals("D", jdbc.queryForObject("SELECT code FROM goods WHERE goods_id = 4", String.class));
        // wrapUpdate turns upsert off: a missing key stays missing, an existing one is updated
        service.wrapUpdate(session, JSON.parseObject("{\"goods_id\":5,\"code\":\"E\"}"));
        service.wrapUpdate(session, JSON.parseObject("{\"goods_id\":4,\"code\":\"F\"}"));
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM goods WHERE goods_id = 5", Integer.class));
        assertEquals("F", jdbc.queryForObject("SELECT code FROM goods WHERE goods_id = 4", String.class));

        // Inserting goods_id 1 again is expected to fail with return code 10000.
        ServiceResponse failed = service.wrapInsert(session, JSON.parseObject("{\"goods_id\":1,\"code\":\"dup\"}"));
        assertEquals("10000", failed.getReturncode());
    }
}
