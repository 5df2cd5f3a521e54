package com.veldevel.ocp.backup.enums;

/**
 * How a copy of a backup set was started, as the cluster reports it by name: by a user command or
 * automatically.
 */
public enum BackupSetBackupTriggerType {
    USER,
    AUTO,
}
