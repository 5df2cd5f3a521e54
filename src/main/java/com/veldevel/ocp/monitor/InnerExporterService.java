package com.veldevel.ocp.monitor;

/**
 * An exporter that runs inside this service and publishes its metric lines when asked to collect.
 */
public interface InnerExporterService {

    /**
     * Collects once and publishes the collected metric lines.
     */
    void collect();
}
