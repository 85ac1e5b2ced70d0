// Stand-in for the outside com.efuture.redis.constant.RedisConstant: only the Sort enum value that
// RedisCompomentServiceImpl passes to RedisClient.
package com.efuture.redis.constant;

/**
 * Constants of the Redis client.
 */
public class RedisConstant {

    /** Order of a page of keys. */
    public enum Sort {
        nosort
    }
}
