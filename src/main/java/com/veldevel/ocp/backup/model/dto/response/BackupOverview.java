package com.veldevel.ocp.backup.model.dto.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Backup overview of all clusters: how many have a strategy, this week's data backup success
 * rate, delayed log backups and sampling inspections.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupOverview {

    private Long hasBackupStrategyClusterNum;

    private Long totalClusterNum;

    private Long successfulPercentageOfThisWeekDataBackup;

    private Long logBackupObjectNum;

    private Long successfulSamplingInspectNum;

    private Long totalSamplingInspectNum;
}
