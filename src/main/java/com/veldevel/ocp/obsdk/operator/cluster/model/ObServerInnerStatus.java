package com.veldevel.ocp.obsdk.operator.cluster.model;

/**
 * The status of a server as the cluster reports it.
 */
public enum ObServerInnerStatus {
    ACTIVE,
    INACTIVE;
}
