/*
 * Stand-in for the outside com.efuture Redis pool, which no registry serves: Jedis's JedisPool
 * with the two constructors BaseConfiger calls.
 */
package com.efuture.redis.component;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;

public class FtJedisPool extends JedisPool {

    public FtJedisPool(GenericObjectPoolConfig poolConfig, String host, int port, int timeout) {
        super(poolConfig, host, port, timeout);
    }

    public FtJedisPool(GenericObjectPoolConfig poolConfig, String host, int port, int timeout, String password) {
        super(poolConfig, host, port, timeout, password);
    }
}
