/*
 * Makes sure a full data backup starts only after the cluster's compaction satisfies the backup's
 * compaction preparation check, starting a compaction when needed and allowed. When the check
 * fails and the context permits it, it either triggers a new cluster compaction and records the
 * trigger time, or adopts one already merging. It then polls the same check through a shared
 * retryer until it passes, times out or the task is cancelled. The cancel flag links cancel() to
 * the polling loop, and the retryer's window matches the task's default timeout.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.internal.operation.IBackupTaskService;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.CompactionService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartClusterCompactTask extends AbstractBackupTask {
    /**
     * Read at the start of each polling attempt, so a cancel takes effect at the next attempt,
     * which can be up to 30 seconds after cancel() is called.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private static final int TIMEOUT_SECONDS = 3600;
    /**
     * Retries only on a false result; an exception thrown by the callable is not retried. Attempts
     * are 30 seconds apart and stop once 3600 seconds have passed since the first, giving roughly
     * 120 checks.
     */
    private final Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(result -> Objects.equals(result, false))
            .withWaitStrategy(WaitStrategies.fixedWait(30L, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(TIMEOUT_SECONDS, TimeUnit.SECONDS))
            .build();

    @Override
    public int getDefaultTimeout() {
        // Matches the retryer's stop delay, so the task's timeout and the polling window are the
        // same length.
        return TIMEOUT_SECONDS;
    }

    @Override
    public String getName() {
        return "Start cluster compact if necessary";
    }

    @Override
    public Context run(Context context) {
        log.debug("run clusterCompactTask...");
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        DataBackupMode dataBackupMode = getDataBackupMode(context);
        IBackupTaskService backupTaskService = getBackupTaskService(context);
        // Only full backups need a fresh compaction; other modes fall through to the final return.
        if (dataBackupMode == DataBackupMode.FULL_BACKUP) {
            try {
                // Passing means compaction already satisfies the stage; an UnexpectedException
                // means it does not.
                backupTaskService.checkPreparationStage(ocpBackupObject, PreparationStageForDataBackup.COMPACT);
                log.info("no need to start cluster compaction!");
                return context;
            } catch (UnexpectedException e) {
                log.warn("need to start cluster compaction! {}", e.getMessage());
                // A missing value or anything other than "true" (case-insensitive) parses as
                // false, so the original check failure is rethrown and the task fails.
                if (!Boolean.parseBoolean(context.get("startClusterCompact"))) {
                    log.warn("cluster auto compaction is closed!");
                    throw e;
                }
                log.info("start cluster compaction!");
                // The cluster id must be a numeric string, or parsing throws
                // NumberFormatException.
                Long clusterId = Long.parseLong(context.get(ContextKey.CLUSTER_ID));
                CompactionService compactionService = BeanUtils.getBean(CompactionService.class);
                ClusterCompaction compaction = compactionService.getLatestCompactionDetails(clusterId);
                // with resume: check if clusterCompactTriggerTime is after compaction.frozenTime
                if (compaction == null || ObCompactionStatus.MERGING != compaction.getStatus()) {
                    CompactionOperateService compactionOperateService = BeanUtils.getBean(CompactionOperateService.class);
                    compactionOperateService.triggerCompactionForObCluster(clusterId);
                    context.put("clusterCompactTriggerTime", String.valueOf(OffsetDateTime.now().toEpochSecond()));
                } else {
                    // When a merge is already running, a saved trigger time later than its frozen
                    // time means this merge began before our trigger; e.g. trigger 1000 and frozen
                    // 900 fails. With no saved time, the running merge is simply awaited.
                    String triggerTimeStr = context.get("clusterCompactTriggerTime");
                    if (triggerTimeStr != null) {
                        OffsetDateTime triggerTime = DateTimeConverters.localConverter().fromEpochSecond(Long.parseLong(triggerTimeStr));
                        if (triggerTime.isAfter(compaction.getFrozenTime())) {
                            log.error("check cluster compaction latest frozen time={} is before trigger time={}", compaction.getFrozenTime(), triggerTime);
                            throw new UnexpectedException(ErrorCodes.BACKUP_DATA_BACKUP_TASK_FAILED,
                                    new Object[] {"latest frozen time is before trigger time"});
                        }
                    }
                }
                // reset cancel flag
                cancelled.set(false);
                // Only used for logging; starts at 1 so the first attempt logs 1.
                AtomicInteger retryTimes = new AtomicInteger(1);
                try {
                    retryer.call(() -> {
                        // Since exceptions are not retried, this ends polling at once; the retry
                        // library wraps it in an ExecutionException, rethrown below as a
                        // RuntimeException.
                        if (cancelled.get()) {
                            throw new RuntimeException("task was cancelled");
                        }
                        log.info("try to check cluster compact task finished, retryTimes={}", retryTimes.getAndIncrement());
                        try {
                            backupTaskService.checkPreparationStage(ocpBackupObject, PreparationStageForDataBackup.COMPACT);
                            return true;
                        } catch (UnexpectedException clusterCompactCheckException) {
                            log.warn("check cluster compaction is not ready! {}", clusterCompactCheckException.getMessage());
                        }
                        // False makes the retryer wait 30 seconds and check again.
                        return false;
                    });
                    return context;
                } catch (RetryException retryException) {
                    log.error("try to check cluster compact task finished, failed! {}", retryException.getMessage());
                    throw new RuntimeException(retryException);
                } catch (ExecutionException executionException) {
                    throw new RuntimeException(executionException);
                }
            }
        }
        // Reached for every mode other than FULL_BACKUP.
        log.info("incremental backup is no need to check cluster compaction!");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing in rollback!");
        return context;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }
}
