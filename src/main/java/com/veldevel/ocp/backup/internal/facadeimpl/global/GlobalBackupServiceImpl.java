/*
 * Assembles backup status views for clusters and tenants, manages sampling-inspect restore
 * strategies, and computes weekly overview figures and backup data set listings. Cluster views are
 * built in steps on one mutable ClusterBackupInfo: base metadata first, then the strategy and its
 * schedule, then per-tenant rows or cluster-level data and log backup facts, so later steps can
 * read what earlier steps set. listObClusters builds one cluster per async runnable into a
 * concurrent map, then filters, authorizes, sorts and pages the result. Sampling-inspect
 * strategies live in their own DAO table, and each create, update, start or stop also drives a
 * schedule task definition through BackupOcpTaskManager.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.global;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.utils.AsyncUtils;
import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupSamplingInspectEntityExample;
import com.veldevel.ocp.backup.enums.BackupAlarmType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.data.PhysicalBackupFileMetaService;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.helper.RestoreHelper;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupSamplingInspectDao;
import com.veldevel.ocp.backup.internal.operation.BackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupObOpsService;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.BackupTaskConvertService;
import com.veldevel.ocp.backup.internal.utils.ComparatorFactory;
import com.veldevel.ocp.backup.internal.utils.ObBackupChecker;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.dto.ClusterBackupBaseInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfoDetail;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.TenantBackupInfo;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupClusterParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupDataSet;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.backup.model.dto.response.BackupOverview;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.ObBackupCollectFile;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.trace.TraceDecorator;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SortUtils;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only fields are injected collaborators; per-request state lives in the DTOs
 * each method creates and fills.
 */
@Slf4j
@Service
public class GlobalBackupServiceImpl implements GlobalBackupService {

    /**
     * Used only to cut each cluster's tenant rows down to those the caller may read with the
     * "TENANT:READ" permission.
     */
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    /**
     * Table of sampling-inspect strategies, queried here by name for uniqueness, by id for
     * existence and toggling, and by create time for listing.
     */
    @Autowired
    private OcpBackupSamplingInspectDao ocpBackupSamplingInspectDao;

    /**
     * Source of schedule task definitions used to derive schedule status and next run time, and
     * the place where sampling-inspect schedule tasks are submitted, enabled, disabled and
     * removed.
     */
    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Backup operations used when the cluster is known to the meta database: collect file, task
     * lists, backup ability and overview queries.
     */
    @Autowired
    private ProxyBackupServiceImpl proxyBackupImpl;

    /**
     * Used for tenant listing, and for the collect file when the cluster is absent from the meta
     * database.
     */
    @Autowired
    private PhysicalBackupServiceImpl physicalBackupImpl;

    @Autowired
    private ComparatorFactory comparatorFactory;

    @Autowired
    private ObBackupChecker obBackupChecker;

    @Autowired
    private RestoreHelper restoreHelper;

    @Autowired
    private BackupObOpsService backupObOpsService;

    @Autowired
    private BackupCommonService backupCommonService;

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;

    @Autowired
    private BackupTaskConvertService backupTaskConvertService;

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    /**
     * Supplies the latest data and log backup task of each tenant in a cluster, which the tenant
     * rows are keyed on.
     */
    @Autowired
    private PhysicalBackupObOpsService physicalBackupObOpsService;

    /**
     * Reads recorded backup data sets, the first source for the last data backup time.
     */
    @Autowired
    private PhysicalBackupFileMetaService physicalBackupFileMetaService;

    /**
     * Used here only to drop quick-restore tenants from the tenant rows.
     */
    @Autowired
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    /**
     * Selects which no-op transition checkStatus rejects and whether operateInspectStrategy
     * enables or disables the schedule.
     */
    enum StrategyOperateType {
        START,
        STOP
    }

    /**
     * The support check runs only for a concrete cluster; a null clusterId is passed on unchecked
     * to the physical service.
     */
    @Override
    public List<ObBackupTenant> listBackupTenants(Long clusterId) {
        if (clusterId != null) {
            obBackupChecker.checkSupportTenantBackup(clusterId);
        }
        return physicalBackupImpl.listBackupTenants(clusterId);
    }

    /**
     * Joins each tenant's latest data backup task with tenant metadata by OB tenant id, so the UI
     * can show tenant names. A task whose OB tenant id has no metadata row is returned with tenant
     * name and id left unset. peek mutates each converted task in place before collection.
     */
    @Override
    public List<DataBackupHistoryWrapperTask> listTenantRecentDataBackupTasks(Long clusterId) {
        List<ObDataBackupTask> dataBackupTaskList = physicalBackupObOpsService.listLatestClusterDataBackupTask(clusterId);
        List<ObTenantEntity> tenantList = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId);
        // Collectors.toMap throws IllegalStateException if two tenants of the cluster share an OB
        // tenant id.
        Map<Long, ObTenantEntity> obTenantEntityMap = tenantList.stream().collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));

        return dataBackupTaskList.stream().map(backupTaskConvertService::convertToDataBackupHistoryWrapperTask).peek(task -> {
            ObTenantEntity tenant = obTenantEntityMap.get(task.getObTenantId());
            if (tenant != null) {
                task.setTenantName(tenant.getName());
                task.setTenantId(tenant.getId());
            }
        }).collect(Collectors.toList());
    }

    /**
     * Loads the cluster entity by id and delegates to the entity overload.
     */
    private ClusterBackupBaseInfo buildClusterBackupBaseInfo(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        return buildClusterBackupBaseInfo(cluster);
    }

    /**
     * Copies cluster metadata into the base DTO and adds derived fields. primaryAndStandbyMode
     * comes from isClusterExist with this cluster's name and the STANDBY type, minObBuildVersion
     * from ClusterModelMapper, and backup ability and license options are fetched per call.
     */
    private ClusterBackupBaseInfo buildClusterBackupBaseInfo(ObClusterEntity cluster) {
        return ClusterBackupBaseInfo.builder()
                .clusterId(cluster.getId())
                .obClusterId(cluster.getObClusterId())
                .clusterName(cluster.getName())
                .obClusterType(cluster.getType())
                .primaryAndStandbyMode(backupOcpMetaDaoManager.isClusterExist(cluster.getName(), ObClusterType.STANDBY))
                .obClusterStatus(cluster.getStatus())
                .compactionStatus(cluster.getCompactionStatus())
                .obVersion(cluster.getObVersion())
                .minObBuildVersion(ClusterModelMapper.calcMinObBuildVersion(cluster))
                .obBackupAbility(proxyBackupImpl.getObBackupAbility(new ObBackupObject(cluster.getId())))
                .clusterMode(cluster.getClusterMode())
                .licenseOptions(backupOcpMetaDaoManager.getLicenseOptions(cluster.getId()))
                .build();
    }

    /**
     * Builds one row per tenant from four lookups keyed by OB tenant id: tenant-level strategies,
     * latest data tasks, latest log tasks and physical schedule definitions. A tenant without its
     * own strategy inherits the cluster's dimension, schedule status and next backup time, so the
     * cluster-level fields must already be set when this runs. Any tenant with its own strategy
     * also flips the cluster's status to HAS_BACKUP_STRATEGY, even when the cluster has no cluster
     * strategy.
     */
    private void buildTenantBackupInfoList(ClusterBackupInfo clusterBackupInfo) {
        Long clusterId = clusterBackupInfo.getClusterId();
        List<OcpBackupStrategy> tenantStrategyList = backupStrategyService.getTenantStrategyList(clusterId);
        // toMap throws IllegalStateException on a duplicate OB tenant id, here and in the two task
        // maps below.
        Map<Long, OcpBackupStrategy> tenantStrategyMap = tenantStrategyList.stream()
                .collect(Collectors.toMap(OcpBackupStrategy::getObTenantId, Function.identity()));

        List<ObDataBackupTask> dataBackupTaskList = physicalBackupObOpsService.listLatestClusterDataBackupTask(clusterId);
        Map<Long, ObDataBackupTask> dataBackupTaskMap = dataBackupTaskList.stream()
                .collect(Collectors.toMap(ObDataBackupTask::getTenantId, Function.identity()));

        List<ObLogBackupTask> logBackupTaskList = physicalBackupObOpsService.listLatestClusterLogBackupTask(clusterId);
        Map<Long, ObLogBackupTask> logBackupTaskMap = logBackupTaskList.stream()
                .collect(Collectors.toMap(ObLogBackupTask::getTenantId, Function.identity()));

        // Only the two physical schedule templates are matched here; logical schedules do not
        // reach tenant rows.
        List<TaskDefinition> taskDefinitionList = backupOcpTaskManager.getMatchTaskDefinitions(clusterBackupInfo.getClusterName(), clusterId,
                "BackupSchedulePhysicalTemplateFactory",
                "BackupSchedulePhysicalDataWithSecondaryTemplateFactory");
        // A definition without an OB_TENANT_ID argument is keyed as the sys tenant, i.e. a
        // cluster-wide schedule; sys is filtered out below, so such a definition never matches a
        // row. Two definitions lacking the argument would collide in toMap and throw.
        Map<Long, TaskDefinition> taskDefinitionMap = taskDefinitionList.stream()
                .collect(Collectors.toMap(definition ->
                            Optional.ofNullable(definition.getArguments().get(ContextKey.OB_TENANT_ID.getValue()))
                            .map(Long::parseLong).orElse(BackupConstants.SYS_TENANT_ID), Function.identity()));
        List<ObTenantEntity> tenantList = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId);
        // Quick-restore tenants are removed before mapping, so they get no row at all.
        tenantList = physicalBackupOpsServiceFactory.excludeQuickRestoreTenants(tenantList);
        List<TenantBackupInfo> tenantBackupInfoList = tenantList.stream()
                .filter(tenant -> ObjectUtils.notEqual(tenant.getObTenantId(), BackupConstants.SYS_TENANT_ID))
                .map(tenant -> {
                    TenantBackupInfo tenantBackupInfo = new TenantBackupInfo();
                    tenantBackupInfo.setTenantId(tenant.getId());
                    tenantBackupInfo.setObTenantId(tenant.getObTenantId());
                    tenantBackupInfo.setTenantName(tenant.getName());

                    OcpBackupStrategy tenantStrategy = tenantStrategyMap.get(tenant.getObTenantId());
                    if (tenantStrategy != null) {
                        // Cluster-level side effect: one tenant strategy is enough to mark the
                        // whole cluster as having a backup strategy.
                        clusterBackupInfo.setBackupStatus(ObBackupStrategyStatus.HAS_BACKUP_STRATEGY);
                        tenantBackupInfo.setBackupDimension(BackupDimension.TENANT);
                        tenantBackupInfo.setBackupStatus(ObBackupStrategyStatus.HAS_BACKUP_STRATEGY);

                        TaskDefinition taskDefinition = taskDefinitionMap.get(tenant.getObTenantId());
                        // taskDefinition may be null here; fromTaskDefinition maps that case
                        // itself.
                        tenantBackupInfo.setBackupScheduleStatus(BackupScheduleStatus.fromTaskDefinition(taskDefinition));
                        // A next backup time is shown only for an enabled definition that has a
                        // next run time, converted to UTC.
                        if (taskDefinition != null && taskDefinition.getEnable() && taskDefinition.getNextRunTime() != null) {
                            tenantBackupInfo.setNextDataBackupTime(DateTimeConverters.utcConverter()
                                    .fromInstant(taskDefinition.getNextRunTime().toInstant()));
                        }
                    } else {
                        // No tenant strategy: the row mirrors the cluster's own values, which are
                        // null or NONE when the cluster has no strategy either.
                        tenantBackupInfo.setBackupStatus(ObBackupStrategyStatus.NO_BACKUP_STRATEGY);
                        tenantBackupInfo.setBackupDimension(clusterBackupInfo.getBackupDimension());
                        tenantBackupInfo.setBackupScheduleStatus(clusterBackupInfo.getBackupScheduleStatus());
                        tenantBackupInfo.setNextDataBackupTime(clusterBackupInfo.getNextDataBackupTime());
                    }

                    // Start time of the tenant's latest data backup task, or null when the tenant
                    // has none.
                    OffsetDateTime dataBackupTime = Optional.ofNullable(dataBackupTaskMap.get(tenant.getObTenantId()))
                            .map(ObDataBackupTask::getStartTime).map(DateTimeConverters.utcConverter()::fromTimestamp)
                            .orElse(null);
                    tenantBackupInfo.setLastDataBackupTime(dataBackupTime);

                    ObLogBackupTask tenantLogBackupTask = logBackupTaskMap.get(tenant.getObTenantId());
                    // Log backup fields stay unset when the tenant has no log task. The delay is
                    // truncated by longValue, e.g. 12.7 seconds becomes 12.
                    if (tenantLogBackupTask != null) {
                        tenantBackupInfo.setLogBackupTaskStatus(LogBackupTaskStatus.fromValue(tenantLogBackupTask.getStatus()));
                        OffsetDateTime checkpoint = DateTimeConverters.utcConverter().fromTimestamp(tenantLogBackupTask.getMaxNextTime());
                        tenantBackupInfo.setLatestLogBackupCheckpoint(checkpoint);
                        tenantBackupInfo.setLogBackupDelaySeconds(tenantLogBackupTask.getDelay().longValue());
                    }
                    return tenantBackupInfo;
                }).collect(Collectors.toList());
        clusterBackupInfo.setTenantBackupInfoList(tenantBackupInfoList);
    }

    /**
     * Fills strategy-derived fields on the given info and returns that same instance. For a
     * TENANT-dimension strategy the tenant identity is copied and the schedule lookup is narrowed
     * to that tenant. Otherwise obTenantId stays null for a cluster-wide lookup. Unlike the tenant
     * rows, this lookup also includes the logical template.
     */
    public ClusterBackupInfo buildClusterBackupInfo(ClusterBackupInfo clusterBackupInfo, OcpBackupStrategy strategy) {
        clusterBackupInfo.setBackupDimension(strategy.getBackupDimension());
        Long obTenantId;
        if (BackupDimension.TENANT == strategy.getBackupDimension()) {
            obTenantId = strategy.getObTenantId();
            clusterBackupInfo.setTenantName(strategy.getTenantName());
            clusterBackupInfo.setObTenantId(strategy.getObTenantId());
            clusterBackupInfo.setTenantId(strategy.getTenantId());
        } else {
            obTenantId = null;
        }
        log.debug("start to query data backup schedule tasks of {}", strategy.getClusterId());
        Optional<TaskDefinition> taskDefinitionOptional =
                backupOcpTaskManager.getFirstTaskDefinition(strategy.getClusterName(), strategy.getClusterId(), obTenantId,
                "BackupSchedulePhysicalTemplateFactory",
                "BackupScheduleLogicalTemplateFactory",
                "BackupSchedulePhysicalDataWithSecondaryTemplateFactory");
        log.debug("end to query data backup schedule tasks of {}, taskDefinitionOptional={}", strategy.getClusterId(), taskDefinitionOptional);
        // With no matching definition, orElse(null) lets fromTaskDefinition choose the status for
        // the unscheduled case.
        clusterBackupInfo.setBackupScheduleStatus(BackupScheduleStatus.fromTaskDefinition(taskDefinitionOptional.orElse(null)));
        taskDefinitionOptional.ifPresent(taskDefinition -> {
            // As for tenant rows, the next time is set only for an enabled definition with a
            // non-null next run time.
            if (taskDefinition.getEnable() && ObjectUtils.isNotEmpty(taskDefinition.getNextRunTime())) {
                clusterBackupInfo.setNextDataBackupTime(DateTimeConverters.utcConverter().fromInstant(taskDefinition.getNextRunTime().toInstant()));
            }
        });
        return clusterBackupInfo;
    }

    /**
     * 查询集群级别备份信息：最近一次数据备份时间、日志备份任务的状态、checkpoint & delay
     */
    private void buildDataBackupAndLogBackupInfo(ObBackupObject obBackupObject, ClusterBackupInfo clusterBackupInfo) {
        // Only the newest data set is needed, so a single-row page is requested.
        QueryBackupDataSetParam queryBackupDataSetParam = QueryBackupDataSetParam.builder()
            .obBackupObject(obBackupObject)
            .pageable(PageRequest.of(0, 1))
            .build();
        log.debug("start to query data backup tasks of {}", obBackupObject);
        Optional<OcpBackupDataSetEntity> backupDataSet = physicalBackupFileMetaService.getLatestBackupDataSet(
            obBackupObject.getClusterId(), queryBackupDataSetParam);
        log.debug("end to query data backup tasks of {}", obBackupObject);
        // The recorded data set wins. The proxy's data backup task list is queried only when no
        // data set exists, and its first entry's start time is used.
        if (backupDataSet.isPresent()) {
            OcpBackupDataSetEntity dataSet = backupDataSet.get();
            if (dataSet.getStartTime() != null) {
                clusterBackupInfo.setLastDataBackupTime(
                    DateTimeConverters.utcConverter().fromInstant(dataSet.getStartTime().toInstant()));
            }
        } else {
            QueryDataBackupTaskParam queryDataBackupTaskParam = QueryDataBackupTaskParam.builder()
                .obBackupObject(obBackupObject)
                .build();
            Page<DataBackupHistoryWrapperTask> dataBackupTasks = proxyBackupImpl.listDataBackupTasks(queryDataBackupTaskParam);
            if (!dataBackupTasks.isEmpty()) {
                clusterBackupInfo
                        .setLastDataBackupTime(dataBackupTasks.getContent().get(0).getStartTime());
            }
        }

        // Sorting ascending by checkpoint puts the task with the earliest checkpoint, the one
        // furthest behind, first; its status and checkpoint represent the object.
        QueryLogBackupTaskParam queryLogBackupTaskParam = QueryLogBackupTaskParam.builder()
            .obBackupObject(obBackupObject)
            .pageable(PageRequest.of(0, 2, Sort.Direction.ASC, "checkpoint"))
            .build();
        log.debug("start to query log backup tasks of {}", obBackupObject);
        Page<LogBackupWrapperTask> logBackupTasks = proxyBackupImpl.listLogBackupTasks(queryLogBackupTaskParam);
        log.debug("end to query log backup tasks of {}", obBackupObject);
        if (!logBackupTasks.isEmpty()) {
            LogBackupWrapperTask logBackupTask = logBackupTasks.getContent().get(0);
            clusterBackupInfo.setLogBackupTaskStatus(LogBackupTaskStatus.fromValue(logBackupTask.getStatus()));
            clusterBackupInfo.setLatestLogBackupCheckpoint(logBackupTask.getCheckpoint());

            BigDecimal delay;
            if (ObSdkUtils.versionAfter(clusterBackupInfo.getObVersion(), "4.0.0.0")) {
                delay = logBackupTask.getDelay();
            } else {
                if (logBackupTasks.getTotalElements() == 1) {
                    delay = logBackupTask.getDelay();
                } else {
                    queryLogBackupTaskParam = QueryLogBackupTaskParam.builder()
                        .obBackupObject(obBackupObject)
                        .pageable(PageRequest.of(0, 1, Sort.Direction.DESC, "delay"))
                        .build();
                    log.debug("start to query log backup tasks (delay) of {}", obBackupObject.getClusterId());
                    Page<LogBackupWrapperTask> delayMostLogBackupTasks = proxyBackupImpl.listLogBackupTasks(queryLogBackupTaskParam);
                    log.debug("end to query log backup tasks (delay) of {}", obBackupObject.getClusterId());
                    delay = delayMostLogBackupTasks.getContent().get(0).getDelay();
                }
            }
            // A null delay leaves the field unset; otherwise it is truncated to whole seconds.
            if (delay != null) {
                clusterBackupInfo.setLogBackupDelaySeconds(delay.longValue());
            }
        }
    }

    /**
     * Applies three optional filters, each passing everything when its list is empty: strategy
     * status, exact cluster name, and schedule status. Example: status list [HAS_BACKUP_STRATEGY]
     * with no names keeps every cluster that has a strategy. Surviving clusters then have their
     * tenant rows cut to readable tenants and sorted by the request's sort. getPageable must not
     * be null.
     */
    private List<ClusterBackupInfo> buildClusterBackupInfoList(List<ClusterBackupInfo> clusterBackupInfoList,
                                                               QueryBackupClusterParam queryBackupClusterParam) {
        return clusterBackupInfoList
                .stream()
                .filter(clusterBackupInfo -> CollectionUtils.isEmpty(queryBackupClusterParam.getObBackupStrategyStatusList())
                        ? true : queryBackupClusterParam.getObBackupStrategyStatusList().stream().anyMatch(status ->
                        status == clusterBackupInfo.getBackupStatus()))
                .collect(Collectors.toList())
                .stream()
                .filter(clusterBackupInfo -> CollectionUtils.isEmpty(queryBackupClusterParam.getClusterNameList())
                        ? true : queryBackupClusterParam.getClusterNameList().stream().anyMatch(clusterName ->
                                StringUtils.equals(clusterName, clusterBackupInfo.getClusterName())))
                .collect(Collectors.toList())
                .stream()
                .filter(clusterBackupInfo -> CollectionUtils.isEmpty(queryBackupClusterParam.getStatusList())
                        ? true : queryBackupClusterParam.getStatusList().stream().anyMatch(status ->
                status == clusterBackupInfo.getBackupScheduleStatus()))
                .peek(clusterBackupInfo -> {
                    if (CollectionUtils.isNotEmpty(clusterBackupInfo.getTenantBackupInfoList())) {
                        List<TenantBackupInfo> tenantBackupInfoList = backupAuthorizationHelper.getAccessibleResources(
                                "TENANT:READ", clusterBackupInfo.getTenantBackupInfoList(), TenantBackupInfo::getTenantId);
                        List<TenantBackupInfo> sortedTenantBackupInfoList = SortUtils.sort(tenantBackupInfoList, TenantBackupInfo.class,
                                queryBackupClusterParam.getPageable().getSort());
                        clusterBackupInfo.setTenantBackupInfoList(sortedTenantBackupInfoList);
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Full view of one backup object for the detail page. The access check runs before any query.
     * Data and log backup facts are filled before the strategy lookup, so a cluster with no
     * strategy still reports its last backup times. The priority strategy may be tenant- or
     * cluster-level. A locked tenant finally has its schedule status downgraded.
     */
    public ClusterBackupInfo buildClusterBackupInfo(ObBackupObject obBackupObject) {
        obBackupChecker.checkClusterAccessible(obBackupObject);

        ClusterBackupBaseInfo clusterBackupBaseInfo = buildClusterBackupBaseInfo(
                obBackupObject.getClusterId());
        ClusterBackupInfo clusterBackupInfo = new ClusterBackupInfo(clusterBackupBaseInfo);
        buildDataBackupAndLogBackupInfo(obBackupObject, clusterBackupInfo);

        OcpBackupStrategy strategy = backupStrategyService.getPriorityStrategy(obBackupObject);
        if (strategy == null) {
            clusterBackupInfo.setBackupStatus(ObBackupStrategyStatus.NO_BACKUP_STRATEGY);
            clusterBackupInfo.setBackupScheduleStatus(BackupScheduleStatus.NONE);
            return clusterBackupInfo;
        }

        clusterBackupInfo.setBackupStatus(ObBackupStrategyStatus.HAS_BACKUP_STRATEGY);
        // Returns the same instance, so the reassignment only keeps the reference.
        clusterBackupInfo = buildClusterBackupInfo(clusterBackupInfo, strategy);
        resetBackupScheduleStatus(obBackupObject, clusterBackupInfo);

        return clusterBackupInfo;
    }

    /**
     * Applies only when the object targets a tenant. A locked tenant whose schedule status is set
     * and not NONE is shown as UNSCHEDULED; e.g. a tenant with an enabled schedule that gets
     * locked reads UNSCHEDULED, while NONE stays NONE.
     */
    public void resetBackupScheduleStatus(ObBackupObject obBackupObject, ClusterBackupInfo clusterBackupInfo) {
        //租户级备份信息中，指定 tenid
        if (obBackupObject.getTenantId() == null) {
            return;
        }
        if (clusterBackupInfo.getBackupScheduleStatus() != null && clusterBackupInfo.getBackupScheduleStatus()
            != BackupScheduleStatus.NONE) {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(obBackupObject.getTenantId());
            if (tenant.getLocked()) {
                clusterBackupInfo.setBackupScheduleStatus(BackupScheduleStatus.UNSCHEDULED);
            }
        }
    }

    public ClusterBackupInfo buildClusterBackupInfo(Long clusterId) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        ClusterBackupBaseInfo clusterBackupBaseInfo = buildClusterBackupBaseInfo(cluster);
        ClusterBackupInfo clusterBackupInfo = new ClusterBackupInfo(clusterBackupBaseInfo);
        OcpBackupStrategy clusterStrategy = backupStrategyService.getClusterStrategy(clusterId);
        if (clusterStrategy == null) {
            clusterBackupInfo.setBackupStatus(ObBackupStrategyStatus.NO_BACKUP_STRATEGY);
            clusterBackupInfo.setBackupScheduleStatus(BackupScheduleStatus.NONE);
            if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
                buildTenantBackupInfoList(clusterBackupInfo);
            }
        } else {
            clusterBackupInfo.setBackupStatus(ObBackupStrategyStatus.HAS_BACKUP_STRATEGY);
            // Return value ignored because the same instance is filled in place.
            buildClusterBackupInfo(clusterBackupInfo, clusterStrategy);
            if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0")) {
                buildTenantBackupInfoList(clusterBackupInfo);
            } else {
                buildDataBackupAndLogBackupInfo(new ObBackupObject(clusterId), clusterBackupInfo);
            }
        }
        return clusterBackupInfo;
    }

    /**
     * Light summary using only the cluster strategy; tenant strategies do not affect it. The
     * dimension is set only when that strategy exists.
     */
    public ClusterBackupBaseInfo getClusterBackupBaseInfo(Long clusterId) {
        ClusterBackupBaseInfo clusterBackupBaseInfo = buildClusterBackupBaseInfo(clusterId);

        OcpBackupStrategy clusterStrategy = backupStrategyService.getClusterStrategy(clusterId);
        if (clusterStrategy == null) {
            clusterBackupBaseInfo.setBackupStatus(ObBackupStrategyStatus.NO_BACKUP_STRATEGY);
        } else {
            clusterBackupBaseInfo.setBackupStatus(ObBackupStrategyStatus.HAS_BACKUP_STRATEGY);
            clusterBackupBaseInfo.setBackupDimension(clusterStrategy.getBackupDimension());
        }

        return clusterBackupBaseInfo;
    }

    /**
     * A cluster known to the meta database gets base info plus the proxy's collect file. An
     * unknown cluster gets an otherwise empty detail whose storage info comes from the physical
     * service, since there is no metadata to build base info from.
     */
    public ClusterBackupInfoDetail getClusterBackupStorageInfo(ObBackupObject obBackupObject) {
        if (backupOcpMetaDaoManager.isClusterExist(obBackupObject.getClusterId())) {
            ClusterBackupBaseInfo clusterBackupBaseInfo = getClusterBackupBaseInfo(obBackupObject.getClusterId());
            ClusterBackupInfo clusterBackupInfo = new ClusterBackupInfo(clusterBackupBaseInfo);
            ClusterBackupInfoDetail clusterBackupInfoDetail = new ClusterBackupInfoDetail(clusterBackupInfo);
            ObBackupCollectFile backupCollectFile = proxyBackupImpl.queryCollectFile(obBackupObject);
            log.debug("query backup collect file of {}, result is {}", obBackupObject, backupCollectFile);
            clusterBackupInfoDetail.setStorageInfo(backupCollectFile);
            return clusterBackupInfoDetail;
        } else {
            ClusterBackupInfoDetail clusterBackupInfoDetail = new ClusterBackupInfoDetail();
            ObBackupCollectFile backupCollectFile = physicalBackupImpl.queryCollectFile(obBackupObject);
            log.debug("query backup collect file of {}, result is {}", obBackupObject, backupCollectFile);
            clusterBackupInfoDetail.setStorageInfo(backupCollectFile);
            return clusterBackupInfoDetail;
        }
    }

    /**
     * The full view is built only for an existing cluster whose status can be connected. The &&
     * short-circuits, so the entity is loaded only after existence is confirmed. Other clusters
     * fall back to storage info, and the last data backup time is taken from the newest recorded
     * data set by start time.
     */
    public ClusterBackupInfoDetail getClusterBackupDetailInfo(ObBackupObject obBackupObject) {
        if (backupOcpMetaDaoManager.isClusterExist(obBackupObject.getClusterId())
                && backupOcpMetaDaoManager.getClusterByClusterId(obBackupObject.getClusterId()).getStatus()
                .canBeConnected()) {
            ClusterBackupInfo clusterBackupInfo = buildClusterBackupInfo(obBackupObject);
            ClusterBackupInfoDetail clusterBackupInfoDetail = new ClusterBackupInfoDetail(clusterBackupInfo);

            ObBackupCollectFile backupCollectFile = proxyBackupImpl.queryCollectFile(obBackupObject);
            log.debug("query backup collect file of {}, result is {}", obBackupObject, backupCollectFile);
            clusterBackupInfoDetail.setStorageInfo(backupCollectFile);
            return clusterBackupInfoDetail;
        } else {
            ClusterBackupInfoDetail clusterBackupInfoDetail = getClusterBackupStorageInfo(obBackupObject);

            //对于离线集群，补充上次数据备份时间
            PageRequest pageRequest = PageRequest.of(0, 1, Sort.Direction.DESC, "startTime");
            QueryBackupDataSetParam queryParam = QueryBackupDataSetParam.builder()
                .obBackupObject(obBackupObject)
                .pageable(pageRequest)
                .build();
            Optional<OcpBackupDataSetEntity> backupDataSet = physicalBackupFileMetaService.getLatestBackupDataSet(
                obBackupObject.getClusterId(), queryParam);
            backupDataSet.ifPresent(dataSet -> {
                if (dataSet.getStartTime() != null) {
                    clusterBackupInfoDetail.setLastDataBackupTime(DateTimeConverters.utcConverter()
                        .fromInstant(dataSet.getStartTime().toInstant()));
                }
            });
            return clusterBackupInfoDetail;
        }
    }

    /**
     * Lists every cluster the caller may see. Each cluster is built in its own runnable wrapped by
     * TraceDecorator and writes into a ConcurrentHashMap, since runnables may write concurrently.
     * A failure is logged and that cluster is left out, so one broken cluster does not fail the
     * listing. An empty visible set returns an empty unpaged page without scheduling anything.
     */
    @Override
    public Page<ClusterBackupInfo> listObClusters(QueryBackupClusterParam queryParam) {
        List<ObClusterOverview> clusterOverviews = backupOcpMetaDaoManager.getClusterOverviewListWithAuth();
        if (CollectionUtils.isEmpty(clusterOverviews)) {
            return new PageImpl<>(Collections.emptyList(), Pageable.unpaged(), 0);
        }
        Map<Long, ClusterBackupInfo> clusterBackupInfoMap = new ConcurrentHashMap<>();
        List<Runnable> runnables = clusterOverviews.stream().map(clusterOverview -> new TraceDecorator().decorate(() -> {
            try {
                log.debug("start to query {}", clusterOverview.getName());
                ClusterBackupInfo clusterBackupInfo = buildClusterBackupInfo(clusterOverview.getId());
                log.debug("end to query {}", clusterOverview.getName());
                clusterBackupInfoMap.put(clusterOverview.getId(), clusterBackupInfo);
            } catch (Throwable e) {
                log.warn("get backup info of {} failed! {}", clusterOverview, ExceptionUtils.getFullStackTrace(e));
            }
        })).collect(Collectors.toList());
        // Results are read from clusterBackupInfoMap after this call, and only entries present
        // then reach the list.
        AsyncUtils.runAsync(runnables);

        List<ClusterBackupInfo> clusterBackupInfoList = buildClusterBackupInfoList(new ArrayList<>(clusterBackupInfoMap.values()), queryParam);
        log.info(clusterBackupInfoList.toString());
        Pageable pageable = queryParam.getPageable();
        // Unpaged requests get every filtered row. Unsorted ones are sliced in map-values order,
        // which is not the overview order. Sorted ones use the ComparatorFactory comparator. In
        // each case the total is the filtered count.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(clusterBackupInfoList);
        }
        if (pageable.getSort().isUnsorted()) {
            return SortUtils.getPageList(clusterBackupInfoList, pageable, clusterBackupInfoList.size());
        }
        return SortUtils.pageAndSortList(clusterBackupInfoList, pageable,
                comparatorFactory.buildClusterBackupInfoComparator(pageable), clusterBackupInfoList.size());
    }

    /**
     * Sequential version over base info only. The status filter applies only when statuses are
     * given, and the result is always one unpaged page holding all matches.
     */
    @Override
    public Page<ClusterBackupBaseInfo> listObClustersByBackupStatus(
            List<ObBackupStrategyStatus> obBackupStrategyStatuses) {
        List<ObClusterOverview> clusters = backupOcpMetaDaoManager.getClusterOverviewListWithAuth();
        if (CollectionUtils.isEmpty(clusters)) {
            return new PageImpl<>(Collections.emptyList(), Pageable.unpaged(), 0);
        }

        Stream<ClusterBackupBaseInfo> clusterBackupBaseInfoStream = clusters.stream()
                .map(cluster -> getClusterBackupBaseInfo(cluster.getId()));
        if (CollectionUtils.isNotEmpty(obBackupStrategyStatuses)) {
            clusterBackupBaseInfoStream = clusterBackupBaseInfoStream
                    .filter(info -> obBackupStrategyStatuses.stream().anyMatch(status ->
                            status == info.getBackupStatus()));
        }
        return new PageImpl<>(clusterBackupBaseInfoStream.collect(Collectors.toList()));
    }

    /**
     * Validates a sampling-inspect request. The restore tenant name must be free in the restore
     * cluster. Every backup object's strategy must use the requested backup mode, and mismatches
     * are gathered so one exception lists them all. Objects whose strategy is physical also have
     * their cluster's version checked against the restore cluster.
     */
    private void checkObSamplingInspectStrategyParam(ObSamplingInspectStrategyParam param) {
        ObClusterEntity restoreObCluster = backupOcpMetaDaoManager.getClusterByClusterId(param.getRestoreClusterId());
        restoreHelper.checkTenantNotExists(restoreObCluster, param.getRestoreTenantInfoParam().getName());
        List<ObBackupObject> notMatchClusterList = new ArrayList<>();
        param.getObBackupObjectList().forEach(obBackupObject -> {
            OcpBackupStrategy strategy = backupStrategyService.getStrategy(obBackupObject);
            if (strategy.getBackupMode() != param.getBackupMode()) {
                notMatchClusterList.add(obBackupObject);
            }

            if (strategy.getBackupMode() == BackupMode.PHYSICAL_BACKUP) {
                ObClusterEntity backupObCluster = backupOcpMetaDaoManager.getClusterByClusterId(obBackupObject.getClusterId());
                restoreHelper.checkRestoreClusterVersion(backupObCluster, restoreObCluster);
            }

        });

        if (CollectionUtils.isNotEmpty(notMatchClusterList)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_SAMPLING_INSPECT_STRATEGY_CLUSTER_NOT_MATCH_WITH_BACKUP_MODE, new Object[]{notMatchClusterList, param.getBackupMode()});
        }
    }

    /**
     * Rejects a duplicate name first, then validates, inserts the row as enabled, and submits its
     * schedule task. Running in one transaction means an unchecked exception from submission rolls
     * back the insert.
     */
    @Override
    @Transactional
    public BackupCommonResponse createSamplingInspectStrategy(ObSamplingInspectStrategyParam param) {
        OcpBackupSamplingInspectEntityExample entityExample = new OcpBackupSamplingInspectEntityExample();
        entityExample.createCriteria().andNameEqualTo(param.getName());
        List<OcpBackupSamplingInspectEntity> entities = ocpBackupSamplingInspectDao.selectByExample(entityExample);
        if (CollectionUtils.isNotEmpty(entities)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_CONFIG_NAME_EXISTED, new Object[]{param.getName()});
        }

        checkObSamplingInspectStrategyParam(param);

        OcpBackupSamplingInspectEntity inspectEntity = backupModelConvertService.convertToOcpBackupSamplingInspectDo(param);
        inspectEntity.setIsInspectEnabled(true);
        // insertSelective returns the affected row count, not an id; the response reports success
        // as count > 0.
        int idReturn = ocpBackupSamplingInspectDao.insertSelective(inspectEntity);
        Long taskDefinitionId = backupOcpTaskManager.submitSamplingInspectRestoreScheduleTask(inspectEntity);

        return BackupCommonResponse.builder()
            .obBackupTaskType(ObBackupTaskType.CREATE_SAMPLING_INSPECT_STRATEGY)
            .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(
                param.getObBackupObjectList(), idReturn > 0, Collections.singletonList(taskDefinitionId))))
            .build();
    }

    /**
     * Requires an existing row with this id, validates as on create, and rebuilds the entity from
     * the request with the id forced. It then writes it with updateByPrimaryKeySelective and
     * submits the schedule task again for the updated entity.
     */
    @Override
    @Transactional
    public BackupCommonResponse updateSamplingInspectStrategy(Long samplingInspectStrategyId,
        ObSamplingInspectStrategyParam obSamplingInspectStrategyParam) {
        OcpBackupSamplingInspectEntityExample entityExample = new OcpBackupSamplingInspectEntityExample();
        entityExample.createCriteria().andIdEqualTo(samplingInspectStrategyId);
        List<OcpBackupSamplingInspectEntity> entities = ocpBackupSamplingInspectDao.selectByExample(entityExample);
        if (CollectionUtils.isEmpty(entities)) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID, new Object[]{});
        }

        checkObSamplingInspectStrategyParam(obSamplingInspectStrategyParam);

        OcpBackupSamplingInspectEntity inspectEntity = backupModelConvertService.convertToOcpBackupSamplingInspectDo(obSamplingInspectStrategyParam);
        inspectEntity.setId(samplingInspectStrategyId);
        int idReturn = ocpBackupSamplingInspectDao.updateByPrimaryKeySelective(inspectEntity);
        Long taskId = backupOcpTaskManager.submitSamplingInspectRestoreScheduleTask(inspectEntity);

        return BackupCommonResponse.builder()
            .obBackupTaskType(ObBackupTaskType.UPDATE_SAMPLING_INSPECT_STRATEGY)
            .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(idReturn > 0,
                Collections.singletonList(taskId))))
            .build();
    }

    /**
     * Delegates entirely to the task manager.
     */
    @Override
    public void removeSamplingInspectStrategy(Long samplingInspectStrategyId) {
        backupOcpTaskManager.removeSamplingInspectStrategy(samplingInspectStrategyId);
    }

    /**
     * The create-time filter is applied only when both bounds are given and start is not after
     * end, with inclusive bounds; otherwise every strategy is returned. The result is one unpaged
     * page whose total is the row count.
     */
    @Override
    public Page<OcpBackupSamplingInspectConfig> listSamplingInspectStrategies(OffsetDateTime startTime, OffsetDateTime endTime) {
        OcpBackupSamplingInspectEntityExample entityExample = new OcpBackupSamplingInspectEntityExample();
        if (startTime != null && endTime != null && !startTime.isAfter(endTime)) {
            entityExample.createCriteria()
                    .andCreateTimeGreaterThanOrEqualTo(Date.from(startTime.toInstant()))
                    .andCreateTimeLessThanOrEqualTo(Date.from(endTime.toInstant()));
        }
        List<OcpBackupSamplingInspectEntity> inspectEntities = ocpBackupSamplingInspectDao.selectByExample(entityExample);
        return new PageImpl<>(inspectEntities.stream()
            .map(inspectEntity -> backupModelConvertService.convertToOcpBackupSamplingInspectConfig(inspectEntity))
            .collect(Collectors.toList()), Pageable.unpaged(), inspectEntities.size());
    }

    /**
     * Reads by primary key and converts; no existence check is made here.
     */
    @Override
    public OcpBackupSamplingInspectConfig getSamplingInspectStrategyById(Long id) {
        OcpBackupSamplingInspectEntity inspectEntity = ocpBackupSamplingInspectDao.selectByPrimaryKey(id);
        return backupModelConvertService.convertToOcpBackupSamplingInspectConfig(inspectEntity);
    }

    /**
     * Rejects an unknown id and any no-op transition, either START on an enabled strategy or STOP
     * on a disabled one, all with the same error code. && binds tighter than ||, so each operation
     * is paired with its own flag test.
     */
    private void checkStatus(Long strategyId, StrategyOperateType strategyOperateType) {
        OcpBackupSamplingInspectEntity inspectEntity = ocpBackupSamplingInspectDao.selectByPrimaryKey(strategyId);
        if (inspectEntity == null) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID, new Object[]{});
        }
        if (StrategyOperateType.START == strategyOperateType && inspectEntity.getIsInspectEnabled()
                || StrategyOperateType.STOP == strategyOperateType && !inspectEntity.getIsInspectEnabled()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID, new Object[]{});
        }
    }

    /**
     * Looks up the strategy's schedule definition, then enables or disables it before writing the
     * matching enabled flag to the row. The response carries the definition id and success as
     * affected rows > 0. Callers run checkStatus first, within the same transaction.
     */
    private BackupCommonResponse operateInspectStrategy(Long strategyId, StrategyOperateType strategyOperateType) {
        Optional<TaskDefinition> optional = backupOcpTaskManager.getSamplingInspectTaskDefinition(strategyId);
        if (!optional.isPresent()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_PARAMETER_INVALID, new Object[]{});
        }

        Long taskDefinitionId = optional.get().getId();
        boolean isInspectEnabled;
        ObBackupTaskType obBackupTaskType;
        if (StrategyOperateType.START == strategyOperateType) {
            isInspectEnabled = true;
            obBackupTaskType = ObBackupTaskType.START_SAMPLING_INSPECT_STRATEGY;
            backupOcpTaskManager.enableScheduleTask(taskDefinitionId);
        } else {
            isInspectEnabled = false;
            obBackupTaskType = ObBackupTaskType.STOP_SAMPLING_INSPECT_STRATEGY;
            backupOcpTaskManager.disableScheduleTask(taskDefinitionId);
        }

        OcpBackupSamplingInspectEntity inspectEntity = new OcpBackupSamplingInspectEntity();
        inspectEntity.setId(strategyId);
        inspectEntity.setIsInspectEnabled(isInspectEnabled);
        int affectRows = ocpBackupSamplingInspectDao.updateByPrimaryKeySelective(inspectEntity);

        return BackupCommonResponse.builder()
                .obBackupTaskType(obBackupTaskType)
                .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(affectRows > 0,
                    Collections.singletonList(taskDefinitionId))))
                .build();
    }

    @Override
    @Transactional
    public BackupCommonResponse startSamplingInspectStrategy(Long samplingInspectStrategyId) {
        checkStatus(samplingInspectStrategyId, StrategyOperateType.START);
        return operateInspectStrategy(samplingInspectStrategyId, StrategyOperateType.START);
    }

    @Override
    @Transactional
    public BackupCommonResponse stopSamplingInspectStrategy(Long samplingInspectStrategyId) {
        checkStatus(samplingInspectStrategyId, StrategyOperateType.STOP);
        return operateInspectStrategy(samplingInspectStrategyId, StrategyOperateType.STOP);
    }

    /**
     * Weekly dashboard figures. hasBackupStrategyClusterNum counts distinct visible cluster ids
     * among online strategies. The data backup success rate covers start-of-week to now. The log
     * backup count is used only when delay alarms of that type exist this week, otherwise 0.
     * Sampling-inspect totals come from restore tasks triggered by inspection.
     */
    @Override
    public BackupOverview getOverview() {
        Set<Long> clusterIdSet =
                backupOcpMetaDaoManager.getClusterOverviewListWithAuth().stream().map(ObClusterOverview::getId)
                        .collect(Collectors.toSet());

        List<OcpBackupStrategy> strategies = backupStrategyService.listAllOnlineStrategies();
        int hasBackupStrategyClusterNum =
                strategies.stream().map(OcpBackupStrategy::getClusterId).filter(clusterIdSet::contains)
                        .collect(Collectors.toSet()).size();

        OffsetDateTime currentTime = OffsetDateTime.now();
        OffsetDateTime startTimeOfThisWeek =
                TimeUtils.calculateStartTimeOfThisWeek(currentTime);

        QueryDataBackupTaskParam queryDataTaskParam = QueryDataBackupTaskParam.builder()
                .pageable(Pageable.unpaged())
                .startTime(startTimeOfThisWeek)
                .endTime(currentTime)
                .build();
        List<DataBackupHistoryWrapperTask> dataBackupHistoryTasks =
                proxyBackupImpl.listOverviewBackupTasks(queryDataTaskParam);
        // Held as a double so the ratio below is floating-point rather than integer division.
        double successfulTasksNum =
                dataBackupHistoryTasks.stream().filter(task -> DataBackupTaskStatus.fromValue(task.getStatus()) ==
                        DataBackupTaskStatus.DONE).count();

        QueryAlarmParam queryAlarmParam = QueryAlarmParam.builder().startTime(startTimeOfThisWeek)
                .endTime(currentTime).alarmType(BackupAlarmType.LOG_BACKUP_DELAY.getValue()).build();
        BackupAlarmStatics backupAlarmStatics = backupCommonService.getAlarmStatics(queryAlarmParam);

        QueryRestoreTaskParam queryRestoreTaskParam = QueryRestoreTaskParam.builder()
                .restoreTaskTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.SAMPLING_INSPECT)
                .startTime(startTimeOfThisWeek)
                .endTime(currentTime)
                .pageable(Pageable.unpaged())
                .build();
        Page<RestoreHistoryTask> samplingInspectRestoreTasks =
                proxyBackupImpl.listSamplingInspectRestoreTasks(queryRestoreTaskParam);
        // The percentage is formatted to two decimals and then truncated, e.g. 2 of 3 done gives
        // 66.666…, "66.67", then 66. An empty week yields 0 instead of dividing by zero.
        return BackupOverview.builder()
                .hasBackupStrategyClusterNum((long) hasBackupStrategyClusterNum)
                .totalClusterNum((long) clusterIdSet.size())
                .successfulPercentageOfThisWeekDataBackup(dataBackupHistoryTasks.isEmpty() ? 0L :
                        Double.valueOf(String.format("%.2f", (successfulTasksNum / dataBackupHistoryTasks.size()) * 100)).longValue())
                .logBackupObjectNum(backupAlarmStatics.getTypeNumStatics().containsKey(BackupAlarmType.LOG_BACKUP_DELAY) ? backupAlarmStatics.getCurrentLogBackupDelayObjectCounts().longValue() : 0)
                .successfulSamplingInspectNum(samplingInspectRestoreTasks.stream().filter(RestoreHistoryTask::isSuccessful).count())
                .totalSamplingInspectNum(samplingInspectRestoreTasks.getTotalElements())
                .build();
    }

    /**
     * Lists recorded data sets of the object's cluster and adds tenant names by OB tenant id. A
     * set with no OB tenant id, or one unknown to the metadata, keeps no name. The page total is
     * the number of rows returned, not a count across pages.
     */
    @Override
    public Page<BackupDataSet> listBackupDataSets(QueryBackupDataSetParam queryParam) {
        Long clusterId = queryParam.getObBackupObject().getClusterId();
        List<OcpBackupDataSetEntity> dataSetEntityList = physicalBackupFileMetaService.listBackupDataSets(clusterId,
            queryParam);

        Map<Long, ObTenantEntity> tenantMap = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId)
            .stream().collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        List<BackupDataSet> dataSetList = dataSetEntityList.stream().map(dataSet -> {
            BackupDataSet backupDataSet = backupTaskConvertService.convertBackupDataSet(dataSet);
            ObTenantEntity tenant;
            if (dataSet.getObTenantId() != null && ((tenant = tenantMap.get(dataSet.getObTenantId())) != null)) {
                backupDataSet.setTenantName(tenant.getName());
            }
            return backupDataSet;
        }).collect(Collectors.toList());
        return new PageImpl<>(dataSetList, queryParam.getPageable(), dataSetList.size());
    }
}
