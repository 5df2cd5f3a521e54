package com.veldevel.ocp.obsdk.exception;

/**
 * Raised when a connector cannot open its first connection to the cluster.
 */
public class ConnectorInitFailedException extends RuntimeException {

    public ConnectorInitFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
