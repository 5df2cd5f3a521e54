package com.veldevel.ocp.backup.enums;

import com.veldevel.backup.core.enums.BackupMode;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Which backup kinds a cluster version supports. LOGICAL_BACKUP and PHYSICAL_BACKUP carry the
 * values of the matching backup modes, which are converted into them by value.
 */
public enum BackupAbility {
    LOGICAL_BACKUP("LOGICAL_BACKUP"),
    PHYSICAL_BACKUP("PHYSICAL_BACKUP"),
    LOGICAL_AND_PHYSICAL("LOGICAL_AND_PHYSICAL"),
    INVALID("INVALID"),
    ;

    @Getter
    private final String value;

    BackupAbility(String value) {
        this.value = value;
    }

    /**
     * Whether this ability covers the backup mode. LOGICAL_AND_PHYSICAL covers both modes, the two
     * single abilities the mode of the same value, and INVALID none.
     */
    public boolean support(BackupMode backupMode) {
        if (backupMode == null || this == INVALID) {
            return false;
        }
        if (this == LOGICAL_AND_PHYSICAL) {
            return LOGICAL_BACKUP.support(backupMode) || PHYSICAL_BACKUP.support(backupMode);
        }
        return StringUtils.equalsIgnoreCase(value, backupMode.getValue());
    }

    /**
     * Case-insensitive match on the value. Returns null when nothing matches.
     */
    public static BackupAbility fromValue(String value) {
        for (BackupAbility ability : BackupAbility.values()) {
            if (StringUtils.equalsIgnoreCase(ability.getValue(), value)) {
                return ability;
            }
        }
        return null;
    }
}
