package com.veldevel.ocp.backup.enums;

/**
 * What carries out the backups of a strategy: a logical backup agent service or the cluster
 * itself.
 */
public enum BackupServiceType {
    BACKUP_RESTORE_SERVICE,
    OB_CLUSTER,
}
