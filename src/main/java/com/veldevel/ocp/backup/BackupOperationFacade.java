/*
 * Declares the operations callers use for backup and restore. Most of them mirror
 * BackupOperationService one for one. Beyond that service, it adds a restore and a preview that
 * take the combined RestoreTenantParam, a stop of log backup that does not throw, storage trend
 * queries and a target schema check. It does not expose the service's cleanup of sampling
 * inspections, log backup piece switching, destination setup, backup file cleaning or collect file
 * queries.
 */
package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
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
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;
import com.veldevel.ocp.backup.model.dto.response.RecoveryDatabaseTables;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The backup and restore entry point for callers: it routes each request to the logical or
 * physical implementation a cluster uses, and merges the results across clusters when no backup
 * object is given.
 */
public interface BackupOperationFacade {

    DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam dataBackupPreCheckParam);

    BackupCommonResponse backupNow(BackupNowParam backupNowParam);

    /**
     * The online and offline overloads take the same types as the service's abstract restore
     * methods; the combined overload below them has no counterpart in the service.
     */
    RestoreTenantInfo restore(RestoreOnlineTenantRequiredParam param);

    RestoreTenantInfo restore(RestoreOfflineTenantRequiredParam param);

    /**
     * A restore of an online or offline tenant, checked first against the target cluster's multi-tenant licence.
     */
    RestoreTenantInfo restore(RestoreTenantParam restoreTenantParam);

    /**
     * Takes the combined parameter, while the service splits previews into online and offline
     * overloads that throw NotImplementedException by default, so a mode that keeps those defaults
     * cannot serve a preview.
     */
    List<ObRestorePreviewItem> restorePreview(RestoreTenantParam restoreTenantParam);

    /**
     * The RestoreTaskInfo this returns is the input that checkIsRestoreTaskFinished expects.
     */
    RestoreTaskInfo getRunningRestoreTaskInfo(RestoreTenantInfo restoreTenantInfo);

    boolean checkIsRestoreTaskFinished(RestoreTaskInfo restoreTaskInfo);

    ObBackupAbility getObBackupAbility(ObBackupObject obBackupObject);

    /**
     * Returns a Page, as the service does; the statistics variant below also returns a Page here,
     * though the service's statistics method returns a List.
     */
    Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam queryParam);

    /**
     * Data backup tasks for the status statistics, physical backups only.
     */
    Page<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(QueryDataBackupTaskParam queryParam);

    Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam queryParam);

    Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            QueryCleanExpirationDataTaskParam queryParam);

    /**
     * Restores started by users and restores started by sampling inspections are listed by
     * separate calls that take the same query type.
     */
    Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam queryParam);

    Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam queryParam);

    /**
     * The service's default throws NotImplementedException, so a mode that keeps it cannot give a
     * single restore's detail.
     */
    RestoreDetailHistoryTask getRestoreTask(QueryRestoreTaskParam queryParam);

    /**
     * Trend of backup storage for one backup object over the given time window, paged by the
     * Pageable; the variant below covers all clusters instead. BackupOperationService declares
     * neither.
     */
    ObStorageTrend queryStorageTrend(ObBackupObject obBackupObject, OffsetDateTime startTime,
            OffsetDateTime endTime, Pageable pageable);

    ObStorageTrend queryAllClustersStorageTrend(OffsetDateTime startTime, OffsetDateTime endTime,
            Pageable pageable);

    /**
     * The four log backup controls take only the backup object; in the service, suspend and resume
     * throw NotImplementedException by default.
     */
    BackupCommonResponse startLogBackup(ObBackupObject obBackupObject);

    BackupCommonResponse stopLogBackup(ObBackupObject obBackupObject);

    BackupCommonResponse suspendLogBackup(ObBackupObject obBackupObject);

    BackupCommonResponse resumeLogBackup(ObBackupObject obBackupObject);

    /**
     * Like stopLogBackup, but a failure comes back as a failed result instead of an exception.
     */
    BackupCommonResponse stopLogBackupNoException(ObBackupObject obBackupObject);

    /**
     * Returns nothing, so a failed cancel can only surface as an exception.
     */
    void cancelRestoreTask(ObBackupObject obBackupObject, Long taskId);

    /**
     * Restore sources are kept per restore cluster id: they are added as a list and cleared with
     * the cluster id alone. Both calls throw by default in the service.
     */
    void addRestoreSources(Long restoreClusterId, List<String> restoreSources);

    void clearRestoreSource(Long restoreClusterId);

    /**
     * Takes the same query type as listDataBackupTasks but returns a plain List, not a Page.
     */
    List<DataBackupHistoryWrapperTask> listOverviewBackupTasks(QueryDataBackupTaskParam queryParam);

    /**
     * The database and table lookups share one parameter type and one result type; both throw
     * NotImplementedException by default in the service.
     */
    RecoveryDatabaseTables getRecoveryDatabases(GetRecoveryDatabaseTablesParam param);

    RecoveryDatabaseTables getRecoveryTables(GetRecoveryDatabaseTablesParam param);

    /**
     * Only an online restore can be checked, since no offline or combined overload is declared;
     * the service has no such method.
     */
    TargetSchemaCheckResult checkTargetSchema(RestoreOnlineTenantRequiredParam param);
}
