/*
 * Each call resolves a task accessor for the cluster and reads or writes meta database rows
 * through it; the service itself keeps no state between calls. Starting or stopping log backup is
 * split into a request, which sets the stop flag or inserts the row, and a polling wait that
 * rereads the same row. Listing methods convert meta rows into the shared response models tagged
 * LOGICAL_BACKUP. Data and log backups are paged in SQL, with a second unpaged query for the
 * total, while restores are merged from two tables and paged in memory.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.LogBackupTaskType;
import com.veldevel.ocp.backup.enums.LogicalRestoreTaskStatus;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.RestoreHistoryEntity;
import com.veldevel.ocp.backup.internal.agent.metadb.RestoreTaskEntity;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.obsdk.BackupTaskAccessor;
import com.veldevel.ocp.backup.internal.obsdk.factory.BackupAccessorFactoryImpl;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.obsdk.model.LogicalObLogBackupTask;
import com.veldevel.ocp.backup.internal.obsdk.model.RestoreHistoryWrapperTask;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreparationStageCheckResult;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.internal.operation.model.LogBackupRecord;
import com.veldevel.ocp.backup.internal.operation.utils.BackupSqlBuilder;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Logical backup and restore, done by the backup agents of the cluster's backup service: this service
 * writes requests into the agents' meta database and reads back their progress. A cluster has one log
 * backup row there, which stop_flag stops and resumes; a data backup or restore is a new row the agents
 * pick up.
 */
@Slf4j
@Service
public class LogicalBackupTaskService implements IBackupTaskService {

    /**
     * Base query that backupSqlBuilder extends with the query params. current_time is quoted with
     * backticks because it is a MySQL keyword and would otherwise be read as the function.
     */
    private static final String DATA_BACKUP_HISTORY_SQL = "SELECT cluster_name, tenant_id, data_version, backup_uri, "
            + "start_time, `current_time`, finish_time, agent_server_ip, status, error_msg FROM "
            + BackupTaskAccessor.DATA_BACKUP_HISTORY_TABLE;
    /**
     * Base query for log backup rows, shared by the page query and the count query in
     * listLogBackupTasks.
     */
    private static final String INC_BACKUP_SQL = "SELECT * FROM " + BackupTaskAccessor.INC_BACKUP_TABLE;
    /**
     * Running restore jobs, read alongside the history table in queryRestoreTasks, where a running
     * row wins over a history row of the same job id.
     */
    private static final String RUNNING_RESTORE_SQL = "SELECT create_time, modify_time, job_id, backup_cluster_name,"
            + "backup_tenant_name,restore_cluster_name,restore_tenant_user_name,restore_tenant_name,"
            + "restore_config_url,oss_endpoint,locality,pool_list,primary_zone,restore_uri,major_version,"
            + "restore_end_time,restore_real_time,status,stop_flag,error_msg FROM oceanbase_restore";
    /**
     * Finished jobs; these are filtered on job_create_time, while the running query uses
     * create_time.
     */
    private static final String RESTORE_HISTORY_SQL = "SELECT job_id,job_type,job_create_time,job_finish_time,"
            + "backup_cluster_name,backup_tenant_name,restore_cluster_name,restore_tenant_name,restore_uri,"
            + "major_version,restore_end_time,restore_server,checkpoint,status,error_msg "
            + "FROM oceanbase_restore_history";

    /**
     * Backup type written with each data backup request, by both triggerDataBackup and
     * triggerDataBackupNow.
     */
    private static final String BASE_BACKUP_TYPE = "base";

    /**
     * Log backup waits poll every 30 seconds, at most 20 times.
     */
    private static final long LOG_BACKUP_SLEEP_SECONDS = 30L;
    /**
     * The check runs up to 20 times with 19 sleeps between, so a wait gives up after about 9.5
     * minutes of sleeping plus query time.
     */
    private static final int LOG_BACKUP_ATTEMPT_NUMBER = 20;

    @Autowired
    private BackupAccessorFactoryImpl backupAccessorFactory;

    @Autowired
    private BackupObOpsService backupObOpsService;

    @Autowired
    private BackupSqlBuilder backupSqlBuilder;

    @Autowired
    private DataBackupProcessCoordinator dataBackupProcessCoordinator;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Override
    public void createBackupUser(OcpBackupObject ocpBackupObject) {
        // Delegated to the ops service for the whole cluster, whatever tenant the object names.
        backupObOpsService.createBackupUserOnCluster(ocpBackupObject.getClusterId());
    }

    /**
     * The cluster's log backup is started or resumed; the single record tells whether it was running.
     */
    @Override
    public List<LogBackupRecord> startLogBackup(OcpBackupObject ocpBackupObject,
            BackupTaskTriggerType backupTaskTriggerType) {
        // The cluster's single log backup row, or null when there is none yet.
        LogicalObLogBackupTask task = accessor(ocpBackupObject).getClusterIncBackupTask(ocpBackupObject.getClusterName());
        // A null row, a set stop flag or any status other than RUNNING counts as stopped.
        LogBackupTaskStatus before = isRunning(task) ? LogBackupTaskStatus.RUNNING : LogBackupTaskStatus.STOPPED;
        if (before != LogBackupTaskStatus.RUNNING) {
            // updateIncBackupTask returns without writing when the cluster has no logical service,
            // so a STOPPED record does not prove that a start was written.
            updateIncBackupTask(ocpBackupObject, LogBackupTaskType.START);
        }
        // The record carries the status found before any start, reported under the sys tenant's id
        // and name for the whole cluster.
        return Collections.singletonList(new LogBackupRecord(ocpBackupObject.getClusterId(), 0L,
                BackupConstants.SYS_TENANT_ID, BackupConstants.SYS_TENANT_NAME, before));
    }

    /**
     * Moves the log backups of every strategy served by the context's backup service to that strategy's
     * current storage, after the service's agents got a new configuration.
     */
    @Override
    public void updateLogBackupTask(Context context) {
        // The context value is parsed as a long; a missing or non-numeric serviceId makes
        // Long.valueOf throw NumberFormatException.
        Long serviceId = Long.valueOf(context.get("serviceId"));
        for (OcpBackupStrategy strategy : backupStrategyService.listStrategiesByServiceId(serviceId)) {
            // Only logical strategies are moved; all others are skipped.
            if (!strategy.isLogical()) {
                continue;
            }
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                    new ObBackupObject(strategy.getClusterId()));
            // With false, a cluster with no log backup row gets none here, so only existing log
            // backups move.
            updateLogBackupTaskWhenBackupStorageChanged(ocpBackupObject, strategy.getObBackupStorageBaseInfo(), false);
        }
    }

    /**
     * Points the cluster's log backup at the new storage and resumes it; with no log backup yet, one is
     * added only when asked to.
     */
    @Override
    public void updateLogBackupTaskWhenBackupStorageChanged(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo obBackupStorageBaseInfo, boolean needToStartIfNoOldTask) {
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        String clusterName = ocpBackupObject.getClusterName();
        String backupUri = obBackupStorageBaseInfo.getCompleteStorageUrl();
        if (accessor.getClusterIncBackupTask(clusterName) != null) {
            // The URI is changed before the stop flag is cleared, so the resumed log backup
            // already points at the new storage.
            accessor.updateIncBackupUri(clusterName, backupUri);
            accessor.updateIncBackupStopFlag(clusterName, false);
        } else if (needToStartIfNoOldTask) {
            // A tenant-dimension object limits the new log backup to its tenant; otherwise the
            // white list is empty, which covers all tenants.
            accessor.insertIncBackupTask(clusterName, tenantWhiteList(ocpBackupObject), backupUri);
        }
        // Logged whether a row was updated, added or neither.
        log.info("logical log backup of {} moved to {}", clusterName, backupUri);
    }

    /**
     * A logical data backup may not start while another is in progress.
     */
    @Override
    public void checkBeforeDataBackup(OcpBackupObject ocpBackupObject, DataBackupMode dataBackupMode) {
        // Every data backup mode is refused while the agents hold an unfinished data backup of the
        // cluster.
        if (getBaseBackupCount(ocpBackupObject) > 0) {
            throw new UnexpectedException(ErrorCodes.BACKUP_BASE_BACKUP_IS_DOING);
        }
    }

    @Override
    public void checkPreparationStage(OcpBackupObject ocpBackupObject, PreparationStageForDataBackup preparationStage) {
        // A failed stage raises its prompt as the error argument; a passed stage returns without
        // effect.
        DataBackupPreparationStageCheckResult result = checkPreparationStageResult(ocpBackupObject, preparationStage);
        if (result.isNotReady()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED,
                    new Object[] {result.getPromptMessage()});
        }
    }

    /**
     * Only the cluster upgrade matters to a logical backup; every other stage counts as passed.
     */
    @Override
    public DataBackupPreparationStageCheckResult checkPreparationStageResult(OcpBackupObject ocpBackupObject,
            PreparationStageForDataBackup preparationStage) {
        if (preparationStage == PreparationStageForDataBackup.UPGRADED) {
            // The tenant id is passed on, but the upgrade check reads a cluster parameter, so the
            // result holds for the whole cluster.
            return dataBackupProcessCoordinator.checkStage(ocpBackupObject.getClusterId(),
                    ocpBackupObject.getObTenantId(), preparationStage);
        }
        return DataBackupPreparationStageCheckResult.builder().stage(preparationStage).ready(true).build();
    }

    @Override
    public void waitLogBackupStarted(OcpBackupObject ocpBackupObject, BackupTaskTriggerType backupTaskTriggerType) {
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        // The row is read again on each poll through one accessor made before the wait. The wait
        // fails after the attempts in waitFor run out or on interrupt.
        if (!waitFor(() -> isRunning(accessor.getClusterIncBackupTask(ocpBackupObject.getClusterName())))) {
            throw new UnexpectedException(ErrorCodes.BACKUP_START_LOG_BACKUP_FAILED,
                    new Object[] {"logical log backup not started"});
        }
    }

    @Override
    public void waitLogBackupStopped(OcpBackupObject ocpBackupObject) {
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        // Succeeds once the row is gone, its stop flag is set or its status is no longer RUNNING,
        // as isRunning judges.
        if (!waitFor(() -> !isRunning(accessor.getClusterIncBackupTask(ocpBackupObject.getClusterName())))) {
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED,
                    new Object[] {"logical log backup not stopped"});
        }
    }

    /**
     * Asks the agents for a data backup to the strategy's storage; logical backups record no data set.
     */
    @Override
    public Map<Long, Long> triggerDataBackup(OcpBackupObject ocpBackupObject,
            DataBackupTriggerInfo dataBackupTriggerInfo) {
        // The strategy is looked up by the OCP tenant id, while the request row takes the OB
        // tenant id or 0.
        OcpBackupStrategy strategy =
                backupStrategyService.nullSafeGetStrategy(ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId());
        accessor(ocpBackupObject).insertDataBackup(ocpBackupObject.getClusterName(), obTenantIdOrZero(ocpBackupObject),
                BASE_BACKUP_TYPE, strategy.getObBackupStorageBaseInfo().getCompleteStorageUrl());
        // Empty map: no OB tenant id is mapped to a data set.
        return Collections.emptyMap();
    }

    /**
     * Logical restores are not started by a restore step; they are created with createRestoreTask.
     */
    @Override
    public void triggerRestore(OcpBackupObject ocpBackupObject, RestoreTenantInfo restoreTenantInfo) {
        throw new IllegalStateException("triggerRestore should not be called for logical backup!");
    }

    /**
     * Data backups of the cluster the agents have not finished.
     */
    public long getBaseBackupCount(OcpBackupObject ocpBackupObject) {
        // Counted in the agents' meta database by cluster name, across all its tenants.
        return accessor(ocpBackupObject).countRunningDataBackup(ocpBackupObject.getClusterName());
    }

    public void triggerDataBackupNow(OcpBackupObject ocpBackupObject, ObBackupServiceStorageConfig storageConfig) {
        // The accessor comes from the given storage config rather than from the cluster's
        // strategy, so the request goes to that config's meta database along with its storage URL.
        BackupTaskAccessor accessor = backupAccessorFactory.createTaskAccessorFromObBackupServiceStorageConfig(storageConfig);
        accessor.insertDataBackup(ocpBackupObject.getClusterName(), obTenantIdOrZero(ocpBackupObject), BASE_BACKUP_TYPE,
                storageConfig.getObBackupStorageBaseInfo().getCompleteStorageUrl());
        log.info("logical data backup of {} requested", ocpBackupObject.getClusterName());
    }

    /**
     * Starts or stops the cluster's log backup. A START with no log backup yet adds one to the
     * strategy's storage; a STOP with none does nothing, and so does a cluster with no logical strategy.
     */
    public void updateIncBackupTask(OcpBackupObject ocpBackupObject, LogBackupTaskType logBackupTaskType) {
        OcpBackupStrategyEntity strategyEntity =
                backupStrategyService.getClusterStrategyEntityOrReturnNull(ocpBackupObject.getClusterId());
        // A strategy with an empty service config name is treated as having no logical backup
        // service, so both START and STOP return without writing.
        if (strategyEntity == null || StringUtils.isEmpty(strategyEntity.getServiceConfigName())) {
            log.info("cluster {} has no logical backup service, skip {} log backup", ocpBackupObject.getClusterName(),
                    logBackupTaskType.getValue());
            return;
        }
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        String clusterName = ocpBackupObject.getClusterName();
        LogicalObLogBackupTask task = accessor.getClusterIncBackupTask(clusterName);
        if (logBackupTaskType == LogBackupTaskType.STOP) {
            if (task != null) {
                // Stopping only sets the flag; the row and its URI stay for a later resume.
                accessor.updateIncBackupStopFlag(clusterName, true);
            }
            return;
        }
        if (task == null) {
            // A new row takes the strategy's current storage URL and the tenant white list.
            OcpBackupStrategy strategy = backupStrategyService.nullSafeGetStrategy(ocpBackupObject.getClusterId(),
                    ocpBackupObject.getTenantId());
            accessor.insertIncBackupTask(clusterName, tenantWhiteList(ocpBackupObject),
                    strategy.getObBackupStorageBaseInfo().getCompleteStorageUrl());
        } else {
            // An existing row resumes at its stored URI; only the flag changes.
            accessor.updateIncBackupStopFlag(clusterName, false);
        }
    }

    /**
     * A restore job with its data and log phases as a restore task. A running job reports which phase
     * runs, and a failed one which phase failed.
     */
    public RestoreHistoryTask convertToRestoreHistoryTask(RestoreHistoryWrapperTask wrapperTask) {
        // The job's own row gives ids, names and times; the data and log phase rows only feed the
        // status.
        RestoreHistoryEntity info = wrapperTask.getRestoreInfo();
        // Trigger type is NORMAL for every logical job, and times are converted in the server's
        // default zone.
        return RestoreHistoryTask.builder()
                .id(info.getJobId())
                .triggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL.getValue())
                .backupMode(BackupMode.LOGICAL_BACKUP)
                .createTime(toOffsetDateTime(info.getJobCreateTime()))
                .finishTime(toOffsetDateTime(info.getJobFinishTime()))
                .backupClusterName(info.getBackupClusterName())
                .backupTenantName(info.getBackupTenantName())
                .restoreClusterName(info.getRestoreClusterName())
                .restoreTenantName(info.getRestoreTenantName())
                .restoreEndTime(toOffsetDateTime(info.getRestoreEndTime()))
                .restoreUri(info.getRestoreUri())
                .status(restoreStatus(wrapperTask))
                .errorMsg(info.getErrorMsg())
                .build();
    }

    /**
     * Adds a restore job for the agents of the backup cluster's service and records its job id on the
     * restore info.
     */
    public void createRestoreTask(RestoreTenantInfo restoreTenantInfo, String backupClusterName,
            String restoreClusterName, OffsetDateTime restoreEndTime, String restoreConfigUrl, String password,
            BackupStorageConnectInfo backupStorageConnectInfo) {
        // Built from the backup cluster id, so the job is written through the accessor of the
        // backup cluster's strategy, not the restore cluster's.
        OcpBackupObject backupObject = backupModelConvertService.convertToOcpBackupObject(
                new ObBackupObject(restoreTenantInfo.getBackupClusterId()));
        RestoreTaskEntity task = new RestoreTaskEntity();
        task.setBackupClusterName(backupClusterName);
        task.setBackupTenantName(restoreTenantInfo.getBackupTenantName());
        task.setRestoreClusterName(restoreClusterName);
        task.setRestoreTenantName(restoreTenantInfo.getRestoreTenantName());
        // A null end time stays null on the row.
        task.setRestoreEndTime(restoreEndTime == null ? null : Timestamp.from(restoreEndTime.toInstant()));
        task.setRestoreUri(backupStorageConnectInfo.getUri());
        // The job starts as LOGICAL_RUNNING; restoreStatus later refines this from the phase rows.
        task.setStatus(LogicalRestoreTaskStatus.LOGICAL_RUNNING.getValue());
        // User, password, endpoint and resource settings go to the accessor with the row, and the
        // id it returns becomes the job id.
        Long jobId = accessor(backupObject).createRestoreTask(task,
                com.veldevel.ocp.backup.constants.BackupConstants.ROOT_USER_NAME, restoreConfigUrl, password,
                backupStorageConnectInfo.getEndpoint(), restoreTenantInfo.getRestorePoolListStr(),
                restoreTenantInfo.getRestorePrimaryZone(), restoreTenantInfo.getRestoreLocality());
        // Callers read the job id back from the same restoreTenantInfo.
        restoreTenantInfo.setRestoreJobId(jobId);
        log.info("logical restore job {} created, restore tenant {}.{}", jobId, restoreClusterName,
                restoreTenantInfo.getRestoreTenantName());
    }

    public Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam queryParam) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(queryParam.getObBackupObject());
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        Pageable pageable = queryParam.getPageable();
        // Fetched with the page's limits; each row is tagged with the OCP and OB cluster ids of
        // the queried object.
        List<DataBackupHistoryWrapperTask> content = accessor.getDataBackupHistory(
                        backupSqlBuilder.buildDataBackupTaskSql(DATA_BACKUP_HISTORY_SQL, queryParam, pageable))
                .stream().map(entity -> toDataBackupTask(entity, ocpBackupObject)).collect(Collectors.toList());
        // For a paged request the total comes from running the same query unpaged and counting its
        // rows: a page of 10 out of 35 rows gives content 10 and total 35. Unpaged, the content
        // size is the total.
        long total = isPaged(pageable) ? accessor.getDataBackupHistory(
                backupSqlBuilder.buildDataBackupTaskSql(DATA_BACKUP_HISTORY_SQL, queryParam, Pageable.unpaged())).size()
                : content.size();
        // A null pageable is replaced by Pageable.unpaged so PageImpl gets a non-null value.
        return new PageImpl<>(content, pageable == null ? Pageable.unpaged() : pageable, total);
    }

    public Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam queryParam) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(queryParam.getObBackupObject());
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        Pageable pageable = queryParam.getPageable();
        // Taken once, so every row of the page gets the same check time for its delay.
        OffsetDateTime now = OffsetDateTime.now();
        List<LogBackupWrapperTask> content = accessor.getIncBackupTask(
                        backupSqlBuilder.buildLogBackupTaskSql(INC_BACKUP_SQL, queryParam, pageable))
                .stream().map(task -> toLogBackupTask(BackupTaskAccessor.toWrapperTask(task, now), ocpBackupObject))
                .collect(Collectors.toList());
        // Total counted the same way as for data backups.
        long total = isPaged(pageable) ? accessor.getIncBackupTask(
                backupSqlBuilder.buildLogBackupTaskSql(INC_BACKUP_SQL, queryParam, Pageable.unpaged())).size()
                : content.size();
        return new PageImpl<>(content, pageable == null ? Pageable.unpaged() : pageable, total);
    }

    /**
     * Running and finished restore jobs where the cluster restored from or to, newest first; a job in
     * both lists is shown as running.
     */
    public Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam queryParam) {
        List<RestoreHistoryTask> tasks = queryRestoreTasks(queryParam);
        Pageable pageable = queryParam.getPageable();
        // Restores are queried in full and paged here in memory.
        if (!isPaged(pageable)) {
            return new PageImpl<>(tasks, pageable == null ? Pageable.unpaged() : pageable, tasks.size());
        }
        // Example: offset 40, page size 20 and 45 tasks give from 40 and to 45, a last page of 5.
        // An offset past the end is clamped to the list size before the int cast and gives an
        // empty page.
        int from = (int) Math.min(pageable.getOffset(), tasks.size());
        int to = Math.min(from + pageable.getPageSize(), tasks.size());
        // The sublist is copied so the page does not hold a view of the full list.
        return new PageImpl<>(new ArrayList<>(tasks.subList(from, to)), pageable, tasks.size());
    }

    /**
     * The restore jobs restored from the cluster, matched on the backup cluster name only.
     */
    public List<RestoreHistoryTask> listRestoreTasksOnlyMatchWithBackupClusterName(QueryRestoreTaskParam queryParam) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(queryParam.getObBackupObject());
        // Jobs restored into the cluster from another cluster are dropped.
        return queryRestoreTasks(queryParam).stream()
                .filter(task -> StringUtils.equals(task.getBackupClusterName(), ocpBackupObject.getClusterName()))
                .collect(Collectors.toList());
    }

    private List<RestoreHistoryTask> queryRestoreTasks(QueryRestoreTaskParam queryParam) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(queryParam.getObBackupObject());
        BackupTaskAccessor accessor = accessor(ocpBackupObject);
        // Keyed by job id in insertion order, so each job appears once.
        Map<Long, RestoreHistoryTask> tasks = new LinkedHashMap<>();
        accessor.getRunningRestoreTask(backupSqlBuilder.buildRestoreTaskSql(RUNNING_RESTORE_SQL, queryParam,
                        BackupSqlBuilder.CREATE_TIME_COLUMN_NAME, Pageable.unpaged()))
                .forEach(task -> tasks.put(task.getRestoreInfo().getJobId(), convertToRestoreHistoryTask(task)));
        accessor.getRestoreHistoryTask(backupSqlBuilder.buildRestoreTaskSql(RESTORE_HISTORY_SQL, queryParam,
                        BackupSqlBuilder.JOB_CREATE_TIME_COLUMN_NAME, Pageable.unpaged()))
                .forEach(task -> tasks.putIfAbsent(task.getRestoreInfo().getJobId(), convertToRestoreHistoryTask(task)));
        // Only jobs backed up from the queried cluster get its cluster id; others get null. The
        // list is ordered newest create time first, with jobs that have no create time last.
        return tasks.values().stream()
                .peek(task -> task.setBackupClusterId(StringUtils.equals(task.getBackupClusterName(),
                        ocpBackupObject.getClusterName()) ? ocpBackupObject.getClusterId() : null))
                .sorted(Comparator.comparing(RestoreHistoryTask::getCreateTime,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }

    /**
     * The logical status of a job: a running job tells its phase and a failed job the phase that failed.
     */
    private static String restoreStatus(RestoreHistoryWrapperTask wrapperTask) {
        String status = wrapperTask.getRestoreInfo().getStatus();
        RestoreHistoryEntity data = wrapperTask.getRestoreBaseDataInfo();
        RestoreHistoryEntity inc = wrapperTask.getRestoreIncDataInfo();
        // While running, a present log phase row means the log phase has begun; otherwise the data
        // phase is running.
        if (LogicalRestoreTaskStatus.LOGICAL_RUNNING.getValue().equals(status)) {
            return inc != null ? LogicalRestoreTaskStatus.LOGICAL_INC_RESTORE.getValue()
                    : LogicalRestoreTaskStatus.LOGICAL_BASE_RESTORE.getValue();
        }
        if (LogicalRestoreTaskStatus.LOGICAL_FAIL.getValue().equals(status)) {
            // The log phase is checked first, so a failure in both phases reports
            // LOGICAL_INC_FAIL. A phase counts as failed when its status contains FAIL in any
            // case.
            if (inc != null && StringUtils.containsIgnoreCase(inc.getStatus(), "FAIL")) {
                return LogicalRestoreTaskStatus.LOGICAL_INC_FAIL.getValue();
            }
            if (data != null && StringUtils.containsIgnoreCase(data.getStatus(), "FAIL")) {
                return LogicalRestoreTaskStatus.LOGICAL_BASE_FAIL.getValue();
            }
        }
        // Other statuses, and a failed job with no failing phase row, pass through unchanged.
        return status;
    }

    private DataBackupHistoryWrapperTask toDataBackupTask(DataBackupHistoryEntity entity,
            OcpBackupObject ocpBackupObject) {
        DataBackupHistoryWrapperTask task = new DataBackupHistoryWrapperTask();
        task.setClusterId(ocpBackupObject.getClusterId());
        task.setObClusterId(ocpBackupObject.getObClusterId());
        task.setClusterName(entity.getClusterName());
        task.setObTenantId(entity.getTenantId());
        task.setDataVersion(entity.getDataVersion());
        task.setStartTime(toOffsetDateTime(entity.getStartTime()));
        task.setFinishTime(toOffsetDateTime(entity.getFinishTime()));
        task.setBackupUri(entity.getBackupUri());
        task.setStatus(entity.getStatus());
        task.setErrorMsg(entity.getErrorMsg());
        task.setBackupMode(BackupMode.LOGICAL_BACKUP);
        // A null or zero tenant id means cluster level, matching obTenantIdOrZero, which writes 0
        // for cluster-level requests.
        task.setBackupDimension(entity.getTenantId() == null || entity.getTenantId() == 0L
                ? BackupDimension.CLUSTER : BackupDimension.TENANT);
        return task;
    }

    private static LogBackupWrapperTask toLogBackupTask(LogBackupInnerWrapperTask source,
            OcpBackupObject ocpBackupObject) {
        LogBackupWrapperTask task = new LogBackupWrapperTask();
        // Copies properties of matching name and type, then sets the cluster ids and the backup
        // mode on top.
        BeanUtils.copyProperties(source, task);
        task.setClusterId(ocpBackupObject.getClusterId());
        task.setObClusterId(ocpBackupObject.getObClusterId());
        task.setBackupMode(BackupMode.LOGICAL_BACKUP);
        return task;
    }

    private BackupTaskAccessor accessor(OcpBackupObject ocpBackupObject) {
        // Resolved from the object's strategy on each call.
        return backupAccessorFactory.createTaskAccessorFromOcpBackupObjectWithStrategy(ocpBackupObject);
    }

    private static boolean isRunning(LogicalObLogBackupTask task) {
        // A null stop flag counts as not stopped; a set flag counts as stopped even while the
        // status still reads RUNNING.
        return task != null && !Boolean.TRUE.equals(task.getStopFlag())
                && LogBackupTaskStatus.fromValue(task.getStatus()) == LogBackupTaskStatus.RUNNING;
    }

    private static String tenantWhiteList(OcpBackupObject ocpBackupObject) {
        // The empty string stands for all tenants of the cluster.
        return ocpBackupObject.getBackupDimension() == BackupDimension.TENANT ? ocpBackupObject.getTenantName() : "";
    }

    private static long obTenantIdOrZero(OcpBackupObject ocpBackupObject) {
        // 0 stands for the whole cluster; a tenant-dimension object without an OB tenant id also
        // falls back to 0.
        return ocpBackupObject.getBackupDimension() == BackupDimension.TENANT && ocpBackupObject.getObTenantId() != null
                ? ocpBackupObject.getObTenantId() : 0L;
    }

    private static boolean isPaged(Pageable pageable) {
        return pageable != null && pageable.isPaged();
    }

    private static OffsetDateTime toOffsetDateTime(Timestamp timestamp) {
        // Converted in the server's default zone, the same as for restore jobs.
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
    }

    /**
     * Polls the check until it holds, at most LOG_BACKUP_ATTEMPT_NUMBER times, LOG_BACKUP_SLEEP_SECONDS apart.
     */
    private static boolean waitFor(BooleanSupplier check) {
        for (int attempt = 1; attempt <= LOG_BACKUP_ATTEMPT_NUMBER; attempt++) {
            // Checked before the first sleep, so a condition that already holds returns at once.
            if (check.getAsBoolean()) {
                return true;
            }
            // There is no sleep after the last attempt.
            if (attempt < LOG_BACKUP_ATTEMPT_NUMBER) {
                try {
                    Thread.sleep(LOG_BACKUP_SLEEP_SECONDS * 1000L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the wait reports failure, so the caller
                    // throws its not-started or not-stopped error.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
