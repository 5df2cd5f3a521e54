package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric query: the metrics by name, label filters, the group-by label names and the time
 * range. The step of the result is the larger of interval and minStep, in seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParams {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private List<String> metrics;

    private List<OcpPrometheusLabel> prometheusLabels;

    private List<String> groupBy;

    private Long interval;

    private Long minStep;
}
