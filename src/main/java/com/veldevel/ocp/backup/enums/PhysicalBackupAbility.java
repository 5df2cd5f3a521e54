package com.veldevel.ocp.backup.enums;

/**
 * Optional physical backup features that depend on the cluster version.
 */
public enum PhysicalBackupAbility {
    SECONDARY_BACKUP,
}
