/*
 * Keeps two lookup tables read from Redis database 2 and answers partition questions from them:
 * organization code to split code, and collection name to field name. Each table is built by
 * reading every member of a sorted set and fetching one hash per member in a single pipeline. The
 * maps live in static fields, so every instance shares them. The getters reload both tables until
 * a load reads everything. isWrapper and getPartionWhere read the tables through those getters.
 */
package com.product.storage.slice.filter;

import com.product.util.SpringContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

public class CollectionSliceWrapper extends CollectionSQLWrapper {

	/**
	 * Used only to format the start, end and current times in the timing lines the two load
	 * methods print.
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * A load fills a fresh map and only then assigns it here, so readers never see a map that is
	 * still being filled.
	 */
	private static volatile Map<String, String> organizationMap;
	
	private static volatile Map<String, String> collectionMap;
	
	/**
	 * Set once both tables were read whole; until then each statement reads them again.
	 */
	private static volatile boolean loaded;
	
	/**
	 * Queues one HGETALL per sorted-set member and stores each reply's organizationCode and
	 * splitCode. Returns false on any exception, leaving in the map whatever replies were stored
	 * before it.
	 */
	private boolean initOrganizationMap(RedisConnection conn, Map<String, String> organizationMap) {
		long beginTimeMillis = System.currentTimeMillis();
		try{
			// Reading the whole set from 0 to -1 happens before the pipeline opens, because a
			// command run inside a pipeline gives its result only from closePipeline.
			Set<byte[]> zSet = conn.zRange("posshop:log:update".getBytes(), 0, -1);
			conn.openPipeline();
			Iterator<byte[]> iter = zSet.iterator();
			while (iter.hasNext()) {
				String organizationCode = new String(iter.next());
				String hashKey = String.format("posshop:log:%1$s", organizationCode);
				conn.hGetAll(hashKey.getBytes());
			}
			// Replies arrive one per queued command, in queue order. A hash without the expected
			// field yields null, and new String(null) throws, so the load returns false.
			List<Object> resultList = conn.closePipeline();
			for (Object item : resultList) {
				@SuppressWarnings("unchecked")
				Map<byte[], byte[]> dataMap = (Map<byte[], byte[]>)item;
				String organizationCode = new String(dataMap.get("organizationCode".getBytes()));
				String splitCode = new String(dataMap.get("splitCode".getBytes()));
				// A later reply with the same organization code overwrites the earlier split code.
				organizationMap.put(organizationCode, splitCode);
			}
			return true;
		} catch(Exception e){
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			// An exception while queuing leaves the pipeline open; closing it here puts the
			// connection back in normal mode before init closes it.
			if (conn.isPipelined()) {
				conn.closePipeline();
			}
			long endTimeMillis = System.currentTimeMillis();
			System.out.println(String.format(		
					"CollectionSliceWrapper.initOrganizationMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", 
					formatter.format(new Date(beginTimeMillis)),
					formatter.format(new Date(endTimeMillis)),
					endTimeMillis - beginTimeMillis,
					formatter.format(new Date())));
		}
	}
	
	/**
	 * Same pattern as initOrganizationMap, but for the collection table, storing collection
	 * against fieldname.
	 */
	private boolean initCollectionMap(RedisConnection conn, Map<String, String> collectionMap) {
		long beginTimeMillis = System.currentTimeMillis();
		try{
			Set<byte[]> zSet = conn.zRange("collection:log:update".getBytes(), 0, -1);
			conn.openPipeline();
			Iterator<byte[]> iter = zSet.iterator();
			while (iter.hasNext()) {
				String collectionName = new String(iter.next());
				String hashKey = String.format("collection:log:%1$s", collectionName);
				conn.hGetAll(hashKey.getBytes());
			}
			List<Object> resultList = conn.closePipeline();
			for (Object item : resultList) {
				@SuppressWarnings("unchecked")
				Map<byte[], byte[]> dataMap = (Map<byte[], byte[]>)item;
				String collectionName = new String(dataMap.get("collection".getBytes()));
				String fieldname = new String(dataMap.get("fieldname".getBytes()));
				collectionMap.put(collectionName, fieldname);
			}
			return true;
		} catch(Exception e){
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			if (conn.isPipelined()) {
				conn.closePipeline();
			}
			long endTimeMillis = System.currentTimeMillis();
			System.out.println(String.format(		
					"CollectionSliceWrapper.initCollectionMap() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", 
					formatter.format(new Date(beginTimeMillis)),
					formatter.format(new Date(endTimeMillis)),
					endTimeMillis - beginTimeMillis,
					formatter.format(new Date())));
		}
	}
	
	/**
	 * Loads both tables into new maps, one instance at a time, and then shares them. A failed load
	 * shares what it read and leaves loaded unset, so the next statement loads them again.
	 */
	private void init(){
		synchronized(CollectionSliceWrapper.class){
			// The check is repeated under the lock, so a thread that waited while another finished
			// a full load does not load again.
			if(loaded) return;
			Map<String, String> organizations = new HashMap<String, String>();
			Map<String, String> collections = new HashMap<String, String>();
			RedisConnection conn = getConnection(false);
			boolean whole = false;
			try {
				conn.select(2);
				// The non-short-circuit & runs the collection load even after the organization
				// load fails, so both maps get what could be read.
				whole = initOrganizationMap(conn, organizations) & initCollectionMap(conn, collections);
			} finally{
				// Also runs when select throws. Empty maps are then shared, loaded stays unset and
				// the exception propagates.
				organizationMap = organizations;
				collectionMap = collections;
				loaded = whole;
				conn.close();
			}
		}
	}

	public Map<String, String> getCollectionMap(){
		if(!loaded) init();
		// Returns the shared map itself. Until a full load succeeds, each call reloads both tables
		// first.
		return collectionMap;
	}
	
	public Map<String, String> getOrganizationMap(){
		if(!loaded) init();
		return organizationMap;
	}
	
	private RedisConnection getConnection(boolean enableTransactionSupport){
		RedisConnection response = SpringContext.getContext().getBean(RedisConnectionFactory.class).getConnection();
		if(enableTransactionSupport) response.multi();
		return response;
	}
	
	/**
	 * True only when the organization code is a key of the organization table and some collection
	 * name is a substring of the lowercased SQL. For example, collection orders matches "SELECT *
	 * FROM Orders_hist".
	 */
	protected boolean isWrapper(String sqlSelect, String organizationCode){
		if(!getOrganizationMap().containsKey(organizationCode)) return false;
		Set<String> collectionSet = getCollectionMap().keySet();
		for(String collectionName : collectionSet){
			if(sqlSelect.toLowerCase().indexOf(collectionName) != -1)
				return true;
		}
		return false;
	}
	
	/**
	 * With orders mapped to shard_key and ORG1 mapped to A, collection "Orders" and code ORG1 give
	 * shard_key = 'A-ORG1'. An unknown collection or code gives "". Only the collection name is
	 * lowercased.
	 */
	protected String getPartionWhere(String collectionName, String organizationCode){
		String response = "";
		if(getCollectionMap().keySet().contains(collectionName.toLowerCase())){
			String fieldName = getCollectionMap().get(collectionName.toLowerCase());
			if(getOrganizationMap().containsKey(organizationCode)){
				String partionKey = getOrganizationMap().get(organizationCode);
				response = String.format("%1$s = '%2$s-%3$s'", fieldName, partionKey, organizationCode);
			}
		}
		return response;
	}

}
