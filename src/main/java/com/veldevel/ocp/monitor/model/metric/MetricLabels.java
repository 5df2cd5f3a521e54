package com.veldevel.ocp.monitor.model.metric;

import java.util.HashMap;

/**
 * The labels of a metric line, label name to value.
 */
public class MetricLabels extends HashMap<String, String> {
}
