/*
 * Implements the logical-backup hooks of AbstractBackupStrategyManager, which receive a
 * StrategyUpdateEnv carrying the backup object, request parameters, stored entity and new
 * strategy. Clean-data schedules are submitted, enabled or disabled through the task manager. Log
 * backup tasks are stopped, listed and reconfigured through the logical backup task service. The
 * env is shared state between hooks: handleBackupStorageChange records
 * needToStartLogTaskIfNoOldTask and handleBackupStorageChangeAfterCommitStrategy reads it, so the
 * former must run first for that flag to be set.
 */
package com.veldevel.ocp.backup.internal.strategy;

import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.enums.LogBackupTaskType;
import com.veldevel.ocp.backup.internal.operation.LogicalBackupTaskService;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupAgentUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupConditionCheckResult;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.CleanDataScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LogicalBackupStrategyManager extends AbstractBackupStrategyManager {
    @Autowired
    private BackupAgentUtils backupAgentUtils;
    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;
    @Autowired
    private BackupModelConvertService backupModelConvertService;
    @Autowired
    private LogicalBackupTaskService logicalBackupTaskService;

    /**
     * Copies the schedule fields from the entity but takes the service name from the caller,
     * because handleCleanBackupData passes the stored name while
     * handleCleanExpiredBackupParamsChange passes the name from the new request. The storage URL
     * comes from the converted strategy's storage config.
     */
    private CleanDataScheduleParam convertToCleanScheduleParam(OcpBackupStrategyEntity strategyEntity,
            String serviceName) {

        CleanDataScheduleParam param = CleanDataScheduleParam.builder()
                .clusterId(strategyEntity.getClusterId())
                .obClusterName(strategyEntity.getObClusterName())
                .isCleanDataEnabled(strategyEntity.getIsCleanDataEnabled())
                .dataRetentionDays(strategyEntity.getDataRetentionDays())
                .cleanScheduleTriggerTime(strategyEntity.getCleanScheduleTriggerTime())
                .serviceName(serviceName)
                .build();
        OcpBackupStrategy strategy = backupModelConvertService.convertToOcpBackupStrategyFromEntity(strategyEntity);
        param.setStorageUri(strategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo()
                .getCompleteStorageUrl());
        return param;
    }

    /**
     * Submits a clean schedule only when cleaning is enabled on the entity, and appends the new
     * task id to the caller's list, which is changed in place.
     */
    @Override
    public void handleCleanBackupData(OcpBackupStrategyEntity strategyEntity, List<Long> taskIdList) {
        if (strategyEntity.getIsCleanDataEnabled()) {
            Long cleanDataTaskId = backupOcpTaskManager.submitCleanDataScheduleTask(
                    convertToCleanScheduleParam(strategyEntity, strategyEntity.getServiceConfigName()));
            taskIdList.add(cleanDataTaskId);
        }
    }

    /**
     * Acts only when the check says the cluster depends on agents. Not ready with the
     * no-available-schema error throws with the agent meta DB schema as argument; ready stores the
     * requested service name on the entity; any other not-ready result passes without an error.
     */
    @Override
    public void checkBackupCondition(StrategyUpdateEnv env) {
        ObBackupConditionCheckResult checkResult =
                backupAgentUtils.checkObIsReadyToBackup(
                        env.getObBackupObject().getClusterId(), env.getParam().getObBackupServiceStorageConfig());
        if (checkResult.isNeedDependentOnAgents()) {
            if (!checkResult.isBeReady() && ErrorCodes.BACKUP_NEW_AGENT_SERVICE_NO_AVAILABLE_SCHEMA_ERROR ==
                    checkResult.getErrorCodes()) {
                throw new UnexpectedException(checkResult.getErrorCodes(),
                        new Object[] {checkResult.getAgentMetaDbSchema()});
            }
            if (checkResult.isBeReady()) {
                env.getStrategyEntity().setServiceConfigName(
                        env.getParam().getObBackupServiceStorageConfig().getServiceName());
            }
        }
    }

    /**
     * Incremental log backup is stopped before anything else; any failure is logged and rethrown
     * as BACKUP_STOP_LOG_BACKUP_FAILED, so no listing happens after a failed stop.
     */
    @Override
    public void handleBackupStorageChange(StrategyUpdateEnv env) {
        OcpBackupObject ocpBackupObject =
                backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        try {
            logicalBackupTaskService.updateIncBackupTask(ocpBackupObject, LogBackupTaskType.STOP);
        } catch (Exception e) {
            log.warn("stopLogBackup " + env.getObBackupObject() + " failed!, error msg={}", e.getMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED, e.getMessage());
        }
        Page<LogBackupWrapperTask> logBackupWrapperTasks = logicalBackupTaskService.listLogBackupTasks(
                QueryLogBackupTaskParam.builder()
                        .obBackupObject(env.getObBackupObject())
                        .build());
        // The flag is set true when the listing for this object returns at least one task on its
        // page, and false for an empty page.
        env.setNeedToStartLogTaskIfNoOldTask(
                CollectionUtils.isNotEmpty(logBackupWrapperTasks.getContent()));
    }

    /**
     * Looks up the first clean-data schedule task by cluster name, cluster id, tenant id and
     * template name, and enables or disables it to match the new clean-enabled setting; if no such
     * task exists nothing changes.
     */
    @Override
    public void handleCleanExpiredBackupEnabledChange(StrategyUpdateEnv env) {
        backupOcpTaskManager.getFirstTaskDefinition(env.getNewStrategy().getClusterName(),
                env.getNewStrategy().getClusterId(), env.getNewStrategy().getObTenantId(),
                "BackupScheduleCleanDataTemplateFactory").ifPresent(task -> {
                    if (env.getNewStrategy().getObBackupScheduleConfig().isCleanEnabled()) {
                        backupOcpTaskManager.enableScheduleTask(task.getId());
                    } else {
                        backupOcpTaskManager.disableScheduleTask(task.getId());
                    }
                });
    }

    /**
     * Submits a fresh clean schedule built from the stored entity, but with the service name from
     * the new request.
     */
    @Override
    public void handleCleanExpiredBackupParamsChange(StrategyUpdateEnv env) {
        backupOcpTaskManager.submitCleanDataScheduleTask(
                convertToCleanScheduleParam(env.getStrategyEntity(),
                        env.getParam().getObBackupServiceStorageConfig().getServiceName()));
    }

    // Do nothing
    @Override
    public void handleIfNeedToChangeTenantBackupDest(OcpBackupStrategy ocpBackupStrategy) {
    }

    // Do nothing
    @Override
    public void handleCleanExpiredSecondaryBackupEnabledChange(StrategyUpdateEnv env) {
    }

    /**
     * Runs only when the storage config changed, passing the new storage base info and the flag
     * that handleBackupStorageChange left on the env.
     */
    @Override
    public void handleBackupStorageChangeAfterCommitStrategy(StrategyUpdateEnv env) {
        if (env.backupStorageConfigChanged()) {
            logicalBackupTaskService.updateLogBackupTaskWhenBackupStorageChanged(
                    backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject()),
                    env.getParam().getObBackupServiceStorageConfig().getObBackupStorageBaseInfo(),
                    env.isNeedToStartLogTaskIfNoOldTask());
        }
    }
}
