/*
 * Stand-in for the outside com.efuture Redis pool settings, which no registry serves: Jedis's
 * JedisPoolConfig with the server's host and port.
 */
package com.efuture.redis;

import redis.clients.jedis.JedisPoolConfig;

public class MyJedisPoolConfig extends JedisPoolConfig {

    private String host;

    private Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
