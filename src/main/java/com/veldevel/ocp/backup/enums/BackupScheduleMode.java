package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Period of a data backup schedule. The value equals the name, which is how strategies store it.
 */
public enum BackupScheduleMode {
    WEEK("WEEK"),
    MONTH("MONTH"),
    ;

    @Getter
    private final String value;

    BackupScheduleMode(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static BackupScheduleMode fromValue(String value) {
        for (BackupScheduleMode mode : BackupScheduleMode.values()) {
            if (StringUtils.equalsIgnoreCase(mode.getValue(), value)) {
                return mode;
            }
        }
        return null;
    }
}
