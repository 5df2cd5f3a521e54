package com.veldevel.ocp.obsdk.operator.compaction.model;

/**
 * Whether a cluster is running a major compaction.
 */
public enum ObCompactionStatus {
    IDLE,
    MERGING;
}
