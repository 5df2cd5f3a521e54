/*
 * Support for replicating OceanBase backups to a secondary OSS storage. It builds OSS connection
 * info and replication tasks, computes the key prefixes of OB4x backup-set and log-piece files,
 * and writes a per-cluster marker file when one is missing. Replication is serialized by a
 * distributed lock keyed on the storage type and the source and target buckets. lockAndExecute
 * waits for that lock and hands it to the caller's function, which can call
 * waitReplicateTaskFinishAndGetResult to poll the task and renew the lock. Both waits share one
 * retryer that polls every minute for at most twelve hours.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.aliyun.oss.OSSClient;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.obsdk.model.ObBackupPiece;
import com.veldevel.backup.core.replication.BackupReplicationSchedulerFactory;
import com.veldevel.backup.core.replication.model.BackupReplicateTask;
import com.veldevel.backup.core.replication.model.CrossCloudInfo;
import com.veldevel.backup.core.replication.scheduler.AbstractBackupReplicateScheduler;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.model.ObjectStoragePath;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.SecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SecondaryBackupUtil {

    @Autowired
    private LockManager lockManager;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory;

    private final int retryCheckIntervalSeconds = 60;

    /**
     * Retries while the callable returns false, waiting a fixed 60 seconds between attempts. After
     * 12 hours in total it gives up with a RetryException. An exception thrown by the callable is
     * not retried and surfaces as an ExecutionException.
     */
    private Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(result -> Objects.equals(result, false))
            .withWaitStrategy(WaitStrategies.fixedWait(60, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(12 * 60 * 60, TimeUnit.SECONDS))
            .build();

    /**
     * The bucket is parsed from the storage URL, and the credentials and endpoint come from the
     * storage's OSS access key. CNAME support follows the global property.
     */
    public BackupStorageConnectInfo buildOSSBackupStorageConnectInfo(ObBackupStorageBaseInfo backupStorageInfo) {
        return BackupStorageConnectInfo.builder()
                .storageType(BackupStorageType.BACKUP_STORAGE_OSS)
                .accessKeyId(backupStorageInfo.getOssAccessKey().getAccessKeyId())
                .accessKeySecret(backupStorageInfo.getOssAccessKey().getAccessKeySecret())
                .endpoint(backupStorageInfo.getOssAccessKey().getEndpoint())
                .bucket(ObjectStoragePath.fromUri(backupStorageInfo.getStorageUrl()).getBucketName())
                .uri(backupStorageInfo.getStorageUrl())
                .supportCname(propertyManager.isSupportCname())
                .build();
    }


    /**
     * In the tenant dimension the list holds the one tenant, or is empty when the lookup returns
     * null. Otherwise it holds the cluster's tenants as returned by the ops service factory.
     */
    public List<ObTenantEntity> getTargetSecondaryBackupTenant(OcpBackupObject ocpBackupObject) {
        List<ObTenantEntity> result = new ArrayList<>();
        Long clusterId = ocpBackupObject.getClusterId();
        if (ocpBackupObject.getBackupDimension().isTenantDimension()) {
            ObTenantEntity tenantEntity =
                    tenantDaoManager.nullSafeGetTenant(clusterId, ocpBackupObject.getObTenantId());
            if (tenantEntity != null) {
                result.add(tenantEntity);
            }
        } else {
            result = physicalBackupOpsServiceFactory.getTenantsWithoutStrategyAndBackupSupport(clusterId);
        }
        return result;
    }

    /**
     * The full URIs are only intermediates: the returned values are the object keys inside the
     * bucket, which ObjectStoragePath extracts from each URI.
     */
    public List<String> getBackupSetDataFilePrefixForOb4x(String tenantUri, Long setId,
                                                          DataBackupMode dataBackupMode) {
        List<String> dataBackupFilePrefix = new ArrayList<>();

        // 获取文件公共前缀：oss://tenant_uri/data/backup_set_set_id_backup_type
        String backupSetPath = String.format("%s/data/backup_set_%s_%s", tenantUri, setId, dataBackupMode.getValue());

        // 拼接文件前缀：oss://tenant_uri/data/backup_set_id_backup_type/infos
        dataBackupFilePrefix.add(String.format("%s/infos", backupSetPath));

        // 拼接文件前缀：oss://tenant_uri/data/backup_set_id_backup_type/logstream_
        dataBackupFilePrefix.add(String.format("%s/logstream_", backupSetPath));

        return dataBackupFilePrefix
                .stream()
                .map(uri -> ObjectStoragePath.fromUri(uri).getKey())
                .collect(Collectors.toList());
    }

    /**
     * Every object directly under the backup-set directory is listed (type 1, non-recursive) and
     * included as an exact key. Three prefixes are then added: the set's entry under backup_sets,
     * the format file and the check file.
     */
    public List<String> getBackupSetMetaFilePrefixForOb4x(OSSClient ossClient, String tenantUri, Long setId,
                                                          DataBackupMode dataBackupMode) {
        List<String> dataBackupMetaFilePrefix = new ArrayList<>(6);
        String backupSetUri = String.format("%s/data/backup_set_%s_%s", tenantUri, setId, dataBackupMode.getValue());
        List<String> meteFiles = OssUtils.listObjects(ossClient, backupSetUri, 1, false);
        dataBackupMetaFilePrefix.addAll(meteFiles);
        dataBackupMetaFilePrefix.add(String.format("%s/data/backup_sets/backup_set_%s_", tenantUri, setId));
        dataBackupMetaFilePrefix.add(String.format("%s/data/format", tenantUri));
        dataBackupMetaFilePrefix.add(String.format("%s/data/check_file", tenantUri));
        return dataBackupMetaFilePrefix
                .stream()
                .map(uri -> ObjectStoragePath.fromUri(uri).getKey())
                .collect(Collectors.toList());
    }

    /**
     * Example: dest 1, round 2 and piece 3 give the piece id "d1r2p3". The directory is
     * "piece_d1r2p3", under which the checkpoint and logstream_ prefixes are built.
     */
    public List<String> getLogPieceDataFilePrefixForOb4x(Path clogUri, ObBackupPiece logPiece) {
        List<String> logPieceDataFilePrefixList = new ArrayList<>();
        String pieceId = String.format("d%sr%sp%s", logPiece.getDestId(), logPiece.getRoundId(),
                logPiece.getBackupPieceId());
        Path pieceIdDirUri = clogUri.resolve("piece_" + pieceId);
        logPieceDataFilePrefixList.add(pieceIdDirUri.resolve("checkpoint").toString());
        logPieceDataFilePrefixList.add(pieceIdDirUri.resolve("logstream_").toString());
        return logPieceDataFilePrefixList.stream()
                .map(uri -> ObjectStoragePath.fromUri(uri).getKey())
                .collect(Collectors.toList());
    }

    /**
     * The meta prefixes combine files inside the piece directory, the piece's entry under "pieces"
     * (ending in "_" to match any suffix), and the format and rounds files at the archive root.
     */
    public List<String> getLogPieceMetaFilePrefixForOb4x(Path clogUri, ObBackupPiece logPiece) {
        List<String> logPieceMetaFilePrefixList = new ArrayList<>();
        String pieceId = String.format("d%sr%sp%s", logPiece.getDestId(), logPiece.getRoundId(),
                logPiece.getBackupPieceId());
        Path pieceIdDirUri = clogUri.resolve("piece_" + pieceId);
        logPieceMetaFilePrefixList.add(pieceIdDirUri.resolve(String.format("piece_%s", pieceId)).toString());
        logPieceMetaFilePrefixList.add(pieceIdDirUri.resolve("single_piece_info").toString());
        logPieceMetaFilePrefixList.add(pieceIdDirUri.resolve("file_info").toString());
        logPieceMetaFilePrefixList.add(pieceIdDirUri.resolve("tenant_archive_piece_infos").toString());
        Path pieceDirUri = clogUri.resolve("pieces");
        logPieceMetaFilePrefixList.add(pieceDirUri.resolve(String.format("piece_%s_", pieceId)).toString());
        logPieceMetaFilePrefixList.add(clogUri.resolve("format").toString());
        logPieceMetaFilePrefixList.add(clogUri.resolve("rounds").toString());
        return logPieceMetaFilePrefixList.stream()
                .map(uri -> ObjectStoragePath.fromUri(uri).getKey())
                .collect(Collectors.toList());
    }


    /**
     * The OSS client is created here and shut down in the finally block whether or not the check
     * or the write fails. Existence is checked against the bare URL, while the write path joins
     * the configured URI with the marker's relative path.
     */
    public void writeSecondaryMarkFileToOssIfNotExist(ObBackupStorageBaseInfo storageBaseInfo,
                                                      OcpBackupObject ocpBackupObject) {
        BackupStorageConnectInfo connectInfo = buildOSSBackupStorageConnectInfo(storageBaseInfo);
        String clusterName = ocpBackupObject.getClusterName();
        Long obClusterId = ocpBackupObject.getObClusterId();
        OSSClient client =
                OssUtils.createClient(connectInfo.getEndpoint(), connectInfo.getAccessKeyId(),
                        connectInfo.getAccessKeySecret(), propertyManager.isSupportCname());
        try {
            if (!secondaryMarkFileExist(client, connectInfo.getBareUrl(), clusterName, obClusterId)) {
                String secondaryMarkFilePath =
                        Paths.get(connectInfo.getUri(),
                                getSecondaryMarkFilePath(clusterName, obClusterId)).toString();
                log.info("write secondary mark file, fileName={}", secondaryMarkFilePath);
                OssUtils.createObject(client, secondaryMarkFilePath, 1);
            }
        } finally {
            client.shutdown();
        }
    }

    /**
     * The OSS scheme prefix is prepended because the bare URL lacks it, and OssUtils.objectExists
     * parses a full URI.
     */
    private boolean secondaryMarkFileExist(OSSClient client, String baseStorageUri, String clusterName,
                                           Long obClusterId) {
        String secondaryMarkFilePath = getSecondaryMarkFilePath(clusterName, obClusterId);
        String secondaryMarkFileUri =
                BackupStorageType.BACKUP_STORAGE_OSS.getPrefix()
                        + Paths.get(baseStorageUri, secondaryMarkFilePath).toString();
        log.debug("secondaryMarkFileExist:" + secondaryMarkFileUri);
        return OssUtils.objectExists(client, secondaryMarkFileUri);
    }

    /**
     * Example: cluster "c1" with id 7 gives "c1/7/secondary_backup_info_c1_7.meta" when the path
     * separator is "/".
     */
    private String getSecondaryMarkFilePath(String clusterName, Long obClusterId) {
        String markFileName = String.format("secondary_backup_info_%s_%s.meta", clusterName, obClusterId);
        return Paths.get(clusterName, obClusterId.toString(), markFileName).toString();
    }

    /**
     * Cross-cloud info is built only when both context values are non-empty. Otherwise null is
     * returned, which callers must handle.
     */
    public CrossCloudInfo buildOssCloudInfo(Context c) {
        String cloudName = c.get("secondaryBackupTargetCloudName");
        String cloudLocation = c.get("secondaryBackupTargetCloudLocation");
        if (StringUtils.isNotEmpty(cloudName) && StringUtils.isNotEmpty(cloudLocation)) {
            CrossCloudInfo crossCloudInfo = new CrossCloudInfo();
            crossCloudInfo.setTargetCloudName(cloudName);
            crossCloudInfo.setTargetCloudLocation(cloudLocation);
            return crossCloudInfo;
        }
        return null;
    }

    /**
     * If the lock cannot be obtained, the RuntimeException is thrown before the try block, so
     * there is nothing to unlock. Once held, the lock is always released, and any failure inside
     * func is wrapped in a RuntimeException.
     */
    public void lockAndExecute(ObBackupStorageBaseInfo backupStorageInfo,
                               ObBackupStorageBaseInfo secondaryBackupStorageInfo, Consumer<Lock> func) {
        Lock lock = waitBackupReplicateGlobalLock(backupStorageInfo, secondaryBackupStorageInfo);
        try {
            func.accept(lock);
        } catch (Exception e) {
            throw new RuntimeException("run backup replication task failed!", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each minute-long poll renews the lock lease and reports whether the future is done. Progress
     * is logged on every fifth poll, about every five minutes. A task failure, a timeout after 12
     * hours or an interruption is rethrown as a RuntimeException.
     */
    public BackupReplicateTask waitReplicateTaskFinishAndGetResult(Future<BackupReplicateTask> futureTask, Lock lock) {
        try {
            AtomicInteger counter = new AtomicInteger(0);
            retryer.call(() -> {
                // renew
                lockManager.extend(lock, 60);
                String msg = "wait backup replication task finish, the task will expire at "
                        + LocalDateTime.ofInstant(lockManager.getExpireAt(lock), ZoneId.systemDefault());
                printLogFixedRate(msg,
                        counter.incrementAndGet(), 5);
                return futureTask.isDone();
            });
            return futureTask.get();
        } catch (ExecutionException | RetryException | InterruptedException e) {
            throw new RuntimeException("get exception when replication task running", e);
        }
    }

    /**
     * Each attempt fetches the lock for the key with a 600-second lease and tries to acquire it; a
     * false result makes the retryer wait 60 seconds and try again. After success, the lock is
     * fetched again by the same key and lease and returned to the caller, who unlocks it.
     */
    private Lock waitBackupReplicateGlobalLock(ObBackupStorageBaseInfo backupStorageInfo,
                                               ObBackupStorageBaseInfo secondaryBackupStorageInfo) {
        String lockKey = getBackupReplicateSchedulerLockKey(backupStorageInfo, secondaryBackupStorageInfo);
        try {
            AtomicInteger counter = new AtomicInteger(0);
            retryer.call(() -> {
                Lock lock = lockManager.obtain(lockKey, 10 * 60);
                printLogFixedRate("wait backup replication global lock", counter.incrementAndGet(), 5);
                return lock.tryLock();
            });
            log.info("get backup replication global lock success");
            return lockManager.obtain(lockKey, 10 * 60);
        } catch (ExecutionException | RetryException e) {
            throw new RuntimeException("get backup replicate global lock failed", e);
        }
    }

    /**
     * Example key: "<type>_srcbucket_dstbucket". Replications between the same two buckets
     * therefore share one lock, while other bucket pairs run independently.
     */
    private String getBackupReplicateSchedulerLockKey(ObBackupStorageBaseInfo backupStorageInfo,
                                                      ObBackupStorageBaseInfo secondaryBackupStorageInfo) {
        String backupStorageType = backupStorageInfo.getBackupStorageType().getValue();
        String sourceId = ObjectStoragePath.fromUri(backupStorageInfo.getStorageUrl()).getBucketName();
        String targetId = ObjectStoragePath.fromUri(secondaryBackupStorageInfo.getStorageUrl()).getBucketName();
        return String.format("%s_%s_%s", backupStorageType, sourceId, targetId);
    }

    /**
     * Logs only when counter is a multiple of rate, so with rate 5 the messages appear on the 5th,
     * 10th and later attempts.
     */
    private void printLogFixedRate(String msg, int counter, int rate) {
        if (counter % rate == 0) {
            log.info(msg);
        }
    }

    /**
     * A null task or one without a name is treated as never started. Otherwise the semaphore
     * scheduler for the task's source and target is asked to cancel it by name. If the scheduler
     * does not know the task, the method falls through to the final log line.
     */
    public void cancelReplicationTask(BackupReplicateTask task) {
        log.info("try cancel backup replicate task={}", task);
        if (task != null && StringUtils.isNotEmpty(task.getTaskName())) {
            AbstractBackupReplicateScheduler backupReplicateScheduler =
                    BackupReplicationSchedulerFactory.startSemaphoreScheduler(task.getSourceConnectInfo(),
                            task.getTargetConnectInfo());
            if (backupReplicateScheduler.cancel(task.getTaskName())) {
                log.info("backup replication task {} be canceled", task.getTaskName());
                return;
            } else {
                log.info("scheduler not find task {}", task.getTaskName());
            }
        }
        log.info("backup replication task has not run, do nothing in cancel!");
    }

    /**
     * Source and target are both built as OSS connection info from the primary and secondary
     * storage. No task name is set here.
     */
    public BackupReplicateTask buildRawBackupReplicationTask(SecondaryBackupTaskParam taskParam, Long backupObjId) {
        OcpBackupObject backupObject = taskParam.getOcpBackupObject();
        BackupStorageConnectInfo storageConnect =
                buildOSSBackupStorageConnectInfo(taskParam.getBackupStorageInfo());
        BackupStorageConnectInfo secondaryStorageConnect =
                buildOSSBackupStorageConnectInfo(taskParam.getSecondaryBackupStorageInfo());
        return BackupReplicateTask.builder()
                .sourceConnectInfo(storageConnect)
                .targetConnectInfo(secondaryStorageConnect)
                .obClusterId(backupObject.getObClusterId())
                .obTenantId(backupObject.getObTenantId())
                .backupObjectId(backupObjId)
                .crossCloudInfo(taskParam.getCrossCloudInfo())
                .build();
    }

}
