package com.veldevel.ocp.backup.enums;

/**
 * How often a scheduled secondary backup runs.
 */
public enum UnifiedBackupScheduleMode {
    ONCE_A_DAY,
    ONCE_AN_HOUR,
}
