package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * How a cluster is deployed: a single-node standalone cluster or a distributed one.
 */
public enum ClusterMode {
    STANDALONE, DISTRIBUTED;
}
