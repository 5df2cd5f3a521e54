package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.monitor.constants.ExporterType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describes an inner exporter: its job (the metric name of its lines), scrape interval in seconds
 * and the label names its lines carry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InnerExporterInfo {

    private ExporterType exporterType;

    private String jobName;

    private Integer scrapInterval;

    private List<String> labels;
}
