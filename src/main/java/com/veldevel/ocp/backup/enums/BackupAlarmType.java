package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Backup alarm kinds. Each value is the alarm type string the alarm service raises.
 */
public enum BackupAlarmType {
    DATA_BACKUP_FAIL("base_backup_fail"),
    DATA_BACKUP_TOO_LONG_NO_SUCCESS("base_backup_too_long_time_no_one_success_task"),
    DATA_BACKUP_TIMEOUT("base_backup_timeout"),
    LOG_BACKUP_DELAY("inc_backup_delay"),
    DATA_SECONDARY_BACKUP_FAIL("base_secondary_backup_fail"),
    BACKUP_PROCESS_DEAD("backup_process_dead"),
    BACKUP_STORAGE_CAPACITY_OVER_THRESHOLD("backup_storage_capacity_over_threshold"),
    ;

    @Getter
    private final String value;

    BackupAlarmType(String value) {
        this.value = value;
    }

    /**
     * Exact match on the alarm type string. Returns null for types that are not backup alarms.
     */
    public static BackupAlarmType fromValue(String value) {
        for (BackupAlarmType type : BackupAlarmType.values()) {
            if (StringUtils.equals(type.getValue(), value)) {
                return type;
            }
        }
        return null;
    }
}
