/*
 * Cleans expired secondary backups of one tenant, or of every tenant a cluster-level run selects,
 * from the secondary object storage. The run first replicates each tenant's backup metadata
 * prefixes to the secondary storage under a lock held across both storages. Only then does it pick
 * the expired backup sets and log pieces from the metadata database and delete their objects. Each
 * deleted backup set or log piece is then marked OVERDUE. The context must supply storageBaseInfo,
 * secondaryBackupStorageBaseInfo and dataRetentionDays as strings, plus whatever the context
 * helpers read.
 */
package com.veldevel.ocp.backup.internal.task;

import com.aliyun.oss.OSSClient;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.model.CrossCloudInfo;
import com.veldevel.backup.core.utils.OssUtils;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.OcpBackupLogPieceEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.LogPieceSecondaryBackupStatus;
import com.veldevel.ocp.backup.internal.BackupInfoManagerFactory;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupDataSetDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupLogPieceDao;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.operation.secondary.SecondaryBackupObOpsService;
import com.veldevel.ocp.backup.internal.task.schedule.AbstractBackupTask;
import com.veldevel.ocp.backup.internal.utils.SecondaryBackupUtil;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanSecondaryBackupTaskForOb4x extends AbstractBackupTask {

    /**
     * 12 * 60 * 60 = 43200 seconds, so the task gets a twelve-hour default timeout.
     */
    private static final int TIMEOUT_SECONDS = 12 * 60 * 60;

    private TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);

    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory =
        BeanUtils.getBean(PhysicalBackupOpsServiceFactory.class);

    private OcpBackupDataSetDao ocpBackupDataSetDao = BeanUtils.getBean(OcpBackupDataSetDao.class);

    private OcpBackupLogPieceDao ocpBackupLogPieceDao = BeanUtils.getBean(OcpBackupLogPieceDao.class);

    private SecondaryBackupObOpsService secondaryBackupObOpsService =
        BeanUtils.getBean(SecondaryBackupObOpsService.class);

    private BackupInfoManagerFactory backupInfoManagerFactory = BeanUtils.getBean(BackupInfoManagerFactory.class);

    private SecondaryBackupUtil secondaryBackupUtil = BeanUtils.getBean(SecondaryBackupUtil.class);

    @Override
    public String getName() {
        return "Clean expired data files";
    }

    @Override
    public int getDefaultTimeout() {
        return TIMEOUT_SECONDS;
    }

    @Override
    public Context run(Context context) {

        log.debug("run StartSecondaryBackupCleanTask...");

        OcpBackupObject ocpBackupObject = backupContextUtils.convertToOcpBackupObject(context);
        Long clusterId = ocpBackupObject.getClusterId();

        List<ObTenantEntity> targetTenantList = new ArrayList<>();
        // A tenant-dimension run targets only the tenant in the context. Any other dimension asks
        // the ops factory for the cluster's tenants.
        if (ocpBackupObject.getBackupDimension().isTenantDimension()) {
            ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(clusterId, ocpBackupObject.getObTenantId());
            targetTenantList.add(tenant);
        } else {
            targetTenantList = physicalBackupOpsServiceFactory.getTenantsWithoutStrategyAndBackupSupport(clusterId);
        }
        log.info("targetCleanTenant=[{}]", targetTenantList);

        String clusterName = ocpBackupObject.getClusterName();
        Long obClusterId = ocpBackupObject.getObClusterId();

        // Both storage descriptions arrive as JSON strings in the context and are parsed here; a
        // missing key leaves fromJson a null input.
        ObBackupStorageBaseInfo backupStorageInfo =
            JsonUtils.fromJson(context.get("storageBaseInfo"), ObBackupStorageBaseInfo.class);
        ObBackupStorageBaseInfo secondaryBackupStorageInfo =
            JsonUtils.fromJson(context.get("secondaryBackupStorageBaseInfo"), ObBackupStorageBaseInfo.class);

        BackupStorageConnectInfo backupConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(backupStorageInfo);
        BackupStorageConnectInfo secondaryBackupConnectInfo =
            secondaryBackupUtil.buildOSSBackupStorageConnectInfo(secondaryBackupStorageInfo);

        // Each tenant contributes seven key prefixes: three under its data path and four under its
        // clog path. All tenants' prefixes go into one list, so a single replication task carries
        // every prefix.
        List<String> globalMetaFileList = new ArrayList<>();
        String storageUri = secondaryBackupStorageInfo.getStorageUrl();
        targetTenantList.forEach(
            tenant -> {
                globalMetaFileList.addAll(
                    getBackupSetMetaFilePrefix(storageUri, obClusterId, clusterName, tenant.getObTenantId()));
                globalMetaFileList
                    .addAll(getLogPieceMetaFilePrefix(storageUri, obClusterId, clusterName, tenant.getObTenantId()));
            });
        log.info("begin synchronize global metafiles, file list=[{}]", globalMetaFileList);

        CrossCloudInfo ossCloudInfo = secondaryBackupUtil.buildOssCloudInfo(context);

        SecondaryBackupTaskParam taskParam = SecondaryBackupTaskParam.builder()
            .backupStorageInfo(backupStorageInfo)
            .secondaryBackupStorageInfo(secondaryBackupStorageInfo)
            .ocpBackupObject(ocpBackupObject)
            .crossCloudInfo(ossCloudInfo)
            .build();
        // Any failure from the locked sync, including a null future or a non-SUCCESS status, is
        // rethrown here before any object is deleted.
        try {
            runMetaFileSyncTaskWithGlobalLock(taskParam, globalMetaFileList);
        } catch (Exception e) {
            throw new RuntimeException("failed to synchronize backup metafile, get future task result failed!", e);
        }

        // The cutoff is now minus dataRetentionDays. With 7 days, anything created more than seven
        // days before this run is a candidate.
        Long retentionDays = Long.valueOf(context.get("dataRetentionDays"));
        Date lastRetentionDate = getLastRetentionDate(retentionDays);
        List<OcpBackupDataSetEntity> targetBackupSetList = new ArrayList<>();
        List<OcpBackupLogPieceEntity> targetLogPieceList = new ArrayList<>();
        targetTenantList.forEach(
            tenant -> {
                OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();
                // Only DONE secondary-purpose sets older than the cutoff match. A set this run
                // deletes becomes OVERDUE, so later runs do not select it again.
                example.createCriteria()
                    .andClusterIdEqualTo(clusterId)
                    .andObTenantIdEqualTo(tenant.getObTenantId())
                    .andBackupPurposeTypeEqualTo(BackupPurposeType.SECONDARY_BACKUP.getValue())
                    .andCreateTimeLessThan(lastRetentionDate)
                    .andStatusEqualTo(DataBackupTaskStatus.DONE.getPhysicalValue());
                List<OcpBackupDataSetEntity> allExpiredBackupSet = ocpBackupDataSetDao.selectByExample(example);
                // The expired list is trimmed so the newest expired set survives, together with
                // its predecessor when it is incremental.
                List<OcpBackupDataSetEntity> realDeletedBackupSet = getTargetDeleteBackupSet(allExpiredBackupSet);
                log.debug("allExpiredBackupSet=[{}], realDeletedBackupSet=[{}]", allExpiredBackupSet,
                    realDeletedBackupSet);
                targetBackupSetList.addAll(realDeletedBackupSet);
                // Which log pieces qualify is decided by the DAO query from the cluster, tenant
                // and cutoff date.
                targetLogPieceList
                    .addAll(ocpBackupLogPieceDao.selectTenantSecondaryLogPieceShouldBeClean(clusterId,
                        tenant.getObTenantId(), lastRetentionDate));
            });

        log.info("begin delete backupSet ad logPiece, targetCleanBackupSetList=[{}], targetCleanLogPieceList=[{}]",
            targetBackupSetList, targetLogPieceList);

        // The client is built only from the secondary connection info, so every deletion below
        // touches the secondary storage alone.
        OSSClient ossClient = OssUtils.createClient(secondaryBackupConnectInfo.getEndpoint(),
            secondaryBackupConnectInfo.getAccessKeyId(),
            secondaryBackupConnectInfo.getAccessKeySecret(),
            secondaryBackupConnectInfo.isSupportCname());

        // Backup sets are removed before log pieces. The finally block shuts the client down even
        // when a deletion or status update throws part-way through.
        try {
        targetBackupSetList.forEach(
            backupSet -> {
                // The URI joins the secondary bare URL with the tenant's backup-set path and puts
                // the storage type's prefix in front.
                String backupSetUri = getBackupSetUri(secondaryBackupConnectInfo, clusterName, backupSet);
                OssUtils.deleteAllObjects(ossClient, backupSetUri);
                log.info("delete backup:{}.{}.{}, uri={}", clusterId, backupSet.getObTenantId(),
                    backupSet.getBackupSetId(), backupSetUri);
                // The row is marked OVERDUE only after its objects are deleted. If a delete
                // throws, earlier sets stay marked and later ones stay DONE.
                backupSet.setStatus(DataBackupTaskStatus.OVERDUE.getPhysicalValue());
                ocpBackupDataSetDao.updateByPrimaryKeySelective(backupSet);
            });

        targetLogPieceList.forEach(
            logPiece -> {
                String logPieceKey = getLogPieceUri(secondaryBackupConnectInfo, clusterName, logPiece);
                OssUtils.deleteAllObjects(ossClient, logPieceKey);
                log.info("delete logPiece:{}.{}.{}, key={}", clusterId, logPiece.getObTenantId(),
                    logPiece.getBackupPieceId(), logPieceKey);
                // The log piece status is set by enum name, and null goes in the last two
                // arguments.
                ocpBackupLogPieceDao.updateStatusAndDateByPrimaryKey(logPiece.getId(),
                    LogPieceSecondaryBackupStatus.OVERDUE.name(), null, null);
            });
        } finally {
            ossClient.shutdown();
        }
        log.info("success to clean secondary backup for {}", getBackupObjInfo(ocpBackupObject));
        return context;
    }

    private void runMetaFileSyncTaskWithGlobalLock(SecondaryBackupTaskParam taskParam,
        List<String> globalMetaFileList) {
        ObBackupStorageBaseInfo backupStorageInfo = taskParam.getBackupStorageInfo();
        ObBackupStorageBaseInfo secondaryBackupStorageInfo = taskParam.getSecondaryBackupStorageInfo();
        // The replication runs inside lockAndExecute keyed on both storage infos. The lock handle
        // is passed on to the wait helper.
        secondaryBackupUtil.lockAndExecute(
            backupStorageInfo,
            secondaryBackupStorageInfo,
            lock -> {
                Future<BackupReplicateTask> futureTask =
                    secondaryBackupObOpsService.startBackupFileSecondaryBackupTask(taskParam, globalMetaFileList);
                // A null future means the replication task could not be scheduled. It is treated
                // as a failure rather than skipped.
                if (futureTask == null) {
                    throw new RuntimeException(
                        "Failed to synchronize backup metafile, backup replication task can't be schedule");
                }
                BackupReplicateTask backupReplicateTask =
                    secondaryBackupUtil.waitReplicateTaskFinishAndGetResult(futureTask, lock);
                // The run fails on any final status other than SUCCESS, and the thrown message
                // includes the task's details.
                if (backupReplicateTask.getStatus() != BackupReplicateTaskStatus.SUCCESS) {
                    throw new RuntimeException(
                        String.format("Failed to synchronize backup metafile, backup replication task info: [%s]",
                            backupReplicateTask));
                }
            });
    }

    // Keeps the latest expired backup set, plus the one before it when the latest is not a full backup.
    private List<OcpBackupDataSetEntity> getTargetDeleteBackupSet(List<OcpBackupDataSetEntity> allExpiredBackupSet) {
        // With zero or one expired set nothing is deleted, so the newest expired set is always
        // kept.
        if (allExpiredBackupSet.size() <= 1) {
            return new ArrayList<>();
        }
        // The DAO result list is sorted in place by backup set id, ascending, so the last element
        // is the newest.
        allExpiredBackupSet.sort(Comparator.comparingInt(backupSet -> backupSet.getBackupSetId().intValue()));

        OcpBackupDataSetEntity latestBackupSet = allExpiredBackupSet.get(allExpiredBackupSet.size() - 1);
        // For ids 1, 2, 3 with 3 full, ids 1 and 2 are returned. If 3 is incremental, only id 1 is
        // returned. With just two sets and an incremental newest one, subList(0, 0) returns an
        // empty list.
        if (DataBackupMode.fromName(latestBackupSet.getDataBackupMode()) == DataBackupMode.FULL_BACKUP) {
            return allExpiredBackupSet.subList(0, allExpiredBackupSet.size() - 1);
        } else {
            return allExpiredBackupSet.subList(0, allExpiredBackupSet.size() - 2);
        }
    }

    /**
     * Used only for the final success log line. It gives "cluster <id>" or "tenant
     * <clusterId>.<tenantId>".
     */
    private String getBackupObjInfo(OcpBackupObject ocpBackupObject) {
        if (ocpBackupObject.getBackupDimension().isClusterDimension()) {
            return String.format("cluster %d", ocpBackupObject.getClusterId());
        } else {
            return String.format("tenant %d.%d", ocpBackupObject.getClusterId(), ocpBackupObject.getObTenantId());
        }
    }

    private String getLogPieceUri(BackupStorageConnectInfo connectInfo, String clusterName,
        OcpBackupLogPieceEntity logPiece) {
        Path clogPath = backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager()
            .getTenantClogPath(clusterName, logPiece.getObClusterId(), logPiece.getObTenantId());
        // The piece directory name combines dest, round and piece ids. Dest 1, round 2 and piece 3
        // give "piece_d1r2p3".
        String pieceId = String.format("piece_d%sr%sp%s", logPiece.getDestId(), logPiece.getRoundId(),
            logPiece.getBackupPieceId());
        // The path is joined from the bare URL and only then prefixed with the storage type, so
        // the prefix never passes through Paths.get.
        Path logPieceFullPath = Paths.get(connectInfo.getBareUrl(), clogPath.toString(), pieceId);
        return connectInfo.getStorageType().getPrefix() + logPieceFullPath.toString();
    }

    private String getBackupSetUri(BackupStorageConnectInfo connectInfo, String clusterName,
        OcpBackupDataSetEntity backupSet) {
        Path backupSetPath = backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager()
            .getTenantBackupSetPath(clusterName, backupSet.getObClusterId(), backupSet.getObTenantId(),
                backupSet.getBackupSetId(), DataBackupMode.valueOf(backupSet.getDataBackupMode()));
        Path backupSetFullPath = Paths.get(connectInfo.getBareUrl(), backupSetPath.toString());
        return connectInfo.getStorageType().getPrefix() + backupSetFullPath.toString();
    }

    private List<String> getBackupSetMetaFilePrefix(String rootUri, Long obClusterId, String clusterName,
        Long obTenantId) {
        List<String> result = new ArrayList<>();
        Path dataPath = backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager()
            .getTenantDataPath(clusterName, obClusterId, obTenantId);
        Path dataUri = Paths.get(rootUri, dataPath.toString());
        // The format, backup_sets and check_file entries under the tenant data path are listed for
        // replication. Each is reduced to its object key by OssPath.
        result.add(dataUri.resolve("format").toString());
        result.add(dataUri.resolve("backup_sets").toString());
        result.add(dataUri.resolve("check_file").toString());

        return result.stream()
            .map(uri -> OssUtils.OssPath.fromUri(uri).getKey())
            .collect(Collectors.toList());
    }

    private Collection<String> getLogPieceMetaFilePrefix(String rootUri, Long obClusterId, String clusterName,
        Long obTenantId) {
        List<String> result = new ArrayList<>();
        Path clogPath = backupInfoManagerFactory.getPhysicalAdvancedBackupInfoManager()
            .getTenantClogPath(clusterName, obClusterId, obTenantId);
        Path clogUri = Paths.get(rootUri, clogPath.toString());
        // The pieces, format, rounds and check_file entries under the tenant clog path are listed.
        // As with data prefixes, only the object key is kept.
        result.add(clogUri.resolve("pieces").toString());
        result.add(clogUri.resolve("format").toString());
        result.add(clogUri.resolve("rounds").toString());
        result.add(clogUri.resolve("check_file").toString());

        return result.stream()
            .map(uri -> OssUtils.OssPath.fromUri(uri).getKey())
            .collect(Collectors.toList());
    }

    private Date getLastRetentionDate(Long retentionDays) {
        Calendar result = Calendar.getInstance();
        result.setTime(new Date());
        // The day count is narrowed to int before subtraction, and Calendar rolls months and years
        // as needed. For example, 10 days back from the 5th lands in the previous month.
        result.add(Calendar.DAY_OF_MONTH, -retentionDays.intValue());
        return result.getTime();
    }

    /**
     * No rollback is done: objects deleted by run are not restored, and null is returned.
     */
    @Override
    public Context rollback(Context context) {
        return null;
    }

    @Override
    public void cancel() {}
}
