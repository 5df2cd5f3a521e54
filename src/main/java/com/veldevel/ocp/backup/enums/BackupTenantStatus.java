package com.veldevel.ocp.backup.enums;

/**
 * Whether the tenant a restore reads its backup from still exists in its cluster.
 */
public enum BackupTenantStatus {
    ONLINE,
    DELETED,
}
