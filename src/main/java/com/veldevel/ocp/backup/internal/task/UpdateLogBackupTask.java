/*
 * Runs one scheduled step that hands log backup updating to the backup task service chosen from
 * the context. cancel does nothing, and rollback returns the context unchanged.
 */
package com.veldevel.ocp.backup.internal.task;

import com.veldevel.ocp.backup.internal.task.schedule.AbstractBackupTask;
import com.veldevel.ocp.core.task.common.Context;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateLogBackupTask extends AbstractBackupTask {
    @Override
    public String getName() {
        return "Update log backup";
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("run {}", getName());
        getBackupTaskService(c).updateLogBackupTask(c);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
