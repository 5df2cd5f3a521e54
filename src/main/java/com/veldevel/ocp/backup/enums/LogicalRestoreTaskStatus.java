package com.veldevel.ocp.backup.enums;

import lombok.Getter;

/**
 * Status of a logical restore task as the restore agent records it. The value equals the name,
 * since history rows are compared with both.
 */
public enum LogicalRestoreTaskStatus {
    LOGICAL_RUNNING("LOGICAL_RUNNING"),
    LOGICAL_BASE_RESTORE("LOGICAL_BASE_RESTORE"),
    LOGICAL_INC_RESTORE("LOGICAL_INC_RESTORE"),
    LOGICAL_FINISH("LOGICAL_FINISH"),
    LOGICAL_FAIL("LOGICAL_FAIL"),
    LOGICAL_BASE_FAIL("LOGICAL_BASE_FAIL"),
    LOGICAL_INC_FAIL("LOGICAL_INC_FAIL"),
    ;

    @Getter
    private final String value;

    LogicalRestoreTaskStatus(String value) {
        this.value = value;
    }
}
