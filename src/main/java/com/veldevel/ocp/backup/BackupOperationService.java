/*
 * Declares the backup and restore work that one backup mode does. The abstract methods are the
 * ones every mode must supply. The methods with throwing defaults mark what a mode may leave out:
 * restore preview, collect statistics, single restore detail, suspending and resuming log backup,
 * restore sources, and database and table lookups. It also declares cleanup of sampling
 * inspections, log backup piece switching, destination setup, backup file cleaning and collect
 * file queries, which BackupOperationFacade does not expose.
 */
package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.RestoreDetailHistoryTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTaskInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.GetRecoveryDatabaseTablesParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.ObBackupCollectFile;
import com.veldevel.ocp.backup.model.dto.response.RecoveryDatabaseTables;
import com.veldevel.ocp.core.exception.NotImplementedException;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Backup and restore operations of one backup mode (logical or physical) on the clusters that use
 * it. Operations a mode does not offer throw NotImplementedException by default.
 */
public interface BackupOperationService {

    DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam dataBackupPreCheckParam);

    BackupCommonResponse backupNow(BackupNowParam backupNowParam);

    /**
     * Online and offline restores are separate abstract overloads, so every mode must accept both
     * kinds.
     */
    RestoreTenantInfo restore(RestoreOnlineTenantRequiredParam param);

    RestoreTenantInfo restore(RestoreOfflineTenantRequiredParam param);

    /**
     * The default means a mode offers no preview of online restores unless it overrides this.
     */
    default List<ObRestorePreviewItem> restorePreview(RestoreOnlineTenantRequiredParam param) {
        throw new NotImplementedException();
    }

    /**
     * This is overridden apart from the online preview, so a mode may offer one kind of preview
     * without the other.
     */
    default List<ObRestorePreviewItem> restorePreview(RestoreOfflineTenantRequiredParam param) {
        throw new NotImplementedException();
    }

    /**
     * The RestoreTaskInfo returned here is the input for checkIsRestoreTaskFinished and for the
     * cleanup of sampling inspections.
     */
    RestoreTaskInfo getRunningRestoreTaskInfo(RestoreTenantInfo restoreTenantInfo);

    boolean checkIsRestoreTaskFinished(RestoreTaskInfo restoreTaskInfo);

    /**
     * Drops the tenant a sampling inspection restored, and the restore's leftovers on the cluster.
     */
    void cleanSamplingInspectRestoreTenantAndDirtyData(RestoreTaskInfo restoreTaskInfo);

    ObBackupAbility getObBackupAbility(ObBackupObject obBackupObject);

    Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam queryParam);

    /**
     * Data backup tasks for the status statistics; only physical backups keep them.
     */
    default List<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(
            QueryDataBackupTaskParam queryParam) {
        // Returns a List, while the facade's method of the same name returns a Page.
        throw new NotImplementedException();
    }

    Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam queryParam);

    Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(QueryCleanExpirationDataTaskParam param);

    Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam queryParam);

    /**
     * Restores started by a sampling inspection; {@link #listRestoreTasks} lists the ones a user started.
     */
    Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam queryParam);

    /**
     * A mode without per-task restore detail keeps this default and throws.
     */
    default RestoreDetailHistoryTask getRestoreTask(QueryRestoreTaskParam queryParam) {
        throw new NotImplementedException();
    }

    /**
     * Starting and stopping log backup are abstract, so every mode must implement them.
     */
    BackupCommonResponse startLogBackup(ObBackupObject obBackupObject);

    BackupCommonResponse stopLogBackup(ObBackupObject obBackupObject);

    /**
     * Suspending log backup is optional; a mode that keeps this default throws.
     */
    default BackupCommonResponse suspendLogBackup(ObBackupObject obBackupObject) {
        throw new NotImplementedException();
    }

    /**
     * Resuming is overridden separately from suspending, so a mode could offer only one of the
     * two.
     */
    default BackupCommonResponse resumeLogBackup(ObBackupObject obBackupObject) {
        throw new NotImplementedException();
    }

    void cancelRestoreTask(ObBackupObject obBackupObject, Long taskId);

    /**
     * Managing restore sources is optional per mode; clearing takes only the restore cluster id.
     */
    default void addRestoreSources(Long restoreClusterId, List<String> restoreSources) {
        throw new NotImplementedException();
    }

    default void clearRestoreSource(Long restoreClusterId) {
        throw new NotImplementedException();
    }

    /**
     * This method and the three after it are abstract and are not declared on
     * BackupOperationFacade, so every mode implements them, but callers of the facade cannot reach
     * them through it.
     */
    void openLogBackupPieceSwitch(ObBackupObject obBackupObject, Long days);

    void setBackupDestination(ObBackupObject obBackupObject);

    void cleanBackupFile(ObBackupObject obBackupObject, RetainMode retainMode);

    ObBackupCollectFile queryCollectFile(ObBackupObject obBackupObject);

    /**
     * Abstract and returns a List, matching the facade's overview method.
     */
    List<DataBackupHistoryWrapperTask> listOverviewBackupTasks(QueryDataBackupTaskParam queryParam);

    /**
     * The database lookup and the table lookup share a parameter type, and each is optional per
     * mode.
     */
    default RecoveryDatabaseTables getRecoveryDatabases(GetRecoveryDatabaseTablesParam param) {
        throw new NotImplementedException();
    }

    default RecoveryDatabaseTables getRecoveryTables(GetRecoveryDatabaseTablesParam param) {
        throw new NotImplementedException();
    }
}
