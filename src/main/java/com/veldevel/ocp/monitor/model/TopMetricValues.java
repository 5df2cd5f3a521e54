package com.veldevel.ocp.monitor.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One group of a metric query: the group-by label values as map entries (label name to value) and
 * the group's points, ordered by time, in data.
 */
public class TopMetricValues extends LinkedHashMap<String, Object> {

    @Getter
    @Setter
    private List<MetricValues> data = new ArrayList<>();
}
