/*
 * Waits for a triggered data backup on a cluster to finish, and keeps the local data set records
 * in step with what the cluster reports. run reads four entries from the context: the cluster id,
 * the trigger time, the description, and a JSON map from tenant id to data set id. It then calls
 * checkDataBackupTaskFinished through a Guava retryer every 30 seconds until the check returns
 * true, throws, or the stop delay passes. Each check writes the data set rows of tracked tenants,
 * so the rows move to DOING and then to DONE, FAILED or CANCELED while the wait goes on. cancel
 * only sets a flag that the next attempt reads.
 */
package com.veldevel.ocp.backup.internal.task.schedule;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.operation.SystemPhysicalBackupObOpsService;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

@Slf4j
public class WaitDataBackupSuccessTask implements Subtask {

    private final SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService =
            BeanUtils.getBean(SystemPhysicalBackupObOpsService.class);
    private final PhysicalBackupFileMetaManager physicalBackupFileMetaManager =
            BeanUtils.getBean(PhysicalBackupFileMetaManager.class);
    /**
     * Retries only while the callable returns false, waiting 30 seconds between attempts. An
     * exception from the callable is not retried and comes out as ExecutionException. getTimeout()
     * is read once, when this instance is built, so the stop delay is fixed for its lifetime; once
     * that delay passes, the retryer throws RetryException.
     */
    private final Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(result -> Objects.equals(result, false))
            .withWaitStrategy(WaitStrategies.fixedWait(30L, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(getTimeout(), TimeUnit.SECONDS)).build();

    /**
     * Written by cancel(), possibly from another thread, and read at the start of each attempt, so
     * a cancel takes effect within one 30-second wait.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public int getDefaultTimeout() {
        return 43200;
    }

    @Override
    public String getName() {
        return "Wait data backup task successful";
    }

    /**
     * Returns true when no tracked tenant's newest task is still pending and none failed or was
     * canceled. Returns false to keep polling, and throws on failure or cancellation. Running
     * outranks failed, which outranks canceled: with tenant 1 FAILED and tenant 2 still running
     * the result is false, and the error is thrown on a later poll once tenant 2 finishes. Data
     * set rows of finished tenants are written even on polls that return false.
     */
    private boolean checkDataBackupTaskFinished(Long clusterId, Map<Long, Long> dataSetIncIdMap,
            ObBackupTaskQueryParam param) {
        List<DataBackupHistoryWrapperTask> obDataBackupTasks =
                systemPhysicalBackupObOpsService.listClusterDataBackupTasks(clusterId, param);
        log.info("check backup task: {}", obDataBackupTasks);
        // An empty listing is read as the backup not having appeared yet, so the wait continues
        // rather than failing.
        if (CollectionUtils.isEmpty(obDataBackupTasks)) {
            return false;
        }
        List<DataBackupHistoryWrapperTask> runningTasks = new ArrayList<>();
        List<DataBackupHistoryWrapperTask> failedTasks = new ArrayList<>();
        List<DataBackupHistoryWrapperTask> canceledTasks = new ArrayList<>();
        List<DataBackupHistoryWrapperTask> successfulTasks = new ArrayList<>();
        // Groups tasks by tenant and sorts each group by start time, newest first, so index 0
        // below is the tenant's latest task.
        Map<Long, List<DataBackupHistoryWrapperTask>> taskMap = obDataBackupTasks.stream().collect(
                Collectors.groupingBy(DataBackupHistoryTask::getObTenantId,
                        Collectors.mapping(Function.identity(),
                                Collectors.collectingAndThen(Collectors.toList(),
                                        list -> list.stream().sorted(
                                                Comparator.comparing(DataBackupHistoryTask::getStartTime)
                                                        .reversed()).collect(Collectors.toList())))));
        for (Map.Entry<Long, List<DataBackupHistoryWrapperTask>> entry : taskMap.entrySet()) {
            Long obTenantId = entry.getKey();
            DataBackupHistoryWrapperTask task = entry.getValue().get(0);
            DataBackupTaskStatus status = DataBackupTaskStatus.fromValue(task.getStatus());

            Long dataSetIncId = dataSetIncIdMap.get(obTenantId);
            // Tasks of tenants absent from the map land in no list, so they neither hold up nor
            // fail the wait. If every returned tenant is untracked, all lists stay empty and the
            // check returns true.
            if (dataSetIncId == null) {
                log.info("find new task: {}", task);
                continue;
            }
            OcpBackupDataSetEntity dataSet = physicalBackupFileMetaManager.getDataSet(dataSetIncId);
            // A finished task overwrites the data set row with the task's backup set, data
            // version, snapshot time, start time and finish time. The status is FAILED or CANCELED
            // to match the task, and DONE otherwise.
            if (status.isFinished()) {
                DataBackupTaskStatus dataSetStatus;
                if (status.isFailed()) {
                    failedTasks.add(task);
                    dataSetStatus = DataBackupTaskStatus.FAILED;
                } else if (status.isCanceled()) {
                    canceledTasks.add(task);
                    dataSetStatus = DataBackupTaskStatus.CANCELED;
                } else {
                    successfulTasks.add(task);
                    dataSetStatus = DataBackupTaskStatus.DONE;
                }
                physicalBackupFileMetaManager.updateClusterDataSet(dataSet, task.getBackupSetId(),
                        task.getDataVersion(), task.getSnapshotVersionTime(),
                        dataSetStatus, task.getStartTime(), task
                                .getFinishTime());
            } else if (status.isRunning()) {
                // If the recorded backup set is already this one or newer, or the task has none
                // yet, existing values are kept and only empty fields are filled. Otherwise the
                // whole row is replaced from the task with status DOING.
                if (null != dataSet.getBackupSetId() && (null == task.getBackupSetId()
                        || task.getBackupSetId() <= dataSet.getBackupSetId())) {
                    // Checking the current status first avoids writing the same status again on
                    // every 30-second poll.
                    if (!DataBackupTaskStatus.DOING.getPhysicalValue().equals(dataSet.getStatus())) {
                        physicalBackupFileMetaManager.updateDataSetStatus(dataSetIncId, DataBackupTaskStatus.DOING);
                    }
                    // Start time and checkpoint are only filled while empty, so values recorded on
                    // earlier polls are not overwritten.
                    if (null == dataSet.getStartTime() && null != task.getStartTime()) {
                        physicalBackupFileMetaManager.updateDataSetStartTime(dataSetIncId, task.getStartTime());
                    }
                    if (null == dataSet.getCheckpoint() && null != task.getSnapshotVersionTime()) {
                        physicalBackupFileMetaManager.updateDataSetCheckpoint(dataSetIncId, task.getSnapshotVersionTime());
                    }
                    if (null == dataSet.getBackupSetId() && null != task.getBackupSetId()) {
                        physicalBackupFileMetaManager.updateClusterDataSet(dataSetIncId, task.getBackupSetId());
                    }
                    if (null == dataSet.getDataVersion() && null != task.getDataVersion()) {
                        physicalBackupFileMetaManager.updateDataSetDataVersion(dataSetIncId, task.getDataVersion());
                    }
                } else {
                    // For example, a recorded backup set 5 with a task reporting 6 lands here,
                    // while a task reporting 5 or no id takes the branch above.
                    physicalBackupFileMetaManager.updateClusterDataSet(dataSet, task.getBackupSetId(),
                            task.getDataVersion(), task.getSnapshotVersionTime(),
                            DataBackupTaskStatus.DOING, task.getStartTime(), task.getFinishTime());
                }
                runningTasks.add(task);
            } else {
                log.info("task status is {}", status);
                runningTasks.add(task);
            }
        }
        if (MapUtils.isEmpty(taskMap)) {
            dataSetIncIdMap.forEach((obTenantId, dataSetIncId) ->
                    physicalBackupFileMetaManager.updateDataSetStatus(dataSetIncId, DataBackupTaskStatus.FAILED));
            throw new UnexpectedException(ErrorCodes.BACKUP_DATA_BACKUP_TASK_FAILED);
        }
        if (CollectionUtils.isNotEmpty(runningTasks)) {
            // any task not finished yet keeps the wait going
            log.info("count running backup task size: {}", runningTasks.size());
            return false;
        } else if (CollectionUtils.isNotEmpty(failedTasks)) {
            log.warn("check backup task failed: {}", failedTasks);
            throw new UnexpectedException(ErrorCodes.BACKUP_DATA_BACKUP_TASK_FAILED);
        } else if (CollectionUtils.isNotEmpty(canceledTasks)) {
            log.warn("check backup task canceled: {}", canceledTasks);
            throw new UnexpectedException(ErrorCodes.BACKUP_DATA_BACKUP_TASK_CANCELED);
        }
        log.info("check backup task successful: {}", successfulTasks);
        return true;
    }

    @Override
    public Context run(Context c) {
        log.debug("run WaitDataBackupSuccessTask...");
        Long clusterId = c.getLong(ContextKey.CLUSTER_ID);
        OffsetDateTime triggerTime = DateTimeConverters.utcConverter()
                .fromEpochMicroseconds(Long.parseLong(c.get("triggerTime")));
        Map<String, String> dataSetIncIdStrMap = JsonUtils.fromJson(c.get("dataSetIncIdMap"), Map.class);
        Map<Long, Long> dataSetIncIdMap = dataSetIncIdStrMap.entrySet().stream()
                .collect(Collectors.toMap(e -> Long.parseLong(e.getKey()), e -> Long.parseLong(e.getValue())));
        if (MapUtils.isEmpty(dataSetIncIdMap)) {
            log.warn("dataSetIncIdMap is empty, skip waiting.");
            return c;
        }
        ObBackupTaskQueryParam param = ObBackupTaskQueryParam.builder()
                .startTime(DateTimeConverters.localConverter().toTimestamp(triggerTime))
                .description(c.get("description"))
                .build();
        // Cleared before polling so that a cancel from an earlier run does not abort this one.
        cancelled.set(false);
        AtomicInteger retryTimes = new AtomicInteger(1);
        try {
            retryer.call(() -> {
                if (cancelled.get()) {
                    throw new RuntimeException("task was cancelled");
                }
                log.info("try to check data backup task finished, retryTimes={}", retryTimes.getAndIncrement());
                return checkDataBackupTaskFinished(clusterId, dataSetIncIdMap, param);
            });
        } catch (RetryException e) {
            // RetryException means the stop delay passed while the last check was still returning
            // false.
            log.error("try to check data backup task finished, failed! {}", e.getMessage());
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing in rollback!");
        return c;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }
}
