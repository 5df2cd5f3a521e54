package com.veldevel.ocp.core.constant.compute;

/**
 * The status of a managed host.
 */
public enum HostStatus {
    ONLINE, OFFLINE;
}
