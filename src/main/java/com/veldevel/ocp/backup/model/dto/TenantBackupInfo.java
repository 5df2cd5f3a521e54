package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant with the state of its backups: whether it has its own strategy, schedule, latest data
 * backup and log backup progress.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantBackupInfo {

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private BackupDimension backupDimension;

    private ObBackupStrategyStatus backupStatus;

    private BackupScheduleStatus backupScheduleStatus;

    private OffsetDateTime nextDataBackupTime;

    private OffsetDateTime lastDataBackupTime;

    private LogBackupTaskStatus logBackupTaskStatus;

    private OffsetDateTime latestLogBackupCheckpoint;

    private Long logBackupDelaySeconds;
}
