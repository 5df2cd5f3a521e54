/*
 * Scans the classpath under BASE_PACKAGE once, on the first lookup, for concrete classes that
 * implement StaticTemplateFactory. It turns each class into an instance and keeps the instances in
 * an unmodifiable map keyed by getName. getFactory reads that map by name, and
 * listScheduleTemplateFactories filters it down to schedule templates. Both go through
 * getFactories, which builds the map lazily.
 */
package com.veldevel.ocp.core.task.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Finds the template factories on the classpath under com.veldevel and keeps them by name. A factory
 * that is a bean is taken from the ApplicationContext; any other is created through it.
 */
@Slf4j
@Component
public class TemplateFactoryRegistry {

    private static final String BASE_PACKAGE = "com.veldevel";

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Null until the first lookup; volatile, so a thread that sees it non-null also sees the fully
     * built map.
     */
    private volatile Map<String, StaticTemplateFactory> factories;

    /**
     * The factory whose getName equals the name, or null.
     */
    public StaticTemplateFactory getFactory(String name) {
        return getFactories().get(name);
    }

    public List<ScheduleTemplateFactory> listScheduleTemplateFactories() {
        List<ScheduleTemplateFactory> result = new ArrayList<>();
        // The list follows the scan order kept by the LinkedHashMap, and a new list is built on
        // each call.
        getFactories().values().forEach(factory -> {
            if (factory instanceof ScheduleTemplateFactory) {
                result.add((ScheduleTemplateFactory) factory);
            }
        });
        return result;
    }

    private Map<String, StaticTemplateFactory> getFactories() {
        if (factories == null) {
            // The second null test inside the lock keeps two threads that both passed the first
            // test from each running a scan.
            synchronized (this) {
                if (factories == null) {
                    factories = Collections.unmodifiableMap(scan());
                }
            }
        }
        return factories;
    }

    private Map<String, StaticTemplateFactory> scan() {
        // false turns off the default @Component filters, so a class qualifies only by
        // implementing the interface, annotated or not. The provider still leaves out interfaces
        // and abstract classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(StaticTemplateFactory.class));
        Map<String, StaticTemplateFactory> result = new LinkedHashMap<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(BASE_PACKAGE)) {
            Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(),
                    applicationContext.getClassLoader());
            StaticTemplateFactory factory = (StaticTemplateFactory) getOrCreateBean(type);
            // putIfAbsent keeps the first class found under a name. A later class with the same
            // name is still instantiated, then dropped.
            StaticTemplateFactory previous = result.putIfAbsent(factory.getName(), factory);
            if (previous != null) {
                log.warn("template factory name {} is used by {} and {}, keeping the first", factory.getName(),
                        previous.getClass().getName(), type.getName());
            }
        }
        log.info("task template factories found: {}", result.keySet());
        return result;
    }

    private <T> T getOrCreateBean(Class<T> type) {
        // If the context holds exactly one bean of the type, or one primary bean, that bean is
        // used. Otherwise a new instance is built with its dependencies injected, without being
        // registered in the context.
        return applicationContext.getBeanProvider(type)
                .getIfUnique(() -> applicationContext.getAutowireCapableBeanFactory().createBean(type));
    }
}
