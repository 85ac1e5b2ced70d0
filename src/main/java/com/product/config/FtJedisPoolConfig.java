package com.product.config;

import com.efuture.redis.MyJedisPoolConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The Redis pool settings, with host and port bound from spring.redis.*.
 */
@ConfigurationProperties(prefix = "spring.redis")
public class FtJedisPoolConfig extends MyJedisPoolConfig {
}
