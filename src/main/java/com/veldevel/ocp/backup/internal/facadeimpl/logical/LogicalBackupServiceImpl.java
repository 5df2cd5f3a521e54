/*
 * Runs backup, restore, task listing and backup-file parsing for clusters backed up in logical
 * mode. Each request object is turned into an internal backup object, and the real work goes to a
 * logical task service, a storage-connection manager, a strategy service and metadata DAOs. Both
 * restore paths build restore tenant info and create resource pools on the target cluster. They
 * then pass through one shared step that fetches the root credential and creates the restore task,
 * deleting the pools again if that step fails. Listing methods query one backup object directly
 * or, when none is given, fan out over accessible logical clusters or strategies and merge the
 * results into one unpaged page. Restore progress is read from a running-restore table and then a
 * restore-history table by job id.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.logical;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.BackupOperationService;
import com.veldevel.ocp.backup.BackupParserService;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupSamplingInspectEntityExample;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.BackupFileMode;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.LogBackupTaskType;
import com.veldevel.ocp.backup.enums.LogicalRestoreTaskStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.ObStorageVolumeUnit;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.info.BackupInfoServiceImpl;
import com.veldevel.ocp.backup.internal.data.info.LogicalBackupInfoManager;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupSamplingInspectDao;
import com.veldevel.ocp.backup.internal.obsdk.BackupTaskAccessor;
import com.veldevel.ocp.backup.internal.obsdk.factory.BackupAccessorFactoryImpl;
import com.veldevel.ocp.backup.internal.obsdk.model.RestoreHistoryWrapperTask;
import com.veldevel.ocp.backup.internal.operation.BackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.LogicalBackupTaskService;
import com.veldevel.ocp.backup.internal.operation.enums.PreparationStageForDataBackup;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupPreparationStageCheckResult;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAgentUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAggregationUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.internal.utils.RestoreUtils;
import com.veldevel.ocp.backup.model.BackupFileClusterInfo;
import com.veldevel.ocp.backup.model.ClusterIdAndTenantName;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupCondition;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTaskInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.ParseObBackupInfoParam;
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
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton implementing both the operation and the parser service interfaces. All
 * collaborators except the proxy service are field-injected, so the class keeps no per-request
 * state and each call works only from its arguments and the injected beans.
 */
@Slf4j
@Service
public class LogicalBackupServiceImpl implements BackupOperationService, BackupParserService {

    @Autowired
    private BackupInfoServiceImpl backupInfoService;

    @Autowired
    private LogicalBackupInfoManager logicalBackupInfoManager;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private ObBackupChecker obBackupChecker;

    @Autowired
    private LogicalBackupTaskService logicalBackupTaskService;

    @Autowired
    private TenantOperationService tenantOperationService;

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private BackupObOpsService backupObOpsService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private TaskService taskService;

    /**
     * Holds the same RestoreUtils type as restoreUtils below. This field is used to complete
     * restore params and build RestoreTenantInfo; the other is used only for the logical-cluster
     * path check.
     */
    @Autowired
    private RestoreUtils restoreService;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupAbilityUtils backupAbilityUtils;

    @Autowired
    private BackupAccessorFactoryImpl backupAccessorFactory;

    @Autowired
    private RestoreUtils restoreUtils;

    @Autowired
    private BackupAgentUtils backupAgentUtils;

    @Autowired
    private BackupAggregationUtils backupAggregationUtils;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    @Autowired
    private OcpBackupSamplingInspectDao ocpBackupSamplingInspectDao;

    /**
     * Not autowired: it stays null until setProxyBackupImpl is called. queryCollectFile
     * dereferences it, so wiring code must call the setter before that method runs.
     */
    private ProxyBackupServiceImpl proxyBackupImpl;

    public void setProxyBackupImpl(ProxyBackupServiceImpl proxyBackupImpl) {
        this.proxyBackupImpl = proxyBackupImpl;
    }

    /**
     * Format with three %s slots, which commonRestore fills with the current user id, the current
     * uid and the restore cluster name, in that order. The site URL prefix comes from
     * configuration, with a local default when the property is absent, and Lombok generates a
     * setter so the format can also be assigned directly.
     */
    @Setter
    @Value("${ocp.site.url:http://localhost:8080}/services?Action=ObRootServiceInfo&User_ID=%s&UID=%s&ObRegion"
        + "=%s")
    private String ocpRootServiceApiUrlFormat;

    /**
     * Checks only the upgrade preparation stage. When that stage is not ready, a warning is logged
     * and the result is flagged as cluster-being-upgraded; every other field keeps its default, so
     * a ready cluster yields an untouched result.
     */
    @Override
    public DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam dataBackupPreCheckParam) {
        DataBackupPreCheckResult checkResult = new DataBackupPreCheckResult();

        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
            dataBackupPreCheckParam.getObBackupObject());
        // The stage result carries a prompt message, which is only logged here and not copied into
        // the returned result.
        DataBackupPreparationStageCheckResult checkUpgradeStageResult = logicalBackupTaskService
            .checkPreparationStageResult(ocpBackupObject, PreparationStageForDataBackup.UPGRADED);
        if (checkUpgradeStageResult.isNotReady()) {
            log.warn("data backup is not ready: {}", checkUpgradeStageResult.getPromptMessage());
            checkResult.setClusterBeingUpgraded(true);
        }
        return checkResult;
    }

    @Override
    public BackupCommonResponse backupNow(BackupNowParam backupNowParam) {
        // Validation runs first, so an invalid object fails before any backup user or task is
        // created.
        obBackupChecker.checkObBackupObject(backupNowParam.getObBackupObject());
        OcpBackupObject ocpBackupObject = backupModelConvertService
            .convertToOcpBackupObject(backupNowParam.getObBackupObject());
        // The running base-backup guard applies only when the object has a strategy. Example: with
        // a strategy and a count of 1, BACKUP_BASE_BACKUP_IS_DOING is thrown; with a count of 0,
        // or with no strategy at all, the method goes on to trigger the backup.
        if (!backupStrategyService.noStrategy(backupNowParam.getObBackupObject())) {
            long backupCount = logicalBackupTaskService.getBaseBackupCount(ocpBackupObject);
            if (backupCount > 0) {
                throw new UnexpectedException(ErrorCodes.BACKUP_BASE_BACKUP_IS_DOING);
            }
        }
        // The backup user is created before the backup is triggered. The response always reports
        // success for the single requested object, because failures surface only as exceptions
        // from these calls.
        logicalBackupTaskService.createBackupUser(ocpBackupObject);
        logicalBackupTaskService.triggerDataBackupNow(ocpBackupObject, backupNowParam.getObBackupServiceStorageConfig());
        return BackupCommonResponse.builder()
            .obBackupTaskType(ObBackupTaskType.DATA_BACKUP_NOW)
            .backupObjectOpsResultList(
                Collections.singletonList(new BackupObjectOpsResult(backupNowParam.getObBackupObject(), true)))
            .build();
    }

    @Override
    @Transactional
    public RestoreTenantInfo restore(RestoreOnlineTenantRequiredParam restoreOnlineTenantRequiredParam) {
        RestoreOnlineTenantCompletedParam restoreTenantCompletedParam = restoreService
            .convertToCompleteParam(restoreOnlineTenantRequiredParam);
        // convert to OcpBackupObject
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToBackupObjectFromRestoreTenantParam(
            restoreTenantCompletedParam);
        // get backup strategy
        OcpBackupStrategy backupStrategy = backupStrategyService.getPriorityStrategy(
            new ObBackupObject(ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId()));
        // get connect info by strategy
        BackupStorageConnectInfo connectInfo = backupStorageConnectManager.getBackupConnectInfo(backupStrategy);
        // build restore param
        RestoreTenantInfo restoreTenantInfo = restoreService.buildFromRestoreParam(restoreTenantCompletedParam);
        // create restore resource pool
        List<CreateResourcePoolParam> paramList =
            TenantUtils.buildCreateResourcePoolParam(restoreTenantCompletedParam.getRestoreTenantInfoParam().getName(),
                restoreTenantCompletedParam.getRestoreTenantInfoParam().getZones());
        // Pools are created before the restore task so their list can be stored in
        // restoreTenantInfo. commonRestore deletes exactly this list if task creation fails.
        List<ResourcePool> resourcePoolList = resourcePoolService
            .createResourcePoolList(restoreTenantCompletedParam.getRestoreClusterId(), paramList);
        restoreTenantInfo.setResourcePoolList(resourcePoolList);
        // create restore task
        return commonRestore(restoreTenantCompletedParam.getBackupClusterName(),
            restoreTenantCompletedParam.getRestoreClusterName(), restoreTenantCompletedParam.getRestoreClusterId(),
            restoreTenantCompletedParam.getRestoreEndTime(), connectInfo, restoreTenantInfo);
    }

    @Override
    public RestoreTenantInfo restore(RestoreOfflineTenantRequiredParam restoreOfflineTenantRequiredParam) {
        // get restore cluster
        Long restoreClusterId = restoreOfflineTenantRequiredParam.getRestoreClusterId();
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager.getClusterByClusterId(restoreClusterId);
        RestoreTenantInfo restoreTenantInfo = restoreService.buildFromRestoreParam(restoreOfflineTenantRequiredParam);
        List<CreateResourcePoolParam> paramList = TenantUtils.buildCreateResourcePoolParam(
            restoreOfflineTenantRequiredParam.getRestoreTenantInfoParam().getName(),
            restoreOfflineTenantRequiredParam.getRestoreTenantInfoParam().getZones());
        List<ResourcePool> resourcePoolList = resourcePoolService
            .createResourcePoolList(restoreOfflineTenantRequiredParam.getRestoreClusterId(), paramList);
        // The name is stored on the tenant info because getRunningRestoreTaskInfo later matches
        // running tasks by restoreTenantInfo's restore cluster name.
        restoreTenantInfo.setRestoreClusterName(restoreCluster.getName());
        restoreTenantInfo.setResourcePoolList(resourcePoolList);
        // get storage connect info
        RemoteBackupStorageConnectInfo connectInfo =
            backupStorageConnectManager.getRemoteBackupConnectInfo(restoreOfflineTenantRequiredParam);
        // check uri
        if (restoreUtils.isLogicalClusterPath(connectInfo)) {
            // For a logical-cluster path the last segment is dropped, leaving the parent path. For
            // example, a sanitized URL ending in /backup/cluster1 becomes one ending in /backup.
            // The new URI is taken from the sanitized URL, not from the current URI.
            connectInfo.setUri(StringUtils.substringBeforeLast(connectInfo.getSanitizedUrl(), "/"));
        }
        // create restore task
        return commonRestore(restoreOfflineTenantRequiredParam.getBackupClusterName(), restoreCluster.getName(),
            restoreClusterId, restoreOfflineTenantRequiredParam.getRestoreEndTime(), connectInfo, restoreTenantInfo);
    }

    /**
     * Dispatches on tenant status. Only ONLINE takes the online path; any other status, null
     * included, goes to the offline overload and reads the offline param.
     */
    public RestoreTenantInfo restore(RestoreTenantParam restoreTenantParam) {
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            return restore(restoreTenantParam.getRestoreOnlineTenantRequiredParam());
        } else {
            return restore(restoreTenantParam.getRestoreOfflineTenantRequiredParam());
        }
    }

    @Override
    public RestoreTaskInfo getRunningRestoreTaskInfo(RestoreTenantInfo restoreTenantInfo) {
        // The accessor is built for the backup cluster alone, with no tenant, and is resolved
        // through that cluster's strategy.
        BackupTaskAccessor taskAccessor = backupAccessorFactory
            .createTaskAccessorFromOcpBackupObjectWithStrategy(backupModelConvertService
                .convertToOcpBackupObject(new ObBackupObject(restoreTenantInfo.getBackupClusterId())));
        // Rows are matched on four names: backup cluster, backup tenant, restore cluster and
        // restore tenant. Each name passes through escapeSqlLiteral because String.format splices
        // it into a single-quoted literal.
        List<RestoreHistoryTask> runningRestoreTask = taskAccessor
            .getRunningRestoreTask(String.format("SELECT create_time, modify_time, job_id, backup_cluster_name,"
                + "backup_tenant_name,restore_cluster_name,restore_tenant_user_name,restore_tenant_name,"
                + "restore_config_url,oss_endpoint,locality,pool_list,primary_zone,restore_uri,major_version,"
                + "restore_end_time,restore_real_time,status,stop_flag,error_msg  FROM oceanbase_restore  "
                + "WHERE backup_cluster_name = '%s' and backup_tenant_name = '%s' and restore_cluster_name = '%s' "
                + "and restore_tenant_name = '%s'",
                escapeSqlLiteral(restoreTenantInfo.getBackupClusterName()),
                escapeSqlLiteral(restoreTenantInfo.getBackupTenantName()),
                escapeSqlLiteral(restoreTenantInfo.getRestoreClusterName()),
                escapeSqlLiteral(restoreTenantInfo.getRestoreTenantName())))
            .stream()
            .map(restoreWrapTask -> logicalBackupTaskService.convertToRestoreHistoryTask(restoreWrapTask))
            .collect(Collectors.toList());
        log.info("getRestoringTaskInfo, runningRestoreTask={}, restoreTenantInfo={}", runningRestoreTask,
            restoreTenantInfo);
        // With no match the info is returned without a task; with several matches only the first
        // converted row is kept.
        if (CollectionUtils.isEmpty(runningRestoreTask)) {
            return RestoreTaskInfo.builder().restoreTenantInfo(restoreTenantInfo).build();
        }
        return RestoreTaskInfo.builder().restoreTenantInfo(restoreTenantInfo)
            .restoreHistoryTask(runningRestoreTask.get(0)).build();
    }

    @Override
    public boolean checkIsRestoreTaskFinished(RestoreTaskInfo restoreTaskInfo) {
        // Resolves the accessor from the backup cluster id in the task's tenant info, the same way
        // getRunningRestoreTaskInfo does.
        BackupTaskAccessor taskAccessor = backupAccessorFactory
            .createTaskAccessorFromOcpBackupObjectWithStrategy(backupModelConvertService
                .convertToOcpBackupObject(
                    new ObBackupObject(restoreTaskInfo.getRestoreTenantInfo().getBackupClusterId())));
        // The job id is formatted with %d, so it is written as a number and needs no escaping.
        List<RestoreHistoryWrapperTask> runningRestoreTasks = taskAccessor
            .getRunningRestoreTask(String.format("SELECT create_time, modify_time, job_id, backup_cluster_name,"
                + "backup_tenant_name,restore_cluster_name,restore_tenant_user_name,restore_tenant_name,"
                + "restore_config_url,oss_endpoint,locality,pool_list,primary_zone,restore_uri,major_version,"
                + "restore_end_time,restore_real_time,status,stop_flag,error_msg  FROM oceanbase_restore  "
                + "WHERE job_id = %d",
                restoreTaskInfo.getRestoreHistoryTask().getId()));
        RestoreHistoryTask restoreTask;
        // If the job is no longer in the running table, its status is read from the first history
        // row with the same id; otherwise it is read from the running row.
        if (CollectionUtils.isEmpty(runningRestoreTasks)) {
            List<RestoreHistoryWrapperTask> restoreHistoryTask = taskAccessor
                .getRestoreHistoryTask(String.format("SELECT job_id,job_type,job_create_time,job_finish_time,"
                    + "backup_cluster_name,backup_tenant_name,restore_cluster_name,restore_tenant_name,restore_uri,"
                    + "major_version,restore_end_time,restore_server,checkpoint,status,error_msg "
                    + "FROM oceanbase_restore_history WHERE job_id = %d",
                    restoreTaskInfo.getRestoreHistoryTask().getId()));
            restoreTask = logicalBackupTaskService.convertToRestoreHistoryTask(restoreHistoryTask.get(0));
        } else {
            restoreTask = logicalBackupTaskService.convertToRestoreHistoryTask(runningRestoreTasks.get(0));
        }
        // Mutates the caller's restoreTaskInfo, so a caller polling this method sees the latest
        // status even while the method returns false.
        restoreTaskInfo.getRestoreHistoryTask().setStatus(restoreTask.getStatus());
        // Finished means no running row remains for the job id; the status read from the history
        // table does not affect the result.
        boolean result = CollectionUtils.isEmpty(runningRestoreTasks);
        log.info("checkIsRestoreTaskFinished, result={}, restoreTaskInfo={}", result, restoreTaskInfo);
        return result;
    }

    /**
     * escape a value placed inside a single-quoted SQL literal
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles backslashes and doubles single quotes, so the value cannot end the literal
        // early. For example, a'b\c becomes a''b\\c. A null value stays null, and String.format
        // then prints it as the text null inside the quotes.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
    }

    /**
     * Shared tail of both restore paths. It raises restore concurrency on the target cluster,
     * builds the config URL, takes the root password of the target cluster's sys tenant from
     * stored credentials, and creates the restore task.
     */
    private RestoreTenantInfo commonRestore(String backupClusterName, String restoreClusterName, Long restoreClusterId,
        OffsetDateTime restoreEndTime, BackupStorageConnectInfo backupStorageConnectInfo,
        RestoreTenantInfo restoreTenantInfo) {
        // This call sits before the try block, so if it fails the exception propagates without the
        // caller's resource pools being deleted.
        backupObOpsService.alterRestoreConcurrency(restoreClusterId);
        String restoreConfigUrl = String.format(ocpRootServiceApiUrlFormat, authenticationFacade.currentUserId(),
            authenticationFacade.currentUid(), restoreClusterName);
        try {
            SearchCredentialParam param = SearchCredentialParam
                .ob(restoreClusterName, BackupConstants.SYS_TENANT_NAME, BackupConstants.ROOT_USER_NAME);
            List<Credential> credentials = credentialService.listCredentials(param);
            // Uses the first credential found for the root user of the sys tenant on the restore
            // cluster.
            ObJdbcSecret secret = credentials.get(0).getObJdbcSecret();
            String password = secret.getPassword();
            logicalBackupTaskService.createRestoreTask(restoreTenantInfo, backupClusterName, restoreClusterName,
                restoreEndTime, restoreConfigUrl, password, backupStorageConnectInfo);
            return restoreTenantInfo;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            resourcePoolService.deleteResourcePoolList(restoreClusterId, restoreTenantInfo.getResourcePoolList());
            throw e;
        }
    }

    /**
     * Builds the ability model from five inputs: the cluster's backup condition, its backup
     * ability, the backup mode of its strategy, the data-backup support for logical backup, and a
     * readiness check. The backup mode is null when no strategy exists, and the readiness check is
     * passed null as its second argument.
     */
    @Override
    public ObBackupAbility getObBackupAbility(ObBackupObject obBackupObject) {
        ObBackupCondition obBackupCondition = backupAgentUtils.checkObBackupCondition(obBackupObject.getClusterId());
        OcpBackupStrategy strategy = backupStrategyService.getStrategy(obBackupObject);
        return ObBackupAbility.builder()
            .backupAbility(backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId()))
            .backupMode(Optional.ofNullable(strategy).map(OcpBackupStrategy::getBackupMode).orElse(null))
            .obDataBackupSupportAbility(
                backupAbilityUtils.getObDataBackupSupportAbility(BackupAbility.LOGICAL_BACKUP))
            .obBackupCondition(obBackupCondition)
            .obRestoreConditionCheckResult(backupAgentUtils
                .checkObIsReadyToBackup(obBackupObject.getClusterId(), null))
            .build();
    }

    /**
     * Starts from the primary clusters the current user may see, optionally narrowed by a
     * case-insensitive substring of the name; a null or empty filter keeps them all. Each result
     * is cluster-level, with no tenant id.
     */
    public List<ObBackupObject> listLogicalBackupObjectCanBeAccessed(String clusterNameLike) {
        List<ObBackupObject> obBackupObjects = backupOcpMetaDaoManager.getPrimaryClusterOverviewListWithAuth()
            .stream()
            .filter(cluster -> {
                if (StringUtils.isNotEmpty(clusterNameLike)) {
                    return StringUtils.containsIgnoreCase(cluster.getName(), clusterNameLike);
                }
                return true;
            })
            .map(cluster -> new ObBackupObject(cluster.getId()))
            .filter(obBackupObject -> backupStrategyService.isLogicalStrategy(obBackupObject) ||
                backupStrategyService.noStrategy(obBackupObject)
                    && backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId()) ==
                    BackupAbility.LOGICAL_BACKUP)
            .collect(Collectors.toList());
        return obBackupObjects;
    }

    @Override
    public Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam queryParam) {
        // With a backup object the query goes straight to the task service and keeps its own
        // paging.
        if (queryParam.getObBackupObject() != null) {
            return logicalBackupTaskService.listDataBackupTasks(queryParam);
        }
        List<ObBackupObject> obBackupObjects = listLogicalBackupObjectCanBeAccessed(queryParam.getClusterNameLike());
        List<DataBackupHistoryWrapperTask> taskList = new LinkedList<>();
        int total = 0;
        // Each accessible cluster gets its own copy of the param with an aggregated pageable.
        // Contents are concatenated and totals summed, and a failure for one cluster is logged and
        // skipped so the other clusters still return.
        for (ObBackupObject obBackupObject : obBackupObjects) {
            QueryDataBackupTaskParam splitParam = new QueryDataBackupTaskParam(queryParam);
            splitParam.setObBackupObject(obBackupObject);
            splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
            try {
                Page<DataBackupHistoryWrapperTask> taskPaged = logicalBackupTaskService
                    .listDataBackupTasks(splitParam);
                taskList.addAll(taskPaged.getContent());
                total += taskPaged.getTotalElements();
            } catch (Exception e) {
                log.error("listDataBackupTasks of {} failed!{}", splitParam, ExceptionUtils.getStackTrace(e));
            }
        }
        // The merged page is unpaged: the caller's page size and offset are not applied to the
        // combined list. The total is the sum of the per-cluster totals.
        return new PageImpl<>(taskList, Pageable.unpaged(), total);
    }

    /**
     * A cluster-dimension strategy maps to a cluster-only object; any other dimension also keeps
     * the strategy's tenant id.
     */
    private ObBackupObject buildObjectFromStrategy(OcpBackupStrategy ocpBackupStrategy) {
        if (ocpBackupStrategy.getBackupDimension().isClusterDimension()) {
            return new ObBackupObject(ocpBackupStrategy.getClusterId());
        }
        return new ObBackupObject(ocpBackupStrategy.getClusterId(), ocpBackupStrategy.getTenantId());
    }

    /**
     * Same fan-out as listDataBackupTasks, applied to log backup tasks: a direct query when an
     * object is given, otherwise a merge of per-cluster pages that skips failing clusters.
     */
    @Override
    public Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam queryParam) {
        if (queryParam.getObBackupObject() != null) {
            return logicalBackupTaskService.listLogBackupTasks(queryParam);
        }
        List<ObBackupObject> obBackupObjects = listLogicalBackupObjectCanBeAccessed(queryParam.getClusterNameLike());
        List<LogBackupWrapperTask> taskList = new LinkedList<>();
        int total = 0;
        for (ObBackupObject obBackupObject : obBackupObjects) {
            QueryLogBackupTaskParam splitParam = new QueryLogBackupTaskParam(queryParam);
            splitParam.setObBackupObject(obBackupObject);
            splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
            try {
                Page<LogBackupWrapperTask> taskPaged = logicalBackupTaskService.listLogBackupTasks(splitParam);
                taskList.addAll(taskPaged.getContent());
                total += taskPaged.getTotalElements();
            } catch (Exception e) {
                log.error("listLogBackupTasks of {} failed!{}", splitParam, ExceptionUtils.getStackTrace(e));
            }
        }
        return new PageImpl<>(taskList, Pageable.unpaged(), total);
    }

    @Override
    public Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
        QueryCleanExpirationDataTaskParam param) {
        // The query runs on a copy, so swapping in the aggregated pageable leaves the caller's
        // param unchanged.
        QueryCleanExpirationDataTaskParam actualParam = new QueryCleanExpirationDataTaskParam(param);
        if (param.getObBackupObject() == null) {
            actualParam.setPageable(backupAggregationUtils.aggregationMultiplePages(param.getPageable()));
        }
        // Matches task instances by the fixed name "Clean expired data files" within the caller's
        // start and end time.
        TaskInstanceQueryParam queryParam =
            TaskInstanceQueryParam.builder()
                .name("Clean expired data files")
                .startTime(param.getStartTime())
                .endTime(param.getEndTime())
                .build();
        if (param.getObBackupObject() != null) {
            queryParam.setClusterId(param.getObBackupObject().getClusterId());
            queryParam.setTenantId(param.getObBackupObject().getTenantId());
        } else {
            List<Long> clusterIdList = listLogicalBackupObjectCanBeAccessed(param.getClusterNameLike())
                .stream().map(ObBackupObject::getClusterId).collect(Collectors.toList());
            // With no accessible logical cluster, an empty page is returned before the task
            // service is called.
            if (CollectionUtils.isEmpty(clusterIdList)) {
                return new PageImpl<>(Collections.emptyList());
            }
            queryParam.setClusterIdList(clusterIdList);
        }
        log.debug("start to query clean expiration data task {}", queryParam);
        Page<BasicTaskInstance> taskInstances = taskService.listBasicTaskInstances(queryParam,
            actualParam.getPageable());
        log.debug("end to query clean expiration data task {}", queryParam);
        List<ObClusterExpirationDataCleanTask> tasks = taskInstances.get()
            .map(backupModelConvertService::convertFromBasicTaskInstance).collect(Collectors.toList());
        // The result keeps the caller's pageable only for a single-object query; a fan-out query
        // is reported as unpaged, like the other merged listings.
        Pageable pageable = param.getObBackupObject() == null ? Pageable.unpaged() : param.getPageable();
        return new PageImpl<>(tasks, pageable, taskInstances.getTotalElements());
    }

    @Override
    public Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam queryParam) {
        // Overwrites the trigger type on the caller's param so that only normally triggered
        // restores are listed. listSamplingInspectRestoreTasks sets the other type on the same
        // field.
        queryParam.setRestoreTaskTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL);
        return listRestoreTasksInternal(queryParam);
    }

    /**
     * only list sampling inspect restore task
     */
    public Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam queryParam) {
        queryParam.setRestoreTaskTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.SAMPLING_INSPECT);
        return listRestoreTasksInternal(queryParam);
    }

    private Page<RestoreHistoryTask> listRestoreTasksInternal(QueryRestoreTaskParam queryParam) {
        // Keeps online logical strategies whose cluster the user can access and which are primary
        // clusters. This list is built even when a backup object is given and the direct path
        // below is taken.
        List<OcpBackupStrategy> strategies =
            backupStrategyService.listAllOnlineLogicalStrategies().stream()
                .filter(strategy -> obBackupChecker.canAccessCluster(strategy.getClusterId())
                    && backupOcpMetaDaoManager.isPrimaryCluster(strategy.getClusterId()))
                .collect(Collectors.toList());
        // The restore target tenant names of all sampling-inspect configs are carried on every
        // query, together with the trigger type set by the caller.
        List<String> samplingInspectRestoreTenantNameList = getSamplingInspectStrategyRestoreTargets().stream()
            .map(ClusterIdAndTenantName::getTenantName).collect(Collectors.toList());
        if (queryParam.getObBackupObject() != null) {
            queryParam.setSamplingInspectRestoreTenantNameList(samplingInspectRestoreTenantNameList);
            return logicalBackupTaskService.listRestoreTasks(queryParam);
        }
        Set<RestoreHistoryTask> totalTaskSet = new HashSet<>();
        int total = 0;
        for (OcpBackupStrategy strategy : strategies) {
            // A strategy is queried only when three conditions hold: it has a service config name,
            // its cluster still exists, and there is either no cluster-name filter or the filter
            // contains its cluster name. A null filter list means no filter, while an empty list
            // matches nothing.
            if (!StringUtils.isEmpty(strategy.getServiceConfigName())
                && backupOcpMetaDaoManager.isClusterExist(strategy.getClusterId())
                && (queryParam.getBackupClusterNameList() == null
                || queryParam.getBackupClusterNameList().contains(strategy.getClusterName()))) {
                ObBackupObject obBackupObject = buildObjectFromStrategy(strategy);
                QueryRestoreTaskParam splitParam = new QueryRestoreTaskParam(queryParam);
                splitParam.setObBackupObject(obBackupObject);
                splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
                splitParam.setSamplingInspectRestoreTenantNameList(samplingInspectRestoreTenantNameList);
                try {
                    int countFiltered = 0;
                    Page<RestoreHistoryTask> taskPaged = logicalBackupTaskService.listRestoreTasks(splitParam);
                    for (RestoreHistoryTask task : taskPaged.getContent()) {
                        // A task already in the set from an earlier strategy is counted as
                        // filtered and subtracted from that strategy's total; this relies on
                        // RestoreHistoryTask equality. Example: the first strategy returns 3 tasks
                        // with total 3, and the second returns 2 with total 2, one of them a
                        // repeat, so the total becomes 3 + (2 - 1) = 4.
                        if (!totalTaskSet.add(task)) {
                            countFiltered++;
                        }
                    }
                    total += taskPaged.getTotalElements() - countFiltered;
                } catch (Exception e) {
                    log.error("listRestoreTasks of {} failed!{}", splitParam, ExceptionUtils.getStackTrace(e));
                }
            }
        }
        // The list is built from a HashSet, so the merged tasks have no defined order.
        return new PageImpl<>(new ArrayList<>(totalTaskSet), Pageable.unpaged(), total);
    }

    /**
     * Reads the sampling-inspect rows with an example that has no criteria added. Each row is
     * converted to a config, and the config's restore target is kept.
     */
    private List<ClusterIdAndTenantName> getSamplingInspectStrategyRestoreTargets() {
        OcpBackupSamplingInspectEntityExample entityExample = new OcpBackupSamplingInspectEntityExample();
        List<OcpBackupSamplingInspectEntity> samplingInspectEntities =
            ocpBackupSamplingInspectDao.selectByExample(entityExample);
        return samplingInspectEntities.stream()
            .map(backupModelConvertService::convertToOcpBackupSamplingInspectConfig)
            .map(OcpBackupSamplingInspectConfig::getRestoreTargetName).collect(Collectors.toList());
    }

    /**
     * Sends a START update for the incremental backup task and reports success for the one object;
     * failures come only as exceptions from the task service.
     */
    @Override
    public BackupCommonResponse startLogBackup(ObBackupObject obBackupObject) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        logicalBackupTaskService.updateIncBackupTask(ocpBackupObject, LogBackupTaskType.START);
        return BackupCommonResponse.builder()
            .obBackupTaskType(ObBackupTaskType.START_LOG_BACKUP)
            .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true)))
            .build();
    }

    /**
     * Counterpart of startLogBackup that sends STOP and reports the STOP_LOG_BACKUP task type.
     */
    @Override
    public BackupCommonResponse stopLogBackup(ObBackupObject obBackupObject) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        logicalBackupTaskService.updateIncBackupTask(ocpBackupObject, LogBackupTaskType.STOP);
        return BackupCommonResponse.builder()
            .obBackupTaskType(ObBackupTaskType.STOP_LOG_BACKUP)
            .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true)))
            .build();
    }

    /**
     * when restore task is failed, need to clean dirty data
     */
    public void cleanRestoreDirtyData(ObBackupObject obBackupObject, Long taskId) {
        // The query is unpaged so that every match for the task id comes back and the duplicate
        // check below sees them all.
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
            .obBackupObject(obBackupObject)
            .taskId(taskId)
            .pageable(Pageable.unpaged())
            .build();
        List<RestoreHistoryTask> restoreHistoryTasks =
            logicalBackupTaskService.listRestoreTasksOnlyMatchWithBackupClusterName(queryParam);
        log.info("restoreHistoryTasks={}", restoreHistoryTasks);
        // More than one match is an error, and zero matches ends the method without cleaning
        // anything.
        if (CollectionUtils.size(restoreHistoryTasks) > 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_IS_DUPLICATED);
        }
        if (CollectionUtils.isEmpty(restoreHistoryTasks)) {
            log.info("there is no restore task, so do not need to clean!");
            return;
        }
        RestoreHistoryTask restoreHistoryTask = restoreHistoryTasks.get(0);
        // Only a task whose status equals the logical base-failure value can be cleaned. Any other
        // status, null included, is rejected before anything is deleted.
        if (!StringUtils.equals(LogicalRestoreTaskStatus.LOGICAL_BASE_FAIL.getValue(),
            restoreHistoryTask.getStatus())) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_NOT_SUPPORT_FOR_NOT_DATA_RESTORE_FAIL_TASK);
        }
        // delete restoring tenant
        if (!backupOcpMetaDaoManager.isLogicalClusterExist(restoreHistoryTask.getRestoreClusterName())) {
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND,
                new Object[] {restoreHistoryTask.getRestoreClusterName()});
        }
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager
            .getPrimaryClusterByName(restoreHistoryTask.getRestoreClusterName());
        if (backupOcpMetaDaoManager.isTenantExist(restoreCluster.getId(), restoreHistoryTask.getRestoreTenantName())) {
            ObTenantEntity restoreTenant = backupOcpMetaDaoManager.getTenantByClusterIdAndTenantName(
                restoreCluster.getId(), restoreHistoryTask.getRestoreTenantName());
            tenantOperationService.deleteTenant(restoreTenant.getId());
            log.info("delete tenant, tenantId={}, tenantName={}, obTenantId={}",
                restoreTenant.getId(), restoreTenant.getName(), restoreTenant.getObTenantId());
        }
        // clean dirty data in that cluster
        backupObOpsService.cleanDataRestoreDirtyData(
            restoreCluster.getId(),
            restoreHistoryTask.getRestoreTenantName(),
            restoreHistoryTask.getId());
    }

    /**
     * Unlike cleanRestoreDirtyData, this deletes the restore tenant whatever the task status and
     * runs the dirty-data clean only for a base-failed task. It does not check that the cluster
     * exists, and it detects a missing tenant by a null lookup result rather than by an existence
     * query.
     */
    @Override
    public void cleanSamplingInspectRestoreTenantAndDirtyData(RestoreTaskInfo restoreTaskInfo) {
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
            .obBackupObject(new ObBackupObject(restoreTaskInfo.getRestoreTenantInfo().getBackupClusterId()))
            .taskId(restoreTaskInfo.getRestoreHistoryTask().getId())
            .pageable(Pageable.unpaged()).build();
        List<RestoreHistoryTask> restoreHistoryTasks =
            logicalBackupTaskService.listRestoreTasksOnlyMatchWithBackupClusterName(queryParam);
        log.info("restoreHistoryTasks={}", restoreHistoryTasks);
        if (CollectionUtils.size(restoreHistoryTasks) > 1) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TASK_IS_DUPLICATED);
        }
        if (CollectionUtils.isEmpty(restoreHistoryTasks)) {
            log.info("there is no restore task, so do not need to clean!");
            return;
        }
        RestoreHistoryTask restoreHistoryTask = restoreHistoryTasks.get(0);
        // delete restoring tenant
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager
            .getPrimaryClusterByName(restoreHistoryTask.getRestoreClusterName());
        ObTenantEntity restoreTenant =
            backupOcpMetaDaoManager.getTenantByClusterIdAndTenantName(restoreCluster.getId(),
                restoreHistoryTask.getRestoreTenantName());
        if (restoreTenant != null) {
            tenantOperationService.deleteTenant(restoreTenant.getId());
            log.info("delete tenant, tenantId={}, tenantName={}, obTenantId={}",
                restoreTenant.getId(), restoreTenant.getName(), restoreTenant.getObTenantId());
        }
        // clean dirty data in that cluster
        if (StringUtils.equals(LogicalRestoreTaskStatus.LOGICAL_BASE_FAIL.getValue(),
            restoreHistoryTask.getStatus())) {
            backupObOpsService.cleanDataRestoreDirtyData(
                restoreCluster.getId(),
                restoreHistoryTask.getRestoreTenantName(),
                restoreHistoryTask.getId());
        }
    }

    /**
     * Delegates to cleanRestoreDirtyData, so only a task in the logical base-failure state can be
     * cancelled; a task in any other state raises an error.
     */
    @Override
    public void cancelRestoreTask(ObBackupObject obBackupObject, Long taskId) {
        cleanRestoreDirtyData(obBackupObject, taskId);
    }

    /**
     * Reads cluster entries from the backup files at the given storage, keeps those in LOGICAL
     * file mode and parses them. Any exception, including one from the inner parse or validation,
     * is logged and rethrown as BACKUP_PARSER_INFO_ERROR with the original message.
     */
    public List<ObClusterBackupInfo> parseObBackupInfo(ParseObBackupInfoParam param, QueryTimeScope timeScope) {
        ObBackupStorageBaseInfo obBackupStorageBaseInfo = param.getObBackupStorageBaseInfo();
        try {
            BackupStorageConnectInfo connectInfo = backupStorageConnectManager
                .getBackupConnectInfo(obBackupStorageBaseInfo);
            List<BackupFileClusterInfo> backupClusters = backupInfoService.getBackupClustersFromFile(connectInfo);
            List<BackupFileClusterInfo> logicalBackupClusters = backupClusters.stream()
                .filter(info -> info.getBackupFileMode() == BackupFileMode.LOGICAL).collect(Collectors.toList());
            return parseObBackupInfo(logicalBackupClusters, timeScope, connectInfo);
        } catch (Exception e) {
            log.error("get backup clusters from file failed, root cause: {}, error: {}", e.getCause(), e.getMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, new Object[] {e.getMessage()});
        }
    }

    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
        QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo) {
        // Every entry is validated before any parsing, so a single non-logical entry fails the
        // whole call with an IllegalArgumentException and nothing is parsed.
        clusterInfoList.forEach(clusterInfo -> Validate.isTrue(clusterInfo.isLogical()));
        List<ObClusterBackupInfo> obClusterBackupInfoList = new LinkedList<>();
        for (BackupFileClusterInfo backupCluster : clusterInfoList) {
            OcpBackupObject ocpBackupObject =
                backupModelConvertService.convertToOcpBackupObject(backupCluster.getObBackupObject());
            // Each cluster is parsed against connection info pointed at that cluster's own root
            // URI.
            ObClusterBackupInfo obClusterBackupInfo = parseObClusterBackupInfo(ocpBackupObject, timeScope,
                connectInfo.withUri(backupCluster.getRootUri()));
            log.info("parseObBackupInfo, backupCluster={}, obClusterBackupInfo={}", backupCluster,
                obClusterBackupInfo);
            // Clusters that parse to null are left out, so the result can be shorter than the
            // input list.
            if (obClusterBackupInfo != null) {
                obClusterBackupInfoList.add(obClusterBackupInfo);
            }
        }
        return obClusterBackupInfoList;
    }

    public ObClusterBackupInfo parseObClusterBackupInfo(OcpBackupObject ocpBackupObject, QueryTimeScope timeScope,
        BackupStorageConnectInfo connectInfo) {
        // Passes the logical info manager to the shared backup info service, which does the
        // cluster-level parsing.
        return backupInfoService
            .parseObClusterBackupInfo(logicalBackupInfoManager, ocpBackupObject, timeScope, connectInfo);
    }

    public ObTenantBackupInfo parseObTenantBackupInfo(OcpBackupObject ocpBackupObject, QueryTimeScope timeScope,
        BackupStorageConnectInfo connectInfo) {
        // Tenant-level counterpart of parseObClusterBackupInfo, using the same logical info
        // manager.
        return backupInfoService
            .parseObTenantBackupInfo(logicalBackupInfoManager, ocpBackupObject, timeScope, connectInfo);
    }

    @Override
    public void openLogBackupPieceSwitch(ObBackupObject obBackupObject, Long days) {
        // Logical mode has no log backup pieces, so this method logs a warning and always throws
        // NotImplementedException; the next two methods behave the same way.
        log.warn("logical backup does not support open log backup piece!");
        throw new NotImplementedException();
    }

    @Override
    public void setBackupDestination(ObBackupObject obBackupObject) {
        log.warn("logical backup does not support set backup destination!");
        throw new NotImplementedException();
    }

    @Override
    public void cleanBackupFile(ObBackupObject obBackupObject, RetainMode retainMode) {
        log.warn("logical backup does not support clean backup files!");
        throw new NotImplementedException();
    }

    @Override
    public ObBackupCollectFile queryCollectFile(ObBackupObject obBackupObject) {
        ObBackupCollectFile backupCollectFile = new ObBackupCollectFile();
        // Asks the proxy service for the storage trend with all three remaining arguments null. A
        // null trend leaves every size unset.
        ObStorageTrend obStorageTrend = proxyBackupImpl.queryStorageTrend(obBackupObject, null, null, null);
        if (obStorageTrend != null) {
            if (CollectionUtils.isNotEmpty(obStorageTrend.getTotalBackupTrend())) {
                // Takes the value of the first item in each non-empty trend list; an empty list
                // leaves the matching size unset.
                ObStorageTrendItem latestTrendItem = obStorageTrend.getTotalBackupTrend().get(0);
                backupCollectFile.setTotalBackupSize(latestTrendItem.getValue());
            }
            if (CollectionUtils.isNotEmpty(obStorageTrend.getDataBackupTrend())) {
                ObStorageTrendItem latestDataTrendItem = obStorageTrend.getDataBackupTrend().get(0);
                backupCollectFile.setDataBackupSize(latestDataTrendItem.getValue());
            }
            if (CollectionUtils.isNotEmpty(obStorageTrend.getLogBackupTrend())) {
                ObStorageTrendItem latestLogTrendItem = obStorageTrend.getLogBackupTrend().get(0);
                backupCollectFile.setLogBackupSize(latestLogTrendItem.getValue());
            }
        }
        // The volume unit is set whether or not any trend data was found.
        backupCollectFile.setObStorageVolumeUnit(ObStorageVolumeUnit.B);
        return backupCollectFile;
    }

    @Override
    public List<DataBackupHistoryWrapperTask> listOverviewBackupTasks(QueryDataBackupTaskParam queryParam) {
        // Returns only the content of the single or merged page; the paging metadata and the total
        // are dropped.
        return listDataBackupTasks(queryParam).getContent();
    }
}
