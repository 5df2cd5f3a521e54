package com.veldevel.ocp.backup.model.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Extra input of a task that moves a physical log backup to a changed storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PhysicalUpdateLogBackupTaskParam {

    /**
     * Whether the storage change touches only the custom backup range, so log and data backups
     * need not be stopped.
     */
    private boolean onlyCustomBackupRangeChangedInStorageConfig;
}
