/*
 * Runs ExecutorSliceWrapper as a MyBatis interceptor in a Configuration built by hand, with no
 * Spring Boot. SpringContext is pointed at a small context that holds only a Redis connection
 * factory, and the context it held before is put back afterwards. Every mapper call gets its Map
 * from params, which puts the shop under "@datakey". The lookup makes slice_a partitioned by
 * shop_id and maps shop 001 to split A, so its partition is the "A-001" rows, ids 1, 2 and 4. Both
 * tables are rebuilt before each test, so the tests do not depend on their order.
 */
package com.product.storage.slice.filter;

import static org.junit.Assert.assertEquals;

import com.product.util.SpringContext;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.Jedis;

/**
 * Statements of each kind and WHERE shape issued through Executor.query with ExecutorSliceWrapper
 * as plugin, against the local MariaDB and the partition lookup in Redis database 2.
 */
public class PartitionRewriteTest {

	public interface SliceMapper {
		/**
		 * NOT a.id = 1 leaves ids 2, 3 and 4, and the partition then drops 3 from slice_a.
		 * slice_b's rows are joined without any filter.
		 */
		@Select("SELECT a.id, b.label FROM slice_a a JOIN slice_b b ON a.id = b.id WHERE NOT a.id = #{id} ORDER BY a.id")
		List<Map<String, Object>> join(Map<String, Object> p);

		/**
		 * The <script> wrapper is needed for foreach. BETWEEN 2 AND 3 gives 2 and 3, the IN list
		 * gives 3 and 4, so the union is 2, 3, 4 before the partition drops 3 in both branches.
		 */
		@Select("<script>SELECT id FROM slice_a WHERE id BETWEEN #{lo} AND #{hi} UNION SELECT t.id FROM (SELECT id FROM slice_a"
				+ " WHERE id IN <foreach collection='ids' item='i' open='(' separator=',' close=')'>#{i}</foreach>) t ORDER BY id</script>")
		List<Map<String, Object>> union(Map<String, Object> p);

		/**
		 * id > 0 in the partition gives 1, 2, 4, and skipping one leaves 2 and 4, so the filter
		 * has to apply before the LIMIT.
		 */
		@Select("SELECT id FROM slice_a WHERE id > #{min} ORDER BY id LIMIT #{skip}, #{limit}")
		List<Map<String, Object>> page(Map<String, Object> p);

		@Select("UPDATE slice_a SET name = #{name} WHERE id IN (#{a}, #{b})")
		List<Object> update(Map<String, Object> p);

		@Select("DELETE FROM slice_a WHERE id BETWEEN #{lo} AND #{hi}")
		List<Object> delete(Map<String, Object> p);

		@Select("INSERT INTO slice_a (id, name) VALUES (#{id}, #{name}), (#{id2}, #{name2})")
		List<Object> insert(Map<String, Object> p);

		/**
		 * shop_id is bound from "shop", which lets a test show that the partition value replaces
		 * it.
		 */
		@Select("INSERT INTO slice_a (id, shop_id, name) VALUES (#{id}, #{shop}, #{name})")
		List<Object> insertShop(Map<String, Object> p);

		@Select("SELECT id, shop_id, name FROM slice_a ORDER BY id")
		List<Map<String, Object>> all();
	}

	// Not a @Configuration, so the component scan of other tests' applications leaves it out.
	static class RedisConfig {
		@Bean
		public JedisConnectionFactory redisConnectionFactory() {
			JedisConnectionFactory factory = new JedisConnectionFactory();
			factory.setHostName("127.0.0.1");
			return factory;
		}
	}

	/**
	 * The SpringContext context from before this class started; tearDownClass restores it so later
	 * tests in the same JVM keep their own beans.
	 */
	private static ApplicationContext previous;
	private static AnnotationConfigApplicationContext context;
	private static PooledDataSource dataSource;
	private static SqlSession session;
	private static SliceMapper mapper;

	@BeforeClass
	public static void setUpClass() {
		// The lookup is read once per JVM, at the first statement, so it is kept in Redis and
		// holds the goods table of PartitionQueryTest as well.
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		jedis.select(2);
		for (String table : new String[] { "goods", "slice_a" }) {
			// Score 0 keeps these two entries ahead of "broken", which is added at -1 and sorts
			// first.
			jedis.zadd("collection:log:update", 0, table);
			jedis.hset("collection:log:" + table, "collection", table);
			jedis.hset("collection:log:" + table, "fieldname", "shop_id");
		}
		jedis.zadd("posshop:log:update", 0, "001");
		jedis.hset("posshop:log:001", "organizationCode", "001");
		jedis.hset("posshop:log:001", "splitCode", "A");
		// A listed collection without its hash fails the first load; the next statement loads again.
		jedis.zadd("collection:log:update", -1, "broken");
		// Read before the new context is built, because building the context with SpringContext as
		// a bean replaces the held context.
		previous = SpringContext.getContext();
		context = new AnnotationConfigApplicationContext(RedisConfig.class, SpringContext.class);

		dataSource = new PooledDataSource("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/product", "product", "product");
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
		// STATEMENT scope clears MyBatis's local cache after each statement, so repeated calls
		// read the database instead of a cached list.
		configuration.setLocalCacheScope(LocalCacheScope.STATEMENT);
		ExecutorSliceWrapper wrapper = new ExecutorSliceWrapper();
		Properties properties = new Properties();
		properties.setProperty("dbType", "mysql");
		wrapper.setProperties(properties);
		configuration.addInterceptor(wrapper);
		configuration.addMapper(SliceMapper.class);
		// Autocommit makes each write visible to the later select and to the DDL connections in
		// execute.
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
		mapper = session.getMapper(SliceMapper.class);
		// Forces the first lookup load while "broken" is still listed. Removing it straight after
		// lets the next load succeed.
		wrapper.getCollectionMap();
		jedis.zrem("collection:log:update", "broken");
		jedis.close();
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		session.close();
		execute("DROP TABLE slice_a", "DROP TABLE slice_b");
		// Hands the saved context back by hand, the same call Spring made for the new one.
		new SpringContext().setApplicationContext(previous);
		context.close();
	}

	@Before
	public void setUp() throws Exception {
		// Drops and rebuilds both tables, so each test starts from ids 1 to 4 with slice_b
		// unpartitioned.
		execute("DROP TABLE IF EXISTS slice_a", "DROP TABLE IF EXISTS slice_b",
				"CREATE TABLE slice_a (id INT PRIMARY KEY, shop_id VARCHAR(20), name VARCHAR(20))",
				"CREATE TABLE slice_b (id INT PRIMARY KEY, label VARCHAR(20))",
				"INSERT INTO slice_a VALUES (1, 'A-001', 'a'), (2, 'A-001', 'b'), (3, 'B-002', 'c'), (4, 'A-001', 'd')",
				"INSERT INTO slice_b VALUES (1, 'one'), (2, 'two'), (3, 'three'), (4, 'four')");
	}

	@Test
	public void selectsReadOnlyThePartitionWithAnyWhere() {
		// Shop 001's partition holds ids 1, 2 and 4; slice_b is not partitioned.
		assertEquals("2:two,4:four", rows(mapper.join(params("001", "id", 1)), "id", "label"));
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(3);
		ids.add(4);
		assertEquals("2,4", rows(mapper.union(params("001", "lo", 2, "hi", 3, "ids", ids)), "id"));
		assertEquals("2,4", rows(mapper.page(params("001", "min", 0, "skip", 1, "limit", 5)), "id"));
		// Shop 002 is not in the lookup: the statement runs unchanged.
		assertEquals("2,3,4", rows(mapper.union(params("002", "lo", 2, "hi", 3, "ids", ids)), "id"));
		// Nor does a Map without "@datakey".
		Map<String, Object> noShop = params("001", "min", 0, "skip", 0, "limit", 9);
		noShop.remove("@datakey");
		assertEquals("1,2,3,4", rows(mapper.page(noShop), "id"));
	}

	@Test
	public void writesReachOnlyThePartitionAndBindTheirValues() {
		// Ids 1 and 3 are named, but only id 1 is in the partition, so id 3 keeps "c".
		mapper.update(params("001", "name", "u", "a", 1, "b", 3));
		// BETWEEN 2 AND 3 deletes only id 2, because id 3 belongs to B-002.
		mapper.delete(params("001", "lo", 2, "hi", 3));
		// These rows give no shop_id, yet they come back as "A-001", so the insert gains the
		// partition column.
		mapper.insert(params("001", "id", 5, "name", "e", "id2", 6, "name2", "f"));
		// A listed partition field gets the partition value instead of its parameter.
		mapper.insertShop(params("001", "id", 7, "shop", "X-999", "name", "g"));
		assertEquals("1:A-001:u,3:B-002:c,4:A-001:d,5:A-001:e,6:A-001:f,7:A-001:g", rows(mapper.all(), "id", "shop_id", "name"));
	}

	private static Map<String, Object> params(String shop, Object... pairs) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("@datakey", shop);
		for (int i = 0; i < pairs.length; i += 2) {
			params.put((String) pairs[i], pairs[i + 1]);
		}
		return params;
	}

	/**
	 * Joins each row's columns with ":" and the rows with ",", so {id=2, label=two} and {id=4,
	 * label=four} become "2:two,4:four". An absent column prints "null".
	 */
	private static String rows(List<Map<String, Object>> rows, String... columns) {
		StringBuilder text = new StringBuilder();
		for (Map<String, Object> row : rows) {
			StringBuilder line = new StringBuilder();
			for (String column : columns) {
				line.append(line.length() == 0 ? "" : ":").append(row.get(column));
			}
			text.append(text.length() == 0 ? "" : ",").append(line);
		}
		return text.toString();
	}

	/**
	 * Runs the statements in order on one pooled connection, and closing it returns the connection
	 * to the pool.
	 */
	private static void execute(String... sqls) throws Exception {
		Connection connection = dataSource.getConnection();
		Statement statement = connection.createStatement();
		for (String sql : sqls) {
			statement.execute(sql);
		}
		connection.close();
	}
}
