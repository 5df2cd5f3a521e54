package com.veldevel.ocp.backup.enums;

import lombok.Getter;

/**
 * Level at which a custom backup range names its nodes. The key is the lower-case parameter name
 * used in a backup destination.
 */
public enum CustomBackupNodeType {
    ZONE("zone"),
    IDC("idc"),
    REGION("region"),
    ;

    @Getter
    private final String key;

    CustomBackupNodeType(String key) {
        this.key = key;
    }
}
