/*
 * Copies tenant backup files from a primary object store to a secondary one and reports
 * secondary-backup progress from the metadata database. Each of the three start methods builds a
 * list of object prefixes (data set files, log piece files, or a list the caller gives), builds
 * source and target connect infos, starts a semaphore scheduler for that pair and hands it one
 * replication task, returning its Future. The list methods read secondary-backup data sets,
 * strategies and log pieces through the DAOs, map them to response tasks, and filter them by
 * status, time and access rights. Several cluster-level operations throw instead of acting.
 */
package com.veldevel.ocp.backup.internal.operation.secondary;

import com.aliyun.oss.OSSClient;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.obsdk.option.ObBackupBackupDestOption;
import com.veldevel.backup.core.replication.BackupReplicationSchedulerFactory;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.scheduler.AbstractBackupReplicateScheduler;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.OcpBackupLogPieceEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.DataBackupTaskType;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupPeriod;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.UnifiedBackupScheduleConfig;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupDataSetDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupLogPieceDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.backup.internal.utils.BackupAggregationUtils;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.internal.utils.OssUtils;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.BackupScheduleParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.common.time.OffsetDateTimeConverter;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name. The start methods keep no state between calls: each one
 * builds its own connect infos and asks the scheduler factory for a scheduler.
 */
@Service("replicationSecondaryBackupService")
@Slf4j
public class ReplicationSecondaryBackupService implements ISecondaryBackupService {

    /**
     * Builds OSS connect infos from storage base infos and lists the data and meta file prefixes
     * of backup sets and log pieces.
     */
    @Autowired
    private SecondaryBackupUtil secondaryBackupUtil;

    @Autowired
    private OcpBackupDataSetDao ocpBackupDataSetDao;
    @Autowired
    private OcpBackupLogPieceDao ocpBackupLogPieceDao;
    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;
    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private BackupOcpTaskManager backupOcpTaskManager;

    /**
     * Resolves cluster and tenant metadata for mapping entities and for listing the tenants a
     * caller may access.
     */
    @Autowired
    private BackupOcpMetaDaoManager ocpMetaDaoManager;

    @Autowired
    private BackupInfoManagerFactory backupInfoManagerFactory;

    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    /**
     * Applies the start and end time bounds of a query to log tasks.
     */
    @Autowired
    private BackupAggregationUtils backupAggregationUtils;

    /**
     * Shared converter that turns epoch seconds into UTC OffsetDateTime values, used by
     * convertToOffsetDateTime.
     */
    private static final OffsetDateTimeConverter UTC_TIME_CONVERTER = DateTimeConverters.utcConverter();

    @Override
    public void setBackupBackupOption(Long clusterId, ObBackupBackupDestOption option) {
        // This implementation does not take a cluster-level backup-backup option, so any call
        // fails at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<BackupReplicateTask> startTenantDataSecondaryBackupTask(SecondaryBackupTaskParam taskParam,
        OcpBackupDataSetEntity backupDataSet) {

        OcpBackupObject backupObject = taskParam.getOcpBackupObject();
        ObBackupStorageBaseInfo backupStorageInfo = taskParam.getBackupStorageInfo();
        ObBackupStorageBaseInfo secondaryBackupStorageInfo = taskParam.getSecondaryBackupStorageInfo();
        // The mode recorded on the data set decides which data and meta prefixes the util builds
        // for the set.
        DataBackupMode dataBackupMode = DataBackupMode.fromName(backupDataSet.getDataBackupMode());

        Long obClusterId = backupObject.getObClusterId();
        String clusterName = backupObject.getClusterName();
        BackupStorageConnectInfo connectInfo = secondaryBackupUtil.buildOSSBackupStorageConnectInfo(backupStorageInfo);

        // Builds the tenant root under the primary storage. For example, storage url <url>,
        // cluster c1, ob cluster id 7 and ob tenant 1002 give
        // <url>/c1/7/tenant_incarnation_1/1002.
        String tenantUri = String.format("%s/%s/%s/tenant_incarnation_1/%s", backupStorageInfo.getStorageUrl(),
            clusterName, obClusterId, backupObject.getObTenantId());

        // This client is only used to list meta file prefixes. Data file prefixes are built from
        // the URI alone.
        OSSClient ossClient = OssUtils.createClient(connectInfo.getEndpoint(), connectInfo
            .getAccessKeyId(), connectInfo.getAccessKeySecret(), propertyManager.isSupportCname());

        List<String> backupFilePrefixList = secondaryBackupUtil.getBackupSetDataFilePrefixForOb4x(tenantUri,
            backupDataSet.getBackupSetId(), dataBackupMode);

        List<String> metaFilePrefixList;
        try {
            metaFilePrefixList = secondaryBackupUtil.getBackupSetMetaFilePrefixForOb4x(ossClient, tenantUri,
                backupDataSet.getBackupSetId(), dataBackupMode);
        } finally {
            // The client is shut down in finally, so it is released even when listing the meta
            // prefixes throws.
            ossClient.shutdown();
        }

        // Meta prefixes are appended to the list the util returned, so that list must be mutable.
        // The task copies data and meta files together.
        backupFilePrefixList.addAll(metaFilePrefixList);

        BackupStorageConnectInfo secondaryBackupStorageConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(secondaryBackupStorageInfo);

        // A scheduler is started for this source and target pair on every call. The task below is
        // queued on it.
        AbstractBackupReplicateScheduler backupReplicateScheduler =
            BackupReplicationSchedulerFactory.startSemaphoreScheduler(connectInfo, secondaryBackupStorageConnectInfo);

        // Uses the same batch timeout, interval and size as the log path. The backup set id
        // identifies the task, and the cross-cloud info is passed through unchanged.
        BackupReplicateTask backupReplicateTask = BackupReplicateTask.builder().sourceConnectInfo(connectInfo)
            .obClusterId(obClusterId)
            .obTenantId(backupObject.getObTenantId()).prefixList(backupFilePrefixList).targetConnectInfo(
                secondaryBackupStorageConnectInfo).backupObjectId(backupDataSet.getBackupSetId())
            .batchTaskTimeout(43200L)
            .batchTaskInterval(60L)
            .batchTaskSize(10)
            .crossCloudInfo(taskParam.getCrossCloudInfo())
            .build();
        log.info("add a backup replication task: {}", backupReplicateTask);

        // The returned Future completes when the scheduler finishes the task. This method does not
        // wait for it.
        return backupReplicateScheduler.addTask(backupReplicateTask);
    }

    @Override
    public Future<BackupReplicateTask> startTenantLogSecondaryBackupTask(SecondaryBackupTaskParam taskParam,
        ObBackupPiece logPiece) {

        ObBackupStorageBaseInfo backupStorageInfo = taskParam.getBackupStorageInfo();
        ObBackupStorageBaseInfo secondaryBackupStorageInfo = taskParam.getSecondaryBackupStorageInfo();
        OcpBackupObject secondaryBackupObject = taskParam.getOcpBackupObject();

        // Validation runs before any connect info or path is built, so a request missing ids fails
        // without touching storage.
        ValidateSecondaryBackupParameters(secondaryBackupObject);

        Long obClusterId = secondaryBackupObject.getObClusterId();
        String clusterName = secondaryBackupObject.getClusterName();
        Long obTenantId = secondaryBackupObject.getObTenantId();

        BackupStorageConnectInfo backupConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(backupStorageInfo);

        // The tenant clog path comes from the physical advanced backup info manager and is joined
        // under the source URI with Paths.get.
        Path tenantClogPath = backupInfoManagerFactory
            .getPhysicalAdvancedBackupInfoManager().getTenantClogPath(clusterName, obClusterId, obTenantId);

        Path clogUri = Paths.get(backupConnectInfo.getUri(), tenantClogPath.toString());
        // Data prefixes and meta prefixes for the piece are both built from the same clog URI,
        // then merged into one list so a single task copies both.
        List<String> backupFilePrefixList = secondaryBackupUtil.getLogPieceDataFilePrefixForOb4x(clogUri, logPiece);

        List<String> metaFilePrefixList = secondaryBackupUtil.getLogPieceMetaFilePrefixForOb4x(clogUri, logPiece);

        backupFilePrefixList.addAll(metaFilePrefixList);

        BackupStorageConnectInfo secondaryBackupStorageConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(secondaryBackupStorageInfo);

        AbstractBackupReplicateScheduler backupReplicateScheduler =
            BackupReplicationSchedulerFactory
                .startSemaphoreScheduler(backupConnectInfo, secondaryBackupStorageConnectInfo);

        // Batch settings match the data path. The piece id serves as the backup object id.
        BackupReplicateTask backupReplicateTask = BackupReplicateTask.builder().sourceConnectInfo(backupConnectInfo)
            .targetConnectInfo(secondaryBackupStorageConnectInfo).prefixList(backupFilePrefixList)
            .obClusterId(obClusterId)
            .obTenantId(obTenantId)
            .batchTaskTimeout(43200L)
            .batchTaskInterval(60L)
            .batchTaskSize(10).backupObjectId(logPiece.getBackupPieceId())
            .crossCloudInfo(taskParam.getCrossCloudInfo())
            .build();
        log.info("add a backup replication task: {}", backupReplicateTask);

        return backupReplicateScheduler.addTask(backupReplicateTask);
    }

    /**
     * Copies any caller-chosen prefixes. No listing is done here, so the list passed in is exactly
     * what gets replicated.
     */
    @Override
    public Future<BackupReplicateTask> startBackupFileSecondaryBackupTask(SecondaryBackupTaskParam taskParam,
        List<String> backupFilePrefixList) {

        ObBackupStorageBaseInfo backupStorageInfo = taskParam.getBackupStorageInfo();
        ObBackupStorageBaseInfo secondaryBackupStorageInfo = taskParam.getSecondaryBackupStorageInfo();

        BackupStorageConnectInfo backupConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(backupStorageInfo);

        BackupStorageConnectInfo secondaryBackupStorageConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(secondaryBackupStorageInfo);

        OcpBackupObject ocpBackupObject = taskParam.getOcpBackupObject();

        AbstractBackupReplicateScheduler backupReplicateScheduler =
            BackupReplicationSchedulerFactory
                .startSemaphoreScheduler(backupConnectInfo, secondaryBackupStorageConnectInfo);

        // No single set or piece owns these files, so the backup object id is null. This path uses
        // a 30 interval where the data and log paths use 60.
        BackupReplicateTask backupReplicateTask = BackupReplicateTask.builder()
            .sourceConnectInfo(backupConnectInfo)
            .targetConnectInfo(secondaryBackupStorageConnectInfo)
            .prefixList(backupFilePrefixList)
            .obClusterId(ocpBackupObject.getObClusterId())
            .obTenantId(ocpBackupObject.getObTenantId())
            .batchTaskTimeout(43200L)
            .batchTaskInterval(30L)
            .batchTaskSize(10).backupObjectId(null)
            .crossCloudInfo(taskParam.getCrossCloudInfo())
            .build();

        log.info("add a backup replication task: {}", backupReplicateTask);

        return backupReplicateScheduler.addTask(backupReplicateTask);
    }

    @Override
    public Page<DataSecondaryBackupTask> listClusterDataSecondaryBackupTasks(
        QueryDataSecondaryBackupTaskParam queryParam) {

        // Only data sets with the secondary-backup purpose are read. Cluster, tenant, set id,
        // status and time filters are added only when the query sets them.
        OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();
        OcpBackupDataSetEntityExample.Criteria criteria =
            example.createCriteria().andBackupPurposeTypeEqualTo(BackupPurposeType.SECONDARY_BACKUP.getValue());
        if (queryParam.getObBackupObject() != null) {
            if (queryParam.getObBackupObject().getClusterId() != null) {
                criteria.andClusterIdEqualTo(queryParam.getObBackupObject().getClusterId());
            }
            if (queryParam.getObBackupObject().getTenantId() != null) {
                criteria.andTenantIdEqualTo(queryParam.getObBackupObject().getTenantId());
            }
        }

        if (queryParam.getBackupSetId() != null) {
            criteria.andBackupSetIdEqualTo(queryParam.getBackupSetId());
        }
        // The status list must not be null, since isEmpty is called on it. An empty list means no
        // status filter. Each status is stored through its new value.
        if (!queryParam.getStatusList().isEmpty()) {
            List<String> queryStatus = queryParam.getStatusList().stream()
                .map(DataSecondaryBackupStatus::getNewValue)
                .collect(Collectors.toList());
            criteria.andStatusIn(queryStatus);
        }

        if (queryParam.getStartTime() != null) {
            // The bound's offset is honoured. For example, 10:00+08:00 filters from 02:00Z.
            Date startTime = Date.from(queryParam.getStartTime().toInstant());
            criteria.andStartTimeGreaterThanOrEqualTo(startTime);
        }
        // The end bound is checked against the entity's end time, while the start bound is checked
        // against its start time. A task is kept only if it lies fully inside both bounds.
        if (queryParam.getEndTime() != null) {
            Date endTime = Date.from(queryParam.getEndTime().toInstant());
            criteria.andEndTimeLessThanOrEqualTo(endTime);
        }

        // Rows whose tenant cannot be resolved, including rows with no tenant id, map to a null
        // tenant name and are dropped before the access check.
        List<DataSecondaryBackupTask> results = ocpBackupDataSetDao.selectByExample(example)
            .stream().map(this::mapTo)
            .filter(task -> task.getTenantName() != null)
            .collect(Collectors.toList());
        List<DataSecondaryBackupTask> taskList = backupAuthorizationHelper
            .getAccessibleResources(results, DataSecondaryBackupTask::getTenantId, queryParam);
        // The page wraps the whole filtered list and reports its size as the total. No slicing by
        // the pageable happens here.
        return new PageImpl<>(taskList, queryParam.getPageable(), taskList.size());
    }

    /**
     * Looks up the cluster for every entity. The tenant is looked up by cluster id and ob tenant
     * id only when the entity carries a tenant id; otherwise name and id stay null.
     */
    private DataSecondaryBackupTask mapTo(OcpBackupDataSetEntity entity) {
        ObClusterEntity cluster = ocpMetaDaoManager.getClusterByClusterId(entity.getClusterId());
        String tenantName = null;
        Long tenantId = null;
        if (entity.getTenantId() != null) {
            Optional<ObTenantEntity> tenant =
                ocpMetaDaoManager.getTenantOptional(entity.getClusterId(), entity.getObTenantId());
            if (tenant.isPresent()) {
                tenantName = tenant.get().getName();
                tenantId = tenant.get().getId();
            }
        }
        // The entity's end time becomes finishTime. Both times lose sub-second precision in
        // convertToOffsetDateTime.
        return DataSecondaryBackupTask.builder().clusterId(entity.getClusterId()).clusterName(cluster.getName())
            .obClusterId(cluster.getObClusterId()).clusterType(cluster.getType()).obTenantId(entity.getObTenantId())
            .tenantName(tenantName).tenantId(tenantId)
            .taskId(entity.getId()).backupMode(BackupMode.PHYSICAL_BACKUP)
            .dataBackupTaskType(DataBackupTaskType.fromName(entity.getDataBackupMode()))
            .status(DataSecondaryBackupStatus.from(entity.getStatus())).backupSetId(entity
                .getBackupSetId()).backupDest(entity.getBackupDest())
            .startTime(convertToOffsetDateTime(entity.getStartTime())).finishTime(convertToOffsetDateTime(entity
                .getEndTime())).build();
    }

    @Override
    public List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(Long clusterId) {
        throw new UnexpectedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public List<LogSecondaryBackupTask> listClusterLogSecondaryBackupTasks(
        QueryLogSecondaryBackupTaskParam queryParam) {

        // Only tenants returned by getTenantListWithAuth are reported, so tenants the caller
        // cannot see get no task.
        Long clusterId = queryParam.getObBackupObject().getClusterId();
        List<ObTenantEntity> tenantList = ocpMetaDaoManager.getTenantListWithAuth(clusterId);

        OcpBackupStrategyEntityExample example = new OcpBackupStrategyEntityExample();
        example.createCriteria().andClusterIdEqualTo(clusterId).andTypeEqualTo(BackupPurposeType.SECONDARY_BACKUP
            .getValue());
        List<OcpBackupStrategyEntity> secondaryStrategyEntities = ocpBackupStrategyDao.selectByExample(example);

        // Strategies are keyed by ob tenant id, and a cluster-dimension strategy is keyed by -1.
        // If two strategies share a key, the one later in query order overwrites the other.
        Map<Long, OcpBackupStrategyEntity> tenantStrategyTimeMap = new HashMap<>();
        secondaryStrategyEntities.forEach(strategyEntity -> {
            Long obTenantId = BackupDimension.CLUSTER.name().equals(strategyEntity.getBackupDimension()) ? -1L :
                strategyEntity.getObTenantId();
            tenantStrategyTimeMap.put(obTenantId, strategyEntity);
        });

        List<LogSecondaryBackupTask> result = new ArrayList<>();
        // May be null when the cluster has no cluster-dimension secondary strategy. In that case
        // only tenants with their own strategy produce tasks.
        OcpBackupStrategyEntity clusterStrategy = tenantStrategyTimeMap.get(-1L);
        tenantList.forEach(tenant -> {
            OcpBackupStrategyEntity tenantStrategy = tenantStrategyTimeMap.get(tenant.getObTenantId());
            Optional<LogSecondaryBackupTask> tenantLogBackupTask =
                queryTenantLogSecondaryBackupTask(clusterId, tenant, clusterStrategy, tenantStrategy);
            tenantLogBackupTask.ifPresent(result::add);
        });
        return filterLogSecondaryBackupTaskByQueryParam(result, queryParam);
    }

    /**
     * A null query returns the tasks unfiltered. Otherwise an empty status list keeps every
     * status, and the time filter is then applied to each task's start time.
     */
    private List<LogSecondaryBackupTask> filterLogSecondaryBackupTaskByQueryParam(List<LogSecondaryBackupTask> tasks,
        QueryLogSecondaryBackupTaskParam queryParam) {
        if (queryParam == null) {
            return tasks;
        }
        tasks = tasks.stream().filter(task -> queryParam.getStatusList().isEmpty()
            || queryParam.getStatusList().contains(task.getStatus())).collect(Collectors.toList());
        return backupAggregationUtils.filterTaskByTime(tasks, LogSecondaryBackupTask::getStartTime, queryParam);
    }

    @Override
    public List<LogSecondaryBackupTask> listTenantLogSecondaryBackupTask(
        QueryLogSecondaryBackupTaskParam queryParam) {

        Long clusterId = queryParam.getObBackupObject().getClusterId();
        Long tenantId = queryParam.getObBackupObject().getTenantId();
        // Resolves the tenant by its id, and the same id is used to filter strategies by tenant
        // id.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);

        OcpBackupStrategyEntityExample example = new OcpBackupStrategyEntityExample();
        example.createCriteria().andClusterIdEqualTo(clusterId).andTenantIdEqualTo(tenantId).andTypeEqualTo(
            BackupPurposeType.SECONDARY_BACKUP.getValue());
        List<OcpBackupStrategyEntity> tenantBackupStrategy = ocpBackupStrategyDao.selectByExample(example);

        Optional<LogSecondaryBackupTask> tasksWrap;
        // A tenant-level strategy takes precedence. Only when none exists is the cluster-dimension
        // strategy tried. With neither, an empty list is returned. If several rows match, the
        // first one returned is used.
        if (tenantBackupStrategy.isEmpty()) {
            OcpBackupStrategyEntityExample newExample = new OcpBackupStrategyEntityExample();
            newExample.createCriteria().andClusterIdEqualTo(clusterId).andBackupDimensionEqualTo(BackupDimension
                .CLUSTER.name()).andTypeEqualTo(BackupPurposeType.SECONDARY_BACKUP.getValue());
            List<OcpBackupStrategyEntity> clusterBackupStrategy = ocpBackupStrategyDao.selectByExample(newExample);
            if (clusterBackupStrategy.isEmpty()) {
                return new ArrayList<>();
            }

            tasksWrap = queryTenantLogSecondaryBackupTask(clusterId, tenant, clusterBackupStrategy.get(0), null);

        } else {
            tasksWrap = queryTenantLogSecondaryBackupTask(clusterId, tenant, null, tenantBackupStrategy.get(0));
        }
        // A present task becomes a one-element list and an absent one an empty list. The filter
        // step then builds a new list in either case.
        List<LogSecondaryBackupTask> tasks = tasksWrap.map(Collections::singletonList).orElseGet(ArrayList::new);
        return filterLogSecondaryBackupTaskByQueryParam(tasks, queryParam);
    }

    private Optional<LogSecondaryBackupTask> queryTenantLogSecondaryBackupTask(Long clusterId, ObTenantEntity tenant,
        OcpBackupStrategyEntity clusterStrategy, OcpBackupStrategyEntity tenantStrategy) {

        log.debug("queryTenantLogSecondaryBackupTask, clusterStrategy={}, tenantStrategy={}, tenant={}",
            clusterStrategy, tenantStrategy, tenant);

        // Tenants with ob tenant id 1 never produce a task.
        if (tenant.getObTenantId() == 1L) {
            return Optional.empty();
        }

        // The tenant's own strategy wins. When it is absent, the cluster strategy stands in, and
        // with neither there is no task.
        if (tenantStrategy == null) {
            if (clusterStrategy == null) {
                return Optional.empty();
            }
            tenantStrategy = clusterStrategy;
        }

        // A null result means no secondary log piece is recorded for the tenant, so the task is
        // reported as scheduled with no start time or checkpoint.
        Long maxSecondaryRoundId =
            ocpBackupLogPieceDao.selectTenantMaxSecondaryRoundId(clusterId, tenant.getObTenantId());
        if (maxSecondaryRoundId == null) {
            return Optional.of(buildSchedulingTask(tenantStrategy, tenant));
        }

        // Reads the pieces of the highest round, passing the strategy's create time with the round
        // id. An empty result is also reported as a scheduled task.
        List<OcpBackupLogPieceEntity> logPieceList = ocpBackupLogPieceDao
            .selectTenantSecondaryPieceByRoundId(clusterId, tenant.getObTenantId(), maxSecondaryRoundId,
                tenantStrategy.getCreateTime());
        if (logPieceList.isEmpty()) {
            return Optional.of(buildSchedulingTask(tenantStrategy, tenant));
        } else {
            return Optional.of(buildRunningTask(tenantStrategy, tenant, logPieceList));
        }
    }

    private LogSecondaryBackupTask buildRunningTask(OcpBackupStrategyEntity tenantStrategy,
        ObTenantEntity tenant,
        List<OcpBackupLogPieceEntity> logPieceList) {
        // The destination is read before sorting, so it comes from whichever piece the DAO
        // returned first.
        String backupDest = logPieceList.get(0).getBackupDest();
        // Sorts the list in place by start timestamp, ascending.
        logPieceList.sort((a, b) -> Long.compare(a.getStartTs().getTime(), b.getStartTs().getTime()));
        log.debug("build running task, logPiece: {}", logPieceList);
        // The start time comes from the earliest-starting piece and the checkpoint from the
        // latest-starting one. For example, pieces starting at 10:00 and 11:00 give the start time
        // of the 10:00 piece and the checkpoint of the 11:00 piece.
        OffsetDateTime startTime = convertToOffsetDateTime(logPieceList.get(0).getStartTime());
        OffsetDateTime checkpoint =
            convertToOffsetDateTime(logPieceList.get(logPieceList.size() - 1).getCheckpointTs());
        return LogSecondaryBackupTask.builder()
            .clusterId(tenantStrategy.getClusterId())
            .obClusterId(tenantStrategy.getObClusterId())
            .clusterName(tenantStrategy.getObClusterName())
            .tenantId(tenant.getId())
            .obTenantId(tenant.getObTenantId())
            .tenantName(tenant.getName())
            .backupDest(backupDest)
            .startTime(startTime)
            .checkpoint(checkpoint)
            .status(LogSecondaryBackupStatus.DOING)
            .build();
    }

    private LogSecondaryBackupTask buildSchedulingTask(OcpBackupStrategyEntity tenantStrategy,
        ObTenantEntity tenant) {
        log.debug("buildSchedulingTask, strategy:{}, tenant:{}", tenantStrategy, tenant);
        // With no pieces yet, the destination is taken from the storage url in the strategy's
        // stored storage config JSON.
        ObBackupServiceStorageConfig storageConfig =
            JsonUtils.fromJson(tenantStrategy.getStorageConfigJson(), ObBackupServiceStorageConfig.class);
        String backupDest = storageConfig.getObBackupStorageBaseInfo().getStorageUrl();
        return LogSecondaryBackupTask.builder()
            .clusterId(tenantStrategy.getClusterId())
            .obClusterId(tenantStrategy.getObClusterId())
            .clusterName(tenantStrategy.getObClusterName())
            .tenantId(tenant.getId())
            .obTenantId(tenant.getObTenantId())
            .tenantName(tenant.getName())
            .backupDest(backupDest)
            .startTime(null)
            .checkpoint(null)
            .status(LogSecondaryBackupStatus.DOING)
            .build();
    }

    @Override
    public void setDestination(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        throw new UnexpectedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public void startClusterDataSecondaryBackupTask(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo) {
        throw new UnexpectedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public void startClusterLogSecondaryBackupTask(Long clusterId, ObBackupStorageBaseInfo storageBaseInfo,
        List<UnifiedBackupScheduleConfig> scheduleConfigs) {
        throw new UnexpectedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public void stopClusterLogSecondaryBackup(Long clusterId, LogSecondaryBackupPeriod period) {
        throw new UnexpectedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public void clearSecondaryBackupDestination(Long clusterId) {
        // do nothing
    }

    /**
     * Returns true for any cluster id without looking anything up.
     */
    @Override
    public boolean needToStartLogSecondaryBackup(Long clusterId) {
        return true;
    }

    /**
     * Stopping is done by submitting a backup schedule task built from the stored strategy entity
     * and the new strategy's extension. No replication task is cancelled here.
     */
    @Override
    public void stopDataSecondaryBackup(StrategyUpdateEnv env) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        BackupScheduleParam backupScheduleParam =
            backupModelConvertService.convertToBackupScheduleParam(ocpBackupObject, env.getStrategyEntity(),
                env.getNewStrategy().buildBackupExtension());
        backupOcpTaskManager.submitBackupScheduleTask(backupScheduleParam);
    }

    /**
     * For each target tenant, removes the task definition keyed by cluster name, cluster id, ob
     * tenant id and the physical log secondary template factory name.
     */
    @Override
    public void stopLogSecondaryBackup(StrategyUpdateEnv env) {
        Long clusterId = env.getObBackupObject().getClusterId();
        ObClusterEntity cluster = ocpMetaDaoManager.getClusterByClusterId(clusterId);
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(env.getObBackupObject());
        secondaryBackupUtil.getTargetSecondaryBackupTenant(ocpBackupObject)
            .forEach(tenant -> backupOcpTaskManager.removeExistTaskDefinition(cluster.getName(),
                cluster.getId(), tenant.getObTenantId(), "BackupSchedulePhysicalLogSecondaryTemplateFactory"));
    }

    /**
     * Checks four fields in order and throws on the first null. For example, a missing cluster
     * name gives a message naming obClusterName.
     */
    private void ValidateSecondaryBackupParameters(OcpBackupObject secondaryBackupObject) {

        String errorMsgTemplate = "The secondary backup parameter " +
            "verification failed, and the necessary parameter [%s] is empty.";

        Optional.ofNullable(secondaryBackupObject.getObClusterId()).orElseThrow(() -> new RuntimeException(String
            .format(errorMsgTemplate, "obClusterId")));

        Optional.ofNullable(secondaryBackupObject.getClusterName()).orElseThrow(() -> new RuntimeException(String
            .format(errorMsgTemplate, "obClusterName")));

        Optional.ofNullable(secondaryBackupObject.getTenantId()).orElseThrow(() -> new RuntimeException(String.format
            (errorMsgTemplate, "tenantId")));

        Optional.ofNullable(secondaryBackupObject.getObTenantId()).orElseThrow(() -> new RuntimeException(String
            .format(errorMsgTemplate, "obTenantId")));
    }

    /**
     * Null passes through as null. Only whole epoch seconds are kept, so 12:00:00.750 becomes
     * 12:00:00 UTC.
     */
    private OffsetDateTime convertToOffsetDateTime(Date date) {
        if (date == null) {
            return null;
        }
        return UTC_TIME_CONVERTER.fromEpochSecond(date.toInstant().getEpochSecond());
    }
}
