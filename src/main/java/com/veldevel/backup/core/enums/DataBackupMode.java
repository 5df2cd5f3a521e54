package com.veldevel.backup.core.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Full or incremental data backup. The value is the suffix of a backup set's directory on the
 * backup destination, as in "backup_set_3_full".
 */
public enum DataBackupMode {
    FULL_BACKUP("full"),
    INCREMENTAL_BACKUP("inc");

    @Getter
    private final String value;

    DataBackupMode(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the constant name. Returns null for null or an unknown name.
     */
    public static DataBackupMode fromName(String name) {
        for (DataBackupMode mode : values()) {
            if (StringUtils.equalsIgnoreCase(mode.name(), name)) {
                return mode;
            }
        }
        return null;
    }
}
