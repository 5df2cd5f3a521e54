/*
 * Turns backup, log archive, restore and secondary backup records, and stored backup data set
 * rows, into the response and entity models used by the backup service, one output object per
 * input record. Timestamps go through the UTC converter, and backup destinations are parsed by
 * BackupStorageConverter into complete storage URLs. Cluster, tenant and host details come from
 * the metadata DAO manager and the host service. setLogBackupTaskInfo fills in cluster, tenant,
 * agent IP and a missing backup URI on log backup tasks, such as those built by
 * convertToLogBackupTask. Apart from the three injected collaborators, the class holds no state,
 * so calls need no particular order.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.backup.core.constants.BackupConstants;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.enums.PhysicalRestoreTaskStatus;
import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.backup.core.model.progress.BackupProgressHandler;
import com.veldevel.backup.core.model.progress.RestoreProgressHandler;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObDataSecondaryBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupSetBackupTriggerType;
import com.veldevel.ocp.backup.enums.CustomBackupType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.DataBackupTaskType;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.agent.metadb.DataBackupHistoryEntity;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.model.DatabaseTables;
import com.veldevel.ocp.backup.model.LogBackupTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.response.BackupDataSet;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.DateTimeConverters;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only fields are the collaborators set in the constructor, so one shared
 * instance can serve concurrent callers without per-call state.
 */
@Slf4j
@Service
public class BackupTaskConvertService {

    /**
     * Finds the hosts registered under a cluster's host service name; their inner IPs become the
     * agent server IP on converted records.
     */
    private HostService hostService;

    /**
     * Supplies the cluster and tenant metadata rows that converted records are tagged with.
     */
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    /**
     * Used only by setLogBackupTaskInfo, to read a tenant's log archive destination when a task
     * has no backup URI.
     */
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    /**
     * The factory is injected as a lazy proxy, so the real bean is resolved on the first call
     * through it rather than while this service is being built.
     */
    @Autowired
    public BackupTaskConvertService(
            HostService hostService,
            BackupOcpMetaDaoManager backupOcpMetaDaoManager,
            @Lazy PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory) {
        this.hostService = hostService;
        this.backupOcpMetaDaoManager = backupOcpMetaDaoManager;
        this.physicalBackupOpsServiceFactory = physicalBackupOpsServiceFactory;
    }

    /**
     * Builds a physical wrapper from one data backup record, with the backup set id filling both
     * taskId and backupSetId. The destination is parsed with CustomBackupType.NONE. The record's
     * comment becomes errorMsg. Progress is computed by BackupProgressHandler only when the
     * record's tenant id equals SYS_TENANT_ID; for any other tenant it stays null.
     */
    public DataBackupHistoryWrapperTask convertToDataBackupHistoryWrapperTask(ObDataBackupTask obDataBackupTask) {
        return DataBackupHistoryWrapperTask.physical(DataBackupHistoryTask.builder()
                .taskId(obDataBackupTask.getBackupSetId())
                .dataVersion(obDataBackupTask.getBackupDataVersion())
                .backupType(obDataBackupTask.getBackupType())
                .snapshotVersionTime(DateTimeConverters.utcConverter()
                        .fromTimestamp(obDataBackupTask.getSnapshotVersionTime()))
                .startTime(DateTimeConverters.utcConverter().fromTimestamp(obDataBackupTask.getStartTime()))
                .finishTime(DateTimeConverters.utcConverter().fromTimestamp(obDataBackupTask.getEndTime()))
                .backupUri(BackupStorageConverter.parseBackupStorage(obDataBackupTask.getBackupDest(),
                        CustomBackupType.NONE).getCompleteStorageUrl())
                .status(obDataBackupTask.getStatus())
                .progress(BackupConstants.SYS_TENANT_ID.equals(obDataBackupTask.getTenantId())
                        ? BackupProgressHandler.calcProgress(obDataBackupTask).getProgress() : null)
                .errorMsg(obDataBackupTask.getComment())
                .backupSetId(obDataBackupTask.getBackupSetId())
                .backupLevel(obDataBackupTask.getBackupLevel())
                .obTenantId(obDataBackupTask.getTenantId())
                .dataProgress(obDataBackupTask.getDataProgress())
                .build());
    }

    /**
     * Loads the cluster once and tags every record with its name and ob cluster id. Start, check
     * and end times are copied as raw timestamps, without the UTC conversion used by the other
     * converters.
     */
    public List<DataBackupHistoryEntity> convertToDataBackupHistoryEntity(Long clusterId,
            List<ObDataBackupTask> obDataBackupTasks) {
        ObClusterEntity cluster = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        // The host service name is built from the cluster name and ob cluster id, and must match
        // the name under which the cluster's hosts were registered as OB_CLUSTER.
        String hostServiceName = ClusterOperationUtils.buildHostServiceName(cluster.getName(),
                cluster.getObClusterId());
        List<Host> hostList = hostService.findByServiceTypeAndServiceNameNoAuth(HostServiceType.OB_CLUSTER,
                hostServiceName);
        String hostIpListStr = hostList.stream().map(Host::getInnerIpAddress).collect(Collectors.joining(","));
        return obDataBackupTasks.stream()
                .map(obDataBackupTask -> DataBackupHistoryEntity.builder()
                        .clusterName(cluster.getName())
                        .obClusterId(cluster.getObClusterId())
                        .tenantId(obDataBackupTask.getTenantId())
                        .startTime(obDataBackupTask.getStartTime())
                        .currentTime(obDataBackupTask.getCheckTime())
                        .finishTime(obDataBackupTask.getEndTime())
                        .agentServerIp(hostIpListStr)
                        .status(obDataBackupTask.getStatus())
                        .errorMsg(obDataBackupTask.getComment())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Converts one log archive record into a LogBackupTask, or returns null for a stopped archive
     * with no usable times, so callers have to skip null results.
     */
    public LogBackupTask convertToLogBackupTask(ObLogBackupTask obLogBackupTask) {
        LogBackupTaskStatus status = LogBackupTaskStatus.fromValue(obLogBackupTask.getStatus());

        // A STOPPED task is dropped only when both the min first time and the max next time are
        // invalid. If either is a real time, the task is still returned.
        if (status == LogBackupTaskStatus.STOPPED
                && !isLogBackupTimeValid(obLogBackupTask.getMinFirstTime())
                && !isLogBackupTimeValid(obLogBackupTask.getMaxNextTime())) {
            return null;
        }
        String storageUrl = BackupStorageConverter.parseBackupStorage(obLogBackupTask.getBackupDest(),
                CustomBackupType.NONE).getCompleteStorageUrl();

        // createTime comes from the min first time and checkpoint from the max next time, and the
        // status is stored as the enum constant name.
        LogBackupTask logBackupTask = LogBackupTask.builder()
                .obTenantId(obLogBackupTask.getTenantId())
                .createTime(DateTimeConverters.utcConverter().fromTimestamp(obLogBackupTask.getMinFirstTime()))
                .checkpoint(DateTimeConverters.utcConverter()
                        .fromTimestamp(obLogBackupTask.getMaxNextTime()))
                .delay(obLogBackupTask.getDelay())
                .backupUri(storageUrl)
                .status(status.name()).build();

        // While the archive is still beginning, it has no meaningful checkpoint yet, so checkpoint
        // and delay are cleared.
        if (status.isBeginning()) {
            logBackupTask.setCheckpoint(null);
            logBackupTask.setDelay(null);
        }
        // Checkpoint and delay are also cleared when the max next time is missing or invalid, so a
        // placeholder epoch time is never shown as progress.
        Timestamp checkpoint = obLogBackupTask.getMaxNextTime();
        if (checkpoint == null || !isLogBackupTimeValid(checkpoint)) {
            logBackupTask.setCheckpoint(null);
            logBackupTask.setDelay(null);
        }
        return logBackupTask;
    }

    /**
     * A time is valid only if it is non-null and its year, in the JVM default zone, is after 1970.
     * For example, a timestamp of epoch 0 gives 1970, or 1969 in zones west of UTC, and is
     * rejected.
     */
    private boolean isLogBackupTimeValid(Timestamp time) {
        return time != null && time.toLocalDateTime().getYear() > 1970;
    }

    /**
     * Enriches log backup tasks in place with cluster, tenant, agent IP and backup dimension, and
     * fills in a backup URI where the task has none. isLoginUser is passed through unchanged to
     * the destination lookup.
     */
    public void setLogBackupTaskInfo(Long clusterId, List<? extends LogBackupTask> logBackupTasks,
            final boolean isLoginUser) {
        List<ObTenantEntity> tenantList = backupOcpMetaDaoManager.getTenantListByClusterId(clusterId);
        // Tenants are keyed by ob tenant id. Collectors.toMap throws IllegalStateException if two
        // tenants share an ob tenant id.
        Map<Long, ObTenantEntity> tenantMap = tenantList.stream()
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity()));
        // The cluster is reached through the sys tenant's entity, so the cluster's tenant list
        // must contain SYS_TENANT_ID for this lookup to work.
        ObClusterEntity cluster = tenantMap.get(BackupConstants.SYS_TENANT_ID).getObCluster();

        String hostServiceName = ClusterOperationUtils.buildHostServiceName(cluster.getName(),
                cluster.getObClusterId());
        List<Host> hostList = hostService.findByServiceTypeAndServiceNameNoAuth(HostServiceType.OB_CLUSTER,
                hostServiceName);
        // Only one host's IP is kept, whichever findAny returns, rather than the comma-joined list
        // used for data backup history; it is null when the cluster has no hosts.
        String hostIp = hostList.stream().findAny().map(Host::getInnerIpAddress).orElse(null);

        for (LogBackupTask logBackupTask : logBackupTasks) {
            logBackupTask.setClusterId(cluster.getId());
            logBackupTask.setClusterName(cluster.getName());
            logBackupTask.setObClusterId(cluster.getObClusterId());
            logBackupTask.setAgentServerIp(hostIp);
            logBackupTask.setClusterType(cluster.getType());
            // Non-sys tenants are tenant-level archives. When the ob tenant id has no metadata
            // row, the tenant id and name are left as they were and only the dimension is set.
            if (ObjectUtils.notEqual(BackupConstants.SYS_TENANT_ID, logBackupTask.getObTenantId())) {
                logBackupTask.setBackupDimension(BackupDimension.TENANT);
                ObTenantEntity tenant = tenantMap.get(logBackupTask.getObTenantId());
                if (ObjectUtils.isNotEmpty(tenant)) {
                    logBackupTask.setTenantId(tenant.getId());
                    logBackupTask.setObTenantId(tenant.getObTenantId());
                    logBackupTask.setTenantName(tenant.getName());
                }
            } else {
                // The sys tenant stands for the whole cluster, so it gets tenant id 0 and the
                // CLUSTER dimension.
                logBackupTask.setTenantId(0L);
                logBackupTask.setObTenantId(BackupConstants.SYS_TENANT_ID);
                logBackupTask.setBackupDimension(BackupDimension.CLUSTER);
            }
            // This step runs after the tenant id is assigned above, so the destination lookup uses
            // the metadata tenant id, or 0 for the sys tenant, rather than whatever id the task
            // arrived with.
            if (StringUtils.isEmpty(logBackupTask.getBackupUri())) {
                // Reads the tenant's log_archive_dest setting and parses it as a LOG-type
                // destination, to build the same kind of complete URL that convertToLogBackupTask
                // produces.
                String backupDest = physicalBackupOpsServiceFactory.getBackupDestination(clusterId,
                        logBackupTask.getTenantId(), "log_archive_dest", isLoginUser);
                ObBackupStorageBaseInfo backupStorage = BackupStorageConverter.parseBackupStorage(backupDest,
                        CustomBackupType.LOG);
                logBackupTask.setBackupUri(backupStorage.getCompleteStorageUrl());
            }
        }
    }

    /**
     * Captures the word after "BY"; for example, "restore BY SAMPLING_INSPECT" yields group
     * "SAMPLING_INSPECT", which is then passed to RestoreTaskTriggerType.fromValue.
     */
    private final static Pattern RESTORE_TRIGGER_TYPE_PATTERN = Pattern
            .compile("BY (NOMARL|SAMPLING_INSPECT)");

    /**
     * Reads a restore description stored either as JSON or as plain text, and always returns a
     * description whose restoreTriggerType is set, falling back to NORMAL.
     */
    private RestoreTenantInfo.RestoreDescription getRestoreDescription(String descriptionStr) {
        RestoreTenantInfo.RestoreDescription description = JsonUtils.fromJson(descriptionStr,
                RestoreTenantInfo.RestoreDescription.class);
        if (description != null) {
            QueryRestoreTaskParam.RestoreTaskTriggerType triggerType;
            // When the JSON carries a trigger type string, that string is searched with the
            // pattern. It is left unchanged, and the resolved enum goes into restoreTriggerType.
            if (description.getTriggerType() != null) {
                Matcher matcher = RESTORE_TRIGGER_TYPE_PATTERN.matcher(description.getTriggerType());
                // The search is find rather than matches, so the "BY ..." phrase may sit anywhere
                // inside the text.
                if (matcher.find()) {
                    triggerType = QueryRestoreTaskParam.RestoreTaskTriggerType.fromValue(matcher.group(1));
                } else {
                    triggerType = QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL;
                }
                description.setRestoreTriggerType(triggerType);
            } else {
                description.setRestoreTriggerType(QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL);
            }
        } else {
            // description is not JSON, match the trigger type in the raw text
            description = new RestoreTenantInfo.RestoreDescription();
            QueryRestoreTaskParam.RestoreTaskTriggerType triggerType;
            // In this branch the returned description carries only the trigger type derived from
            // the raw text; its other fields keep their defaults.
            Matcher matcher = RESTORE_TRIGGER_TYPE_PATTERN.matcher(descriptionStr);
            if (matcher.find()) {
                triggerType = QueryRestoreTaskParam.RestoreTaskTriggerType.fromValue(matcher.group(1));
            } else {
                triggerType = QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL;
            }
            description.setRestoreTriggerType(triggerType);
        }
        return description;
    }

    public RestoreHistoryTask convertToRestoreHistoryTask(ObRestoreTask obRestoreTask) {
        // An unrecognized status is only logged, and the record is still converted using the
        // UNKNOWN value.
        PhysicalRestoreTaskStatus status = PhysicalRestoreTaskStatus.fromDisplayValue(obRestoreTask.getStatus());
        if (status == PhysicalRestoreTaskStatus.PHYSICAL_RESTORE_UNKNOWN) {
            log.warn("unknown restore status: {}", obRestoreTask.getStatus());
        }

        // The backup destination may list several locations separated by commas. A null
        // destination becomes an empty array, so restoreUri ends up as an empty string.
        String[] backupDestSplit = Optional.ofNullable(obRestoreTask.getBackupDest())
                .map(dest -> dest.split(",")).orElse(new String[0]);

        // Each location is parsed separately and the resulting URLs are joined back with commas,
        // so "a,b" yields two complete URLs in the same order.
        List<String> restoreUriList = Arrays.stream(backupDestSplit)
                .map(backupDest -> BackupStorageConverter.parseBackupStorage(backupDest, CustomBackupType.NONE)
                        .getCompleteStorageUrl())
                .collect(Collectors.toList());
        String triggerType;
        Long backupObClusterId;
        // take the trigger type from the description if present, otherwise derive it from the external job id
        if (StringUtils.isNotEmpty(obRestoreTask.getDescription())) {
            RestoreTenantInfo.RestoreDescription restoreDescription =
                    getRestoreDescription(obRestoreTask.getDescription());
            // Both the trigger type string and the backup cluster id are taken from the parsed
            // description.
            triggerType = restoreDescription.getTriggerType();
            backupObClusterId = restoreDescription.getBackupObClusterId();
        } else {
            backupObClusterId = obRestoreTask.getBackupClusterId();
            // Without a description, a positive external job id marks the restore as
            // SAMPLING_INSPECT, while a null or non-positive id, such as 0, means NORMAL.
            if (ObjectUtils.isNotEmpty(obRestoreTask.getExternalJobId()) && obRestoreTask.getExternalJobId() > 0) {
                triggerType = QueryRestoreTaskParam.RestoreTaskTriggerType.SAMPLING_INSPECT.getValue();
            } else {
                triggerType = QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL.getValue();
            }
        }
        String whiteList = obRestoreTask.getWhiteList();
        RestoreObjectType restoreObjectType;
        List<DatabaseTables> restoreObjectList;
        // A non-empty white list means a table-level restore, with its table list parsed by
        // TableUtils. Otherwise the whole tenant was restored and the object list stays null.
        if (StringUtils.isNotEmpty(whiteList)) {
            restoreObjectType = RestoreObjectType.TABLE;
            restoreObjectList = TableUtils.parseTableList(whiteList);
        } else {
            restoreObjectType = RestoreObjectType.TENANT;
            restoreObjectList = null;
        }

        // For the backup cluster id, the record's own backup cluster id wins when it is non-null,
        // and the id from the description is used only as a fallback.
        return RestoreHistoryTask.builder()
                .id(obRestoreTask.getJobId())
                .ocpJobId(obRestoreTask.getExternalJobId())
                .triggerType(triggerType)
                .createTime(DateTimeConverters.utcConverter().fromTimestamp(obRestoreTask.getStartTime()))
                .finishTime(DateTimeConverters.utcConverter().fromTimestamp(obRestoreTask.getCompletionTime()))
                .backupMode(BackupMode.PHYSICAL_BACKUP)
                .backupObClusterId(Optional.ofNullable(obRestoreTask.getBackupClusterId()).orElse(backupObClusterId))
                .backupClusterName(obRestoreTask.getBackupClusterName())
                .backupTenantName(obRestoreTask.getBackupTenantName())
                .backupObTenantId(obRestoreTask.getBackupTenantId())
                .restoreTenantName(obRestoreTask.getRestoreTenantName())
                .restoreObTenantId(obRestoreTask.getRestoreTenantId())
                .restorePoolListStr(obRestoreTask.getRestorePoolList())
                .restoreEndTime(
                        DateTimeConverters.utcConverter().fromTimestamp(obRestoreTask.getRestoreFinishTimestamp()))
                .restoreUri(StringUtils.join(restoreUriList, ","))
                .status(Optional.ofNullable(status).map(PhysicalRestoreTaskStatus::getValue).orElse(null))
                .statusDesc(Optional.ofNullable(status).map(PhysicalRestoreTaskStatus::getDesc).orElse(null))
                .progress(Optional.ofNullable(status)
                        .map(t -> {
                            // Data restore progress is calculated only for statuses that
                            // RestoreProgressHandler recognizes; for other statuses, such as
                            // finished ones, progress stays null.
                            if (RestoreProgressHandler.contains(t.getValue())) {
                                return RestoreProgressHandler.calcProgress(obRestoreTask).getDataRestoreProgress();
                            } else {
                                return null;
                            }
                        })
                        .orElse(null))
                .errorMsg(obRestoreTask.getErrorMsg())
                .restoreObjectType(restoreObjectType)
                .restoreObjectList(restoreObjectList)
                .build();
    }

    /**
     * Loads the cluster once and converts every secondary backup record under it, always tagging
     * it with the sys tenant id and physical backup mode.
     */
    public List<DataSecondaryBackupTask> convertDataSecondaryBackupTask(Long clusterId,
            List<ObDataSecondaryBackupTask> obDataSecondaryBackupTasks) {
        // The same cluster entity supplies name, ob cluster id and type for every converted task,
        // so an empty input list still costs one lookup.
        ObClusterEntity clusterEntity = backupOcpMetaDaoManager.getClusterByClusterId(clusterId);
        return obDataSecondaryBackupTasks.stream()
                .map(obDataSecondaryBackupTask -> DataSecondaryBackupTask.builder()
                        .clusterId(clusterId)
                        .clusterName(clusterEntity.getName())
                        .obClusterId(clusterEntity.getObClusterId())
                        .clusterType(clusterEntity.getType())
                        .obTenantId(BackupConstants.SYS_TENANT_ID)
                        .taskId(obDataSecondaryBackupTask.getJobId())
                        .backupMode(BackupMode.PHYSICAL_BACKUP)
                        .dataBackupTaskType(DataBackupTaskType.fromValue(obDataSecondaryBackupTask.getBackupType()))
                        .status(DataSecondaryBackupStatus.from(obDataSecondaryBackupTask.getStatus()))
                        .backupSetId(obDataSecondaryBackupTask.getBackupSetId())
                        .triggerType(BackupSetBackupTriggerType.valueOf(obDataSecondaryBackupTask.getType()))
                        .backupDest(obDataSecondaryBackupTask.getBackupDest())
                        .startTime(
                                DateTimeConverters.utcConverter().fromTimestamp(obDataSecondaryBackupTask.getStartTime()))
                        .finishTime(DateTimeConverters.utcConverter()
                                .fromTimestamp(obDataSecondaryBackupTask.getCompletionTime()))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Copies a stored data set row into a BackupDataSet. Dimension, modes and status are decoded
     * from their stored strings or values through the enums' own lookups.
     */
    public BackupDataSet convertBackupDataSet(OcpBackupDataSetEntity entity) {
        BackupDataSet backupDataSet = new BackupDataSet();
        backupDataSet.setId(entity.getId());
        backupDataSet.setClusterId(entity.getClusterId());
        backupDataSet.setObClusterId(entity.getObClusterId());
        backupDataSet.setTenantId(entity.getTenantId());
        backupDataSet.setObTenantId(entity.getObTenantId());
        backupDataSet.setBackupSetId(entity.getBackupSetId());
        backupDataSet.setExtraId(entity.getExtraId());
        backupDataSet.setTriggerMode(entity.getTriggerMode());
        backupDataSet.setDataVersion(entity.getDataVersion());
        backupDataSet.setDimension(BackupDimension.fromName(entity.getDimension()));
        backupDataSet.setBackupMode(BackupMode.fromValue(entity.getBackupMode()));
        backupDataSet.setDataBackupMode(DataBackupMode.fromName(entity.getDataBackupMode()));
        // Size and each time field are set only when the stored value is non-null, so missing
        // values keep the response object's defaults instead of failing on conversion.
        if (entity.getDataBackupSize() != null) {
            backupDataSet.setDataBackupSize(entity.getDataBackupSize().doubleValue());
        }
        if (entity.getCheckpoint() != null) {
            backupDataSet.setCheckpoint(DateTimeConverters.utcConverter().fromInstant(entity.getCheckpoint().toInstant()));
        }
        if (entity.getStartTime() != null) {
            backupDataSet.setStartTime(DateTimeConverters.utcConverter().fromInstant(entity.getStartTime().toInstant()));
        }
        if (entity.getEndTime() != null) {
            backupDataSet.setEndTime(DateTimeConverters.utcConverter().fromInstant(entity.getEndTime().toInstant()));
        }
        backupDataSet.setStatus(DataBackupTaskStatus.fromValue(entity.getStatus()));
        return backupDataSet;
    }

    /**
     * Builds a wrapper task from a stored data set row rather than from a live backup record, so
     * progress, backup URI and error message are not filled.
     */
    public DataBackupHistoryWrapperTask convertDataBackupHistoryWrapperTask(OcpBackupDataSetEntity entity) {
        DataBackupHistoryWrapperTask task = new DataBackupHistoryWrapperTask();
        task.setClusterId(entity.getClusterId());
        task.setObClusterId(entity.getObClusterId());
        task.setTenantId(entity.getTenantId());
        task.setObTenantId(entity.getObTenantId());
        task.setBackupSetId(entity.getBackupSetId());
        task.setDataVersion(entity.getDataVersion());
        task.setBackupMode(BackupMode.fromValue(entity.getBackupMode()));
        task.setBackupDimension(BackupDimension.fromName(entity.getDimension()));
        // Each optional date is converted through its Instant to the UTC type, and a missing date
        // stays null.
        task.setStartTime(Optional.ofNullable(entity.getStartTime())
                .map(Date::toInstant)
                .map(DateTimeConverters.utcConverter()::fromInstant)
                .orElse(null));
        task.setFinishTime(Optional.ofNullable(entity.getEndTime())
                .map(Date::toInstant)
                .map(DateTimeConverters.utcConverter()::fromInstant)
                .orElse(null));
        task.setSnapshotVersionTime(Optional.ofNullable(entity.getCheckpoint())
                .map(Date::toInstant)
                .map(DateTimeConverters.utcConverter()::fromInstant)
                .orElse(null));
        // The status is decoded through DataBackupTaskStatus and stored as its constant name,
        // matching the string status field on the wrapper.
        task.setStatus(DataBackupTaskStatus.fromValue(entity.getStatus()).name());
        return task;
    }

}
