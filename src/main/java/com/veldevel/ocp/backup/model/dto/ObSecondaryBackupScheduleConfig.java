package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When secondary backups copy data and logs, how often logs are copied, and how long secondary
 * copies are kept.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObSecondaryBackupScheduleConfig {

    private Boolean dataBackupScheduleEnabled;

    private Boolean logBackupScheduleEnabled;

    private LogSecondaryBackupPeriod logSecondaryBackupPeriod;

    private boolean cleanEnabled;

    private Long backupDataRetentionDays;

    /**
     * Whether log secondary backup copies whole log pieces once a day (rather than hourly).
     */
    @JsonIgnore
    public boolean isLogSecondaryBackupOnceOneDay() {
        return logSecondaryBackupPeriod == LogSecondaryBackupPeriod.ONCE_A_DAY;
    }
}
