/*
 * Spring configuration that wires the service's shared infrastructure beans. A pooled JDBC
 * DataSource bound from spring.datasource backs a JdbcTemplate and a MyBatis session factory,
 * which in turn feeds a batch-mode storage template. It also builds a REST client, a reflection
 * helper, a UTF-8 message bundle and its helper, and an authority service. The Redis pool is built
 * in two steps: a config bean bound from the environment, then the pool itself, which reads its
 * limits, timeout and password from spring.redis.* properties.
 */
package com.product.config;

import com.efuture.prop.util.PropertiesBindingPostProcessor;
import com.efuture.redis.MyJedisPoolConfig;
import com.efuture.redis.component.FtJedisPool;
import com.product.component.AuthorityBaseServiceImpl;
import com.product.component.EasyDataSource;
import com.product.controller.ProductReflect;
import com.product.language.MessageSourceHelper;
import com.product.storage.template.FMybatisTemplate;
import com.product.util.UniqueID;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableAutoConfiguration
public class BaseConfiger {

    @Autowired
    @Qualifier("sqlSessionFactory")
    SqlSessionFactoryBean sqlSessionFactory;

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    protected ResourceLoader resourceLoader = new DefaultResourceLoader();

    @Bean(name = "UniqueID")
    UniqueID onUniqueIDTemplate() throws Exception {
        UniqueID instance = new UniqueID();
        instance.setHostId("120");
        return instance;
    }

    @Bean(name = "datasource")
    @Qualifier("datasource")
    @Primary
    @ConfigurationProperties(prefix = "spring.datasource")
    public EasyDataSource onDruidDataSource() {
        EasyDataSource service = new EasyDataSource();
        service.setMaxActive(200);
        service.setMinIdle(20);
        return service;
    }

    @Bean(name = "JdbcTemplate")
    public JdbcTemplate onJdbcTemplate(@Qualifier("datasource") DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Autowired
    @Bean(name = "sqlSessionFactory")
    public SqlSessionFactoryBean onSqlSessionFactoryBean(@Qualifier("datasource") DataSource datasource) {
        SqlSessionFactoryBean service = new SqlSessionFactoryBean();
        Resource resource = resourceLoader.getResource("classpath:mybatis-config.xml");
        service.setConfigLocation(resource);
        service.setDataSource(datasource);
        return service;
    }

    @Bean(name = "StorageOperation")
    public FMybatisTemplate onFMybatisTemplate(@Qualifier("sqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        return new FMybatisTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }

    @Bean(name = "restTemplate")
    public RestTemplate onRestTemplate() {
        return new RestTemplate();
    }

    @Bean(name = "ServiceMethodReflect")
    public ProductReflect onProductReflect() {
        return new ProductReflect();
    }

    @Bean(name = "messageSource")
    public ResourceBundleMessageSource onResourceBundleMessageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Looks up classpath bundles named message, plus their locale variants, read as UTF-8.
        messageSource.setBasenames("message");
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    @Bean(name = "messageSourceHelper")
    public MessageSourceHelper onMessageSourceHelper() {
        MessageSourceHelper messageSourceHelper = new MessageSourceHelper();
        // Within a @Configuration class this call returns the container's messageSource singleton,
        // not a new instance.
        messageSourceHelper.setMessageSource(onResourceBundleMessageSource());
        return messageSourceHelper;
    }

    @Bean(name = "authorityBaseServiceImpl")
    public AuthorityBaseServiceImpl onAuthorityBaseServiceImpl() {
        return new AuthorityBaseServiceImpl();
    }

    @Bean(name = "jedisPoolConfig")
    @Qualifier("jedisPoolConfig")
    public FtJedisPoolConfig onJedisPoolConfig() {
        // Stays null when binding fails, and null is then what the method returns.
        FtJedisPoolConfig service = null;
        try {
            // Pool settings are bound from the environment through the resource loader. On any
            // failure the trace is printed and the method returns null.
            service = (FtJedisPoolConfig) PropertiesBindingPostProcessor.init(resourceLoader, environment, FtJedisPoolConfig.class);
        } catch (Exception e) {
            System.out.println("--------------> null");
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            System.out.println(stringWriter);
        }
        return service;
    }


    @Bean(name = "jedisPool")
    @Qualifier("jedisPool")
    public FtJedisPool onJedisPool(@Qualifier("jedisPoolConfig") MyJedisPoolConfig config) {
        System.out.println(String.format("redisHost=%1$s redisPort=%2$d", config.getHost(), config.getPort()));

        FtJedisPool service = null;
        try {
            // The four pool properties and the timeout must be present and parse as integers. A
            // missing or non-numeric value throws, and the bean fails with that cause.
            String maxActive = environment.getProperty("spring.redis.pool.max-active");
            String maxWait = environment.getProperty("spring.redis.pool.max-wait");
            String maxIdle = environment.getProperty("spring.redis.pool.max-idle");
            String minIdle = environment.getProperty("spring.redis.pool.min-idle");
            config.setMaxTotal(Integer.parseInt(maxActive));
            config.setMaxWaitMillis(Integer.parseInt(maxWait));
            config.setMaxIdle(Integer.parseInt(maxIdle));
            config.setMinIdle(Integer.parseInt(minIdle));

            String password = environment.getProperty("spring.redis.password");
            String timeout = environment.getProperty("spring.redis.timeout");
            // A null or empty password selects the constructor without authentication. The timeout
            // is parsed on both paths.
            if (StringUtils.isEmpty(password)) {
                service = new FtJedisPool(config, config.getHost(), config.getPort(), Integer.parseInt(timeout));
            } else {
                service = new FtJedisPool(config, config.getHost(), config.getPort(), Integer.parseInt(timeout), password);
            }
        } catch (Exception e) {
            // The marker is printed and the original exception is rethrown, so bean creation fails
            // with its cause.
            System.out.println("--------------> null");
            throw e;
        }
        return service;
    }
}
