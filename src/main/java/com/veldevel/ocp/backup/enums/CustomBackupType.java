package com.veldevel.ocp.backup.enums;

/**
 * Which destination a custom backup range applies to. NONE means no range is applied.
 */
public enum CustomBackupType {
    NONE,
    DATA,
    LOG,
}
