package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Alarm thresholds of a strategy: data backup timeout, days without a successful data backup,
 * log expiry days and log backup delay.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupThresholdConfig {

    private Long dataBackupTimeoutMinutes;

    private Long noSuccessfulDataBackupAlarmDays;

    private Long libObLogExpireDays;

    private Long logBackupDelaySeconds;

    /**
     * Writes the thresholds into the strategy row.
     */
    public void convertToOcpBackupStrategyDo(OcpBackupStrategyEntity entity) {
        entity.setScheduleTimeoutMinutes(dataBackupTimeoutMinutes);
        entity.setNoSuccessfulDataBackupAlarmDays(noSuccessfulDataBackupAlarmDays);
        entity.setLibObLogRetentionDays(libObLogExpireDays);
        entity.setLogBackupDelaySeconds(logBackupDelaySeconds);
    }

    /**
     * True when any threshold differs from the other config's.
     */
    public boolean changedCompareWith(ObBackupThresholdConfig other) {
        return !equals(other);
    }
}
