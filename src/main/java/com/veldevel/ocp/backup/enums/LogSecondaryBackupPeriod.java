package com.veldevel.ocp.backup.enums;

/**
 * Period of the log secondary backup, one to one with the schedule modes of the same names.
 */
public enum LogSecondaryBackupPeriod {
    ONCE_A_DAY,
    ONCE_AN_HOUR,
    ;

    /**
     * The period of the same name as the mode. Returns null for a null mode.
     */
    public static LogSecondaryBackupPeriod from(UnifiedBackupScheduleMode mode) {
        if (mode == null) {
            return null;
        }
        return LogSecondaryBackupPeriod.valueOf(mode.name());
    }

    /**
     * The schedule mode of the same name.
     */
    public UnifiedBackupScheduleMode convert() {
        return UnifiedBackupScheduleMode.valueOf(name());
    }
}
