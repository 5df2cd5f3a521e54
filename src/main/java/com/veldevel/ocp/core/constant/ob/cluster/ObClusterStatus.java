package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * The status of a managed cluster as recorded in metadb.
 */
public enum ObClusterStatus {
    CREATING,
    RUNNING,
    STOPPED,
    DELETING,
    /**
     * Recorded as unreachable by the platform.
     */
    UNAVAILABLE;

    /**
     * Whether the cluster's servers are up, so that a connection may be attempted.
     */
    public boolean canBeConnected() {
        return this == RUNNING || this == UNAVAILABLE;
    }

    public boolean isUnavailable() {
        return this == UNAVAILABLE;
    }
}
