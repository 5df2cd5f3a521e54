/*
 * Each stage check reads live state through the ops service or the compaction service. It returns
 * either a ready result or a not-ready result whose prompt is filled from the stage's message
 * formats. analyseNextStageOfPreparationForDataBackup walks the ordered stage list of the mode for
 * all tenants and stops at the first failure. checkStage lets a caller test one stage, optionally
 * for one tenant. The checks keep no state and query again on each call, and every timing rule
 * goes through relation, which places a time against a log task's interval from its create time to
 * its checkpoint.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.operation.enums.LogIntervalAndSpecifiedTimeRelation;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreconditionAnalyseResult;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreparationStageCheckResult;
import com.veldevel.ocp.obops.cluster.CompactionService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Works out how far a cluster is in the preparation a data backup needs. A full backup needs the
 * cluster out of upgrade, log backup running, a log backup interval that starts before the last major
 * freeze, and a log checkpoint past that freeze. An incremental backup instead needs a full backup
 * inside the log interval and a checkpoint past its snapshot. With no tenant given, every tenant's log
 * backup must pass.
 */
@Slf4j
@Service
public class DataBackupProcessCoordinator {

    /**
     * Cluster parameter read by checkUpgraded; only a value equal to "true", ignoring case, blocks
     * the backup.
     */
    private static final String UPGRADE_MODE_PARAMETER = "enable_upgrade_mode";

    /**
     * Backup level that lets one full backup stand for every tenant in snapshotFor.
     */
    private static final String CLUSTER_LEVEL = "CLUSTER";

    /**
     * The order matters: the stages are checked in turn and the first failure is reported, so a
     * later stage is only judged once the earlier ones pass.
     */
    private static final List<PreparationStageForDataBackup> FULL_BACKUP_STAGES = Arrays.asList(
            PreparationStageForDataBackup.UPGRADED,
            PreparationStageForDataBackup.LOG_BACKUP,
            PreparationStageForDataBackup.COMPACT,
            PreparationStageForDataBackup.WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_FREEZE_TIME);

    /**
     * An incremental backup shares the first two stages with a full backup, then needs a full
     * backup whose snapshot the log interval covers and reaches.
     */
    private static final List<PreparationStageForDataBackup> INC_BACKUP_STAGES = Arrays.asList(
            PreparationStageForDataBackup.UPGRADED,
            PreparationStageForDataBackup.LOG_BACKUP,
            PreparationStageForDataBackup.FULL_DATA_BACKUP,
            PreparationStageForDataBackup.WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_BACKUP_SNAPSHOT);

    @Autowired
    private SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService;

    @Autowired
    private CompactionService compactionService;

    /**
     * The first stage the cluster has not passed for a data backup of this mode, or GET_READY_TO_BACKUP.
     */
    public DataBackupPreconditionAnalyseResult analyseNextStageOfPreparationForDataBackup(Long clusterId,
            DataBackupMode dataBackupMode) {
        // Any mode other than FULL_BACKUP, null included, takes the incremental list.
        List<PreparationStageForDataBackup> stages =
                dataBackupMode == DataBackupMode.FULL_BACKUP ? FULL_BACKUP_STAGES : INC_BACKUP_STAGES;
        for (PreparationStageForDataBackup stage : stages) {
            // A null tenant makes each check cover the log backups of every tenant of the cluster.
            DataBackupPreparationStageCheckResult result = checkStage(clusterId, null, stage);
            if (result.isNotReady()) {
                return DataBackupPreconditionAnalyseResult.builder()
                        .nextStage(stage).promptMessage(result.getPromptMessage()).build();
            }
        }
        // All stages passed; the first prompt format of GET_READY_TO_BACKUP is used as it is, with
        // no arguments.
        PreparationStageForDataBackup ready = PreparationStageForDataBackup.GET_READY_TO_BACKUP;
        return DataBackupPreconditionAnalyseResult.builder()
                .nextStage(ready).promptMessage(ready.getPromptMessageFormat()[0]).build();
    }

    /**
     * Whether the cluster, or one tenant of it when obTenantId is given, has passed the stage.
     */
    public DataBackupPreparationStageCheckResult checkStage(Long clusterId, Long obTenantId,
            PreparationStageForDataBackup stage) {
        log.debug("check data backup preparation stage {}, clusterId={}, obTenantId={}", stage, clusterId,
                obTenantId);
        // A null stage throws a NullPointerException here, as a switch on a null enum does.
        switch (stage) {
            case UPGRADED:
                return checkUpgraded(clusterId);
            case LOG_BACKUP:
                return checkLogBackup(listLogBackupTasks(clusterId, obTenantId));
            case COMPACT:
                return checkCompact(clusterId, obTenantId);
            case WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_FREEZE_TIME:
                return checkCatchUpFreezeTime(clusterId, obTenantId);
            case FULL_DATA_BACKUP:
                return checkFullDataBackup(clusterId, obTenantId);
            case WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_BACKUP_SNAPSHOT:
                return checkCatchUpBackupSnapshot(clusterId, obTenantId);
            // Any stage without its own check, GET_READY_TO_BACKUP among them, counts as passed.
            default:
                return ready(stage);
        }
    }

    private DataBackupPreparationStageCheckResult checkUpgraded(Long clusterId) {
        String upgradeMode = systemPhysicalBackupObOpsService.getBackupParameter(clusterId, UPGRADE_MODE_PARAMETER);
        // A null value, or any value other than "true", counts as out of upgrade.
        if (StringUtils.equalsIgnoreCase(upgradeMode, "true")) {
            return notReady(PreparationStageForDataBackup.UPGRADED, 0);
        }
        return ready(PreparationStageForDataBackup.UPGRADED);
    }

    private DataBackupPreparationStageCheckResult checkLogBackup(List<LogBackupInnerWrapperTask> tasks) {
        PreparationStageForDataBackup stage = PreparationStageForDataBackup.LOG_BACKUP;
        // No log backup task at all, for the tenant or the cluster, fails with the first message.
        if (tasks.isEmpty()) {
            return notReady(stage, 0);
        }
        for (LogBackupInnerWrapperTask task : tasks) {
            LogBackupTaskStatus status = LogBackupTaskStatus.fromValue(task.getStatus());
            // The loop stops at the first failing task. An unrecognised or stopped status gives
            // message 0, and any other status that is not running gives message 1.
            if (status == null || status.isStopped()) {
                return notReady(stage, 0);
            }
            // Passing the task's own checkpoint as the time can only yield UNKNOWN or
            // LOG_INCLUDES_TIME. So for a running task this tests that its create time and
            // checkpoint are both set and in order.
            if (!status.isRunning() || relation(task, task.getCheckpoint()).isInvalidLogInterval()) {
                return notReady(stage, 1);
            }
        }
        return ready(stage);
    }

    private DataBackupPreparationStageCheckResult checkCompact(Long clusterId, Long obTenantId) {
        PreparationStageForDataBackup stage = PreparationStageForDataBackup.COMPACT;
        // Read once and shared by every task; with no compaction details it is null, and relation
        // then gives UNKNOWN for each task.
        OffsetDateTime frozenTime = latestFrozenTime(clusterId);
        for (LogBackupInnerWrapperTask task : listLogBackupTasks(clusterId, obTenantId)) {
            LogIntervalAndSpecifiedTimeRelation relation = relation(task, frozenTime);
            // LOG_AFTER_TIME means the freeze came before the log interval began: a log backup
            // created at 10:00 against a freeze at 09:00 fails here. With no tasks the loop
            // passes.
            if (relation.isLogAfterTime() || relation.isInvalidLogInterval()) {
                return notReady(stage, 0, task.getCreateTime(), task.getCheckpoint(), frozenTime);
            }
        }
        return ready(stage);
    }

    private DataBackupPreparationStageCheckResult checkCatchUpFreezeTime(Long clusterId, Long obTenantId) {
        PreparationStageForDataBackup stage = PreparationStageForDataBackup.WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_FREEZE_TIME;
        OffsetDateTime frozenTime = latestFrozenTime(clusterId);
        for (LogBackupInnerWrapperTask task : listLogBackupTasks(clusterId, obTenantId)) {
            // Here the freeze lies past the checkpoint: a checkpoint of 10:05 and a freeze at
            // 10:10 give LOG_BEFORE_TIME, so the check waits for the log to advance. A missing
            // checkpoint also fails, with a null message argument.
            if (relation(task, frozenTime).isLogBeforeTime() || task.getCheckpoint() == null) {
                return notReady(stage, 0, task.getCheckpoint(), frozenTime);
            }
        }
        return ready(stage);
    }

    private DataBackupPreparationStageCheckResult checkFullDataBackup(Long clusterId, Long obTenantId) {
        PreparationStageForDataBackup stage = PreparationStageForDataBackup.FULL_DATA_BACKUP;
        List<ObDataBackupTask> fullBackups = listFullDataBackups(clusterId, obTenantId);
        // If no successful full backup with a snapshot time remains after tenant filtering, the
        // check fails before any log task is looked at.
        if (fullBackups.isEmpty()) {
            return notReady(stage, 0);
        }
        for (LogBackupInnerWrapperTask task : listLogBackupTasks(clusterId, obTenantId)) {
            // A tenant with no backup of its own still gets a snapshot when the only backup is of
            // cluster level.
            OffsetDateTime snapshot = snapshotFor(fullBackups, task.getObTenantId());
            if (snapshot == null) {
                return notReady(stage, 0);
            }
            // The snapshot predates the start of the log interval, so message 1 is filled with
            // create time, checkpoint and snapshot.
            if (relation(task, snapshot).isLogAfterTime()) {
                return notReady(stage, 1, task.getCreateTime(), task.getCheckpoint(), snapshot);
            }
        }
        return ready(stage);
    }

    private DataBackupPreparationStageCheckResult checkCatchUpBackupSnapshot(Long clusterId, Long obTenantId) {
        PreparationStageForDataBackup stage =
                PreparationStageForDataBackup.WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_BACKUP_SNAPSHOT;
        List<ObDataBackupTask> fullBackups = listFullDataBackups(clusterId, obTenantId);
        for (LogBackupInnerWrapperTask task : listLogBackupTasks(clusterId, obTenantId)) {
            OffsetDateTime snapshot = snapshotFor(fullBackups, task.getObTenantId());
            // Unlike checkFullDataBackup, a task with no snapshot is skipped here rather than
            // failing. Only a checkpoint that is missing or behind the snapshot blocks.
            if (snapshot != null && (task.getCheckpoint() == null || relation(task, snapshot).isLogBeforeTime())) {
                return notReady(stage, 0, task.getCheckpoint(), snapshot);
            }
        }
        return ready(stage);
    }

    /**
     * The log backup tasks of the tenant, or of every tenant when obTenantId is null.
     */
    private List<LogBackupInnerWrapperTask> listLogBackupTasks(Long clusterId, Long obTenantId) {
        // The full task list of the cluster is fetched with an empty query param and narrowed by
        // tenant in memory.
        return systemPhysicalBackupObOpsService
                .listClusterLogBackupTasks(clusterId, ObLogBackupTaskQueryParam.builder().build())
                .stream()
                .filter(task -> obTenantId == null || Objects.equals(task.getObTenantId(), obTenantId))
                .collect(Collectors.toList());
    }

    /**
     * Backups without a snapshot time are dropped here, so snapshotFor can convert every snapshot
     * without a null check.
     */
    private List<ObDataBackupTask> listFullDataBackups(Long clusterId, Long obTenantId) {
        return systemPhysicalBackupObOpsService.listLatestClusterSuccessfulFullDataBackupTask(clusterId)
                .stream()
                .filter(task -> obTenantId == null || Objects.equals(task.getTenantId(), obTenantId))
                .filter(task -> task.getSnapshotVersionTime() != null)
                .collect(Collectors.toList());
    }

    /**
     * The latest full backup snapshot of the tenant; a lone backup of CLUSTER level serves every tenant.
     */
    private static OffsetDateTime snapshotFor(List<ObDataBackupTask> fullBackups, Long obTenantId) {
        // A null tenant id matches only backups whose tenant id is also null.
        List<ObDataBackupTask> candidates = fullBackups.stream()
                .filter(task -> Objects.equals(task.getTenantId(), obTenantId)).collect(Collectors.toList());
        // The cluster-level fallback applies only when nothing matched the tenant and there is
        // exactly one backup; two cluster-level backups yield null.
        if (candidates.isEmpty() && fullBackups.size() == 1
                && CLUSTER_LEVEL.equals(fullBackups.get(0).getBackupLevel())) {
            candidates = fullBackups;
        }
        // Snapshots are compared as UTC instants and the latest wins: backups at 08:00 and 09:00
        // for tenant 1002 give 09:00. With no candidate the result is null.
        return candidates.stream()
                .map(task -> task.getSnapshotVersionTime().toInstant().atOffset(ZoneOffset.UTC))
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    private OffsetDateTime latestFrozenTime(Long clusterId) {
        // Null details give a null freeze time, which relation reports as UNKNOWN.
        ClusterCompaction compaction = compactionService.getLatestCompactionDetails(clusterId);
        return compaction == null ? null : compaction.getFrozenTime();
    }

    /**
     * Where the time falls against the task's log interval, from its start to its checkpoint.
     */
    private static LogIntervalAndSpecifiedTimeRelation relation(LogBackupInnerWrapperTask task, OffsetDateTime time) {
        OffsetDateTime start = task.getCreateTime();
        OffsetDateTime end = task.getCheckpoint();
        // Any missing bound or time, or a checkpoint before the create time, makes the interval
        // unusable.
        if (start == null || end == null || time == null || end.isBefore(start)) {
            return LogIntervalAndSpecifiedTimeRelation.UNKNOWN;
        }
        // Both bounds are inclusive: a time equal to the create time or to the checkpoint counts
        // as included.
        if (time.isBefore(start)) {
            return LogIntervalAndSpecifiedTimeRelation.LOG_AFTER_TIME;
        }
        // A time past the checkpoint is one the log backup has not reached yet.
        if (time.isAfter(end)) {
            return LogIntervalAndSpecifiedTimeRelation.LOG_BEFORE_TIME;
        }
        return LogIntervalAndSpecifiedTimeRelation.LOG_INCLUDES_TIME;
    }

    private static DataBackupPreparationStageCheckResult ready(PreparationStageForDataBackup stage) {
        return DataBackupPreparationStageCheckResult.builder().stage(stage).ready(true).build();
    }

    private static DataBackupPreparationStageCheckResult notReady(PreparationStageForDataBackup stage,
            int messageIndex, Object... args) {
        // The index picks a format from the stage's prompt array, so an index the stage does not
        // define throws ArrayIndexOutOfBoundsException. The args fill its placeholders in order.
        String message = String.format(stage.getPromptMessageFormat()[messageIndex], args);
        return DataBackupPreparationStageCheckResult.builder().stage(stage).ready(false).promptMessage(message)
                .build();
    }
}
