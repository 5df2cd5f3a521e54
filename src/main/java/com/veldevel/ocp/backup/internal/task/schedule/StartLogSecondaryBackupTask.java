/*
 * Starts log secondary backup, which copies archived log pieces from the primary backup storage to
 * a secondary storage, when a log schedule is enabled and needToStart allows it. For OB 4.x and
 * later, run gathers the target tenants, lists their frozen log pieces that have no secondary
 * record or only a FAILED one, and records each piece as a row in the log piece table. Each piece
 * is then replicated one after another under a lock that spans both storages, and its row moves
 * through BEGINNING, RUNNING and COMPLETED, or FAILED. After the loop, run rereads the rows and
 * throws if any dispatched piece is unfinished or any earlier piece may have been interrupted. For
 * OB 3.x the whole cluster start is handed to secondaryBackupObOpsService. The
 * currentBackupReplicateTask field is shared between run and the lock body so that a failed
 * piece's replication can be cancelled.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.model.CrossCloudInfo;
import com.veldevel.ocp.backup.entity.OcpBackupLogPieceEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.LogPieceSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleMode;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupLogPieceDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class StartLogSecondaryBackupTask extends AbstractBackupTask {

    /**
     * Each collaborator is fetched through BeanUtils.getBean when the task instance is built, not
     * passed in.
     */
    private SecondaryBackupObOpsService secondaryBackupObOpsService = BeanUtils.getBean(SecondaryBackupObOpsService
            .class);
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory = BeanUtils
            .getBean(PhysicalBackupOpsServiceFactory.class);
    private OcpBackupLogPieceDao ocpBackupLogPieceDao = BeanUtils.getBean(OcpBackupLogPieceDao.class);
    private OcpBackupStrategyDao ocpBackupStrategyDao = BeanUtils.getBean(OcpBackupStrategyDao.class);
    private SecondaryBackupUtil secondaryBackupUtil = BeanUtils.getBean(SecondaryBackupUtil.class);
    /**
     * 43200 seconds is 12 hours and is returned by getDefaultTimeout.
     */
    private static final int TIMEOUT_SECONDS = 43200;
    /**
     * Reset to null before each piece, set inside the lock body by
     * saveBackupReplicationTaskInfoAfterRunning, and passed to cancelReplicationTask when that
     * piece fails.
     */
    private BackupReplicateTask currentBackupReplicateTask;

    @Override
    public String getName() {
        return "Start cluster log secondary backup";
    }

    /**
     * Reads the secondary storage and schedule settings from the context as JSON, and returns the
     * context unchanged unless a failure is thrown.
     */
    @Override
    public Context run(Context c) {
        log.debug("run StartLogSecondaryBackupTask...");
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(c);
        // get storage base info
        ObBackupStorageBaseInfo storageBaseInfo = JsonUtils
                .fromJson(c.get("secondaryBackupStorageConfig"), ObBackupStorageBaseInfo.class);
        // get secondary backup schedule config
        List<UnifiedBackupScheduleConfig> scheduleConfigs = JsonUtils
                .fromJsonList(c.get("secondaryBackupScheduleConfig"), UnifiedBackupScheduleConfig.class);
        // Only enabled LOG configs count, and findAny takes one of them, so if several match,
        // which mode is used is not fixed.
        Optional<UnifiedBackupScheduleMode> anyLogScheduleConfig = scheduleConfigs.stream()
                .filter(config -> config.isEnabled() && config.getDataType() == ObDataType.LOG)
                .map(UnifiedBackupScheduleConfig::getScheduleMode).findAny();
        if (!anyLogScheduleConfig.isPresent()) {
            log.info("there is no log secondary backup schedule config, so no need to start!");
            return c;
        }
        // If the mode maps to no period, run returns without starting anything.
        LogSecondaryBackupPeriod schedulePeriod = LogSecondaryBackupPeriod.from(anyLogScheduleConfig.get());
        if (ObjectUtils.isEmpty(schedulePeriod)) {
            return c;
        }

        // needToStart can also throw when an OB 4.x cluster has a period other than once a day.
        if (needToStart(ocpBackupObject, schedulePeriod)) {
            // OB 4.x
            if (ObVersion.compareShortVersion(ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
                Map<Long, Long> targetTenants = new HashMap<>();
                // get target tenant object
                OcpBackupStrategy backupStrategy;
                // A tenant-dimension object targets only its own tenant and that tenant's
                // strategy. Otherwise every tenant returned by
                // getTenantsWithoutStrategyAndBackupSupport is targeted under the cluster
                // strategy. The map is keyed by tenant id and holds the OB tenant id.
                if (ocpBackupObject.getBackupDimension().isTenantDimension()) {
                    targetTenants.put(ocpBackupObject.getTenantId(), ocpBackupObject.getObTenantId());
                    backupStrategy = backupStrategyService.nullSafeGetStrategy(
                            ocpBackupObject.getClusterId(),
                            ocpBackupObject.getTenantId());
                } else {
                    physicalBackupOpsServiceFactory.getTenantsWithoutStrategyAndBackupSupport(
                            ocpBackupObject.getClusterId()).forEach(
                            (entity) -> {
                                targetTenants.put(entity.getId(), entity.getObTenantId());
                            }
                    );
                    backupStrategy = backupStrategyService.nullSafeGetStrategy(new ObBackupObject(ocpBackupObject.getClusterId()));
                }
                // get primary storage info
                ObBackupStorageBaseInfo backupStorageInfo =
                        backupStrategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
                // get secondary backup strategy
                Long secondaryId = Optional.ofNullable(backupStrategy.getSecondaryId()).orElseThrow(
                        () -> new RuntimeException("secondary backup strategy not exist!"));
                // The secondary strategy row is loaded by the id taken from the primary strategy,
                // which throws earlier if that id is null. Its storage config JSON supplies the
                // secondary storage used for the mark file, for every piece's storage URI and for
                // the copy target.
                OcpBackupStrategyEntity secondaryStrategyEntity = ocpBackupStrategyDao
                        .selectByPrimaryKey(secondaryId);
                ObBackupStorageBaseInfo secondaryBackupStorageInfo = JsonUtils
                        .fromJson(secondaryStrategyEntity.getStorageConfigJson(), ObBackupStorageConfig.class)
                        .getObBackupStorageBaseInfo();
                // get cross cloud info
                CrossCloudInfo ossCloudInfo = secondaryBackupUtil.buildOssCloudInfo(c);
                // write secondary mark file to oss if not exist
                secondaryBackupUtil.writeSecondaryMarkFileToOssIfNotExist(secondaryBackupStorageInfo,
                        ocpBackupObject);
                // get log pieces not start
                List<LogSecondaryBackupInfo> logSecondaryBackupInfoList = new ArrayList<>();
                // These cluster fields are copied into each per-tenant and per-piece object built
                // below.
                Long clusterId = ocpBackupObject.getClusterId();
                Long obClusterId = ocpBackupObject.getObClusterId();
                String clusterName = ocpBackupObject.getClusterName();
                // For each target tenant, every pending piece becomes one LogSecondaryBackupInfo
                // that carries both the cluster and OB ids and the secondary storage URL. The list
                // is complete before any piece is dispatched.
                targetTenants.forEach((tenantId, obTenantId) -> {
                    OcpBackupObject backupObject = OcpBackupObject.builder().clusterId(clusterId)
                            .clusterName(clusterName).tenantId(tenantId).obTenantId(obTenantId).build();
                    List<ObBackupPiece> logPieceList = getNoSecondaryOrFailedBackupLogPiece(
                            backupObject, secondaryStrategyEntity);
                    logPieceList.forEach((logPiece) -> logSecondaryBackupInfoList
                            .add(LogSecondaryBackupInfo.builder().clusterId(clusterId)
                                    .obClusterId(obClusterId)
                                    .tenantId(tenantId).obTenantId(obTenantId)
                                    .logPiece(logPiece)
                                    .storageUri(secondaryBackupStorageInfo.getStorageUrl()).build()));
                });
                log.info("get target log secondary backup object, {}", logSecondaryBackupInfoList);
                // Pieces left in a non-final state by an earlier run are collected so run can fail
                // after the loop. logPieceIdList holds the rows dispatched in this run so they can
                // be rechecked.
                List<OcpBackupLogPieceEntity> mayInterruptedLogPieceList = new ArrayList<>();
                List<Long> logPieceIdList = new ArrayList<>();
                // Pieces run one at a time, and a failure in one does not stop the rest.
                logSecondaryBackupInfoList.forEach((taskInfo) -> {
                    ObBackupPiece logPiece = taskInfo.getLogPiece();
                    OcpBackupObject backupObject = OcpBackupObject.builder().clusterId(clusterId)
                            .clusterName(clusterName)
                            .obClusterId(ocpBackupObject.getObClusterId())
                            .tenantId(taskInfo.getTenantId())
                            .obTenantId(taskInfo.getObTenantId()).build();
                    // reuse the existing log piece entry or insert a new one
                    long id;
                    // Only the first matching row is used, looked up by cluster id, OB tenant id
                    // and piece id.
                    List<OcpBackupLogPieceEntity> existedLogPiece = ocpBackupLogPieceDao
                            .selectTenantSecondaryPieceBy(
                                    taskInfo.getClusterId(),
                                    taskInfo.getObTenantId(),
                                    taskInfo.getLogPiece().getBackupPieceId());
                    // An existing row is handled in one of three ways. FAILED is reset to
                    // BEGINNING and run again under the same id. Any other non-final status is
                    // recorded and skipped, since the return only ends this lambda call. A done or
                    // overdue row falls through and is dispatched again under the same id.
                    if (!existedLogPiece.isEmpty()) {
                        id = existedLogPiece.get(0).getId();
                        String status = existedLogPiece.get(0).getStatus();
                        if (status.equals(LogPieceSecondaryBackupStatus.FAILED.name())) {
                            // update FAILED status to BEGINNING and reuse the same entry
                            updateLogSecondaryBackupTask(id, LogPieceSecondaryBackupStatus.BEGINNING, null,
                                    null);
                        } else if (!LogPieceSecondaryBackupStatus.valueOf(status).isDoneOrOverdue()) {
                            // non-final status exist, may be interrupted! should not dispatch again
                            log.warn(
                                    "backup replication task for log piece {} existed, and may be interrupted! "
                                            + "logPieceInfo={}",
                                    taskInfo.getLogPiece().getBackupPieceId(), existedLogPiece.get(0));
                            mayInterruptedLogPieceList.add(existedLogPiece.get(0));
                            return;
                        }
                    } else {
                        // A piece with no row gets a round id, then a new BEGINNING row whose id
                        // is used from here on.
                        long secondaryRoundId = getSecondaryRoundId(backupObject, secondaryStrategyEntity);
                        id = insertLogPiece(secondaryRoundId, taskInfo);
                    }
                    // The id is added before running, so getNotFinishedTask rechecks it even when
                    // the run throws.
                    logPieceIdList.add(id);
                    // set task parameter
                    SecondaryBackupTaskParam taskParam = SecondaryBackupTaskParam.builder()
                            .backupStorageInfo(backupStorageInfo)
                            .secondaryBackupStorageInfo(secondaryBackupStorageInfo)
                            .ocpBackupObject(backupObject)
                            .crossCloudInfo(ossCloudInfo).build();
                    // Clearing the field stops a failure that happens before the lock body runs
                    // from passing the previous piece's task to cancelReplicationTask.
                    try {
                        currentBackupReplicateTask = null;
                        runTenantLogSecondaryBackupTaskWithGlobalLock(taskParam, logPiece, id);
                    } catch (Exception e) {
                        updateLogSecondaryBackupTask(id, LogPieceSecondaryBackupStatus.FAILED, null,
                                new Date());
                        log.error("backup replication task failed! logPiece=[{}], task={}",
                                logPiece, taskInfo, e);
                        secondaryBackupUtil.cancelReplicationTask(currentBackupReplicateTask);
                    }
                });
                // Each row dispatched in this run is reread, and if any is still not done or
                // overdue, run throws. This check comes first, so its message wins when both lists
                // are non-empty.
                List<OcpBackupLogPieceEntity> notFinishedTask = this.getNotFinishedTask(logPieceIdList);
                if (!notFinishedTask.isEmpty()) {
                    throw new RuntimeException(
                            String.format("exist not finished log secondary backup task. size=%s, detail=%s",
                                    notFinishedTask.size(), notFinishedTask));
                }
                if (!mayInterruptedLogPieceList.isEmpty()) {
                    throw new RuntimeException(String.format(
                            "exist tasks which may be interrupted, size=%d, detail=%s",
                            mayInterruptedLogPieceList.size(), mayInterruptedLogPieceList));
                }
            } else {
                // OB 3.x
                secondaryBackupObOpsService
                        .startClusterLogSecondaryBackupTask(ocpBackupObject.getClusterId(), storageBaseInfo,
                                scheduleConfigs);
            }
        } else {
            log.info("no need to start log secondary backup!");
        }
        return c;
    }

    /**
     * Inside lockAndExecute, which takes both storage infos, the raw replication task is built,
     * the tenant log copy is started, and the row is marked RUNNING with a start time. The call
     * then waits for the result through the lock and marks the row COMPLETED with an end time only
     * when the status is SUCCESS. A null future or any other status throws.
     */
    private void runTenantLogSecondaryBackupTaskWithGlobalLock(SecondaryBackupTaskParam taskParam,
            ObBackupPiece logPiece,
            long id) {
        ObBackupStorageBaseInfo backupStorageInfo = taskParam.getBackupStorageInfo();
        ObBackupStorageBaseInfo secondaryBackupStorageInfo = taskParam.getSecondaryBackupStorageInfo();
        secondaryBackupUtil.lockAndExecute(backupStorageInfo, secondaryBackupStorageInfo, (lock) -> {
            // The raw task is stored before the copy starts, so the catch in run can cancel it
            // even if starting or waiting fails.
            saveBackupReplicationTaskInfoAfterRunning(taskParam, logPiece.getBackupPieceId());
            Future<BackupReplicateTask> futureTask =
                    secondaryBackupObOpsService.startTenantLogSecondaryBackupTask(taskParam, logPiece);
            if (futureTask == null) {
                throw new RuntimeException("get null future task!");
            }
            // RUNNING is written only after a non-null future is returned, so a row whose start
            // fails stays at BEGINNING until the catch in run marks it FAILED.
            updateLogSecondaryBackupTask(id, LogPieceSecondaryBackupStatus.RUNNING, new Date(), null);
            BackupReplicateTask backupReplicateTask =
                    secondaryBackupUtil.waitReplicateTaskFinishAndGetResult(futureTask, lock);
            if (backupReplicateTask.getStatus() != BackupReplicateTaskStatus.SUCCESS) {
                throw new RuntimeException(
                        String.format("task failed! errorMsg=%s", backupReplicateTask.getErrorMsg()));
            }
            updateLogSecondaryBackupTask(id, LogPieceSecondaryBackupStatus.COMPLETED, null, new Date());
        });
    }

    /**
     * Each id is expected to return at least one row, and only the first is inspected. Any status
     * for which isDoneOrOverdue is false counts as not finished.
     */
    private List<OcpBackupLogPieceEntity> getNotFinishedTask(List<Long> logPieceIdList) {
        return logPieceIdList.stream()
                .map((id) -> ocpBackupLogPieceDao.selectTenantSecondaryPieceByPrimaryKey(id).get(0))
                .filter((logPiece) -> !LogPieceSecondaryBackupStatus.valueOf(logPiece.getStatus())
                        .isDoneOrOverdue())
                .collect(Collectors.toList());
    }

    /**
     * Copies the piece's destination, round, timestamps and id into a BEGINNING row with the
     * SECONDARY_BACKUP purpose, using the secondary storage URL as the backup destination. The id
     * is read from the entity after insert, so the DAO insert must set it.
     */
    private long insertLogPiece(Long secondaryRoundId, LogSecondaryBackupInfo taskInfo) {
        ObBackupPiece logPiece = taskInfo.getLogPiece();
        OcpBackupLogPieceEntity logPieceEntry = OcpBackupLogPieceEntity.builder()
                .clusterId(taskInfo.getClusterId())
                .tenantId(taskInfo.getTenantId())
                .obClusterId(taskInfo.getObClusterId())
                .obTenantId(taskInfo.getObTenantId())
                .destId(logPiece.getDestId())
                .roundId(logPiece.getRoundId())
                .secondaryRoundId(secondaryRoundId)
                .backupPieceId(logPiece.getBackupPieceId())
                .startTs(logPiece.getStartTs())
                .backupDest(taskInfo.getStorageUri())
                .checkpointTs(logPiece.getCheckpointTs())
                .maxTs(logPiece.getMaxTs())
                .status(LogPieceSecondaryBackupStatus.BEGINNING.name())
                .backupPurposeType(BackupPurposeType.SECONDARY_BACKUP.getValue())
                .build();
        ocpBackupLogPieceDao.insert(logPieceEntry);
        return logPieceEntry.getId();
    }

    /**
     * Chooses the secondary round for a new row, counting only the tenant's secondary pieces
     * recorded since the secondary strategy's creation time.
     */
    private long getSecondaryRoundId(OcpBackupObject backupObject,
            OcpBackupStrategyEntity strategyEntity) {
        Date strategyCreateTime = strategyEntity.getCreateTime();
        Long clusterId = backupObject.getClusterId();
        Long obTenantId = backupObject.getObTenantId();
        List<OcpBackupLogPieceEntity> existedSecondaryLogPiece =
                ocpBackupLogPieceDao.selectTenantLogPieceAfterTime(clusterId, obTenantId, strategyCreateTime,
                        BackupPurposeType.SECONDARY_BACKUP.getValue());
        // When no secondary piece is recorded since the strategy was created, a new round one
        // above the highest secondary round ever recorded for the tenant is started, or 1 if there
        // is none. Otherwise the highest round among the pieces since creation is used.
        if (existedSecondaryLogPiece.isEmpty()) {
            // For example, a highest recorded round of 4 gives 5.
            Long maxSecondaryRoundId =
                    ocpBackupLogPieceDao.selectTenantMaxSecondaryRoundId(clusterId, obTenantId);
            return maxSecondaryRoundId == null ? 1 : maxSecondaryRoundId + 1;
        } else {
            // The comparator subtracts the two round ids and casts the result to int. For rows
            // with rounds 2, 5 and 3, the round returned is 5.
            return existedSecondaryLogPiece.stream()
                    .max((first, second) -> (int) (first.getSecondaryRoundId() - second.getSecondaryRoundId())).get()
                    .getSecondaryRoundId();
        }
    }

    /**
     * Returns the tenant's frozen pieces that need a secondary copy, searching from a query time.
     * When data cleaning is enabled, the query time is the later of the strategy creation time and
     * now minus the retention days. For example, with 7 retention days, a strategy created 30 days
     * ago searches from 7 days ago, and one created 2 days ago searches from its creation.
     */
    private List<ObBackupPiece> getNoSecondaryOrFailedBackupLogPiece(OcpBackupObject backupObject,
            OcpBackupStrategyEntity secondaryBackupStrategyEntity) {
        Date queryTime = secondaryBackupStrategyEntity.getCreateTime();
        if (secondaryBackupStrategyEntity.getIsCleanDataEnabled()) {
            int backupRetentionDays = secondaryBackupStrategyEntity.getDataRetentionDays().intValue();
            Calendar backupValidDate = Calendar.getInstance();
            backupValidDate.setTime(new Date());
            backupValidDate.add(Calendar.DATE, -backupRetentionDays);
            queryTime = backupValidDate.getTime().after(queryTime) ? backupValidDate.getTime() : queryTime;
        }
        // Frozen log pieces reported for the tenant after the query time are the candidates.
        List<ObBackupPiece> obLogPieceList = physicalBackupOpsServiceFactory
                .getTenantFrozenLogPieceAfterTime(backupObject.getClusterId(),
                        backupObject.getObTenantId(), queryTime);
        // Piece ids that already have a secondary row in any status other than FAILED since the
        // query time. FAILED rows stay out of this set so their pieces are offered again.
        Set<Long> existedSecondaryLogPiece = ocpBackupLogPieceDao
                .selectTenantLogPieceAfterTime(backupObject.getClusterId(),
                        backupObject.getObTenantId(),
                        queryTime, BackupPurposeType.SECONDARY_BACKUP.getValue()).stream()
                .filter((logPiece) -> !LogPieceSecondaryBackupStatus.FAILED.name()
                        .equals(logPiece.getStatus()))
                .map(OcpBackupLogPieceEntity::getBackupPieceId).collect(Collectors.toSet());
        // A candidate is kept only when its piece id is not in that set.
        return obLogPieceList.stream()
                .filter(logPiece -> !existedSecondaryLogPiece.contains(logPiece.getBackupPieceId()))
                .collect(Collectors.toList());
    }

    /**
     * For 4.x, only ONCE_A_DAY is accepted; any other period throws UnexpectedException carrying
     * the version, and the decision is then left to the ops service. For 3.x with ONCE_AN_HOUR, a
     * new start is allowed only when no cluster log task is in DOING. Other 3.x periods also defer
     * to the ops service.
     */
    private boolean needToStart(OcpBackupObject ocpBackupObject, LogSecondaryBackupPeriod schedulePeriod) {
        if (ObVersion.compareShortVersion(ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
            if (schedulePeriod != LogSecondaryBackupPeriod.ONCE_A_DAY) {
                throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_OB4X_LOG_SCHEDULE_PERIOD_ONLY_SUPPORT_ONCE_DAY,
                        ocpBackupObject.getObVersion());
            }
            return secondaryBackupObOpsService.needToStartLogSecondaryBackup(ocpBackupObject.getClusterId());
        } else {
            if (schedulePeriod == LogSecondaryBackupPeriod.ONCE_AN_HOUR) {
                List<LogSecondaryBackupTask> logSecondaryBackupTasks =
                        secondaryBackupObOpsService.listClusterLogSecondaryBackupTasks(ocpBackupObject.getClusterId());
                Optional<LogSecondaryBackupTask> anyLogTask =
                        logSecondaryBackupTasks.stream().filter(task -> task.getStatus() == LogSecondaryBackupStatus.DOING)
                                .findAny();
                return !anyLogTask.isPresent();
            } else {
                return secondaryBackupObOpsService.needToStartLogSecondaryBackup(ocpBackupObject.getClusterId());
            }
        }
    }

    /**
     * Gives the task the 12-hour limit from TIMEOUT_SECONDS.
     */
    @Override
    public int getDefaultTimeout() {
        return TIMEOUT_SECONDS;
    }

    /**
     * Rollback leaves the log piece rows and any replication as they are.
     */
    @Override
    public Context rollback(Context c) {
        log.info("Do nothing in rollback!");
        return c;
    }

    /**
     * The empty body leaves the task in currentBackupReplicateTask untouched.
     */
    @Override
    public void cancel() {
    }

    /**
     * Builds the raw replication task for this piece id and keeps it in currentBackupReplicateTask
     * for the cancel in run.
     */
    private void saveBackupReplicationTaskInfoAfterRunning(SecondaryBackupTaskParam taskParam, Long backupObjId) {
        currentBackupReplicateTask = secondaryBackupUtil.buildRawBackupReplicationTask(taskParam, backupObjId);
        log.info("save raw backup replication task, task={}", currentBackupReplicateTask);
    }

    /**
     * Writes the status name with the given start and end times by primary key. Callers pass null
     * for whichever time they are not setting, and they ignore the returned int.
     */
    private int updateLogSecondaryBackupTask(long id, LogPieceSecondaryBackupStatus status, Date startTime,
            Date endTime) {
        return ocpBackupLogPieceDao.updateStatusAndDateByPrimaryKey(id, status.name(), startTime, endTime);
    }

    /**
     * Holds one pending piece with its cluster and tenant ids, both local and OB, and the
     * secondary storage URL. run builds these and reads them in its loop, and insertLogPiece reads
     * them to fill a new row.
     */
    @Data
    @Builder
    @AllArgsConstructor
    public static class LogSecondaryBackupInfo {

        private Long clusterId;
        private Long obClusterId;
        private Long tenantId;
        private Long obTenantId;
        private String storageUri;
        private ObBackupPiece logPiece;
    }
}
