package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Physical backup and restore of a whole cluster through its sys tenant: the cluster-wide backup
 * settings and commands, and queries of the data backup, log archive, piece, restore and clean
 * views. Commands the cluster rejects fail with the cluster's error.
 */
public interface PhysicalBackupOperator {

    /**
     * Statement timeout of the following commands and queries, in seconds.
     */
    void setTimeoutSeconds(long timeoutSeconds);

    void setBackupDestination(String destination);

    void setBackupExpireDays(Long days);

    void setAutoDeleteExpiredBackup(boolean autoDeleteExpiredBackup);

    void startLogBackup();

    void stopLogBackup();

    void startFullDataBackup();

    void startIncrementalDataBackup();

    void cancelDataBackup();

    /**
     * Backs up one tenant to the given destination.
     */
    void startTenantBackup(String tenantName, String destination);

    void setObEsiProcess(Boolean enabled);

    /**
     * The current log archive of every tenant, one task per tenant.
     */
    List<ObLogBackupTask> listLatestClusterLogBackupTask(ObLogBackupTaskQueryParam param);

    Optional<ObLogBackupTask> getLatestTenantLogBackupTask(ObTenantLogBackupTaskQueryParam param);

    /**
     * Data backup tasks of all tenants, latest first.
     */
    List<ObDataBackupTask> listClusterDataBackupTasks(ObBackupTaskQueryParam param);

    /**
     * Data backup tasks of the user tenants only, latest first.
     */
    List<ObDataBackupTask> listClusterDataBackupTasksByTenant(ObBackupTaskQueryParam param);

    List<ObDataBackupTask> listClusterRunningDataBackupTasks();

    /**
     * Failed data backup tasks started within the last given days.
     */
    List<ObDataBackupTask> listClusterFailedDataBackupTasks(int thresholdDays);

    /**
     * The latest successful data backup task of each tenant whose last success ended more than
     * the given days ago.
     */
    List<ObDataBackupTask> listClusterTooOldSuccessfulDataBackupTasks(int thresholdDays);

    /**
     * Running data backup tasks started more than the given minutes ago.
     */
    List<ObDataBackupTask> listTimeoutDataBackupTasks(int timeoutMinutes);

    /**
     * Running log archives whose checkpoint lags more than the given seconds.
     */
    List<ObLogBackupTask> listLongDelayLogBackupTasks(int thresholdSeconds);

    /**
     * The latest data backup task of each tenant.
     */
    List<ObDataBackupTask> listLatestClusterDataBackupTasks();

    /**
     * The latest full data backup of the cluster (the sys tenant's task).
     */
    Optional<ObDataBackupTask> getLatestClusterFullDataBackupTask();

    /**
     * The latest successful full data backup task of each tenant.
     */
    List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTasks();

    List<ObDataBackupTask> listTenantDataBackupTasks(ObTenantBackupTaskQueryParam param);

    void setRestoreThreadNumber(Long restoreThreadNumber);

    void restore(ObRestoreOption restoreOption);

    void recoverTable(ObRestoreOption restoreOption);

    List<ObRestorePreviewItem> restorePreview(ObRestoreOption restoreOption);

    void activateStandbyTenant(String tenantName);

    /**
     * Running and finished restore jobs, latest first.
     */
    List<ObRestoreTask> listRestoreTasks(ObRestoreTaskQueryParam param);

    List<ObRecoverTableTask> listRecoverTableTasks(ObRecoverTableTaskQueryParam param);

    /**
     * Whether the log archive is split into pieces.
     */
    boolean checkLogBackupPieceSwitch();

    Optional<ObRestoreTask> getRestoreTaskByJobId(Long jobId);

    /**
     * Splits the log archive into pieces of the given days.
     */
    void setLogBackupPieceSwitch(long days);

    List<ObBackupPiece> listClusterFrozenBackupPieces();

    Optional<ObBackupPiece> getTenantMaxFrozenBackupPiece(Long obTenantId);

    /**
     * Frozen pieces of a tenant whose checkpoint is at or after the given time, oldest first.
     */
    List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long obTenantId, Date createTime);

    List<ObBackupDeleteTask> listBackupDeleteTasks(ObBackupDeleteTaskQueryParam param);

    long countBackupDeleteTasks(ObBackupDeleteTaskQueryParam param);

    void addRestoreSource(String source);

    void clearRestoreSource();
}
