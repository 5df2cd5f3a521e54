package com.veldevel.backup.core.model.progress;

import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;

import java.util.EnumSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Works out how much of a physical restore job's data is restored, as a percentage, from the
 * bytes the cluster reports. Only running and successful restores have a progress.
 */
public class RestoreProgressHandler {

    private static final double DONE = 100.0;

    private static final Set<PhysicalRestoreTaskStatus> STATUSES_WITH_PROGRESS =
            EnumSet.of(PhysicalRestoreTaskStatus.PHYSICAL_RESTORING, PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SUCCESS);

    private RestoreProgressHandler() {
    }

    /**
     * True when restores in the status, by its {@link PhysicalRestoreTaskStatus} value, have a
     * progress.
     */
    public static boolean contains(String statusValue) {
        PhysicalRestoreTaskStatus status = PhysicalRestoreTaskStatus.fromValue(statusValue);
        return STATUSES_WITH_PROGRESS.contains(status);
    }

    /**
     * A successful restore is at 100; otherwise finished bytes over total bytes, and 0 while the
     * total is unknown.
     */
    public static RestoreProgress calcProgress(ObRestoreTask task) {
        if (PhysicalRestoreTaskStatus.fromDisplayValue(task.getStatus())
                == PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_SUCCESS) {
            return new RestoreProgress(DONE);
        }
        Long total = task.getTotalBytes();
        Long finished = task.getFinishBytes();
        if (total == null || total <= 0 || finished == null) {
            return new RestoreProgress(0.0);
        }
        return new RestoreProgress(Math.min(DONE, finished * DONE / total));
    }

    /**
     * Share of a restore job's data already restored, in percent.
     */
    @Data
    @AllArgsConstructor
    public static class RestoreProgress {
        private Double dataRestoreProgress;
    }
}
