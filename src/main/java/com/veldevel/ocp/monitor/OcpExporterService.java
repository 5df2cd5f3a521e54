package com.veldevel.ocp.monitor;

import org.springframework.stereotype.Service;

/**
 * The platform's exporter service that collectors are given when they are built. Collectors here
 * register their own collection schedule and publish through {@link OcpMetricPublishService}, so
 * they call nothing on it.
 */
@Service
public class OcpExporterService {
}
