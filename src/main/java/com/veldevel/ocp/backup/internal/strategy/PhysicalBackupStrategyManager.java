/*
 * Physical-backup implementation of the strategy-manager hooks. It creates and updates storage
 * configs, applies tenant delete policies, switches a tenant from logical to physical backup, and
 * re-points log backup when storage changes. It also enables, disables and reconfigures secondary
 * backup. Most handlers take a StrategyUpdateEnv carrying the request param, the old and new
 * strategies, the strategy entity and a task-id list. They convert its backup object to an
 * OcpBackupObject, then call the ops services, the task manager and the strategy DAO. Several
 * steps write back into the shared param or entity (storage ids, storage JSON) so that later steps
 * in the same update read the persisted values.
 */
package com.veldevel.ocp.backup.internal.strategy;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.LogBackupTaskType;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalSecondaryBackupServiceImpl;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.operation.LogicalBackupTaskService;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupConfig;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupCleanScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.task.PhysicalUpdateLogBackupTaskParam;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that overrides the physical variants of the hooks declared by
 * AbstractBackupStrategyManager; it holds no mutable state of its own beyond injected
 * collaborators.
 */
@Slf4j
@Service
public class PhysicalBackupStrategyManager extends AbstractBackupStrategyManager {

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private LogicalBackupTaskService logicalBackupTaskService;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;

    @Autowired
    private PhysicalSecondaryBackupServiceImpl physicalSecondaryBackupService;

    /**
     * Used here only to push the tenant delete policy (clean flag and retention days) to the
     * cluster.
     */
    @Autowired
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    /**
     * Used only when secondary backup is disabled, to stop the data and log secondary backup jobs.
     */
    @Autowired
    private SecondaryBackupObOpsService secondaryBackupObOpsService;

    /**
     * Does nothing unless secondary backup is enabled in the param. Otherwise it stores the
     * secondary storage config and writes the generated storage id back into the param's secondary
     * storage config, so any later reader of the same param sees the stored id.
     */
    private void createSecondaryBackupStorage(ObBackupStrategyParam param, String user) {
        if (param.isSecondaryBackupEnabled()) {
            OcpBackupStorage secondaryBackupStorage = backupStorageConfigService
                .createStorageConfig(new OcpBackupStorage(param.getObSecondaryBackupConfig().getStorageConfig()), user);
            param.getObSecondaryBackupConfig().getStorageConfig().setStorageId(secondaryBackupStorage.getId());
        }
    }

    /**
     * Stores the primary storage config first and records its id on the param, then the secondary
     * one; both steps mutate the param passed in, which callers rely on afterwards.
     */
    @Override
    public void createStorageConfig(ObBackupStrategyParam param, String user) {
        OcpBackupStorage backupStorage = backupStorageConfigService
            .createStorageConfig(new OcpBackupStorage(param.getObBackupServiceStorageConfig()), user);
        param.getObBackupServiceStorageConfig().setStorageId(backupStorage.getId());
        createSecondaryBackupStorage(param, user);
    }

    /**
     * Pushes the entity's clean flag and retention days as the tenant delete policy; a null
     * retention is sent as 0, e.g. dataRetentionDays null becomes 0L. The task id list is not
     * read.
     */
    @Override
    public void handleCleanBackupData(OcpBackupStrategyEntity strategyEntity, List<Long> taskIdList) {
        physicalBackupOpsServiceFactory.setBackupDeletePolicy(strategyEntity.getClusterId(),
            strategyEntity.getTenantId(), strategyEntity.getIsCleanDataEnabled(),
            Optional.ofNullable(strategyEntity.getDataRetentionDays()).orElse(0L));
    }

    @Override
    public void enableCleanSecondaryBackup(OcpBackupObject ocpBackupObject, ObBackupStrategyParam param) {
        // The param must carry a secondary config with schedule and storage configs, since all are
        // dereferenced without null checks below.
        ObSecondaryBackupConfig secondaryBackupConfig = param.getObSecondaryBackupConfig();
        if (ObVersion.compareShortVersion(ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
            SecondaryBackupCleanScheduleParam cleanScheduleParam = SecondaryBackupCleanScheduleParam.builder()
                .backupDataRetentionDays(secondaryBackupConfig.getScheduleConfig().getBackupDataRetentionDays())
                .secondaryStorageBaseInfo(secondaryBackupConfig.getStorageConfig().getObBackupStorageBaseInfo())
                .storageBaseInfo(param.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo())
                .ocpBackupObject(ocpBackupObject).build();
            // The clean schedule task needs both the primary and the secondary storage base info,
            // taken from the same request param.
            backupOcpTaskManager.submitCleanSecondaryBackupScheduleTaskForOb4x(cleanScheduleParam);
        } else {
            // Below 4.0 the clean setting is applied per cluster, with the enabled flag fixed to
            // true and the retention days from the secondary schedule config.
            physicalSecondaryBackupService.setSecondaryBackupCleanParameter(ocpBackupObject.getClusterId(), true,
                secondaryBackupConfig.getScheduleConfig().getBackupDataRetentionDays());
        }
    }

    @Override
    public void setBackupCopies(OcpBackupObject ocpBackupObject, Long copies) {
        physicalSecondaryBackupService.setBackupCopies(ocpBackupObject, copies);
    }

    /**
     * Switches a tenant from logical to physical backup: the logical incremental backup task is
     * stopped first, then a physical storage config is created and serialized into the strategy
     * entity.
     */
    @Override
    public void handleSwitchBackupMode(StrategyUpdateEnv env) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        // Stopping happens before the new storage is created, so the logical incremental task is
        // no longer told to run once physical storage exists.
        logicalBackupTaskService.updateIncBackupTask(ocpBackupObject, LogBackupTaskType.STOP);
        // rename the storage config to avoid a name conflict with the existing storage config
        if (!env.backupStorageConfigChanged()) {
            // Example: a config named "nfs_cfg" becomes "nfs_cfg_physical"; when the storage
            // config did change, the requested name is kept as is.
            env.getParam().getObBackupServiceStorageConfig()
                .setConfigName(env.getParam().getObBackupServiceStorageConfig().getConfigName() + "_physical");
        }
        // create the physical backup storage config and record it, with its storageId, in the strategy
        OcpBackupStorage backupStorage = backupStorageConfigService
            .createStorageConfig(new OcpBackupStorage(env.getParam().getObBackupServiceStorageConfig()), env.getUser());
        // Converts the stored record back into a config, so the JSON written to the entity
        // reflects what was persisted rather than the raw request.
        ObBackupServiceStorageConfig persistedStorageConfig = backupStorage.convertToObBackupServiceStorageConfig();
        env.getStrategyEntity()
            .setStorageConfigJson(backupModelConvertService.serializePhysicalStorageConfig(persistedStorageConfig));
    }

    /**
     * Updates the stored physical storage config in place by its storage id. If the base storage
     * info changed and the tenant has log backup tasks, it submits a task to update the log backup
     * destination. If the secondary storage base info changed while secondary backup is enabled,
     * it clears the cluster's secondary backup destination.
     */
    @Override
    public void handleBackupStorageChange(StrategyUpdateEnv env) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        OcpBackupStorage updateBackupStorage =
            backupStorageConfigService.updatePhysicalStorageConfig(env.getParam().getObBackupServiceStorageConfig()
                .getStorageId(), new OcpBackupStorage(env.getParam().getObBackupServiceStorageConfig()));
        ObBackupServiceStorageConfig persistedStorageConfig = updateBackupStorage.convertToObBackupServiceStorageConfig();
        // Replaces the param's config with the persisted one so later handlers in the same update
        // work with the stored values.
        env.getParam().setObBackupServiceStorageConfig(persistedStorageConfig);
        env.getStrategyEntity()
            .setStorageConfigJson(backupModelConvertService.serializePhysicalStorageConfig(persistedStorageConfig));
        List<LogBackupWrapperTask> logBackupTasks = physicalBackupObOpsService.listLogBackupTasks(
            ocpBackupObject.getClusterId(), ocpBackupObject.getObTenantId(),
            QueryLogBackupTaskParam.builder().obBackupObject(env.getObBackupObject()).build());
        // The returned list is dereferenced without a null check; an empty list means there is no
        // log backup to move, so no task is submitted.
        if (env.backupStorageBaseInfoChanged() && logBackupTasks.size() != 0) {
            // The flag lets the update task tell a change to the custom backup range alone apart
            // from a change of destination.
            boolean onlyCustomBackupRangeChanged = env.onlyCustomBackupRangeChangedInStorageConfig();
            PhysicalUpdateLogBackupTaskParam updateLogBackupTaskParam = PhysicalUpdateLogBackupTaskParam.builder()
                .onlyCustomBackupRangeChangedInStorageConfig(onlyCustomBackupRangeChanged).build();
            // The destination comes from the new strategy, not from the param, and the resulting
            // task instance id is appended to the env's shared task list so the caller can track
            // it.
            Long taskInstanceId = backupOcpTaskManager.submitPhysicalUpdateLogBackupTask(ocpBackupObject,
                env.getNewStrategy().getObBackupServiceStorageConfig().getObBackupStorageBaseInfo(),
                updateLogBackupTaskParam);
            env.getTaskIdList().add(taskInstanceId);
        }
        if (env.secondaryBackupStorageBaseInfoChangedWhenEnabled()) {
            physicalSecondaryBackupService.clearSecondaryBackupDestination(env.getObBackupObject().getClusterId());
        }
    }

    @Override
    public void handleCleanExpiredBackupEnabledChange(StrategyUpdateEnv env) {
        // Sends the new enabled flag together with the retention days; a null retention is sent as
        // 0, matching handleCleanBackupData.
        physicalBackupOpsServiceFactory.setBackupDeletePolicy(env.getObBackupObject().getClusterId(),
            env.getObBackupObject().getTenantId(), env.getNewStrategy().getObBackupScheduleConfig().isCleanEnabled(),
            Optional.ofNullable(env.getNewStrategy().getObBackupScheduleConfig().getBackupDataRetentionDays())
                .orElse(0L));
    }

    @Override
    public void handleCleanExpiredBackupParamsChange(StrategyUpdateEnv env) {
        // Only retention changed here, so the enabled flag is passed as null and the retention
        // days are passed without the null-to-zero default used by the enabled-change handler.
        physicalBackupOpsServiceFactory.setBackupDeletePolicy(env.getObBackupObject().getClusterId(),
            env.getObBackupObject().getTenantId(), null,
            env.getNewStrategy().getObBackupScheduleConfig().getBackupDataRetentionDays());
    }


    /**
     * Decides whether a tenant's log backup must be re-pointed because its storage differs from
     * the cluster's. It returns early for non-tenant strategies, a missing cluster strategy,
     * matching storage, or no tenant log backup tasks. Otherwise it submits an update task for the
     * tenant's data storage base info.
     */
    @Override
    public void handleIfNeedToChangeTenantBackupDest(OcpBackupStrategy ocpBackupStrategy) {
        log.info("start handleIfNeedToChangeTenantBackupDest, ocpBackupStrategy={}", ocpBackupStrategy);
        if (BackupDimension.TENANT != ocpBackupStrategy.getBackupDimension()) {
            log.info("no need to handle cluster backup strategy.");
            return;
        }
        OcpBackupStrategy clusterStrategy = backupStrategyService.getClusterStrategy(ocpBackupStrategy.getClusterId());
        // For a plain object, ObjectUtils.isEmpty is true only when it is null, so this is
        // effectively a null check on the cluster strategy.
        if (ObjectUtils.isEmpty(clusterStrategy)) {
            log.info("cluster backup strategy is empty, no need to change tenant backup dest.");
            return;
        }

        // if the cluster and tenant backup storage is the same, no need to change tenant backup dest.
        ObBackupServiceStorageConfig clusterStorageConfig = clusterStrategy.getObBackupServiceStorageConfig();
        ObBackupServiceStorageConfig tenantStorageConfig = ocpBackupStrategy.getObBackupServiceStorageConfig();

        ObBackupStorageBaseInfo clusterBackupStorage = clusterStorageConfig.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo tenantBackupStorage = tenantStorageConfig.getObBackupStorageBaseInfo();

        // resolve effective log backup storage, to compare with cluster
        ObBackupStorageBaseInfo clusterLogBackupStorage =
            backupStorageConfigService.resolveEffectiveLogStorage(clusterStorageConfig);
        ObBackupStorageBaseInfo tenantLogBackupStorage =
            backupStorageConfigService.resolveEffectiveLogStorage(tenantStorageConfig);

        log.info("clusterBackupStorage={}, tenantBackupStorage={}", clusterBackupStorage, tenantBackupStorage);
        // compare data backup storage, log backup storage, and custom backup range list
        if (clusterBackupStorage.equalsAfterSanitized(tenantBackupStorage)
            && clusterLogBackupStorage.equalsAfterSanitized(tenantLogBackupStorage)
            && CollectionUtils.isEmpty(tenantBackupStorage.getCustomBackupRangeList())) {
            log.info("tenant backup storage is the same as cluster backup storage, no need to change tenant backup " +
                "dest.");
            return;
        }

        // if there is no log backup task, no need to change tenant backup dest.
        QueryLogBackupTaskParam queryParam = QueryLogBackupTaskParam.builder().build();
        List<LogBackupWrapperTask> tenantLobBackupList = physicalBackupObOpsService.listLogBackupTasks(
            ocpBackupStrategy.getClusterId(), ocpBackupStrategy.getObTenantId(), queryParam);
        log.info("tenantLogBackupList={}", tenantLobBackupList);
        if (CollectionUtils.isEmpty(tenantLobBackupList)) {
            log.info("tenant log backup is empty, no need to change tenant backup dest.");
            return;
        }

        // The backup object is built from the strategy's cluster id and tenant id, not the OB
        // tenant id used for the listing above.
        OcpBackupObject ocpBackupObject = backupModelConvertService
            .convertToOcpBackupObject(new ObBackupObject(ocpBackupStrategy.getClusterId(),
                ocpBackupStrategy.getTenantId()));

        // Uses a default-constructed task param rather than setting the custom-range flag, and the
        // returned task id is not recorded anywhere.
        backupOcpTaskManager.submitPhysicalUpdateLogBackupTask(ocpBackupObject, tenantBackupStorage,
            new PhysicalUpdateLogBackupTaskParam());
    }

    /**
     * Builds the secondary strategy entity from the param. When log secondary backup is scheduled,
     * it may first open the log backup piece switch, then registers the log secondary schedule
     * task, and only then inserts the secondary strategy row. A failure in the check below
     * therefore leaves nothing inserted.
     */
    @Override
    public OcpBackupStrategyEntity submitAndCreateSecondaryBackupStrategy(ObBackupObject obBackupObject,
        ObBackupStrategyParam param, String user) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        OcpBackupStrategyEntity secondaryBackupStrategy =
            backupModelConvertService.convertToSecondaryBackupStrategyFromParam(ocpBackupObject, param);
        // Log secondary scheduling is optional; with it disabled only the strategy row is written.
        if (param.getObSecondaryBackupConfig().getScheduleConfig().getLogBackupScheduleEnabled()) {
            // open the log backup piece switch, which requires log backup to be stopped
            if (param.getObSecondaryBackupConfig().getScheduleConfig().isLogSecondaryBackupOnceOneDay()
                && !physicalBackupObOpsService.switchPieceHasBeenSet(obBackupObject.getClusterId())) {
                List<LogBackupWrapperTask> logBackupTasks = physicalBackupObOpsService
                    .listLogBackupTasks(obBackupObject.getClusterId(), null, QueryLogBackupTaskParam.builder().build());
                if (logBackupTasks.size() > 0 && LogBackupTaskStatus.isNotStopped(logBackupTasks.get(0).getStatus())) {
                    throw new UnexpectedException(
                        ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_NEED_STOP_LOG_BACKUP_FIRST);
                }
                physicalBackupObOpsService.openLogBackupPieceSwitch(obBackupObject.getClusterId(), 1L);
            }
            // register log secondary backup schedule task
            registerLogSecondaryBackupScheduleTask(obBackupObject, param.getObSecondaryBackupConfig());
        }
        // Insertion comes last, after the log schedule task has already been submitted.
        int affectNum = ocpBackupStrategyDao.insertSelective(secondaryBackupStrategy);
        log.info("saved secondary backup strategy, entity={}, affectedNum={}", secondaryBackupStrategy, affectNum);
        return secondaryBackupStrategy;
    }


    private void stopLogSecondaryBackupInRealTimeUnderOb4x(StrategyUpdateEnv env) {
        // The version is read from the cluster record in the meta DB rather than from the env.
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(env.getObBackupObject().getClusterId());
        if (ObVersion.compareShortVersion(cluster.getObVersion(), "4.0.0.0") >= 0) {
            return;
        }
        // Reads the old strategy's schedule because what is stopped is the hourly job configured
        // before this update.
        ObSecondaryBackupScheduleConfig scheduleConfig =
            env.getOldStrategy().getObSecondaryBackupConfig().getScheduleConfig();
        if (scheduleConfig.getLogBackupScheduleEnabled()
            && scheduleConfig.getLogSecondaryBackupPeriod() == LogSecondaryBackupPeriod.ONCE_AN_HOUR) {
            physicalSecondaryBackupService.stopLogSecondaryBackup(env.getObBackupObject().getClusterId(),
                scheduleConfig.getLogSecondaryBackupPeriod());
        }
    }


    /**
     * Order matters: the log secondary step creates the secondary storage and writes its id into
     * the param before the clean setup reads that storage config. The backup copy count is then
     * set to 2.
     */
    private void enableSecondaryBackup(StrategyUpdateEnv env) {
        enableLogSecondaryBackup(env);
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        if (env.getNewStrategy().getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled()) {
            enableCleanSecondaryBackup(ocpBackupObject, env.getParam());
        }
        setBackupCopies(ocpBackupObject, 2L);
    }

    /**
     * Creates the secondary storage, then the secondary strategy row, links that row from the base
     * strategy, and finally resubmits the backup schedule together with the secondary schedule.
     */
    private void enableLogSecondaryBackup(StrategyUpdateEnv env) {
        // save new secondary backup storage
        createSecondaryBackupStorage(env.getParam(), env.getUser());
        // save new secondary backup strategy
        Long secondaryStrategyId =
            submitAndCreateSecondaryBackupStrategy(env.getObBackupObject(), env.getParam(), env.getUser()).getId();
        // update base strategy
        OcpBackupStrategyEntity baseUpdateStrategy = new OcpBackupStrategyEntity();
        baseUpdateStrategy.setId(env.getOldStrategy().getId());
        baseUpdateStrategy.setSecondaryId(secondaryStrategyId);
        ocpBackupStrategyDao.updateByPrimaryKeySelective(baseUpdateStrategy);
        submitBackupScheduleTaskWithSecondaryBackupEnable(env);
    }

    /**
     * Removes the log secondary schedule definition, identified by the new strategy's cluster and
     * tenant plus the template factory name, and deletes the secondary storage whose id comes from
     * the old strategy.
     */
    private void cleanScheduleAndStorage(StrategyUpdateEnv env) {
        // remove log secondary backup schedule job
        backupOcpTaskManager.removeExistTaskDefinition(env.getNewStrategy().getClusterName(),
            env.getNewStrategy().getClusterId(), env.getNewStrategy().getObTenantId(),
            "BackupSchedulePhysicalLogSecondaryTemplateFactory");
        // delete secondary backup storage
        backupStorageConfigService
            .deleteById(env.getOldStrategy().getObSecondaryBackupConfig().getStorageConfig().getStorageId());
    }

    /**
     * Tears secondary backup down in a fixed order. It removes the schedule and storage, stops the
     * clean, sets copies to 0, and deletes the secondary strategy row. It then clears the link
     * from the base row and finally stops the data and log secondary jobs.
     */
    private void disableSecondaryBackup(StrategyUpdateEnv env) {
        // remove log secondary backup schedule and secondary storage
        cleanScheduleAndStorage(env);
        // stop secondary backup clean
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        // Any failure while stopping the clean is rethrown as an UnexpectedException carrying the
        // original message, which aborts the remaining steps.
        try {
            physicalSecondaryBackupService.stopSecondaryBackupClean(ocpBackupObject);
        } catch (Exception e) {
            throw new UnexpectedException(ErrorCodes.BACKUP_BACKUP_DEST_OPTION_SET_FAILED, e.getMessage());
        }
        // set backup copies to 0
        setBackupCopies(ocpBackupObject, 0L);
        // delete secondary strategy
        ocpBackupStrategyDao.deleteByPrimaryKey(env.getOldStrategy().getSecondaryId());
        // update base strategy
        OcpBackupStrategyEntity baseStrategy = ocpBackupStrategyDao.selectByPrimaryKey(env.getOldStrategy().getId());
        // A full updateByPrimaryKey is used because a selective update would skip the null and
        // leave the old secondary id in place; the row is re-read first so its other columns are
        // written back unchanged.
        baseStrategy.setSecondaryId(null);
        ocpBackupStrategyDao.updateByPrimaryKey(baseStrategy);
        // stop data and log secondary backup
        secondaryBackupObOpsService.stopDataSecondaryBackup(env);
        secondaryBackupObOpsService.stopLogSecondaryBackup(env);
    }

    /**
     * Converts the backup object and secondary config into schedule parameters, submits the
     * physical log secondary schedule task and logs the returned task id.
     */
    private void registerLogSecondaryBackupScheduleTask(ObBackupObject obBackupObject,
        ObSecondaryBackupConfig secondaryBackupConfig) {
        SecondaryBackupScheduleParam secondaryBackupScheduleParam =
            convertToSecondaryBackupScheduleParam(obBackupObject, secondaryBackupConfig);
        Long taskId = backupOcpTaskManager.submitPhysicalLogSecondaryBackupScheduleTask(secondaryBackupScheduleParam);
        log.info("submit log secondary backup task, taskId={}", taskId);
    }

    /**
     * Overwrites the stored secondary storage at the old storage id with the requested config,
     * then rewrites the secondary strategy row's storage JSON from the updated record. If the
     * secondary base info changed, the old schedule is stopped on pre-4.0 clusters and the log
     * secondary schedule is registered again.
     */
    private void updateSecondaryBackupStorage(StrategyUpdateEnv env) {
        OcpBackupStorage newSecondaryBackupStorage =
            backupStorageConfigService.updateStorageConfig(env.getOldStrategy().getObSecondaryBackupConfig()
                .getStorageConfig().getStorageId(), new OcpBackupStorage(env.getParam().getObSecondaryBackupConfig()
                    .getStorageConfig()));

        // The secondary row must exist; it is read only to reuse its id for the selective update.
        OcpBackupStrategyEntity oldStrategyEntity =
            ocpBackupStrategyDao.selectByPrimaryKey(env.getOldStrategy().getSecondaryId());
        OcpBackupStrategyEntity updateStrategyEntity = new OcpBackupStrategyEntity();
        updateStrategyEntity.setId(oldStrategyEntity.getId());
        updateStrategyEntity.setStorageConfigJson(
            JsonUtils.unsafeToJson(new ObBackupServiceStorageConfig(new ObBackupStorageConfig(
                newSecondaryBackupStorage))));
        ocpBackupStrategyDao.updateByPrimaryKeySelective(updateStrategyEntity);

        if (env.secondaryBackupStorageBaseInfoChangedWhenEnabled()) {
            stopLogSecondaryBackupInRealTimeUnderOb4x(env);
            registerLogSecondaryBackupScheduleTask(env.getObBackupObject(),
                env.getParam().getObSecondaryBackupConfig());
        }
    }

    /**
     * Builds the primary schedule from the strategy entity plus the new strategy's backup
     * extension and the secondary schedule from the param, and submits both in one call.
     */
    private void submitBackupScheduleTaskWithSecondaryBackupEnable(StrategyUpdateEnv env) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        BackupScheduleParam backupScheduleParam = backupModelConvertService.convertToBackupScheduleParam(ocpBackupObject,
            env.getStrategyEntity(), env.getNewStrategy().buildBackupExtension());
        SecondaryBackupScheduleParam secondaryBackupScheduleParam = convertToSecondaryBackupScheduleParam(
            env.getObBackupObject(), env.getParam().getObSecondaryBackupConfig());
        backupOcpTaskManager.submitBackupScheduleTask(backupScheduleParam, secondaryBackupScheduleParam);
    }

    /**
     * Copies the param's secondary schedule settings onto the secondary strategy row: data and log
     * schedule flags, unified schedule mode JSON, clean flag and retention days. The update is
     * selective, so for example a null retention leaves the stored value unchanged.
     */
    private void updateSecondaryStrategyScheduleConfig(StrategyUpdateEnv env) {
        OcpBackupStrategyEntity secondaryUpdateStrategy = new OcpBackupStrategyEntity();
        secondaryUpdateStrategy.setId(env.getOldStrategy().getSecondaryId());
        secondaryUpdateStrategy
            .setIsBackupScheduleEnabled(env.getParam().getObSecondaryBackupConfig().getScheduleConfig()
                .getDataBackupScheduleEnabled());
        secondaryUpdateStrategy
            .setIsLogBackupEnabled(env.getParam().getObSecondaryBackupConfig().getScheduleConfig()
                .getLogBackupScheduleEnabled());
        secondaryUpdateStrategy.setScheduleDateModeJson(JsonUtils.toJsonString(
            backupModelConvertService.convertToUnifiedBackupScheduleConfig(
                env.getParam().getObSecondaryBackupConfig().getScheduleConfig())));
        secondaryUpdateStrategy
            .setIsCleanDataEnabled(env.getParam().getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled());
        secondaryUpdateStrategy.setDataRetentionDays(
            env.getParam().getObSecondaryBackupConfig().getScheduleConfig().getBackupDataRetentionDays());
        ocpBackupStrategyDao.updateByPrimaryKeySelective(secondaryUpdateStrategy);
    }


    /**
     * Dispatches a secondary-backup change. The checks are independent ifs in a fixed order:
     * disable, enable, storage update, schedule resubmit, schedule-config changes. More than one
     * branch can run in a single call when the env predicates overlap.
     */
    @Override
    public void handleSecondaryBackupChange(StrategyUpdateEnv env) {
        if (env.secondaryBackupConfigUnchanged()) {
            return;
        }
        if (env.secondaryBackupChangeToDisable()) {
            disableSecondaryBackup(env);
        }
        if (env.secondaryBackupChangeToEnable()) {
            enableSecondaryBackup(env);
        }
        if (env.secondaryBackupStorageConfigChangedWhenEnabled()) {
            updateSecondaryBackupStorage(env);
        }
        if (env.secondaryBackupStorageBaseInfoChangedWhenEnabled()) {
            // This resubmits the combined backup schedule, in addition to the log schedule
            // re-registration that updateSecondaryBackupStorage performs when it ran above.
            submitBackupScheduleTaskWithSecondaryBackupEnable(env);
        }
        if (env.secondaryBackupScheduleConfigChangedWhenEnabled()) {
            if (env.logSecondaryBackupScheduleChangeToRealTime()) {
                // Switching log secondary backup from piece mode to real time is rejected, but
                // only after any storage steps above have already been issued.
                throw new UnexpectedException(
                    ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_NOT_SUPPORT_PIECE_TO_REALTIME);
            }
            // Both target modes first stop the hourly log secondary job on pre-4.0 clusters before
            // the new mode is set up.
            if (env.logSecondaryBackupScheduleChangeToPiece() || env.logSecondaryBackupScheduleChangeToDisable()) {
                stopLogSecondaryBackupInRealTimeUnderOb4x(env);
                if (env.logSecondaryBackupScheduleChangeToPiece()) {
                    // Piece mode needs the piece switch opened before its schedule task is
                    // registered.
                    physicalBackupObOpsService.openLogBackupPieceSwitch(env.getObBackupObject().getClusterId(), 1L);
                    registerLogSecondaryBackupScheduleTask(env.getObBackupObject(),
                        env.getParam().getObSecondaryBackupConfig());
                }
                if (env.logSecondaryBackupScheduleChangeToDisable()) {
                    // Disabling log secondary backup removes its schedule definition and also
                    // deletes the secondary storage record.
                    cleanScheduleAndStorage(env);
                }
            }
            if (env.logSecondaryBackupScheduleChangeToEnable()) {
                // Re-enabling creates a new secondary storage and secondary strategy row and
                // points the base strategy at it.
                enableLogSecondaryBackup(env);
            }
            if (env.secondaryBackupCleanEnableChanged()) {
                handleCleanExpiredSecondaryBackupEnabledChange(env);
            }
            if (env.secondaryBackupCleanConfigChanged()) {
                handleCleanExpiredSecondaryBackupChange(env);
            }
            // Runs whenever the schedule config changed, writing the param's settings onto the
            // secondary row named by the old strategy's secondary id.
            updateSecondaryStrategyScheduleConfig(env);
        }
    }

    /**
     * Restarts the secondary backup clean with the new retention days.
     */
    private void handleCleanExpiredSecondaryBackupChange(StrategyUpdateEnv env) {
        ObBackupObject obBackupObject = env.getObBackupObject();
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        // The retention comes from the new strategy, while both storage base infos come from the
        // request param.
        Long retentionDays =
            env.getNewStrategy().getObSecondaryBackupConfig().getScheduleConfig().getBackupDataRetentionDays();
        ObBackupStorageBaseInfo storageBaseInfo =
            env.getParam().getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo secondaryStorageBaseInfo =
            env.getParam().getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo();

        physicalSecondaryBackupService.startSecondaryBackupClean(ocpBackupObject, retentionDays, storageBaseInfo,
            secondaryStorageBaseInfo);
    }

    @Override
    public void handleCleanExpiredSecondaryBackupEnabledChange(StrategyUpdateEnv env) {
        ObBackupObject obBackupObject = env.getObBackupObject();
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        ObSecondaryBackupScheduleConfig scheduleConfig =
            env.getNewStrategy().getObSecondaryBackupConfig().getScheduleConfig();
        if (scheduleConfig.isCleanEnabled()) {
            Long backupDataRetentionDays = scheduleConfig.getBackupDataRetentionDays();
            ObBackupStorageBaseInfo storageBaseInfo =
                env.getParam().getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
            ObBackupStorageBaseInfo secondaryStorageBaseInfo =
                env.getParam().getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo();
            physicalSecondaryBackupService.startSecondaryBackupClean(ocpBackupObject, backupDataRetentionDays,
                storageBaseInfo, secondaryStorageBaseInfo);
        } else {
            try {
                physicalSecondaryBackupService.stopSecondaryBackupClean(ocpBackupObject);
            } catch (Exception e) {
                throw new UnexpectedException(ErrorCodes.BACKUP_BACKUP_DEST_OPTION_SET_FAILED, e.getMessage());
            }
        }
    }
}
