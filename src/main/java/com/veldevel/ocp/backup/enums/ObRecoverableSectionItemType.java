package com.veldevel.ocp.backup.enums;

/**
 * Kind of a section on a recoverable timeline: a data backup, a log backup, or a section that
 * combines them into a span a tenant can be restored to.
 */
public enum ObRecoverableSectionItemType {
    FULL_DATA_BACKUP,
    INCREMENTAL_DATA_BACKUP,
    LOG_BACKUP,
    RECOVERABLE,
    ;

    public boolean isDataBackup() {
        return this == FULL_DATA_BACKUP || this == INCREMENTAL_DATA_BACKUP;
    }

    public boolean isLogBackup() {
        return this == LOG_BACKUP;
    }

    public boolean isRecoverable() {
        return this == RECOVERABLE;
    }
}
