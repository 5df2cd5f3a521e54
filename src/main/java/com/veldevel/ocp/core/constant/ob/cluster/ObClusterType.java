package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * The role of a cluster: primary or standby.
 */
public enum ObClusterType {
    PRIMARY, STANDBY;
}
