/*
 * Spring calls setApplicationContext when it creates this component and the context is kept in a
 * static field, so code outside the container can reach beans.
 */
package com.product.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the running ApplicationContext for the static helpers that read beans.
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * Returns null until Spring has created this component.
     */
    public static ApplicationContext getContext() {
        return context;
    }
}
