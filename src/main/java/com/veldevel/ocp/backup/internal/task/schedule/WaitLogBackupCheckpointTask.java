/*
 * Blocks until each tenant's log backup checkpoint has reached the snapshot time of that tenant's
 * finished data backup. The cluster's data backup tasks since the trigger time are listed once and
 * reduced to each tenant's newest task. Inside the retry loop only the log backup tasks are
 * fetched again and their checkpoints compared. The loop is given 30 and the subtask timeout, and
 * ends when a pass returns true.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.operation.SystemPhysicalBackupObOpsService;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until the log backup checkpoint has passed the snapshot time of each finished data backup.
 */
@Slf4j
public class WaitLogBackupCheckpointTask implements Subtask {

    @Override
    public String getName() {
        return "Wait log backup checkpoint";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        OffsetDateTime triggerTime = DateTimeConverters.utcConverter()
                .fromEpochMicroseconds(Long.parseLong(context.get("triggerTime")));

        SystemPhysicalBackupObOpsService opsService = BeanUtils.getBean(SystemPhysicalBackupObOpsService.class);
        ObBackupTaskQueryParam param = ObBackupTaskQueryParam.builder()
                .startTime(DateTimeConverters.localConverter().toTimestamp(triggerTime))
                .description(context.get("description"))
                .build();
        // data backup tasks per tenant, latest first
        List<DataBackupHistoryWrapperTask> dataBackupTasks = opsService.listClusterDataBackupTasks(clusterId, param);
        Map<Long, List<DataBackupHistoryWrapperTask>> dataBackupTaskMap = dataBackupTasks.stream().collect(
                Collectors.groupingBy(DataBackupHistoryTask::getObTenantId, Collectors.mapping(Function.identity(),
                        Collectors.collectingAndThen(Collectors.toList(),
                                list -> list.stream().sorted(Comparator.comparing(DataBackupHistoryTask::getStartTime).reversed())
                                        .collect(Collectors.toList())))));
        // Data backup statuses are not refreshed inside this loop, so a tenant whose newest task
        // was not DONE when listed stays skipped for the whole wait. If no tenant has a DONE
        // backup, the first pass returns true.
        Retry.executeUntilWithTimeout(() -> {
            List<LogBackupInnerWrapperTask> logBackupTasks = opsService.listClusterLogBackupTasks(clusterId,
                    ObLogBackupTaskQueryParam.builder().build());
            // Collectors.toMap throws IllegalStateException if two log backup tasks share a tenant
            // id, which ends that pass with an exception.
            Map<Long, LogBackupInnerWrapperTask> logBackupTaskMap =
                    logBackupTasks.stream().collect(Collectors.toMap(LogBackupTask::getObTenantId, Function.identity()));
            for (Map.Entry<Long, List<DataBackupHistoryWrapperTask>> entry : dataBackupTaskMap.entrySet()) {
                DataBackupHistoryWrapperTask dataBackupTask = entry.getValue().get(0);
                // Tenants whose latest data backup is not DONE are skipped rather than waited on,
                // so they never hold up the result.
                if (DataBackupTaskStatus.DONE != DataBackupTaskStatus.fromValue(dataBackupTask.getStatus())) {
                    log.warn("data backup is not done for ob tenant id {}", entry.getKey());
                    continue;
                }
                // fall back to the sys tenant's log backup task
                LogBackupInnerWrapperTask logBackupTask =
                        Optional.ofNullable(logBackupTaskMap.get(entry.getKey())).orElse(logBackupTaskMap.get(BackupConstants.SYS_TENANT_ID));
                // Neither the tenant nor the sys tenant has a log backup task, so there is no
                // checkpoint to compare and the pass throws.
                if (logBackupTask == null) {
                    throw new RuntimeException("log backup task not found for ob tenant id " + entry.getKey());
                }
                // One lagging tenant is enough to return false for the whole pass. A checkpoint of
                // t against a snapshot time of t plus 2 seconds keeps waiting, while equal times
                // pass because isBefore is strict.
                if (logBackupTask.getCheckpoint().isBefore(dataBackupTask.getSnapshotVersionTime())) {
                    log.info("log backup checkpoint={} is before data backup min restore time={}",
                            logBackupTask.getCheckpoint(), dataBackupTask.getSnapshotVersionTime());
                    return false;
                }
                log.info("log backup checkpoint={} is after data backup min restore time={}",
                        logBackupTask.getCheckpoint(), dataBackupTask.getSnapshotVersionTime());
            }
            return true;
        }, finished -> finished, 30, Duration.ofSeconds(getTimeout()));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // do nothing
        return context;
    }

    /**
     * Nothing is interrupted here; a running wait ends only through its own retry loop.
     */
    @Override
    public void cancel() {
        // do nothing
    }
}
