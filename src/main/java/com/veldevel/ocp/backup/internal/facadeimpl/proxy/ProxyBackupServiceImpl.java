/*
 * Routes backup, restore and storage-trend requests for clusters and tenants to the physical,
 * logical or mixed backup implementations, and merges their results when a request spans both.
 * Calls that name one backup object go through BackupServiceImplFactory. Queries without an object
 * ask the physical and logical services separately with a widened pageable, then cut the merged
 * list through BackupAggregationUtils. Storage-trend queries build timeline events from data, log
 * and cleanup task listings, add storage figures from ProxyBackupStorageMonitor, and keep exact
 * seven-day results in a Caffeine cache. Backup-info parsing resolves data and log connections per
 * strategy; whether the two are the same object decides if a parse error is rethrown or replaced
 * by an empty result.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.veldevel.backup.core.concurrent.BackupExecutorFactory;
import com.veldevel.backup.core.data.info.BackupInfoManager;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.backup.core.utils.AsyncUtils;
import com.veldevel.ocp.backup.BackupOperationFacade;
import com.veldevel.ocp.backup.BackupOperationService;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.ObBackupEventType;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.info.BackupInfoServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.BackupServiceImplFactory;
import com.veldevel.ocp.backup.internal.facadeimpl.common.BackupCommonServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.logical.LogicalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.mixed.MixedBackupParser;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.AbstractTableRestoreHelper;
import com.veldevel.ocp.backup.internal.helper.RestoreHelper;
import com.veldevel.ocp.backup.internal.helper.RestoreHelperFactory;
import com.veldevel.ocp.backup.internal.monitor.CapacityComputerExecutor;
import com.veldevel.ocp.backup.internal.monitor.PhysicalBackupStorageMonitor;
import com.veldevel.ocp.backup.internal.monitor.ProxyBackupStorageMonitor;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAgentUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAggregationUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.internal.utils.RestoreUtils;
import com.veldevel.ocp.backup.model.BackupFileClusterInfo;
import com.veldevel.ocp.backup.model.BackupStorageTrend;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupEvent;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RestoreDetailHistoryTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTaskInfo;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendAggregationItem;
import com.veldevel.ocp.backup.model.dto.ObStorageTrendItem;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.GetRecoveryDatabaseTablesParam;
import com.veldevel.ocp.backup.model.dto.request.ParseObBackupInfoParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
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
import com.veldevel.ocp.backup.model.dto.response.RecoveryDatabaseTables;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceDecorator;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring facade over the backup services. Its only mutable state is the storage trend cache, so
 * concurrent calls share that cache and the injected services. init must run before any method
 * that sorts events or touches the cache.
 */
@Slf4j
@Service
public class ProxyBackupServiceImpl implements BackupOperationFacade {

    /**
     * Picks the implementation for a request. The overload used decides the key: backup object,
     * cluster ID, backup mode or the whole BackupNowParam.
     */
    @Autowired
    private BackupServiceImplFactory backupImplFactory;
    /**
     * The restore methods compare the factory's result with this bean by reference to choose the
     * strategy-aware physical path. Multi-cluster listings also query it directly, alongside
     * logicalBackupImpl.
     */
    @Autowired
    private PhysicalBackupServiceImpl physicalBackupImpl;
    @Autowired
    private BackupInfoServiceImpl backupInfoService;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private BackupAbilityUtils backupAbilityUtils;
    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;
    @Autowired
    private ObBackupChecker obBackupChecker;
    @Autowired
    private RestoreUtils restoreService;
    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;
    @Autowired
    private BackupModelConvertService backupModelConvertService;
    @Autowired
    private BackupAggregationUtils backupAggregationUtils;
    @Autowired
    private ProxyBackupStorageMonitor proxyBackupStorageMonitor;
    @Autowired
    private PhysicalBackupStorageMonitor physicalBackupStorageMonitor;
    @Autowired
    private MixedBackupParser mixedBackupParser;
    @Autowired
    private BackupAgentUtils backupAgentUtils;
    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;
    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;
    /**
     * Supplies the period in minutes that sets both the cache expiry in init and the freshness
     * window applied to cached storage trends.
     */
    @Autowired
    private CapacityComputerExecutor capacityComputerExecutor;
    /**
     * Queried directly for multi-cluster listings and for logical backup-info parsing. init gives
     * it a back-reference to this proxy.
     */
    @Autowired
    private LogicalBackupServiceImpl logicalBackupImpl;
    @Autowired
    private BackupCommonServiceImpl backupCommonService;
    /**
     * The online and offline restore overloads use this helper for their tenant, version and
     * storage checks. The RestoreTenantParam overload instead takes helpers from
     * restoreHelperFactory.
     */
    @Autowired
    private RestoreHelper restoreHelper;
    @Autowired
    private RestoreHelperFactory restoreHelperFactory;
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Orders timeline events by event time, newest first. It is assigned in init, so sorting
     * before init would fail on a null comparator.
     */
    private Comparator<ObBackupEvent> backupEventComparator;
    /**
     * Seven-day storage trends keyed by backup object, holding at most 256 entries, each expiring
     * one capacity period after it was written. Only the public queryStorageTrend reads and fills
     * it, and the key ignores the requested window.
     */
    private Cache<ObBackupObject, ObStorageTrend> storageTrendCache;

    /**
     * Registers this proxy with the logical and common services so they can call back into it,
     * then builds the comparator and the cache. The expiry reads getPeriodMinutes once here, so
     * this cache instance keeps the period it saw at startup.
     */
    @PostConstruct
    public void init() {
        logicalBackupImpl.setProxyBackupImpl(this);
        backupCommonService.setProxyBackupImpl(this);
        backupEventComparator = Comparator.comparing(ObBackupEvent::getEventTime).reversed();
        storageTrendCache = Caffeine.newBuilder()
                .expireAfterWrite(capacityComputerExecutor.getPeriodMinutes(), TimeUnit.MINUTES)
                .maximumSize(256L).build();
    }

    public ObBackupObject buildBackupObject(Long clusterId, Long tenantId) {
        return new ObBackupObject(clusterId, tenantId);
    }

    /**
     * Pre-checks are answered by whichever implementation the factory picks for the request's
     * backup object.
     */
    @Override
    public DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam dataBackupPreCheckParam) {
        return backupImplFactory.getBackupImpl(dataBackupPreCheckParam.getObBackupObject())
                .dataBackupPreCheck(dataBackupPreCheckParam);
    }

    /**
     * Normalization runs first, so that decryption, the checks and the factory all see the log
     * storage settings it may copy from the strategy into the request.
     */
    @Override
    public BackupCommonResponse backupNow(BackupNowParam backupNowParam) {
        // only physical backups normalize the log storage settings of the request
        ObBackupServiceStorageConfig strategyStorage = null;
        if (backupNowParam.getBackupMode() == BackupMode.PHYSICAL_BACKUP) {
            strategyStorage = normalizeBackupNowLogStorage(backupNowParam);
        }
        // normalizeBackupNowLogStorage may return the strategy storage, a legacy-normalized
        // storage, or null. That value goes to decryptLogAccessKeyIfNeed next to the request
        // config, because log storage copied from a strategy carries no object-storage secret.
        // Requests in other backup modes pass null.
        backupParamSecurityUtils.decryptDataAccessKeyIfNeed(backupNowParam.getObBackupServiceStorageConfig());
        backupParamSecurityUtils.decryptLogAccessKeyIfNeed(backupNowParam.getObBackupServiceStorageConfig(), strategyStorage);
        obBackupChecker.checkBackupStorageType(backupNowParam);
        obBackupChecker.checkArchiveStandbyTenant(backupNowParam);
        // Tenant-dimension objects get the tenant checks; every other dimension gets the cluster
        // checks.
        if (BackupDimension.TENANT == backupNowParam.getObBackupObject().getBackupDimension()) {
            obBackupChecker.checkTenantBackupParam(backupNowParam);
        } else {
            obBackupChecker.checkClusterBackupParam(backupNowParam);
        }
        // The factory chooses the implementation from the whole param, after all checks have
        // passed.
        return backupImplFactory.getBackupImpl(backupNowParam).backupNow(backupNowParam);
    }

    /**
     * Returns the config that decryptLogAccessKeyIfNeed uses as its log source. A match against a
     * physical priority strategy overwrites the request's log mode, log storage and log alarm
     * threshold from the strategy, then returns the strategy storage. Without a match, a request
     * that has no log storage mode goes through normalizeLegacyLogStorage and that result is
     * returned. A request that already names a mode is left untouched, and null is returned.
     */
    private ObBackupServiceStorageConfig normalizeBackupNowLogStorage(BackupNowParam backupNowParam) {
        ObBackupServiceStorageConfig requestStorage = backupNowParam.getObBackupServiceStorageConfig();
        OcpBackupStrategy strategy = backupStrategyService
                .getPriorityStrategy(backupNowParam.getObBackupObject());
        // With no strategy, or a strategy without storage, this is null, and the strategy branch
        // below is skipped.
        ObBackupServiceStorageConfig strategyStorage = (strategy == null)
                ? null : strategy.getObBackupServiceStorageConfig();
        // Treat only an unambiguous strategy match as an unspecified legacy request. A named storage
        // ID must match by ID; an inline object must match by physical destination, not masked/null fields.
        if (strategy != null && strategy.getBackupMode().isPhysical() && strategyStorage != null
                && matchesBackupNowStrategyStorage(requestStorage, strategyStorage)) {
            requestStorage.setLogStorageMode(strategyStorage.getLogStorageMode());
            // copy the strategy's log storage into the request without the access key secret
            ObBackupStorageBaseInfo strategyLogStorage = strategyStorage.getLogBackupStorageBaseInfo();
            // A strategy with no separate log storage clears the request's log storage, so the
            // request still follows the strategy in that case.
            if (strategyLogStorage != null) {
                ObBackupStorageBaseInfo requestLogStorage = ObBackupStorageBaseInfo.builder()
                        .backupStorageType(strategyLogStorage.getBackupStorageType())
                        .storageUrl(strategyLogStorage.getStorageUrl())
                        .ossAccessKey(strategyLogStorage.getOssAccessKey())
                        .cosAccessKey(strategyLogStorage.getCosAccessKey())
                        .obsAccessKey(strategyLogStorage.getObsAccessKey())
                        .s3AccessKey(strategyLogStorage.getS3AccessKey())
                        .customBackupRangeList(strategyLogStorage.getCustomBackupRangeList())
                        .advancedConfigList(strategyLogStorage.getAdvancedConfigList())
                        .build();
                // objectStorageAccessKey is the one key rebuilt with withAccessKeySecret(null).
                // The OSS, COS, OBS and S3 keys above are passed on exactly as the strategy
                // getters return them.
                if (strategyLogStorage.getObjectStorageAccessKey() != null) {
                    requestLogStorage.setObjectStorageAccessKey(strategyLogStorage
                            .getObjectStorageAccessKey().withAccessKeySecret(null));
                }
                requestStorage.setLogBackupStorageBaseInfo(requestLogStorage);
            } else {
                requestStorage.setLogBackupStorageBaseInfo(null);
            }
            // The alarm threshold is copied in both branches, including when the strategy has no
            // log storage.
            requestStorage.setLogAlarmStoragePercentageThreshold(strategyStorage.getLogAlarmStoragePercentageThreshold());
            return strategyStorage;
        }
        // Reached when there is no strategy, it is not physical, it has no storage, or the request
        // does not match it.
        if (requestStorage.getLogStorageMode() == null) {
            return backupStorageConfigService.normalizeLegacyLogStorage(requestStorage);
        }
        return null;
    }

    private boolean matchesBackupNowStrategyStorage(ObBackupServiceStorageConfig requestStorage,
                                                    ObBackupServiceStorageConfig strategyStorage) {
        // A request that carries a storage ID matches by ID alone. For example, request ID 5 and
        // strategy ID 5 match even when their URLs differ. Request ID 5 against a strategy with a
        // null ID does not match.
        if (requestStorage.getStorageId() != null) {
            return Objects.equals(requestStorage.getStorageId(), strategyStorage.getStorageId());
        }
        // Without an ID, both the request and the strategy must carry data storage. A null on
        // either side means no match, whatever the URLs say.
        ObBackupStorageBaseInfo requestDataStorage = requestStorage.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo strategyDataStorage = strategyStorage.getObBackupStorageBaseInfo();
        return requestDataStorage != null && strategyDataStorage != null
                && storageDestinationEquals(requestDataStorage, strategyDataStorage);
    }

    /**
     * Each URL is replaced by its sanitized form, and the custom range and advanced config lists
     * are emptied. This keeps those lists, and whatever getSanitizedStorageUrl removes, out of the
     * comparison. The remaining fields, access keys included, count as far as equals compares
     * them.
     */
    private boolean storageDestinationEquals(ObBackupStorageBaseInfo first, ObBackupStorageBaseInfo second) {
        ObBackupStorageBaseInfo firstDestination = first
                .withStorageUrl(first.getSanitizedStorageUrl())
                .withCustomBackupRangeList(Collections.emptyList())
                .withAdvancedConfigList(Collections.emptyList());
        ObBackupStorageBaseInfo secondDestination = second
                .withStorageUrl(second.getSanitizedStorageUrl())
                .withCustomBackupRangeList(Collections.emptyList())
                .withAdvancedConfigList(Collections.emptyList());
        return firstDestination.equals(secondDestination);
    }

    @Override
    public RestoreTenantInfo restore(RestoreOnlineTenantRequiredParam param) {
        // These two checks run first on every path, including the add-source path.
        restoreHelper.checkTenantNotExists(param);
        restoreHelper.checkRestoreClusterVersion(param);
        // The implementation is chosen from the backup (source) cluster ID.
        BackupOperationService backupImpl = backupImplFactory.getBackupImpl(param.getBackupClusterId());
        // Without addSource, a restore time pre-check runs. With addSource, only the object
        // storage check runs before the implementation restores.
        if (!param.isAddSource()) {
            // Reference comparison: the strategy-aware branch applies only when the factory
            // returns the injected physical bean itself. The fetched priority strategy is then
            // passed to the storage check, the time pre-check and the physical restore.
            if (backupImpl == physicalBackupImpl) {
                OcpBackupStrategy backupStrategy =
                        backupStrategyService.nullSafeGetPriorityStrategy(
                                new ObBackupObject(param.getBackupClusterId(), param.getBackupTenantId()));
                restoreHelper.checkRestoreObjectStorage(param, backupStrategy);
                restoreService.restoreTimePreCheck(param, backupStrategy);
                return physicalBackupImpl.restore(param, backupStrategy);
            } else {
                // Non-physical implementations get a strategy-free storage check. Their time
                // pre-check receives the param wrapped as an ONLINE RestoreTenantParam, the same
                // shape the RestoreTenantParam overload passes.
                restoreHelper.checkRestoreObjectStorage(param);
                restoreService.restoreTimePreCheck(
                        RestoreTenantParam.builder()
                                .backupTenantStatus(BackupTenantStatus.ONLINE)
                                .restoreOnlineTenantRequiredParam(param)
                                .build());
            }
        } else {
            // 添加备份源, skip restore time check
            restoreHelper.checkRestoreObjectStorage(param);
        }
        // Reached by both the add-source path and the non-physical path; both restore through the
        // implementation chosen above.
        return backupImpl.restore(param);
    }

    @Override
    public RestoreTenantInfo restore(RestoreOfflineTenantRequiredParam param) {
        restoreHelper.checkTenantNotExists(param);
        restoreHelper.checkRestoreClusterVersion(param);
        restoreHelper.checkRestoreObjectStorage(param);
        // Offline restores run no time pre-check here. They pick the implementation from the
        // param's backup mode rather than from a cluster ID.
        return backupImplFactory.getBackupImpl(param.getBackupMode()).restore(param);
    }

    /**
     * Dispatches on the backup tenant status after the multi-tenant support check. Unlike the two
     * overloads above, it does not call restoreHelper's tenant-existence and version checks. Each
     * path runs the restore time pre-check first, then the check of the helper that
     * restoreHelperFactory picks for the param, then the restore.
     */
    public RestoreTenantInfo restore(RestoreTenantParam restoreTenantParam) {
        // 处理租户恢复支持多租户
        restoreService.supportMultiTenantCheck(restoreTenantParam);

        RestoreTenantInfo restoreTenantInfo;
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            RestoreOnlineTenantRequiredParam param = restoreTenantParam.getRestoreOnlineTenantRequiredParam();
            BackupOperationService backupImpl = backupImplFactory.getBackupImpl(param.getBackupClusterId());
            // Adding a source, or any non-physical implementation, uses the time pre-check on the
            // wrapper param and the strategy-free helper check.
            if (param.isAddSource() || backupImpl != physicalBackupImpl) {
                restoreService.restoreTimePreCheck(restoreTenantParam);
                restoreHelperFactory.getRestoreHelper(param).check(param);
                restoreTenantInfo = backupImpl.restore(param);
            } else {
                // On the physical path, the priority strategy is fetched once and shared by the
                // time pre-check, the helper check and the physical restore. Passing the same
                // object keeps the three steps consistent.
                OcpBackupStrategy backupStrategy = backupStrategyService
                        .nullSafeGetPriorityStrategy(new ObBackupObject(param.getBackupClusterId(),
                                param.getBackupTenantId()));
                restoreService.restoreTimePreCheck(param, backupStrategy);
                restoreHelperFactory.getRestoreHelper(param).check(param, backupStrategy);
                restoreTenantInfo = physicalBackupImpl.restore(param, backupStrategy);
            }
        } else {
            // Every non-ONLINE status is handled as an offline restore, with the implementation
            // chosen by backup mode.
            RestoreOfflineTenantRequiredParam param = restoreTenantParam
                    .getRestoreOfflineTenantRequiredParam();
            restoreService.restoreTimePreCheck(restoreTenantParam);
            restoreHelperFactory.getRestoreHelper(param).check(param);
            restoreTenantInfo = backupImplFactory.getBackupImpl(param.getBackupMode()).restore(param);
        }
        return restoreTenantInfo;
    }

    @Override
    public List<ObRestorePreviewItem> restorePreview(RestoreTenantParam restoreTenantParam) {
        // Online previews pick the implementation from the backup cluster ID and offline previews
        // from the backup mode, mirroring the restore dispatch.
        if (restoreTenantParam.getBackupTenantStatus() == BackupTenantStatus.ONLINE) {
            RestoreOnlineTenantRequiredParam restoreOnlineTenantRequiredParam =
                    restoreTenantParam.getRestoreOnlineTenantRequiredParam();
            return backupImplFactory
                    .getBackupImpl(restoreOnlineTenantRequiredParam.getBackupClusterId())
                    .restorePreview(restoreOnlineTenantRequiredParam);
        } else {
            RestoreOfflineTenantRequiredParam restoreOfflineTenantRequiredParam =
                    restoreTenantParam.getRestoreOfflineTenantRequiredParam();
            return backupImplFactory.getBackupImpl(restoreOfflineTenantRequiredParam.getBackupMode())
                    .restorePreview(restoreOfflineTenantRequiredParam);
        }
    }

    @Override
    public RestoreTaskInfo getRunningRestoreTaskInfo(RestoreTenantInfo restoreTenantInfo) {
        // Running restore tasks are located through the restore (target) cluster ID held in the
        // restore info.
        return backupImplFactory.getBackupImpl(restoreTenantInfo.getRestoreClusterId())
                .getRunningRestoreTaskInfo(restoreTenantInfo);
    }

    @Override
    public boolean checkIsRestoreTaskFinished(RestoreTaskInfo restoreTaskInfo) {
        return backupImplFactory.getBackupImpl(restoreTaskInfo.getRestoreTenantInfo().getRestoreClusterId())
            .checkIsRestoreTaskFinished(restoreTaskInfo);
    }

    /**
     * Cleanup dispatches on the backup (source) cluster ID from the restore info, not on the
     * restore cluster ID used by the two methods above.
     */
    public void cleanSamplingInspectRestoreTenantAndDirtyData(RestoreTaskInfo restoreTaskInfo) {
        backupImplFactory
                .getBackupImpl(new ObBackupObject(restoreTaskInfo.getRestoreTenantInfo().getBackupClusterId()))
                .cleanSamplingInspectRestoreTenantAndDirtyData(restoreTaskInfo);
    }

    @Override
    public ObBackupAbility getObBackupAbility(ObBackupObject obBackupObject) {
        // Without a strategy, the answer comes from the cluster's backup ability: the data backup
        // support ability is derived from it, and the agent's backup condition is checked only for
        // LOGICAL_BACKUP, staying null otherwise.
        if (backupStrategyService.noStrategy(obBackupObject)) {
            BackupAbility backupAbility = backupAbilityUtils.getBackupAbility(obBackupObject.getClusterId());
            return ObBackupAbility.builder().backupAbility(backupAbility)
                    .obDataBackupSupportAbility(backupAbilityUtils
                            .getObDataBackupSupportAbility(backupAbility))
                    .obBackupCondition(
                            backupAbility == BackupAbility.LOGICAL_BACKUP ? backupAgentUtils
                                    .checkObBackupCondition(obBackupObject.getClusterId())
                                    : null)
                    .build();
        } else {
            // Once a strategy exists, the implementation chosen for the object answers instead.
            return backupImplFactory.getBackupImpl(obBackupObject).getObBackupAbility(obBackupObject);
        }
    }

    /**
     * 查询数据备份任务
     *
     * @param queryParam request params
     * @return Page<DataBackupHistoryWrapperTask>
     */
    @Override
    public Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam queryParam) {
        // cluster page query
        if (queryParam.getObBackupObject() != null) {
            // A single-object query checks cluster access and returns the chosen implementation's
            // page as it is.
            obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
            return backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                    .listDataBackupTasks(queryParam);
        }

        // multiple page query
        List<DataBackupHistoryWrapperTask> allTasks = new ArrayList<>();
        // Across all clusters, each service is queried with a widened pageable set on a separate
        // param object. The caller's original pageable then still drives the final cut of the
        // merged list.
        QueryDataBackupTaskParam splitParam = new QueryDataBackupTaskParam(queryParam);
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        Page<DataBackupHistoryWrapperTask> physicalDataTasks =
                physicalBackupImpl.listDataBackupTasks(splitParam);
        allTasks.addAll(physicalDataTasks.getContent());

        Page<DataBackupHistoryWrapperTask> logicalDataTasks =
                logicalBackupImpl.listDataBackupTasks(splitParam);
        allTasks.addAll(logicalDataTasks.getContent());
        // The total is the sum of both services' totals. For example, 12 physical and 5 logical
        // tasks give 17, which aggregationTasks uses as the total of the page it builds from the
        // merged rows.
        return backupAggregationUtils.aggregationTasks(allTasks, queryParam.getPageable(),
                physicalDataTasks.getTotalElements() + logicalDataTasks.getTotalElements());
    }

    /**
     * 用于统计各不同状态的备份数据
     * 只考虑物理备份
     *
     * @param queryParam request params
     * @return Page<DataBackupHistoryWrapperTask>
     */
    @Override
    public Page<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(
            QueryDataBackupTaskParam queryParam) {
        // cluster page query
        if (queryParam.getObBackupObject() != null) {
            obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
            // Statistics come back as a plain list. The total passed to aggregationTasks is
            // therefore the list size, not a count reported by the service.
            List<DataBackupHistoryWrapperTask> taskList =
                    backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                            .listDataBackupTaskCollectStatistics(queryParam);
            return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), taskList.size());
        }

        // Across all clusters, only the physical service is queried for statistics.
        QueryDataBackupTaskParam splitParam = new QueryDataBackupTaskParam(queryParam);
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        List<DataBackupHistoryWrapperTask> taskList =
                physicalBackupImpl.listDataBackupTaskCollectStatistics(splitParam);
        return backupAggregationUtils.aggregationTasks(taskList, queryParam.getPageable(), taskList.size());
    }

    @Override
    public Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam queryParam) {
        // cluster page query
        if (queryParam.getObBackupObject() != null) {
            obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
            return backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                    .listLogBackupTasks(queryParam);
        }

        // multiple page query
        List<LogBackupWrapperTask> allTasks = new ArrayList<>();
        // Same merge as listDataBackupTasks: physical rows are added before logical ones, and the
        // totals are summed.
        QueryLogBackupTaskParam splitParam = new QueryLogBackupTaskParam(queryParam);
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        Page<LogBackupWrapperTask> physicalLogTasks =
                physicalBackupImpl.listLogBackupTasks(splitParam);
        allTasks.addAll(physicalLogTasks.getContent());

        Page<LogBackupWrapperTask> logicalLogTasks =
                logicalBackupImpl.listLogBackupTasks(splitParam);
        allTasks.addAll(logicalLogTasks.getContent());
        return backupAggregationUtils.aggregationTasks(allTasks, queryParam.getPageable(),
                physicalLogTasks.getTotalElements() + logicalLogTasks.getTotalElements());
    }

    @Override
    public Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            QueryCleanExpirationDataTaskParam queryParam) {
        // Defaults are applied before dispatch, so both the single-object path and the all-cluster
        // path see the default start time.
        setDefaultQueryTime(queryParam);

        // cluster page query
        if (queryParam.getObBackupObject() != null) {
            obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
            return backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                    .listCleanExpirationDataTasks(queryParam);
        }

        // multiple page query
        List<ObClusterExpirationDataCleanTask> allTasks = new ArrayList<>();
        QueryCleanExpirationDataTaskParam splitParam =
                new QueryCleanExpirationDataTaskParam(queryParam);
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        // Here logical tasks are fetched and added before physical ones, so aggregationTasks
        // receives them in that order.
        Page<ObClusterExpirationDataCleanTask> logicalCleanTasks =
                logicalBackupImpl.listCleanExpirationDataTasks(splitParam);
        Page<ObClusterExpirationDataCleanTask> physicalCleanTasks =
                physicalBackupImpl.listCleanExpirationDataTasks(splitParam);
        allTasks.addAll(logicalCleanTasks.getContent());
        allTasks.addAll(physicalCleanTasks.getContent());
        return backupAggregationUtils.aggregationTasks(allTasks, queryParam.getPageable(),
                logicalCleanTasks.getTotalElements() + physicalCleanTasks.getTotalElements());
    }

    private void setDefaultQueryTime(QueryCleanExpirationDataTaskParam queryParam) {
        // cleanup record default query start time is configurable
        if (queryParam.getStartTime() == null && queryParam.getEndTime() == null) {
            // Applies only when neither bound is given. The start becomes now minus the configured
            // number of days and the end stays null; for example, 30 days gives a window from 30
            // days ago onward. A request with just one bound is left as it is.
            Integer defaultDays = propertyManager.getBackupCleanRecordQueryDefaultDays();
            queryParam.setStartTime(OffsetDateTime.now().minusDays(defaultDays));
        }
    }

    @Override
    public Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam queryParam) {
        // cluster page query
        if (queryParam.getObBackupObject() != null) {
            obBackupChecker.checkClusterAccessible(queryParam.getObBackupObject());
            return backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                    .listRestoreTasks(queryParam);
        }

        // multiple page query
        List<RestoreHistoryTask> allTasks = new ArrayList<>();
        // Same two-service merge as the other listings: physical first, logical second, totals
        // summed.
        QueryRestoreTaskParam splitParam =
                new QueryRestoreTaskParam(queryParam);
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        Page<RestoreHistoryTask> physicalRestoreTasks =
                physicalBackupImpl.listRestoreTasks(splitParam);
        allTasks.addAll(physicalRestoreTasks.getContent());

        Page<RestoreHistoryTask> logicalRestoreTasks =
                logicalBackupImpl.listRestoreTasks(splitParam);
        allTasks.addAll(logicalRestoreTasks.getContent());
        return backupAggregationUtils.aggregationTasks(allTasks, queryParam.getPageable(),
                physicalRestoreTasks.getTotalElements() + logicalRestoreTasks.getTotalElements());
    }

    @Override
    public Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam queryParam) {
        // cluster page query
        if (queryParam.getObBackupObject() != null) {
            return backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                                    .listSamplingInspectRestoreTasks(queryParam);
        }

        // multiple page query
        List<RestoreHistoryTask> allTasks = new ArrayList<>();
        // Same widened-page merge as listRestoreTasks, applied to sampling-inspection restores.
        QueryRestoreTaskParam splitParam = new QueryRestoreTaskParam(queryParam);
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        Page<RestoreHistoryTask> physicalRestoreTasks =
                physicalBackupImpl.listSamplingInspectRestoreTasks(splitParam);
        allTasks.addAll(physicalRestoreTasks.getContent());

        Page<RestoreHistoryTask> logicalRestoreTasks =
                logicalBackupImpl.listSamplingInspectRestoreTasks(splitParam);
        allTasks.addAll(logicalRestoreTasks.getContent());
        return backupAggregationUtils.aggregationTasks(allTasks, queryParam.getPageable(),
                physicalRestoreTasks.getTotalElements() + logicalRestoreTasks.getTotalElements());
    }

    @Override
    public RestoreDetailHistoryTask getRestoreTask(QueryRestoreTaskParam queryParam) {
        // The backup object alone selects the implementation, so it must be set for this call.
        return backupImplFactory.getBackupImpl(queryParam.getObBackupObject())
                .getRestoreTask(queryParam);
    }

    /**
     * 数据备份timeline事件
     *
     * @param ocpBackupObject ocp tenant info
     * @param startTime       query start time
     * @param endTime         query end time
     * @return List<ObBackupEvent>
     */
    private List<ObBackupEvent> getDataBackupEvents(OcpBackupObject ocpBackupObject,
            OffsetDateTime startTime, OffsetDateTime endTime) {
        // Only DONE data backups of the object's cluster and tenant within the window are fetched,
        // unpaged. Because the param carries an object, listDataBackupTasks takes its
        // single-object path, which includes the cluster access check.
        QueryDataBackupTaskParam queryParam =
                QueryDataBackupTaskParam.builder()
                        .obBackupObject(new ObBackupObject(ocpBackupObject.getClusterId(),
                                ocpBackupObject.getTenantId()))
                        .startTime(startTime)
                        .endTime(endTime)
                        .pageable(Pageable.unpaged())
                        .statusList(Collections.singletonList(DataBackupTaskStatus.DONE))
                        .build();

        List<ObBackupEvent> eventList = new ArrayList<>();
        Page<DataBackupHistoryWrapperTask> dataBackupTasks = listDataBackupTasks(queryParam);
        // Each task yields a start event at its start time and an end event at its finish time,
        // both tagged with the task's tenant IDs and name. Events whose time is null are dropped
        // later in queryStorageTrend.
        dataBackupTasks.forEach(task -> {
            // 开始备份事件
            ObBackupEvent startDataBackupEvent = new ObBackupEvent(ocpBackupObject,
                    ObBackupEventType.START_DATA_BACKUP, task.getStartTime());
            startDataBackupEvent.setTenantId(task.getTenantId());
            startDataBackupEvent.setObTenantId(task.getObTenantId());
            startDataBackupEvent.setTenantName(task.getTenantName());
            eventList.add(startDataBackupEvent);
            // 结束备份事件
            ObBackupEvent endDataBackupEvent = new ObBackupEvent(ocpBackupObject,
                    ObBackupEventType.END_DATA_BACKUP, task.getFinishTime());
            endDataBackupEvent.setTenantId(task.getTenantId());
            endDataBackupEvent.setObTenantId(task.getObTenantId());
            endDataBackupEvent.setTenantName(task.getTenantName());
            eventList.add(endDataBackupEvent);
        });
        return eventList;
    }

    /**
     * 日志开启备份timeline事件
     *
     * @param ocpBackupObject ocp tenant info
     * @param startTime       query start time
     * @param endTime         query end time
     * @return List<ObBackupEvent>
     */
    private List<ObBackupEvent> getLogBackupEvents(OcpBackupObject ocpBackupObject,
            OffsetDateTime startTime, OffsetDateTime endTime) {
        // Log backups are fetched unpaged, with no status filter, through the single-object path
        // of listLogBackupTasks.
        QueryLogBackupTaskParam queryParam =
                QueryLogBackupTaskParam.builder()
                        .obBackupObject(new ObBackupObject(ocpBackupObject.getClusterId(),
                                ocpBackupObject.getTenantId()))
                        .startTime(startTime)
                        .endTime(endTime)
                        .pageable(Pageable.unpaged())
                        .build();

        List<ObBackupEvent> eventList = new ArrayList<>();
        Page<LogBackupWrapperTask> logBackupTasks = listLogBackupTasks(queryParam);
        // Each log backup yields one start event, timed at the task's creation time.
        logBackupTasks.forEach(task -> {
            ObBackupEvent startLogBackupEvent =
                    new ObBackupEvent(ocpBackupObject, ObBackupEventType.START_LOG_BACKUP,
                            task.getCreateTime());
            startLogBackupEvent.setTenantId(task.getTenantId());
            startLogBackupEvent.setObTenantId(task.getObTenantId());
            startLogBackupEvent.setTenantName(task.getTenantName());
            eventList.add(startLogBackupEvent);
        });
        return eventList;
    }

    /**
     * 清理过期数据timeline事件
     *
     * @param ocpBackupObject ocp tenant info
     * @param startTime       query start time
     * @param endTime         query end time
     * @return List<ObBackupEvent>
     */
    private List<ObBackupEvent> getCleanDataEvents(OcpBackupObject ocpBackupObject,
            OffsetDateTime startTime,
            OffsetDateTime endTime) {
        // Both bounds are passed explicitly. setDefaultQueryTime therefore changes nothing, except
        // when both are null, in which case it fills in the start.
        QueryCleanExpirationDataTaskParam queryParam = QueryCleanExpirationDataTaskParam.builder()
                .obBackupObject(
                        new ObBackupObject(ocpBackupObject.getClusterId(), ocpBackupObject.getTenantId()))
                .startTime(startTime).endTime(endTime).pageable(Pageable.unpaged()).build();

        List<ObBackupEvent> eventList = new ArrayList<>();
        Page<ObClusterExpirationDataCleanTask> cleanTasks = listCleanExpirationDataTasks(queryParam);
        // Cleanup events get a start and an end event per task. Unlike data and log events, they
        // are not given the task's tenant IDs here.
        cleanTasks.forEach(task -> {
            eventList.add(new ObBackupEvent(ocpBackupObject, ObBackupEventType.START_CLEAN_EXPIRATION_DATA_FILE,
                    task.getStartTime()));
            eventList.add(new ObBackupEvent(ocpBackupObject, ObBackupEventType.END_CLEAN_EXPIRATION_DATA_FILE,
                    task.getEndTime()));
        });
        return eventList;
    }

    private QueryTimeScope calcQueryTimeScope(ObQueryTimeScopeType queryTimeScopeType, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        // With both bounds given, a USER_DEFINED type is replaced by one chosen from the span, and
        // any other type is kept.
        if (startTime != null && endTime != null) {
            QueryTimeScope queryTimeScope = new QueryTimeScope(startTime, endTime);
            // 自定义时间，矫正时间跨度
            if (queryTimeScopeType == ObQueryTimeScopeType.USER_DEFINED) {
                // A span of up to 7 days, including exactly 7, gives LATEST_SEVEN_DAYS; up to one
                // month gives MONTHS; longer gives YEARS. For example, a start 7 days before the
                // end gives LATEST_SEVEN_DAYS, 20 days gives MONTHS, and 40 days gives YEARS.
                if (startTime.compareTo(endTime.minusDays(7)) >= 0) {
                    // < 7 天
                    queryTimeScope.setQueryTimeScopeType(ObQueryTimeScopeType.LATEST_SEVEN_DAYS);
                } else if (startTime.compareTo(endTime.minusMonths(1)) >= 0) {
                    // < 1 个月
                    queryTimeScope.setQueryTimeScopeType(ObQueryTimeScopeType.MONTHS);
                } else {
                    // >= 1个月
                    queryTimeScope.setQueryTimeScopeType(ObQueryTimeScopeType.YEARS);
                }
            } else {
                queryTimeScope.setQueryTimeScopeType(queryTimeScopeType);
            }
            return queryTimeScope;
        }
        // If either bound is missing, both are ignored. The scope runs from the start of the
        // current week, as TimeUtils computes it, to now, and no type is set here.
        OffsetDateTime now = OffsetDateTime.now();
        return new QueryTimeScope(TimeUtils.calculateStartTimeOfThisWeek(now), now);
    }

    @Override
    public ObStorageTrend queryStorageTrend(ObBackupObject obBackupObject, OffsetDateTime startTime,
            OffsetDateTime endTime,
            Pageable pageable) {
        // The pageable is only logged; the trend query is not paged.
        log.debug("pageable={}", pageable);
        // 计算查询时间跨度
        QueryTimeScope timeScope =
                calcQueryTimeScope(ObQueryTimeScopeType.USER_DEFINED, startTime, endTime);
        // The cache applies only to an exact seven-day window whose end lies within the last
        // period. With a 10-minute period, a window ending now and starting exactly 7 days earlier
        // qualifies. Starting one second later, or ending 15 minutes ago, does not, and such
        // windows are computed without the cache.
        int expiredMinutes = capacityComputerExecutor.getPeriodMinutes();
        // 如果查查询最近一周数据，且处于有效期内，则从缓存中获取
        if (timeScope.getStartTime().isEqual(timeScope.getEndTime().minusDays(7)) &&
                timeScope.getEndTime().isAfter(OffsetDateTime.now().minusMinutes(expiredMinutes))) {
            ObStorageTrend storageTrend = storageTrendCache.getIfPresent(obBackupObject);
            if (storageTrend != null) {
                // A cached trend is reused if its end time is later than the requested end minus
                // the period. For example, a requested end of 12:00 with a 10-minute period
                // accepts a cached end of 11:55 but not 11:45. A stale or missing entry is
                // recomputed, and the new result replaces it.
                if (storageTrend.getEndTime() != null &&
                        storageTrend.getEndTime().isAfter(timeScope.getEndTime().minusMinutes(expiredMinutes))) {
                    // 当且仅当缓存中存在数据且为有效数据，才使用缓存中的数据
                    log.debug("query from storage trend cache: {}", storageTrend);
                } else {
                    // 缓存中数据无效，需要重新查询并添加至缓存中
                    storageTrend = queryStorageTrend(obBackupObject, timeScope);
                    log.debug("put into storage trend cache: {}", storageTrend);
                    storageTrendCache.put(obBackupObject, storageTrend);
                }
            } else {
                // 缓存中数据无有效数据，需要重新查询并添加至缓存中
                storageTrend = queryStorageTrend(obBackupObject, timeScope);
                log.debug("put into storage trend cache: {}", storageTrend);
                storageTrendCache.put(obBackupObject, storageTrend);
            }
            return storageTrend;
        }

        // Windows that do not qualify for the cache are computed directly and never stored.
        return queryStorageTrend(obBackupObject, timeScope);
    }

    private ObStorageTrend queryStorageTrend(ObBackupObject obBackupObject, QueryTimeScope timeScope) {
        log.debug("timeScope={}", timeScope);
        OffsetDateTime startTime = timeScope.getStartTime();
        OffsetDateTime endTime = timeScope.getEndTime();
        ObQueryTimeScopeType queryTimeScopeType =
                timeScope.getQueryTimeScopeType();

        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        List<ObBackupEvent> dataBackupEvents = getDataBackupEvents(ocpBackupObject, startTime, endTime);
        List<ObBackupEvent> logBackupEvents = getLogBackupEvents(ocpBackupObject, startTime, endTime);
        List<ObBackupEvent> cleanDataEvents = getCleanDataEvents(ocpBackupObject, startTime, endTime);
        // Events with a null time are dropped before sorting. The rest are ordered newest first by
        // the comparator set in init.
        List<ObBackupEvent> eventList =
                Stream.of(dataBackupEvents, logBackupEvents, cleanDataEvents)
                        .flatMap(Collection::stream)
                        .filter(event -> event.getEventTime() != null)
                        .sorted(backupEventComparator)
                        .collect(Collectors.toList());
        log.info("eventList = {}", eventList);

        // 查询集群级备份
        if (BackupDimension.CLUSTER == obBackupObject.getBackupDimension()
                && ObSdkUtils.versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
            List<OcpBackupStrategy> strategyList =
                    backupStrategyService.getStrategyList(ocpBackupObject.getClusterId());
            if (CollectionUtils.isEmpty(strategyList)) {
                return new ObStorageTrend(ocpBackupObject, timeScope, eventList);
            }
            Map<String, BackupStorageTrend> backupStorageTrendMap = new HashMap<>();
            // Each strategy's map is merged with putAll, so a key returned by a later strategy
            // replaces the entry from an earlier one.
            strategyList.forEach(strategy1 -> {
                Map<String, BackupStorageTrend> trend =
                        proxyBackupStorageMonitor
                                .queryBackupStorageTrendMap(ocpBackupObject, strategy1, startTime, endTime);
                backupStorageTrendMap.putAll(trend);
            });
            log.debug("backupStorageTrendMap = {}", backupStorageTrendMap);
            return buildStorageTrend(ocpBackupObject, backupStorageTrendMap, eventList, timeScope);
        }
        // 查询租户级备份
        OcpBackupStrategy strategy = backupStrategyService.getPriorityStrategy(obBackupObject);
        if (strategy == null) {
            return new ObStorageTrend(ocpBackupObject, timeScope, eventList);
        }
        BackupStorageTrend backupStorageTrend =
                proxyBackupStorageMonitor.queryBackupStorageTrend(ocpBackupObject, strategy, startTime, endTime);
        log.debug("backupStorageTrend = {}", backupStorageTrend);
        return ObStorageTrend.builder()
                .obClusterId(ocpBackupObject.getObClusterId())
                .clusterName(ocpBackupObject.getClusterName())
                .clusterId(ocpBackupObject.getClusterId())
                .obTenantId(ocpBackupObject.getObTenantId())
                .tenantName(ocpBackupObject.getTenantName())
                .tenantId(ocpBackupObject.getTenantId())
                .backupDimension(strategy.getBackupDimension())
                .obQueryTimeScopeType(queryTimeScopeType)
                .backupDimension(ocpBackupObject.getBackupDimension())
                .totalBackupTrend(backupStorageTrend.getTotalTrend())
                .dataBackupTrend(backupStorageTrend.getDataTrend())
                .logBackupTrend(backupStorageTrend.getLogTrend())
                .obBackupEvents(eventList)
                .startTime(startTime)
                .endTime(endTime)
                .build();
    }

    /**
     * Turns the per-tenant map into tenant trends plus a cluster trend that holds the merged
     * series and the full event list. Each tenant's series are also collected into cluster-wide
     * lists, which aggregateTrend then combines.
     */
    private ObStorageTrend buildStorageTrend(OcpBackupObject ocpBackupObject,
            Map<String, BackupStorageTrend> trendMap,
            List<ObBackupEvent> eventList,
            QueryTimeScope timeScope) {
        ObStorageTrend clusterBackupTrend =
                ObStorageTrend.builder()
                        .clusterId(ocpBackupObject.getClusterId())
                        .obClusterId(ocpBackupObject.getObClusterId())
                        .clusterName(ocpBackupObject.getClusterName())
                        .backupDimension(BackupDimension.CLUSTER)
                        .obQueryTimeScopeType(timeScope.getQueryTimeScopeType())
                        .startTime(timeScope.getStartTime())
                        .endTime(timeScope.getEndTime())
                        .build();
        List<ObStorageTrendItem> totalBackupTrend = new ArrayList<>();
        List<ObStorageTrendItem> dataBackupTrend = new ArrayList<>();
        List<ObStorageTrendItem> logBackupTrend = new ArrayList<>();
        List<ObStorageTrend> tenantBackupTrends = new ArrayList<>();
        for (Map.Entry<String, BackupStorageTrend> entry : trendMap.entrySet()) {
            // Keys carry the ob tenant ID and the tenant name separated by '|'. For example,
            // '1002|t1' gives tenant 1002 named t1, while a non-numeric first part maps to the sys
            // tenant ID. A key must contain '|', since index 1 is read for the name.
            String obTenantIdStr = entry.getKey().split("\\|")[0];
            Long obTenantId =
                    StringUtils.isNumeric(obTenantIdStr) ? Long.parseLong(obTenantIdStr)
                            : BackupConstants.SYS_TENANT_ID.longValue();
            String tenantName = entry.getKey().split("\\|")[1];
            BackupStorageTrend trend = entry.getValue();
            // filter event list by obTenantId
            List<ObBackupEvent> sortedEventList = eventList.stream()
                    .filter(event -> ObjectUtils.equals(obTenantId, event.getObTenantId()))
                    .collect(Collectors.toList());
            // Each tenant keeps only the events whose obTenantId equals its own. isOnline is true
            // when getTenantOptional finds that tenant in the cluster.
            ObStorageTrend tenantBackupTrend =
                    ObStorageTrend.builder()
                            .startTime(timeScope.getStartTime())
                            .endTime(timeScope.getEndTime())
                            .obQueryTimeScopeType(timeScope.getQueryTimeScopeType())
                            .obTenantId(obTenantId)
                            .tenantName(tenantName)
                            .isOnline(backupOcpMetaDaoManager
                                    .getTenantOptional(ocpBackupObject.getClusterId(), obTenantId).isPresent())
                            .backupDimension(BackupDimension.TENANT)
                            .totalBackupTrend(trend.getTotalTrend())
                            .dataBackupTrend(trend.getDataTrend())
                            .logBackupTrend(trend.getLogTrend())
                            .obBackupEvents(sortedEventList)
                            .build();
            tenantBackupTrends.add(tenantBackupTrend);

            totalBackupTrend.addAll(trend.getTotalTrend());
            dataBackupTrend.addAll(trend.getDataTrend());
            logBackupTrend.addAll(trend.getLogTrend());
        }
        // The concatenated tenant series are combined by aggregateTrend into the cluster's total,
        // data and log series.
        List<ObStorageTrendItem> totalTrendAggregated =
                physicalBackupStorageMonitor.aggregateTrend(totalBackupTrend);
        List<ObStorageTrendItem> dataTrendAggregated = physicalBackupStorageMonitor.aggregateTrend(dataBackupTrend);
        List<ObStorageTrendItem> logTrendAggregated = physicalBackupStorageMonitor.aggregateTrend(logBackupTrend);
        clusterBackupTrend.setTotalBackupTrend(totalTrendAggregated);
        clusterBackupTrend.setDataBackupTrend(dataTrendAggregated);
        clusterBackupTrend.setLogBackupTrend(logTrendAggregated);
        clusterBackupTrend.setObBackupEvents(eventList);
        clusterBackupTrend.setTenantBackupTrends(tenantBackupTrends);
        return clusterBackupTrend;
    }

    /**
     * 查询所有集群的备份存储趋势
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param pageable  分页对象
     * @return 聚合后的备份存储趋势
     */
    @Override
    public ObStorageTrend queryAllClustersStorageTrend(OffsetDateTime startTime,
            OffsetDateTime endTime,
            Pageable pageable) {
        // Computes one trend per cluster-dimension strategy and merges them. Each task calls the
        // public queryStorageTrend, so seven-day requests share the cache. A failing cluster is
        // logged and left out of the result.
        List<OcpBackupStrategy> ocpBackupStrategies = backupCommonService.listAllBackupStrategy();

        // A concurrent map is used because the runnables are handed to the backup storage executor
        // and may write from several threads. Results are keyed by cluster ID, so two cluster
        // strategies on one cluster leave a single trend.
        Map<Long, ObStorageTrend> trendMap = new ConcurrentHashMap<>();
        List<Runnable> runnables = ocpBackupStrategies.stream()
                .filter(strategy -> strategy.getBackupDimension() == BackupDimension.CLUSTER)
                .map(strategy ->
                        new TraceDecorator().decorate(() -> {
                            ObBackupObject obBackupObject = new ObBackupObject(strategy.getClusterId());
                            try {
                                ObStorageTrend trend = queryStorageTrend(obBackupObject, startTime, endTime, pageable);
                                trendMap.put(obBackupObject.getClusterId(), trend);
                            } catch (Throwable e) {
                                log.warn("queryStorageTrend for {} failed, caused by {}", obBackupObject, e.getMessage(), e);
                            }
                        })
                ).collect(Collectors.toList());
        AsyncUtils.runAsync(runnables, BackupExecutorFactory.getBackupStorageExecutor());

        List<ObStorageTrend> trendList = new ArrayList<>(trendMap.values());

        // The scope type is taken from whichever trend findAny returns. With no trends, it is
        // computed here from the same bounds.
        ObQueryTimeScopeType scopeType =
                trendList.stream().findAny()
                        .map(ObStorageTrend::getObQueryTimeScopeType)
                        .orElse(calcQueryTimeScope(ObQueryTimeScopeType.USER_DEFINED, startTime, endTime)
                                .getQueryTimeScopeType());

        List<ObBackupEvent> eventList = new ArrayList<>();
        List<ObStorageTrendAggregationItem> logBackupTrend = new ArrayList<>();
        List<ObStorageTrendAggregationItem> totalBackupTrend = new ArrayList<>();
        List<ObStorageTrendAggregationItem> dataBackupTrend = new ArrayList<>();
        // computeAggregationTrend accumulates each cluster's log, data and total series into the
        // shared lists. Events are appended cluster by cluster, without re-sorting.
        trendList.forEach(trend -> {
            proxyBackupStorageMonitor
                    .computeAggregationTrend(trend.getLogBackupTrend(), logBackupTrend, ObStorageMonitorObjectType.LOG_BACKUP);
            proxyBackupStorageMonitor
                    .computeAggregationTrend(trend.getDataBackupTrend(), dataBackupTrend, ObStorageMonitorObjectType.DATA_BACKUP);
            proxyBackupStorageMonitor
                    .computeAggregationTrend(trend.getTotalBackupTrend(), totalBackupTrend, ObStorageMonitorObjectType.BACKUP_TOTAL);
            eventList.addAll(trend.getObBackupEvents());
        });
        // optimizeAggregationTrend builds the result from the three accumulated lists. The
        // per-cluster trends, the scope type and the concatenated events are then set on that
        // result.
        ObStorageTrend obStorageTrend = proxyBackupStorageMonitor.optimizeAggregationTrend(logBackupTrend,
                dataBackupTrend, totalBackupTrend);
        obStorageTrend.setClusterBackupTrends(trendList);
        obStorageTrend.setObQueryTimeScopeType(scopeType);
        obStorageTrend.setObBackupEvents(eventList);
        return obStorageTrend;
    }

    @Override
    public BackupCommonResponse startLogBackup(ObBackupObject obBackupObject) {
        return backupImplFactory.getBackupImpl(obBackupObject).startLogBackup(obBackupObject);
    }

    @Override
    public BackupCommonResponse stopLogBackup(ObBackupObject obBackupObject) {
        return backupImplFactory.getBackupImpl(obBackupObject).stopLogBackup(obBackupObject);
    }

    @Override
    public BackupCommonResponse suspendLogBackup(ObBackupObject obBackupObject) {
        return backupImplFactory.getBackupImpl(obBackupObject).suspendLogBackup(obBackupObject);
    }

    @Override
    public BackupCommonResponse resumeLogBackup(ObBackupObject obBackupObject) {
        return backupImplFactory.getBackupImpl(obBackupObject).resumeLogBackup(obBackupObject);
    }

    @Override
    public BackupCommonResponse stopLogBackupNoException(ObBackupObject obBackupObject) {
        // Any Exception from stopLogBackup becomes a STOP_LOG_BACKUP response holding one failed
        // result for the object, with the exception text. Callers get a result instead of a throw;
        // Errors still propagate.
        try {
            return stopLogBackup(obBackupObject);
        } catch (Exception e) {
            log.warn("stopLogBackup {} failed!, error msg={}", obBackupObject, e.getMessage());
            return BackupCommonResponse.builder()
                    .obBackupTaskType(ObBackupTaskType.STOP_LOG_BACKUP)
                    .backupObjectOpsResultList(
                            Collections
                                    .singletonList(new BackupObjectOpsResult(obBackupObject, false,
                                            ErrorCodes.BACKUP_STOP_LOG_BACKUP_FAILED, e.toString())))
                    .build();
        }
    }

    @Override
    public void cancelRestoreTask(ObBackupObject obBackupObject, Long taskId) {
        backupImplFactory.getBackupImpl(obBackupObject).cancelRestoreTask(obBackupObject, taskId);
    }

    @Override
    public void addRestoreSources(Long restoreClusterId, List<String> restoreSources) {
        // Restore sources are added and cleared through the implementation chosen by the restore
        // cluster ID.
        backupImplFactory.getBackupImpl(restoreClusterId)
                .addRestoreSources(restoreClusterId, restoreSources);
    }

    @Override
    public void clearRestoreSource(Long restoreClusterId) {
        backupImplFactory.getBackupImpl(restoreClusterId).clearRestoreSource(restoreClusterId);
    }

    /**
     * Resolves data and log storages from the request and connects to both through the given
     * hosts. It validates them as an independent log restore source pair, then parses the backup
     * metadata found in the data storage. Read failures and empty results are reported as
     * BACKUP_PARSER_INFO_ERROR.
     */
    public List<ObClusterBackupInfo> parseObBackupInfo(ParseObBackupInfoParam param,
            QueryTimeScope timeScope) {
        // COS URLs get a trailing '/' in place, on the request's own storage object, before any
        // connection is made.
        appendCosPathSeparator(param.getObBackupStorageBaseInfo());
        ObBackupServiceStorageConfig storageConfig =
                ObBackupServiceStorageConfig.builder().storageId(param.getStorageId())
                        .obBackupStorageBaseInfo(param.getObBackupStorageBaseInfo())
                        .logStorageMode(param.getLogStorageMode())
                        .logBackupStorageBaseInfo(param.getLogBackupStorageBaseInfo())
                        .build();
        ObBackupStorageBaseInfo logStorage =
                backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        // Applied again to the resolved log storage. When that is the data storage object itself,
        // the URL already ends with '/' and nothing changes.
        appendCosPathSeparator(logStorage);
        BackupStorageConnectInfo dataConnectInfo =
                backupStorageConnectManager.getRemoteMixedBackupConnectInfo(
                        param.getHostIdList(), param.getObBackupStorageBaseInfo());
        // Log hosts fall back to the data hosts when none are given.
        List<Long> logHostIdList =
                CollectionUtils.isEmpty(param.getLogHostIdList()) ? param.getHostIdList()
                        : param.getLogHostIdList();
        // Identity check: the data connection is reused only when the resolved log storage is the
        // very same object as the request's data storage. Otherwise a separate connection is
        // opened on the log hosts.
        BackupStorageConnectInfo logConnectInfo =
                logStorage == param.getObBackupStorageBaseInfo()
                        ? dataConnectInfo
                        : backupStorageConnectManager.getRemoteMixedBackupConnectInfo(logHostIdList, logStorage);
        backupInfoService.validateIndependentLogRestoreSource(dataConnectInfo, logConnectInfo);
        List<BackupFileClusterInfo> backupClusterList;
        // Any failure while reading cluster metadata is rethrown as BACKUP_PARSER_INFO_ERROR
        // carrying the original message.
        try {
            backupClusterList = backupInfoService.getBackupClustersFromFile(dataConnectInfo);
        } catch (Exception e) {
            log.error("get backup clusters from file failed, root cause: {}, error: {}",
                    e.getCause(), e.getMessage());
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR, e.getMessage());
        }
        if (CollectionUtils.isEmpty(backupClusterList)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR,
                    "no valid backup metadata found in data backup storage");
        }
        log.info("parse backup cluster list={}", backupClusterList);
        List<ObClusterBackupInfo> backupInfoList =
                parseObBackupInfo(backupClusterList, timeScope, dataConnectInfo, logConnectInfo);
        // If any physical or mixed cluster was found but no parsed cluster has tenant metadata,
        // the source is rejected. Purely logical sources can pass with empty tenant lists.
        if (backupClusterList.stream().anyMatch(info -> (info.isPhysical() || info.isMixed()))
                && backupInfoList.stream()
                .allMatch(info -> CollectionUtils.isEmpty(info.getTenantBackupInfos()))) {
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_INFO_ERROR,
                    "no valid tenant backup metadata found in data backup storage");
        }
        return backupInfoList;
    }

    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope,
            BackupStorageConnectInfo connectInfo) {
        // Uses one connection for both data and log storage.
        return parseObBackupInfo(clusterInfoList, timeScope, connectInfo, connectInfo);
    }

    public List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope,
            BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        // Entries sharing root URI, cluster name and ob cluster ID are treated as one mixed
        // cluster. For example, two entries under root r for cluster c1 with ID 1 share the key
        // 'r/c1/1' and become a single BackupFileClusterInfo.mixed entry built from the first one.
        Map<String, List<BackupFileClusterInfo>> groupedCollect = clusterInfoList.stream()
                .collect(Collectors.groupingBy(
                        item -> String.join("/", item.getRootUri(), item.getClusterName(),
                                String.valueOf(item.getObClusterId()))));
        List<BackupFileClusterInfo> mixedClusterInfoList = groupedCollect.entrySet().stream()
                .filter(entry -> CollectionUtils.size(entry.getValue()) > 1)
                .map(entry -> entry.getValue().get(0))
                .map(item -> BackupFileClusterInfo.mixed(item.getRootUri(), item.getClusterName(),
                        item.getObClusterId()))
                .collect(Collectors.toList());

        List<BackupFileClusterInfo> singleClusterInfoList = groupedCollect.entrySet().stream()
                .filter(entry -> CollectionUtils.size(entry.getValue()) == 1)
                .map(entry -> entry.getValue().get(0))
                .collect(Collectors.toList());
        // Lone entries are split into logical and physical lists by their flags.
        List<BackupFileClusterInfo> logicalClusterInfoList = singleClusterInfoList.stream()
                .filter(BackupFileClusterInfo::isLogical)
                .collect(Collectors.toList());
        List<BackupFileClusterInfo> physicalClusterInfoList = singleClusterInfoList.stream()
                .filter(BackupFileClusterInfo::isPhysical)
                .collect(Collectors.toList());

        log.info(
                "clusterInfoList={}, logicalClusterInfoList={}, physicalClusterInfoList={}, mixedClusterInfoList={}",
                clusterInfoList, logicalClusterInfoList, physicalClusterInfoList, mixedClusterInfoList);
        // The logical service receives only the data connection; the physical service and the
        // mixed parser receive both data and log connections.
        List<ObClusterBackupInfo> logicalObBackupInfo = logicalBackupImpl
                .parseObBackupInfo(logicalClusterInfoList, timeScope, dataConnectInfo);
        List<ObClusterBackupInfo> physicalObBackupInfo = physicalBackupImpl
                .parseObBackupInfo(physicalClusterInfoList, timeScope, dataConnectInfo, logConnectInfo);

        List<ObClusterBackupInfo> mixedObBackupInfo = mixedBackupParser
                .parseObBackupInfo(mixedClusterInfoList, timeScope, dataConnectInfo, logConnectInfo);

        // Results are concatenated in the order logical, physical, mixed.
        return Stream.of(logicalObBackupInfo, physicalObBackupInfo, mixedObBackupInfo)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private void appendCosPathSeparator(ObBackupStorageBaseInfo storage) {
        // For example, a COS URL 'bucket/dir' becomes 'bucket/dir/'. Other storage types and null
        // are left alone.
        if (storage != null && BackupStorageType.BACKUP_STORAGE_COS == storage.getBackupStorageType()) {
            storage.setStorageUrl(StringUtils.appendIfMissing(storage.getStorageUrl(), "/", "/"));
        }
    }

    public ObClusterBackupInfo parseObClusterBackupInfo(ObBackupObject obBackupObject,
            QueryTimeScope timeScope) {
        OcpBackupObject ocpBackupObject =
                backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        ObClusterBackupInfo clusterBackupInfo;
        OcpBackupStrategy clusterStrategy =
                backupStrategyService.getClusterStrategy(obBackupObject.getClusterId());
        if (null == clusterStrategy) {
            clusterBackupInfo = new ObClusterBackupInfo(ocpBackupObject);
        } else {
            log.debug("backup strategy: backupMode={}, serviceName={}", clusterStrategy.getBackupMode(),
                    clusterStrategy.getServiceConfigName());
            BackupStorageConnectInfo backupConnectInfo =
                    backupStorageConnectManager.getBackupConnectInfo(clusterStrategy);
            BackupStorageConnectInfo logConnectInfo =
                    getLogBackupConnectInfo(clusterStrategy, backupConnectInfo);
            BackupInfoManager backupInfoManager =
                    backupInfoManagerFactory.getBackupInfoManager(backupConnectInfo, clusterStrategy);
            log.debug("backupInfoManager = {}", backupInfoManager);

            try {
                // When the log connection is separate from the data connection, validation and
                // parse errors propagate. When both are the same object, the error is swallowed
                // and an empty cluster info is used.
                backupInfoService.validateIndependentLogStorage(backupConnectInfo, logConnectInfo);
                clusterBackupInfo = backupInfoService
                        .parseObClusterBackupInfo(backupInfoManager, ocpBackupObject, timeScope,
                                backupConnectInfo, logConnectInfo);
            } catch (RuntimeException e) {
                if (backupConnectInfo != logConnectInfo) {
                    throw e;
                }
                clusterBackupInfo = new ObClusterBackupInfo(ocpBackupObject);
            }
        }
        if (ObSdkUtils.versionBefore(ocpBackupObject.getObVersion(), "4.0.0.0")) {
            log.debug("parse backup info finished, ocpBackupObject = {}", ocpBackupObject);
            return clusterBackupInfo;
        }
        List<ObTenantBackupInfo> tenantBackupInfos = clusterBackupInfo.getTenantBackupInfos();
        Map<Long, ObTenantBackupInfo> tenantBackupInfoMap;
        if (CollectionUtils.isNotEmpty(tenantBackupInfos)) {
            // toMap throws IllegalStateException on duplicate ob tenant IDs, so the cluster info
            // must hold one entry per tenant.
            tenantBackupInfoMap = tenantBackupInfos.stream()
                    .collect(Collectors.toMap(ObTenantBackupInfo::getObTenantId, Function.identity()));
        } else {
            tenantBackupInfoMap = new HashMap<>();
        }
        List<OcpBackupStrategy> tenantStrategyList =
                backupStrategyService.getTenantStrategyList(ocpBackupObject.getClusterId());
        // Tenant strategies are processed one by one. A tenant-level result overwrites a
        // cluster-level entry with the same ob tenant ID.
        tenantStrategyList.forEach(tenantStrategy -> {
            BackupStorageConnectInfo backupConnectInfo =
                    backupStorageConnectManager.getBackupConnectInfo(tenantStrategy);
            BackupStorageConnectInfo logConnectInfo =
                    getLogBackupConnectInfo(tenantStrategy, backupConnectInfo);
            BackupInfoManager backupInfoManager = backupInfoManagerFactory
                    .getBackupInfoManager(backupConnectInfo, tenantStrategy);
            log.debug("backupInfoManager = {}", backupInfoManager);

            OcpBackupObject obTenantBackupObject =
                    backupModelConvertService.convertToOcpBackupObject(new ObBackupObject(
                            tenantStrategy.getClusterId(), tenantStrategy.getTenantId()));
            try {
                backupInfoService.validateIndependentLogStorage(backupConnectInfo, logConnectInfo);
                ObTenantBackupInfo obTenantBackupInfo = backupInfoService.parseObTenantBackupInfo(
                        backupInfoManager, obTenantBackupObject, timeScope, backupConnectInfo,
                        logConnectInfo);
                log.debug("parse tenant backup info successfully, obTenantBackupInfo={}",
                        obTenantBackupInfo);
                tenantBackupInfoMap.put(obTenantBackupInfo.getObTenantId(), obTenantBackupInfo);
            } catch (RuntimeException e) {
                // Same rule per tenant: with a shared connection, a failure is logged and becomes
                // an empty tenant info keyed by the strategy's ob tenant ID. A separate log
                // connection makes the failure abort the whole loop.
                if (backupConnectInfo != logConnectInfo) {
                    throw e;
                }
                log.error("parse tenant backup info failed.", e);
                tenantBackupInfoMap.put(obTenantBackupObject.getObTenantId(),
                        new ObTenantBackupInfo(obTenantBackupObject));
            }
        });
        // The list order follows the HashMap, not the order of the strategies.
        clusterBackupInfo.setTenantBackupInfos(new ArrayList<>(tenantBackupInfoMap.values()));
        return clusterBackupInfo;
    }

    public ObTenantBackupInfo parseObTenantBackupInfo(ObBackupObject obBackupObject,
            QueryTimeScope timeScope) {
        // Returns null when the object has no priority strategy. Otherwise it applies the same
        // validate, parse or fall-back rule as parseObClusterBackupInfo.
        OcpBackupStrategy backupStrategy = backupStrategyService.getPriorityStrategy(obBackupObject);
        if (backupStrategy == null) {
            return null;
        }
        OcpBackupObject ocpBackupObject =
                backupModelConvertService.convertToOcpBackupObject(obBackupObject);

        log.debug("backup strategy: backupMode={}, serviceName={}", backupStrategy.getBackupMode(),
                backupStrategy.getServiceConfigName());
        BackupStorageConnectInfo backupConnectInfo =
                backupStorageConnectManager.getBackupConnectInfo(backupStrategy);
        BackupStorageConnectInfo logConnectInfo =
                getLogBackupConnectInfo(backupStrategy, backupConnectInfo);
        BackupInfoManager backupInfoManager =
                backupInfoManagerFactory.getBackupInfoManager(backupConnectInfo, backupStrategy);
        log.debug("backupInfoManager = {}", backupInfoManager);

        try {
            backupInfoService.validateIndependentLogStorage(backupConnectInfo, logConnectInfo);
            return backupInfoService.parseObTenantBackupInfo(backupInfoManager, ocpBackupObject, timeScope,
                    backupConnectInfo, logConnectInfo);
        } catch (RuntimeException e) {
            if (backupConnectInfo != logConnectInfo) {
                throw e;
            }
            return new ObTenantBackupInfo(ocpBackupObject);
        }
    }

    /**
     * Returns the data connection itself when the strategy has no storage config, or when its
     * effective log storage is the same object as its data storage. Callers use that reference
     * identity to tell a shared log destination from a separate one.
     */
    private BackupStorageConnectInfo getLogBackupConnectInfo(OcpBackupStrategy backupStrategy,
            BackupStorageConnectInfo dataConnectInfo) {
        ObBackupServiceStorageConfig storageConfig = backupStrategy.getObBackupServiceStorageConfig();
        if (storageConfig == null) {
            return dataConnectInfo;
        }
        ObBackupStorageBaseInfo dataStorage = storageConfig.getObBackupStorageBaseInfo();
        ObBackupStorageBaseInfo logStorage =
                backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        if (logStorage == dataStorage) {
            return dataConnectInfo;
        }
        return backupStorageConnectManager.getBackupConnectInfo(backupStrategy, logStorage);
    }

    /**
     * These four operations dispatch on the backup object alone through the factory.
     */
    public void openLogBackupPieceSwitch(ObBackupObject obBackupObject, Long days) {
        backupImplFactory.getBackupImpl(obBackupObject).openLogBackupPieceSwitch(obBackupObject, days);
    }

    public void setBackupDestination(ObBackupObject obBackupObject) {
        backupImplFactory.getBackupImpl(obBackupObject).setBackupDestination(obBackupObject);
    }

    public void cleanBackupFile(ObBackupObject obBackupObject, RetainMode retainMode) {
        backupImplFactory.getBackupImpl(obBackupObject).cleanBackupFile(obBackupObject, retainMode);
    }

    public ObBackupCollectFile queryCollectFile(ObBackupObject obBackupObject) {
        return backupImplFactory.getBackupImpl(obBackupObject).queryCollectFile(obBackupObject);
    }

    /**
     * OB任务总览
     */
    @Override
    public List<DataBackupHistoryWrapperTask> listOverviewBackupTasks(QueryDataBackupTaskParam queryParam) {
        QueryDataBackupTaskParam splitParam = new QueryDataBackupTaskParam(queryParam);
        // The widened pageable is set before the object check, so even the single-object path
        // receives it.
        splitParam.setPageable(backupAggregationUtils.aggregationMultiplePages(queryParam.getPageable()));
        // cluster page query
        if (splitParam.getObBackupObject() != null) {
            return backupImplFactory.getBackupImpl(splitParam.getObBackupObject())
                    .listOverviewBackupTasks(splitParam);
        }

        // Across all clusters, the physical and logical lists are concatenated, physical first,
        // with no further paging or sorting here.
        List<DataBackupHistoryWrapperTask> physicalDataTasks =
                physicalBackupImpl.listOverviewBackupTasks(splitParam);

        List<DataBackupHistoryWrapperTask> logicalDataTasks =
                logicalBackupImpl.listOverviewBackupTasks(splitParam);

        return Stream.of(physicalDataTasks, logicalDataTasks)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public RecoveryDatabaseTables getRecoveryDatabases(GetRecoveryDatabaseTablesParam param) {
        return backupImplFactory.getBackupImpl(param.getObBackupObject()).getRecoveryDatabases(param);
    }

    @Override
    public RecoveryDatabaseTables getRecoveryTables(GetRecoveryDatabaseTablesParam param) {
        return backupImplFactory.getBackupImpl(param.getObBackupObject()).getRecoveryTables(param);
    }

    @Override
    public TargetSchemaCheckResult checkTargetSchema(RestoreOnlineTenantRequiredParam param) {
        // Uses the table restore helper the factory picks for this param. This local variable
        // shadows the injected restoreHelper field.
        AbstractTableRestoreHelper restoreHelper = restoreHelperFactory.getTableRestoreHelper(param);
        return restoreHelper.checkSchemaWithResult(param);
    }

}
