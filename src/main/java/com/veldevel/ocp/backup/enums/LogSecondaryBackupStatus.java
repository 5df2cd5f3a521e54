package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Status of the log secondary backup of a cluster or tenant. The value is the status a cluster
 * reports for it.
 */
public enum LogSecondaryBackupStatus {
    BEGINNING("BEGINNING"),
    DOING("DOING"),
    STOPPING("STOPPING"),
    STOPPED("STOP"),
    INTERRUPTED("INTERRUPTED"),
    ;

    @Getter
    private final String value;

    LogSecondaryBackupStatus(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value, then on the name. Returns null when nothing matches.
     */
    public static LogSecondaryBackupStatus from(String value) {
        for (LogSecondaryBackupStatus status : LogSecondaryBackupStatus.values()) {
            if (StringUtils.equalsIgnoreCase(status.getValue(), value)
                    || StringUtils.equalsIgnoreCase(status.name(), value)) {
                return status;
            }
        }
        return null;
    }
}
