package com.veldevel.backup.core.replication.enums;

/**
 * State of a task that copies backup files to the secondary destination.
 */
public enum BackupReplicateTaskStatus {
    INIT,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELED
}
