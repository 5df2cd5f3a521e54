package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the beans task steps and other non-bean classes use, taken from the
 * ApplicationContext once it is set.
 */
@Component
public class Beans implements ApplicationContextAware {

    /**
     * The name of the metric store that keeps minute samples, when several stores are defined.
     */
    private static final String MINUTE_STORE = "minuteStore";

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ResourcePoolService resourcePoolService() {
        return getBean(ResourcePoolService.class);
    }

    public static OcpCacheHelper ocpCacheHelper() {
        return getBean(OcpCacheHelper.class);
    }

    public static PropertyManager propertyManager() {
        return getBean(PropertyManager.class);
    }

    /**
     * The metric store named minuteStore, or the only metric store when none has that name.
     */
    public static IIntervalMetricDataStore minuteStore() {
        if (context().containsBean(MINUTE_STORE)) {
            return context().getBean(MINUTE_STORE, IIntervalMetricDataStore.class);
        }
        return getBean(IIntervalMetricDataStore.class);
    }

    public static OcpMetricPublishService metricPublishService() {
        return getBean(OcpMetricPublishService.class);
    }

    static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    private static ApplicationContext context() {
        if (context == null) {
            throw new IllegalStateException("application context is not ready");
        }
        return context;
    }
}
