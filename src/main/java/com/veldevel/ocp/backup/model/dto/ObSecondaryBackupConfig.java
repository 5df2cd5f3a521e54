package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Secondary backup of a strategy: the storage the copies go to and their schedule.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObSecondaryBackupConfig {

    private ObBackupServiceStorageConfig storageConfig;

    private ObSecondaryBackupScheduleConfig scheduleConfig;
}
