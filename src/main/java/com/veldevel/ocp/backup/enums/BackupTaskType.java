package com.veldevel.ocp.backup.enums;

import lombok.Getter;

/**
 * Kind of a stored agent config or legacy config row. The values equal the agent type values,
 * since both are matched against the same type column.
 */
public enum BackupTaskType {
    BACKUP("BACKUP"),
    RESTORE("RESTORE"),
    ;

    @Getter
    private final String value;

    BackupTaskType(String value) {
        this.value = value;
    }
}
