package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One sample of a metric: its name, labels, value and the collect time in epoch seconds.
 */
@Data
@AllArgsConstructor
public class MetricLine {

    private String name;

    private MetricLabels labels;

    private double value;

    private long timestamp;
}
