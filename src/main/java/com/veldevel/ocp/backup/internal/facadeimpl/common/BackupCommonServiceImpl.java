/*
 * Serves the backup facade operations that are shared by all backup modes: backup alarm queries
 * with per-type counts; validating, creating, updating and removing backup strategies; enabling or
 * disabling strategy schedules; testing a storage location; and listing storage configurations and
 * advanced options. Strategy writes pass the request through default-filling and checker
 * validations first, then hand it to a logical or physical strategy manager chosen by backup mode.
 * Updates split a multi-object request into one normalized parameter per object, and all of them
 * are checked before any manager update runs. Removal deletes storage configs, strategy rows and
 * schedule task definitions, then asks the proxy backup service to stop log backup. The proxy
 * service is set through a setter rather than injected, so removal, storage testing without a
 * strategy and cluster storage listing need it set before they are called.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.common;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.alarm.IOcpAlarmSearchService;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.helper.LocaleDetector;
import com.veldevel.ocp.alarm.model.AlarmTypeStatics;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.enums.BackupAlarmType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.internal.agent.BackupRestoreAgentService;
import com.veldevel.ocp.backup.internal.alarm.BackupAlarmLocaleCallBack;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParser;
import com.veldevel.ocp.backup.internal.data.file.common.BackupFileParserFactory;
import com.veldevel.ocp.backup.internal.facadeimpl.logical.agent.BackupAgentManager;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalSecondaryBackupService;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.helper.config.AdvancedConfig;
import com.veldevel.ocp.backup.internal.helper.config.AdvancedConfigsHelper;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConnectManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyManager;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.strategy.LogicalBackupStrategyManager;
import com.veldevel.ocp.backup.internal.strategy.PhysicalBackupStrategyManager;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.BackupAlarm;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStorage;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupAdvancedConfigsParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAdvancedConfigResp;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless Spring service apart from the injected collaborators and the proxy reference set
 * through setProxyBackupImpl; every public method works only from its arguments and the metadata
 * reached through those collaborators.
 */
@Service
@Slf4j
public class BackupCommonServiceImpl implements BackupCommonService {

    /**
     * Advanced config name that getOfflineRestoreAdvancedConfigs keeps; every other config
     * returned by the helper is filtered out of the offline restore list.
     */
    private static final String ADDRESSING_MODEL = "addressing_model";

    @Autowired
    private BackupModelConvertService backupModelConvertService;
    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private BackupFileParserFactory backupFileParserFactory;
    @Autowired
    private IOcpAlarmSearchService ocpAlarmSearchService;
    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private ObBackupChecker obBackupChecker;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private BackupRestoreAgentService backupRestoreService;
    @Autowired
    private BackupAgentManager backupAgentManager;
    @Autowired
    private BackupAlarmLocaleCallBack backupAlarmLocaleCallBack;
    @Autowired
    private HostService hostService;
    @Autowired
    private BackupHostOperationService backupHostOperationService;
    @Autowired
    private PhysicalSecondaryBackupService physicalSecondaryBackupService;
    @Autowired
    private BackupStorageConnectManager backupStorageConnectManager;
    @Autowired
    private SecondaryBackupUtil secondaryBackupUtil;
    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;
    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;
    @Autowired
    private LogicalBackupStrategyManager logicalBackupStrategyManager;
    @Autowired
    private PhysicalBackupStrategyManager physicalBackupStrategyManager;
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;
    @Autowired
    private AdvancedConfigsHelper advancedConfigsHelper;
    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Alarm storage percentage written into a primary or secondary storage config by
     * preHandleAlarmStoragePercentageThreshold when the request leaves that threshold null; an
     * explicit value, including 0, is kept as sent.
     */
    public static final Long defaultAlarmStoragePercentageThreshold = 80L;

    /**
     * Not autowired, so it stays null until setProxyBackupImpl is called; strategy removal,
     * checkFailedHostList without a strategy and getAvailableStorageConfigList for a cluster
     * without strategies all dereference it.
     */
    private ProxyBackupServiceImpl proxyBackupImpl;

    public void setProxyBackupImpl(ProxyBackupServiceImpl proxyBackupImpl) {
        this.proxyBackupImpl = proxyBackupImpl;
    }

    /**
     * Builds one of two condition shapes: with a backup object the search is pinned to that
     * cluster by an alarm target label and by cluster name and id, which the count methods read
     * back; without one it is limited to the cluster names the current user may read and the
     * cluster name and id are not set here. A null status becomes an empty list, otherwise a
     * one-element list.
     */
    private EventSearchCondition buildSearchCondition(QueryAlarmParam queryAlarmParam) {
        EventSearchCondition searchCondition;
        if (queryAlarmParam.getObBackupObject() != null) {
            OcpBackupObject ocpBackupObject =
                    backupModelConvertService.convertToOcpBackupObject(queryAlarmParam.getObBackupObject());
            // The label carries only the cluster name and the cluster id as text, with the four
            // remaining parts empty, so it matches alarms at cluster level for that cluster.
            String target = AlarmTargetHelper.buildAlarmTargetSearchLabel(
                    ocpBackupObject.getClusterName(),
                    ocpBackupObject.getObClusterId().toString(), "", "", "", "");
            searchCondition = EventSearchCondition.builder()
                    .appType(OcpAppType.OCP)
                    .alarmType(queryAlarmParam.getAlarmType())
                    .scope(OcpAlarmScope.BACKUP)
                    .statuses(queryAlarmParam.getStatus() == null ? Collections.emptyList() :
                            Arrays.asList(queryAlarmParam.getStatus()))
                    .activeAtStart(queryAlarmParam.getStartTime())
                    .activeAtEnd(queryAlarmParam.getEndTime())
                    .alarmTargets(Arrays.asList(target))
                    .build();
            // These two setters are what scope the statistics calls in the count methods; the
            // builder fields above only affect the paged alarm searches.
            searchCondition.setObClusterName(ocpBackupObject.getClusterName());
            searchCondition.setObClusterId(ocpBackupObject.getObClusterId());
        } else {
            searchCondition = EventSearchCondition.builder()
                    .appType(OcpAppType.OCP)
                    .readableBackupClusterNames(backupAuthorizationHelper.listReadableClusterNames())
                    .alarmType(queryAlarmParam.getAlarmType())
                    .scope(OcpAlarmScope.BACKUP)
                    .statuses(queryAlarmParam.getStatus() == null ? Collections.emptyList() :
                            Arrays.asList(queryAlarmParam.getStatus()))
                    .activeAtStart(queryAlarmParam.getStartTime())
                    .activeAtEnd(queryAlarmParam.getEndTime())
                    .build();
        }
        return searchCondition;
    }

    /**
     * Merges active and historical alarm counts per backup alarm type into one map. Only the
     * cluster name and id from the condition reach the statistics calls, so status, alarm type and
     * time range in the request do not narrow these counts.
     */
    @Override
    public BackupAlarmStatics getAlarmStatics(QueryAlarmParam queryAlarmParam) {
        EventSearchCondition searchCondition = buildSearchCondition(queryAlarmParam);
        Map<BackupAlarmType, Integer> statics = new HashMap<>();
        List<AlarmTypeStatics> alarmStat = ocpAlarmSearchService.alarmStaticsByAlarmType(OcpAppType.OCP,
                OcpAlarmScope.BACKUP,
                searchCondition.getObClusterName(),
                searchCondition.getObClusterId());
        List<AlarmTypeStatics> alarmHistoryStat = ocpAlarmSearchService.alarmHistoryStaticsByAlarmType(OcpAppType.OCP,
                OcpAlarmScope.BACKUP,
                searchCondition.getObClusterName(),
                searchCondition.getObClusterId());
        // Active counts go in first; alarm types whose value BackupAlarmType.fromValue does not
        // recognise return null and are dropped.
        alarmStat.forEach(stat -> {
            BackupAlarmType alarmType = BackupAlarmType.fromValue(stat.getAlarmType());
            if (alarmType != null)
                statics.put(alarmType, stat.getCount().intValue());
        });
        // Historical counts are added on top of the active ones, so a type with 3 active and 5
        // historical alarms ends with 8; a type seen only in history starts from 0.
        alarmHistoryStat.forEach(stat -> {
            BackupAlarmType alarmType = BackupAlarmType.fromValue(stat.getAlarmType());
            if (alarmType != null) {
                // Seeds a 0 entry so the get on the next line never returns null for a type that
                // had no active count.
                statics.computeIfAbsent(alarmType, key -> 0);
                statics.put(alarmType, stat.getCount().intValue() + statics.get(alarmType));
            }
        });
        // Falls back to 0 when no LOG_BACKUP_DELAY entry exists; here the value is the merged
        // active-plus-history count from the map above.
        Long logBackupDelayStat =
                statics.containsKey(BackupAlarmType.LOG_BACKUP_DELAY) ?
                        statics.get(BackupAlarmType.LOG_BACKUP_DELAY).longValue() : 0L;
        return BackupAlarmStatics.builder()
                .typeNumStatics(statics)
                .currentLogBackupDelayObjectCounts(logBackupDelayStat)
                .build();
    }

    /**
     * Returns one page of active alarms matching the full search condition, together with
     * active-only counts per type scoped just by cluster name and id, so the counts are not
     * limited to the page or to the request's status, type or time filters.
     */
    public BackupAlarmStatics listAlarms(QueryAlarmParam queryAlarmParam) {
        EventSearchCondition searchCondition = buildSearchCondition(queryAlarmParam);
        Page<OcpAlarm> unPagedOcpAlarms = ocpAlarmSearchService.searchActivedAlarms(searchCondition,
                queryAlarmParam.getPageable());

        // Only the content of the requested page is kept; total element and page information from
        // the Page is not carried into the response.
        List<OcpAlarm> ocpAlarms = unPagedOcpAlarms.toList();

        Map<BackupAlarmType, Integer> statics = new HashMap<>();
        List<AlarmTypeStatics> alarmStat = ocpAlarmSearchService.alarmStaticsByAlarmType(OcpAppType.OCP,
                OcpAlarmScope.BACKUP,
                searchCondition.getObClusterName(),
                searchCondition.getObClusterId());
        alarmStat.forEach(stat -> {
            BackupAlarmType alarmType = BackupAlarmType.fromValue(stat.getAlarmType());
            if (alarmType != null)
                statics.put(alarmType, stat.getCount().intValue());
        });
        Long currentLogBackupDelayObjectCounts =
                statics.containsKey(BackupAlarmType.LOG_BACKUP_DELAY) ?
                        statics.get(BackupAlarmType.LOG_BACKUP_DELAY).longValue() : 0L;
        // Each alarm is localised for the locale bound to the current request; the callback's
        // result is cast to BackupAlarm and any alarm for which detection yields null is left out
        // of the list.
        Locale locale = LocaleContextHolder.getLocale();
        List<BackupAlarm> alarmList = ocpAlarms.stream().map(
                alarm -> (BackupAlarm) LocaleDetector.detect(locale, alarm, backupAlarmLocaleCallBack)).filter(
                Objects::nonNull).collect(Collectors.toList());
        return BackupAlarmStatics.builder()
                .typeNumStatics(statics)
                .alarms(alarmList)
                .currentLogBackupDelayObjectCounts(currentLogBackupDelayObjectCounts)
                .build();
    }

    /**
     * Mirrors listAlarms against alarm history: the page comes from the history search and the
     * per-type counts come only from the history statistics, not merged with active ones.
     */
    public BackupAlarmStatics listAlarmHistory(QueryAlarmParam queryAlarmParam) {
        EventSearchCondition searchCondition = buildSearchCondition(queryAlarmParam);
        Page<OcpAlarm> unPagedOcpAlarms = ocpAlarmSearchService.searchHistoryAlarms(searchCondition,
                queryAlarmParam.getPageable());

        List<OcpAlarm> ocpAlarms = unPagedOcpAlarms.toList();

        Map<BackupAlarmType, Integer> statics = new HashMap<>();
        List<AlarmTypeStatics> alarmStat = ocpAlarmSearchService.alarmHistoryStaticsByAlarmType(OcpAppType.OCP,
                OcpAlarmScope.BACKUP,
                searchCondition.getObClusterName(),
                searchCondition.getObClusterId());
        alarmStat.forEach(stat -> {
            BackupAlarmType alarmType = BackupAlarmType.fromValue(stat.getAlarmType());
            if (alarmType != null)
                statics.put(alarmType, stat.getCount().intValue());
        });
        Long currentLogBackupDelayObjectCounts =
                statics.containsKey(BackupAlarmType.LOG_BACKUP_DELAY) ?
                        statics.get(BackupAlarmType.LOG_BACKUP_DELAY).longValue() : 0L;
        Locale locale = LocaleContextHolder.getLocale();
        List<BackupAlarm> alarmList = ocpAlarms.stream().map(
                alarm -> (BackupAlarm) LocaleDetector.detect(locale, alarm, backupAlarmLocaleCallBack)).filter(
                Objects::nonNull).collect(Collectors.toList());
        return BackupAlarmStatics.builder()
                .typeNumStatics(statics)
                .alarms(alarmList)
                .currentLogBackupDelayObjectCounts(currentLogBackupDelayObjectCounts)
                .build();
    }

    public void checkStrategyConstraint(ObBackupObject obBackupObject) throws UnexpectedException {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        if (BackupDimension.CLUSTER == obBackupObject.getBackupDimension()) {
            OcpBackupStrategy strategy = backupStrategyService.getClusterStrategy(obBackupObject.getClusterId());
            // The strategy service may return either a cluster- or a tenant-dimension strategy for
            // a cluster id; both cases are handled below, the tenant one falling through to the
            // second throw.
            if (ObjectUtils.isNotEmpty(strategy)) {
                if (BackupDimension.CLUSTER == strategy.getBackupDimension()) {
                    throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_CLUSTER_HAS_STRATEGY,
                            ocpBackupObject.getClusterName(), ocpBackupObject.getClusterId());
                }
                throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_ONE_TENANT_OF_CLUSTER_HAS_STRATEGY,
                        ocpBackupObject.getClusterName(), ocpBackupObject.getClusterId(),
                        strategy.getTenantName(), strategy.getObTenantId());
            }
        } else {
            if (ObSdkUtils.versionBefore(ocpBackupObject.getObVersion(), "4.0.0.0")) {
                throw new UnexpectedException(
                        ErrorCodes.BACKUP_STRATEGY_OB_VERSION_NOT_SUPPORT_CREATE_TENANT_BACKUP_STRATEGY,
                        ocpBackupObject.getObVersion());
            }
            OcpBackupStrategy strategy = backupStrategyService.getTenantStrategy(obBackupObject.getTenantId());
            if (ObjectUtils.isNotEmpty(strategy)) {
                if (BackupDimension.TENANT == strategy.getBackupDimension()) {
                    // Compares OB tenant ids, so a tenant-dimension strategy returned for this
                    // tenant lookup but belonging to a different OB tenant is reported as another
                    // tenant's strategy.
                    if (ocpBackupObject.getObTenantId().equals(strategy.getObTenantId())) {
                        throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_TENANT_HAS_STRATEGY,
                                ocpBackupObject.getClusterName(), ocpBackupObject.getClusterId(),
                                ocpBackupObject.getTenantName(), ocpBackupObject.getTenantId());
                    }
                    throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_OTHER_TENANT_OF_CLUSTER_HAS_STRATEGY,
                            ocpBackupObject.getClusterName(), ocpBackupObject.getClusterId(),
                            strategy.getTenantName(), strategy.getObTenantId());
                }
                throw new UnexpectedException(ErrorCodes.BACKUP_STRATEGY_CLUSTER_HAS_STRATEGY_WHEN_TENANT,
                        ocpBackupObject.getClusterName(), ocpBackupObject.getClusterId(),
                        strategy.getTenantName(), strategy.getObClusterId());

            }
        }

    }

    /**
     * LOGICAL_BACKUP selects the logical manager; every other value, null included, selects the
     * physical manager.
     */
    private BackupStrategyManager getBackupStrategyManager(BackupMode backupMode) {
        if (backupMode == BackupMode.LOGICAL_BACKUP) {
            return logicalBackupStrategyManager;
        } else {
            return physicalBackupStrategyManager;
        }
    }

    /**
     * Runs in one transaction: defaults are filled, legacy physical log storage is normalised,
     * each object is checked for an existing strategy, the checker validates parameters, storage
     * type, secondary backup, standby archiving and locked tenants, and only then the mode's
     * manager creates strategies as the current user.
     */
    @Transactional
    public BackupCommonResponse createBackupStrategy(ObBackupStrategyParam obBackupStrategyParam) {
        log.debug("create backup strategy, param={}", obBackupStrategyParam);
        preHandleBackupStrategyParam(obBackupStrategyParam);
        // Runs before the checker calls so they validate the normalised log storage settings
        // rather than the raw request.
        normalizePhysicalLogStorageForCreate(obBackupStrategyParam);
        // Passing checkStrategyConstraint as a Consumer compiles only because UnexpectedException
        // is unchecked, so the first conflicting object aborts the whole create and the
        // transaction rolls back.
        obBackupStrategyParam.getObBackupObjectList().forEach(this::checkStrategyConstraint);
        obBackupChecker.checkBackupStrategyParam(obBackupStrategyParam);
        obBackupChecker.checkBackupStorageType(obBackupStrategyParam);
        obBackupChecker.checkPhysicalSecondaryBackupParam(obBackupStrategyParam);
        obBackupChecker.checkArchiveStandbyTenant(obBackupStrategyParam);
        obBackupChecker.checkLockedTenant(obBackupStrategyParam);

        BackupStrategyManager backupStrategyManager = getBackupStrategyManager(obBackupStrategyParam.getBackupMode());
        List<BackupObjectOpsResult> createResults = backupStrategyManager.createBackupStrategy(obBackupStrategyParam,
                authenticationFacade.currentUserName());

        return BackupCommonResponse.builder()
                .obBackupTaskType(ObBackupTaskType.CREATE_BACKUP_STRATEGY)
                .backupObjectOpsResultList(createResults)
                .build();
    }

    /**
     * Updates each backup object separately: the request is copied per object, its storage ids are
     * pinned to the saved strategy's, log storage settings are either inherited from the saved
     * strategy or normalised and decrypted, and every copy is checked before any manager update
     * runs, so a failing check on a later object stops the call before earlier objects are
     * changed.
     */
    @Transactional
    public BackupCommonResponse updateBackupStrategy(ObBackupStrategyParam obBackupStrategyParam) {
        // Must be read before anything mutates the request: a physical request that sends no log
        // storage mode asks to keep the saved log storage, and
        // preHandleStorageConfigIdForBackupObject later fills that mode from the saved config.
        boolean inheritSavedLogStorage = isPhysicalBackup(obBackupStrategyParam)
                && obBackupStrategyParam.getObBackupServiceStorageConfig().getLogStorageMode() == null;
        backupParamSecurityUtils.decryptDataAndSecondaryAccessKeyIfNeed(obBackupStrategyParam);
        preHandleBackupStrategyParam(obBackupStrategyParam);
        obBackupChecker.checkBackupStrategyParam(obBackupStrategyParam);
        obBackupChecker.checkLockedTenant(obBackupStrategyParam);

        BackupStrategyManager backupStrategyManager = getBackupStrategyManager(obBackupStrategyParam.getBackupMode());

        List<ObBackupObject> obBackupObjectList = obBackupStrategyParam.getObBackupObjectList();
        // The template holds the decrypted, default-filled request with an empty object list, and
        // each object gets its own copy of it, so storage id and log storage changes made for one
        // object do not carry into the next object's parameter.
        ObBackupStrategyParam normalizedParamTemplate = copyBackupStrategyParam(obBackupStrategyParam);
        normalizedParamTemplate.setObBackupObjectList(Collections.emptyList());
        List<ObBackupStrategyParam> normalizedParams = new ArrayList<>();
        obBackupObjectList.forEach(backupObj -> {
            ObBackupStrategyParam normalizedParam = copyBackupStrategyParam(normalizedParamTemplate);
            normalizedParam.setObBackupObjectList(Collections.singletonList(backupObj));
            // Captured before the storage id is overwritten with the saved strategy's id, because
            // the legacy normalisation and log key decryption below need the id the caller
            // actually sent.
            Long requestedStorageId = normalizedParam.getObBackupServiceStorageConfig().getStorageId();
            ObBackupServiceStorageConfig strategyStorage =
                    preHandleStorageConfigIdForBackupObject(backupObj, normalizedParam, inheritSavedLogStorage);
            if (isPhysicalBackup(normalizedParam)) {
                ObBackupServiceStorageConfig requestStorage = normalizedParam.getObBackupServiceStorageConfig();
                // Applies when no saved physical config was reused (no saved strategy, or a
                // different storage was requested) and the request still has no log storage mode.
                // Example: caller sends 7, saved strategy uses 12; the id is set back to 7 for
                // normalisation, then restored to 12.
                if (strategyStorage == null && requestStorage.getLogStorageMode() == null) {
                    Long strategyStorageId = requestStorage.getStorageId();
                    requestStorage.setStorageId(requestedStorageId);
                    backupStorageConfigService.normalizeLegacyLogStorage(requestStorage);
                    requestStorage.setStorageId(strategyStorageId);
                }
                // When log storage is inherited its fields came from the saved config, so no log
                // access key decryption is done; otherwise the log key is decrypted using the
                // saved config, if any, and the requested id.
                if (!inheritSavedLogStorage) {
                    backupParamSecurityUtils.decryptLogAccessKeyIfNeed(requestStorage, strategyStorage,
                            requestedStorageId);
                }
            }
            // Run on the per-object copy after its storage id and log storage fields are final, so
            // the checks see exactly what the manager will receive.
            obBackupChecker.checkPhysicalSecondaryBackupParam(normalizedParam);
            obBackupChecker.checkBackupStorageType(normalizedParam);
            obBackupChecker.checkArchiveStandbyTenant(normalizedParam);
            normalizedParams.add(normalizedParam);
        });
        List<BackupObjectOpsResult> backupObjectOpsResultList = new ArrayList<>();
        // Updates start only after the loop above has checked every object; results are
        // concatenated in the order of the request's object list.
        normalizedParams.forEach(normalizedParam -> {
            backupObjectOpsResultList.addAll(
                    backupStrategyManager
                            .updateBackupStrategy(normalizedParam,
                                    authenticationFacade.currentUserName()));
        });
        return BackupCommonResponse.builder()
                .obBackupTaskType(ObBackupTaskType.UPDATE_BACKUP_STRATEGY)
                .backupObjectOpsResultList(backupObjectOpsResultList)
                .build();
    }

    /**
     * Round-trips the parameter through the JsonUtils object mapper into an ObBackupStrategyParam,
     * which updateBackupStrategy uses as the per-object working copy it then edits.
     */
    private ObBackupStrategyParam copyBackupStrategyParam(ObBackupStrategyParam param) {
        return JsonUtils.UNSAFE_OBJECT_MAPPER.convertValue(param, ObBackupStrategyParam.class);
    }

    /**
     * Aligns the request's storage ids with the strategy saved for this object and returns the
     * saved physical storage config when the request targets that same storage, or null otherwise.
     * When log storage is to be inherited, the saved log storage mode, base info and alarm
     * threshold are copied into the request. If the saved strategy has a secondary strategy and
     * the request carries a secondary config, its storage id is replaced too.
     */
    private ObBackupServiceStorageConfig preHandleStorageConfigIdForBackupObject(ObBackupObject backupObj,
            ObBackupStrategyParam param, boolean inheritSavedLogStorage) {
        OcpBackupStrategyEntity entity = getBackupStrategy(backupObj);
        ObBackupServiceStorageConfig strategyStorage = null;
        if (entity != null && entity.getStorageConfigJson() != null) {
            Long requestedStorageId = param.getObBackupServiceStorageConfig().getStorageId();
            // Mode comes from the saved entity, not from the request, so this decision follows
            // what is stored for the object.
            boolean physicalStrategy = BackupMode.fromValue(entity.getBackupMode()) == BackupMode.PHYSICAL_BACKUP;
            // Plain JSON decoding is used only when the strategy is not physical and no log
            // storage is inherited; otherwise the physical deserializer from the model convert
            // service reads the stored JSON.
            ObBackupServiceStorageConfig backupStorageConfig =
                    !inheritSavedLogStorage && !physicalStrategy ? JsonUtils.fromJson(entity.getStorageConfigJson(),
                            ObBackupServiceStorageConfig.class)
                            : backupModelConvertService.deserializePhysicalStorageConfig(
                                    entity.getStorageConfigJson());
            // A null requested id counts as asking for the current storage. Example with saved id
            // 12: request 12 or null gives true, request 7 gives false.
            boolean requestedCurrentStorage =
                    requestedStorageId == null || Objects.equals(requestedStorageId,
                            backupStorageConfig.getStorageId());
            // The request's storage id is replaced with the saved one even when a different id was
            // requested, so later steps that need the caller's id must have captured it
            // beforehand, as updateBackupStrategy does.
            param.getObBackupServiceStorageConfig().setStorageId(backupStorageConfig.getStorageId());
            log.info("reset backup storage config id to [{}]", backupStorageConfig.getStorageId());
            if (physicalStrategy && requestedCurrentStorage) {
                strategyStorage = backupStorageConfig;
            }
            // inheritSavedLogStorage is only true for physical requests, so the extra
            // physicalStrategy test also requires the saved strategy itself to be physical before
            // its log settings are copied.
            if (inheritSavedLogStorage && physicalStrategy && requestedCurrentStorage) {
                param.getObBackupServiceStorageConfig().setLogStorageMode(backupStorageConfig.getLogStorageMode());
                param.getObBackupServiceStorageConfig().setLogBackupStorageBaseInfo(
                        backupStorageConfig.getLogBackupStorageBaseInfo());
                param.getObBackupServiceStorageConfig().setLogAlarmStoragePercentageThreshold(
                        backupStorageConfig.getLogAlarmStoragePercentageThreshold());
            }
        }
        // Needs both a saved secondary strategy and a secondary config in the request; the
        // secondary row is loaded by primary key and its stored storage id overrides whatever id
        // the request carried.
        if (entity != null && entity.getSecondaryId() != null && param.getObSecondaryBackupConfig() != null) {
            OcpBackupStrategyEntity secondEntity = ocpBackupStrategyDao.selectByPrimaryKey(entity.getSecondaryId());
            ObBackupServiceStorageConfig secondBackupStorageConfig = JsonUtils.fromJson(
                    secondEntity.getStorageConfigJson(), ObBackupServiceStorageConfig.class);
            param.getObSecondaryBackupConfig().getStorageConfig().setStorageId(
                    secondBackupStorageConfig.getStorageId());
            log.info("reset secondary backup storage config id to [{}]", secondBackupStorageConfig.getStorageId());
        }
        return strategyStorage;
    }

    /**
     * Used on create only; logical and other non-physical requests pass through unchanged, while
     * physical ones have their legacy log storage settings normalised by the storage config
     * service.
     */
    private void normalizePhysicalLogStorageForCreate(ObBackupStrategyParam param) {
        if (!isPhysicalBackup(param)) {
            return;
        }
        backupStorageConfigService.normalizeLegacyLogStorage(param.getObBackupServiceStorageConfig());
    }

    private boolean isPhysicalBackup(ObBackupStrategyParam param) {
        return param.getBackupMode() == BackupMode.PHYSICAL_BACKUP;
    }

    /**
     * Finds the saved backup-purpose strategy row for the object by dimension name and cluster id,
     * adding the tenant id only for tenant dimensions. Returns the first row the DAO yields, or
     * null when none match.
     */
    private OcpBackupStrategyEntity getBackupStrategy(ObBackupObject backupObj) {
        OcpBackupStrategyEntityExample example = new OcpBackupStrategyEntityExample();
        OcpBackupStrategyEntityExample.Criteria criteria = example.createCriteria()
                .andBackupDimensionEqualTo(backupObj.getBackupDimension().name())
                .andClusterIdEqualTo(backupObj.getClusterId())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        if (backupObj.getBackupDimension().isTenantDimension()) {
            criteria.andTenantIdEqualTo(backupObj.getTenantId());
        }
        List<OcpBackupStrategyEntity> entityList = ocpBackupStrategyDao.selectByExample(example);
        return entityList.size() > 0 ? entityList.get(0) : null;
    }

    /**
     * Single place for request defaulting shared by create and update; currently it only fills
     * alarm thresholds.
     */
    private void preHandleBackupStrategyParam(ObBackupStrategyParam obBackupStrategyParam) {
        preHandleAlarmStoragePercentageThreshold(obBackupStrategyParam);
    }

    /**
     * Fills the primary storage threshold, and the secondary one only when secondary backup is
     * enabled, in which case the secondary config and its storage config must be present in the
     * request.
     */
    private void preHandleAlarmStoragePercentageThreshold(ObBackupStrategyParam obBackupStrategyParam) {
        ObBackupServiceStorageConfig storageConfig = obBackupStrategyParam.getObBackupServiceStorageConfig();
        if (storageConfig.getAlarmStoragePercentageThreshold() == null) {
            storageConfig.setAlarmStoragePercentageThreshold(defaultAlarmStoragePercentageThreshold);
        }
        if (obBackupStrategyParam.isSecondaryBackupEnabled()) {
            ObBackupServiceStorageConfig secondBackupStorageConfig
                    = obBackupStrategyParam.getObSecondaryBackupConfig().getStorageConfig();

            if (secondBackupStorageConfig.getAlarmStoragePercentageThreshold() == null) {
                secondBackupStorageConfig.setAlarmStoragePercentageThreshold(
                        defaultAlarmStoragePercentageThreshold);
            }
        }
    }

    /**
     * The collect is a terminal step, so peek runs accessKeyDesensitize on each online strategy
     * before the list is returned.
     */
    public List<OcpBackupStrategy> listAllBackupStrategy() {
        List<OcpBackupStrategy> strategies = backupStrategyService.listAllOnlineStrategies();
        return strategies.stream().peek(backupParamSecurityUtils::accessKeyDesensitize).collect(Collectors.toList());
    }

    /**
     * Tenant objects get the strategy the service ranks first for them. Cluster objects get the
     * cluster strategy, or a new empty OcpBackupStrategy when there is none, with the cluster's
     * tenant strategies attached, so this branch never returns null.
     */
    public OcpBackupStrategy listBackupStrategy(ObBackupObject obBackupObject) {
        if (BackupDimension.TENANT == obBackupObject.getBackupDimension()) {
            return backupStrategyService.getPriorityStrategy(obBackupObject);
        } else {
            OcpBackupStrategy clusterStrategy =
                    Optional.ofNullable(backupStrategyService.getClusterStrategy(obBackupObject.getClusterId()))
                            .orElse(new OcpBackupStrategy());
            List<OcpBackupStrategy> tenantStrategyList =
                    backupStrategyService.getTenantStrategyList(obBackupObject.getClusterId());
            clusterStrategy.setTenantBackupStrategyList(tenantStrategyList);
            return clusterStrategy;
        }
    }

    /**
     * Deletes the strategies that apply to the object and stops log backup, all in one
     * transaction. Cluster dimension removes the cluster strategy if present plus every tenant
     * strategy of the cluster, and stops log backup in both branches; tenant dimension acts only
     * if the tenant has a strategy. The response always reports success for the object, including
     * when nothing was found.
     */
    @Transactional
    public BackupCommonResponse removeBackupStrategy(ObBackupObject obBackupObject) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        List<BackupObjectOpsResult> backupObjectOpsResultList = new ArrayList<>();
        if (obBackupObject.isClusterDimension()) {
            OcpBackupStrategy clusterStrategy = backupStrategyService.getClusterStrategy(obBackupObject.getClusterId());
            if (clusterStrategy != null) {
                removeBackupStrategy(ocpBackupObject, clusterStrategy);
                List<OcpBackupStrategy> tenantStrategyList =
                        backupStrategyService.getTenantStrategyList(obBackupObject.getClusterId());
                for (OcpBackupStrategy tenantStrategy : tenantStrategyList) {
                    removeBackupStrategy(ocpBackupObject, tenantStrategy);
                }
                proxyBackupImpl.stopLogBackupNoException(obBackupObject);
            } else {
                List<OcpBackupStrategy> tenantStrategyList =
                        backupStrategyService.getTenantStrategyList(obBackupObject.getClusterId());
                for (OcpBackupStrategy tenantStrategy : tenantStrategyList) {
                    removeBackupStrategy(ocpBackupObject, tenantStrategy);
                }
                proxyBackupImpl.stopLogBackupNoException(obBackupObject);
            }
        } else {
            OcpBackupStrategy tenantStrategy = backupStrategyService.getTenantStrategy(obBackupObject.getTenantId());
            if (tenantStrategy != null) {
                removeBackupStrategy(ocpBackupObject, tenantStrategy);
                proxyBackupImpl.stopLogBackupNoException(obBackupObject);
            }
        }
        // Added regardless of which branch ran or whether any strategy existed.
        backupObjectOpsResultList.add(new BackupObjectOpsResult(obBackupObject, true));

        return BackupCommonResponse.builder()
                .obBackupTaskType(ObBackupTaskType.DELETE_BACKUP_STRATEGY)
                .backupObjectOpsResultList(backupObjectOpsResultList)
                .build();
    }

    /**
     * Removes one strategy and what hangs off it: the primary storage config for physical modes,
     * the strategy row, then the secondary row, secondary storage config and secondary jobs when a
     * secondary id is set, and finally the schedule task definitions.
     */
    private void removeBackupStrategy(OcpBackupObject ocpBackupObject, OcpBackupStrategy backupStrategy) {
        if (backupStrategy.getBackupMode().isPhysical()) {
            backupStorageConfigService.deleteById(
                    backupStrategy.getObBackupServiceStorageConfig().getStorageId());
        }
        backupStrategyService.deleteByStrategyId(backupStrategy.getId());
        if (ObjectUtils.isNotEmpty(backupStrategy.getSecondaryId())) {
            backupStrategyService.deleteByStrategyId(backupStrategy.getSecondaryId());
            backupStorageConfigService.deleteById(
                    backupStrategy.getObSecondaryBackupConfig().getStorageConfig().getStorageId());
            stopSecondaryBackup(ocpBackupObject, backupStrategy);
        }

        String clusterName = backupStrategy.getClusterName();
        Long clusterId = backupStrategy.getClusterId();
        Long obTenantId = backupStrategy.getObTenantId();
        // Removes this strategy's physical and logical schedule definitions for its cluster and OB
        // tenant id; a cluster-level strategy passes its own OB tenant id, whatever it holds.
        backupOcpTaskManager.removeExistTaskDefinition(clusterName, clusterId, obTenantId,
                "BackupSchedulePhysicalTemplateFactory", "BackupScheduleLogicalTemplateFactory");
        // The clean-data schedule is removed with a null tenant id, unlike the call above, so it
        // is matched at cluster level for this cluster.
        backupOcpTaskManager.removeExistTaskDefinition(clusterName, clusterId, null,
                "BackupScheduleCleanDataTemplateFactory");
    }

    private void stopSecondaryBackup(OcpBackupObject ocpBackupObject, OcpBackupStrategy strategy) {
        if (ObVersion.compareShortVersion(ocpBackupObject.getObVersion(), "4.0.0.0") >= 0) {
            secondaryBackupUtil.getTargetSecondaryBackupTenant(ocpBackupObject).forEach(tenant -> {
                backupOcpTaskManager.removeExistTaskDefinition(ocpBackupObject.getClusterName(),
                        ocpBackupObject.getClusterId(), tenant.getObTenantId(),
                        "BackupSchedulePhysicalDataWithSecondaryTemplateFactory",
                        "BackupSchedulePhysicalLogSecondaryTemplateFactory");
            });
        } else {
            try {
                physicalSecondaryBackupService.stopLogSecondaryBackup(ocpBackupObject.getClusterId(),
                        strategy.getObSecondaryBackupConfig().getScheduleConfig().getLogSecondaryBackupPeriod());
                physicalSecondaryBackupService.clearSecondaryBackupDestination(ocpBackupObject.getClusterId());
            } catch (Exception e) {
                // Only this pre-4.0 branch catches exceptions; a failure in the 4.x branch or in
                // the clean step below propagates to the caller.
                log.warn("stopSecondaryBackup {} failed!, error msg={}", ocpBackupObject, e.getMessage());
            }
        }
        if (strategy.getObSecondaryBackupConfig().getScheduleConfig().isCleanEnabled()) {
            physicalSecondaryBackupService.stopSecondaryBackupCleanNoException(ocpBackupObject);
        }
    }

    /**
     * Enables or disables every schedule task definition of the object across the four schedule
     * template names and records the new state on the strategy row. It throws
     * BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED unless both task definitions and a strategy entity
     * exist. Task types other than start and stop change no tasks but still write the entity back.
     */
    private BackupCommonResponse operateBackupStrategySchedule(ObBackupObject obBackupObject,
            ObBackupTaskType obBackupTaskType) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        List<TaskDefinition> scheduleTasks = backupOcpTaskManager.getMatchTaskDefinitions(
                ocpBackupObject.getClusterName(), ocpBackupObject.getClusterId(), ocpBackupObject.getObTenantId(),
                "BackupSchedulePhysicalTemplateFactory", "BackupScheduleLogicalTemplateFactory",
                "BackupSchedulePhysicalDataWithSecondaryTemplateFactory",
                "BackupSchedulePhysicalLogSecondaryTemplateFactory");
        // Tenant objects use their tenant strategy row, everything else the cluster strategy row;
        // both lookups may return null, which is handled by the check below.
        OcpBackupStrategyEntity strategyEntity;
        if (obBackupObject.getBackupDimension() == BackupDimension.TENANT) {
            strategyEntity = backupStrategyService.getTenantStrategyEntityOrReturnNull(obBackupObject.getTenantId());
        } else {
            strategyEntity = backupStrategyService.getClusterStrategyEntityOrReturnNull(obBackupObject.getClusterId());
        }
        if (CollectionUtils.isNotEmpty(scheduleTasks) && ObjectUtils.isNotEmpty(strategyEntity)) {
            List<Long> taskIds = scheduleTasks.stream().map(TaskDefinition::getId).collect(Collectors.toList());
            if (ObBackupTaskType.START_BACKUP_SCHEDULE == obBackupTaskType) {
                backupOcpTaskManager.operateScheduleTask(taskIds, backupOcpTaskManager::enableScheduleTask);
                strategyEntity.setIsBackupScheduleEnabled(true);
            } else if (ObBackupTaskType.STOP_BACKUP_SCHEDULE == obBackupTaskType) {
                backupOcpTaskManager.operateScheduleTask(taskIds, backupOcpTaskManager::disableScheduleTask);
                strategyEntity.setIsBackupScheduleEnabled(false);
            }
            // Selective update, so only non-null fields of the loaded entity, including the flag
            // just set, are written.
            backupStrategyService.updateByPrimaryKeySelective(strategyEntity);
            return BackupCommonResponse.builder()
                    .obBackupTaskType(obBackupTaskType)
                    .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(obBackupObject, true)))
                    .build();
        } else {
            throw new UnexpectedException(
                    ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, obBackupObject.toString());
        }
    }

    public BackupCommonResponse startBackupStrategySchedule(ObBackupObject obBackupObject) {
        return operateBackupStrategySchedule(obBackupObject, ObBackupTaskType.START_BACKUP_SCHEDULE);
    }

    public BackupCommonResponse stopBackupStrategySchedule(ObBackupObject obBackupObject) {
        return operateBackupStrategySchedule(obBackupObject, ObBackupTaskType.STOP_BACKUP_SCHEDULE);
    }

    /**
     * Checks write access to the storage URL on each server of the cluster as that server's run
     * user and returns the ids of hosts without it; a cluster with no servers yields an empty
     * list.
     */
    private List<Long> testStorageForPhysicalMode(Long clusterId, ObBackupStorageBaseInfo obBackupStorageBaseInfo) {
        List<Long> failedHostList = new ArrayList<>();
        List<Server> servers = clusterService.listServer(clusterId, null);
        servers.forEach(server -> {
            boolean hasPermission = backupHostOperationService.checkDirectoryPermission(server.getHostId(),
                    obBackupStorageBaseInfo.getStorageUrl(), server.getRunUser(),
                    HostDirectoryPermission.ACCESS_WRITE);
            if (!hasPermission) {
                failedHostList.add(server.getHostId());
            }
        });
        return failedHostList;
    }

    /**
     * Same write check as the physical variant but over the given host ids and always as the fixed
     * user "admin"; an empty host list yields an empty list.
     */
    private List<Long> testStorageForLogicalMode(List<Long> hostIdList,
            ObBackupStorageBaseInfo obBackupStorageBaseInfo) {
        List<Long> failedHostList = new ArrayList<>();
        hostIdList.forEach(hostId -> {
            boolean hasPermission = backupHostOperationService.checkDirectoryPermission(hostId,
                    obBackupStorageBaseInfo.getStorageUrl(), "admin", HostDirectoryPermission.ACCESS_WRITE);
            if (!hasPermission) {
                failedHostList.add(hostId);
            }
        });
        return failedHostList;
    }

    /**
     * Checks that a storage location is usable before it is saved. Validation and trimming run
     * first so logging and every later check see the trimmed values. The connection comes from the
     * storage type, the given hosts or the cluster; file storage is tested by directory
     * permissions, other types by an accessibility probe. Pre-4.x tenant objects also need empty
     * storage not used by the existing strategy, and secondary purpose needs no cluster folder at
     * the target.
     */
    public void testStorageConfig(ObBackupObject obBackupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storageBaseInfo, List<Long> hostIdList) {
        storageBaseInfo.validate();
        storageBaseInfo.trim();
        log.info("test storage config, type={}, url={}", storageBaseInfo.getBackupStorageType().getValue(),
                storageBaseInfo.getStorageUrl());

        Long clusterId = obBackupObject.getClusterId();
        // The existing strategy is looked up only when a cluster id is present; with no cluster id
        // it stays null for all later checks.
        final OcpBackupStrategy backupStrategy = Optional.ofNullable(clusterId)
                .map(t -> backupStrategyService.getStrategy(obBackupObject))
                .orElse(null);

        BackupStorageConnectInfo connectInfo;
        obBackupChecker.checkEndpointPort(storageBaseInfo);
        // OSS storage always uses a direct connection; otherwise given hosts take precedence over
        // the cluster, and with neither the direct connection is used as well.
        if (BackupStorageType.BACKUP_STORAGE_OSS == storageBaseInfo.getBackupStorageType()) {
            connectInfo = backupStorageConnectManager.getBackupConnectInfo(storageBaseInfo);
        } else if (CollectionUtils.isNotEmpty(hostIdList)) {
            connectInfo = backupStorageConnectManager.getRemotePhysicalBackupConnectInfo(hostIdList, storageBaseInfo);
        } else if (ObjectUtils.isNotEmpty(clusterId)) {
            connectInfo = backupStorageConnectManager.getRemotePhysicalBackupConnectInfo(clusterId, storageBaseInfo);
        } else {
            connectInfo = backupStorageConnectManager.getBackupConnectInfo(storageBaseInfo);
        }
        BackupFileParser backupFileParser = backupFileParserFactory.getBackupFileManager(connectInfo);
        // File storage is judged by directory permissions on hosts rather than through the parser;
        // every other type is probed through the parser built for the connection.
        if (BackupStorageType.BACKUP_STORAGE_FILE == storageBaseInfo.getBackupStorageType()) {
            checkFailedHostList(obBackupObject, hostIdList, storageBaseInfo, backupStrategy);
        } else {
            obBackupChecker.checkStorageAccessible(connectInfo, backupFileParser);
        }

        if (BackupDimension.TENANT == obBackupObject.getBackupDimension()) {
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
            if (ObSdkUtils.versionAfter(ocpBackupObject.getObVersion(), "4.0.0.0")) {
                log.info("no need to check other condition, ocpBackupObject={}", ocpBackupObject);
                return;
            }

            // check storage is empty
            obBackupChecker.checkStorageEmpty(connectInfo, backupFileParser);
            // The new location must not coincide with the primary storage of the existing
            // strategy, nor with its secondary storage when a secondary strategy is set.
            if (ObjectUtils.isNotEmpty(backupStrategy)) {
                obBackupChecker.checkExcludeFromBackupStrategy(
                        backupStrategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo(), storageBaseInfo,
                        backupStrategy.getClusterName());
                if (ObjectUtils.isNotEmpty(backupStrategy.getSecondaryId())) {
                    obBackupChecker.checkExcludeFromBackupStrategy(
                            backupStrategy.getObSecondaryBackupConfig().getStorageConfig().getObBackupStorageBaseInfo(),
                            storageBaseInfo, backupStrategy.getClusterName());
                }
            }
        }

        if (BackupPurposeType.SECONDARY_BACKUP == backupPurposeType) {
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
            // Builds the cluster folder path under the storage root. Example: bare URL
            // "/data/backup/" and cluster "c1" give "/data/backup/c1"; the trailing slash is
            // removed first so no double slash appears.
            String path = StringUtils.join(new Object[] {
                    StringUtils.removeEnd(connectInfo.getBareUrl(), "/"),
                    ocpBackupObject.getClusterName()
            }, "/");
            boolean exist;
            try {
                exist = backupFileParser.doesFileExist(path);
            } catch (Exception e) {
                log.error("check file exist failed!", e);
                // Any parser error is rethrown as COMMON_UNEXPECTED carrying the cause and
                // message, after the full error is logged.
                throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED,
                        new Object[] {e.getCause(), e.getMessage()});
            }
            if (exist) {
                throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_SECONDARY_BACKUP_STORAGE_ALREADY_EXISTED,
                        connectInfo.getUri());
            }
        }
    }

    /**
     * Picks the hosts whose write permission is tested for file storage. With neither hosts nor
     * cluster, only the local directory is checked. With a cluster id, any given host list is
     * ignored: without a strategy the cluster must report physical backup ability, then cluster
     * servers are tested; with a logical strategy the hosts of its backup service are tested;
     * otherwise cluster servers. With hosts only, they are tested as "admin".
     */
    private void checkFailedHostList(ObBackupObject obBackupObject, List<Long> hostIdList,
            ObBackupStorageBaseInfo storageBaseInfo, OcpBackupStrategy backupStrategy) {
        Long clusterId = obBackupObject.getClusterId();
        List<Long> failedHostList;
        if (CollectionUtils.isEmpty(hostIdList) && ObjectUtils.isEmpty(clusterId)) {
            File file = new File(storageBaseInfo.getStorageUrl());
            // neither hosts nor cluster given: test the directory on the local host
            if (!file.exists() || !file.isDirectory()) {
                // The failing location is reported against the local IP of this process's host,
                // prefixed with "ocp:".
                throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL, "ocp:" + HostUtils.getLocalIp(),
                        storageBaseInfo.getCompleteStorageUrl());
            }
            failedHostList = new ArrayList<>();
        } else if (ObjectUtils.isNotEmpty(clusterId)) {
            if (ObjectUtils.isEmpty(backupStrategy)) {
                // test directory permission
                ObBackupAbility obBackupAbility = proxyBackupImpl.getObBackupAbility(obBackupObject);
                // Without a saved strategy only clusters whose ability is exactly PHYSICAL_BACKUP
                // can be tested; any other ability is refused with a dedicated error.
                if (obBackupAbility.getBackupAbility() != BackupAbility.PHYSICAL_BACKUP) {
                    throw new UnexpectedException(
                            ErrorCodes.BACKUP_STRATEGY_NOT_SUPPORT_TEST_STORAGE_WHEN_NO_STRATEGY);
                }
                failedHostList = testStorageForPhysicalMode(clusterId, storageBaseInfo);
            } else {
                // logical backup mode and has backup strategy
                if (backupStrategy.getBackupMode() == BackupMode.LOGICAL_BACKUP) {
                    failedHostList = testStorageForLogicalMode(
                            backupRestoreService.getBackupServiceInfoByName(backupStrategy.getServiceConfigName())
                                    .getHostList().stream().map(BackupHost::getHostId)
                                    .collect(Collectors.toList()),
                            storageBaseInfo);
                } else {
                    // physical backup mode and has backup strategy
                    failedHostList = testStorageForPhysicalMode(clusterId, storageBaseInfo);
                }
            }
        } else if (CollectionUtils.isNotEmpty(hostIdList)) {
            failedHostList = testStorageForLogicalMode(hostIdList, storageBaseInfo);
        } else {
            failedHostList = new ArrayList<>();
        }
        // Host ids are resolved to inner IPs only to build the error message; each failed id must
        // resolve to a host, since Host::getInnerIpAddress is applied to the lookup result.
        List<String> failedHostIpList = failedHostList.stream()
                .map(hostService::findHost)
                .map(Host::getInnerIpAddress)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(failedHostList)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_STORAGE_TEST_FAIL,
                    "hostIpList:" + StringUtils.join(failedHostIpList, ","),
                    storageBaseInfo.getCompleteStorageUrl());
        }
    }

    /**
     * Every storage config known to the storage config service, converted to the service-level
     * model, with no filtering by cluster or type.
     */
    private List<ObBackupServiceStorageConfig> getAllStorageConfigList() {
        return backupStorageConfigService.getAllStorageConfig().stream()
                .map(OcpBackupStorage::convertToObBackupServiceStorageConfig).collect(Collectors.toList());
    }

    /**
     * With strategies on the cluster, returns each strategy's primary storage config and, when a
     * secondary strategy exists, its secondary storage config, both stamped with the same backup
     * host ids. With none, clusters able to run logical backup get the backup agent's storage list
     * and others get every stored config.
     */
    private List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId) {
        List<OcpBackupStrategy> strategyList = backupStrategyService.getStrategyList(clusterId);
        if (CollectionUtils.isNotEmpty(strategyList)) {
            List<ObBackupServiceStorageConfig> storageConfigList = new ArrayList<>();
            strategyList.forEach(strategy -> {
                List<Long> hostIdList = backupStorageConnectManager.getBackupStorageInfoGetter(strategy)
                        .getBackupHostIdList(clusterId, strategy);
                // Host ids are written onto the config objects held by the strategies returned
                // from the strategy service, and those same objects are returned.
                strategy.getObBackupServiceStorageConfig().setHostIdList(hostIdList);
                storageConfigList.add(strategy.getObBackupServiceStorageConfig());
                if (strategy.getSecondaryId() != null) {
                    strategy.getObSecondaryBackupConfig().getStorageConfig().setHostIdList(hostIdList);
                    storageConfigList.add(strategy.getObSecondaryBackupConfig().getStorageConfig());
                }
            });
            return storageConfigList;
        } else {
            ObBackupObject obBackupObject = new ObBackupObject(clusterId);
            ObBackupAbility obBackupAbility = proxyBackupImpl.getObBackupAbility(obBackupObject);
            if (obBackupAbility.getBackupAbility().support(BackupMode.LOGICAL_BACKUP)) {
                return backupAgentManager.getAvailableStorageList(clusterId);
            } else {
                return getAllStorageConfigList();
            }
        }
    }

    /**
     * Lists storage configs of the requested type across all online strategies, keeping one
     * strategy per primary storage config name. Each config returned by filterStorage gets the
     * backup host ids of its strategy; strategies with no config of that type contribute nothing.
     */
    public List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(BackupStorageType backupStorageType) {
        List<OcpBackupStrategy> strategyList =
                ListUtils.removeDuplicate(backupStrategyService.listAllOnlineStrategies(),
                        strategy -> strategy.getObBackupServiceStorageConfig().getConfigName());
        return strategyList.stream()
                .flatMap(strategy -> {
                    List<ObBackupServiceStorageConfig> storageConfigs = strategy.filterStorage(backupStorageType);
                    List<Long> hostIdList =
                            backupStorageConnectManager.getBackupStorageInfoGetter(strategy).getBackupHostIdList(
                                    strategy.getClusterId(), strategy);
                    storageConfigs.forEach(config -> config.setHostIdList(hostIdList));
                    return storageConfigs.stream();
                })
                .collect(Collectors.toList());
    }

    /**
     * Exactly one filter may be given: both null returns every stored config, both set fails with
     * BACKUP_COMMON_PARAMETER_INVALID, otherwise the call goes to the cluster or the storage type
     * variant.
     */
    public List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId,
            BackupStorageType backupStorageType) {
        if (clusterId == null && backupStorageType == null) {
            return getAllStorageConfigList();
        }
        if (clusterId != null && backupStorageType != null) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID);
        }
        if (clusterId != null) {
            return this.getAvailableStorageConfigList(clusterId);
        } else {
            return this.getAvailableStorageConfigList(backupStorageType);
        }
    }

    /**
     * Returns the advanced backup options for the cluster's OB version and the requested storage
     * type. Each config is copied into a response through JSON, then its description is resolved
     * for the request locale from the config's i18n key, with the config's own description passed
     * along to the resolver.
     */
    public List<BackupAdvancedConfigResp> getObBackupAdvancedConfigs(QueryBackupAdvancedConfigsParam param) {
        param.validate();
        // nullSafeGetCluster is used so a missing cluster id is handled by the cluster service
        // before the OB version is read.
        final Cluster cluster = clusterService.nullSafeGetCluster(param.getClusterId());
        final List<AdvancedConfig> configs =
                advancedConfigsHelper.getConfigs(cluster.getObVersion(), param.getStorageType());
        Locale locale = LocaleContextHolder.getLocale();
        return configs.stream()
                .map(config -> {
                    BackupAdvancedConfigResp resp =
                            JsonUtils.fromJson(JsonUtils.toJsonString(config), BackupAdvancedConfigResp.class);
                    resp.setDescription(i18nFieldResolver.resolve(config.getDescriptionI18nKey(), locale,
                            config.getDescription()));
                    return resp;
                })
                .collect(Collectors.toList());
    }

    /**
     * Offline restore has no cluster, so configs are requested with a null OB version and then
     * narrowed to the addressing model option; the result is converted to the response type
     * through a JSON round trip.
     */
    public List<BackupAdvancedConfigResp> getOfflineRestoreAdvancedConfigs(BackupStorageType storageType) {
        final List<AdvancedConfig> configs = advancedConfigsHelper.getConfigs(null, storageType).stream()
                .filter(config -> ADDRESSING_MODEL.equals(config.getName()))
                .collect(Collectors.toList());
        return JsonUtils.fromJsonList(JsonUtils.toJsonString(configs), BackupAdvancedConfigResp.class);
    }
}
