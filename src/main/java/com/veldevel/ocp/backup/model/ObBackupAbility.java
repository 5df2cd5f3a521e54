package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.model.dto.response.ObDataBackupSupportAbility;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a cluster can do for backup: the backup modes it supports, the mode its strategy uses, the
 * kinds of data backup it allows, and, for logical backup, what it needs from backup agents.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupAbility {

    private BackupAbility backupAbility;

    /**
     * The backup mode of the object's strategy; null without a strategy.
     */
    private BackupMode backupMode;

    private ObDataBackupSupportAbility obDataBackupSupportAbility;

    /**
     * What backup agents a logical backup of the cluster needs; null for physical backup.
     */
    private ObBackupCondition obBackupCondition;

    /**
     * Whether the backup agents a logical restore needs are ready.
     */
    private ObBackupConditionCheckResult obRestoreConditionCheckResult;
}
