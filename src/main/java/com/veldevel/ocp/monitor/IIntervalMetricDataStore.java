package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

/**
 * A store of metric lines sampled at one interval (for example every second or every minute).
 */
public interface IIntervalMetricDataStore {

    void store(MetricLine line);
}
