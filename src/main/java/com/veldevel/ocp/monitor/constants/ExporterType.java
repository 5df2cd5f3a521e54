package com.veldevel.ocp.monitor.constants;

/**
 * Kinds of metric exporters.
 */
public enum ExporterType {
    /**
     * An exporter that runs inside this service and publishes its lines itself.
     */
    INNER_EXPORTER,
}
