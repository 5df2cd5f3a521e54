package com.veldevel.ocp.backup.internal.operation;

import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.param.ObLogBackupTaskQueryParam;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.obsdk.model.LogBackupInnerWrapperTask;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreconditionAnalyseResult;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreparationStageCheckResult;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.internal.operation.model.LogBackupRecord;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupContextUtils;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.task.PhysicalUpdateLogBackupTaskParam;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own besides the injected collaborators and the polling constants, so calls
 * do not depend on each other through fields.
 */
@Slf4j
@Service
public class PhysicalBackupTaskService implements IBackupTaskService {

    @Autowired
    private BackupContextUtils backupContextUtils;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;

    @Autowired
    private SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService;

    @Autowired
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    @Autowired
    private DataBackupProcessCoordinator dataBackupProcessCoordinator;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Seconds between log archiving polls; with 20 attempts there are at most 19 waits, so about
     * 570 seconds pass before a wait gives up.
     */
    private static final Long LOG_BACKUP_SLEEP_TIME = 30L;

    private static final Integer LOG_BACKUP_ATTEMPT_NUMBER = 20;

    /**
     * Seconds between data backup polls; with 3 attempts there are at most 2 waits, so about 10
     * seconds before giving up.
     */
    private static final Long DATA_BACKUP_SLEEP_TIME = 5L;

    private static final Integer DATA_BACKUP_ATTEMPT_NUMBER = 3;

    @Override
    public void createBackupUser(OcpBackupObject ocpBackupObject) {
        // Physical backup never creates a backup user, so callers must not send this call here.
        throw new IllegalStateException("createBackupUser should not be called for physical backup!");
    }

    @Override
    public List<LogBackupRecord> startLogBackup(OcpBackupObject ocpBackupObject,
            BackupTaskTriggerType backupTaskTriggerType) {
        log.debug("start log backup, ocpBackupObject={}, backupTaskTriggerType={}", ocpBackupObject,
                backupTaskTriggerType);
        Long clusterId = ocpBackupObject.getClusterId();
        // Only scheduled triggers push the strategy's data and log destinations before archiving
        // starts; other triggers use the destination already set.
        if (backupTaskTriggerType == BackupTaskTriggerType.SCHEDULED) {
            setBackupDestinationIfNotExists(ocpBackupObject);
        }

        List<LogBackupRecord> recordList;
        if (ObSdkUtils.versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
            Map<Long, ObTenantEntity> tenantMap;
            if (ocpBackupObject.getBackupDimension().isClusterDimension()) {
                // Scheduled cluster runs use the list from
                // getTenantsWithoutStrategyAndBackupSupport, and other triggers the list from
                // getTenantsWithoutSysAndBackupSupport. Collectors.toMap throws
                // IllegalStateException if two entities share an id.
                if (backupTaskTriggerType == BackupTaskTriggerType.SCHEDULED) {
                    tenantMap = physicalBackupOpsServiceFactory.getTenantsWithoutStrategyAndBackupSupport(clusterId)
                            .stream().collect(Collectors.toMap(ObTenantEntity::getId, Function.identity()));
                } else {
                    tenantMap = physicalBackupOpsServiceFactory.getTenantsWithoutSysAndBackupSupport(clusterId)
                            .stream().collect(Collectors.toMap(ObTenantEntity::getId, Function.identity()));
                }
            } else {
                // Tenant dimension yields an immutable one-entry map keyed by the OCP tenant id.
                tenantMap = Collections.singletonMap(ocpBackupObject.getTenantId(),
                        backupOcpMetaDaoManager.getTenantByTenantId(ocpBackupObject.getTenantId()));
            }
            recordList = doStartLogBackup(clusterId, tenantMap);
        } else {
            // Before 4.0 a single archive covers the whole cluster, so no tenant map is built.
            recordList = doStartLogBackup(clusterId);
        }
        return recordList;
    }

    /**
     * Each returned record holds the status found before any action, so the caller can tell which
     * tenants were started (STOPPED), resumed (SUSPEND) or already running (RUNNING). A tenant
     * whose task has any other status gets no action and no record, so the list can be shorter
     * than tenantMap.
     */
    private List<LogBackupRecord> doStartLogBackup(Long clusterId, Map<Long, ObTenantEntity> tenantMap) {
        List<LogBackupRecord> recordList = new ArrayList<>();
        // Existing tasks are keyed by LogBackupTask::getTenantId and looked up with tenantMap's
        // keys, so both must use the same id. Two tasks for one tenant make toMap throw.
        Map<Long, LogBackupInnerWrapperTask> logBackupTaskMap = systemPhysicalBackupObOpsService
                .listClusterLogBackupTasks(clusterId, ObLogBackupTaskQueryParam.builder().build()).stream()
                .collect(Collectors.toMap(LogBackupTask::getTenantId, Function.identity()));
        for (Map.Entry<Long, ObTenantEntity> entry : tenantMap.entrySet()) {
            Long tenantId = entry.getKey();
            ObTenantEntity tenant = entry.getValue();
            Long obTenantId = tenant.getObTenantId();
            String tenantName = tenant.getName();
            LogBackupInnerWrapperTask task = logBackupTaskMap.get(tenantId);
            // need to start
            if (task == null) {
                physicalBackupOpsServiceFactory.startLogBackup(clusterId, obTenantId, tenantName, false);
                recordList.add(new LogBackupRecord(clusterId, tenantId, obTenantId, tenantName,
                        LogBackupTaskStatus.STOPPED));
            } else {
                LogBackupTaskStatus status = LogBackupTaskStatus.fromValue(task.getStatus());
                // Suspension is checked before the task status, so a suspended tenant is resumed
                // whatever status its task reports.
                if (physicalBackupOpsServiceFactory.isTenantLogBackupSuspended(clusterId, obTenantId, tenantName)) {
                    physicalBackupOpsServiceFactory.resumeLogBackup(clusterId, obTenantId, tenantName, false);
                    recordList.add(new LogBackupRecord(clusterId, tenantId, obTenantId, tenantName,
                            LogBackupTaskStatus.SUSPEND));
                } else {
                    if (status.isStopped()) {
                        physicalBackupOpsServiceFactory.startLogBackup(clusterId, obTenantId, tenantName, false);
                        recordList.add(new LogBackupRecord(clusterId, tenantId, obTenantId, tenantName,
                                LogBackupTaskStatus.STOPPED));
                    } else if (status.isRunning()) {
                        recordList.add(new LogBackupRecord(clusterId, tenantId, obTenantId, tenantName,
                                LogBackupTaskStatus.RUNNING));
                    }
                }
            }
        }
        return recordList;
    }

    /**
     * Always returns exactly one record for the sys tenant, with 0L as the OCP tenant id.
     */
    private List<LogBackupRecord> doStartLogBackup(Long clusterId) {
        List<LogBackupRecord> recordList = new ArrayList<>();
        if (physicalBackupObOpsService.isLogBackupStopped(clusterId)) {
            // The piece switch is opened before startLogBackup; only taken when the cluster
            // reports archiving stopped.
            physicalBackupObOpsService.openLogBackupPieceSwitch(clusterId, 1L);
            physicalBackupObOpsService.startLogBackup(clusterId, true);
            recordList.add(new LogBackupRecord(clusterId, 0L, BackupConstants.SYS_TENANT_ID,
                    BackupConstants.SYS_TENANT_NAME, LogBackupTaskStatus.STOPPED));
        } else {
            recordList.add(new LogBackupRecord(clusterId, 0L, BackupConstants.SYS_TENANT_ID,
                    BackupConstants.SYS_TENANT_NAME, LogBackupTaskStatus.RUNNING));
        }
        return recordList;
    }

    /**
     * Despite the name, the destinations are always written: data storage comes straight from the
     * strategy and log storage from resolveEffectiveLogStorage.
     */
    private void setBackupDestinationIfNotExists(OcpBackupObject ocpBackupObject) {
        OcpBackupStrategy backupStrategy =
                backupStrategyService.nullSafeGetStrategy(ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId());
        ObBackupServiceStorageConfig storageConfig = backupStrategy.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        physicalBackupOpsServiceFactory.setBackupDestination(ocpBackupObject.getClusterId(),
                ocpBackupObject.getTenantId(), dataStorage, logStorage, true);
    }

    /**
     * Rewrites data and log destinations from the current strategy. A null tenantId means cluster
     * scope and uses tenantList in the stop and start steps.
     */
    @Override
    public void updateLogBackupTask(Context context) {
        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        log.info("update log backup task, ocpBackupObject={}", ocpBackupObject);
        Long clusterId = ocpBackupObject.getClusterId();
        Long tenantId = ocpBackupObject.getTenantId();

        String obVersion = ocpBackupObject.getObVersion();
        List<ObTenantEntity> tenantList;
        // Before 4.0 the tenant list stays empty, so in cluster scope the list-based stop and
        // start calls receive an empty list.
        if (ObSdkUtils.versionAfter(obVersion, "4.0.0.0")) {
            tenantList = physicalBackupOpsServiceFactory.getTenantsWithoutStrategyAndBackupSupport(clusterId);
        } else {
            tenantList = Collections.emptyList();
        }

        // Whether the storage configuration only changes the value of the custom backup period
        PhysicalUpdateLogBackupTaskParam extParams =
                backupContextUtils.convertToPhysicalUpdateLogBackupTaskParam(context);
        // A null extension param counts as a full change, so the stop/start cycle runs.
        boolean onlyCustomBackupRangeChanged = extParams != null
                && extParams.isOnlyCustomBackupRangeChangedInStorageConfig();

        // Archiving is stopped and running data backups cancelled before the destination changes.
        // When only the custom backup range changed, the destination is rewritten without this
        // cycle.
        if (!onlyCustomBackupRangeChanged) {
            stopBackup(tenantId, clusterId, tenantList);
        }

        // The strategy is read after stopBackup, so the destinations written are the ones current
        // at this point.
        OcpBackupStrategy strategy = backupStrategyService.nullSafeGetStrategy(clusterId, tenantId);
        ObBackupServiceStorageConfig storageConfig = strategy.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        log.info("update log backup task, change data backup destination to {}, log archive destination to {}",
                dataStorage.getCompleteStorageUrl(), logStorage.getCompleteStorageUrl());
        physicalBackupOpsServiceFactory.setBackupDestination(clusterId, tenantId, dataStorage, logStorage, true);

        // Restart only follows a stop; if stopBackup threw, this method never gets here.
        if (!onlyCustomBackupRangeChanged) {
            startBackup(tenantId, clusterId, tenantList);
        }
        log.info("update log backup task done, ocpBackupObject={}", ocpBackupObject);
    }

    /**
     * Throws UnexpectedException if archiving has not stopped after the log polling budget (about
     * 570 s), or if data backups are not cancelled within about 10 s.
     */
    private void stopBackup(Long tenantId, Long clusterId, List<ObTenantEntity> tenantList) {
        log.info("update log backup task, stop log backup tasks");
        if (tenantId != null) {
            physicalBackupOpsServiceFactory.stopLogBackup(clusterId, tenantId);
            if (!waitForLogBackup(clusterId,
                    isStopped -> physicalBackupOpsServiceFactory.isLogBackupStopped(clusterId, tenantId))) {
                log.error("update tenant log backup task failed, log backup not stopped");
                throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED,
                        new Object[] {"log backup not stopped"});
            }
        } else {
            physicalBackupOpsServiceFactory.stopLogBackup(clusterId, tenantList);
            if (!waitForLogBackup(clusterId,
                    isStopped -> physicalBackupOpsServiceFactory.isLogBackupStopped(clusterId, tenantList))) {
                log.error("update cluster log backup task failed, log backup not stopped");
                throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED,
                        new Object[] {"log backup not stopped"});
            }
        }
        log.info("update log backup task, cancel data backup tasks in progress");
        // Cancellation is cluster-wide even when only one tenant's archiving was stopped.
        physicalBackupObOpsService.cancelDataBackup(clusterId, true);
        if (!wait(clusterId, DATA_BACKUP_SLEEP_TIME, DATA_BACKUP_ATTEMPT_NUMBER,
                isCanceled -> physicalBackupObOpsService.isDataBackupCanceled(clusterId))) {
            log.error("update log backup task failed, data backup in progress not canceled");
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_DATA_BACKUP_FAILED,
                    new Object[] {"data backup in progress not canceled"});
        }
    }

    /**
     * Mirror of stopBackup for archiving only; cancelled data backups are not restarted here.
     */
    private void startBackup(Long tenantId, Long clusterId, List<ObTenantEntity> tenantList) {
        log.info("update log backup task, restart log backup tasks");
        if (tenantId != null) {
            physicalBackupOpsServiceFactory.startLogBackup(clusterId, tenantId);
            if (!waitForLogBackup(clusterId,
                    isStarted -> physicalBackupOpsServiceFactory.isLogBackupStarted(clusterId, tenantId))) {
                log.error("update tenant log backup task failed, log backup not started");
                throw new UnexpectedException(ErrorCodes.BACKUP_START_LOG_BACKUP_FAILED,
                        new Object[] {"log backup not started"});
            }
        } else {
            physicalBackupOpsServiceFactory.startLogBackup(clusterId, tenantList);
            if (!waitForLogBackup(clusterId,
                    isStarted -> physicalBackupOpsServiceFactory.isLogBackupStarted(clusterId, tenantList))) {
                log.error("update cluster log backup task failed, log backup not started");
                throw new UnexpectedException(ErrorCodes.BACKUP_START_LOG_BACKUP_FAILED,
                        new Object[] {"log backup not started"});
            }
        }
    }

    /**
     * Physical backup applies storage changes through updateLogBackupTask, so this hook does
     * nothing.
     */
    @Override
    public void updateLogBackupTaskWhenBackupStorageChanged(OcpBackupObject ocpBackupObject,
            ObBackupStorageBaseInfo obBackupStorageBaseInfo, boolean needToStartIfNoOldTask) {
        // do nothing
    }

    @Override
    public void checkBeforeDataBackup(OcpBackupObject ocpBackupObject, DataBackupMode dataBackupMode) {
        // After this call the mode is never null, because the helper falls back to FULL_BACKUP.
        dataBackupMode = getDataBackupModeFromStrategyIfNull(ocpBackupObject, dataBackupMode);
        Validate.notNull(dataBackupMode, "dataBackupMode should not be null");
        // The analysis is keyed by cluster only; the tenant in ocpBackupObject plays no part.
        DataBackupPreconditionAnalyseResult result =
                dataBackupProcessCoordinator.analyseNextStageOfPreparationForDataBackup(ocpBackupObject.getClusterId(),
                        dataBackupMode);
        // The coordinator's prompt message becomes the exception argument, so the caller sees why
        // data backup cannot start.
        if (!result.isReadyForDataBackup()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED,
                    new Object[] {result.getPromptMessage()});
        }
    }

    /**
     * Throwing form of checkPreparationStageResult; returns normally when the stage is ready.
     */
    @Override
    public void checkPreparationStage(OcpBackupObject ocpBackupObject,
            PreparationStageForDataBackup preparationStage) {
        DataBackupPreparationStageCheckResult checkResult =
                checkPreparationStageResult(ocpBackupObject, preparationStage);
        if (checkResult.isNotReady()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED,
                    new Object[] {checkResult.getPromptMessage()});
        }
    }

    @Override
    public DataBackupPreparationStageCheckResult checkPreparationStageResult(OcpBackupObject ocpBackupObject,
            PreparationStageForDataBackup preparationStage) {
        // Passes the OB tenant id, not the OCP tenant id used by most other methods here.
        return dataBackupProcessCoordinator.checkStage(ocpBackupObject.getClusterId(), ocpBackupObject.getObTenantId(),
                preparationStage);
    }

    /**
     * Cluster scope re-reads the tenant list on each call, so tenants added during a wait are
     * checked too. Here the without-strategy list is chosen for every trigger except BACKUP_NOW,
     * while startLogBackup chooses it only for SCHEDULED; for those two trigger types both pick
     * the same list.
     */
    private boolean isLogBackupStarted(OcpBackupObject ocpBackupObject,
            BackupTaskTriggerType backupTaskTriggerType) {
        if (BackupDimension.CLUSTER == ocpBackupObject.getBackupDimension()) {
            List<ObTenantEntity> tenantList;
            if (backupTaskTriggerType == BackupTaskTriggerType.BACKUP_NOW) {
                tenantList = physicalBackupOpsServiceFactory
                        .getTenantsWithoutSysAndBackupSupport(ocpBackupObject.getClusterId());
            } else {
                tenantList = physicalBackupOpsServiceFactory
                        .getTenantsWithoutStrategyAndBackupSupport(ocpBackupObject.getClusterId());
            }
            return physicalBackupOpsServiceFactory.isLogBackupStarted(ocpBackupObject.getClusterId(), tenantList);
        }
        return physicalBackupOpsServiceFactory.isLogBackupStarted(ocpBackupObject.getClusterId(),
                ocpBackupObject.getTenantId());
    }

    @Override
    public void waitLogBackupStarted(OcpBackupObject ocpBackupObject,
            BackupTaskTriggerType backupTaskTriggerType) {
        log.debug("check if log backup started...");
        // Each poll calls isLogBackupStarted again, including its tenant list lookup.
        if (!waitForLogBackup(ocpBackupObject.getClusterId(),
                isStarted -> isLogBackupStarted(ocpBackupObject, backupTaskTriggerType))) {
            throw new UnexpectedException(ErrorCodes.BACKUP_START_LOG_BACKUP_FAILED,
                    new Object[] {"data backup pre-check failed, log backup not started"});
        }
    }

    @Override
    public void waitLogBackupStopped(OcpBackupObject ocpBackupObject) {
        log.debug("check if log backup stopped...");
        // Always checks with ocpBackupObject's tenantId and never a tenant list.
        if (!waitForLogBackup(ocpBackupObject.getClusterId(),
                isStopped -> physicalBackupOpsServiceFactory.isLogBackupStopped(ocpBackupObject.getClusterId(),
                        ocpBackupObject.getTenantId()))) {
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED,
                    new Object[] {"log backup not stopped"});
        }
    }

    /**
     * Calls checkFunction until it returns true, sleeping sleepTime seconds between calls, for at
     * most attemptNumber calls. Exhausting the attempts, or an exception from checkFunction (which
     * ends retries at once, since only a false result is retried), gives false. clusterId only
     * becomes checkFunction's argument; the lambdas in this class ignore it and use captured
     * values.
     */
    private boolean wait(Long clusterId, Long sleepTime, Integer attemptNumber, Function<Long, Boolean> checkFunction) {
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .withWaitStrategy(WaitStrategies.fixedWait(sleepTime, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(attemptNumber))
                .build();

        try {
            // Example with 3 attempts and 5 s: false, wait 5 s, false, wait 5 s, false, then the
            // retryer throws and false is returned after about 10 s; a true on the second call
            // returns after about 5 s.
            return retryer.call(() -> checkFunction.apply(clusterId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fixed budget of 20 checks 30 seconds apart for every log archiving wait.
     */
    private boolean waitForLogBackup(Long clusterId, Function<Long, Boolean> checkFunction) {
        return wait(clusterId, LOG_BACKUP_SLEEP_TIME, LOG_BACKUP_ATTEMPT_NUMBER, checkFunction);
    }

    @Override
    public Map<Long, Long> triggerDataBackup(OcpBackupObject ocpBackupObject,
            DataBackupTriggerInfo dataBackupTriggerInfo) {
        log.debug(
                "trigger data backup, ocpBackupObject={}, backupTaskTriggerType={}, dataBackupMode={}",
                ocpBackupObject, dataBackupTriggerInfo.getTriggerType(), dataBackupTriggerInfo.getDataBackupMode());
        if (dataBackupTriggerInfo.getTriggerType() == BackupTaskTriggerType.SCHEDULED) {
            // As in startLogBackup, only scheduled triggers push the strategy's destinations
            // first.
            setBackupDestinationIfNotExists(ocpBackupObject);
        }

        DataBackupMode dataBackupMode =
                getDataBackupModeFromStrategyIfNull(ocpBackupObject, dataBackupTriggerInfo.getDataBackupMode());
        // The resolved mode is written back into the caller's trigger info, so the factory and the
        // caller both see the mode actually used.
        dataBackupTriggerInfo.setDataBackupMode(dataBackupMode);

        Map<Long, Long> dataSetIncIdMap;
        // Scope comes from the trigger info's dimension, not ocpBackupObject's; anything other
        // than TENANT, null included, takes the cluster call.
        if (BackupDimension.TENANT == dataBackupTriggerInfo.getBackupDimension()) {
            dataSetIncIdMap = physicalBackupOpsServiceFactory.startDataBackup(ocpBackupObject.getClusterId(),
                    ocpBackupObject.getTenantId(), dataBackupTriggerInfo);
        } else {
            dataSetIncIdMap = physicalBackupOpsServiceFactory.startDataBackup(ocpBackupObject.getClusterId(),
                    dataBackupTriggerInfo);
        }
        return dataSetIncIdMap;
    }

    @Override
    public void triggerRestore(OcpBackupObject ocpBackupObject, RestoreTenantInfo restoreTenantInfo) {
        // Starts the restore through the factory with the cluster id only; the tenant fields of
        // ocpBackupObject play no part.
        physicalBackupOpsServiceFactory.startRestore(ocpBackupObject.getClusterId(), restoreTenantInfo);
    }

    public Runnable prepareRestore(OcpBackupObject ocpBackupObject, RestoreTenantInfo restoreTenantInfo) {
        // The returned Runnable is not run here; the caller decides when to run it.
        return physicalBackupOpsServiceFactory.prepareRestore(ocpBackupObject.getClusterId(), restoreTenantInfo);
    }

    /**
     * Resolves a missing mode in two steps: today's entry in the strategy schedule, then
     * FULL_BACKUP if the schedule has no entry for today. A mode passed in is returned unchanged,
     * and the strategy is never read.
     */
    private DataBackupMode getDataBackupModeFromStrategyIfNull(OcpBackupObject ocpBackupObject,
            DataBackupMode dataBackupMode) {
        if (dataBackupMode == null) {
            ObBackupObject obBackupObject =
                    new ObBackupObject(ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId());
            // Uses getStrategy, not nullSafeGetStrategy as elsewhere in this class.
            OcpBackupStrategy backupStrategy = backupStrategyService.getStrategy(obBackupObject);
            dataBackupMode = getDataBackupModeTodayFromBackupStrategy(backupStrategy);
            log.info("use data backup mode from backup strategy, dataBackupMode={}", dataBackupMode);
        }

        // Reached when the schedule map has no key for today, or holds null for it.
        if (dataBackupMode == null) {
            log.warn("data backup mode is null, default to full data backup");
            dataBackupMode = DataBackupMode.FULL_BACKUP;
        }
        return dataBackupMode;
    }

    /**
     * Keys are day numbers as strings. MONTH mode uses the day of the month, so the 15th looks up
     * "15"; any other mode uses the ISO weekday, Monday 1 to Sunday 7, so a Wednesday looks up
     * "3". LocalDate.now() uses the system default time zone, so the chosen day follows the server
     * clock.
     */
    private DataBackupMode getDataBackupModeTodayFromBackupStrategy(OcpBackupStrategy backupStrategy) {
        BackupScheduleMode backupScheduleMode = backupStrategy.getObBackupScheduleConfig().getBackupScheduleMode();
        Map<String, DataBackupMode> dayAndDataBackupModelMap =
                backupStrategy.getObBackupScheduleConfig().getDayAndDataBackupModelMap();
        if (backupScheduleMode == BackupScheduleMode.MONTH) {
            int dayOfMonth = LocalDate.now().getDayOfMonth();
            return dayAndDataBackupModelMap.get(String.valueOf(dayOfMonth));
        } else {
            int dayOfWeek = LocalDate.now().getDayOfWeek().getValue();
            return dayAndDataBackupModelMap.get(String.valueOf(dayOfWeek));
        }
    }
}
