/*
 * Serves backup-related read queries for one cluster, picked by clusterId. Each public method asks
 * a factory for an operator bound to that cluster and runs a single query. Most methods then pass
 * the raw records through BackupTaskConvertService to get response or history models. Parameter
 * and compaction reads go through SystemObOperatorFactory, and task queries go through
 * SystemBackupObOperatorFactory. Both log backup listings share one private conversion step, and
 * no call depends on an earlier one.
 */
package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRecoverTableTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalSecondaryBackupOperator;
import com.veldevel.backup.core.obsdk.param.ObBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRecoverTableTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObRestoreTaskQueryParam;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;
import com.veldevel.ocp.backup.internal.obsdk.factory.SystemBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.utils.BackupTaskConvertService;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class SystemPhysicalBackupObOpsService {

    @Autowired
    private BackupTaskConvertService backupTaskConvertService;

    @Autowired
    private BackupObOpsService backupObOpsService;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private SystemBackupObOperatorFactory systemBackupObOperatorFactory;

    /**
     * Returns the value of the first entry the cluster reports for parameterName. Any further
     * entries are ignored, and null is returned when nothing comes back.
     */
    public String getBackupParameter(Long clusterId, String parameterName) {
        ParameterOperator operator = systemObOperatorFactory.createParameterOperator(clusterId);
        List<ObParameter> obParameters = operator.getClusterParameter(parameterName);
        // CollectionUtils.isEmpty is true for a null list as well as an empty one, so both cases
        // give null instead of an index error.
        if (CollectionUtils.isEmpty(obParameters)) {
            return null;
        }
        return obParameters.get(0).getValue();
    }

    /**
     * Reads the cluster's compaction record and returns its frozen time as the operator reports
     * it, with no conversion here.
     */
    public Long getLatestOriginalFrozenTime(Long clusterId) {
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        ObClusterCompaction clusterCompaction = clusterOperator.getClusterCompaction();
        return clusterCompaction.getFrozenTime();
    }

    /**
     * Each task matching param maps one-to-one to a wrapper task, in the order the operator
     * returned them.
     */
    public List<DataBackupHistoryWrapperTask> listClusterDataBackupTasks(Long clusterId,
                                                                         ObBackupTaskQueryParam param) {
        PhysicalBackupOperator physicalBackupOperator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObDataBackupTask> tasks = physicalBackupOperator.listClusterDataBackupTasks(param);
        return tasks.stream().map(backupTaskConvertService::convertToDataBackupHistoryWrapperTask)
                .collect(Collectors.toList());
    }

    /**
     * Wraps each convertible log backup task with its check time, which the UTC converter turns
     * from a timestamp into a time value. It then drops every wrapper without a checkpoint. For
     * example, with three input tasks where the converter rejects one and another has no
     * checkpoint, only one wrapper remains.
     */
    private List<LogBackupInnerWrapperTask> convert(Long clusterId, List<ObLogBackupTask> tasks) {
        List<LogBackupInnerWrapperTask> logBackupTasks = tasks.stream()
                .map(obLogBackupTask -> {
                    LogBackupTask logBackupTask = backupTaskConvertService
                            .convertToLogBackupTask(obLogBackupTask);
                    // A null here is removed by the nonNull filter that follows, so the checkpoint
                    // filter never calls a method on null.
                    if (null == logBackupTask) {
                        return null;
                    }
                    return new LogBackupInnerWrapperTask(logBackupTask,
                            DateTimeConverters.utcConverter().fromTimestamp(obLogBackupTask.getCheckTime()));
                })
                .filter(Objects::nonNull)
                .filter(obLogBackupTask -> Objects.nonNull(obLogBackupTask.getCheckpoint()))
                .collect(Collectors.toList());
        // Runs after filtering, so only kept tasks with a checkpoint reach setLogBackupTaskInfo,
        // with its flag set to false. The same list object is then returned.
        backupTaskConvertService.setLogBackupTaskInfo(clusterId, logBackupTasks, false);
        return logBackupTasks;
    }

    /**
     * Takes the operator's latest log backup tasks for param and runs the shared conversion. The
     * result can therefore hold fewer tasks than the operator returned.
     */
    public List<LogBackupInnerWrapperTask> listClusterLogBackupTasks(Long clusterId, ObLogBackupTaskQueryParam param) {
        PhysicalBackupOperator operator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObLogBackupTask> obLogBackupTasks = operator.listLatestClusterLogBackupTask(param);
        return convert(clusterId, obLogBackupTasks);
    }

    /**
     * Unlike most methods here, this one returns the operator's records as they are, without
     * conversion.
     */
    public List<ObDataBackupTask> listLatestClusterSuccessfulFullDataBackupTask(
            Long clusterId) {
        PhysicalBackupOperator operator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        return operator.listLatestClusterSuccessfulFullDataBackupTasks();
    }

    /**
     * The operator picks the failed data backup tasks using thresholdDays. The whole list is then
     * converted at once into history entities tied to clusterId.
     */
    public List<DataBackupHistoryEntity> listFailedDataBackupTasks(Long clusterId, int thresholdDays) {
        PhysicalBackupOperator operator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObDataBackupTask> obDataBackupTasks = operator.listClusterFailedDataBackupTasks(thresholdDays);
        return backupTaskConvertService.convertToDataBackupHistoryEntity(clusterId, obDataBackupTasks);
    }

    /**
     * Same flow as the failed-task listing, but it selects successful tasks that the operator
     * treats as too old for thresholdDays.
     */
    public List<DataBackupHistoryEntity> listTooOldSuccessfulDataBackupTasks(Long clusterId, int thresholdDays) {
        PhysicalBackupOperator operator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObDataBackupTask> obDataBackupTasks = operator.listClusterTooOldSuccessfulDataBackupTasks(thresholdDays);
        return backupTaskConvertService.convertToDataBackupHistoryEntity(clusterId,
                obDataBackupTasks);
    }

    /**
     * timeoutMinutes goes to the operator unchanged, and the matching tasks are converted into
     * history entities for clusterId.
     */
    public List<DataBackupHistoryEntity> listTimeoutDataBackupTasks(Long clusterId, int timeoutMinutes) {
        PhysicalBackupOperator operator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObDataBackupTask> obDataBackupTasks = operator
                .listTimeoutDataBackupTasks(timeoutMinutes);
        return backupTaskConvertService.convertToDataBackupHistoryEntity(clusterId, obDataBackupTasks);
    }

    /**
     * Long-delay log tasks selected by thresholdSeconds go through the shared conversion. Tasks
     * without a checkpoint or that fail conversion are left out.
     */
    public List<LogBackupInnerWrapperTask> listLongDelayLogBackupTasks(Long clusterId,
                                                                       int thresholdSeconds) {
        PhysicalBackupOperator operator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObLogBackupTask> obLogBackupTasks = operator.listLongDelayLogBackupTasks(thresholdSeconds);
        return convert(clusterId, obLogBackupTasks);
    }

    /**
     * Each restore task matching param maps one-to-one to a restore history task, in operator
     * order.
     */
    public List<RestoreHistoryTask> listClusterRestoreTasks(Long clusterId, ObRestoreTaskQueryParam param) {
        PhysicalBackupOperator physicalBackupOperator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        List<ObRestoreTask> tasks = physicalBackupOperator.listRestoreTasks(param);
        return tasks.stream().map(backupTaskConvertService::convertToRestoreHistoryTask)
                .collect(Collectors.toList());
    }

    /**
     * Returns the recover-table records unconverted.
     */
    public List<ObRecoverTableTask> listRecoverTableTasks(Long clusterId, ObRecoverTableTaskQueryParam param) {
        PhysicalBackupOperator physicalBackupOperator = systemBackupObOperatorFactory
                .createPhysicalBackupOperator(clusterId);
        return physicalBackupOperator.listRecoverTableTasks(param);
    }

    /**
     * Uses the secondary backup operator instead of the physical one. The whole list is converted
     * together with clusterId, not task by task.
     */
    public List<DataSecondaryBackupTask> listDataSecondaryBackupTasks(Long clusterId, ObBackupTaskQueryParam param) {
        PhysicalSecondaryBackupOperator physicalSecondaryBackupOperator = systemBackupObOperatorFactory
            .createPhysicalSecondaryBackupOperator(clusterId);
        List<ObDataSecondaryBackupTask> obDataSecondaryBackupTasks = physicalSecondaryBackupOperator
            .listClusterDataSecondaryBackupTasks(param);

        return backupTaskConvertService.convertDataSecondaryBackupTask(clusterId, obDataSecondaryBackupTasks);
    }
}
