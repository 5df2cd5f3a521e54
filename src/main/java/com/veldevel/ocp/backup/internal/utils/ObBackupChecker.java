/*
 * Validates backup strategy requests and immediate-backup requests before they run, throwing an
 * UnexpectedException with an error code whenever a rule fails. It reads cluster and tenant
 * metadata and gates features by OB version: storage type, independent log storage, advanced
 * storage options, custom backup ranges, secondary backup and tenant backup. Both request types
 * pass through the same private steps: storage base info, then log storage, then custom range.
 * Other checks touch live systems: they probe storage reachability and emptiness, and compare a
 * standby tenant's current log archive destination. The class keeps no state of its own, but
 * checkStorageBaseInfo trims the storage URL inside the request object it is given.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.utils.OssUtils.OssPath;
import com.veldevel.ocp.backup.enums.BackupScheduleMode;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.PhysicalBackupAbility;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParser;
import com.veldevel.ocp.backup.internal.helper.config.AdvancedConfig;
import com.veldevel.ocp.backup.internal.helper.config.AdvancedConfigValue;
import com.veldevel.ocp.backup.internal.helper.config.AdvancedConfigsHelper;
import com.veldevel.ocp.backup.internal.helper.config.ValidateResult;
import com.veldevel.ocp.backup.internal.operation.BackupStorageComparator;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.model.ObBackupStorageDestInfo;
import com.veldevel.ocp.backup.internal.operation.utils.BackupAssistantService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.BackupAdvancedConfigInfo;
import com.veldevel.ocp.backup.model.dto.CustomBackupRangeInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObSecondaryBackupScheduleConfig;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ObBackupChecker {

    /**
     * Reads cluster and tenant entities, including status, lock flag and OB version, for most
     * checks here.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    /**
     * Reports per-cluster backup abilities, used to gate the backup mode and secondary backup.
     */
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;
    @Autowired
    private HostService hostService;
    /**
     * Returns the cluster model with its OB version; used wherever a check filters clusters by
     * version.
     */
    @Autowired
    private ClusterService clusterService;
    /**
     * Supplies the advanced options each OB version and storage type allows, and evaluates
     * dependencies between options.
     */
    @Autowired
    private AdvancedConfigsHelper advancedConfigsHelper;
    @Autowired
    private BackupAssistantService backupAssistantService;
    /**
     * Holds the switch that turns the standby-tenant archive check on or off.
     */
    @Autowired
    private PropertyManager propertyManager;
    /**
     * Resolves which storage the log archive actually uses for a given storage config.
     */
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Passes only when the stored cluster status both allows a connection and is not marked
     * unavailable. Failing either one raises OB_CLUSTER_CAN_NOT_ACCESS.
     */
    public void checkClusterAccessible(ObBackupObject obBackupObject) throws UnexpectedException {
        ObClusterEntity obClusterEntity = backupOcpMetaDaoManager.getClusterByClusterId(obBackupObject.getClusterId());
        ObClusterStatus obClusterStatus = obClusterEntity.getStatus();
        ExceptionUtils.require(obClusterStatus.canBeConnected() && !obClusterStatus.isUnavailable(), ErrorCodes.OB_CLUSTER_CAN_NOT_ACCESS);
    }

    /**
     * Rejects clusters whose stored OB version string equals "0.5", ignoring case. Any other
     * version passes this check.
     */
    public void checkObBackupObject(ObBackupObject obBackupObject) throws UnexpectedException {
        ObClusterEntity obClusterEntity = backupOcpMetaDaoManager.getClusterByClusterId(obBackupObject.getClusterId());
        if ("0.5".equalsIgnoreCase(obClusterEntity.getObVersion())) {
            throw new UnexpectedException(ErrorCodes.BACKUP_NOT_SUPPORT_FOR_OLD_OB, obClusterEntity.getObVersion());
        }
    }

    /**
     * True only if the cluster id appears in the overview list, which the DAO builds with
     * authorization applied. A cluster the user cannot see returns false, and so does a null id.
     */
    public boolean canAccessCluster(Long clusterId) {
        return backupOcpMetaDaoManager.getClusterOverviewListWithAuth().stream()
                .filter(cluster -> cluster.getId().equals(clusterId)).findAny().isPresent();
    }

    /**
     * Asks each object's cluster whether its backup ability supports the requested mode. All
     * failing objects go into one error, joined as "[a, b]" through toErrorString, so the caller
     * sees every offender at once.
     */
    public void checkBackupStrategyParam(ObBackupStrategyParam obBackupStrategyParam) throws UnexpectedException {
        List<ObBackupObject> notSupportedObjectList = obBackupStrategyParam.getObBackupObjectList().stream()
                .filter(obBackupObject -> !backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId()).support(obBackupStrategyParam.getBackupMode()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notSupportedObjectList)) {
            String notSupportedObjectListStr = notSupportedObjectList.stream()
                    .map(ObBackupObject::toErrorString).collect(Collectors.joining(", ", "[", "]"));
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_OB_NOT_SUPPORT_BACKUP_MODE,
                    notSupportedObjectListStr, obBackupStrategyParam.getBackupMode());
        }
    }

    /**
     * Validates a strategy request's storage in a fixed order: data storage base info, then log
     * storage, which must carry an alarm threshold here, then custom ranges, including those on
     * the secondary storage. The first failure stops the chain.
     */
    public void checkBackupStorageType(ObBackupStrategyParam param) {
        BackupMode backupMode = param.getBackupMode();
        List<ObBackupObject> obBackupObjectList = param.getObBackupObjectList();
        ObBackupServiceStorageConfig storageConfig = param.getObBackupServiceStorageConfig();
        checkStorageBaseInfo(backupMode, obBackupObjectList, storageConfig.getObBackupStorageBaseInfo());
        checkLogStorageConfig(backupMode, obBackupObjectList, storageConfig, true);
        checkCustomBackupRange(param);
    }

    /**
     * Runs the type and version gate, the COS endpoint check and the advanced-option check, then
     * trims the URL in place. Later steps therefore see the trimmed URL. The log storage reuses
     * this method, so it gets the same rules.
     */
    private void checkStorageBaseInfo(BackupMode backupMode, List<ObBackupObject> obBackupObjectList,
        ObBackupStorageBaseInfo storageBaseInfo) {
        checkBackupStorageType(storageBaseInfo.getBackupStorageType(), backupMode, obBackupObjectList);
        checkEndpointPort(storageBaseInfo);
        checkAdvancedConfig(obBackupObjectList, storageBaseInfo);
        storageBaseInfo.setStorageUrl(StringUtils.trim(storageBaseInfo.getStorageUrl()));
    }

    private void checkLogStorageConfig(BackupMode backupMode, List<ObBackupObject> obBackupObjectList,
        ObBackupServiceStorageConfig storageConfig, boolean requireAlarmThreshold) {
        LogStorageMode mode = storageConfig.getLogStorageMode();
        ObBackupStorageBaseInfo logStorage = storageConfig.getLogBackupStorageBaseInfo();
        Long logAlarmThreshold = storageConfig.getLogAlarmStoragePercentageThreshold();
        // A log storage or a threshold counts as log detail; either one is enough to reject a
        // non-independent mode.
        boolean hasLogDetails = logStorage != null || logAlarmThreshold != null;
        if (backupMode != BackupMode.PHYSICAL_BACKUP) {
            ExceptionUtils.require(mode != LogStorageMode.INDEPENDENT && !hasLogDetails,
                 ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logStorageMode");
            return;
        }
        if (mode == null || mode == LogStorageMode.SAME_AS_DATA) {
            ExceptionUtils.require(!hasLogDetails, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                 "logBackupStorageBaseInfo");
            return;
        }
        ExceptionUtils.require(mode == LogStorageMode.INDEPENDENT, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
             "logStorageMode");

        backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        BackupStorageType logStorageType = logStorage.getBackupStorageType();
        List<String> unsupportedVersions = obBackupObjectList.stream().map(ObBackupObject::getClusterId)
             .map(clusterService::nullSafeGetCluster)
             .map(Cluster::getObVersion)
             .filter(version -> ObVersion.compareShortVersion(version, "4.0.0.0") < 0)
             .collect(Collectors.toList());
        ExceptionUtils.require(unsupportedVersions.isEmpty(),
             ErrorCodes.BACKUP_OB_VERSION_NOT_SUPPORT_THIS_TYPE_STORAGE, unsupportedVersions, logStorageType.getValue());
        checkStorageBaseInfo(backupMode, obBackupObjectList, logStorage);

        // S3 returns before the threshold checks, so a threshold sent with S3 fails even when one
        // would otherwise be required.
        if (logStorageType == BackupStorageType.BACKUP_STORAGE_S3) {
            ExceptionUtils.require(logAlarmThreshold == null,
                 ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logAlarmStoragePercentageThreshold");
            return;
        }
        if (requireAlarmThreshold) {
            ExceptionUtils.require(logAlarmThreshold != null,
                 ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logAlarmStoragePercentageThreshold");
        }
        if (logAlarmThreshold != null) {
            ExceptionUtils.require(logAlarmThreshold >= 1 && logAlarmThreshold <= 100,
                 ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                 "logAlarmStoragePercentageThreshold");
        }
    }

    /**
     * Entry point that checks only the data storage's advanced options, for every object in the
     * strategy.
     */
    public void checkAdvancedConfig(ObBackupStrategyParam param) {
        checkAdvancedConfig(param.getObBackupObjectList(), param.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo());
    }

    /**
     * With no advanced options there is nothing to check, so the cluster lookups are skipped.
     * Otherwise each backup object's cluster is checked, because the allowed options depend on
     * that cluster's OB version.
     */
    public void checkAdvancedConfig(List<ObBackupObject> obBackupObjectList, ObBackupStorageBaseInfo storageBaseInfo) {
        List<BackupAdvancedConfigInfo> advancedConfigs = storageBaseInfo.getAdvancedConfigList();
        if (CollectionUtils.isEmpty(advancedConfigs)) {
            return;
        }
        BackupStorageType storageType = storageBaseInfo.getBackupStorageType();
        for (ObBackupObject backupObject : obBackupObjectList) {
            checkAdvancedConfigForBackupObject(backupObject, storageType, advancedConfigs);
        }
    }

    /**
     * For each saved option, the name and values are checked first, and only then the
     * dependencies. An unknown name therefore raises the key error before any dependency error.
     */
    private void checkAdvancedConfigForBackupObject(ObBackupObject backupObject, BackupStorageType storageType,
                                                    List<BackupAdvancedConfigInfo> savedConfigs) {
        Cluster cluster = clusterService.nullSafeGetCluster(backupObject.getClusterId());
        List<AdvancedConfig> supportedConfigs = advancedConfigsHelper.getConfigs(cluster.getObVersion(), storageType);

        // check whether saved config is supported by the cluster
        Map<String, List<String>> supportedConfigSimpleMap = converToConfigMap(supportedConfigs);
        for (BackupAdvancedConfigInfo savedConfig : savedConfigs) {
            validateAdvancedConfig(savedConfig, cluster, supportedConfigSimpleMap);
            validateAdvancedConfigDependency(savedConfig, savedConfigs, supportedConfigs);
        }
    }

    /**
     * Rebuilds the name maps on every call; for duplicate names, the first entry wins. A saved
     * option with no supported definition is skipped, though validateAdvancedConfig has already
     * rejected that case. The helper checks the definition's dependencies against every saved
     * option, and its message goes into the error.
     */
    private void validateAdvancedConfigDependency(BackupAdvancedConfigInfo savedConfig,
                                                  List<BackupAdvancedConfigInfo> savedConfigs,
                                                  List<AdvancedConfig> supportedConfigs) {
        Map<String, AdvancedConfig> supportedConfigMap = supportedConfigs.stream()
                .collect(Collectors.toMap(AdvancedConfig::getName, Function.identity(), (k1, k2) -> k1));
        Map<String, List<String>> savedConfigMap = savedConfigs.stream()
                .collect(Collectors.toMap(BackupAdvancedConfigInfo::getName, BackupAdvancedConfigInfo::getValues, (k1, k2) -> k1));

        AdvancedConfig supportedConfig = supportedConfigMap.get(savedConfig.getName());
        if (supportedConfig == null) {
            return;
        }

        ValidateResult validateResult = advancedConfigsHelper.validateDependency(supportedConfig.getDependencies(), savedConfigMap);
        if (!validateResult.isSatisfied()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_ADVANCED_CONFIG_DEPEND_ON_OTHER_CONFIG,
                    savedConfig.getName(), validateResult.getMessage());
        }
    }

    /**
     * Fails with the key error when the option is unknown or allows no values. Otherwise all
     * requested values the option does not allow go into one error. For example, values [a, b]
     * against allowed [a] report "b".
     */
    private void validateAdvancedConfig(BackupAdvancedConfigInfo config, Cluster cluster,
                                        Map<String, List<String>> supportedConfigMap) {

        String configName = config.getName();
        List<String> configValues = config.getValues();
        List<String> supportedValues = supportedConfigMap.get(configName);
        if (CollectionUtils.isEmpty(supportedValues)) {
            throw new UnexpectedException(
                    ErrorCodes.BACKUP_OB_NOT_SUPPORT_ADVANCED_CONFIG_KEY,
                    cluster.getObVersion(),
                    configName);
        }
        List<String> unsupportedValues = configValues.stream()
                .filter(value -> !supportedValues.contains(value)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(unsupportedValues)) {
            throw new UnexpectedException(
                    ErrorCodes.BACKUP_OB_NOT_SUPPORT_ADVANCED_CONFIG_VALUE,
                    cluster.getObVersion(),
                    configName,
                    StringUtils.join(unsupportedValues, ","));
        }
    }

    /**
     * Flattens each definition to its name and allowed value strings. A null value list becomes
     * empty, so validateAdvancedConfig treats that option as unsupported. A later definition with
     * the same name replaces an earlier one.
     */
    private Map<String, List<String>> converToConfigMap(List<AdvancedConfig> configs) {
        if (CollectionUtils.isEmpty(configs)) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> configMap = new HashMap<>();
        for (AdvancedConfig config : configs) {
            List<String> values = Optional.ofNullable(config.getValues()).orElse(Collections.emptyList())
                    .stream().map(AdvancedConfigValue::getValue)
                    .collect(Collectors.toList());
            configMap.put(config.getName(), values);
        }
        return configMap;
    }

    /**
     * Same order as the strategy variant, applied to the single object of an immediate backup. No
     * alarm threshold is required, and only the data storage's custom ranges are checked.
     */
    public void checkBackupStorageType(BackupNowParam param) {
        ObBackupStorageBaseInfo obBackupStorageBaseInfo = param.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
        BackupMode backupMode = param.getBackupMode();
        List<ObBackupObject> obBackupObjectList = Collections.singletonList(param.getObBackupObject());
        checkStorageBaseInfo(backupMode, obBackupObjectList, obBackupStorageBaseInfo);
        checkLogStorageConfig(backupMode, obBackupObjectList,
            param.getObBackupServiceStorageConfig(), false);
        checkCustomBackupRange(backupMode, obBackupObjectList, obBackupStorageBaseInfo.getCustomBackupRangeList());
    }

    private boolean checkCosBackupVersion(String obVersion) {
        // !(obVersion < 2.2.76) && !(4.0.0.0 <= obVersion < 4.2.1.0)
        if (ObSdkUtils.versionBefore(obVersion, "2.2.76")) {
            return false;
        }
        // 4.0.0.0 <= obVersion < 4.2.1.0
        if (ObSdkUtils.versionAfter(obVersion, "4.0.0.0") && ObSdkUtils.versionBefore(obVersion, "4.2.1.0")) {
            return false;
        }
        return true;
    }

    /**
     * OBS is gated on the cluster's minimum build version as well as its OB version. A build
     * before the fixed build threshold fails, and so does any OB version after 4.0.0.0.
     */
    private boolean checkObsBackupVersion(String obVersion, String buildVersion) {
        // !(obbuild < 3.2.3.2-105000062022090916)
        if (ObSdkUtils.versionBefore(buildVersion,
                "3.2.3.2-105000062022090916")) {
            return false;
        }
        // !(obVersion > 4.0.0.0)
        if (ObSdkUtils.versionAfter(obVersion, "4.0.0.0")) {
            return false;
        }
        return true;
    }

    private boolean checkS3BackupVersion(String obVersion) {
        // obVersion >= 4.2.1.7
        if (ObSdkUtils.versionBefore(obVersion, "4.2.1.7")) {
            return false;
        }
        // 4.2.2.0 <= obVersion < 4.2.3.1
        if (ObSdkUtils.versionAfter(obVersion, "4.2.2.0") && ObSdkUtils.versionBefore(obVersion, "4.2.3.1")) {
            return false;
        }
        // 4.3.0.0 <= obVersion < 4.3.1.0
        if (ObSdkUtils.versionAfter(obVersion, "4.3.0.0") && ObSdkUtils.versionBefore(obVersion, "4.3.1.0")) {
            return false;
        }
        return true;
    }

    /**
     * COS, OBS and S3 each require physical backup, and each gathers the versions its gate
     * rejects. Every other storage type leaves the list empty and passes. All offending versions
     * are reported in one error, tagged with the storage type value.
     */
    private void checkBackupStorageType(BackupStorageType storageType, BackupMode backupMode,
            List<ObBackupObject> obBackupObjectList) {
        List<String> invalidObVersions;
        if (storageType == BackupStorageType.BACKUP_STORAGE_COS) {
            ExceptionUtils.require(backupMode == BackupMode.PHYSICAL_BACKUP,
                    ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_THIS_TYPE_STORAGE, storageType.getValue());
            invalidObVersions = obBackupObjectList.stream().map(ObBackupObject::getClusterId)
                    .map(clusterService::nullSafeGetCluster)
                    .map(Cluster::getObVersion)
                    .filter(obVersion -> !this.checkCosBackupVersion(obVersion))
                    .collect(Collectors.toList());
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_OBS) {
            ExceptionUtils.require(backupMode == BackupMode.PHYSICAL_BACKUP,
                    ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_THIS_TYPE_STORAGE, storageType.getValue());
             invalidObVersions = obBackupObjectList.stream().map(ObBackupObject::getClusterId)
                     .map(clusterService::nullSafeGetCluster)
                     .map(cluster -> {
                         // Computes the minimum build version on the cluster model; the next line
                         // reads it from there.
                         ClusterModelMapper.calcMinObBuildVersion(cluster);
                         String buildVersion = cluster.getMinObBuildVersion();
                         if (!this.checkObsBackupVersion(cluster.getObVersion(), buildVersion)) {
                             // For OBS the error lists build versions rather than OB versions,
                             // since the build is what the gate compares.
                             return buildVersion;
                         }
                         return null;
                     })
                     .filter(Objects::nonNull)
                     .collect(Collectors.toList());
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_S3) {
            ExceptionUtils.require(backupMode == BackupMode.PHYSICAL_BACKUP,
                    ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_THIS_TYPE_STORAGE, storageType.getValue());
             invalidObVersions = obBackupObjectList.stream().map(ObBackupObject::getClusterId)
                     .map(clusterService::nullSafeGetCluster)
                     .map(Cluster::getObVersion)
                     .filter(obVersion -> !this.checkS3BackupVersion(obVersion))
                     .collect(Collectors.toList());
        } else {
            invalidObVersions = new ArrayList<>();
        }
        ExceptionUtils.require(invalidObVersions.isEmpty(),
                ErrorCodes.BACKUP_OB_VERSION_NOT_SUPPORT_THIS_TYPE_STORAGE,
                invalidObVersions,
                storageType.getValue());
    }

    /**
     * Tenant-level backup needs a cluster version of at least 3.2.2. Anything older fails with its
     * version in the error.
     */
    public void checkSupportTenantBackup(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "3.2.2")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_OB_VERSION_NOT_SUPPORT_TENANT_BACKUP, cluster.getObVersion());
        }
    }

    /**
     * Checks in order: physical mode, then the version floor, then, on 4.0 and above, that the
     * tenant is neither being created nor locked. The cluster entity is read again here,
     * separately from checkSupportTenantBackup.
     */
    public void checkTenantBackupParam(BackupNowParam param) {
        ExceptionUtils.require(param.getBackupMode() == BackupMode.PHYSICAL_BACKUP,
            ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_TENANT_BACKUP);
        checkSupportTenantBackup(param.getObBackupObject().getClusterId());
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getObBackupObject().getClusterId());
        // 4.0 及其以上租户需要检查租户状态和锁状态
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(param.getObBackupObject().getTenantId());
            if (TenantStatus.CREATING == tenant.getStatus()) {
                throw new UnexpectedException(ErrorCodes.BACKUP_TENANT_CREATING_NOT_SUPPORT);
            }
            if (tenant.getLocked()) {
                throw new UnexpectedException(ErrorCodes.BACKUP_TENANT_LOCKED_NOT_SUPPORT, tenant.getName());
            }
        }
    }

    public void checkClusterBackupParam(BackupNowParam param) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getObBackupObject().getClusterId());
        // 4.0 及其以上租户需要检查有可以备份的租户
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
            List<ObTenantEntity> tenants = backupOcpMetaDaoManager.getTenantListByClusterId(param.getObBackupObject().getClusterId());
            // findAny only tests for presence. The check passes when at least one tenant is
            // neither sys nor locked; a cluster with only sys and locked tenants fails.
            tenants.stream()
                .filter(tenant -> !BackupConstants.SYS_TENANT_NAME.equals(tenant.getName()))
                .filter(tenant -> !tenant.getLocked())
                .findAny().orElseThrow(() -> new UnexpectedException(ErrorCodes.BACKUP_NO_TENANTS_TO_BACKUP));
        }
    }

    /**
     * Rejects an immediate-backup path equal to the strategy storage, or one under the strategy's
     * per-cluster directory. For example, with strategy "b/x" and cluster "c1", "b/x/c1/t" becomes
     * "b/x/c1/t/", which starts with "b/x/c1/" and fails. "b/x/c10" gives "b/x/c10/" and passes;
     * the added slashes stop sibling names from matching as prefixes.
     */
    public void checkExcludeFromBackupStrategy(ObBackupStorageBaseInfo backupStrategyStorage,
            ObBackupStorageBaseInfo backupNowStorage, String clusterName) {
        String backupStrategyStorageUrl = String.join("/", backupStrategyStorage.getSanitizedStorageUrl(), clusterName);
        String backupNowStorageUrl = backupNowStorage.getSanitizedStorageUrl().concat("/");
        if (backupStrategyStorage.equalsAfterSanitized(backupNowStorage)
                || backupNowStorageUrl.startsWith(backupStrategyStorageUrl.concat("/"))) {
            throw new UnexpectedException(ErrorCodes.BACKUP_TENANT_BACKUP_CANNOT_BACKUP_TO_STRATEGY_DIRECTORY_OR_SUBDIRECTORY,
                    backupStrategyStorage.getSanitizedCompleteStorageUrl(),
                    backupStrategyStorage.getBackupStorageType().getPrefix() + backupStrategyStorageUrl);
        }
    }

    /**
     * An exception from the probe and a false result give the same error code, carrying the host
     * description and the URL. Only the exception case logs a stack trace.
     */
    public void checkStorageAccessible(BackupStorageConnectInfo connectInfo, BackupFileParser backupFileParser) {
        String url = connectInfo.getUri();
        boolean testResult;
        try {
            testResult = backupFileParser.testStorage(url);
        } catch (Exception e) {
            log.error("test storage config failed, unknown exception", e);
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL, buildHostInfo(connectInfo), url);
        }
        if (testResult) {
            log.info("test storage config passed");
        } else {
            log.error("test storage config failed, directory not exists: {}", url);
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL, buildHostInfo(connectInfo), url);
        }
    }

    private String buildHostInfo(BackupStorageConnectInfo connectInfo) {
        // OSS, and any storage without a host list, is tested from this OCP host, so its local IP
        // is reported. A RemoteBackupStorageConnectInfo names the hosts it was tested through.
        return BackupStorageType.BACKUP_STORAGE_OSS == connectInfo.getStorageType()
                || !(connectInfo instanceof RemoteBackupStorageConnectInfo)
                ? "ocp:" + HostUtils.getLocalIp()
                : "hostIpList:" + ((RemoteBackupStorageConnectInfo)connectInfo).getHostIdList().stream()
                        .map(hostService::findHost)
                        .map(Host::getInnerIpAddress).collect(Collectors.toList());
    }

    /**
     * 当备份目录非空时, 会拒绝新的备份请求
     */
    public void checkStorageEmpty(BackupStorageConnectInfo connectInfo, BackupFileParser backupFileParser) {
        // A listing failure puts the exception message where checkStorageAccessible puts the host
        // description. Any remaining entry, after the directory's own entry is dropped, counts as
        // non-empty.
        String url = connectInfo.getUri();
        List<String> fileList;
        try {
            fileList = getFileListNoRecursively(connectInfo, backupFileParser);
        } catch (Exception e) {
            log.error("test storage config failed, unknown exception", e);
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL, e.getMessage(), url);
        }
        if (!CollectionUtils.isEmpty(fileList)) {
            log.warn("test storage config failed, directory {} not empty: {}", url, fileList);
            throw new UnexpectedException(ErrorCodes.BACKUP_TENANT_BACKUP_ONLY_SUPPORT_BACKUP_TO_EMPTY_DIRECTORY);
        }
    }

    /**
     * Entries are compared after one trailing slash is removed, ignoring case. For example, "dir/"
     * equals a sanitized bare URL "dir" and is dropped, while "dir/a" is kept.
     */
    public List<String> getFileListNoRecursively(BackupStorageConnectInfo connectInfo,
            BackupFileParser backupFileParser) throws Exception {
        List<String> fileList = backupFileParser.getFileListNoRecursively(connectInfo.getUri());
        return fileList.stream()
                // 过滤掉目录本身
                .filter(file -> !StringUtils.equals(StringUtils.removeEndIgnoreCase(file, "/"), connectInfo.getSanitizedBareUrl()))
                .collect(Collectors.toList());
    }

    public void checkPhysicalSecondaryBackupParam(ObBackupStrategyParam param) {
        if (!param.isSecondaryBackupEnabled()) {
            return;
        }
        // 检查集群是否支持辅备份
        List<ObBackupObject> notSupportedObjectList = param.getObBackupObjectList().stream()
                .filter(obBackupObject -> !backupAbilityUtils.isSupportAbility(obBackupObject.getClusterId(), PhysicalBackupAbility.SECONDARY_BACKUP))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notSupportedObjectList)) {
            String notSupportedObjectListStr = notSupportedObjectList.stream()
                    .map(ObBackupObject::toErrorString).collect(Collectors.joining(", ", "[", "]"));
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_OB_NOT_SUPPORT_SECONDARY_BACKUP,
                    notSupportedObjectListStr);
        }

        // logStorageMode 只支持 null || SAME_AS_DATA
        ExceptionUtils.require(param.getObBackupServiceStorageConfig().getLogStorageMode() != LogStorageMode.INDEPENDENT,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obBackupServiceStorageConfig.logStorageMode");
        ObBackupServiceStorageConfig secondaryStorageConfig = param.getObSecondaryBackupConfig().getStorageConfig();
        ExceptionUtils.require(secondaryStorageConfig.getLogStorageMode() == null || secondaryStorageConfig.getLogStorageMode() == LogStorageMode.SAME_AS_DATA,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obSecondaryBackupConfig.storageConfig.logStorageMode");
        ExceptionUtils.require(secondaryStorageConfig.getLogBackupStorageBaseInfo() == null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obSecondaryBackupConfig.storageConfig.logBackupStorageBaseInfo");
        ExceptionUtils.require(secondaryStorageConfig.getLogAlarmStoragePercentageThreshold() == null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obSecondaryBackupConfig.storageConfig.logAlarmStoragePercentageThreshold");

        // 辅备份存储不能与主存储相同
        ObBackupStorageBaseInfo backupStorage = param.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo secondaryBackupStorage = secondaryStorageConfig.getObBackupStorageBaseInfo();
        if (backupStorage.equalsAfterSanitized(secondaryBackupStorage)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_NOT_SUPPORT_SAME_STORAGE);
        }
        // 4.0版本检查
        param.getObBackupObjectList().forEach(backupObject -> {
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(backupObject.getClusterId());
            if (ObVersion.compareShortVersion(cluster.getObVersion(), "4.0.0.0") >= 0) {
                // 主存储和辅存储都必须是OSS
                if (secondaryBackupStorage.getBackupStorageType() != BackupStorageType.BACKUP_STORAGE_OSS
                    || backupStorage.getBackupStorageType() != BackupStorageType.BACKUP_STORAGE_OSS) {
                    throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_STORAGE_TYPE_ONLY_SUPPORT_OSS, cluster.getObVersion());
                }
                // 辅备份目录必须是OSS bucket
                if (!OssPath.fromUri(secondaryBackupStorage.getStorageUrl()).bucketOnly()) {
                    throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_OB4X_ONLY_SUPPORT_BACKUP_TO_BUCKET, cluster.getObVersion());
                }
                // 保留调度时间配置检查
                checkSecondaryBackupCleanParam(param.getObSecondaryBackupConfig().getScheduleConfig(),
                        param.getObBackupScheduleConfig());
            }
        });
    }

    /**
     * Fails if any tenant covered by the strategy is locked. An empty object list passes.
     */
    public void checkLockedTenant(ObBackupStrategyParam param) {
        checkLockedTenant(param.getObBackupObjectList());
    }

    private void checkLockedTenant(List<ObBackupObject> obBackupObjectList) {
        if (CollectionUtils.isEmpty(obBackupObjectList)) {
            return;
        }
        obBackupObjectList.forEach(this::checkLockedTenant);
    }

    /**
     * A cluster-level object collects its non-sys tenants only on 4.0 and above; older clusters
     * leave the list empty and pass. A tenant-level object checks just its own tenant. All locked
     * names go into one comma-joined error.
     */
    private void checkLockedTenant(ObBackupObject obBackupObject) {
        List<ObTenantEntity> tenants = new ArrayList<>();
        if (obBackupObject.isClusterDimension()) {
            ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(obBackupObject.getClusterId());
            // 4.0 及其以上集群需要检查非 sys 租户的锁状态
            if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
                tenants = backupOcpMetaDaoManager.getTenantListByClusterId(obBackupObject.getClusterId())
                        .stream()
                        .filter(tenant -> !BackupConstants.SYS_TENANT_NAME.equals(tenant.getName()))
                        .collect(Collectors.toList());
            }
        } else {
            tenants = Collections.singletonList(backupOcpMetaDaoManager.getTenantByTenantId(obBackupObject.getTenantId()));
        }
        // filter locked tenants
        List<String> lockedTenantNames = tenants.stream().filter(ObTenantEntity::getLocked).map(ObTenantEntity::getName).toList();
        if (CollectionUtils.isNotEmpty(lockedTenantNames)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_TENANT_LOCKED_CANNOT_SET_STRATEGY, StringUtils.join(lockedTenantNames, ","));
        }
    }

    /**
     * Applies only when secondary cleanup is on. A weekly schedule needs at least 7 retention days
     * and a monthly one at least 30; for example, WEEK with 5 fails. When primary cleanup is also
     * on, the secondary retention may not exceed the primary's: 40 against 30 fails.
     */
    private void checkSecondaryBackupCleanParam(ObSecondaryBackupScheduleConfig secondaryScheduleConfig, ObBackupScheduleConfig scheduleConfig) {
        if (!secondaryScheduleConfig.isCleanEnabled()) {
            return;
        }

        Long secondaryBackupDataRetentionDays = secondaryScheduleConfig.getBackupDataRetentionDays();
        BackupScheduleMode currentScheduleMode = scheduleConfig.getBackupScheduleMode();
        if ((currentScheduleMode == BackupScheduleMode.WEEK && secondaryBackupDataRetentionDays < 7)
                || (currentScheduleMode == BackupScheduleMode.MONTH && secondaryBackupDataRetentionDays < 30)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_EXPIRE_CONFIG_INVALID);
        }

        if (scheduleConfig.isCleanEnabled()) {
            Long backupDataRetentionDays = scheduleConfig.getBackupDataRetentionDays();
            if (secondaryBackupDataRetentionDays > backupDataRetentionDays) {
                throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_SECONDARY_BACKUP_EXPIRE_CONFIG_INVALID);
            }
        }
    }

    /**
     * Applies only to COS: an endpoint ending in a colon and digits, such as one ending ":8080",
     * is rejected. Endpoints of other storage types are not inspected.
     */
    public void checkEndpointPort(ObBackupStorageBaseInfo storageBaseInfo) {
        if (!storageBaseInfo.isCos()) {
            return;
        }
        String endpoint = storageBaseInfo.getCosAccessKey().getEndpoint();
        if (endpoint.matches(".*:\\d+$")) {
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL_COS_FORBID_USE_CUSTOM_PORT);
        }
    }

    private void checkCustomBackupRange(ObBackupStrategyParam param) {
        ObBackupStorageBaseInfo obBackupStorageBaseInfo = param.getObBackupServiceStorageConfig()
            .getObBackupStorageBaseInfo();
        List<CustomBackupRangeInfo> customBackupRangeList = obBackupStorageBaseInfo.getCustomBackupRangeList();
        checkCustomBackupRange(param.getBackupMode(), param.getObBackupObjectList(), customBackupRangeList);

        // Each level of the secondary config may be null, so every step is guarded before reading
        // its range list. Any non-empty range list on the secondary storage is rejected.
        if (param.getObSecondaryBackupConfig() != null
            && param.getObSecondaryBackupConfig().getStorageConfig() != null
            && param.getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo() != null) {
            if (CollectionUtils.isNotEmpty(param.getObSecondaryBackupConfig().getStorageConfig()
                .getObBackupStorageBaseInfo().getCustomBackupRangeList())) {
                throw new UnexpectedException(ErrorCodes.BACKUP_SECONDARY_BACKUP_NOT_SUPPORT_CUSTOM_BACKUP_RANGE);
            }
        }
    }

    /**
     * With no ranges or no objects there is nothing to check. Otherwise: logical mode is rejected,
     * any cluster-level object is rejected, and then every cluster's version must support backup
     * zones. All unsupported versions are reported together.
     */
    private void checkCustomBackupRange(BackupMode backupMode, List<ObBackupObject> obBackupObjectList,
        List<CustomBackupRangeInfo> customBackupRangeList) {
        if (CollectionUtils.isEmpty(customBackupRangeList) || CollectionUtils.isEmpty(obBackupObjectList)) {
            return;
        }
        if (BackupMode.LOGICAL_BACKUP.equals(backupMode)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_CUSTOM_BACKUP_RANGE);
        }
        if (obBackupObjectList.stream().anyMatch(ObBackupObject::isClusterDimension)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_CLUSTER_BACKUP_NOT_SUPPORT_CUSTOM_BACKUP_RANGE);
        }

        List<String> invalidObVersions = obBackupObjectList.stream()
            .map(ObBackupObject::getClusterId)
            .map(clusterService::nullSafeGetCluster)
            .map(Cluster::getObVersion)
            .filter(obVersion -> !this.supportBackupZone(obVersion))
            .collect(Collectors.toList());
        ExceptionUtils.require(invalidObVersions.isEmpty(),
            ErrorCodes.BACKUP_OB_VERSION_NOT_SUPPORT_CUSTOM_BACKUP_RANGE,
            invalidObVersions);
    }

    public boolean supportBackupZone(String obVersion) {
        return ObSdkUtils.versionBetween(obVersion, "4.2.1.11", "4.2.2.0") ||
            ObSdkUtils.versionBetween(obVersion, "4.2.5.2", "4.3.0.0");
    }

    /**
     * In physical mode the destination to compare is the log storage that the config service
     * resolves. Other modes pass the data storage, but the per-object check returns at once for
     * non-physical modes.
     */
    public void checkArchiveStandbyTenant(BackupNowParam param) {
        ObBackupServiceStorageConfig storageConfig = param.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo effectiveLogStorage = param.getBackupMode() == BackupMode.PHYSICAL_BACKUP
            ? backupStorageConfigService.resolveEffectiveLogStorage(storageConfig)
            : storageConfig.getObBackupStorageBaseInfo();
        checkArchiveStandbyTenant(param.getObBackupObject(), param.getBackupMode(), effectiveLogStorage);
    }

    /**
     * Resolves the destination once, then checks every object against it.
     */
    public void checkArchiveStandbyTenant(ObBackupStrategyParam param) {
        List<ObBackupObject> obBackupObjectList = param.getObBackupObjectList();
        BackupMode backupMode = param.getBackupMode();
        ObBackupServiceStorageConfig storageConfig = param.getObBackupServiceStorageConfig();
        ObBackupStorageBaseInfo backupStorage = backupMode == BackupMode.PHYSICAL_BACKUP
            ? backupStorageConfigService.resolveEffectiveLogStorage(storageConfig)
            : storageConfig.getObBackupStorageBaseInfo();
        obBackupObjectList.forEach(obBackupObject -> checkArchiveStandbyTenant(obBackupObject, backupMode, backupStorage));
    }

    /**
     * Skips the check for non-physical modes, when the property switch is off, or for clusters
     * before 4.2.0.0. Otherwise it checks each tenant the assistant service reports as affected by
     * a strategy change on this object.
     */
    private void checkArchiveStandbyTenant(ObBackupObject obBackupObject, BackupMode backupMode,
        ObBackupStorageBaseInfo backupStorage) {
        if (!BackupMode.PHYSICAL_BACKUP.equals(backupMode)) {
            return;
        }
        if (!propertyManager.isArchiveStandbyTenantPreCheckEnabled()) {
            log.info("archive standby tenant pre check is disabled, skip check archive standby tenant");
            return;
        }
        Cluster cluster = clusterService.nullSafeGetCluster(obBackupObject.getClusterId());
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.2.0.0")) {
            log.info("cluster version is {}, skip check archive standby tenant", cluster.getObVersion());
            return;
        }
        List<ObTenantEntity> tenants = backupAssistantService.getBackupStrategyModifyAffectedTenantList(obBackupObject);
        tenants.forEach(tenant -> checkArchiveStandbyTenant(cluster, tenant, backupStorage));
    }

    /**
     * Only tenants that have a log-transport standby tenant are checked, and only when an archive
     * destination is already set. An empty current destination passes. Otherwise the destination
     * this request would produce is built with the cluster name, OB cluster id and tenant id, and
     * compared with the current one. A mismatch fails, naming the tenant.
     */
    private void checkArchiveStandbyTenant(Cluster cluster, ObTenantEntity tenant, ObBackupStorageBaseInfo backupStorage) {
        boolean exist =
            backupOcpMetaDaoManager.existLogTransportStandbyTenant(tenant.getId());
        if (!exist) {
            return;
        }
        // The ops factory is looked up from the bean container on each call instead of being
        // injected as a field.
        PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory = BeanUtils.getBean(PhysicalBackupOpsServiceFactory.class);
        String curLogArchiveDest = physicalBackupOpsServiceFactory.getLogArchiveDest(cluster.getId(),
            tenant.getObTenantId(), tenant.getName());
        if (StringUtils.isEmpty(curLogArchiveDest)) {
            return;
        }
        ObBackupStorageDestInfo logStorageDestInfo = ObBackupStorageDestInfo.log(cluster.getName(), cluster.getObClusterId(), tenant.getObTenantId());
        String logArchiveDest = BackupStorageConverter.formatBackupStorage(backupStorage, logStorageDestInfo, CustomBackupType.LOG, false);
        boolean backupDestinationAlreadySet = BackupStorageComparator.isBackupDestinationAlreadySet(curLogArchiveDest, logArchiveDest);
        if (!backupDestinationAlreadySet) {
            throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_TENANT_HAS_ARCHIVE_BACKUP_TENANT, tenant.getName());
        }
    }

}
