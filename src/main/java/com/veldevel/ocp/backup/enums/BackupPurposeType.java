package com.veldevel.ocp.backup.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Whether a strategy, data set or log piece belongs to the primary backup or to the secondary
 * copy of it. The values are the stored strings.
 */
public enum BackupPurposeType {
    BACKUP("backup"),
    SECONDARY_BACKUP("secondary_backup"),
    ;

    @Getter
    private final String value;

    BackupPurposeType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static BackupPurposeType fromValue(String value) {
        for (BackupPurposeType type : BackupPurposeType.values()) {
            if (StringUtils.equalsIgnoreCase(type.getValue(), value)) {
                return type;
            }
        }
        return null;
    }
}
