package com.veldevel.ocp.monitor.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One point of a metric query: the start of its step in epoch seconds and the value of each
 * queried metric at that step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricValues {

    private Long timestamp;

    private Map<String, Double> values;

    /**
     * The value of the named metric at this point, or null when the metric has none here.
     */
    public Double getValueByMetric(String metric) {
        return values == null ? null : values.get(metric);
    }
}
