package com.veldevel.backup.core.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * How a cluster is backed up: by the logical backup agents or by the cluster's own physical backup.
 * The value is what the metadb stores and what the backup ability of the same name carries.
 */
public enum BackupMode {
    LOGICAL_BACKUP("LOGICAL_BACKUP"),
    PHYSICAL_BACKUP("PHYSICAL_BACKUP");

    @Getter
    private final String value;

    BackupMode(String value) {
        this.value = value;
    }

    public boolean isLogical() {
        return this == LOGICAL_BACKUP;
    }

    public boolean isPhysical() {
        return this == PHYSICAL_BACKUP;
    }

    /**
     * Case-insensitive match on the value. Returns null for null or an unknown value.
     */
    public static BackupMode fromValue(String value) {
        for (BackupMode mode : values()) {
            if (StringUtils.equalsIgnoreCase(mode.value, value)) {
                return mode;
            }
        }
        return null;
    }
}
