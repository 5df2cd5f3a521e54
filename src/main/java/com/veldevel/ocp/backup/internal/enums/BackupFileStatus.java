/*
 * Holds the two backup file statuses, valid and deleted, each carrying its lowercase string value.
 */
package com.veldevel.ocp.backup.internal.enums;

import lombok.Getter;

public enum BackupFileStatus {
    VALID("valid"),
    DELETED("deleted"),
    ;

    @Getter
    private final String value;

    BackupFileStatus(String status) {
        this.value = status;
    }

}
