package com.veldevel.ocp.backup.internal.operation.model;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a data backup is started: dimension, mode, trigger, time and destination. async, true unless set,
 * records the started backup as a data set so later steps can follow it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupTriggerInfo {
    private BackupDimension backupDimension;
    private DataBackupMode dataBackupMode;
    private BackupTaskTriggerType triggerType;
    private OffsetDateTime triggerTime;
    private String backupDest;
    @Builder.Default
    private boolean async = true;

    /**
     * The description the backup is started with, which later steps filter the cluster's backup tasks
     * by: trigger type and, when known, the trigger time in epoch seconds, e.g. "BY SCHEDULED AT 1700000000".
     */
    public String description() {
        StringBuilder description = new StringBuilder("BY ")
                .append(triggerType == null ? "UNKNOWN" : triggerType.name());
        if (triggerTime != null) {
            description.append(" AT ").append(triggerTime.toEpochSecond());
        }
        return description.toString();
    }
}
