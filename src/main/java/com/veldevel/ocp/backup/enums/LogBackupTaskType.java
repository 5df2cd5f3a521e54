package com.veldevel.ocp.backup.enums;

import lombok.Getter;

/**
 * Change requested for the log (incremental) backup of a logical backup object.
 */
public enum LogBackupTaskType {
    START("start"),
    STOP("stop"),
    ;

    @Getter
    private final String value;

    LogBackupTaskType(String value) {
        this.value = value;
    }
}
