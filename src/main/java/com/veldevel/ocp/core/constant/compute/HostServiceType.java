package com.veldevel.ocp.core.constant.compute;

/**
 * The kind of service that runs on a host.
 */
public enum HostServiceType {
    OB_CLUSTER, BACKUP_AGENT, RESTORE_AGENT, BACKUP_RESTORE_AGENT;
}
