/*
 * Routes a metric line to the store bean named by the called method; MetricStoreConfiguration
 * builds both as metadb stores tagged with 1 and 60 seconds.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Publishes the metric lines exporters collect into the second or the minute metric store.
 */
@Service
public class OcpMetricPublishService {

    @Autowired
    @Qualifier("secondStore")
    private IIntervalMetricDataStore secondStore;

    @Autowired
    @Qualifier("minuteStore")
    private IIntervalMetricDataStore minuteStore;

    /**
     * The store rejects a null line or a blank name, and it skips values that are not finite.
     */
    public void publishSecond(MetricLine line) {
        secondStore.store(line);
    }

    public void publishMinute(MetricLine line) {
        minuteStore.store(line);
    }
}
