/*
 * Builds alarm metric points for failed storage capacity computations: each carries the item's
 * labels, the error type's code as its value and the current time in epoch seconds.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.monitor.constants.InnerExporterErrorType;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

public class StorageAlarmMetricFactory {

    /**
     * All alarms share this metric name, and the error type is told apart only by the value.
     */
    private static final String ALARM_METRIC_NAME = "storage_capacity_monitor_error_code";

    public static MetricLine retryTimesExceeded(MetricLabels labels) {
        return createMetric(labels, InnerExporterErrorType.STORAGE_CAPACITY_RETRY_TIMES_EXCEEDED);
    }

    public static MetricLine timeoutOrInterrupted(MetricLabels labels) {
        return createMetric(labels, InnerExporterErrorType.STORAGE_CAPACITY_TIMEOUT_OR_INTERRUPTED);
    }

    private static MetricLine createMetric(MetricLabels labels, InnerExporterErrorType type) {
        return new MetricLine(ALARM_METRIC_NAME, labels, type.getCode(), System.currentTimeMillis() / 1000);
    }

}
