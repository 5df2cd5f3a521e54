package com.veldevel.backup.core.enums;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Kind of storage a backup destination lives on. The value is the URI scheme of the destination
 * (for example "oss" in "oss://bucket/dir"), and the prefix is the scheme with "://".
 */
public enum BackupStorageType {
    BACKUP_STORAGE_FILE("file"),
    BACKUP_STORAGE_OSS("oss"),
    BACKUP_STORAGE_COS("cos"),
    BACKUP_STORAGE_OBS("obs"),
    BACKUP_STORAGE_S3("s3");

    @Getter
    private final String value;

    BackupStorageType(String value) {
        this.value = value;
    }

    /**
     * The scheme and separator that start a destination URI of this type, e.g. "file://".
     */
    public String getPrefix() {
        return value + "://";
    }

    /**
     * True for object storage, false for file (NFS) storage.
     */
    public boolean notFile() {
        return this != BACKUP_STORAGE_FILE;
    }

    /**
     * Case-insensitive match on the value (the URI scheme). Returns null for null or an unknown
     * scheme.
     */
    public static BackupStorageType fromValue(String value) {
        for (BackupStorageType type : values()) {
            if (StringUtils.equalsIgnoreCase(type.value, value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The values of all types, in declaration order.
     */
    public static List<String> getValues() {
        List<String> valueList = new ArrayList<>();
        for (BackupStorageType type : values()) {
            valueList.add(type.value);
        }
        return valueList;
    }
}
