package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Full or incremental data backup. The names match the data backup modes, and the values are the
 * backup types a cluster reports.
 */
public enum DataBackupTaskType {
    FULL_BACKUP("FULL"),
    INCREMENTAL_BACKUP("INC"),
    ;

    @Getter
    private final String value;

    DataBackupTaskType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the constant name. Returns null when nothing matches.
     */
    public static DataBackupTaskType fromName(String name) {
        for (DataBackupTaskType type : DataBackupTaskType.values()) {
            if (StringUtils.equalsIgnoreCase(type.name(), name)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static DataBackupTaskType fromValue(String value) {
        for (DataBackupTaskType type : DataBackupTaskType.values()) {
            if (StringUtils.equalsIgnoreCase(type.getValue(), value)) {
                return type;
            }
        }
        return null;
    }
}
