/*
 * Boots the whole Spring Boot application and checks that the beans it configures exist and work.
 * Lookups by type must each find a single bean, "SELECT 1" runs through the "JdbcTemplate" bean,
 * and a Redis PING goes through the "jedisPool" pool, so a live database and Redis must be
 * reachable. A BaseConfiger built by hand, with a mock environment, shows how a non-numeric pool
 * setting fails. The UniqueID checks cover both the static generator and the digit layout of one
 * instance.
 */
package com.product.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.efuture.redis.component.FtJedisPool;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.UniqueID;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

import redis.clients.jedis.Jedis;

@RunWith(SpringRunner.class)
@SpringBootTest
public class BaseConfigerTest {

    @Autowired
    private ApplicationContext context;

    @Test
    public void everyBeanIsThereAndWorks() {
        // getBean(Class) throws when no bean of the type exists or when several do, so each pass
        // of this loop already proves there is exactly one.
        for (Class<?> type : new Class<?>[] {ProductReflect.class, FMybatisTemplate.class, AuthorityBaseServiceImpl.class, RestTemplate.class, FtJedisPoolConfig.class}) {
            assertNotNull(context.getBean(type));
        }
        assertEquals(Integer.valueOf(1), context.getBean("JdbcTemplate", JdbcTemplate.class).queryForObject("SELECT 1", Integer.class));
        // try-with-resources gives the connection back to the pool even when the PONG assertion
        // fails.
        try (Jedis jedis = context.getBean("jedisPool", FtJedisPool.class).getResource()) {
            assertEquals("PONG", jedis.ping());
        }
        // A pool setting that is not a number fails the pool with that cause.
        BaseConfiger configer = new BaseConfiger();
        // The configer is not managed by Spring here, so its "environment" field is set by
        // reflection, with "x" as the only pool setting.
        ReflectionTestUtils.setField(configer, "environment", new MockEnvironment().withProperty("spring.redis.pool.max-active", "x"));
        try {
            configer.onJedisPool(new FtJedisPoolConfig());
            // Reached only if onJedisPool returns normally, which would mean the bad value was
            // ignored.
            fail();
        } catch (NumberFormatException e) {
            assertEquals("For input string: \"x\"", e.getMessage());
        }
        assertNotNull(context.getBean("messageSourceHelper", MessageSourceHelper.class));
        // The expected text is the default pattern with the arguments in position order: "x" fills
        // {0} and 3 fills {1}.
        assertEquals("at most 3 of x", MessageSourceHelper.getMessageWithDefault("no.such.code", "at most {1} of {0}", "en", "x", 3));

        long first = UniqueID.getUniqueID();
        long second = UniqueID.getUniqueID();
        assertTrue(second > first);
        // uniqueIdLayout shows that the last three digits carry the host id, so the configured
        // host id is expected to print as 120.
        assertTrue(String.valueOf(first).endsWith("120"));
        List<Long> ids = UniqueID.getUniqueIDArray(50);
        // A HashSet drops duplicates, so a size of 50 proves all 50 ids differ.
        assertEquals(50, new HashSet<>(ids).size());
    }

    @Test
    public void uniqueIdLayout() {
        // A fresh instance with host id "7" keeps this test apart from the static generator used
        // above.
        UniqueID uniqueID = new UniqueID();
        uniqueID.setHostId("7");
        long before = System.currentTimeMillis();
        String id = String.valueOf(uniqueID.getId());
        String next = String.valueOf(uniqueID.getId());
        // The 19 digits are 13 of epoch milliseconds, then 3 of sequence, then 3 of host id, as
        // the substrings below check.
        assertEquals(19, id.length());
        long time = Long.parseLong(id.substring(0, 13));
        // The timestamp must fall between the clock readings taken before and after the call.
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals("007", id.substring(16));
        // The next id's sequence is one higher and wraps at 1000, so 999 is followed by 0.
        assertEquals((Integer.parseInt(id.substring(13, 16)) + 1) % 1000, Integer.parseInt(next.substring(13, 16)));
    }
}
