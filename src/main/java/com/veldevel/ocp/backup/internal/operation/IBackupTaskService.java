package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreparationStageCheckResult;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.internal.operation.model.LogBackupRecord;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.core.task.common.Context;

import java.util.List;
import java.util.Map;

/**
 * The backup work the task steps ask for, done by the physical or the logical backup service.
 */
public interface IBackupTaskService {

    void createBackupUser(OcpBackupObject ocpBackupObject);

    /**
     * Starts log backup where it is not running and returns what was found for each tenant.
     */
    List<LogBackupRecord> startLogBackup(OcpBackupObject ocpBackupObject, BackupTaskTriggerType backupTaskTriggerType);

    void updateLogBackupTask(Context context);

    void updateLogBackupTaskWhenBackupStorageChanged(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo obBackupStorageBaseInfo, boolean needToStartIfNoOldTask);

    void checkBeforeDataBackup(OcpBackupObject ocpBackupObject, DataBackupMode dataBackupMode);

    /**
     * Throws when the stage is not satisfied.
     */
    void checkPreparationStage(OcpBackupObject ocpBackupObject, PreparationStageForDataBackup preparationStage);

    DataBackupPreparationStageCheckResult checkPreparationStageResult(OcpBackupObject ocpBackupObject,
            PreparationStageForDataBackup preparationStage);

    void waitLogBackupStarted(OcpBackupObject ocpBackupObject, BackupTaskTriggerType backupTaskTriggerType);

    void waitLogBackupStopped(OcpBackupObject ocpBackupObject);

    /**
     * Starts a data backup; the result maps OB tenant ids to the data sets recorded for them.
     */
    Map<Long, Long> triggerDataBackup(OcpBackupObject ocpBackupObject, DataBackupTriggerInfo dataBackupTriggerInfo);

    void triggerRestore(OcpBackupObject ocpBackupObject, RestoreTenantInfo restoreTenantInfo);
}
