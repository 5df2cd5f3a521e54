/*
 * Names how a backup task was started, and looks a constant up either by its enum name or by its
 * lowercase value.
 */
package com.veldevel.ocp.backup.internal.enums;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum BackupTaskTriggerType {
    BACKUP_NOW("backup_now"),
    SCHEDULED("scheduled"),
    BACKUP_BY_COMMAND("backup_by_command");

    @Getter
    private String value;

    BackupTaskTriggerType(String value) {
        this.value = value;
    }

    /**
     * Matches the constant name ignoring case, so "scheduled" gives SCHEDULED. Returns null when
     * the name is null or matches nothing.
     */
    public static BackupTaskTriggerType fromName(String name) {
        for (BackupTaskTriggerType b : BackupTaskTriggerType.values()) {
            if (StringUtils.equalsIgnoreCase(b.name(), name)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Does the same lookup against the stored value, so "BACKUP_NOW" still matches "backup_now".
     * Returns null when nothing matches.
     */
    public static BackupTaskTriggerType fromValue(String value) {
        for (BackupTaskTriggerType b : BackupTaskTriggerType.values()) {
            if (StringUtils.equalsIgnoreCase(b.getValue(), value)) {
                return b;
            }
        }
        return null;
    }
}
