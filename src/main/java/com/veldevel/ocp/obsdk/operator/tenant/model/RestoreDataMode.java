package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * Where a tenant's data lies: locally, or still on the backup storage for a quick-restored tenant.
 */
public enum RestoreDataMode {
    NORMAL,
    REMOTE;
}
