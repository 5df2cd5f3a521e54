package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.enums.LogStorageMode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A saved backup storage as strategies and agent services refer to it: its id and name, the data
 * storage with its alarm threshold, and where logs go (with the data, or to an independent log
 * storage with its own threshold).
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupStorageConfig {

    private Long storageId;

    private String configName;

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;

    private Long alarmStoragePercentageThreshold;

    private LogStorageMode logStorageMode;

    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;

    private Long logAlarmStoragePercentageThreshold;

    /**
     * Builds the config of a saved storage.
     */
    public ObBackupStorageConfig(OcpBackupStorage storage) {
        this.storageId = storage.getId();
        this.configName = storage.getConfigName();
        this.obBackupStorageBaseInfo = storage.getObBackupStorageBaseInfo();
        this.alarmStoragePercentageThreshold = storage.getAlarmStoragePercentageThreshold();
        this.logStorageMode = storage.getLogStorageMode();
        this.logBackupStorageBaseInfo = storage.getLogBackupStorageBaseInfo();
        this.logAlarmStoragePercentageThreshold = storage.getLogAlarmStoragePercentageThreshold();
    }

    /**
     * Copies another config; the storage infos are copied too, so the copy can be changed (for
     * example encrypted) without touching the original.
     */
    public ObBackupStorageConfig(ObBackupStorageConfig other) {
        this.storageId = other.getStorageId();
        this.configName = other.getConfigName();
        this.obBackupStorageBaseInfo =
            other.getObBackupStorageBaseInfo() == null ? null : other.getObBackupStorageBaseInfo().copy();
        this.alarmStoragePercentageThreshold = other.getAlarmStoragePercentageThreshold();
        this.logStorageMode = other.getLogStorageMode();
        this.logBackupStorageBaseInfo =
            other.getLogBackupStorageBaseInfo() == null ? null : other.getLogBackupStorageBaseInfo().copy();
        this.logAlarmStoragePercentageThreshold = other.getLogAlarmStoragePercentageThreshold();
    }
}
