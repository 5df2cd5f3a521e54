package com.veldevel.ocp.executor.model.backup;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of logical backup agent process that an agent request acts on.
 */
public enum BackupAgentType {
    BACKUP("BACKUP"),
    RESTORE("RESTORE"),
    BACKUP_RESTORE("BACKUP_RESTORE"),
    ;

    @Getter
    private final String value;

    BackupAgentType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the value.
     *
     * @throws IllegalArgumentException when no type has the value
     */
    public static BackupAgentType fromValue(String value) {
        for (BackupAgentType type : values()) {
            if (StringUtils.equalsIgnoreCase(type.value, value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown backup agent type: " + value);
    }
}
