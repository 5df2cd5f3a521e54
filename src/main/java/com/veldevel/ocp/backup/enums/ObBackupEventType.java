package com.veldevel.ocp.backup.enums;

/**
 * Events shown on a backup object's timeline.
 */
public enum ObBackupEventType {
    START_DATA_BACKUP,
    END_DATA_BACKUP,
    START_LOG_BACKUP,
    START_CLEAN_EXPIRATION_DATA_FILE,
    END_CLEAN_EXPIRATION_DATA_FILE,
}
