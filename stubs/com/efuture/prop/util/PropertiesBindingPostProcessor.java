/*
 * Stand-in for the outside com.efuture property binder, which no registry serves: it creates an
 * instance of a @ConfigurationProperties type and binds the environment's properties under its
 * prefix onto it through Spring Boot's own binder.
 */
package com.efuture.prop.util;

import org.springframework.boot.bind.PropertiesConfigurationFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.ResourceLoader;

public class PropertiesBindingPostProcessor {

    public static Object init(ResourceLoader resourceLoader, ConfigurableEnvironment environment, Class<?> type) throws Exception {
        Object target = type.newInstance();
        ConfigurationProperties annotation = type.getAnnotation(ConfigurationProperties.class);
        PropertiesConfigurationFactory<Object> factory = new PropertiesConfigurationFactory<>(target);
        factory.setPropertySources(environment.getPropertySources());
        factory.setTargetName(annotation.prefix().isEmpty() ? annotation.value() : annotation.prefix());
        factory.bindPropertiesToTarget();
        return target;
    }
}
