/*
 * Keeps the ApplicationContext in a static field that Spring fills when it creates this bean, and
 * the static getBean methods read it. Calls made before that throw IllegalStateException.
 */
package com.veldevel.ocp.core.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create (tasks, static helpers) the beans of the running application.
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        setContext(context);
    }

    /**
     * The setter and the reader lock the same class monitor, so a getBean call on another thread
     * sees the stored context.
     */
    private static synchronized void setContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return context().getBean(name, type);
    }

    private static synchronized ApplicationContext context() {
        if (applicationContext == null) {
            throw new IllegalStateException("the application context is not started");
        }
        return applicationContext;
    }
}
