package com.veldevel.ocp.backup.internal.operation.enums;

import lombok.Getter;

/**
 * Stages checked before a data backup can start. GET_READY_TO_BACKUP is the only ready stage. Each
 * stage holds message formats meant for String.format, and the caller must pass exactly as many
 * arguments as the chosen format has %s placeholders. For example, COMPACT takes three (start,
 * end, lastFrozenTime), and the WAIT stages take two.
 */
@Getter
public enum PreparationStageForDataBackup {
    // Upgrade being performed in the current cluster
    UPGRADED(new String[] {"data backup preparation stage UPGRADED is not ready, cluster is being upgraded."}),
    // Log backup has not been started or is not running, it is required before full backup can begin
    LOG_BACKUP(new String[] {"data backup preparation stage LOG_BACKUP is not ready, log backup has not been started.",
            "data backup preparation stage LOG_BACKUP is not ready, log backup is not doing or invalid timeInterval."}),
    // The current log backup interval does not include lastFrozenTime, and it needs to wait for compact to complete before full backup can start
    COMPACT(new String[] {"data backup preparation stage COMPACT is not ready, log backup interval start=%s, end=%s is " +
            "after lastFrozenTime=%s. Cluster compaction needed before full data backup."}),
    // The checkpoint of the current log backup interval does not reach lastFrozenTime, and it needs to wait for the log backup to complete before starting the full backup
    WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_FREEZE_TIME(new String[] {"data backup preparation stage WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_FREEZE_TIME is not ready, log " +
            "backup checkpoint = %s. Please wait until log backup checkpoint reach lastFrozenTime=%s, and retry this task."}),
    // A full data backup needs to be executed before an incremental backup can be made
    FULL_DATA_BACKUP(new String[] {"data backup preparation stage FULL_DATA_BACKUP is not ready, full data backup needed before " +
            "incremental data backup.",
            "data backup preparation stage FULL_DATA_BACKUP is not ready, log backup interval start=%s, end=%s is after backupSnapshot=%s."
                    + " Full data backup needed before incremental data backup."}),
    // The log backup checkpoint has not reached backupSnapshot, and it needs to wait for the log backup to catch up before incremental backup can start
    WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_BACKUP_SNAPSHOT(new String[] {"data backup preparation stage WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_BACKUP_SNAPSHOT is not ready, " +
            "log backup checkpoint = %s. Please wait until log backup checkpoint reach backupSnapshot=%s, and retry this task."}),
    // Ready for data backup
    GET_READY_TO_BACKUP(new String[] {"data backup preparation stage is ready!"});

    /**
     * The Lombok getter returns this array itself, not a copy. Writing to it would change the
     * shared enum constant for every caller.
     */
    private final String[] promptMessageFormat;

    PreparationStageForDataBackup(String[] promptMessageFormat) {
        this.promptMessageFormat = promptMessageFormat;
    }

    /**
     * Every other stage means a precondition is still unmet.
     */
    public boolean isReadyForDataBackup() {
        return this == GET_READY_TO_BACKUP;
    }


}
