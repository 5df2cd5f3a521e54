package com.veldevel.ocp.backup.internal.operation.model;

import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The first preparation stage a data backup still waits on, GET_READY_TO_BACKUP when none, with its
 * message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupPreconditionAnalyseResult {
    private PreparationStageForDataBackup nextStage;
    private String promptMessage;

    public boolean isReadyForDataBackup() {
        return nextStage != null && nextStage.isReadyForDataBackup();
    }
}
