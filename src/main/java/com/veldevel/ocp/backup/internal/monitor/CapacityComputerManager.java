/*
 * Computes the total size of one cluster data backup set and writes it into backup metadata.
 * collectClusterDataSetSize resolves the storage location, starts an asynchronous capacity
 * computation per storage item through CapacityComputerExecutor and waits on isFinished through
 * Retry. It finishes by saving the summed size of the set's valid data files.
 */
package com.veldevel.ocp.backup.internal.monitor;

import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupFileCollectState;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.monitor.storage.BackupCollectInfoProvider;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.lang.pattern.Retry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CapacityComputerManager {

    @Autowired
    private BackupStrategyServiceImpl backupStrategyService;
    @Autowired
    private CapacityComputerExecutor capacityComputerExecutor;

    @Autowired
    private PhysicalBackupFileMetaManager physicalBackupFileMetaManager;

    @Autowired
    private BackupCollectInfoProvider backupCollectInfoProvider;

    /**
     * Interval passed to Retry between isFinished checks.
     */
    private int intervalSeconds = 30;

    /**
     * Mutable holder so isFinished, called from a lambda, can hand the summed size back to
     * collectClusterDataSetSize.
     */
    @Data
    private static class CollectResult {
        private long size = 0L;
    }

    /**
     * Done only when every future is done or cancelled and every valid data file of the set has a
     * size. It then sums those sizes, e.g. files of 100 and 250 bytes give 350. An empty future
     * list passes the first check, and an empty file list sums to 0.
     */
    private boolean isFinished(List<java.util.concurrent.Future> futures, OcpBackupObject ocpBackupObject,
            Long dataSetId, CollectResult result) {
        List<Future> finishedNum = futures.stream()
                .filter(future -> future.isCancelled() || future.isDone())
                .collect(Collectors.toList());
        if (finishedNum.size() != futures.size()) {
            return false;
        }
        // The "_" after the id is escaped, as a LIKE wildcard it would also match sets 50 to 59 for set 5.
        List<OcpBackupCollectFileEntity> fileList =
                physicalBackupFileMetaManager.getBackupFileCollectList(ocpBackupObject.getClusterId(),
                        ocpBackupObject.getObClusterId(), ocpBackupObject.getObTenantId(), BackupFileType.DATA,
                        BackupFileStatus.VALID, String.format("backup_set_%d\\_", dataSetId));
        // A file whose size is still empty means its computation has not been stored yet, so the
        // check fails and is tried again later.
        if (fileList.stream().anyMatch(file -> ObjectUtils.isEmpty(file.getFileSize()))) {
            return false;
        }
        long dataSetSize = fileList.stream().mapToLong(file -> file.getFileSize().longValue()).sum();
        result.setSize(dataSetSize);
        return true;
    }

    /**
     * With no storage info given, the storage of the tenant's priority strategy is used. If there
     * is no strategy either, the callback receives null and nothing is computed or saved.
     */
    public void collectClusterDataSetSize(OcpBackupObject ocpBackupObject, Long dataSetId,
            ObBackupStorageBaseInfo storageBaseInfo, Consumer<Long> resultCallback) {
        if (ObjectUtils.isEmpty(storageBaseInfo)) {
            OcpBackupStrategy backupStrategy = backupStrategyService
                    .getPriorityStrategy(new ObBackupObject(ocpBackupObject.getClusterId(),
                            ocpBackupObject.getTenantId()));
            if (ObjectUtils.isEmpty(backupStrategy)) {
                resultCallback.accept(null);
                log.info("the calculating size for data backup without strategy and storage is not supported!");
                return;
            }
            storageBaseInfo =
                    backupStrategy.getObBackupServiceStorageConfig().getObBackupStorageBaseInfo();
        }

        List<StorageItem> storageItemList = backupCollectInfoProvider
                .getDataSetStorageItems(ocpBackupObject, storageBaseInfo, dataSetId);
        List<Future> futures = new ArrayList<>();
        for (StorageItem storageItem : storageItemList) {
            // Marks each item with the FINAL collect state before it is computed.
            storageItem.setCollectState(BackupFileCollectState.FINAL.getValue());
            // Only non-negative results are forwarded and saved in metadata, so a negative size
            // never reaches the caller or the metadata.
            Consumer<Long> wrapperCallback = used -> {
                if (used.compareTo(0L) >= 0) {
                    resultCallback.accept(used);
                    capacityComputerExecutor.storeCapacityInMeta(storageItem, used);
                }
            };
            Future future = capacityComputerExecutor.asyncCompute(storageItem, wrapperCallback, metricLine -> {
            });
            // Skipped items return no Future and are left out of the wait.
            if (ObjectUtils.isNotEmpty(future)) {
                futures.add(future);
            }
        }
        log.info("futures={}", futures);
        CollectResult result = new CollectResult();
        Retry.executeUntilWithTimeout(() -> futures,
                list -> isFinished(list, ocpBackupObject, dataSetId, result), intervalSeconds,
                Duration.ofSeconds(getTimeoutSeconds()));

        log.info("dataSetSize={} bytes", result.getSize());
        // The summed size is saved as a double for the set's dimension.
        physicalBackupFileMetaManager.updateDataSetSize(ocpBackupObject.getClusterId(),
                ocpBackupObject.getObClusterId(), ocpBackupObject.getObTenantId(), dataSetId,
                ocpBackupObject.getBackupDimension(), (double) result.getSize());
    }

    /**
     * Looks up the data set by its row id to get its backup set id, then collects its size with a
     * callback that ignores per-item results.
     */
    public void calculateClusterDataSetSize(OcpBackupObject ocpBackupObject, Long dataSetIncId,
            ObBackupStorageBaseInfo storageBaseInfo) {
        OcpBackupDataSetEntity dataSet = physicalBackupFileMetaManager.getDataSet(dataSetIncId);
        collectClusterDataSetSize(ocpBackupObject, dataSet.getBackupSetId(), storageBaseInfo, itemSize -> {
        });
    }

    /**
     * Converts the executor's task timeout from milliseconds to seconds with integer division,
     * e.g. 600000 gives 600 and 1500 gives 1.
     */
    public int getTimeoutSeconds() {
        return (int) capacityComputerExecutor.getTaskTimeout() / 1000;
    }
}
