/*
 * Prepares and checks tenant restore requests before a restore task runs. It builds a
 * RestoreTenantInfo from either an online request (backup cluster still managed) or an offline
 * request (backup located only by storage URL), and fills an online request's names and OB ids
 * from metadata. For offline sources it checks whether the storage URL points at a cluster-level
 * layout, either logical or physical, and if so trims its last path segment. The restore-time
 * pre-check checks that the data and log storage fit together, then parses backup info and rejects
 * an end time outside every recoverable interval of the latest seven days. A separate check blocks
 * a full tenant restore into a standalone cluster whose license lacks multi-tenant support.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileManager;
import com.veldevel.ocp.backup.internal.data.info.BackupInfoServiceImpl;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObOfflineBackupObject;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RealRecoverableTimeInterval;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantCompletedParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantInfoParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.util.TenantUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are injected collaborators, so each call works only on its
 * arguments and on what those services return.
 */
@Slf4j
@Service
public class RestoreUtils {

    /**
     * Gives the global switch for the restore-time pre-check and tells meta clusters apart.
     */
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Lists and probes remote storage to work out whether an offline URL is a cluster-level path.
     */
    @Autowired
    private BackupFileManager backupFileManager;

    /**
     * Metadata lookups for clusters, tenants, tenant counts and license options.
     */
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;

    /**
     * Picks the log storage that is really used: the data storage or a separate one.
     */
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Checks the data/log storage pairing and parses tenant backup info for the pre-check.
     */
    @Autowired
    private BackupInfoServiceImpl backupInfoService;

    /**
     * Chooses the BackupInfoManager from connect info plus a strategy or an offline request.
     */
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    /**
     * Expects a completed param, as made by convertToCompleteParam, so backup names, OB ids and
     * tenant mode are already filled. The restore object type is parsed from the request string
     * and online is set to true.
     */
    public RestoreTenantInfo buildFromRestoreParam(RestoreOnlineTenantCompletedParam param) {
        RestoreTenantInfoParam restoreTenantInfoParam = param.getRestoreTenantInfoParam();
        // Locality is derived only from the requested zone list, and the zones are also stored as
        // they are.
        String locality = TenantUtils.buildLocality(restoreTenantInfoParam.getZones());
        return RestoreTenantInfo.builder()
            .backupClusterId(param.getBackupClusterId())
            .backupObClusterId(param.getBackupObClusterId())
            .backupClusterName(param.getBackupClusterName())
            .backupTenantId(param.getBackupTenantId())
            .backupObTenantId(param.getBackupObTenantId())
            .backupTenantName(param.getBackupTenantName())
            .backupTenantMode(param.getBackupTenantMode())
            .restoreClusterId(param.getRestoreClusterId())
            .restoreClusterName(param.getRestoreClusterName())
            .restoreTenantId(restoreTenantInfoParam.getId())
            .restoreTenantName(restoreTenantInfoParam.getName())
            .restoreEndTime(param.getRestoreEndTime())
            .triggerType(param.getRestoreTaskTriggerType())
            .restoreLocality(locality)
            .zones(restoreTenantInfoParam.getZones())
            .restorePrimaryZone(restoreTenantInfoParam.getPrimaryZone())
            .restoreObjectType(RestoreObjectType.fromValue(param.getRestoreObj()))
            .tableRestoreObjects(param.getTableRestoreObjects())
            .online(true)
            .restoreMethod(restoreTenantInfoParam.getRestoreMethod())
            .enableDynamicPartition(restoreTenantInfoParam.isEnableDynamicPartition())
            .build();
    }

    /**
     * For an offline source, the backup cluster may or may not still be managed. It is marked
     * online with its id when metadata finds it, and stays offline with a null id when it does
     * not. The trigger type is always NORMAL, and no restore object type or table objects are set.
     */
    public RestoreTenantInfo buildFromRestoreParam(RestoreOfflineTenantRequiredParam param) {
        RestoreTenantInfoParam restoreTenantInfoParam = param.getRestoreTenantInfoParam();
        String backupClusterName = param.getBackupClusterName();
        String locality = TenantUtils.buildLocality(restoreTenantInfoParam.getZones());
        boolean isBackupClusterOnline;
        Long backupClusterId;
        // Logical backups look the cluster up by name only, while physical backups need both the
        // OB cluster id and the name.
        if (param.getBackupMode().isLogical()) {
            if (backupOcpMetaDaoManager.isLogicalClusterExist(backupClusterName)) {
                isBackupClusterOnline = true;
                backupClusterId = backupOcpMetaDaoManager.getPrimaryClusterByName(backupClusterName).getId();
            } else {
                isBackupClusterOnline = false;
                backupClusterId = null;
            }
        } else {
            if (backupOcpMetaDaoManager.isPhysicalClusterExist(backupClusterName, param.getBackupObClusterId())) {
                isBackupClusterOnline = true;
                // The Optional is unwrapped directly because the existence check just above
                // returned true for the same id and name.
                backupClusterId = backupOcpMetaDaoManager.getClusterByObClusterIdAndName(param.getBackupObClusterId(),
                    backupClusterName).get().getId();
            } else {
                isBackupClusterOnline = false;
                backupClusterId = null;
            }
        }
        return RestoreTenantInfo.builder()
            .backupClusterName(param.getBackupClusterName())
            .backupObClusterId(param.getBackupObClusterId())
            .backupObTenantId(param.getBackupObTenantId())
            .isBackupClusterOnline(isBackupClusterOnline)
            .backupClusterId(backupClusterId)
            .backupTenantName(param.getBackupTenantName())
            .restoreClusterId(param.getRestoreClusterId())
            .restoreTenantName(restoreTenantInfoParam.getName())
            .restoreEndTime(param.getRestoreEndTime())
            .restoreLocality(locality)
            .zones(restoreTenantInfoParam.getZones())
            .restorePrimaryZone(restoreTenantInfoParam.getPrimaryZone())
            .triggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL)
            .online(false)
            .restoreMethod(restoreTenantInfoParam.getRestoreMethod())
            .enableDynamicPartition(restoreTenantInfoParam.isEnableDynamicPartition())
            .build();
    }

    /**
     * Copies the online request and adds what the request does not carry: backup and restore
     * cluster names, the backup OB cluster id, and the backup tenant's name, OB tenant id and
     * mode. It reads three metadata rows by their internal ids.
     */
    public RestoreOnlineTenantCompletedParam convertToCompleteParam(RestoreOnlineTenantRequiredParam param) {
        RestoreOnlineTenantCompletedParam completedParam = new RestoreOnlineTenantCompletedParam(param);
        ObClusterEntity backupCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getBackupClusterId());
        ObClusterEntity restoreCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        ObTenantEntity backupTenant = backupOcpMetaDaoManager.getTenantByTenantId(param.getBackupTenantId());

        completedParam.setBackupClusterName(backupCluster.getName());
        completedParam.setBackupObClusterId(backupCluster.getObClusterId());
        completedParam.setRestoreClusterName(restoreCluster.getName());
        completedParam.setBackupTenantName(backupTenant.getName());
        completedParam.setBackupObTenantId(backupTenant.getObTenantId());
        completedParam.setBackupTenantMode(backupTenant.getMode());
        return completedParam;
    }

    /**
     * The path counts as a logical cluster path when any entry directly under the bare URL has
     * "base_data" in its name. Listing is not recursive. Any failure is logged and returns false,
     * so the URL is then left unchanged.
     */
    public boolean isLogicalClusterPath(RemoteBackupStorageConnectInfo connectInfo) {
        try {
            List<String> fileList = backupFileManager.getFileListNoRecursively(connectInfo.getBareUrl(), connectInfo);
            return fileList.stream().anyMatch(file -> file.contains("base_data"));
        } catch (Exception e) {
            log.warn("get file list failed caused by ex={}, e", e.getMessage(), e);
            return false;
        }
    }

    public boolean isPhysicalClusterPath(Long obClusterId, RemoteBackupStorageConnectInfo connectInfo) {
        String sanitizedBareUrl = connectInfo.getSanitizedBareUrl();
        try {
            boolean exist = backupFileManager.doesFileExist(
                StringUtils.join(new Object[] {sanitizedBareUrl, obClusterId, "incarnation_1"}, "/"), connectInfo);
            if (exist) {
                return true;
            }
            exist = backupFileManager.doesFileExist(
                StringUtils.join(new Object[] {sanitizedBareUrl, obClusterId, "tenant_incarnation_1"}, "/"),
                connectInfo);
            if (exist) {
                return true;
            }
        } catch (Exception e) {
            log.warn("check file exist failed caused by ex={}, e", e.getMessage(), e);
            return false;
        }
        return false;
    }

    public void normalizeOfflineClusterPath(BackupMode backupMode, Long obClusterId,
        ObBackupStorageBaseInfo backupStorage, RemoteBackupStorageConnectInfo connectInfo) {

        if (!isOfflineClusterPath(backupMode, obClusterId, connectInfo)) {
            return;
        }

        connectInfo.setUri(StringUtils.substringBeforeLast(connectInfo.getSanitizedUrl(), "/"));
        if (backupStorage != null) {
            backupStorage.setStorageUrl(StringUtils.substringBeforeLast(backupStorage.getSanitizedStorageUrl(), "/"));
        }
    }

    /**
     * Counterpart that does not change its argument: it returns a copy made by withUri. Non-remote
     * connect info and unrecognized paths are returned as they are.
     */
    public BackupStorageConnectInfo normalizeOfflineClusterConnectInfo(BackupMode backupMode, Long obClusterId,
        BackupStorageConnectInfo connectInfo) {
        if (!(connectInfo instanceof RemoteBackupStorageConnectInfo)) {
            return connectInfo;
        }
        RemoteBackupStorageConnectInfo remoteConnectInfo = (RemoteBackupStorageConnectInfo) connectInfo;
        if (!isOfflineClusterPath(backupMode, obClusterId, remoteConnectInfo)) {
            return connectInfo;
        }
        return remoteConnectInfo.withUri(StringUtils.substringBeforeLast(remoteConnectInfo.getSanitizedUrl(), "/"));
    }

    /**
     * Logical mode uses the file-listing test, and every other mode uses the physical marker
     * probes.
     */
    private boolean isOfflineClusterPath(BackupMode backupMode, Long obClusterId,
        RemoteBackupStorageConnectInfo connectInfo) {
        return backupMode.isLogical() ? isLogicalClusterPath(connectInfo) :
            isPhysicalClusterPath(obClusterId, connectInfo);
    }

    /**
     * With the switch off, the check is skipped for online tenants and for offline ones whose log
     * mode is not INDEPENDENT. An offline request with INDEPENDENT log storage still goes on, so
     * its storage pairing is checked, but the inner method then skips the time comparison. For
     * ONLINE status the short-circuit means the offline param is never read.
     */
    public void restoreTimePreCheck(RestoreTenantParam restoreTenantParam) {
        if (!propertyManager.isRestoreTimePreCheckEnabled()
            && (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE
            || restoreTenantParam.getRestoreOfflineTenantRequiredParam().getLogStorageMode()
            != LogStorageMode.INDEPENDENT)) {
            log.info("restore time pre-check skipped, config not enabled");
            return;
        }
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            restoreTimePreCheck(restoreTenantParam.getRestoreOnlineTenantRequiredParam());
        } else {
            restoreTimePreCheck(restoreTenantParam.getRestoreOfflineTenantRequiredParam());
        }
    }

    /**
     * Variant for a caller that already holds a strategy. The skip rule uses the strategy's log
     * storage mode instead of request status.
     */
    public void restoreTimePreCheck(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        if (shouldSkipRestorePreCheck(backupStrategy.getObBackupServiceStorageConfig().getLogStorageMode())) {
            return;
        }
        doRestoreTimePreCheck(param, backupStrategy);
    }

    /**
     * Used from the request-based entry point: it finds the priority strategy for the backup
     * cluster and tenant, and goes on even when the switch is off.
     */
    private void restoreTimePreCheck(RestoreOnlineTenantRequiredParam param) {
        ObBackupObject obBackupObject = new ObBackupObject(param.getBackupClusterId(), param.getBackupTenantId());
        OcpBackupStrategy backupStrategy = backupStrategyService.nullSafeGetPriorityStrategy(obBackupObject);
        doRestoreTimePreCheck(param, backupStrategy);
    }

    /**
     * Builds the data connect info from the strategy. A second connect info is made only when the
     * resolved log storage is a different object from the data storage, compared by reference.
     * Otherwise both roles share one instance.
     */
    private void doRestoreTimePreCheck(RestoreOnlineTenantRequiredParam param, OcpBackupStrategy backupStrategy) {
        ObBackupObject obBackupObject = new ObBackupObject(param.getBackupClusterId(), param.getBackupTenantId());
        BackupStorageConnectInfo dataConnectInfo = backupStorageConnectManager.getBackupConnectInfo(backupStrategy);
        ObBackupStorageBaseInfo dataStorage =
            backupStrategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo logStorage =
            backupStorageConfigService.resolveEffectiveLogStorage(backupStrategy.getObBackupServiceStorageConfig());
        BackupStorageConnectInfo logConnectInfo =
            logStorage == dataStorage ? dataConnectInfo :
                backupStorageConnectManager.getBackupConnectInfo(backupStrategy, logStorage);
        BackupInfoManager backupInfoManager =
            backupInfoManagerFactory.getBackupInfoManager(dataConnectInfo, backupStrategy);
        OffsetDateTime restoreEndTime = param.getRestoreEndTime();
        restoreTimePreCheck(backupInfoManager, obBackupObject, restoreEndTime, dataConnectInfo, logConnectInfo, false);
    }

    /**
     * Offline counterpart built purely from request fields. It rebuilds a storage config so log
     * storage is resolved the same way as for a strategy.
     */
    private void restoreTimePreCheck(RestoreOfflineTenantRequiredParam param) {
        RemoteBackupStorageConnectInfo dataConnectInfo = backupStorageConnectManager.getRemoteBackupConnectInfo(param);
        ObBackupServiceStorageConfig storageConfig =
            ObBackupServiceStorageConfig.builder()
                .storageId(param.getStorageId())
                .obBackupStorageBaseInfo(param.getObBackupStorageBaseInfo())
                .logStorageMode(param.getLogStorageMode())
                .logBackupStorageBaseInfo(param.getLogBackupStorageBaseInfo())
                .build();
        ObBackupStorageBaseInfo effectiveLogStorage =
            backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        ObBackupStorageBaseInfo logStorage;
        RemoteBackupStorageConnectInfo logConnectInfo;
        // Reference comparison: resolve returning the request's own data storage object means log
        // and data share one connect info.
        if (effectiveLogStorage == param.getObBackupStorageBaseInfo()) {
            logStorage = param.getObBackupStorageBaseInfo();
            logConnectInfo = dataConnectInfo;
        } else {
            // A separate log storage is accepted only for physical backups.
            ExceptionUtils.require(!param.getBackupMode().isLogical(),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logStorageMode");
            logStorage = param.getLogBackupStorageBaseInfo();
            // Log hosts fall back in order: log host ids, then data host ids, then the hosts of
            // the data connect info. For example, empty log ids and hostIdList [3, 4] give [3, 4].
            List<Long> logHostIdList = CollectionUtils.isEmpty(param.getLogHostIdList())
                ? param.getHostIdList() : param.getLogHostIdList();
            if (CollectionUtils.isEmpty(logHostIdList)) {
                logHostIdList = dataConnectInfo.getHostIdList();
            }
            logConnectInfo = backupStorageConnectManager
                .getRemotePhysicalWithObVersionBackupConnectInfo(logHostIdList, logStorage);
        }
        BackupInfoManager backupInfoManager =
            backupInfoManagerFactory.getBackupInfoManager(dataConnectInfo, param);
        // A separate log connect info requires the factory's physical advanced manager, compared
        // by identity.
        if (logConnectInfo != dataConnectInfo) {
            ExceptionUtils.require(backupInfoManager ==
                    backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager(),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logStorageMode");
        }
        ObOfflineBackupObject obBackupObject = new ObOfflineBackupObject(param.getBackupClusterName(),
            param.getBackupObClusterId(), param.getBackupTenantName(), param.getBackupObTenantId());
        OffsetDateTime restoreEndTime = param.getRestoreEndTime();
        // Normalization runs after the manager is chosen and before parsing, and it changes the
        // request's storage info and the connect info in place. The log side is always normalized
        // as physical, since logical mode was rejected above when storages differ.
        normalizeOfflineClusterPath(
            param.getBackupMode(), param.getBackupObClusterId(), param.getObBackupStorageBaseInfo(), dataConnectInfo);
        if (logConnectInfo != dataConnectInfo) {
            normalizeOfflineClusterPath(
                BackupMode.PHYSICAL_BACKUP, param.getBackupObClusterId(), logStorage, logConnectInfo);
        }
        restoreTimePreCheck(backupInfoManager, obBackupObject, restoreEndTime, dataConnectInfo, logConnectInfo, true);
    }

    /**
     * Shared final step. It always checks the storage pairing first, even when the switch is off,
     * so a bad pairing fails either way. It then parses backup info around the end time and
     * enforces only latest-seven-days results.
     */
    private void restoreTimePreCheck(BackupInfoManager backupInfoManager, ObBackupObject obBackupObject,
        OffsetDateTime restoreEndTime, BackupStorageConnectInfo dataConnectInfo,
                                     BackupStorageConnectInfo logConnectInfo, boolean offlineRestore) {
        log.debug("backupInfoManager={}, obBackupObject={}, restoreEndTime={}",
            backupInfoManager, obBackupObject, restoreEndTime);

        // validate before parsing backup information
        if (offlineRestore) {
            backupInfoService.validateIndependentLogRestoreSource(dataConnectInfo, logConnectInfo);
        } else {
            backupInfoService.validateIndependentLogStorage(dataConnectInfo, logConnectInfo);
        }

        if (!propertyManager.isRestoreTimePreCheckEnabled()) {
            log.info("restore time pre-check skipped, config not enabled");
            return;
        }
        QueryTimeScope timeScope = QueryTimeScope.defaultScope(restoreEndTime);
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        ObTenantBackupInfo obTenantBackupInfo = backupInfoService.parseObTenantBackupInfo(backupInfoManager,
            ocpBackupObject, timeScope, dataConnectInfo, logConnectInfo);
        log.debug("obTenantBackupInfo = {}", obTenantBackupInfo);
        // No parsed info, or a scope other than the latest seven days, passes without any check.
        if (obTenantBackupInfo == null
            || obTenantBackupInfo.getObRecoverableInfoAggregation().getObQueryTimeScopeType()
                != ObQueryTimeScopeType.LATEST_SEVEN_DAYS) {
            log.info("restore time pre-check skipped, obBackupObject={}, obTenantBackupInfo={}",
                obBackupObject, obTenantBackupInfo);
            return;
        }
        // Keeps only the intervals of recoverable section items. Other section types never count
        // toward the check.
        List<RealRecoverableTimeInterval> recoverableTimeIntervals =
            obTenantBackupInfo.getObRecoverableInfoAggregation().getLatestSevenDaysAggregation()
                .getObRecoverableSectionItems().stream()
                .filter(item -> item.getObRecoverableSectionItemType().isRecoverable())
                .map(ObRecoverableSectionItem::getRealRecoverableTimeInterval)
                .collect(Collectors.toList());
        log.debug("recoverableTimeIntervals = {}", recoverableTimeIntervals);
        // The end time needs to fall inside just one interval. An empty list always fails, and the
        // error then lists "[]".
        boolean recoverable = recoverableTimeIntervals.stream().anyMatch(interval -> interval.includes(restoreEndTime));
        if (!recoverable) {
            log.info("restore time pre-check failed, obBackupObject={}, restoreEndTime={}, recoverableTimeIntervals={}",
                obBackupObject, restoreEndTime, recoverableTimeIntervals);
            // The intervals are joined as "[i1, i2]" for the message, beside the object's error
            // string and the end time in local format.
            throw new BadRequestException(ErrorCodes.BACKUP_RESTORE_TIME_NOT_IN_RECOVERABLE_TIME_INTERVAL,
                obBackupObject.toErrorString(), TimeUtils.toLocalString(restoreEndTime),
                recoverableTimeIntervals.stream().map(RealRecoverableTimeInterval::toString)
                    .collect(Collectors.joining(", ", "[", "]")));
        }
        log.info("restore time pre-check passed, obBackupObject={}, restoreEndTime={}, recoverableTimeIntervals={}",
            obBackupObject, restoreEndTime, recoverableTimeIntervals);
    }

    /**
     * Same rule as the entry point's online branch: skip only when the switch is off and log
     * storage is not INDEPENDENT.
     */
    private boolean shouldSkipRestorePreCheck(LogStorageMode logStorageMode) {
        boolean skipped = !propertyManager.isRestoreTimePreCheckEnabled()
            && logStorageMode != LogStorageMode.INDEPENDENT;
        if (skipped) {
            log.info("restore time pre-check skipped, config not enabled");
        }
        return skipped;
    }

    /**
     * Online requests pass their own restore object and trigger type. Offline requests are always
     * treated as a NORMAL full tenant restore, so they reach the cluster checks.
     */
    public void supportMultiTenantCheck(RestoreTenantParam restoreTenantParam) {
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            RestoreOnlineTenantRequiredParam onlineParam = restoreTenantParam.getRestoreOnlineTenantRequiredParam();
            checkSupportMultiTenant(onlineParam.getRestoreClusterId(), onlineParam.getRestoreObj(),
                onlineParam.getRestoreTaskTriggerType());
        } else {
            RestoreOfflineTenantRequiredParam offlineParam =
                restoreTenantParam.getRestoreOfflineTenantRequiredParam();
            checkSupportMultiTenant(offlineParam.getRestoreClusterId(),
                RestoreObjectType.TENANT.getValue(), QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL);
        }
    }

    /**
     * Guards run from the cheapest upward: sampling inspection, non-tenant restore objects,
     * non-standalone clusters, meta clusters, and clusters without non-sys tenants all return
     * early. It throws only when the license lists neither MULTI_TENANT nor UNLIMITED.
     */
    private void checkSupportMultiTenant(Long clusterId, String restoreObj,
        QueryRestoreTaskParam.RestoreTaskTriggerType restoreTaskTriggerType) {
        if (restoreTaskTriggerType.isSamplingInspectType()) {
            // sampling inspect not check
            return;
        }
        if (!RestoreObjectType.TENANT.getValue().equals(restoreObj)) {
            // not full restore task, skip check
            return;
        }
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        // A null cluster mode does not equal STANDALONE, so such a cluster is not checked.
        if (!ClusterMode.STANDALONE.equals(cluster.getClusterMode())) {
            // only standalone clusters are checked
            return;
        }
        if (propertyManager.isMetaCluster(cluster.getName())) {
            // skip meta cluster check
            return;
        }
        // A cluster holding only the sys tenant may take one restored tenant whatever its license.
        boolean existNonSysTenant = backupOcpMetaDaoManager.isExistNonSysTenant(clusterId);
        if (!existNonSysTenant) {
            // no non-sys tenant exists, skip check
            return;
        }
        List<ObLicenseOption> options = backupOcpMetaDaoManager.getLicenseOptions(clusterId);
        if (!options.contains(ObLicenseOption.MULTI_TENANT) && !options.contains(ObLicenseOption.UNLIMITED)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_RESTORE_TARGET_CLUSTER_NOT_SUPPORT_MULTI_TENANT);
        }
    }
}
