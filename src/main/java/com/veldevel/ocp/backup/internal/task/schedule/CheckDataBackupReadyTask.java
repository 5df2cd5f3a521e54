/*
 * Blocks a data backup until the cluster passes its preparation stages. Full backups check the
 * upgraded stage once and then poll until log backup catches up to the freeze time; other modes
 * also require a full data backup and poll until log backup catches up to the backup snapshot.
 * Polling repeats the stage check every 30 seconds for up to an hour and ends early when cancel
 * sets the shared flag.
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
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.task.common.Context;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckDataBackupReadyTask extends AbstractBackupTask {

    /**
     * Written by cancel and read between polling attempts; AtomicBoolean keeps the write visible
     * to the thread running run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private static final int TIMEOUT_SECONDS = 3600;

    /**
     * Static, so all instances share one retryer; it retries only on a false result, waits 30
     * seconds between attempts and stops once 3600 seconds have passed since the first attempt,
     * about 120 checks. Exceptions thrown by the callable are not retried.
     */
    private static final Retryer<Boolean> retryer =
            RetryerBuilder.<Boolean>newBuilder()
                    .retryIfResult(result -> Objects.equals(result, false))
                    .withWaitStrategy(WaitStrategies.fixedWait(30, TimeUnit.SECONDS))
                    .withStopStrategy(StopStrategies.stopAfterDelay(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                    .build();

    @Override
    public int getDefaultTimeout() {
        // The task limit and the retry window are the same hour.
        return TIMEOUT_SECONDS;
    }

    @Override
    public String getName() {
        return "Check if ready to data backup";
    }

    @Override
    public Context run(Context context) {
        log.debug("run checkDataBackupReadyTask...");
        // The flag is cleared when the task starts, so a cancel during the stage checks still stops the wait.
        cancelled.set(false);
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        DataBackupMode dataBackupMode = getDataBackupMode(context);
        IBackupTaskService backupTaskService = getBackupTaskService(context);
        // The one-off checks throw on failure and are not retried; only the final stage is polled.
        if (dataBackupMode == DataBackupMode.FULL_BACKUP) {
            backupTaskService.checkPreparationStage(ocpBackupObject, PreparationStageForDataBackup.UPGRADED);
            checkAndWaitForPreparationStage(backupTaskService, ocpBackupObject,
                    PreparationStageForDataBackup.WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_FREEZE_TIME);
        } else {
            backupTaskService.checkPreparationStage(ocpBackupObject, PreparationStageForDataBackup.UPGRADED);
            backupTaskService.checkPreparationStage(ocpBackupObject, PreparationStageForDataBackup.FULL_DATA_BACKUP);
            checkAndWaitForPreparationStage(backupTaskService, ocpBackupObject,
                    PreparationStageForDataBackup.WAIT_FOR_LOG_BACKUP_TO_CATCH_UP_BACKUP_SNAPSHOT);
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing in rollback!");
        return context;
    }

    @Override
    public void cancel() {
        // Takes effect at the start of the next polling attempt, up to 30 seconds later; a stage
        // check already in progress is not interrupted.
        cancelled.set(true);
    }

    private void checkAndWaitForPreparationStage(IBackupTaskService backupTaskService, OcpBackupObject ocpBackupObject,
            PreparationStageForDataBackup preparationStage) {
        // Counts attempts for the log only, starting at 1.
        AtomicInteger retryTimes = new AtomicInteger(1);
        try {
            // Returning true ends the wait; returning false schedules another attempt.
            retryer.call(() -> {
                if (cancelled.get()) {
                    // A RuntimeException from the callable is not retried; the retryer wraps it in
                    // ExecutionException, caught below.
                    throw new RuntimeException("task was cancelled");
                }
                log.info("try to check log backup time, retryTimes={}", retryTimes.getAndIncrement());
                try {
                    backupTaskService.checkPreparationStage(ocpBackupObject, preparationStage);
                    return true;
                } catch (UnexpectedException e1) {
                    log.warn("check data backup is not ready! {}", e1.getMessage());
                    return false;
                }
            });
        } catch (RetryException e) {
            // Reached when the hour-long window runs out with every check still returning false.
            log.error("try to check log backup time, failed! {}", e.getMessage());
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
