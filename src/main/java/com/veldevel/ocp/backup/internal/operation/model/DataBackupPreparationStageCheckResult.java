package com.veldevel.ocp.backup.internal.operation.model;

import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether one preparation stage of a data backup is satisfied, with the message that says why not.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DataBackupPreparationStageCheckResult {
    private PreparationStageForDataBackup stage;
    private boolean ready;
    private String promptMessage;

    public boolean isNotReady() {
        return !ready;
    }
}
