/*
 * Starts log backup when the context flag "startLogBackup" is "true", and otherwise returns the
 * context unchanged. It resolves the backup object and trigger type and calls the doBeforeStart
 * hook, which is empty here and is overridden by subclasses. It then starts log backup through the
 * service chosen for the context and waits until it has started. Finally it stores the returned
 * records as JSON under "logBackupRecordList".
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.operation.IBackupTaskService;
import com.veldevel.ocp.backup.internal.operation.model.LogBackupRecord;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartLogBackupTask extends AbstractBackupTask {

    @Override
    public String getName() {
        return "Start log backup if necessary";
    }

    @Override
    public void cancel() {
    }

    /**
     * Hook run after the context is parsed and before the service is fetched and log backup
     * starts; by default it does nothing.
     */
    public void doBeforeStart(Context context) {
    }

    @Override
    public Context run(Context context) {
        log.debug("run StartLogBackupTask...");

        // Boolean.parseBoolean returns false for a missing value or anything other than "true" in
        // any case, so an absent flag skips the step.
        if (!Boolean.parseBoolean(context.get("startLogBackup"))) {
            log.info("start log backup task skipped!");
            return context;
        }

        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        BackupTaskTriggerType backupTaskTriggerType = BackupTaskTriggerType.fromName(context.get("triggerType"));
        doBeforeStart(context);
        IBackupTaskService backupTaskService = getBackupTaskService(context);

        List<LogBackupRecord> logBackupRecordList =
                backupTaskService.startLogBackup(ocpBackupObject, backupTaskTriggerType);
        log.info("start log backup task for tenant id list: {}", logBackupRecordList);

        // The records are written to the context only after this wait returns, so later steps see
        // them only once log backup has started.
        backupTaskService.waitLogBackupStarted(ocpBackupObject, backupTaskTriggerType);

        // Set the value of context variable 'logBackupRecordList'.
        context.put("logBackupRecordList", JsonUtils.toJsonString(logBackupRecordList));

        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

}
