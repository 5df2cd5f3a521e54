package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.model.CrossCloudInfo;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupDataSetDao;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartDataSecondaryBackupTask extends AbstractBackupTask {

    private final SecondaryBackupObOpsService secondaryBackupObOpsService =
            BeanUtils.getBean(SecondaryBackupObOpsService.class);

    private final OcpBackupDataSetDao ocpBackupDataSetDao = BeanUtils.getBean(OcpBackupDataSetDao.class);

    /**
     * 12 * 60 * 60 = 43200 seconds, which is 12 hours, returned by getDefaultTimeout.
     */
    private static final int TIMEOUT_SECONDS = 12 * 60 * 60;

    private SecondaryBackupUtil secondaryBackupUtil = BeanUtils.getBean(SecondaryBackupUtil.class);

    /**
     * Filled just before a tenant's replication starts and reset to null before each tenant. The
     * catch block in run therefore cancels only the current tenant's task, or receives null if the
     * failure came before the task was built.
     */
    private BackupReplicateTask currentBackupReplicateTask;

    @Override
    public String getName() {
        return "Start cluster data secondary backup";
    }

    /**
     * Written in run from the cluster version and read only within that same call.
     */
    private boolean isOb4X = false;

    @Override
    public Context run(Context c) {
        log.debug("run StartDataSecondaryBackupTask...");

        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(c);

        ObBackupStorageBaseInfo secondaryBackupStorageInfo =
                JsonUtils.fromJson(c.get("secondaryBackupStorageConfig"), ObBackupStorageBaseInfo.class);
        // The strategy is looked up by cluster alone for cluster-dimension backups, otherwise by
        // cluster plus tenant.
        ObBackupObject obBackupObject = ocpBackupObject.getBackupDimension().isClusterDimension()
                ? new ObBackupObject(ocpBackupObject.getClusterId())
                : new ObBackupObject(ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId());
        OcpBackupStrategy backupStrategy = backupStrategyService.nullSafeGetStrategy(obBackupObject);
        // With no secondary policy the context is returned unchanged and the step counts as
        // successful.
        if (backupStrategy.getSecondaryId() == null) {
            log.info("The secondary backup policy does not exist. Skip this step.");
            return c;
        }

        String clusterVersion = c.get(ContextKey.OB_VERSION.getValue());
        isOb4X = ObVersion.compareShortVersion(clusterVersion, "4.0.0.0") >= 0;

        if (isOb4X) {
            // Other storage types only log a warning and return, so the task does not fail.
            if (secondaryBackupStorageInfo.getBackupStorageType() != BackupStorageType.BACKUP_STORAGE_OSS) {
                log.warn("Unsupported secondary backup storage type for OB 4.x. "
                        + "only OSS is supported as the backup storage type.");
                return c;
            }

            CrossCloudInfo ossCloudInfo = secondaryBackupUtil.buildOssCloudInfo(c);
            // 在启动数据备份之前，需要创建辅助文件
            secondaryBackupUtil.writeSecondaryMarkFileToOssIfNotExist(secondaryBackupStorageInfo, ocpBackupObject);

            DataBackupTriggerInfo triggerInfo =
                    JsonUtils.fromJson(c.get("dataBackupTriggerInfo"), DataBackupTriggerInfo.class);

            // JSON gives string keys and values, which are parsed to Long: keys are OB tenant ids
            // and values are primary keys of the source data sets, e.g. {"1002":"57"} becomes
            // {1002L:57L}. A non-numeric entry throws NumberFormatException.
            Map<String, String> dataSetIncIdStrMap = JsonUtils.fromJson(c.get("dataSetIncIdMap"), Map.class);
            Map<Long, Long> dataSetIncIdMap = dataSetIncIdStrMap.entrySet().stream()
                    .collect(Collectors.toMap(e -> Long.parseLong(e.getKey()), e -> Long.parseLong(e.getValue())));

            // Filter secondary backup task and only trigger tasks that do not exist or have failed.
            Map<Long, Long> targetDataSetIncIdMap = dataSetIncIdMap.entrySet().stream()
                    .filter(this::secondaryBackupTaskNotExistOrFailed)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Tenants whose secondary record exists with any status other than FAILED are left out
            // of the target map, so a rerun does not start them again. They are still checked by
            // getNotFinishedTask below.
            log.info("get target backup set. targetDataSetIncIdMap={}, dataSetIncIdMap={}",
                    targetDataSetIncIdMap, dataSetIncIdMap);
            // The strategy's own backup storage is the source that the replication copies from.
            ObBackupStorageBaseInfo backupStorageInfo = backupStrategy.getObBackupServiceStorageConfig()
                    .getObBackupStorageBaseInfo();

            // Tenants run one after another; an exception for one tenant is caught inside the
            // loop, so the remaining tenants still run.
            targetDataSetIncIdMap.forEach((obTenantId, dataSetIncId) -> {
                OcpBackupDataSetEntity backupDataSet = ocpBackupDataSetDao.selectByPrimaryKey(dataSetIncId);
                // Returns the id of the secondary record, either new or reused, that all status
                // updates for this tenant target.
                Long id = insertNewSecondaryBackupSetIfNecessary(backupDataSet, triggerInfo,
                        secondaryBackupStorageInfo.getStorageUrl());

                // The same backup object is overwritten on every iteration, so the parameter built
                // next carries this tenant's id and is used before the next tenant overwrites it.
                ocpBackupObject.setObTenantId(obTenantId);
                SecondaryBackupTaskParam taskParam = SecondaryBackupTaskParam.builder()
                        .backupStorageInfo(backupStorageInfo)
                        .secondaryBackupStorageInfo(secondaryBackupStorageInfo)
                        .ocpBackupObject(ocpBackupObject)
                        .crossCloudInfo(ossCloudInfo).build();
                try {
                    // 每次尝试时都清理原有的property，避免多次尝试时使用的是上次尝试的property
                    currentBackupReplicateTask = null;

                    runTenantDataSecondaryBackupTaskWithGlobalLock(taskParam, backupDataSet, id);
                } catch (Exception e) {
                    // Marks the record FAILED with an end time, then cancels the replication task
                    // if one was built; a replication that returned a non-SUCCESS status does not
                    // reach here, because that path returns normally.
                    updateDataSecondaryBackupTask(id, DataBackupTaskStatus.FAILED, null, new Date());
                    log.error("run secondary backup task failed!", e);
                    secondaryBackupUtil.cancelReplicationTask(currentBackupReplicateTask);
                }
            });

            // Rechecks every tenant from the original map, including the filtered-out ones.
            // Tenants with no secondary record are not counted, and any record present whose
            // status is not done-or-overdue makes the task throw.
            List<OcpBackupDataSetEntity> notFinishedTask = getNotFinishedTask(dataSetIncIdMap);
            if (!notFinishedTask.isEmpty()) {
                throw new RuntimeException(String
                        .format("exist not finished data secondary backup task. size=%s, detail=%s",
                                notFinishedTask.size(), notFinishedTask));
            }
        } else {
            secondaryBackupObOpsService.startClusterDataSecondaryBackupTask(ocpBackupObject.getClusterId(),
                    secondaryBackupStorageInfo);
        }

        return c;
    }

    /**
     * The whole start-and-wait sequence runs inside lockAndExecute for the source and secondary
     * storage pair, and the lock it supplies is passed on to the wait call.
     */
    private void runTenantDataSecondaryBackupTaskWithGlobalLock(SecondaryBackupTaskParam taskParam,
            OcpBackupDataSetEntity backupDataSet, Long id) throws Exception {
        ObBackupStorageBaseInfo backupStorageInfo = taskParam.getBackupStorageInfo();
        ObBackupStorageBaseInfo secondaryBackupStorageInfo = taskParam.getSecondaryBackupStorageInfo();
        OcpBackupObject backupObject = taskParam.getOcpBackupObject();

        secondaryBackupUtil.lockAndExecute(backupStorageInfo, secondaryBackupStorageInfo,
                lock -> {
                    // 执行任务前最后一次保存信息
                    saveBackupReplicationTaskInfoAfterRunning(taskParam, backupDataSet.getBackupSetId());
                    // The raw replication task has already been saved to the field, so a failure
                    // from here on can be cancelled by the catch block in run.
                    Future<BackupReplicateTask> futureTask =
                            secondaryBackupObOpsService.startTenantDataSecondaryBackupTask(taskParam, backupDataSet);
                    // A null future throws, and the catch block in run marks the record FAILED.
                    if (futureTask == null) {
                        throw new RuntimeException("get null future task!");
                    }

                    // DOING and its start time are written only after the replication was handed a
                    // future.
                    updateDataSecondaryBackupTask(id, DataBackupTaskStatus.DOING, new Date(), null);
                    BackupReplicateTask backupReplicateTask =
                            secondaryBackupUtil.waitReplicateTaskFinishAndGetResult(futureTask, lock);
                    // A non-SUCCESS result records FAILED and returns without throwing, so no
                    // cancel is attempted for it.
                    if (backupReplicateTask.getStatus() != BackupReplicateTaskStatus.SUCCESS) {
                        updateDataSecondaryBackupTask(id, DataBackupTaskStatus.FAILED, null, new Date());
                        log.error("backup sets secondary backup task failed, obTenantId={}, dataSetIncId={}, "
                                        + "taskInfo={}",
                                backupObject.getObTenantId(), backupDataSet.getId(), backupReplicateTask);
                        return;
                    }

                    updateDataSecondaryBackupTask(id, DataBackupTaskStatus.DONE, null, new Date());
                    log.info("backup sets secondary backup task done, obTenantId={}, dataSetIncId={}",
                            backupObject.getObTenantId(), backupDataSet.getId());
                }
        );
    }

    /**
     * Called inside the lock before the replication starts; it stores the built task in the shared
     * field that run's catch block cancels.
     */
    private void saveBackupReplicationTaskInfoAfterRunning(SecondaryBackupTaskParam taskParam, Long backupObjId) {
        currentBackupReplicateTask = secondaryBackupUtil.buildRawBackupReplicationTask(taskParam, backupObjId);
        log.info("save raw backup replication task, task={}", currentBackupReplicateTask);
    }

    @Override
    public int getDefaultTimeout() {
        return TIMEOUT_SECONDS;
    }

    /**
     * Nothing is undone: secondary records and replicated data stay as they are.
     */
    @Override
    public Context rollback(Context c) {
        log.info("Do nothing in rollback!");
        return c;
    }

    @Override
    public void cancel() {
    }

    /**
     * Looks up each tenant's secondary record and keeps those that exist and whose status is not
     * done-or-overdue; tenants without a record are dropped.
     */
    private List<OcpBackupDataSetEntity> getNotFinishedTask(Map<Long, Long> dataSetIncIdMap) {
        return dataSetIncIdMap.entrySet().stream()
                .map(entry -> getSecondaryBackupByBackup(entry.getKey(), entry.getValue()))
                .filter(secondaryBackup ->
                        secondaryBackup.isPresent()
                                && !DataBackupTaskStatus.fromValue(secondaryBackup.get().getStatus())
                                .isDoneOrOverdue())
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * With no existing record, this builds one with status BEGINNING, copying cluster, tenant,
     * backup set and size from the source set, and stores the secondary storage URL as its
     * destination. The returned id is read from the entity after insertSelective. An existing
     * record, which the filter in run allows only when FAILED, is reset to BEGINNING with a new
     * start time, and its id is reused.
     */
    private Long insertNewSecondaryBackupSetIfNecessary(OcpBackupDataSetEntity backupDataSet,
            DataBackupTriggerInfo triggerInfo, String storageUrl) {
        Optional<OcpBackupDataSetEntity> secondaryBackup =
                getSecondaryBackupByBackup(backupDataSet.getObTenantId(), backupDataSet.getId());
        if (!secondaryBackup.isPresent()) {
            OcpBackupDataSetEntity secondaryBackupDataSet = OcpBackupDataSetEntity.builder()
                    .clusterId(backupDataSet.getClusterId())
                    .obClusterId(backupDataSet.getObClusterId())
                    .tenantId(backupDataSet.getTenantId())
                    .obTenantId(backupDataSet.getObTenantId())
                    .dimension(triggerInfo.getBackupDimension().name())
                    .backupSetId(backupDataSet.getBackupSetId())
                    .triggerMode(triggerInfo.getTriggerType().getValue())
                    .backupMode(BackupMode.PHYSICAL_BACKUP.getValue())
                    .dataBackupMode(triggerInfo.getDataBackupMode().name())
                    .status(DataBackupTaskStatus.BEGINNING.getPhysicalValue())
                    .startTime(new Date())
                    .backupPurposeType(BackupPurposeType.SECONDARY_BACKUP.getValue())
                    .dataBackupSize(backupDataSet.getDataBackupSize())
                    .backupDest(storageUrl)
                    .build();
            log.info("insertSecondaryBackupDataSet, dataSet={}", secondaryBackupDataSet);
            ocpBackupDataSetDao.insertSelective(secondaryBackupDataSet);
            return secondaryBackupDataSet.getId();
        }
        updateDataSecondaryBackupTask(secondaryBackup.get().getId(), DataBackupTaskStatus.BEGINNING,
                new Date(), null);
        return secondaryBackup.get().getId();
    }

    /**
     * True when there is no secondary record or its status equals FAILED's physical value.
     */
    private boolean secondaryBackupTaskNotExistOrFailed(Map.Entry<Long, Long> entry) {
        Optional<OcpBackupDataSetEntity> secondaryBackup = getSecondaryBackupByBackup(entry.getKey(),
                entry.getValue());
        return !secondaryBackup.isPresent()
                || DataBackupTaskStatus.FAILED.getPhysicalValue().equals(secondaryBackup.get().getStatus());
    }

    /**
     * Only id, status and the non-null times are set, and the update is selective, so other
     * columns are not touched by this call. Callers ignore the returned row count.
     */
    private int updateDataSecondaryBackupTask(long id, DataBackupTaskStatus status,
            Date startTime, Date endTime) {
        OcpBackupDataSetEntity entity = OcpBackupDataSetEntity.builder()
                .id(id)
                .status(status.getPhysicalValue())
                .build();
        if (startTime != null) {
            entity.setStartTime(startTime);
        }
        if (endTime != null) {
            entity.setEndTime(endTime);
        }
        log.info("[updateDataSecondaryBackupTask] entity={}", entity);
        return ocpBackupDataSetDao.updateByPrimaryKeySelective(entity);
    }

    /**
     * Reads the source data set to get its backup set id and cluster id, then finds the
     * SECONDARY_BACKUP records matching those plus the given OB tenant id. When several match, the
     * first in the result is used.
     */
    private Optional<OcpBackupDataSetEntity> getSecondaryBackupByBackup(Long obTenantId, Long dataSetIncId) {
        OcpBackupDataSetEntity backupDataSetEntity = ocpBackupDataSetDao.selectByPrimaryKey(dataSetIncId);
        OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();

        example.createCriteria()
                .andBackupSetIdEqualTo(backupDataSetEntity.getBackupSetId())
                .andClusterIdEqualTo(backupDataSetEntity.getClusterId())
                .andObTenantIdEqualTo(obTenantId)
                .andBackupPurposeTypeEqualTo(BackupPurposeType.SECONDARY_BACKUP.getValue());
        List<OcpBackupDataSetEntity> results = ocpBackupDataSetDao.selectByExample(example);
        return results.isEmpty() ? Optional.empty() : Optional.ofNullable(results.get(0));
    }

}
