package com.veldevel.backup.core.model.progress;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Works out how far a data backup job has come, as a percentage, from its status and the data
 * progress the cluster reports.
 */
public class BackupProgressHandler {

    private static final double DONE = 100.0;
    private static final double NOT_STARTED = 0.0;

    private BackupProgressHandler() {
    }

    /**
     * A completed job is at 100; a job that reports data progress is at that value (kept within 0
     * to 100); any other job is at 0.
     */
    public static BackupProgress calcProgress(ObDataBackupTask task) {
        if (StringUtils.equalsIgnoreCase(task.getStatus(), "COMPLETED")) {
            return new BackupProgress(DONE);
        }
        Double dataProgress = task.getDataProgress();
        if (dataProgress == null) {
            return new BackupProgress(NOT_STARTED);
        }
        return new BackupProgress(Math.max(NOT_STARTED, Math.min(DONE, dataProgress)));
    }

    /**
     * Progress of a data backup job, in percent.
     */
    @Data
    @AllArgsConstructor
    public static class BackupProgress {
        private Double progress;
    }
}
