/*
 * Creates and updates backup strategies for each backup object in a request, producing a scheduled
 * backup task, a stored strategy row and a per-object result. Creation converts each object into
 * an OCP object, a strategy entity and schedule parameters, submits the schedule, runs the cleanup
 * and tenant hooks, inserts the row, and then links a secondary strategy when one is enabled.
 * Updating builds a StrategyUpdateEnv per object, rejects empty or unsupported changes, and then
 * calls the handlers in a fixed order before writing the row. Several hooks here only log at debug
 * level or throw, so subclasses supply the real behavior and the interface methods this class
 * leaves unimplemented.
 */
package com.veldevel.ocp.backup.internal.strategy;

import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.strategy.helper.StrategyEnvBuilder;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupExtension;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.SecondaryBackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractBackupStrategyManager implements BackupStrategyManager {

    /**
     * Converts between request objects, OCP models and entities; both the create path and the
     * update path depend on it.
     */
    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;

    /**
     * Builds the per-object StrategyUpdateEnv whose change flags decide every branch taken in
     * updateBackupStrategy.
     */
    @Autowired
    private StrategyEnvBuilder strategyEnvBuilder;

    /**
     * 对于创建/更新备份策略，开启备份时需要为ob创建新增的备份策略相关数据 如 ob_backup_storage_info、
     * ob_backup_delta_storage_info、ob_backup_storage_info_history 之类
     */
    public void createStorageConfig(ObBackupStrategyParam param, String user) {
        // The default does nothing. It runs once per create request, before any object is handled,
        // so storage rows an override writes here exist before any schedule task is submitted.
        log.debug("createStorageConfig do nothing for param={}", param);
    }

    /**
     * 提交备份任务和构建ocp备份策略
     */
    public OcpBackupStrategyEntity submitAndCreateSecondaryBackupStrategy(ObBackupObject obBackupObject,
            ObBackupStrategyParam param, String user) {
        // The default throws. The create flow calls this only after the primary task is submitted
        // and the primary row is inserted, so a subclass that allows secondary backup must
        // override it.
        throw new NotImplementedException();
    }

    /**
     * Bundles the object in OCP form, the secondary storage base info and the secondary schedule
     * (converted to unified configs) into one parameter. The secondary config and its storage
     * config must both be non-null.
     */
    protected SecondaryBackupScheduleParam convertToSecondaryBackupScheduleParam(ObBackupObject obBackupObject,
            ObSecondaryBackupConfig secondaryBackupConfig) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        List<UnifiedBackupScheduleConfig> scheduleConfigs = backupModelConvertService
                .convertToUnifiedBackupScheduleConfig(secondaryBackupConfig.getScheduleConfig());
        return SecondaryBackupScheduleParam.builder()
                .ocpBackupObject(ocpBackupObject)
                .obBackupStorageBaseInfo(secondaryBackupConfig.getStorageConfig().getObBackupStorageBaseInfo())
                .unifiedBackupScheduleConfigs(scheduleConfigs)
                .build();
    }

    @Override
    public List<BackupObjectOpsResult> createBackupStrategy(ObBackupStrategyParam param, String user) {
        // save backup table config info,include history
        createStorageConfig(param, user);

        // Holds one result per backup object, in the same order as the request list.
        List<BackupObjectOpsResult> backupObjectOpsResultList = new ArrayList<>();
        // Objects are handled one at a time in list order. If one throws, the objects handled
        // before it keep their submitted tasks and inserted rows from this call.
        param.getObBackupObjectList().forEach(
                // Foreach step by step save strategy info to ob backup strategy
                // table, and generate scheduled backup task.
                obBackupObject -> {
                    // Convert to ObBackupObject to Ocp Backup Object
                    OcpBackupObject ocpBackupObject =
                            backupModelConvertService.convertToOcpBackupObject(obBackupObject);
                    // Convert ocp backup strategy param to ocp backup strategy
                    // entity
                    OcpBackupStrategyEntity strategyEntity =
                            backupModelConvertService.convertToOcpBackupStrategyEntityFromParam(ocpBackupObject, param);
                    // Starts with only the primary schedule task id. The list goes to
                    // handleCleanBackupData before it is stored in the result, so any ids that
                    // method appends also appear in the result.
                    List<Long> taskIdList = new ArrayList<>();
                    // Convert ocp backup object,backup strategy entity to
                    // Backup operation param.
                    // Do a scheduling rule distribution operation, need to
                    // continue to call multi-
                    // Request to schedule scheduling tasks.

                    BackupScheduleParam backupScheduleParam =
                            backupModelConvertService.convertToBackupScheduleParam(ocpBackupObject, strategyEntity,
                                    BackupExtension.builder().autoCompactEnabled(param.isAutoCompactEnabled()).build());
                    Long scheduleTaskDefinitionId;
                    // With secondary backup on, the primary and secondary schedules go out
                    // together in one call. Either branch yields the task definition id recorded
                    // below.
                    if (param.isSecondaryBackupEnabled()) {
                        SecondaryBackupScheduleParam secondaryBackupScheduleParam =
                                convertToSecondaryBackupScheduleParam(obBackupObject, param.getObSecondaryBackupConfig());
                        scheduleTaskDefinitionId = backupOcpTaskManager
                                .submitBackupScheduleTask(backupScheduleParam, secondaryBackupScheduleParam);

                    } else {
                        scheduleTaskDefinitionId = backupOcpTaskManager.submitBackupScheduleTask(backupScheduleParam);
                    }

                    taskIdList.add(scheduleTaskDefinitionId);

                    // Processing strategy configuration update or disable
                    // operation, need to clean up expired backup
                    // Datas.
                    handleCleanBackupData(strategyEntity, taskIdList);

                    // Save strategy info to db table
                    int affectNum = ocpBackupStrategyDao.insertSelective(strategyEntity);
                    log.info("saved backup strategy, entity={}", strategyEntity);
                    // Converted from the entity just inserted, so the tenant-level handler sees
                    // the stored strategy values.
                    OcpBackupStrategy ocpBackupStrategy = backupModelConvertService
                            .convertToOcpBackupStrategyFromEntity(strategyEntity);
                    // Processing tenant level configs
                    handleIfNeedToChangeTenantBackupDest(ocpBackupStrategy);

                    // If enable secondary backup
                    if (param.isSecondaryBackupEnabled()) {
                        // submit secondary backup task and create backup
                        // strategy
                        OcpBackupStrategyEntity secondaryBackupStrategy =
                                submitAndCreateSecondaryBackupStrategy(obBackupObject, param, user);
                        // Only a secondary strategy that has an id gets linked. For example,
                        // secondary id 7 sets secondaryId 7 on the primary, updates its row and
                        // sets copies to 2; with no id, copies stay unset.
                        if (ObjectUtils.isNotEmpty(secondaryBackupStrategy.getId())) {
                            // update primary backup strategy secondary
                            // backup strategy id.
                            strategyEntity.setSecondaryId(secondaryBackupStrategy.getId());
                            // This second write of the primary row is needed because the secondary
                            // id exists only after the primary row was inserted.
                            ocpBackupStrategyDao.updateByPrimaryKeySelective(strategyEntity);
                            if (secondaryBackupStrategy.getIsCleanDataEnabled()) {
                                enableCleanSecondaryBackup(ocpBackupObject, param);
                            }
                            setBackupCopies(ocpBackupObject, 2L);
                        }
                    } else {
                        // Without secondary backup, the retained copy count is set to 0.
                        setBackupCopies(ocpBackupObject, 0L);
                    }
                    // Success reflects only the insert (affected rows > 0). The later secondary-id
                    // update does not change it.
                    backupObjectOpsResultList.add(new BackupObjectOpsResult(obBackupObject, affectNum > 0, taskIdList));
                });
        return backupObjectOpsResultList;
    }

    /**
     * 设置保留副本数目
     */
    public void setBackupCopies(OcpBackupObject ocpBackupObject, Long copies) {
        log.debug("setBackupCopies do nothing for ocpBackupObject={}", ocpBackupObject);
    }

    /**
     * 开启次级备份的过期数据清理
     */
    public void enableCleanSecondaryBackup(OcpBackupObject ocpBackupObject, ObBackupStrategyParam param) {
        log.debug("enableCleanSecondaryBackup do nothing for param={}", param);
    }

    // for update strategy
    public void checkBackupCondition(StrategyUpdateEnv env) {
        // Runs after the change checks in updateBackupStrategy and before any handler, so an
        // override can abort the object's update by throwing before anything is submitted or
        // written.
        log.debug("checkBackupCondition do nothing for env={}", env);
    }

    /**
     * Called only when the backup mode changed. In that case it replaces storage-change handling
     * for the object.
     */
    public void handleSwitchBackupMode(StrategyUpdateEnv env) {
        log.debug("handleSwitchBackupMode do nothing for env={}", env);
    }

    /**
     * Called for every object whose secondary backup is not staying disabled.
     */
    public void handleSecondaryBackupChange(StrategyUpdateEnv env) {
        log.debug("handleSecondaryBackupChange do nothing for env={}", env);
    }

    /**
     * Submits the same way as the create path, but the extension comes from the new strategy in
     * env and the returned task id is discarded.
     */
    protected void submitBackupScheduleTask(StrategyUpdateEnv env) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        BackupScheduleParam backupScheduleParam =
                backupModelConvertService.convertToBackupScheduleParam(ocpBackupObject, env.getStrategyEntity(),
                        env.getNewStrategy().buildBackupExtension());
        if (env.getParam().isSecondaryBackupEnabled()) {
            SecondaryBackupScheduleParam secondaryBackupScheduleParam =
                    convertToSecondaryBackupScheduleParam(env.getObBackupObject(),
                            env.getParam().getObSecondaryBackupConfig());
            backupOcpTaskManager.submitBackupScheduleTask(backupScheduleParam, secondaryBackupScheduleParam);
        } else {
            backupOcpTaskManager.submitBackupScheduleTask(backupScheduleParam);
        }

    }

    /**
     * Called only after the strategy row is updated, and only when the base strategy changed.
     */
    public void handleBackupStorageChangeAfterCommitStrategy(StrategyUpdateEnv env) {
        log.debug("handleBackupStorageChangeAfterCommitStrategy do nothing for env={}", env);
    }

    @Override
    public List<BackupObjectOpsResult> updateBackupStrategy(ObBackupStrategyParam param, String user) {
        List<BackupObjectOpsResult> backupObjectOpsResultList = new ArrayList<>();
        for (ObBackupObject obBackupObject : param.getObBackupObjectList()) {
            StrategyUpdateEnv env = strategyEnvBuilder.buildUpdateEnv(obBackupObject, param, user);
            // Rejects a request that changes nothing: the base strategy is unchanged and secondary
            // backup either stays disabled or keeps the same config. For example, an unchanged
            // base with secondary kept enabled and the same config throws
            // BACKUP_STRATEGY_NO_CHANGE.
            if (!env.baseStrategyChanged()
                    && (env.secondaryBackupStayDisable()
                            || (!env.secondaryBackupStayDisable() && env.secondaryBackupConfigUnchanged()))) {
                throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_NO_CHANGE);
            }
            if (env.backupModeChangedFromPhysicalToLogical()) {
                throw new UnexpectedException(
                        ErrorCodes.BACKUP_STRATEGY_BACKUP_MODE_NOT_SUPPORT_CHANGE_FROM_PHYSICAL_TO_LOGICAL);
            }
            // If the primary storage base info changes while secondary backup stays enabled, the
            // secondary storage base info must change too, or the update is rejected.
            if ((env.backupStorageBaseInfoChanged() && env.secondaryBackupStayEnable())
                    && !env.secondaryBackupStorageBaseInfoChangedWhenEnabled()) {
                throw new UnexpectedException(
                        ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_NEED_CHANGE_TO_NEW_EMPTY);
            }
            // A change to access info alone, without a base info change, is rejected for primary
            // storage and for enabled secondary storage.
            if ((!env.backupStorageBaseInfoChanged() && env.backupStorageAccessInfoChanged())
                    || (!env.secondaryBackupStorageBaseInfoChangedWhenEnabled()
                            && env.secondaryBackupStorageAccessInfoChanged())) {
                throw new UnexpectedException(ErrorCodes.BACKUP_STORAGE_NOT_SUPPORT_ONLY_ACCESS_INFO_CHANGE);
            }

            checkBackupCondition(env);


            // Nothing is added to this list on the update path, so results always carry an empty
            // id list.
            List<Long> taskIdList = new ArrayList<>();
            // The strategy item is changed, and the backup item needs to be
            // processed again. A new scheduling
            // rule is distributed and a scheduling task is submitted.
            // Processing of backup modes (including switching from forbidden
            // to start and vice versa)
            if (env.backupModeChanged()) {
                // Mode and storage handling are exclusive. A storage change that comes with a mode
                // change reaches only handleSwitchBackupMode.
                handleSwitchBackupMode(env);
            } else if (env.backupStorageConfigChanged()) {
                handleBackupStorageChange(env);
            }
            if (env.backupModeChanged()
                    || env.backupStorageBaseInfoChanged()
                    || env.backupScheduleConfigChanged()
                    || env.extensionScheduleChanged()) {
                // A new schedule is needed when mode, storage base info, backup schedule or
                // extension schedule changed. An access-only change cannot reach here because the
                // checks above reject it.
                submitBackupScheduleTask(env);
            }
            // 清理过期备份数据
            if (env.cleanEnabledChanged()) {
                // Cleanup enable/disable and cleanup schedule changes are handled independently,
                // so both may run for one object.
                handleCleanExpiredBackupEnabledChange(env);
            }
            if (env.cleanScheduleChangedWhenEnabled()) {
                handleCleanExpiredBackupParamsChange(env);
            }

            // Handle secondary backup
            if (!env.secondaryBackupStayDisable()) {
                handleSecondaryBackupChange(env);
            }

            // The row is written, and a result added, only when the base strategy changed. For
            // example, a secondary-only change runs handleSecondaryBackupChange but adds no result
            // for that object.
            if (env.baseStrategyChanged()) {
                int idReturn = ocpBackupStrategyDao.updateByExampleSelective(env.getStrategyEntity(),
                        env.getEntityExample());
                // Success is idReturn >= 0, so an update that matches zero rows still counts as
                // success.
                backupObjectOpsResultList.add(new BackupObjectOpsResult(obBackupObject, idReturn >= 0, taskIdList));
                handleBackupStorageChangeAfterCommitStrategy(env);
            }
        }
        return backupObjectOpsResultList;
    }
}
