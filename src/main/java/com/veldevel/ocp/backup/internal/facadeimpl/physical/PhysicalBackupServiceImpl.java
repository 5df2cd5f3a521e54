/*
 * Implements the physical-backup side of the backup facade. It covers pre-checks, immediate
 * backups, starting, stopping, suspending and resuming log backup, online and offline restores and
 * their previews, restore cleanup, task listing, backup-file parsing, backup size summaries and
 * the lookup of restorable databases and tables. A request model is first turned into an
 * OcpBackupObject, the storage configuration is resolved, and the work is handed to the injected
 * ops services or submitted as an OCP task. Most list queries have two paths: one takes a single
 * backup object, the other fans out over every accessible physical-backup cluster and merges the
 * results. The class keeps no mutable state of its own; every call works only on its locals and
 * the injected collaborators.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.physical;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.model.page.PageRequest;
import com.veldevel.backup.core.obsdk.model.ObBackupDeleteTask;
import com.veldevel.backup.core.obsdk.model.ObDatabaseHistory;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.obsdk.model.ObTableHistory;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.object.MysqlObjectOperator;
import com.veldevel.backup.core.obsdk.param.ObBackupDeleteTaskQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantObjectQueryParam;
import com.veldevel.backup.core.utils.AsyncUtils;
import com.veldevel.ocp.backup.BackupOperationService;
import com.veldevel.ocp.backup.BackupParserService;
import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupFileMode;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.PhysicalBackupFileMetaService;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParser;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParserFactory;
import com.veldevel.ocp.backup.internal.data.file.physical.PhysicalBackupFileCleaner;
import com.veldevel.ocp.backup.internal.data.info.BackupInfoServiceImpl;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.operation.BackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupTaskService;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreparationStageCheckResult;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAggregationUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.BackupTaskConvertService;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.internal.utils.RestoreUtils;
import com.veldevel.ocp.backup.internal.utils.time.BackupOffsetDateTimeConverter;
import com.veldevel.ocp.backup.model.BackupFileClusterInfo;
import com.veldevel.ocp.backup.model.DatabaseTables;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.RestoreDetailHistoryTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTaskInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.GetRecoveryDatabaseTablesParam;
import com.veldevel.ocp.backup.model.dto.request.ParseObBackupInfoParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantCompletedParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.ObBackupCollectFile;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.RecoveryDatabaseTables;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.common.trace.TraceDecorator;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.State;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Serves as both the operation service and the parser service for physical backups. Its only
 * fields are injected collaborators, so concurrent calls share nothing except those beans.
 */
@Service
@Slf4j
public class PhysicalBackupServiceImpl implements BackupOperationService, BackupParserService {
    @Autowired
    private BackupInfoServiceImpl backupInfoService;

    /**
     * Used by the offline path helpers, normalizeOfflineClusterPath and
     * normalizeOfflineClusterConnectInfo, which rebase a storage path or connect info onto one
     * backup cluster.
     */
    @Autowired
    private RestoreUtils restoreUtils;

    @Autowired
    private BackupAbilityUtils backupAbilityUtils;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private BackupTaskConvertService backupTaskConvertService;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    /**
     * A second RestoreUtils field. The restore and preview methods use it under this name to
     * complete request params and build RestoreTenantInfo.
     */
    @Autowired
    private RestoreUtils restoreService;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Supplies the BackupInfoManager for a storage location. checkIndependentLogStorageSupported
     * compares its managers by reference, so the identity of the instances it returns matters.
     */
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private TenantOperationService tenantOperationService;

    @Autowired
    private BackupAggregationUtils backupAggregationUtils;

    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;

    @Autowired
    private PhysicalBackupFileCleaner physicalBackupFileCleaner;

    @Autowired
    private PhysicalBackupFileMetaService physicalBackupFileMetaService;

    @Autowired
    private PhysicalBackupTaskService physicalBackupTaskService;

    /**
     * Writes backup destinations at cluster or tenant level and drives the log-backup lifecycle
     * calls: start, stop, suspend and resume.
     */
    @Autowired
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    /**
     * Creates per-cluster OB operators, used here to query backup delete tasks and the history of
     * databases and tables.
     */
    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;

    @Autowired
    private BackupFileParserFactory backupFileParserFactory;

    @Autowired
    private ObBackupChecker obBackupChecker;

    /**
     * Reduces result lists to the resources the current user may access, keyed by the tenant id
     * extractor passed in.
     */
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    @Autowired
    private BackupObOpsService backupObOpsService;

    /**
     * Runs the preparation-stage checks in a fixed order (UPGRADED, then LOG_BACKUP, then COMPACT)
     * and returns early at several points, so later flags may stay unset. Example: a FULL_BACKUP
     * on version 3.2.1 with log backup not running returns logBackupNotStarted=true and
     * needClusterCompact=true, and the COMPACT stage is never checked. On a 4.x cluster the same
     * case sets logBackupNotStarted, and the COMPACT check alone decides needClusterCompact.
     */
    @Override
    public DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam dataBackupPreCheckParam) {
        DataBackupPreCheckResult checkResult = new DataBackupPreCheckResult();
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                dataBackupPreCheckParam.getObBackupObject());
        DataBackupPreparationStageCheckResult checkUpgradeStageResult = physicalBackupTaskService.checkPreparationStageResult(
                ocpBackupObject, PreparationStageForDataBackup.UPGRADED);
        // The upgrade stage is checked first. If it is not ready, only clusterBeingUpgraded is set
        // and no other stage is evaluated.
        if (checkUpgradeStageResult.isNotReady()) {
            log.warn("data backup is not ready: {}", checkUpgradeStageResult.getPromptMessage());
            checkResult.setClusterBeingUpgraded(true);
            return checkResult;
        }

        // Any mode other than FULL_BACKUP returns the result with no flag set, so callers see an
        // incremental request as having nothing to fix.
        if (DataBackupMode.FULL_BACKUP != dataBackupPreCheckParam.getDataBackupMode()) {
            log.warn("incremental backup pre check wat not supported yet!");
            return checkResult;
        }

        DataBackupPreparationStageCheckResult checkLogBackupStageResult =
                physicalBackupTaskService.checkPreparationStageResult(ocpBackupObject,
                        PreparationStageForDataBackup.LOG_BACKUP);
        if (checkLogBackupStageResult.isNotReady()) {
            log.warn("data backup is not ready: {}", checkLogBackupStageResult.getPromptMessage());
            checkResult.setLogBackupNotStarted(true);
            // Only clusters older than 3.2.2 stop here. From 3.2.2 on, a log backup that is not
            // ready still falls through to the COMPACT check.
            if (ObSdkUtils.versionBefore(ocpBackupObject.getObVersion(), "3.2.2")) {
                // 3.2.2以下版本, 无备份先compact
                checkResult.setNeedClusterCompact(true);
                return checkResult;
            }
        }

        // Reached for full backups when log backup is ready, or when it is not but the version is
        // at least 3.2.2.
        DataBackupPreparationStageCheckResult checkCompactStageResult =
                physicalBackupTaskService.checkPreparationStageResult(ocpBackupObject,
                        PreparationStageForDataBackup.COMPACT);
        if (checkCompactStageResult.isNotReady()) {
            log.warn("data backup is not ready: {}", checkCompactStageResult.getPromptMessage());
            checkResult.setNeedClusterCompact(true);
        }

        return checkResult;
    }

    @Override
    public BackupCommonResponse backupNow(BackupNowParam backupNowParam) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                backupNowParam.getObBackupObject());
        ObBackupServiceStorageConfig storageConfig = backupNowParam.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        // The effective log storage comes from the strategy's storage config rather than being
        // read directly, so the log-storage mode in the config decides what is passed as the log
        // destination.
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        if (BackupDimension.TENANT == ocpBackupObject.getBackupDimension()) {
            if (ObSdkUtils.versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
                // 租户备份，租户层设置数据和日志备份地址
                physicalBackupOpsServiceFactory.setBackupDestination(
                        ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId(),
                        dataStorage, logStorage, true);
            } else {
                // 租户备份，要求集群层已经设置过备份地址
                String currentDestination = physicalBackupOpsServiceFactory.getBackupDestination(
                        ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId(),
                        "data_backup_dest", true);
                // StringUtils.isEmpty is true for both null and "", so on these versions a tenant
                // backup is refused until a cluster-level data destination exists.
                if (StringUtils.isEmpty(currentDestination)) {
                    throw new UnexpectedException(ErrorCodes.BACKUP_EXECUTE_CLUSTER_BACKUP_BEFORE_TENANT_BACKUP);
                }
            }
        } else {
            physicalBackupOpsServiceFactory.setBackupDestination(
                    ocpBackupObject.getClusterId(), dataStorage, logStorage, true);
        }
        // Only the async path returns the submitted task instance id inside the result. The sync
        // path returns a success result with no task id list.
        if (backupNowParam.isAsync()) {
            Long taskInstanceId = backupOcpTaskManager.submitPhysicalBackupNowTask(backupNowParam, ocpBackupObject);
            return BackupCommonResponse.builder()
                    .obBackupTaskType(ObBackupTaskType.DATA_BACKUP_NOW)
                    .backupObjectOpsResultList(Collections.singletonList(
                            new BackupObjectOpsResult(backupNowParam.getObBackupObject(), true,
                                    Collections.singletonList(taskInstanceId))))
                    .build();
        } else {
            backupOcpTaskManager.submitSyncPhysicalBackupNowTask(backupNowParam, ocpBackupObject);
            return BackupCommonResponse.builder()
                    .obBackupTaskType(ObBackupTaskType.DATA_BACKUP_NOW)
                    .backupObjectOpsResultList(Collections.singletonList(
                            new BackupObjectOpsResult(backupNowParam.getObBackupObject(), true))).build();
        }
    }

    /**
     * Passes a null strategy, so the two-argument overload looks up the priority strategy of the
     * backup object itself.
     */
    @Override
    public RestoreTenantInfo restore(RestoreOnlineTenantRequiredParam param) {
        return restore(param, null);
    }

    /**
     * Completes the online param and builds the restore info. Unless the request only adds
     * sources, it writes data and log storages from a strategy. It then submits the restore task
     * against the restore cluster and records the task id as both restoreJobId and taskId.
     */
    public RestoreTenantInfo restore(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        log.debug("restoreOnlineTenantRequiredParam = {}", param);
        RestoreOnlineTenantCompletedParam restoreTenantCompletedParam = restoreService.convertToCompleteParam(param);
        RestoreTenantInfo restoreTenantInfo = restoreService.buildFromRestoreParam(restoreTenantCompletedParam);
        // When addSource is set, no storage is written here, so restoreTenantInfo keeps whatever
        // buildFromRestoreParam put in it.
        if (!restoreTenantCompletedParam.isAddSource()) {
            OcpBackupStrategy effectiveBackupStrategy = backupStrategy;
            if (effectiveBackupStrategy == null) {
                OcpBackupObject backupObject = backupModelConvertService.convertToBackupObjectFromRestoreTenantParam(
                        restoreTenantCompletedParam);
                // nullSafeGetPriorityStrategy is used because the result is dereferenced right
                // away on the next step. The key is the backup's cluster and tenant, not the
                // restore target.
                effectiveBackupStrategy = backupStrategyService.nullSafeGetPriorityStrategy(new ObBackupObject(
                        backupObject.getClusterId(), backupObject.getTenantId()));
            }
            setRestoreStorages(restoreTenantInfo, effectiveBackupStrategy.getObBackupServiceStorageConfig());
        }
        // The task is keyed only by the restore cluster, through an ObBackupObject that carries
        // just the cluster id.
        Long taskId = backupOcpTaskManager.submitPhysicalRestoreTask(
                backupModelConvertService.convertToOcpBackupObject(new ObBackupObject(
                        restoreTenantInfo.getRestoreClusterId())), restoreTenantInfo);
        log.info("create online tenant restore task {}", taskId);
        // The online path stores the id in both restoreJobId and taskId. The offline path below
        // sets only restoreJobId.
        restoreTenantInfo.setRestoreJobId(taskId);
        restoreTenantInfo.setTaskId(taskId);
        return restoreTenantInfo;
    }

    /**
     * Offline restore takes its storage directly from the request instead of a strategy. It
     * validates the source OB cluster id, resolves the restore cluster's name, normalizes the
     * storage paths unless the request only adds sources, and submits the restore task.
     */
    @Override
    public RestoreTenantInfo restore(RestoreOfflineTenantRequiredParam param) {
        log.debug(
                "restore offline tenant, backupClusterName={}, backupObClusterId={}, backupTenantName={}, "
                        + "backupObTenantId={}, restoreClusterId={}, logStorageMode={}",
                param.getBackupClusterName(), param.getBackupObClusterId(), param.getBackupTenantName(),
                param.getBackupObTenantId(), param.getRestoreClusterId(), param.getLogStorageMode());

        // backupObClusterId is required because normalizeOfflineStoragePaths uses it to locate the
        // cluster's directory. A null value fails as an invalid request parameter before any
        // lookup.
        ExceptionUtils.illegalArgs(param.getBackupObClusterId() != null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "backupObClusterId");
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        RestoreTenantInfo restoreTenantInfo = restoreService.buildFromRestoreParam(param);
        // The restore cluster's name is copied from OCP metadata, not from the request.
        restoreTenantInfo.setRestoreClusterName(restoreCluster.getName());
        if (!param.isAddSource()) {
            setRestoreStorages(restoreTenantInfo, normalizeOfflineStoragePaths(param));
        }
        Long taskId = backupOcpTaskManager.submitPhysicalRestoreTask(
                backupModelConvertService.convertToOcpBackupObject(new ObBackupObject(
                        restoreTenantInfo.getRestoreClusterId())), restoreTenantInfo);
        log.info("create offline tenant restore task {}", taskId);
        restoreTenantInfo.setRestoreJobId(taskId);
        return restoreTenantInfo;
    }

    /**
     * Dispatches on the backup tenant's status. Only ONLINE takes the online path; any other
     * value, null included, is handled as an offline restore.
     */
    public RestoreTenantInfo restore(RestoreTenantParam restoreTenantParam) {
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            return restore(restoreTenantParam.getRestoreOnlineTenantRequiredParam());
        } else {
            return restore(restoreTenantParam.getRestoreOfflineTenantRequiredParam());
        }
    }

    /**
     * Builds the same restore info as the online restore, but always takes storages from the
     * priority strategy, ignores addSource, and submits no task. The preview runs directly on the
     * restore cluster.
     */
    @Override
    public List<ObRestorePreviewItem> restorePreview(RestoreOnlineTenantRequiredParam param) {
        log.info("restoreOnlineTenantRequiredParam = {}", param);
        RestoreOnlineTenantCompletedParam restoreTenantCompletedParam = restoreService.convertToCompleteParam(param);
        OcpBackupObject backupObject = backupModelConvertService.convertToBackupObjectFromRestoreTenantParam(
                restoreTenantCompletedParam);
        OcpBackupStrategy backupStrategy = backupStrategyService.nullSafeGetPriorityStrategy(new ObBackupObject(
                backupObject.getClusterId(), backupObject.getTenantId()));
        RestoreTenantInfo restoreTenantInfo = restoreService.buildFromRestoreParam(restoreTenantCompletedParam);
        // The resource pool list is dropped from the preview request, so the preview is built
        // without pool settings.
        restoreTenantInfo.setResourcePoolList(null);
        setRestoreStorages(restoreTenantInfo, backupStrategy.getObBackupServiceStorageConfig());
        return physicalBackupObOpsService.restorePreview(
                restoreTenantCompletedParam.getRestoreClusterId(), restoreTenantInfo);
    }

    /**
     * Unlike the offline restore, the preview always normalizes storage paths, even when addSource
     * is set, and it does not validate backupObClusterId before normalizing.
     */
    @Override
    public List<ObRestorePreviewItem> restorePreview(RestoreOfflineTenantRequiredParam param) {
        log.info(
                "preview offline tenant restore, backupClusterName={}, backupObClusterId={}, backupTenantName={}, "
                        + "backupObTenantId={}, restoreClusterId={}, logStorageMode={}",
                param.getBackupClusterName(), param.getBackupObClusterId(), param.getBackupTenantName(),
                param.getBackupObTenantId(), param.getRestoreClusterId(), param.getLogStorageMode());
        Long restoreClusterId = param.getRestoreClusterId();
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager.getClusterByClusterId(restoreClusterId);
        RestoreTenantInfo restoreTenantInfo = restoreService.buildFromRestoreParam(param);
        restoreTenantInfo.setRestoreClusterName(restoreCluster.getName());
        setRestoreStorages(restoreTenantInfo, normalizeOfflineStoragePaths(param));
        return physicalBackupObOpsService.restorePreview(restoreClusterId, restoreTenantInfo);
    }

    /**
     * Builds the storage config from the param, then passes the same data and log storage info
     * objects to normalizeOfflineClusterPath, so the returned config holds those very objects. For
     * INDEPENDENT log mode it first requires a backup layout that supports a separate log storage.
     * It then resolves a connect info for the log hosts and normalizes the log path as well.
     */
    private ObBackupServiceStorageConfig normalizeOfflineStoragePaths(RestoreOfflineTenantRequiredParam param) {
        ObBackupServiceStorageConfig storageConfig = buildStorageConfig(param);
        ObBackupStorageBaseInfo dataStorage = param.getObBackupStorageBaseInfo();
        RemoteBackupStorageConnectInfo dataConnectInfo =
                backupStorageConnectManager.getRemoteBackupConnectInfo(param);
        // The capability check runs before any path is normalized, so an unsupported layout fails
        // the request without touching the storage info.
        if (param.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            BackupInfoManager backupInfoManager = backupInfoManagerFactory.getBackupInfoManager(
                    dataConnectInfo, param);
            checkIndependentLogStorageSupported(backupInfoManager);
        }
        restoreUtils.normalizeOfflineClusterPath(param.getBackupMode(), param.getBackupObClusterId(),
                dataStorage, dataConnectInfo);
        if (param.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
            ObBackupStorageBaseInfo logStorage = param.getLogBackupStorageBaseInfo();
            // Host fallback order: logHostIdList, then hostIdList, then the data connect info's
            // hosts. Example: logHostIdList empty and hostIdList [1, 2] gives [1, 2]; if both are
            // empty, dataConnectInfo.getHostIdList() is used.
            List<Long> logHostIdList = CollectionUtils.isEmpty(param.getLogHostIdList())
                    ? param.getHostIdList() : param.getLogHostIdList();
            if (CollectionUtils.isEmpty(logHostIdList)) {
                logHostIdList = dataConnectInfo.getHostIdList();
            }
            RemoteBackupStorageConnectInfo logConnectInfo = backupStorageConnectManager
                    .getRemotePhysicalWithObVersionBackupConnectInfo(logHostIdList, logStorage);
            // The log path is always normalized as PHYSICAL_BACKUP, whatever backup mode the
            // request gave for the data path.
            restoreUtils.normalizeOfflineClusterPath(BackupMode.PHYSICAL_BACKUP,
                    param.getBackupObClusterId(), logStorage, logConnectInfo);
        }
        return storageConfig;
    }

    /**
     * Copies the storage id, data storage, log storage mode and log storage from the request as
     * given. Path normalization happens afterwards on the same storage objects.
     */
    private ObBackupServiceStorageConfig buildStorageConfig(RestoreOfflineTenantRequiredParam param) {
        return ObBackupServiceStorageConfig.builder()
                .storageId(param.getStorageId())
                .obBackupStorageBaseInfo(param.getObBackupStorageBaseInfo())
                .logStorageMode(param.getLogStorageMode())
                .logBackupStorageBaseInfo(param.getLogBackupStorageBaseInfo())
                .build();
    }

    /**
     * Records the data storage and the effective log storage on the restore info. The log storage
     * is kept only when resolveEffectiveLogStorage returns a different object from the data
     * storage. The test is by reference, so an equal but distinct copy is still recorded as a
     * separate log storage.
     */
    private void setRestoreStorages(RestoreTenantInfo restoreTenantInfo,
            ObBackupServiceStorageConfig storageConfig) {
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        restoreTenantInfo.setBackupStorage(dataStorage);
        restoreTenantInfo.setLogBackupStorage(logStorage == dataStorage ? null : logStorage);
    }

    /**
     * Same dispatch as restore(RestoreTenantParam): ONLINE goes to the online preview, and
     * everything else, including null, goes to the offline preview.
     */
    public List<ObRestorePreviewItem> restorePreview(RestoreTenantParam restoreTenantParam) {
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            return restorePreview(restoreTenantParam.getRestoreOnlineTenantRequiredParam());
        } else {
            return restorePreview(restoreTenantParam.getRestoreOfflineTenantRequiredParam());
        }
    }

    /**
     * Lists restore tasks on the restore cluster by restore tenant name and keeps the unfinished
     * ones. The first of those, in the order the ops service returned them, is attached. If none
     * is unfinished, the history task is null.
     */
    @Override
    public RestoreTaskInfo getRunningRestoreTaskInfo(RestoreTenantInfo restoreTenantInfo) {
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .restoreTenantName(restoreTenantInfo.getRestoreTenantName())
                .build();
        List<RestoreHistoryTask> restoreHistoryTasks = physicalBackupObOpsService.listRestoreTasks(
                restoreTenantInfo.getRestoreClusterId(), queryParam);
        log.info("list restore tasks by tenant={}, tasks={}", restoreTenantInfo.getRestoreTenantName(),
                restoreHistoryTasks);
        List<RestoreHistoryTask> restoreTasks = restoreHistoryTasks.stream().filter(
                task -> !task.isFinished()).collect(Collectors.toList());
        log.info("filter running restore tasks={}", restoreTasks);
        return RestoreTaskInfo.builder().restoreTenantInfo(restoreTenantInfo)
                .restoreHistoryTask(CollectionUtils.isNotEmpty(restoreTasks) ? restoreTasks.get(0) : null).build();
    }

    /**
     * Re-reads the task by job id and replaces the stored history task before asking the info
     * whether it is finished. A task that cannot be found counts as finished, so a polling caller
     * stops instead of waiting forever. restoreHistoryTask must be set, because its id is read
     * first.
     */
    @Override
    public boolean checkIsRestoreTaskFinished(RestoreTaskInfo restoreTaskInfo) {
        Optional<RestoreHistoryTask> restoreTaskOptional = physicalBackupObOpsService.getRestoreTaskByJobId(
                restoreTaskInfo.getRestoreTenantInfo().getRestoreClusterId(),
                restoreTaskInfo.getRestoreHistoryTask().getId());
        if (restoreTaskOptional.isPresent()) {
            restoreTaskInfo.setRestoreHistoryTask(restoreTaskOptional.get());
            return restoreTaskInfo.isFinished();
        }
        log.warn("there is no restore task! restoreTaskInfo={}", restoreTaskInfo);
        return true;
    }

    /**
     * Finds the restore task by id on the restore cluster. If the restored tenant exists in OCP
     * metadata, it deletes that tenant. Otherwise it removes leftover resource pools through
     * cleanRestoreDirtyData, which acts only on failed tasks.
     */
    @Override
    public void cleanSamplingInspectRestoreTenantAndDirtyData(RestoreTaskInfo restoreTaskInfo) {
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .taskId(restoreTaskInfo.getRestoreHistoryTask().getId())
                .build();
        List<RestoreHistoryTask> restoreHistoryTasks = physicalBackupObOpsService.listRestoreTasks(
                restoreTaskInfo.getRestoreTenantInfo().getRestoreClusterId(), queryParam);
        log.info("restoreHistoryTasks={}", restoreHistoryTasks);
        // More than one match for a single task id throws before anything is deleted. No match
        // returns with nothing to clean.
        if (CollectionUtils.size(restoreHistoryTasks) > 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_IS_DUPLICATED);
        }
        if (CollectionUtils.isEmpty(restoreHistoryTasks)) {
            log.info("there is no restore task, so do not need to clean!");
            return;
        }

        RestoreHistoryTask restoreHistoryTask = restoreHistoryTasks.get(0);
        // The tenant is looked up by the name recorded on the OB restore task, not the name in the
        // request, within the restore cluster.
        Optional<ObTenantEntity> restoreTenant = backupOcpMetaDaoManager.getTenantOptionalByClusterIdAndTenantName(
                restoreTaskInfo.getRestoreTenantInfo().getRestoreClusterId(), restoreHistoryTask.getRestoreTenantName());
        if (restoreTenant.isPresent()) { // 恢复到了租户, 根据统一租户元信息管理, 删除恢复的租户.
            ObTenantEntity tenant = restoreTenant.get();
            tenantOperationService.deleteTenant(tenant.getId());
            log.info("delete tenant, tenantId={}, tenantName={}, obTenantId={}", tenant.getId(), tenant.getName(),
                    tenant.getObTenantId());
        } else { // 没有恢复到租户, 把恢复残留的资源成脏数据进行清理.
            cleanRestoreDirtyData(new ObBackupObject(restoreTaskInfo.getRestoreTenantInfo().getRestoreClusterId()),
                    restoreTaskInfo.getRestoreHistoryTask().getId());
            log.info("clean restore dirty data, tenantName={}", restoreHistoryTask.getRestoreTenantName());
        }
    }

    /**
     * Combines the cluster's backup ability, the mode of the object's strategy (null when it has
     * no strategy) and the data-backup support ability of physical backup.
     */
    @Override
    public ObBackupAbility getObBackupAbility(ObBackupObject obBackupObject) {
        OcpBackupStrategy strategy = backupStrategyService.getStrategy(obBackupObject);
        return ObBackupAbility.builder()
                .backupAbility(backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId()))
                .backupMode(strategy == null ? null : strategy.getBackupMode())
                .obDataBackupSupportAbility(
                        backupAbilityUtils.getObDataBackupSupportAbility(BackupAbility.PHYSICAL_BACKUP))
                .build();
    }

    /**
     * With a backup object, it lists that cluster's tasks (tenant-scoped by obTenantId), filters
     * them by access and paginates with the caller's pageable. Without one, it queries every
     * accessible physical-backup cluster in parallel and returns the merged, access-filtered list
     * unpaged, with the total equal to the merged size.
     */
    @Override
    public Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam queryParam) {
        log.debug("in listDataBackupTasks");
        if (queryParam.getObBackupObject() != null) {
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                    queryParam.getObBackupObject());
            List<DataBackupHistoryWrapperTask> taskList = backupAuthorizationHelper.getAccessibleResources(
                    physicalBackupObOpsService.listDataBackupTasks(ocpBackupObject.getClusterId(),
                            ocpBackupObject.getObTenantId(), queryParam),
                    DataBackupHistoryTask::getTenantId, queryParam);
            return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), taskList.size());
        } else {
            List<ObBackupObject> obBackupObjects = listPhysicalBackupObjectCanBeAccessed(
                    queryParam.getClusterNameLike());
            // A ConcurrentHashMap is used because the runnables write to it from AsyncUtils
            // threads. It is keyed by cluster id, giving one entry per cluster.
            Map<Long, List<DataBackupHistoryWrapperTask>> taskMap = new ConcurrentHashMap<>();
            List<Runnable> runnables = obBackupObjects.stream().map(
                    obBackupObject -> (Runnable) new TraceDecorator().decorate(() -> {
                        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                                obBackupObject);
                        // Each cluster gets its own copy of the query param, so setting the object
                        // and pageable here never changes the caller's param or another cluster's
                        // copy.
                        QueryDataBackupTaskParam splitParam = new QueryDataBackupTaskParam(queryParam);
                        splitParam.setObBackupObject(obBackupObject);
                        // aggregationMultiplePages derives the per-cluster page from the caller's
                        // pageable. The merged list returned below is not cut to the caller's
                        // page.
                        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
                        log.debug("listDataBackupTasks, queryParam = {}", splitParam);
                        try {
                            List<DataBackupHistoryWrapperTask> tasks =
                                    physicalBackupObOpsService.listDataBackupTasks(
                                            ocpBackupObject.getClusterId(),
                                            ocpBackupObject.getObTenantId(), splitParam);
                            taskMap.put(obBackupObject.getClusterId(), tasks);
                        } catch (Throwable e) {
                            // ignore the exception
                            log.warn("listDataBackupTasks failed, obBackupObject = {}", obBackupObject, e);
                        }
                    })).collect(Collectors.toList());
            // The map is read only after runAsync returns. Whatever entries are present at that
            // point are merged.
            AsyncUtils.runAsync(runnables);
            List<DataBackupHistoryWrapperTask> taskList = backupAuthorizationHelper.getAccessibleResources(
                    taskMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()),
                    DataBackupHistoryTask::getTenantId, queryParam);
            return new PageImpl<>(taskList, Pageable.unpaged(), taskList.size());
        }
    }

    /**
     * Same two-path shape as listDataBackupTasks, but it returns a plain list. The single-object
     * path passes the whole param to the ops service, and the access filter is applied after
     * results from every cluster are merged.
     */
    @Override
    public List<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(QueryDataBackupTaskParam queryParam) {
        if (queryParam.getObBackupObject() != null) {
            List<DataBackupHistoryWrapperTask> taskList = physicalBackupObOpsService.listDataBackupTaskCollectStatistics(
                    queryParam);
            return backupAuthorizationHelper.getAccessibleResources(
                    taskList, DataBackupHistoryTask::getTenantId, queryParam);
        } else {
            List<ObBackupObject> obBackupObjects = listPhysicalBackupObjectCanBeAccessed(
                    queryParam.getClusterNameLike());
            Map<Long, List<DataBackupHistoryWrapperTask>> taskMap = new ConcurrentHashMap<>();
            List<Runnable> runnables = obBackupObjects.stream().map(
                    obBackupObject -> (Runnable) new TraceDecorator().decorate(() -> {
                        QueryDataBackupTaskParam splitParam = new QueryDataBackupTaskParam(queryParam);
                        splitParam.setObBackupObject(obBackupObject);
                        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(
                                queryParam.getPageable()));
                        log.debug("listDataBackupTaskStatistics, queryParam = {}", splitParam);
                        try {
                            List<DataBackupHistoryWrapperTask> tasks = physicalBackupObOpsService
                                    .listDataBackupTaskCollectStatistics(splitParam);
                            taskMap.put(obBackupObject.getClusterId(), tasks);
                        } catch (Throwable e) {
                            // ignore the exception
                            log.warn("listDataBackupTaskStatistics failed, obBackupObject = {}",
                                    obBackupObject, e);
                        }
                    })).collect(Collectors.toList());
            AsyncUtils.runAsync(runnables);
            List<DataBackupHistoryWrapperTask> taskList = taskMap.values().stream().flatMap(
                    Collection::stream).collect(Collectors.toList());
            return backupAuthorizationHelper.getAccessibleResources(taskList, DataBackupHistoryTask::getTenantId,
                    queryParam);
        }
    }

    /**
     * Starts from the clusters the user may see and keeps those whose name contains
     * clusterNameLike, ignoring case (no filter when it is null or ""). It maps each to a
     * cluster-level backup object and keeps clusters that either have a physical strategy or have
     * no strategy and a PHYSICAL_BACKUP ability. Example: "prod" matches "PROD-east", but a
     * matching cluster with a non-physical strategy is dropped.
     */
    public List<ObBackupObject> listPhysicalBackupObjectCanBeAccessed(String clusterNameLike) {
        List<ObBackupObject> obBackupObjects = backupOcpMetaDaoManager.getClusterOverviewListWithAuth()
                .stream().filter(cluster -> {
                    if (StringUtils.isNotEmpty(clusterNameLike)) {
                        return StringUtils.containsIgnoreCase(cluster.getName(), clusterNameLike);
                    }
                    return true;
                })
                .map(cluster -> new ObBackupObject(cluster.getId()))
                .filter(obBackupObject -> backupStrategyService.isPhysicalStrategy(obBackupObject)
                        || (backupStrategyService.noStrategy(obBackupObject)
                        && backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId()) == BackupAbility.PHYSICAL_BACKUP)).collect(
                                 Collectors.toList());
        return obBackupObjects;
    }

    /**
     * Mirrors listDataBackupTasks for log-backup tasks, using LogBackupTask::getTenantId for the
     * access filter. The all-clusters path likewise returns an unpaged merge in which failed
     * clusters are missing.
     */
    @Override
    public Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam queryParam) {
        log.debug("in listLogBackupTasks");
        if (queryParam.getObBackupObject() != null) {
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                    queryParam.getObBackupObject());
            List<LogBackupWrapperTask> taskList = backupAuthorizationHelper.getAccessibleResources(
                    physicalBackupObOpsService.listLogBackupTasks(ocpBackupObject.getClusterId(),
                            ocpBackupObject.getObTenantId(), queryParam),
                    LogBackupTask::getTenantId, queryParam);
            return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), taskList.size());
        } else {
            List<ObBackupObject> obBackupObjects = listPhysicalBackupObjectCanBeAccessed(
                    queryParam.getClusterNameLike());
            Map<Long, List<LogBackupWrapperTask>> taskMap = new ConcurrentHashMap<>();
            List<Runnable> runnables = obBackupObjects.stream().map(
                    obBackupObject -> (Runnable) new TraceDecorator().decorate(() -> {
                        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                                obBackupObject);
                        QueryLogBackupTaskParam splitParam = new QueryLogBackupTaskParam(queryParam);
                        splitParam.setObBackupObject(obBackupObject);
                        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
                        log.debug("listLogBackupTasks, queryParam = {}", splitParam);
                        try {
                            List<LogBackupWrapperTask> tasks =
                                    physicalBackupObOpsService.listLogBackupTasks(ocpBackupObject.getClusterId(),
                                            ocpBackupObject.getObTenantId(), splitParam);
                            taskMap.put(obBackupObject.getClusterId(), tasks);
                        } catch (Throwable e) {
                            // ignore the exception
                            log.warn("listLogBackupTasks failed, obBackupObject = {}", obBackupObject, e);
                        }
                    })).collect(Collectors.toList());
            AsyncUtils.runAsync(runnables);
            List<LogBackupWrapperTask> taskList = backupAuthorizationHelper.getAccessibleResources(
                    taskMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()),
                    LogBackupTask::getTenantId, queryParam);
            return new PageImpl<>(taskList, Pageable.unpaged(), taskList.size());
        }
    }

    /**
     * Without a backup object, it queries each accessible cluster one after another, not in
     * parallel. A cluster that throws an Exception is skipped. The total is the sum of each
     * cluster's count, while the content holds only each cluster's page. Example: clusters with
     * totals 30 and 5 give a total of 35, even if fewer tasks are in the content.
     */
    @Override
    public Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            QueryCleanExpirationDataTaskParam param) {
        if (param.getObBackupObject() != null) {
            return listCleanExpirationDataTasksForCluster(param);
        }

        List<ObBackupObject> obBackupObjects = listPhysicalBackupObjectCanBeAccessed(
                param.getClusterNameLike());
        List<ObClusterExpirationDataCleanTask> allTasks = new ArrayList<>();
        long total = 0;

        for (ObBackupObject obBackupObject : obBackupObjects) {
            try {
                QueryCleanExpirationDataTaskParam splitParam = new QueryCleanExpirationDataTaskParam(param);
                splitParam.setObBackupObject(obBackupObject);
                splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(param.getPageable()));
                Page<ObClusterExpirationDataCleanTask> result = listCleanExpirationDataTasksForCluster(splitParam);
                allTasks.addAll(result.getContent());
                total += result.getTotalElements();
            } catch (Exception e) {
                log.warn("listCleanExpirationDataTasksForCluster failed, obBackupObject = {}", obBackupObject, e);
            }
        }

        return new PageImpl<>(allTasks, Pageable.unpaged(), total);
    }

    /**
     * Queries the cluster's OB delete tasks, keeping only COMPLETED "BACKUP SET" tasks, optionally
     * filtered by tenant and time. It attaches OCP cluster and tenant metadata to each and counts
     * with the same filters for the page total. The page is built with the caller's pageable, so
     * the total stays independent of the page size.
     */
    public Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasksForCluster(
            QueryCleanExpirationDataTaskParam param) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                param.getObBackupObject());

        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(ocpBackupObject.getClusterId());
        PhysicalBackupOperator physicalBackupOperator = loginUserBackupObOperatorFactory
                .createPhysicalBackupOperator(ocpBackupObject.getClusterId());
        ObBackupDeleteTaskQueryParam innerParam = new ObBackupDeleteTaskQueryParam();
        // An unpaged request leaves the inner pageable unset, so the operator is asked for every
        // matching task.
        if (param.getPageable().isPaged()) {
            innerParam.setPageable(new PageRequest(param.getPageable()
                    .getPageNumber(), param.getPageable().getPageSize()));
        }
        innerParam.setTenantId(ocpBackupObject.getObTenantId());
        // Null bounds stay null. Otherwise each OffsetDateTime becomes an Instant and then a
        // java.sql.Timestamp for the same moment.
        innerParam.setStartTime(Optional.ofNullable(param.getStartTime())
                .map(OffsetDateTime::toInstant).map(Timestamp::from).orElse(null));
        innerParam.setEndTime(Optional.ofNullable(param.getEndTime())
                .map(OffsetDateTime::toInstant).map(Timestamp::from).orElse(null));
        innerParam.setStatusList(List.of("COMPLETED"));
        innerParam.setTaskType("BACKUP SET");
        List<ObBackupDeleteTask> deleteTasks = physicalBackupOperator.listBackupDeleteTasks(
                innerParam);
        List<ObTenantEntity> tenants = backupOcpMetaDaoManager.getTenantListByClusterId(
                ocpBackupObject.getClusterId());
        // The merge function keeps the first tenant when two share an OB tenant id. Without it,
        // Collectors.toMap would throw IllegalStateException.
        Map<Long, ObTenantEntity> tenantMap = tenants.stream().collect(Collectors.toMap(
                ObTenantEntity::getObTenantId,
                Function.identity(), (k1, k2) -> k1));
        List<ObClusterExpirationDataCleanTask> tasks = deleteTasks.stream().map(
                deleteTask -> convertToCleanTask(deleteTask, cluster, tenantMap.get(deleteTask.getTenantId()))).toList();
        long total = physicalBackupOperator.countBackupDeleteTasks(innerParam);
        return new PageImpl<>(tasks, param.getPageable(), total);
    }

    /**
     * Maps an OB delete task to the OCP clean-task model. Tasks of the sys tenant become
     * CLUSTER-dimension tasks with tenantId 0. All others become TENANT-dimension tasks, with
     * tenant fields filled only when the OCP tenant is known. The single deleted path becomes a
     * one-element list.
     */
    private ObClusterExpirationDataCleanTask convertToCleanTask(ObBackupDeleteTask deleteTask,
            ObClusterEntity cluster,
            ObTenantEntity tenant) {
        ObClusterExpirationDataCleanTask task = new ObClusterExpirationDataCleanTask();
        task.setId(deleteTask.getBusinessId());
        task.setBackupMode(BackupMode.PHYSICAL_BACKUP);

        if (cluster != null) {
            task.setObClusterId(cluster.getObClusterId());
            task.setClusterId(cluster.getId());
            task.setClusterName(cluster.getName());
        }

        // ObjectUtils.notEqual is null-tolerant, so a delete task with a null tenant id takes the
        // tenant-dimension branch.
        if (ObjectUtils.notEqual(BackupConstants.SYS_TENANT_ID, deleteTask.getTenantId())) {
            task.setBackupDimension(BackupDimension.TENANT);
            if (ObjectUtils.isNotEmpty(tenant)) {
                task.setTenantId(tenant.getId());
                task.setObTenantId(tenant.getObTenantId());
                task.setTenantName(tenant.getName());
            }
        } else {
            task.setTenantId(0L);
            task.setObTenantId(BackupConstants.SYS_TENANT_ID);
            task.setBackupDimension(BackupDimension.CLUSTER);
        }

        // Start and end timestamps are read through the UTC converter.
        task.setStartTime(DateTimeConverters.utcConverter().fromTimestamp(deleteTask.getStartTime()));
        task.setEndTime(DateTimeConverters.utcConverter().fromTimestamp(deleteTask.getEndTime()));
        task.setFilesOrDirsDeleted(Collections.singletonList(deleteTask.getPath()));
        // The status is fixed at SUCCESSFUL because the query that fed these tasks asked only for
        // the COMPLETED status.
        task.setStatus(State.SUCCESSFUL);
        return task;
    }

    /**
     * Writes the NORMAL trigger type into the caller's param before querying, so the param object
     * passed in is modified.
     */
    @Override
    public Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam queryParam) {
        queryParam.setRestoreTaskTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL);
        return listRestoreTasksInternal(queryParam);
    }

    /**
     * Same as listRestoreTasks, except the caller's param is set to the SAMPLING_INSPECT trigger
     * type.
     */
    public Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam queryParam) {
        queryParam.setRestoreTaskTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.SAMPLING_INSPECT);
        return listRestoreTasksInternal(queryParam);
    }

    /**
     * The single-object path filters by the object's cluster only and paginates. The all-clusters
     * path covers every accessible physical-backup cluster with no name filter, merges the results
     * unpaged, and applies no access filter to the tasks themselves.
     */
    private Page<RestoreHistoryTask> listRestoreTasksInternal(QueryRestoreTaskParam queryParam) {
        log.debug("listRestoreTasksInternal, queryParam = {}", queryParam);
        if (queryParam.getObBackupObject() != null) {
            List<RestoreHistoryTask> taskList = physicalBackupObOpsService.listRestoreTasks(
                    queryParam.getObBackupObject().getClusterId(), queryParam);
            return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), taskList.size());
        } else {
            List<ObBackupObject> obBackupObjects = listPhysicalBackupObjectCanBeAccessed(null);
            Map<Long, List<RestoreHistoryTask>> taskMap = new ConcurrentHashMap<>();
            List<Runnable> runnables = obBackupObjects.stream().map(
                    obBackupObject -> (Runnable) new TraceDecorator().decorate(() -> {
                        QueryRestoreTaskParam splitParam = new QueryRestoreTaskParam(queryParam);
                        splitParam.setObBackupObject(obBackupObject);
                        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
                        log.debug("listRestoreTasks, queryParam = {}", splitParam);
                        try {
                            List<RestoreHistoryTask> tasks = physicalBackupObOpsService.listRestoreTasks(
                                    obBackupObject.getClusterId(), splitParam);
                            taskMap.put(obBackupObject.getClusterId(), tasks);
                        } catch (Throwable e) {
                            // ignore the exception
                            log.warn("listRestoreTasks failed, obBackupObject = {}", obBackupObject, e);
                        }
                    })).collect(Collectors.toList());
            AsyncUtils.runAsync(runnables);
            List<RestoreHistoryTask> taskList = taskMap.values().stream().flatMap(
                    Collection::stream).collect(Collectors.toList());
            return new PageImpl<>(taskList, Pageable.unpaged(), taskList.size());
        }
    }

    /**
     * Requires obBackupObject on the param, because its cluster id is read without a null check.
     */
    @Override
    public RestoreDetailHistoryTask getRestoreTask(QueryRestoreTaskParam queryParam) {
        return physicalBackupObOpsService.getRestoreTask(queryParam.getObBackupObject().getClusterId(), queryParam);
    }

    /**
     * isTenantDimension decides between a tenant-level and a cluster-level start. Any exception
     * propagates, so the success result is returned only when the call completes.
     */
    @Override
    public BackupCommonResponse startLogBackup(ObBackupObject obBackupObject) {
        if (obBackupObject.isTenantDimension()) {
            physicalBackupOpsServiceFactory.startLogBackup(obBackupObject.getClusterId(),
                    obBackupObject.getTenantId());
        } else {
            physicalBackupOpsServiceFactory.startLogBackup(obBackupObject.getClusterId());
        }
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.START_LOG_BACKUP)
                .backupObjectOpsResultList(
                        Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true))).build();
    }

    /**
     * Same dimension split as startLogBackup, calling stop instead.
     */
    @Override
    public BackupCommonResponse stopLogBackup(ObBackupObject obBackupObject) {
        if (obBackupObject.isTenantDimension()) {
            physicalBackupOpsServiceFactory.stopLogBackup(obBackupObject.getClusterId(), obBackupObject.getTenantId());
        } else {
            physicalBackupOpsServiceFactory.stopLogBackup(obBackupObject.getClusterId());
        }
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.STOP_LOG_BACKUP)
                .backupObjectOpsResultList(
                        Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true))).build();
    }

    /**
     * Suspend is tenant-level only. A null tenantId is rejected as an invalid parameter before any
     * call to the cluster.
     */
    @Override
    public BackupCommonResponse suspendLogBackup(ObBackupObject obBackupObject) {
        ExceptionUtils.illegalArgs(obBackupObject.getTenantId() != null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "tenantId");
        physicalBackupOpsServiceFactory.suspendLogBackup(obBackupObject.getClusterId(), obBackupObject.getTenantId());
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.SUSPEND_LOG_BACKUP)
                .backupObjectOpsResultList(
                        Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true))).build();
    }

    /**
     * Resume has the same tenant-only rule as suspend.
     */
    @Override
    public BackupCommonResponse resumeLogBackup(ObBackupObject obBackupObject) {
        ExceptionUtils.illegalArgs(obBackupObject.getTenantId() != null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "tenantId");
        physicalBackupOpsServiceFactory.resumeLogBackup(obBackupObject.getClusterId(), obBackupObject.getTenantId());
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.RESUME_LOG_BACKUP)
                .backupObjectOpsResultList(
                        Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true))).build();
    }

    /**
     * Removes resource pools left behind by a failed restore. It does nothing when the task cannot
     * be found, has no pool list, or is in any status that is not failed. Only pools reported for
     * ResourcePoolService.INVALID_RESOURCE_POOL_TENANT_ID whose names appear in the task's pool
     * list are deleted.
     */
    public void cleanRestoreDirtyData(ObBackupObject obBackupObject, Long taskId) {
        // get restore task info to make sure if the task is failed
        Optional<RestoreHistoryTask> restoreTaskOptional = physicalBackupObOpsService.getRestoreTaskByJobId(
                obBackupObject.getClusterId(), taskId);
        if (!restoreTaskOptional.isPresent()) {
            log.info("no restore task found, skip clean restore dirty data, "
                    + "obBackupObject={}, taskId={}", obBackupObject, taskId);
            return;
        }
        RestoreHistoryTask restoreTask = restoreTaskOptional.get();
        log.debug("restoreTask = {}", restoreTask);
        if (restoreTask.getRestorePoolListStr() == null) {
            log.info("restore task has no pool list, skip clean restore dirty data, "
                    + "obBackupObject={}, taskId={}", obBackupObject, taskId);
            return;
        }
        // The OB status string is mapped to the enum here, and only a failed status lets the
        // cleanup go on.
        PhysicalRestoreTaskStatus status = PhysicalRestoreTaskStatus.fromValue(restoreTask.getStatus());
        if (!status.isFailed()) {
            // don't delete resource pool if task is not failed
            log.info("restore task status is not fail, skip clean restore dirty data, "
                    + "obBackupObject={}, taskId={}, status={}", obBackupObject, taskId, status);
            return;
        }

        log.info("clean restore dirty data, obBackupObject={}, restore task={}", obBackupObject, restoreTask);

        // delete resource pool
        Set<String> poolNameSet = new HashSet<>(Arrays.asList(restoreTask.getRestorePoolListStr().split(",")));
        List<ResourcePool> resourcePoolList = resourcePoolService.listResourcePool(
                obBackupObject.getClusterId(), ResourcePoolService.INVALID_RESOURCE_POOL_TENANT_ID);
        List<ResourcePool> resourcePoolListToDelete = resourcePoolList.stream()
                .filter(resourcePool -> poolNameSet.contains(resourcePool.getName()))
                .collect(Collectors.toList());
        log.debug("delete resource pools {}", resourcePoolListToDelete);
        // The delete call is skipped when no listed pool matches.
        if (CollectionUtils.isNotEmpty(resourcePoolListToDelete)) {
            resourcePoolService.deleteResourcePoolList(
                    obBackupObject.getClusterId(), resourcePoolListToDelete);
        }
    }

    /**
     * Cancelling here is nothing more than cleanRestoreDirtyData, so resource pools are removed
     * only for a task that is found, has a pool list and has failed.
     */
    @Override
    public void cancelRestoreTask(ObBackupObject obBackupObject, Long taskId) {
        cleanRestoreDirtyData(obBackupObject, taskId);
    }

    /**
     * Parses, validates and trims every source, and checks that each one is reachable (file-type
     * storage is exempt), before any source is added. One bad source therefore stops the call
     * before the cluster changes.
     */
    @Override
    public void addRestoreSources(Long restoreClusterId, List<String> restoreSources) {
        log.info("add restore sources={} to cluster={}", restoreSources, restoreClusterId);
        List<ObBackupStorageBaseInfo> backupStorageBaseInfos = restoreSources.stream()
                .map(source -> BackupStorageConverter.parseBackupStorage(source, CustomBackupType.NONE))
                .collect(Collectors.toList());
        for (ObBackupStorageBaseInfo storageBaseInfo : backupStorageBaseInfos) {
            storageBaseInfo.validate();
            storageBaseInfo.trim();
            BackupStorageConnectInfo connectInfo = backupStorageConnectManager.getBackupConnectInfo(storageBaseInfo);
            BackupFileParser backupFileParser = backupFileParserFactory.getBackupFileManager(connectInfo);

            // If storage type is BACKUP_STORAGE_FILE,
            // there is no need to check backup storage accessible.
            // Otherwise, check backup storage be accessible.
            if (BackupStorageType.BACKUP_STORAGE_FILE != storageBaseInfo.getBackupStorageType()) {
                obBackupChecker.checkStorageAccessible(connectInfo, backupFileParser);
            }
        }
        // The original source strings are added, not the parsed and trimmed storage infos.
        restoreSources.forEach(source -> physicalBackupObOpsService.addRestoreSource(restoreClusterId, source));
    }

    @Override
    public void clearRestoreSource(Long restoreClusterId) {
        log.info("clear restore source of cluster={}", restoreClusterId);
        physicalBackupObOpsService.clearRestoreSource(restoreClusterId);
    }

    /**
     * Reads the clusters recorded at the storage, keeps those in PHYSICAL file mode, and parses
     * them with one connect info serving as both data and log location. Any exception, including
     * one from the nested parsing, is logged and rethrown as BACKUP_PARSER_INFO_ERROR with the
     * original message.
     */
    public List<ObClusterBackupInfo> parseObBackupInfo(ParseObBackupInfoParam param, QueryTimeScope timeScope) {
        ObBackupStorageBaseInfo obBackupStorageBaseInfo = param.getObBackupStorageBaseInfo();
        try {
            BackupStorageConnectInfo connectInfo = backupStorageConnectManager.getBackupConnectInfo(
                    obBackupStorageBaseInfo);
            List<BackupFileClusterInfo> backupClusters = backupInfoService.getBackupClustersFromFile(connectInfo);
            List<BackupFileClusterInfo> physicalBackupClusters = backupClusters.stream().filter(
                    info -> info.getBackupFileMode() == BackupFileMode.PHYSICAL).collect(Collectors.toList());
            return parseObBackupInfo(physicalBackupClusters, timeScope, connectInfo);
        } catch (Exception e) {
            log.error("get backup clusters from file failed, root cause: {}, error: {}", e.getCause(), e.getMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, e.getMessage());
        }
    }

    /**
     * Passing the same connect info twice makes the data and log infos identical by reference, so
     * no independent-log capability check is made below.
     */
    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObBackupInfo(clusterInfoList, timeScope, connectInfo, connectInfo);
    }

    /**
     * Requires every cluster info to be physical (Validate.isTrue throws IllegalArgumentException
     * otherwise). For each cluster, the data connect info is rebased onto the cluster's root URI.
     * A null parse result is skipped, so the output can be shorter than the input.
     */
    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        clusterInfoList.forEach(clusterInfo -> {
            Validate.isTrue(clusterInfo.isPhysical());
        });
        List<ObClusterBackupInfo> obClusterBackupInfoList = new ArrayList<>();
        for (BackupFileClusterInfo backupCluster : clusterInfoList) {
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                    backupCluster.getObBackupObject());
            BackupStorageConnectInfo clusterDataConnectInfo = dataConnectInfo.withUri(backupCluster.getRootUri());
            // The comparison is by reference: a shared connect info reuses the cluster's data info
            // for logs, while a separate log connect info is normalized for this cluster's OB
            // cluster id.
            BackupStorageConnectInfo clusterLogConnectInfo = (dataConnectInfo == logConnectInfo
                    ? clusterDataConnectInfo
                    : restoreUtils.normalizeOfflineClusterConnectInfo(
                            BackupMode.PHYSICAL_BACKUP, backupCluster.getObClusterId(), logConnectInfo));
            ObClusterBackupInfo obClusterBackupInfo = parseObClusterBackupInfo(ocpBackupObject, timeScope,
                    clusterDataConnectInfo, clusterLogConnectInfo);
            log.info("parseObBackupInfo, backupCluster={}, obClusterBackupInfo={}", backupCluster, obClusterBackupInfo);
            if (obClusterBackupInfo != null) {
                obClusterBackupInfoList.add(obClusterBackupInfo);
            }
        }
        return obClusterBackupInfoList;
    }

    public ObClusterBackupInfo parseObClusterBackupInfo(OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObClusterBackupInfo(ocpBackupObject, timeScope, connectInfo, connectInfo);
    }

    /**
     * Picks the physical backup info manager for the data location. When the log location is a
     * different object, the layout must support independent log storage. The parse itself is then
     * delegated with both locations.
     */
    public ObClusterBackupInfo parseObClusterBackupInfo(OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        BackupInfoManager physicalBackupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(
                dataConnectInfo, ocpBackupObject.getClusterName(), ocpBackupObject.getObClusterId());
        if (dataConnectInfo != logConnectInfo) {
            checkIndependentLogStorageSupported(physicalBackupInfoManager);
        }
        return backupInfoService.parseObClusterBackupInfo(physicalBackupInfoManager, ocpBackupObject,
                timeScope, dataConnectInfo, logConnectInfo, true);
    }

    public ObTenantBackupInfo parseObTenantBackupInfo(OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        return parseObTenantBackupInfo(ocpBackupObject, timeScope, connectInfo, connectInfo);
    }

    /**
     * Tenant-level counterpart of parseObClusterBackupInfo, with the same reference check on the
     * log location.
     */
    public ObTenantBackupInfo parseObTenantBackupInfo(OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        BackupInfoManager physicalBackupInfoManager = backupInfoManagerFactory.getPhysicalBackupInfoManager(
                dataConnectInfo, ocpBackupObject.getClusterName(), ocpBackupObject.getObClusterId());
        if (dataConnectInfo != logConnectInfo) {
            checkIndependentLogStorageSupported(physicalBackupInfoManager);
        }
        return backupInfoService.parseObTenantBackupInfo(physicalBackupInfoManager, ocpBackupObject,
                timeScope, dataConnectInfo, logConnectInfo);
    }

    /**
     * Passes only when the manager is the very instance returned by
     * getPhysicalAdvancedBackupInfoManager. Any other manager fails as an invalid logStorageMode
     * parameter.
     */
    private void checkIndependentLogStorageSupported(BackupInfoManager backupInfoManager) {
        ExceptionUtils.require(backupInfoManager == backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager(),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logStorageMode");
    }

    @Override
    public void openLogBackupPieceSwitch(ObBackupObject obBackupObject, Long days) {
        physicalBackupObOpsService.openLogBackupPieceSwitch(obBackupObject.getClusterId(), days);
    }

    /**
     * Reads the object's own strategy with nullSafeGetStrategy, not the priority strategy. It then
     * writes data and effective log destinations using the object's tenantId in the same call for
     * both dimensions.
     */
    @Override
    public void setBackupDestination(ObBackupObject obBackupObject) {
        OcpBackupStrategy strategy = backupStrategyService.nullSafeGetStrategy(obBackupObject);
        ObBackupServiceStorageConfig storageConfig = strategy.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        physicalBackupOpsServiceFactory.setBackupDestination(
                obBackupObject.getClusterId(), obBackupObject.getTenantId(), dataStorage, logStorage, true);
    }

    /**
     * Cleaning is done per cluster; only the object's clusterId is passed on.
     */
    @Override
    public void cleanBackupFile(ObBackupObject obBackupObject, RetainMode retainMode) {
        physicalBackupFileCleaner.cleanBackupFile(obBackupObject.getClusterId(), retainMode);
    }

    /**
     * Sums sizes in bytes of VALID collected files that have a size, per file type (DATA, LOG),
     * both overall and for files created in the last seven days. The total is data plus log, with
     * a missing side counted as 0. Example: data files of 100 (ten days old) and 50 (today) plus a
     * log file of 30 (today) give data 150, latest data 50, log 30, latest log 30 and total 180.
     */
    @Override
    public ObBackupCollectFile queryCollectFile(ObBackupObject obBackupObject) {
        List<OcpBackupCollectFileEntity> collectFileList = physicalBackupFileMetaService.
                listBackupCollectFiles(obBackupObject);
        ObBackupCollectFile backupCollectFile = new ObBackupCollectFile();
        if (CollectionUtils.isNotEmpty(collectFileList)) {
            // The cutoff is now minus seven days. Files created at or after it count toward the
            // latest sizes.
            Date latestDate = Date.from(OffsetDateTime.now().minusDays(7).toInstant());
            Map<String, List<OcpBackupCollectFileEntity>> collectFileMap = collectFileList.stream()
                    .filter(file -> BackupFileStatus.VALID.getValue().equals(file.getStatus()))
                    .filter(file -> !Objects.isNull(file.getFileSize())).collect(
                            Collectors.groupingBy(OcpBackupCollectFileEntity::getFileType));
            List<OcpBackupCollectFileEntity> dataCollectFileList = collectFileMap.get(BackupFileType.DATA.getValue());
            if (CollectionUtils.isNotEmpty(dataCollectFileList)) {
                double dataSizeSum = dataCollectFileList.stream().mapToDouble(
                                file -> file.getFileSize().doubleValue())
                        .sum();
                backupCollectFile.setDataBackupSize(dataSizeSum);
                double latestDataSizeSum = dataCollectFileList.stream().filter(
                                file -> file.getCreateTime().compareTo(latestDate) >= 0).
                        mapToDouble(file -> file.getFileSize().doubleValue()).sum();
                backupCollectFile.setLatestDataBackupSize(latestDataSizeSum);

            }
            List<OcpBackupCollectFileEntity> logCollectFileList = collectFileMap.get(BackupFileType.LOG.getValue());
            if (CollectionUtils.isNotEmpty(logCollectFileList)) {
                double logSizeSum = logCollectFileList.stream().mapToDouble(
                                file -> file.getFileSize().doubleValue())
                        .sum();
                backupCollectFile.setLogBackupSize(logSizeSum);
                double latestLogSizeSum = logCollectFileList.stream().filter(
                                file -> file.getCreateTime().compareTo(latestDate) >= 0).
                        mapToDouble(file -> file.getFileSize().doubleValue()).sum();
                backupCollectFile.setLatestLogBackupSize(latestLogSizeSum);
            }
        }
        // The total is set only when at least one of the data and log sums exists. With no
        // qualifying files, every size stays unset and only the unit is filled.
        if (backupCollectFile.getDataBackupSize() != null || backupCollectFile.getLogBackupSize() != null) {
            double totalBackupSize = (backupCollectFile.getDataBackupSize() != null
                    ? backupCollectFile.getDataBackupSize().doubleValue() : 0) + (backupCollectFile.getLogBackupSize()
                            != null ? backupCollectFile.getLogBackupSize()
                                    .doubleValue() : 0);
            backupCollectFile.setTotalBackupSize(totalBackupSize);

        }
        backupCollectFile.setObStorageVolumeUnit(ObStorageVolumeUnit.B);
        return backupCollectFile;
    }

    /**
     * Collects the cluster ids from the object or from the accessible physical-backup clusters,
     * and returns an empty list without querying when none remain. Data sets in the time range are
     * then read from OCP metadata and converted to history tasks. Only cluster ids are used, so a
     * tenant on the object does not narrow the result.
     */
    @Override
    public List<DataBackupHistoryWrapperTask> listOverviewBackupTasks(QueryDataBackupTaskParam queryParam) {
        List<Long> clusterIdList;
        if (queryParam.getObBackupObject() != null) {
            clusterIdList = Collections.singletonList(queryParam.getObBackupObject().getClusterId());
        } else {
            List<ObBackupObject> obBackupObjects = listPhysicalBackupObjectCanBeAccessed(
                    queryParam.getClusterNameLike());
            clusterIdList = obBackupObjects.stream().map(ObBackupObject::getClusterId).collect(Collectors.toList());
        }
        // An empty id list would make the metadata query pointless, so it short-circuits here.
        if (CollectionUtils.isEmpty(clusterIdList)) {
            return new ArrayList<>();
        }
        QueryBackupDataSetParam queryBackupDataSetParam = QueryBackupDataSetParam.builder()
                .startTime(queryParam.getStartTime())
                .endTime(queryParam.getEndTime())
                .build();
        return physicalBackupFileMetaService.listBackupDataSets(clusterIdList, queryBackupDataSetParam)
                .stream().map(backupTaskConvertService::convertDataBackupHistoryWrapperTask)
                .collect(Collectors.toList());
    }

    /**
     * Seeds the result with the object's cluster and tenant identity and a mutable empty list, so
     * getRecoveryTables can append to it directly.
     */
    private RecoveryDatabaseTables buildRecoveryDatabaseTables(ObBackupObject obBackupObject) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        return RecoveryDatabaseTables.builder()
                .clusterId(ocpBackupObject.getClusterId())
                .obClusterId(ocpBackupObject.getObClusterId())
                .clusterName(ocpBackupObject.getClusterName())
                .tenantId(ocpBackupObject.getTenantId())
                .obTenantId(ocpBackupObject.getObTenantId())
                .tenantName(ocpBackupObject.getTenantName())
                .databaseTablesList(new ArrayList<>())
                .build();
    }

    /**
     * Queries the tenant's database history as of the restore time, converted with the local
     * converter, leaving out the recycle bin. Names are made distinct while keeping first-seen
     * order; with no history the list stays empty.
     */
    @Override
    public RecoveryDatabaseTables getRecoveryDatabases(GetRecoveryDatabaseTablesParam param) {
        RecoveryDatabaseTables recoveryDatabaseTables = buildRecoveryDatabaseTables(param.getObBackupObject());

        OffsetDateTime targetTime = BackupOffsetDateTimeConverter.localConverter().fromOffsetDateTime(
                param.getRestoreTime());
        ObTenantObjectQueryParam queryParam = ObTenantObjectQueryParam.builder()
                .tenantName(recoveryDatabaseTables.getTenantName())
                .databaseName(param.getDatabaseName())
                .time(targetTime).excludeRecycleBin(true).build();
        log.info("tenant database object query param: {}", queryParam);

        MysqlObjectOperator operator = loginUserBackupObOperatorFactory.createMysqlObjectOperator(
                recoveryDatabaseTables.getClusterId());
        List<ObDatabaseHistory> obDatabaseHistoryList = operator.listTenantDatabases(queryParam);
        if (CollectionUtils.isNotEmpty(obDatabaseHistoryList)) {
            List<DatabaseTables> databaseTables = obDatabaseHistoryList.stream()
                    .map(ObDatabaseHistory::getDatabaseName)
                    .distinct()
                    .map(DatabaseTables::new)
                    .collect(Collectors.toList());
            recoveryDatabaseTables.setDatabaseTablesList(databaseTables);
        }
        log.info("recovery database result: {}", recoveryDatabaseTables);
        return recoveryDatabaseTables;
    }

    /**
     * Same time-based query as getRecoveryDatabases, but for tables, also leaving out materialized
     * views and hidden tables. The tables are grouped by database into one DatabaseTables each.
     * groupingBy gives no defined database order, while table order and any duplicate names follow
     * the query result.
     */
    @Override
    public RecoveryDatabaseTables getRecoveryTables(GetRecoveryDatabaseTablesParam param) {
        RecoveryDatabaseTables recoveryDatabaseTables = buildRecoveryDatabaseTables(param.getObBackupObject());

        OffsetDateTime targetTime = BackupOffsetDateTimeConverter.localConverter().fromOffsetDateTime(
                param.getRestoreTime());
        ObTenantObjectQueryParam queryParam = ObTenantObjectQueryParam.builder()
                .tenantName(recoveryDatabaseTables.getTenantName())
                .databaseName(param.getDatabaseName())
                .tableName(param.getTableName())
                .time(targetTime).excludeRecycleBin(true)
                .excludeMaterializedView(true)
                .excludeHiddenTable(true).build();
        log.info("tenant table object query param: {}", queryParam);
        MysqlObjectOperator operator = loginUserBackupObOperatorFactory.createMysqlObjectOperator(
                recoveryDatabaseTables.getClusterId());
        List<ObTableHistory> obTableHistoryList = operator.listTenantTables(queryParam);
        if (CollectionUtils.isNotEmpty(obTableHistoryList)) {
            Map<String, List<String>> dbTableNamesMap = obTableHistoryList.stream().collect(
                    Collectors.groupingBy(ObTableHistory::getDatabaseName,
                            Collectors.mapping(ObTableHistory::getTableName, Collectors.toList())));
            for (Map.Entry<String, List<String>> entry : dbTableNamesMap.entrySet()) {
                DatabaseTables databaseTables = new DatabaseTables();
                databaseTables.setDatabaseName(entry.getKey());
                databaseTables.setTableNames(entry.getValue());
                recoveryDatabaseTables.getDatabaseTablesList().add(databaseTables);
            }
        }
        log.info("recovery table result: {}", recoveryDatabaseTables);
        return recoveryDatabaseTables;
    }

    /**
     * Lists the tenants the user may update, for one cluster or all clusters, with each one's
     * backup strategy status. It drops the sys tenant, tenants that fail the 3.2.2 version check,
     * and quick-restore tenants. Cluster metadata is read once per distinct cluster and reused.
     */
    public List<ObBackupTenant> listBackupTenants(Long clusterId) {
        List<Tenant> tenants;
        List<OcpBackupStrategy> strategyList;
        if (clusterId != null) {
            // With a cluster id, tenants and strategies are limited to that cluster. Without one,
            // the strategies come from listAllOnlinePhysicalStrategies.
            tenants = backupAuthorizationHelper.getAccessibleResources("TENANT:UPDATE",
                    backupOcpMetaDaoManager.listTenantByClusterId(clusterId), Tenant::getId);
            strategyList = backupStrategyService.getStrategyList(clusterId);
        } else {
            tenants = backupAuthorizationHelper.getAccessibleResources("TENANT:UPDATE",
                    backupOcpMetaDaoManager.listAllTenants(), Tenant::getId);
            strategyList = backupStrategyService.listAllOnlinePhysicalStrategies();
        }

        // cluster level (tenant is 0) and tenant level backup strategy map
        Map<Long, Map<Long, OcpBackupStrategy>> strategyMap = strategyList
                .stream()
                .collect(Collectors.groupingBy(OcpBackupStrategy::getClusterId,
                        Collectors.toMap(item -> Optional.ofNullable(item.getTenantId()).orElse(0L),
                                Function.identity())));

        // A per-call cache of cluster entities, filled on first use inside the sequential stream
        // below. Each distinct cluster is read from metadata at most once.
        Map<Long, ObClusterEntity> clusterMap = new HashMap<>();
        List<Long> clusterIds = tenants.stream().map(Tenant::getClusterId).distinct().collect(Collectors.toList());
        // The map may have no entry for a cluster. contains treats a missing list as "no
        // quick-restore tenants".
        Map<Long, List<Long>> quickRestoreObTenantIdMap = backupObOpsService.getQuickRestoreObTenantIdMapWithoutException(
                clusterIds);
        List<ObBackupTenant> obBackupTenants = tenants.stream()
                .filter(tenant -> !StringUtils.equalsIgnoreCase(BackupConstants.SYS_TENANT_NAME, tenant.getName()))
                .filter(tenant -> ObSdkUtils.versionAfter(tenant.getObVersion(), "3.2.2"))
                .filter(tenant -> !contains(quickRestoreObTenantIdMap.get(tenant.getClusterId()),
                        tenant.getObTenantId()))
                .map(tenant -> {
                    ObBackupTenant obBackupTenant = new ObBackupTenant();
                    obBackupTenant.setClusterId(tenant.getClusterId());
                    obBackupTenant.setObClusterId(tenant.getObClusterId());
                    obBackupTenant.setClusterName(tenant.getClusterName());
                    if (clusterMap.containsKey(tenant.getClusterId())) {
                        ObClusterEntity cluster = clusterMap.get(tenant.getClusterId());
                        obBackupTenant.setClusterType(cluster.getType());
                        obBackupTenant.setClusterStatus(cluster.getStatus());
                        obBackupTenant.setClusterMode(cluster.getClusterMode());
                        obBackupTenant.setMinObBuildVersion(ClusterModelMapper.calcMinObBuildVersion(cluster));
                    } else {
                        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(
                                tenant.getClusterId());
                        obBackupTenant.setClusterType(cluster.getType());
                        obBackupTenant.setClusterStatus(cluster.getStatus());
                        obBackupTenant.setClusterMode(cluster.getClusterMode());
                        obBackupTenant.setMinObBuildVersion(ClusterModelMapper.calcMinObBuildVersion(cluster));
                        clusterMap.put(tenant.getClusterId(), cluster);
                    }
                    obBackupTenant.setObVersion(tenant.getObVersion());
                    obBackupTenant.setTenantId(tenant.getId());
                    obBackupTenant.setObTenantId(tenant.getObTenantId());
                    obBackupTenant.setTenantName(tenant.getName());
                    obBackupTenant.setMode(tenant.getMode());
                    obBackupTenant.setRole(tenant.getRole());
                    obBackupTenant.setTenantStatus(tenant.getStatus());
                    // Within a cluster, strategies are keyed by tenant id, with cluster-level
                    // strategies under 0L. Two strategies sharing a key within one cluster make
                    // Collectors.toMap throw IllegalStateException.
                    Map<Long, OcpBackupStrategy> clusterStrategyMap = strategyMap.get(tenant.getClusterId());
                    if (MapUtils.isNotEmpty(clusterStrategyMap)) {
                        // A tenant-specific strategy wins over the cluster-level one. Example: a
                        // cluster map {0: C, 12: T} gives tenant 12 strategy T and tenant 13
                        // strategy C; a map holding only {12: T} leaves tenant 13 with
                        // NO_BACKUP_STRATEGY.
                        OcpBackupStrategy strategy = Optional.ofNullable(clusterStrategyMap.get(tenant.getId()))
                                .orElse(clusterStrategyMap.get(0L));
                        if (ObjectUtils.isNotEmpty(strategy)) {
                            obBackupTenant.setBackupDimension(strategy.getBackupDimension());
                            obBackupTenant.setBackupStatus(ObBackupStrategyStatus.HAS_BACKUP_STRATEGY);
                            obBackupTenant.setObBackupServiceStorageConfig(strategy.getObBackupServiceStorageConfig());
                        } else {
                            obBackupTenant.setBackupStatus(ObBackupStrategyStatus.NO_BACKUP_STRATEGY);
                        }
                    } else {
                        obBackupTenant.setBackupStatus(ObBackupStrategyStatus.NO_BACKUP_STRATEGY);
                    }
                    return obBackupTenant;
                })
                .collect(Collectors.toList());

        return obBackupTenants;
    }

    /**
     * Null-tolerant membership test: a null or empty list returns false, so the tenant is kept.
     */
    private boolean contains(List<Long> ids, Long id) {
        return CollectionUtils.isNotEmpty(ids) && ids.contains(id);
    }

}
