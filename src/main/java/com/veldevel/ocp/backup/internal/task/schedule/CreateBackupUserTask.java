/*
 * Creates the backup user for the backup object built from the context, through whichever backup
 * task service getBackupTaskService selects; cancel and rollback do nothing.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.core.task.common.Context;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateBackupUserTask extends AbstractBackupTask {
    @Override
    public String getName() {
        return "Create backup user";
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        // The service choice depends on restore_job_id, backupNow and serviceId in the context.
        getBackupTaskService(context).createBackupUser(ocpBackupObject);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }
}
