package com.veldevel.ocp.executor.model.file;

/**
 * An access right on a host directory that the agent checks for a user.
 */
public enum HostDirectoryPermission {
    ACCESS_WRITE,
    ;
}
