/*
 * Runs an optional check before a data backup. The check runs only when the context flag
 * "checkBeforeDataBackup" is true; it converts the context into a backup object, parses
 * "dataBackupMode" and passes both to the backup task service for this context. rollback changes
 * nothing.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.core.task.common.Context;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataBackupPreCheckTask extends AbstractBackupTask {

    @Override
    public String getName() {
        return "Pre-check before data backup";
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.debug("run DataBackupPreCheckTask...");
        // Boolean.parseBoolean returns false for null or for any text other than "true" in any
        // case, so a missing flag skips the check.
        if (!Boolean.parseBoolean(c.get("checkBeforeDataBackup"))) {
            log.info("data backup pre check task skipped!");
            return c;
        }
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(c);
        DataBackupMode dataBackupMode = DataBackupMode.fromName(c.get("dataBackupMode"));

        getBackupTaskService(c).checkBeforeDataBackup(ocpBackupObject, dataBackupMode);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
