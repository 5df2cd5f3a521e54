package com.veldevel.ocp.backup.enums;

/**
 * Whether a secondary backup schedule follows the primary backup or has its own period.
 */
public enum UnifiedBackupScheduleType {
    FOLLOW_OTHERS,
    SPECIFIC_PERIOD,
}
