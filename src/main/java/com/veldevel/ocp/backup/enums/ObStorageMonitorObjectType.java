package com.veldevel.ocp.backup.enums;

/**
 * What a storage usage figure measures.
 */
public enum ObStorageMonitorObjectType {
    DATA_BACKUP,
    LOG_BACKUP,
    BACKUP_TOTAL,
    STORAGE_ROOT_DIRECTORY,
}
