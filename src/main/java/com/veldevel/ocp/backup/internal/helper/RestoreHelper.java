/*
 * Validates a tenant restore request before it runs. It handles online requests, which name a
 * backup cluster and tenant, and offline requests, which carry storage details directly. Each
 * public check either returns or throws UnexpectedException with an error code. The request-based
 * overloads load clusters through the meta DAO and pass them to the overloads that take entities.
 * The checks cover caller permissions, a clash with the target tenant name, version compatibility
 * between the backup and restore clusters, storage prerequisites on the restore cluster, and
 * versions for non-full restore methods.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RestoreHelper {

    @Autowired
    protected BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;
    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Online restores read from a second cluster, so both are checked: UPDATE access on the
     * restore target and READ access on the backup source.
     */
    public void checkAuthorization(RestoreOnlineTenantRequiredParam param) {
        // resource to restore
        backupAuthorizationHelper.checkResourcesAccessible(param.getRestoreClusterId(),
                "CLUSTER:UPDATE");
        // resource of backup set
        backupAuthorizationHelper.checkResourcesAccessible(param.getBackupClusterId(),
                "CLUSTER:READ");
    }

    /**
     * Offline requests name no managed source cluster, so only UPDATE access on the restore target
     * is checked.
     */
    public void checkAuthorization(RestoreOfflineTenantRequiredParam param) {
        // resource to restore
        backupAuthorizationHelper.checkResourcesAccessible(param.getRestoreClusterId(),
                "CLUSTER:UPDATE");
    }

    public void checkTenantNotExists(RestoreOnlineTenantRequiredParam param) throws UnexpectedException {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        checkTenantNotExists(cluster, param.getRestoreTenantInfoParam().getName());
    }

    public void checkTenantNotExists(RestoreOfflineTenantRequiredParam param) throws UnexpectedException {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        checkTenantNotExists(cluster, param.getRestoreTenantInfoParam().getName());
    }

    /**
     * Throws when the meta store already records a tenant with this name in the cluster, and the
     * error carries the tenant and cluster names. A null cluster fails at getId before any lookup.
     */
    public void checkTenantNotExists(ObClusterEntity cluster, String tenantName) throws UnexpectedException {
        boolean restoreTenantExisted = backupOcpMetaDaoManager.isTenantExist(
                cluster.getId(), tenantName);
        if (restoreTenantExisted) {
            throw new UnexpectedException(
                    ErrorCodes.BACKUP_RESTORE_TENANT_IS_EXISTED, new Object[] {
                            tenantName, cluster.getName()
                    });
        }
    }

    public void checkRestoreClusterVersion(ObClusterEntity backupObCluster, ObClusterEntity restoreObCluster) throws UnexpectedException {
        // When this property is off, none of the version rules below run and the request passes.
        if (!propertyManager.isRestoreClusterVersionCheckEnabled()) {
            log.info("restore cluster version check is disabled, skip check");
            return;
        }

        String backupObVersion = backupObCluster.getObVersion();
        String restoreObVersion = restoreObCluster.getObVersion();
        if (ObSdkUtils.versionBefore(restoreObVersion, backupObVersion)) {
            // require restore ob cluster version must not lower than backup ob cluster version
            // assert backupObVersion <= restoreObVersion
            throw new UnexpectedException(
                    ErrorCodes.BACKUP_RESTORE_TARGET_CLUSTER_VERSION_CANNOT_BE_LOWER_THAN_SOURCE_CLUSTER,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), restoreObVersion, backupObCluster.getName(), backupObCluster.getId(), backupObVersion});
        }

        if (ObSdkUtils.versionBefore(backupObVersion, "4.0.0.0") && ObSdkUtils.versionAfter(restoreObVersion, "4.0.0.0")) {
            // ob3.x can NOT restore to ob4.x and higher
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_CANNOT_RESTORE_TO_TARGET_CLUSTER,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), restoreObVersion});
        }

        if (ObSdkUtils.versionAfter(backupObVersion, "4.0.0.0") && ObSdkUtils.versionBefore(backupObVersion, "4.1.0.0") &&
                ObSdkUtils.versionAfter(restoreObVersion, "4.1.0.0")) {
            // ob4.0.x can NOT restore to ob4.1.x and higher
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_CANNOT_RESTORE_TO_TARGET_CLUSTER,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), restoreObVersion});
        }

        // Backups from 4.1.x fall outside both this window and the one above, so only the first
        // two rules limit them.
        if (ObSdkUtils.versionAfter(backupObVersion, "4.2.0.0") && ObSdkUtils.versionBefore(backupObVersion, "4.3.0.0") &&
                ObSdkUtils.versionAfter(restoreObVersion, "4.3.0.0")) {
            // ob4.2.x can NOT restore to ob4.3.x and higher
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_CANNOT_RESTORE_TO_TARGET_CLUSTER,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), restoreObVersion});
        }
    }

    public void checkRestoreClusterVersion(RestoreOnlineTenantRequiredParam param) throws UnexpectedException {
        ObClusterEntity backupObCluster = backupOcpMetaDaoManager.getClusterByClusterId(
                param.getBackupClusterId());

        // Version rules apply only when the backup cluster's ability resolves to PHYSICAL_BACKUP.
        // For any other ability, the restore cluster is not even loaded.
        BackupAbility backupAbility = backupAbilityUtils.getBackupAbility(backupObCluster.getId(),
                backupObCluster.getObVersion());
        if (backupAbility == BackupAbility.PHYSICAL_BACKUP) {
            ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(
                    param.getRestoreClusterId());

            checkRestoreClusterVersion(backupObCluster, restoreObCluster);
        }
    }

    public void checkRestoreClusterVersion(RestoreOfflineTenantRequiredParam restoreOfflineTenantRequiredParam) throws UnexpectedException {
        // The offline backup cluster is matched by its OB cluster id and name. When the meta store
        // has no such cluster, the version check is skipped entirely.
        Optional<ObClusterEntity> clusterOptional = backupOcpMetaDaoManager.getClusterByObClusterIdAndName(restoreOfflineTenantRequiredParam.getBackupObClusterId(), restoreOfflineTenantRequiredParam.getBackupClusterName());
        // UnexpectedException is thrown inside this lambda, and a Consumer cannot declare checked
        // exceptions, so it must be unchecked. It propagates out of ifPresent to the caller.
        clusterOptional.ifPresent(backupObCluster -> {
            BackupAbility backupAbility = backupAbilityUtils.getBackupAbility(backupObCluster.getId(), backupObCluster.getObVersion());
            if (backupAbility == BackupAbility.PHYSICAL_BACKUP) {
                ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(restoreOfflineTenantRequiredParam.getRestoreClusterId());
                checkRestoreClusterVersion(backupObCluster, restoreObCluster);
            }
        });
    }

    public void checkRestoreObjectStorage(RestoreOnlineTenantRequiredParam param) throws UnexpectedException {
        // The priority strategy for the backup cluster and tenant supplies the storage
        // configuration that the next overload checks.
        OcpBackupStrategy backupStrategy = backupStrategyService.nullSafeGetPriorityStrategy(
                new ObBackupObject(param.getBackupClusterId(), param.getBackupTenantId()));
        checkRestoreObjectStorage(param, backupStrategy);
    }

    public void checkRestoreObjectStorage(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) throws UnexpectedException {

        // Data storage is always checked. The log storage resolved from the same config is checked
        // only when it is a different object.
        ObBackupServiceStorageConfig storageConfig = backupStrategy.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        checkRestoreObjectStorage(param.getRestoreClusterId(), dataStorage);

        // only check log storage again when it is not the data storage itself
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        // This is a reference comparison, so an equal but separate log storage object is checked a
        // second time. That only repeats the same cluster checks.
        if (logStorage != dataStorage) {
            checkRestoreObjectStorage(param.getRestoreClusterId(), logStorage);
        }
    }

    public void checkRestoreObjectStorage(RestoreOfflineTenantRequiredParam param) throws UnexpectedException {

        // data storage
        ObBackupStorageBaseInfo dataStorage = param.getObBackupStorageBaseInfo();
        checkRestoreObjectStorage(param.getRestoreClusterId(), dataStorage);

        // log storage
        ObBackupServiceStorageConfig storageConfig = ObBackupServiceStorageConfig.builder()
                .storageId(param.getStorageId())
                .obBackupStorageBaseInfo(dataStorage)
                .logStorageMode(param.getLogStorageMode())
                .logBackupStorageBaseInfo(param.getLogBackupStorageBaseInfo())
                .build();
        ObBackupStorageBaseInfo logStorage = backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        if (logStorage != dataStorage) {
            checkRestoreObjectStorage(param.getRestoreClusterId(), logStorage);
        }
    }

    /**
     * A null storage is ignored. Storage that is neither OBS nor S3 adds no prerequisite on the
     * restore cluster.
     */
    private void checkRestoreObjectStorage(Long restoreClusterId, ObBackupStorageBaseInfo storage) {
        if (storage == null) {
            return;
        }
        if (storage.isObs()) {
            checkObsRestore(restoreClusterId);
        } else if (storage.isS3()) {
            checkS3Restore(restoreClusterId);
        }
    }

    public void checkObsRestore(Long clusterId) throws UnexpectedException {
        ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        // Only servers whose inner status is ACTIVE count, and their host ids keep the stream's
        // order.
        List<Long> hostIdList = restoreObCluster.getServers().stream()
                .filter(server -> ObServerInnerStatus.ACTIVE.equals(server.getInnerStatus()))
                .map(ObServerEntity::getHostId).collect(Collectors.toList());
        // With no active server there is no host to inspect, so the check passes without error.
        if (CollectionUtils.isEmpty(hostIdList)) {
            return;
        }
        // the obs package is checked on the first active server's host
        List<PackageInfo> packageInfos = hostOperationService.getPackageInfo(hostIdList.get(0),
                "oceanbase-huaweicloud-obs");
        // An empty package list is treated as the package not being installed on that host.
        if (CollectionUtils.isEmpty(packageInfos)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TARGET_CLUSTER_NOT_INSTALL_HUAWEICLOUD_OBS_RPM,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), "oceanbase-huaweicloud-obs"});
        }
        String minObBuildVersion = ClusterModelMapper.calcMinObBuildVersion(restoreObCluster);
        if (ObSdkUtils.versionAfter(minObBuildVersion, "3.2.3.2-105000062022090916") && ObSdkUtils.versionBefore(minObBuildVersion, "4.0.0.0")) {
            String enableObEsiProcess = physicalBackupObOpsService.getBackupParameter(clusterId,
                    "enable_ob_esi_process");
            // parseBoolean returns false for null or for any text other than "true" (case
            // ignored), so a missing or unreadable parameter also throws.
            if (!Boolean.parseBoolean(enableObEsiProcess)) {
                throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_ENABLE_OB_ESI_PROCESS_PARAMETER_DISABLED,
                        new Object[] {});
            }
        }
    }

    public void checkS3Restore(Long clusterId) throws UnexpectedException {
        ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionAfter(restoreObCluster.getObVersion(), "4.2.2.0") && ObSdkUtils.versionBefore(restoreObCluster.getObVersion(), "4.2.3.1")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_CANNOT_RESTORE_TO_TARGET_CLUSTER,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), restoreObCluster.getObVersion()});
        }

        if (ObSdkUtils.versionAfter(restoreObCluster.getObVersion(), "4.3.0.0") && ObSdkUtils.versionBefore(restoreObCluster.getObVersion(), "4.3.1.0")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_CANNOT_RESTORE_TO_TARGET_CLUSTER,
                    new Object[] {restoreObCluster.getName(), restoreObCluster.getId(), restoreObCluster.getObVersion()});
        }
    }

    public void checkRestoreQuickVersion(RestoreOnlineTenantRequiredParam param) {
        RestoreMethod restoreMethod = param.getRestoreTenantInfoParam().getRestoreMethod();
        if (restoreMethod == null || RestoreMethod.full.equals(restoreMethod)) {
            return;
        }
        // On the online path this requirement applies only to whole-tenant restores. Any other
        // restore object type returns before the clusters are loaded.
        if (!RestoreObjectType.TENANT.getValue().equals(param.getRestoreObj())) {
            return;
        }
        ObClusterEntity backupObCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getBackupClusterId());
        if (ObSdkUtils.versionBefore(backupObCluster.getObVersion(), "4.3.3.0")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_VERSION_CANNOT_BE_LOWER_THAN,
                    new Object[] {"4.3.3.0"});
        }
        ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        if (ObSdkUtils.versionBefore(restoreObCluster.getObVersion(), "4.3.3.0")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TARGET_CLUSTER_VERSION_CANNOT_BE_LOWER_THAN,
                    new Object[] {"4.3.3.0"});
        }
    }

    public void checkRestoreQuickVersion(RestoreOfflineTenantRequiredParam param) {
        RestoreMethod restoreMethod = param.getRestoreTenantInfoParam().getRestoreMethod();
        if (restoreMethod == null || RestoreMethod.full.equals(restoreMethod)) {
            return;
        }
        // On the offline path there is no object-type filter. The source check runs only when the
        // backup cluster is known to the meta store, while the target is always checked.
        Optional<ObClusterEntity> clusterOptional = backupOcpMetaDaoManager.getClusterByObClusterIdAndName(param.getBackupObClusterId(), param.getBackupClusterName());
        clusterOptional.ifPresent(backupObCluster -> {
            if (ObSdkUtils.versionBefore(backupObCluster.getObVersion(), "4.3.3.0")) {
                throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_SOURCE_CLUSTER_VERSION_CANNOT_BE_LOWER_THAN,
                        new Object[] {"4.3.3.0"});
            }
        });

        ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        if (ObSdkUtils.versionBefore(restoreObCluster.getObVersion(), "4.3.3.0")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TARGET_CLUSTER_VERSION_CANNOT_BE_LOWER_THAN,
                    new Object[] {"4.3.3.0"});
        }
    }
}
