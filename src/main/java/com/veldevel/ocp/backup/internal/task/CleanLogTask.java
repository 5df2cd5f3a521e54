/*
 * Subtask that removes expired backup agent log files, using the time at which run starts as the
 * reference point. It reads nothing from the context, and rollback and cancel do nothing.
 */
package com.veldevel.ocp.backup.internal.task;

import com.veldevel.ocp.backup.internal.operation.BackupCleanService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Clean log task, clean expired backup agent log files
 */
@Slf4j
public class CleanLogTask implements Subtask {
    @Override
    public String getName() {
        return "Clean expired log files";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        // The clean service is looked up on each run, not held in a field.
        BackupCleanService backupCleanService = BeanUtils.getBean(BackupCleanService.class);
        // Passes the current epoch time in milliseconds, so expiry is judged against the moment
        // the task runs.
        backupCleanService.cleanBackupAgentLog(System.currentTimeMillis());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
