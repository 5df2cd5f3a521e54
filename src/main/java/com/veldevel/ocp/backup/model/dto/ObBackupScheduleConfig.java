package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;

import java.time.OffsetTime;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When a strategy backs up and cleans: the week or month schedule with the data backup mode of
 * each day (keyed by the day as a string), whether log backup runs, and the clean schedule with
 * its retention days.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupScheduleConfig {

    private boolean backupScheduleEnabled;

    private BackupScheduleMode backupScheduleMode;

    private OffsetTime backupScheduleTime;

    private Map<String, DataBackupMode> dayAndDataBackupModelMap;

    private boolean startLogBackup;

    private boolean cleanEnabled;

    private OffsetTime cleanScheduleTime;

    private Long backupDataRetentionDays;

    /**
     * True when the other config schedules backups the same way: same mode, time, day map and log
     * backup switch.
     */
    public boolean equalsBackupScheduleContent(ObBackupScheduleConfig other) {
        return other != null
            && backupScheduleMode == other.getBackupScheduleMode()
            && Objects.equals(backupScheduleTime, other.getBackupScheduleTime())
            && Objects.equals(dayAndDataBackupModelMap, other.getDayAndDataBackupModelMap())
            && startLogBackup == other.isStartLogBackup();
    }

    public boolean isCleanEnabledChanged(ObBackupScheduleConfig other) {
        return other == null || cleanEnabled != other.isCleanEnabled();
    }

    /**
     * True when the other config cleans at the same time with the same retention days.
     */
    public boolean equalsCleanScheduleContent(ObBackupScheduleConfig other) {
        return other != null
            && Objects.equals(cleanScheduleTime, other.getCleanScheduleTime())
            && Objects.equals(backupDataRetentionDays, other.getBackupDataRetentionDays());
    }
}
