/*
 * Pairs a backup mode with an OB version range as one ability entry.
 */
package com.veldevel.ocp.backup.internal.configuration.model;

import com.veldevel.backup.core.enums.BackupMode;

import lombok.Data;

@Data
public class BackupAbilityItem {
    private BackupMode backupMode;
    private VersionScope obVersionScope;
}
