package com.veldevel.ocp.obsdk.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

/**
 * Keeps one connector per connect properties for the whole process.
 */
public final class ObConnectors {

    private static final Map<ConnectProperties, ObConnector> CONNECTORS = new ConcurrentHashMap<>();

    private ObConnectors() {}

    /**
     * The connector of the properties, built on first use.
     *
     * @throws com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException when a new connector cannot
     *         connect; nothing is kept then
     */
    public static ObConnector getObConnector(ConnectProperties connectProperties) {
        Validate.notNull(connectProperties, "connectProperties must not be null");
        return CONNECTORS.computeIfAbsent(connectProperties, ObConnector::new);
    }
}
