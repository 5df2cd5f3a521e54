/*
 * Pairs each backup file type with a stored value and a directory name, and converts to and from
 * the storage monitor object type.
 */
package com.veldevel.ocp.backup.internal.enums;

import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;

import lombok.Getter;

public enum BackupFileType {
    DATA("data", "data"),
    LOG("log", "clog"),
    TDE_KEY("tde_key", "tde_encryption"),
    OTHERS("others", "others"),
    ;

    @Getter
    private final String value;

    @Getter
    private final String dirName;

    BackupFileType(String value, String dirName) {
        this.value = value;
        this.dirName = dirName;
    }

    /**
     * Only DATA_BACKUP and LOG_BACKUP map to DATA and LOG. Every other monitor type, null
     * included, becomes OTHERS.
     */
    public static BackupFileType fromMonitorItemType(ObStorageMonitorObjectType type) {
        return type == ObStorageMonitorObjectType.DATA_BACKUP ? DATA
                : type == ObStorageMonitorObjectType.LOG_BACKUP ? LOG : OTHERS;
    }

    /**
     * Anything but DATA maps to LOG_BACKUP, so TDE_KEY and OTHERS give LOG_BACKUP as well.
     */
    public ObStorageMonitorObjectType toMonitorItemType() {
        return this == DATA ? ObStorageMonitorObjectType.DATA_BACKUP : ObStorageMonitorObjectType.LOG_BACKUP;
    }

}
