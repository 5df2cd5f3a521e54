/*
 * Waits until a table recovery on the restore cluster leaves the running state, and fails the task
 * if the recovery reports failure. run reads the restore target from the context and queries
 * recover-table tasks by target tenant name and description. It polls through the service field
 * inherited from WaitRestoreSuccessTask until the recovery is finished or the time limit from
 * getTimeout() runs out. The context is returned as it was received.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.RecoverTableTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.TableRestoreHistoryTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class WaitTableRestoreSuccessTask extends WaitRestoreSuccessTask {

    @Override
    public Context run(Context context) {
        // The context must already hold the restore target as JSON under the key
        // restoreTenantInfo, because everything below reads its cluster, tenant name and
        // description.
        RestoreTenantInfo restoreTenantInfo = JsonUtils.fromJson(context.get("restoreTenantInfo"),
                RestoreTenantInfo.class);
        Long clusterId = restoreTenantInfo.getRestoreClusterId();
        ObRecoverTableTaskQueryParam queryParam = ObRecoverTableTaskQueryParam.builder()
                .targetTenantName(restoreTenantInfo.getRestoreTenantName())
                .description(restoreTenantInfo.getDescription())
                .build();
        // An AtomicInteger lets the lambda bump a counter it could not reassign; it starts at 1,
        // so the first poll logs retryTimes=1.
        AtomicInteger retryTimes = new AtomicInteger(1);
        // The predicate finished -> finished stops polling at the first true result, and the
        // Duration caps the total wait at getTimeout() seconds.
        Retry.executeUntilWithTimeout(() -> {
            log.info("Try to check restore task finished, retryTimes={}", retryTimes.getAndIncrement());
            List<ObRecoverTableTask> recoverTableTasks =
                    systemPhysicalBackupObOpsService.listRecoverTableTasks(clusterId, queryParam);
            // An empty result means the recovery task is not visible yet, so this counts as not
            // finished rather than as an error.
            if (CollectionUtils.isEmpty(recoverTableTasks)) {
                return false;
            }
            // Only the first returned task is checked, so if several match the query, the list
            // order decides which one counts.
            TableRestoreHistoryTask recoverTableTask = new TableRestoreHistoryTask(recoverTableTasks.get(0));
            RecoverTableTaskStatus status = RecoverTableTaskStatus.fromValue(recoverTableTask.getStatus());
            if (status.isRunning()) {
                log.info("Recover table task is running, task={}", recoverTableTask);
                return false;
            }
            // Throwing here ends the polling at once, instead of waiting out the timeout on a task
            // that has already failed.
            if (status.isFailed()) {
                log.warn("Recover table task failed, task={}", recoverTableTask);
                throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_FAILED);
            }
            // Any status that is neither running nor failed counts as success.
            return true;
        }, finished -> finished, 30, Duration.ofSeconds(getTimeout()));
        return context;
    }
}
