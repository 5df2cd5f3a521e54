/*
 * Waits for a physical restore into a target cluster to finish, then fails the subtask if the
 * restore did not succeed. run builds a query from the restore tenant name and the trigger time in
 * the context. It polls checkRestoreTaskFinished through Retry until every matching restore task
 * is finished, then lists the tasks once more and checks their outcome in checkRestoreTaskResult.
 * retry hands over to PhysicalRestoreRetryService when that service supports the context, and
 * otherwise runs the wait again.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.ocp.backup.internal.operation.PhysicalRestoreRetryService;
import com.veldevel.ocp.backup.internal.operation.SystemPhysicalBackupObOpsService;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class WaitRestoreSuccessTask extends AbstractBackupTask {

    protected final SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService =
            BeanUtils.getBean(SystemPhysicalBackupObOpsService.class);

    @Override
    public String getName() {
        return "Wait restore task successful";
    }

    @Override
    public int getDefaultTimeout() {
        return 43200;
    }

    @Override
    public Context run(Context context) {
        // restoreClusterId, triggerTime (epoch microseconds) and the restoreTenantInfo JSON must
        // all be present in the context. A missing or non-numeric id fails in Long.parseLong.
        Long restoreClusterId = Long.parseLong(context.get("restoreClusterId"));
        OffsetDateTime triggerTime = DateTimeConverters.utcConverter()
                .fromEpochMicroseconds(Long.parseLong(context.get("triggerTime")));
        RestoreTenantInfo restoreTenantInfo =
                JsonUtils.fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);
        ObRestoreTaskQueryParam queryParam = ObRestoreTaskQueryParam.builder()
                .restoreTenantName(restoreTenantInfo.getRestoreTenantName())
                .startTime(DateTimeConverters.localConverter().toTimestamp(triggerTime))
                .build();
        AtomicInteger retryTimes = new AtomicInteger(1);
        Retry.executeUntilWithTimeout(() -> {
            log.info("try to check restore task finished, retryTimes={}", retryTimes.getAndIncrement());
            return checkRestoreTaskFinished(restoreClusterId, queryParam);
        }, finished -> finished, 30, Duration.ofSeconds(getTimeout()));
        // The poll yields only a boolean, so the tasks are listed again to learn whether any
        // finished in a failed state.
        checkRestoreTaskResult(restoreClusterId, queryParam);
        return context;
    }

    private boolean checkRestoreTaskFinished(Long clusterId, ObRestoreTaskQueryParam param) {
        List<RestoreHistoryTask> restoreHistoryTask =
                systemPhysicalBackupObOpsService.listClusterRestoreTasks(clusterId, param);
        log.info("check restore status: {}", restoreHistoryTask);
        if (CollectionUtils.isEmpty(restoreHistoryTask)) {
            // An empty listing counts as not finished, so polling goes on until a task appears or
            // the timeout is reached.
            return false;
        }
        // Every listed task must be finished; with two tasks, one finished and one running, the
        // result is false.
        return restoreHistoryTask.stream()
                .allMatch(task -> PhysicalRestoreTaskStatus.fromValue(task.getStatus()).isFinished());
    }

    private void checkRestoreTaskResult(Long clusterId, ObRestoreTaskQueryParam param) {
        List<RestoreHistoryTask> restoreHistoryTask =
                systemPhysicalBackupObOpsService.listClusterRestoreTasks(clusterId, param);
        log.info("check restore result: {}", restoreHistoryTask);
        // Fails when the listing is empty or when any task has a failed status; finished tasks
        // that are not failed count as success.
        if (CollectionUtils.isNotEmpty(restoreHistoryTask)) {
            Optional<RestoreHistoryTask> anyFailed = restoreHistoryTask.stream()
                    .filter(task -> PhysicalRestoreTaskStatus.fromValue(task.getStatus()).isFailed())
                    .findAny();
            if (anyFailed.isPresent()) {
                throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_FAILED);
            }
        } else {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_FAILED);
        }
    }

    @Override
    public Context retry(Context context) {
        RestoreTenantInfo info =
                JsonUtils.fromJson(context.get("restoreTenantInfo"), RestoreTenantInfo.class);
        // When the retry service does not support this context, retrying means starting the wait
        // over with a fresh poll.
        if (!PhysicalRestoreRetryService.supports(context, info)) {
            return run(context);
        }
        PhysicalRestoreRetryService physicalRestoreRetryService = BeanUtils.getBean(PhysicalRestoreRetryService.class);
        return physicalRestoreRetryService.retry(context, info, getTimeout());
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    /**
     * There is no flag to check, so a running wait continues until its own loop ends.
     */
    @Override
    public void cancel() {
        // do nothing
    }

}
