/*
 * Exposes members kept in Redis as four service methods, each delegating to an on* handler of
 * RedisCompomentServiceImpl for collection "member" keyed by member_id. The constructor sets level
 * and shop_id as index fields and wraps the injected jedisPool in a RedisClient, which getTemplate
 * returns.
 */
package com.example;

import com.alibaba.fastjson.JSONObject;
import com.efuture.redis.component.RedisClient;
import com.product.component.RedisCompomentServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPool;

/**
 * Members kept in Redis, indexed by level and shop_id; called as member.query, member.add,
 * member.update and member.delete.
 */
@Service("member")
public class MemberService extends RedisCompomentServiceImpl<MemberService> {

    /**
     * Created once in the constructor and shared by every call on this bean.
     */
    private final RedisClient redisClient;

    @Autowired
    public MemberService(@Qualifier("jedisPool") JedisPool jedisPool) {
        super("member", "member_id");
        // Index fields are set before the client exists, straight after the collection and key are
        // fixed.
        setIndexFields(Arrays.asList("level", "shop_id"));
        redisClient = new RedisClient(jedisPool);
    }

    @Override
    public RedisClient getTemplate() {
        return redisClient;
    }

    /**
     * Unlike GoodsService, these methods declare no checked exceptions.
     */
    public ServiceResponse query(ServiceSession session, JSONObject param) {
        return onQuery(session, param);
    }

    public ServiceResponse add(ServiceSession session, JSONObject param) {
        return onInsert(session, param);
    }

    public ServiceResponse update(ServiceSession session, JSONObject param) {
        return onUpdate(session, param);
    }

    public ServiceResponse delete(ServiceSession session, JSONObject param) {
        return onDelete(session, param);
    }
}
