package com.veldevel.ocp.backup.internal.operation;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.enums.NodeType;
import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.model.ObBackupStorageInfo;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalTenantWithSysBackupOperator;
import com.veldevel.backup.core.obsdk.option.ExternalStorageDestAttributeModifyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupDeletePolicyOption;
import com.veldevel.backup.core.obsdk.option.ObBackupOption;
import com.veldevel.backup.core.obsdk.option.TDEBackupOption;
import com.veldevel.backup.core.obsdk.option.ZoneInfoModifyOption;
import com.veldevel.backup.core.obsdk.param.ObBackupStorageInfoQueryParam;
import com.veldevel.backup.core.obsdk.param.ObTenantLogBackupTaskQueryParam;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.CustomBackupNodeType;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.obsdk.factory.LoginUserBackupObOperatorFactory;
import com.veldevel.ocp.backup.internal.operation.model.DataBackupTriggerInfo;
import com.veldevel.ocp.backup.internal.operation.model.ObBackupStorageDestInfo;
import com.veldevel.ocp.backup.internal.operation.utils.CustomBackupRangeConverter;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.CustomBackupRangeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.core.cache.event.CacheEventPublisher;
import com.veldevel.ocp.core.cache.model.CacheKey;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond injected collaborators. Each method asks a factory for an
 * operator or accessor when it needs one, rather than keeping one in a field.
 */
@Slf4j
@Service
public class PhysicalBackupOpsServiceFactory {

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private CacheEventPublisher cacheEventPublisher;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private PhysicalBackupFileMetaManager physicalBackupFileMetaManager;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;

    /**
     * Used only to read cluster parameters when the caller is not the login user, and for the
     * enable_ob_esi_process lookup.
     */
    @Autowired
    private SystemPhysicalBackupObOpsService systemPhysicalBackupObOpsService;

    /**
     * Tenant-level service that takes the internal tenant id (ObTenantEntity.getId), not the
     * database-side obTenantId.
     */
    @Autowired
    private PhysicalBackupObTenantOpsService physicalBackupObTenantOpsService;

    /**
     * Source of every per-tenant and per-cluster operator this class uses; a new operator is
     * requested for each call.
     */
    @Autowired
    private LoginUserBackupObOperatorFactory loginUserBackupObOperatorFactory;

    /**
     * Builds the accessor that writes external storage destination attributes for custom backup
     * ranges.
     */
    @Autowired
    private BackupAccessorFactory backupAccessorFactory;

    @Autowired
    private TenantService tenantService;

    /**
     * Decides from a tenant's version whether backup-zone ranges are supported; when they are not,
     * range syncing is skipped entirely.
     */
    @Autowired
    private ObBackupChecker obBackupChecker;

    @Autowired
    private CredentialService credentialService;

    /**
     * Tells which tenants were made by quick restore, both as a per-cluster map and as a
     * single-tenant check.
     */
    @Autowired
    private BackupObOpsService backupObOpsService;

    /**
     * Strategies are grouped by tenant id only so that key presence can be tested; any strategy
     * for a tenant removes it. Example: sys, A (id 1, no strategy), B (id 2, has strategy), C
     * (CREATING) gives [A].
     */
    public List<ObTenantEntity> getNoSetStrategyTenantList(Long clusterId) {
        List<OcpBackupStrategy> tenantStrategyList = backupStrategyService.getTenantStrategyList(clusterId);
        Map<Long, List<OcpBackupStrategy>> tenantStrategyMap =
            tenantStrategyList.stream().collect(Collectors.groupingBy(OcpBackupStrategy::getTenantId));
        List<ObTenantEntity> tenants = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId);
        // The sys tenant is matched by name and CREATING tenants by status; the remaining tenants
        // keep the DAO's order.
        return tenants.stream().filter(tenant -> !BackupConstants.SYS_TENANT_NAME.equals(tenant.getName()))
            .filter(tenant -> tenant.getStatus() != TenantStatus.CREATING)
            .filter(tenant -> !tenantStrategyMap.containsKey(tenant.getId()))
            .collect(Collectors.toList());
    }

    /**
     * Applies the strategy filter first, then drops quick-restore tenants, then locked ones. An
     * empty list at any step ends as an empty list.
     */
    public List<ObTenantEntity> getTenantsWithoutStrategyAndBackupSupport(Long clusterId) {
        List<ObTenantEntity> tenantList = getNoSetStrategyTenantList(clusterId);
        tenantList = excludeQuickRestoreTenants(tenantList);
        tenantList = excludeLockedTenants(tenantList);
        return tenantList;
    }

    /**
     * Same as getNoSetStrategyTenantList but keeps tenants that already have a strategy.
     * Cluster-wide operations that must cover every user tenant use it.
     */
    public List<ObTenantEntity> getTenantListWithoutSys(Long clusterId) {
        List<ObTenantEntity> tenantList = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId);
        return tenantList.stream()
            .filter(tenant -> !BackupConstants.SYS_TENANT_NAME.equals(tenant.getName()))
            .filter(tenant -> tenant.getStatus() != TenantStatus.CREATING)
            .collect(Collectors.toList());
    }

    /**
     * Default tenant set for cluster-wide log start and stop, status checks and BACKUP_NOW data
     * backups.
     */
    public List<ObTenantEntity> getTenantsWithoutSysAndBackupSupport(Long clusterId) {
        List<ObTenantEntity> tenantList = getTenantListWithoutSys(clusterId);
        tenantList = excludeQuickRestoreTenants(tenantList);
        tenantList = excludeLockedTenants(tenantList);
        return tenantList;
    }

    /**
     * A null or empty input returns an immutable empty list at once, so callers must not add to
     * the result.
     */
    public List<ObTenantEntity> excludeQuickRestoreTenants(List<ObTenantEntity> tenantList) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(tenantList)) {
            return Collections.emptyList();
        }
        // Distinct cluster ids let one lookup cover tenants from several clusters. The returned
        // map is keyed by cluster id and holds database-side tenant ids.
        List<Long> clusterIds = tenantList.stream().map(ObTenantEntity::getClusterId)
            .distinct().collect(Collectors.toList());
        Map<Long, List<Long>> quickRestoreObTenantIdMap = backupObOpsService.getQuickRestoreObTenantIdMap(clusterIds);
        return tenantList.stream()
            .filter(tenant -> {
                // The check uses getObTenantId, not the internal id. Example: map {7: [1002]}
                // drops the tenant with obTenantId 1002 in cluster 7, but keeps a tenant with the
                // same obTenantId in cluster 8.
                List<Long> quickRestoreTenantIds = quickRestoreObTenantIdMap.get(tenant.getClusterId());
                // A cluster with no entry, or an empty entry, keeps all of its tenants.
                return org.apache.commons.collections4.CollectionUtils.isEmpty(quickRestoreTenantIds)
                    || !quickRestoreTenantIds.contains(tenant.getObTenantId());
            }).collect(Collectors.toList());
    }

    public List<ObTenantEntity> excludeLockedTenants(List<ObTenantEntity> tenantList) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(tenantList)) {
            return Collections.emptyList();
        }
        // The locked ids are gathered only for the log line below; the filtering itself is done
        // again on the next statement.
        List<Long> lockedTenantId = tenantList.stream()
                .filter(ObTenantEntity::getLocked)
                .map(ObTenantEntity::getId)
                .distinct()
                .toList();
        log.info("exclude locked tenants, locked tenantIds={}", lockedTenantId);
        return tenantList.stream()
                .filter(tenant -> !tenant.getLocked()).collect(Collectors.toList());
    }

    /**
     * Reads the tenant's current log archive destination through a tenant operator; an empty
     * Optional becomes null. setLogArchiveDest uses the result to compare with the new value.
     */
    public String getLogArchiveDest(Long clusterId, Long obTenantId, String tenantName) {
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        return operator.getLogArchiveDest(obTenantId).orElse(null);
    }

    /**
     * Data-side counterpart of getLogArchiveDest; null means the operator reported no data backup
     * destination.
     */
    public String getDataBackupDest(Long clusterId, Long obTenantId, String tenantName) {
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        return operator.getDataBackupDest(obTenantId).orElse(null);
    }

    /**
     * Uses one storage for both data and log destinations.
     */
    public void setBackupDestination(Long clusterId, Long obClusterId, String clusterName, Long obTenantId,
            String tenantName, ObBackupStorageBaseInfo backupStorage, boolean skipIfAlreadySet) {
        setBackupDestination(clusterId, obClusterId, clusterName, obTenantId, tenantName, backupStorage, backupStorage,
            skipIfAlreadySet);
    }

    /**
     * The log destination is set before the data destination. If the log step throws, the data
     * destination is left as it was.
     */
    public void setBackupDestination(Long clusterId, Long obClusterId, String clusterName, Long obTenantId,
            String tenantName, ObBackupStorageBaseInfo dataStorage, ObBackupStorageBaseInfo logStorage,
            boolean skipIfAlreadySet) {
        setLogArchiveDest(clusterId, obClusterId, clusterName, obTenantId, tenantName, logStorage, skipIfAlreadySet);
        setDataBackupDest(clusterId, obClusterId, clusterName, obTenantId, tenantName, dataStorage, skipIfAlreadySet);
    }

    public void setLogArchiveDest(Long clusterId, Long obClusterId, String clusterName, Long obTenantId,
            String tenantName, ObBackupStorageBaseInfo backupStorage, boolean skipIfAlreadySet) {
        // The storage is formatted into the full destination string for this cluster and tenant.
        // It may carry parameters after "?", which setCustomBackupRangeIfNecessary strips when it
        // looks up storage info.
        ObBackupStorageDestInfo logStorageDestInfo = ObBackupStorageDestInfo.log(clusterName, obClusterId, obTenantId);
        String logArchiveDest = BackupStorageConverter.formatBackupStorage(backupStorage, logStorageDestInfo,
            CustomBackupType.LOG, true);
        // The current value is read before anything is written. The skip check and the error
        // message both compare against it.
        String curLogArchiveDest = getLogArchiveDest(clusterId, obTenantId, tenantName);
        boolean backupDestinationAlreadySet = BackupStorageComparator.isBackupDestinationAlreadySet(curLogArchiveDest,
            logArchiveDest, backupStorage.getAdvancedConfigList());
        // Runs before the skip check, so range attributes are synced even when the destination
        // itself is left unchanged. It also runs before the new destination is written, so it sees
        // storage info as it was before this call.
        setCustomBackupRangeIfNecessary(clusterId, tenantName, logArchiveDest, backupStorage, CustomBackupType.LOG);
        // Skipping needs both the caller's flag and a match. Without the flag the destination is
        // always rewritten, even when it is identical.
        if (skipIfAlreadySet && backupDestinationAlreadySet) {
            log.warn("set tenant:{} log archive dest skipped, current value is already set, path={}", tenantName,
                backupStorage.getCompleteStorageUrl());
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.setLogArchiveDest(logArchiveDest);
        } catch (OceanBaseException e) {
            log.error("set tenant:{} log archive dest failed, ex={}", tenantName, e.getDebugMessage(), e);
            // Database error codes 1235 and 500 are reported as
            // BACKUP_DEST_STORAGE_CANNOT_CHANGE_WHILE_TENANT_BACKUP_RUNNING, with the old user
            // path and the new URL. Any other code becomes the generic BACKUP_DEST_SET_FAILED.
            if (e.getErrorCode() == 1235 || e.getErrorCode() == 500) {
                throw new UnexpectedException(ErrorCodes.BACKUP_DEST_STORAGE_CANNOT_CHANGE_WHILE_TENANT_BACKUP_RUNNING,
                    tenantName, obTenantId, BackupStorageConverter.getUserSetPath(curLogArchiveDest),
                    backupStorage.getCompleteStorageUrl());
            } else {
                throw new UnexpectedException(ErrorCodes.BACKUP_DEST_SET_FAILED, e.getMessage());
            }
        }
        log.info("set tenant:{} log archive dest done.", tenantName);
    }

    public void setDataBackupDest(Long clusterId, Long obClusterId, String clusterName, Long obTenantId,
            String tenantName,
            ObBackupStorageBaseInfo backupStorage, boolean skipIfAlreadySet) {
        // Same flow as setLogArchiveDest, using the data destination layout and
        // CustomBackupType.DATA for the range info.
        ObBackupStorageDestInfo dataStorageDestInfo = ObBackupStorageDestInfo.data(clusterName, obClusterId, obTenantId);
        String dataBackupDest = BackupStorageConverter.formatBackupStorage(backupStorage, dataStorageDestInfo,
            CustomBackupType.DATA, true);
        String curDataBackupDest = getDataBackupDest(clusterId, obTenantId, tenantName);
        boolean backupDestinationAlreadySet = BackupStorageComparator.isBackupDestinationAlreadySet(curDataBackupDest,
            dataBackupDest, backupStorage.getAdvancedConfigList());
        setCustomBackupRangeIfNecessary(clusterId, tenantName, dataBackupDest, backupStorage, CustomBackupType.DATA);
        if (skipIfAlreadySet && backupDestinationAlreadySet) {
            log.warn("set tenant:{} data backup dest skipped, current value is already set, path={}", tenantName,
                backupStorage.getCompleteStorageUrl());
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.setDataBackupDest(dataBackupDest);
        } catch (OceanBaseException e) {
            log.error("set tenant:{} data backup dest failed, ex={}", tenantName, e.getDebugMessage(), e);
            // Unlike the log path, every failure here maps to the generic BACKUP_DEST_SET_FAILED,
            // whatever the database error code.
            throw new UnexpectedException(ErrorCodes.BACKUP_DEST_SET_FAILED, e.getMessage());
        }
        log.info("set tenant:{} data backup dest done.", tenantName);
    }

    /**
     * Writes the policy through a tenant operator addressed by obTenantId and tenant name.
     * recoveryWindow is passed unchanged, including null.
     */
    public void setBackupDeletePolicy(Long clusterId, Long obTenantId, String tenantName, boolean autoDeleted,
            Long recoveryWindow) {
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        ObBackupDeletePolicyOption option =
            ObBackupDeletePolicyOption.builder().tenantId(obTenantId).autoDeleteExpiredBackup(autoDeleted)
                .recoveryWindow(recoveryWindow).build();
        try {
            operator.setBackupDeletePolicy(option);
        } catch (OceanBaseException e) {
            log.error("set tenant:{} backup delete policy failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_DELETE_POLICY_SET_FAILED, e.getMessage());
        }
        log.info("set tenant:{} backup delete policy done.", tenantName);
    }

    public void startDataBackup(Long clusterId, String tenantName, String description, DataBackupMode dataBackupMode) {
        // Only FULL_BACKUP starts a full backup. Any other mode, including null, starts an
        // incremental one.
        if (DataBackupMode.FULL_BACKUP == dataBackupMode) {
            log.info("start tenant full data backup, clusterId={}, tenantName={}", clusterId, tenantName);
            startFullDataBackup(clusterId, tenantName, description);
        } else {
            log.info("start tenant incr data backup, clusterId={}, tenantName={}", clusterId, tenantName);
            startIncDataBackup(clusterId, tenantName, description);
        }
    }

    public void startFullDataBackup(Long clusterId, String tenantName, String description) {
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        // Only the full and incremental data-backup starts set the command timeout from
        // PropertyManager. Other operator calls in this class keep the operator's own timeout.
        operator.setTimeoutSeconds(propertyManager.getBackupCommandTimout());
        ObBackupOption option = ObBackupOption.builder().description(description).build();
        try {
            operator.startFullBackup(option);
        } catch (OceanBaseException e) {
            log.error("start tenant:{} full data backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED, e.getMessage());
        }
        log.info("start tenant:{} full data backup done.", tenantName);
    }

    /**
     * Same as startFullDataBackup except for the operator call and the log text; both failures map
     * to BACKUP_START_DATA_BACKUP_FAILED.
     */
    public void startIncDataBackup(Long clusterId, String tenantName, String description) {
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        operator.setTimeoutSeconds(propertyManager.getBackupCommandTimout());
        ObBackupOption option = ObBackupOption.builder().description(description).build();
        try {
            operator.startIncBackup(option);
        } catch (OceanBaseException e) {
            log.error("start tenant:{} incr data backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_START_DATA_BACKUP_FAILED, e.getMessage());
        }
        log.info("start tenant:{} incr data backup done.", tenantName);
    }

    /**
     * The TDE option is passed on unchanged, and no timeout is set for this command.
     */
    public void startTdeKeyBackup(Long clusterId, String tenantName, TDEBackupOption option) {
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.startTdeKeyBackup(option);
        } catch (OceanBaseException e) {
            log.error("start tenant:{} TDE key backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_START_TDE_KEY_BACKUP_FAILED, e.getMessage());
        }
        log.info("start tenant:{} TDE key backup done.", tenantName);
    }

    public void startLogBackup(Long clusterId, Long obTenantId, String tenantName, boolean skipIfAlreadyStarted) {
        // The skip check reads the latest log backup task through a cluster-level operator.
        // Without the flag, the start command is always sent, and a database error surfaces as
        // BACKUP_START_LOG_BACKUP_FAILED.
        if (skipIfAlreadyStarted && isTenantLogBackupStarted(clusterId, obTenantId)) {
            log.warn("start tenant:{} log backup skipped, log backup already started.", tenantName);
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.startLogBackup();
        } catch (OceanBaseException e) {
            log.error("start tenant:{} log backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_START_LOG_BACKUP_FAILED, e.getMessage());
        }
        log.info("start tenant:{} log backup done.", tenantName);
    }

    public void stopLogBackup(Long clusterId, Long obTenantId, String tenantName, boolean skipIfAlreadyStopped) {
        // Counts as already stopped when no task exists or the latest task's status is stopped.
        if (skipIfAlreadyStopped && isTenantLogBackupStopped(clusterId, obTenantId)) {
            log.warn("stop tenant:{} log backup skipped, log backup already stopped.", tenantName);
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.stopLogBackup();
        } catch (OceanBaseException e) {
            log.error("stop tenant:{} log backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED, e.getMessage());
        }
        log.info("stop tenant:{} log backup done.", tenantName);
    }

    public void suspendLogBackup(Long clusterId, Long obTenantId, String tenantName, boolean skipIfAlreadySuspended) {
        // Suspension is judged from the log archive state string, not from the task status used by
        // start and stop.
        if (skipIfAlreadySuspended && isTenantLogBackupSuspended(clusterId, obTenantId, tenantName)) {
            log.warn("suspend tenant:{} log backup skipped, log backup already suspended.", tenantName);
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.suspendLogBackup();
        } catch (OceanBaseException e) {
            log.error("suspend tenant:{} log backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED, e.getMessage());
        }
        log.info("suspend tenant:{} log backup done.", tenantName);
    }

    /**
     * Already enabled means the archive state is ENABLE. A suspended (DEFER) tenant fails this
     * check, so it gets the resume command.
     */
    public void resumeLogBackup(Long clusterId, Long obTenantId, String tenantName, boolean skipIfAlreadyEnabled) {
        if (skipIfAlreadyEnabled && isTenantLogBackupEnabled(clusterId, obTenantId, tenantName)) {
            log.warn("resume tenant:{} log backup skipped, log backup already enabled.", tenantName);
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        try {
            operator.resumeLogBackup();
        } catch (OceanBaseException e) {
            log.error("resume tenant:{} log backup failed, ex={}", tenantName, e.getDebugMessage(), e);
            throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED, e.getMessage());
        }
        log.info("resume tenant:{} log backup done.", tenantName);
    }

    /**
     * With no task the answer is false. The status must also pass LogBackupTaskStatus.isRunning.
     */
    public boolean isTenantLogBackupStarted(Long clusterId, Long obTenantId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        Optional<ObLogBackupTask> logBackupTask = operator.getLatestTenantLogBackupTask(
            ObTenantLogBackupTaskQueryParam.builder().obTenantId(obTenantId).build());
        return logBackupTask.isPresent() && LogBackupTaskStatus.isRunning(logBackupTask.get().getStatus());
    }

    /**
     * With no task the answer is true. A tenant that never archived therefore counts as stopped
     * and, by isTenantLogBackupStarted, as not started.
     */
    public boolean isTenantLogBackupStopped(Long clusterId, Long obTenantId) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        Optional<ObLogBackupTask> logBackupTask = operator.getLatestTenantLogBackupTask(
                ObTenantLogBackupTaskQueryParam.builder().obTenantId(obTenantId).build());
        return !logBackupTask.isPresent() || LogBackupTaskStatus.isStopped(logBackupTask.get().getStatus());
    }

    /**
     * Compares the archive state ignoring case, so "defer" and "DEFER" both count. A missing state
     * gives false.
     */
    public boolean isTenantLogBackupSuspended(Long clusterId, Long obTenantId, String tenantName) {
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        Optional<String> logArchiveState = operator.getLogArchiveState(obTenantId);
        return logArchiveState.isPresent() && logArchiveState.get().equalsIgnoreCase("DEFER");
    }

    /**
     * Also false when the state is missing, so a tenant with no reported state is neither
     * suspended nor enabled.
     */
    public boolean isTenantLogBackupEnabled(Long clusterId, Long obTenantId, String tenantName) {
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        Optional<String> logArchiveState = operator.getLogArchiveState(obTenantId);
        return logArchiveState.isPresent() && logArchiveState.get().equalsIgnoreCase("ENABLE");
    }

    /**
     * tenantId here is the internal id; it is turned into obTenantId and name before the operator
     * is called. isLoginUser matters only on the older branch.
     */
    public String getBackupDestination(Long clusterId, Long tenantId, String destType, boolean isLoginUser) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
            // destType is matched ignoring case against "data_backup_dest" and "log_archive_dest".
            // Any other value logs a warning and returns null instead of throwing.
            if (StringUtils.equalsIgnoreCase(destType, "data_backup_dest")) {
                return getDataBackupDest(clusterId, tenant.getObTenantId(), tenant.getName());
            } else if (StringUtils.equalsIgnoreCase(destType, "log_archive_dest")) {
                return getLogArchiveDest(clusterId, tenant.getObTenantId(), tenant.getName());
            } else {
                log.warn("Unsupported destination type={}, clusterId={}, tenantId={}", destType, clusterId, tenantId);
                return null;
            }
        } else {
            // Older clusters have one cluster-wide "backup_dest" parameter, so tenantId and
            // destType play no part. The flag picks the login-user service or the system service.
            if (isLoginUser) {
                return physicalBackupObOpsService.getBackupParameter(clusterId, "backup_dest");
            } else {
                return systemPhysicalBackupObOpsService.getBackupParameter(clusterId, "backup_dest");
            }
        }
    }

    /**
     * Cluster-wide overload that uses one storage for both data and log destinations.
     */
    public void setBackupDestination(Long clusterId, ObBackupStorageBaseInfo backupStorage,
            boolean skipIfAlreadySet) {
        setBackupDestination(clusterId, backupStorage, backupStorage, skipIfAlreadySet);
    }

    public void setBackupDestination(Long clusterId, ObBackupStorageBaseInfo dataStorage,
            ObBackupStorageBaseInfo logStorage, boolean skipIfAlreadySet) {
        log.debug("set backup destination, clusterId={}, backupStorage={}, skipIfAlreadySet={}",
            clusterId, dataStorage, skipIfAlreadySet);
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            // Covers all eligible non-sys tenants, including those with their own strategy.
            List<ObTenantEntity> tenantList = getTenantsWithoutSysAndBackupSupport(clusterId);
            for (ObTenantEntity tenant : tenantList) {
                OcpBackupStrategy tenantStrategy = backupStrategyService.getTenantStrategy(tenant.getId());
                // A tenant with its own strategy gets its strategy's data storage and effective
                // log storage. Only tenants without a strategy get the storages passed in.
                if (tenantStrategy != null) {
                    ObBackupServiceStorageConfig tenantStorageConfig = tenantStrategy.getObBackupServiceStorageConfig();
                    ObBackupStorageBaseInfo tenantDataStorage = tenantStorageConfig.getObBackupStorageBaseInfo();
                    ObBackupStorageBaseInfo tenantLogStorage =
                        backupStorageConfigService.resolveEffectiveLogStorage(tenantStorageConfig);
                    // Per-tenant calls always pass true for skipIfAlreadySet, whatever the caller
                    // gave. The caller's flag reaches only the older-cluster branch.
                    setBackupDestination(clusterId, cluster.getObClusterId(), cluster.getName(), tenant.getObTenantId(),
                        tenant.getName(), tenantDataStorage, tenantLogStorage, true);
                } else {
                    setBackupDestination(clusterId, cluster.getObClusterId(), cluster.getName(), tenant.getObTenantId(),
                        tenant.getName(), dataStorage, logStorage, true);
                }
            }
        } else {
            physicalBackupObOpsService.setBackupDestination(clusterId, dataStorage, skipIfAlreadySet);
        }
    }

    /**
     * Overload that uses one storage for both data and log destinations of one tenant or of the
     * cluster.
     */
    public void setBackupDestination(Long clusterId, Long tenantId, ObBackupStorageBaseInfo backupStorage,
            boolean skipIfAlreadySet) {
        setBackupDestination(clusterId, tenantId, backupStorage, backupStorage, skipIfAlreadySet);
    }

    public void setBackupDestination(Long clusterId, Long tenantId, ObBackupStorageBaseInfo dataStorage,
            ObBackupStorageBaseInfo logStorage, boolean skipIfAlreadySet) {
        log.debug("set backup destination, clusterId={}, tenantId={}, backupStorage={}, skipIfAlreadySet={}",
            clusterId, tenantId, dataStorage, skipIfAlreadySet);
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            // A given tenantId sets just that tenant, without the strategy, quick-restore or
            // locked filters. Null instead covers only tenants without a strategy.
            if (tenantId != null) {
                ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
                setBackupDestination(clusterId, cluster.getObClusterId(), cluster.getName(), tenant.getObTenantId(),
                    tenant.getName(), dataStorage, logStorage, true);
            } else {
                List<ObTenantEntity> tenantList = getTenantsWithoutStrategyAndBackupSupport(clusterId);
                tenantList.forEach(tenant -> setBackupDestination(clusterId, cluster.getObClusterId(), cluster.getName(),
                    tenant.getObTenantId(), tenant.getName(), dataStorage, logStorage, true));
            }
        } else {
            physicalBackupObOpsService.setBackupDestination(clusterId, dataStorage, skipIfAlreadySet);
        }
    }

    public void setBackupDeletePolicy(Long clusterId, Long tenantId, Boolean autoDeleteExpiredBackup,
            Long recoveryWindow) {
        log.debug("set backup delete policy, clusterId={}, tenantId={}, autoDeleteExpiredBackup={}, " +
            "recoveryWindow={}", clusterId, tenantId, autoDeleteExpiredBackup, recoveryWindow);
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            // On newer clusters a null autoDeleteExpiredBackup defaults to true. Example: (null,
            // 7) sets auto-delete on with recovery window 7.
            boolean autoDeleted = Optional.ofNullable(autoDeleteExpiredBackup).orElse(true);
            if (tenantId != null) {
                // The single-tenant path goes through the tenant ops service by internal id. The
                // bulk path below calls this class's own overload by obTenantId and name.
                physicalBackupObTenantOpsService.setBackupDeletePolicy(tenantId, autoDeleted, recoveryWindow);
            } else {
                List<ObTenantEntity> tenantList = getTenantsWithoutStrategyAndBackupSupport(clusterId);
                tenantList.forEach(tenant -> setBackupDeletePolicy(clusterId, tenant.getObTenantId(),
                    tenant.getName(), autoDeleted, recoveryWindow));
            }
        } else {
            // Older clusters always get the expire days written. The auto-delete switch is changed
            // only when the caller gave a value, so null keeps the current setting.
            physicalBackupObOpsService.setBackupExpireDays(clusterId, recoveryWindow);
            if (autoDeleteExpiredBackup != null) {
                physicalBackupObOpsService.setAutoDeleteExpiredBackup(clusterId, autoDeleteExpiredBackup);
            }
        }
    }

    /**
     * Returns a map from obTenantId to the inserted data-set id. The map is empty unless the
     * trigger info is async.
     */
    public Map<Long, Long> startDataBackup(Long clusterId, Long tenantId, DataBackupTriggerInfo dataBackupTriggerInfo) {
        DataBackupMode dataBackupMode = dataBackupTriggerInfo.getDataBackupMode();
        BackupDimension backupDimension = dataBackupTriggerInfo.getBackupDimension();
        BackupTaskTriggerType triggerType = dataBackupTriggerInfo.getTriggerType();
        Map<Long, Long> dataSetIncIdMap = new HashMap<>();
        ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            // Newer clusters start the backup by tenant name with the trigger's description and
            // mode. Older clusters use the cluster-level tenant backup with the trigger's
            // backupDest.
            startDataBackup(clusterId, tenant.getName(), dataBackupTriggerInfo.description(), dataBackupMode);
        } else {
            String backupDest = dataBackupTriggerInfo.getBackupDest();
            log.info("backup tenant:{} to {}", tenant.getName(), LogMaskUtils.mask(backupDest));
            physicalBackupObOpsService.startTenantBackup(clusterId, tenant.getName(), backupDest);
        }
        if (dataBackupTriggerInfo.isAsync()) {
            // The record is inserted only after the start call returns. A failed start throws
            // first and leaves no data-set row behind.
            Long dataSetIncId =
                physicalBackupFileMetaManager.insertDataSet(cluster.getId(), cluster.getObClusterId(), tenantId,
                    tenant.getObTenantId(), backupDimension, triggerType, dataBackupMode);
            dataSetIncIdMap.put(tenant.getObTenantId(), dataSetIncId);
        }
        // Cleared on both branches, so the next read of this cluster's data-backup tasks goes to
        // the source again.
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.data-backup-task", clusterId));
        return dataSetIncIdMap;
    }

    public Map<Long, Long> startDataBackup(Long clusterId, DataBackupTriggerInfo dataBackupTriggerInfo) {
        DataBackupMode dataBackupMode = dataBackupTriggerInfo.getDataBackupMode();
        BackupDimension backupDimension = dataBackupTriggerInfo.getBackupDimension();
        BackupTaskTriggerType triggerType = dataBackupTriggerInfo.getTriggerType();
        Map<Long, Long> dataSetIncIdMap = new HashMap<>();
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        Long obClusterId = cluster.getObClusterId();
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            List<ObTenantEntity> tenantList;
            // BACKUP_NOW covers every eligible non-sys tenant. Any other trigger type covers only
            // tenants without their own strategy.
            if (triggerType == BackupTaskTriggerType.BACKUP_NOW) {
                tenantList = getTenantsWithoutSysAndBackupSupport(clusterId);
            } else {
                tenantList = getTenantsWithoutStrategyAndBackupSupport(clusterId);
            }
            // Tenants are started one by one. If one throws, earlier tenants stay started, later
            // ones are not tried, and the map and cache clear are skipped.
            tenantList.forEach(tenant -> {
                startDataBackup(clusterId, tenant.getName(), dataBackupTriggerInfo.description(), dataBackupMode);
                if (dataBackupTriggerInfo.isAsync()) {
                    Long dataSetIncId = physicalBackupFileMetaManager.insertDataSet(clusterId, obClusterId,
                        tenant.getId(), tenant.getObTenantId(), backupDimension, triggerType, dataBackupMode);
                    dataSetIncIdMap.put(tenant.getObTenantId(), dataSetIncId);
                }
            });
        } else {
            // Older clusters run one cluster-level backup. Its async record has null tenant ids
            // and is keyed by BackupConstants.SYS_TENANT_ID in the returned map.
            physicalBackupObOpsService.startDataBackup(clusterId, dataBackupMode);
            if (dataBackupTriggerInfo.isAsync()) {
                Long dataSetIncId = physicalBackupFileMetaManager.insertDataSet(clusterId, obClusterId, null, null,
                    backupDimension, triggerType, dataBackupMode);
                dataSetIncIdMap.put(BackupConstants.SYS_TENANT_ID, dataSetIncId);
            }
        }
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.data-backup-task", clusterId));
        return dataSetIncIdMap;
    }

    public void startLogBackup(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        // Newer clusters start each eligible tenant with the skip flag set, so tenants already
        // running are not sent a second start.
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            List<ObTenantEntity> tenantList = getTenantsWithoutSysAndBackupSupport(clusterId);
            tenantList.forEach(tenant -> startLogBackup(clusterId, tenant.getObTenantId(), tenant.getName(), true));
        } else {
            // On older clusters the piece switch is opened (argument 1L) only while log backup is
            // stopped. The start is then issued with true.
            if (physicalBackupObOpsService.isLogBackupStopped(clusterId)) {
                physicalBackupObOpsService.openLogBackupPieceSwitch(clusterId, 1L);
            }
            physicalBackupObOpsService.startLogBackup(clusterId, true);
        }
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.log-backup-task", clusterId));
    }

    /**
     * Same as startLogBackup(Long) but for the caller's list. The list is used as given, without
     * the sys, quick-restore or locked filters.
     */
    public void startLogBackup(Long clusterId, List<ObTenantEntity> tenantList) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            tenantList.forEach(tenant -> startLogBackup(clusterId, tenant.getObTenantId(), tenant.getName(), true));
        } else {
            if (physicalBackupObOpsService.isLogBackupStopped(clusterId)) {
                physicalBackupObOpsService.openLogBackupPieceSwitch(clusterId, 1L);
            }
            physicalBackupObOpsService.startLogBackup(clusterId, true);
        }
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.log-backup-task", clusterId));
    }

    /**
     * Acts only on newer clusters; on older ones it does nothing and clears no cache. The
     * already-started check uses obTenantId, but the start goes through the tenant ops service by
     * internal id.
     */
    public void startLogBackup(Long clusterId, Long tenantId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
            if (isTenantLogBackupStarted(clusterId, tenant.getObTenantId())) {
                log.info("start tenant log backup skipped, log backup already started, tenantId={}, tenantName={}",
                        tenantId, tenant.getName());
                return;
            }
            log.info("start tenant log backup, tenantId={}, tenantName={}", tenantId, tenant.getName());
            physicalBackupObTenantOpsService.startLogBackup(tenantId);
            // The cache is cleared only when a start was actually issued.
            cacheEventPublisher.cleanCache(CacheKey.of("cluster.log-backup-task", clusterId));
        }
    }

    /**
     * Newer clusters stop each eligible tenant with the skip flag, so tenants with no task or a
     * stopped task are left alone.
     */
    public void stopLogBackup(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            List<ObTenantEntity> tenantList = getTenantsWithoutSysAndBackupSupport(clusterId);
            tenantList.forEach(tenant -> stopLogBackup(clusterId, tenant.getObTenantId(), tenant.getName(), true));
        } else {
            physicalBackupObOpsService.stopLogBackup(clusterId, true);
        }
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.log-backup-task", clusterId));
    }

    /**
     * Same as stopLogBackup(Long) but for the caller's unfiltered list.
     */
    public void stopLogBackup(Long clusterId, List<ObTenantEntity> tenantList) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            tenantList.forEach(tenant -> stopLogBackup(clusterId, tenant.getObTenantId(), tenant.getName(), true));
        } else {
            physicalBackupObOpsService.stopLogBackup(clusterId, true);
        }
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.log-backup-task", clusterId));
    }

    public void stopLogBackup(Long clusterId, Long tenantId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
            // The suspended check comes before the stopped check. A tenant in DEFER state is
            // rejected with an error instead of being skipped or stopped.
            if (isTenantLogBackupSuspended(clusterId, tenant.getObTenantId(), tenant.getName())) {
                throw new UnexpectedException(ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED,
                        "log backup is suspended, can't stop.");
            }
            if (isTenantLogBackupStopped(clusterId, tenant.getObTenantId())) {
                log.info("stop tenant log backup skipped, log backup already started, tenantId={}, tenantName={}",
                        tenantId, tenant.getName());
                return;
            }
            log.info("stop tenant log backup, tenantId={}, tenantName={}", tenantId, tenant.getName());
            // Older clusters fall through without action, and the cache is cleared only after a
            // stop is issued.
            physicalBackupObTenantOpsService.stopLogBackup(tenant.getId());
            cacheEventPublisher.cleanCache(CacheKey.of("cluster.log-backup-task", clusterId));
        }
    }

    /**
     * Newer clusters only. A null tenantId covers tenants without a strategy. Unlike start and
     * stop, no cache key is cleared.
     */
    public void suspendLogBackup(Long clusterId, Long tenantId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            if (tenantId != null) {
                physicalBackupObTenantOpsService.suspendLogBackup(tenantId, true);
            } else {
                List<ObTenantEntity> tenantList = getTenantsWithoutStrategyAndBackupSupport(clusterId);
                tenantList.forEach(tenant -> physicalBackupObTenantOpsService.suspendLogBackup(tenant.getId(), true));
            }
        }
    }

    /**
     * Mirror of suspendLogBackup: a null tenantId covers tenants without a strategy, and no cache
     * is cleared.
     */
    public void resumeLogBackup(Long clusterId, Long tenantId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            if (tenantId != null) {
                physicalBackupObTenantOpsService.resumeLogBackup(tenantId, true);
            } else {
                List<ObTenantEntity> tenantList = getTenantsWithoutStrategyAndBackupSupport(clusterId);
                tenantList.forEach(tenant -> physicalBackupObTenantOpsService.resumeLogBackup(tenant.getId(), true));
            }
        }
    }

    public boolean isLogBackupStarted(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            List<ObTenantEntity> tenantList = getTenantsWithoutSysAndBackupSupport(clusterId);
            // allMatch returns true for an empty list, so a cluster with no eligible tenants
            // reports started. It stops querying at the first tenant that is not running.
            return tenantList.stream().allMatch(tenant -> isTenantLogBackupStarted(clusterId, tenant.getObTenantId()));
        } else {
            return physicalBackupObOpsService.isLogBackupStarted(clusterId);
        }
    }

    /**
     * Uses the caller's list as given; an empty list also yields true on newer clusters.
     */
    public boolean isLogBackupStarted(Long clusterId, List<ObTenantEntity> tenantList) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            return tenantList.stream().allMatch(tenant -> isTenantLogBackupStarted(clusterId, tenant.getObTenantId()));
        } else {
            return physicalBackupObOpsService.isLogBackupStarted(clusterId);
        }
    }

    /**
     * The internal tenantId is turned into obTenantId for the status query. On older clusters the
     * tenant is ignored and the cluster-wide state is returned.
     */
    public boolean isLogBackupStarted(Long clusterId, Long tenantId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
            return isTenantLogBackupStarted(clusterId, tenant.getObTenantId());
        } else {
            return physicalBackupObOpsService.isLogBackupStarted(clusterId);
        }
    }

    /**
     * True when every tenant has no task or a stopped one, and also for an empty list.
     */
    public boolean isLogBackupStopped(Long clusterId, List<ObTenantEntity> tenantList) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            return tenantList.stream().allMatch(tenant -> isTenantLogBackupStopped(clusterId, tenant.getObTenantId()));
        } else {
            return physicalBackupObOpsService.isLogBackupStopped(clusterId);
        }
    }

    /**
     * On older clusters tenantId is ignored and the cluster-wide stopped state is returned.
     */
    public boolean isLogBackupStopped(Long clusterId, Long tenantId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(tenantId);
            return isTenantLogBackupStopped(clusterId, tenant.getObTenantId());
        } else {
            return physicalBackupObOpsService.isLogBackupStopped(clusterId);
        }
    }

    /**
     * Restore goes to the cluster-level service on every version. The cache is cleared only if the
     * start returns without throwing.
     */
    public void startRestore(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        physicalBackupObOpsService.startRestore(clusterId, restoreTenantInfo);
        cacheEventPublisher.cleanCache(CacheKey.of("cluster.tenant-restore-task", clusterId));
    }

    /**
     * Nothing is submitted until the caller runs the returned Runnable. The restore-task cache is
     * cleared only after that run completes normally.
     */
    public Runnable prepareRestore(Long clusterId, RestoreTenantInfo restoreTenantInfo) {
        Runnable submission = physicalBackupObOpsService.prepareRestore(clusterId, restoreTenantInfo);
        return () -> {
            submission.run();
            cacheEventPublisher.cleanCache(CacheKey.of("cluster.tenant-restore-task", clusterId));
        };
    }

    /**
     * Brings a newly detected tenant in line with the cluster strategy. It sets destinations,
     * starts log backup when none is running, and applies the delete policy. Quick-restore tenants
     * and older clusters are skipped.
     */
    public void postDetectTenant(Long clusterId, Long obTenantId, String tenantName) {
        log.info("set tenant config, clusterId={}, obTenantId={}, tenantName={}", clusterId, obTenantId, tenantName);
        if (backupObOpsService.isQuickRestoreTenant(clusterId, obTenantId)) {
            log.info("skip set tenant config, quick restore tenant, clusterId={}, obTenantId={}, tenantName={}",
                clusterId, obTenantId, tenantName);
            return;
        }
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            OcpBackupStrategy backupStrategy = backupStrategyService.getClusterStrategy(clusterId);
            log.info("get backup strategy: {}", backupStrategy);
            // For a plain strategy object ObjectUtils.isNotEmpty means non-null, so a cluster
            // without a strategy leaves the tenant untouched.
            if (ObjectUtils.isNotEmpty(backupStrategy)) {
                PhysicalTenantWithSysBackupOperator operator =
                    loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
                ObBackupStorageBaseInfo backupStorage =
                    backupStrategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
                ObBackupStorageBaseInfo logStorage = backupStorageConfigService
                    .resolveEffectiveLogStorage(backupStrategy.getObBackupServiceStorageConfig());
                // Destinations are set with skip set to true, so existing matching values are
                // kept. Range attributes are still synced, as in setLogArchiveDest.
                setBackupDestination(clusterId, cluster.getObClusterId(), cluster.getName(), obTenantId, tenantName,
                    backupStorage, logStorage, true);
                log.info("set backup dest finished, clusterId={}, tenantName={}", clusterId, tenantName);
                // This uses getTenantLogBackupTask, not the latest-task query, and starts log
                // backup directly on the operator. So no skip check from startLogBackup applies,
                // and no cache key is cleared.
                Optional<ObLogBackupTask> logBackupTask = operator.getTenantLogBackupTask(
                    ObTenantLogBackupTaskQueryParam.builder().obTenantId(obTenantId).build());
                if (!logBackupTask.isPresent() || LogBackupTaskStatus.isStopped(logBackupTask.get().getStatus())) {
                    operator.startLogBackup();
                    log.info("start tenant log backup finished, clusterId={}, tenantName={}", clusterId, tenantName);
                }
                // The delete policy is written only when cleaning is enabled, always with
                // auto-delete on and the strategy's retention days as the recovery window.
                if (backupStrategy.getObBackupScheduleConfig().isCleanEnabled()) {
                    setBackupDeletePolicy(clusterId, obTenantId, tenantName, true,
                        backupStrategy.getObBackupScheduleConfig().getBackupDataRetentionDays());
                    log.info("set backup delete policy finished, clusterId={}, tenantName={}", clusterId, tenantName);
                }
            }
        } else {
            log.info("skip set tenant config, clusterId={}, tenantName={}", clusterId, tenantName);
        }
        log.info("set tenant config finished, clusterId={}, tenantName={}", clusterId, tenantName);
    }

    /**
     * Pass-through to a cluster-level operator; obTenantId is the database-side id.
     */
    public List<ObBackupPiece> getTenantFrozenLogPieceAfterTime(Long clusterId, Long obTenantId, Date createTime) {
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        return operator.getTenantFrozenLogPieceAfterTime(obTenantId, createTime);
    }

    public void setObEsiProgress(Long clusterId, Boolean enabled) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            return;
        }
        // Read through the system service. A null parameter logs a warning and returns without
        // writing anything.
        String enableObEsiProgress =
            systemPhysicalBackupObOpsService.getBackupParameter(clusterId, "enable_ob_esi_process");
        if (enableObEsiProgress == null) {
            log.warn("enable_ob_esi_process param is null, clusterId={}", clusterId);
            return;
        }
        // Boolean.parseBoolean is true only for "true" in any case, so a value like "1" counts as
        // false. Example: "True" with enabled true means no change is made.
        if (Boolean.parseBoolean(enableObEsiProgress) == enabled) {
            log.info("no need to set enable_ob_esi_process, clusterId={}, enabled={}", clusterId, enabled);
            return;
        }
        // The write goes through a login-user cluster operator, while the read above used the
        // system service.
        PhysicalBackupOperator operator = loginUserBackupObOperatorFactory.createPhysicalBackupOperator(clusterId);
        operator.setObEsiProcess(enabled);
        log.info("set enable_ob_esi_process to {} for {}", enabled, clusterId);
    }

    /**
     * Pass-through to the tenant operator's upgrade job; errors are not caught here.
     */
    public void upgradeJob(Long clusterId, String tenantName) {
        log.info("run upgrade job, clusterId={}, tenantName={}", clusterId, tenantName);
        PhysicalTenantWithSysBackupOperator operator =
            loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId, tenantName);
        operator.upgradeJob();
    }

    /**
     * Keeps the storage path's backup-range attributes matching the storage's custom range for
     * this backup type. It updates zone region or idc info, then sets the attribute or clears it
     * back to all zones. Each guard below ends the sync early with only a log line.
     */
    private void setCustomBackupRangeIfNecessary(Long clusterId, String tenantName, String newDest,
            ObBackupStorageBaseInfo backupStorage, CustomBackupType backupType) {
        // The tenant is looked up by name. Versions without backup-zone support skip the rest,
        // including the zone-info update.
        Tenant tenant = tenantService.getTenant(clusterId, tenantName);
        if (!obBackupChecker.supportBackupZone(tenant.getObVersion())) {
            log.info("tenant:{} ob version: {} not support backup zone, skip set custom backup range",
                    tenantName, tenant.getObVersion());
            return;
        }
        List<Zone> zones = tenantService.listZoneByTenantId(tenant.getId());

        CustomBackupRangeInfo customBackupRangeInfo = backupStorage.getCustomBackupRangeInfo(backupType);
        // Runs before the credential and storage-info checks, so zone info can be updated even
        // when the attribute write is later skipped.
        maintainZoneRegionIdcRelationshipIfNecessary(tenant, zones, customBackupRangeInfo);

        // Looks for a stored credential for the tenant mode's super user. Without one, the
        // attribute is neither set nor cleared.
        SearchCredentialParam searchCredentialParam = SearchCredentialParam.builder()
                .resourceType(AccessTargetType.OB)
                .clusterName(tenant.getClusterName())
                .tenantName(tenant.getName())
                .username(tenant.getMode().getSuperUser())
                .build();
        List<Credential> credentialList = credentialService.listCredentials(searchCredentialParam);
        if (CollectionUtils.isEmpty(credentialList)) {
            log.warn("tenant:{} has no root account password, skip modify attribute", tenantName);
            return;
        }

        String baseDest = StringUtils.substringBefore(newDest, "?");
        ObBackupStorageInfoQueryParam param = new ObBackupStorageInfoQueryParam();
        param.setTenantId(tenant.getObTenantId());
        param.setPath(baseDest);
        // Storage info is read through the sys tenant operator, filtered by obTenantId and path.
        // Only the first returned entry is used.
        List<ObBackupStorageInfo> storageInfoList = listBackupStorageInfo(tenant.getClusterId(), param);
        if (CollectionUtils.isEmpty(storageInfoList)) {
            log.info("set tenant:{}, path: {} is not exist in storage info, skip modify attribute", tenantName,
                    baseDest);
            return;
        }
        ObBackupStorageInfo storageInfo = storageInfoList.get(0);

        // No range configured means any existing range is reset to all zones, when the current
        // extension shows one.
        if (customBackupRangeInfo == null) {
            clearCustomBackupRangeIfNecessary(newDest, zones, tenant, storageInfo);
            log.info("tenant:{} current custom backup range is null, skip modify attribute", tenantName);
            return;
        }
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupObAccessor(tenant.getId()).backup();
        ExternalStorageDestAttributeModifyOption option = new ExternalStorageDestAttributeModifyOption();
        option.setPath(newDest);
        // The range node type is converted to the storage attribute type, and the configured node
        // list is written unchanged as the values.
        option.setAttributeType(CustomBackupRangeConverter.convertToNodeType(customBackupRangeInfo.getNodeType()));
        option.setAttributeValues(customBackupRangeInfo.getNodeList());
        backupAccessor.modifyExternalStorageDestAttribute(option);

        log.info("set tenant:{} custom backup range modify external_storage_dest_attribute done, path={}", tenantName,
                backupStorage.getCompleteStorageUrl());

    }

    /**
     * For a range whose node type is not ZONE, every tenant zone is updated with that dimension in
     * one batch. A null range, a ZONE range or no zones skip the write.
     */
    private void maintainZoneRegionIdcRelationshipIfNecessary(Tenant tenant, List<Zone> zones,
            CustomBackupRangeInfo customBackupRangeInfo) {
        if ((customBackupRangeInfo == null) || CustomBackupNodeType.ZONE.equals(customBackupRangeInfo.getNodeType())) {
            log.info("tenant:{} nodeType is zone or not set custom backup range, skip modify idc or region info",
                    tenant.getName());
            return;
        }
        if (CollectionUtils.isEmpty(zones)) {
            log.warn("tenant:{} has no zone, skip modify idc or region info", tenant.getName());
            return;
        }
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(tenant.getClusterId(),
                        tenant.getName());
        NodeType dimension = CustomBackupRangeConverter.convertToNodeType(customBackupRangeInfo.getNodeType());
        // Each zone becomes one modify option through CustomBackupRangeConverter, so the batch has
        // as many entries as the tenant has zones.
        List<ZoneInfoModifyOption> options = zones.stream().map(zone ->
                CustomBackupRangeConverter.convertToZoneInfoModifyOption(zone, dimension))
                .collect(Collectors.toList());
        operator.batchModifyZoneInfo(options);
        log.info("set tenant:{} custom backup range modify zone info done", tenant.getName());
    }


    /**
     * Resets the range to all tenant zones, but only when the storage info extension already names
     * a range key; otherwise there is nothing to clear.
     */
    private void clearCustomBackupRangeIfNecessary(String curDest, List<Zone> zones, Tenant tenant,
            ObBackupStorageInfo storageInfo) {
        if (!hasBackupZoneInfo(storageInfo)) {
            log.info("tenant:{} has no backup zone info, skip clear custom backup range", tenant.getName());
            return;
        }
        ExternalStorageDestAttributeModifyOption option = new ExternalStorageDestAttributeModifyOption();
        option.setPath(curDest);
        // Zone names are deduplicated and joined into a single value. Example: zones z1, z2, z1
        // give the one value "z1,z2" with attribute type ZONE.
        List<String> zoneNames = zones.stream().map(Zone::getName).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(zoneNames)) {
            log.warn("tenant:{} has no zone, skip set custom backup range", tenant.getName());
            return;
        }
        option.setAttributeType(NodeType.ZONE);
        option.setAttributeValues(Collections.singletonList(String.join(",", zoneNames)));
        BackupAccessor backupAccessor = backupAccessorFactory.createBackupObAccessor(tenant.getId()).backup();
        backupAccessor.modifyExternalStorageDestAttribute(option);

        log.info("set tenant:{} custom backup range clear done, path={}", tenant.getName(), LogMaskUtils.mask(curDest));
    }

    private boolean pathExistInStorageInfo(Tenant tenant, String path) {
        ObBackupStorageInfoQueryParam param = new ObBackupStorageInfoQueryParam();
        param.setTenantId(tenant.getObTenantId());
        param.setPath(path);
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(tenant.getClusterId(),
                        tenant.getName());
        List<ObBackupStorageInfo> backupStorageInfoList = operator.listBackupStorageInfo(param);
        return CollectionUtils.isNotEmpty(backupStorageInfoList);
    }

    /**
     * Always queries through the sys tenant operator of the cluster. The tenant and path filters
     * come only from param.
     */
    public List<ObBackupStorageInfo> listBackupStorageInfo(Long clusterId, ObBackupStorageInfoQueryParam param) {
        PhysicalTenantWithSysBackupOperator operator =
                loginUserBackupObOperatorFactory.createPhysicalTenantBackupOperator(clusterId,
                        BackupConstants.SYS_TENANT_NAME);
        return operator.listBackupStorageInfo(param);
    }


    /**
     * Null storage info or an empty extension means no range is recorded.
     */
    private boolean hasBackupZoneInfo(ObBackupStorageInfo storageInfo) {
        if (storageInfo == null || StringUtils.isEmpty(storageInfo.getExtension())) {
            return false;
        }
        // The extension is lower-cased before matching, while the keys from
        // CustomBackupNodeType.getKey are compared as they are.
        String extension = storageInfo.getExtension().toLowerCase();
        List<String> keys = Arrays.stream(CustomBackupNodeType.values())
                .map(CustomBackupNodeType::getKey)
                .collect(Collectors.toList());
        // A key counts only at the start or right after "&". Example: for key k, "k=v" and
        // "a=1&k=v" match, but "ak=v" does not.
        return keys.stream().anyMatch(key -> extension.startsWith(key + "=") ||
                extension.contains("&" + key + "="));
    }
}
