/*
 * Dispatches capacity work for a storage item to the storage-specific computer that matches its
 * storage type (file, OSS, COS, OBS or S3). Each operation first resolves the computer through
 * determineComputer and then delegates to it. asyncCompute adds one rule of its own: root
 * directories and items already collected are not recomputed, and their stored size, if any, is
 * reported instead.
 */
package com.veldevel.ocp.backup.internal.monitor;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.internal.monitor.storage.AbstractStorageCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.CosStorageCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.IAsyncCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.NfsStorageCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.ObsStorageCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.OssStorageCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.S3StorageCapacityComputer;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CapacityComputerExecutor extends AbstractStorageCapacityComputer {

    @Autowired
    private NfsStorageCapacityComputer nfsStorageCapacityComputer;
    @Autowired
    private OssStorageCapacityComputer ossStorageCapacityComputer;

    @Autowired
    private CosStorageCapacityComputer cosStorageCapacityComputer;

    @Autowired
    private ObsStorageCapacityComputer obsStorageCapacityComputer;
    @Autowired
    private S3StorageCapacityComputer s3StorageCapacityComputer;

    /**
     * Resets the counter shared as a static field on the NFS computer to 0, so each run starts its
     * retries from zero and not from the previous run's count.
     */
    @Override
    public void preHook() {
        NfsStorageCapacityComputer.idleHostIdRetryTimes.set(0);
    }

    @Override
    public void postHook() {
    }

    /**
     * Maps each supported storage type to its injected computer bean; any other type raises
     * IllegalStateException, and a null type fails in the switch itself.
     */
    public IAsyncCapacityComputer<Long> determineComputer(BackupStorageType storageType) {
        switch (storageType) {
            case BACKUP_STORAGE_FILE:
                return nfsStorageCapacityComputer;
            case BACKUP_STORAGE_OSS:
                return ossStorageCapacityComputer;
            case BACKUP_STORAGE_COS:
                return cosStorageCapacityComputer;
            case BACKUP_STORAGE_OBS:
                return obsStorageCapacityComputer;
            case BACKUP_STORAGE_S3:
                return s3StorageCapacityComputer;
            default:
                throw new IllegalStateException(String.format("unsupported storage type '%s'.", storageType));
        }
    }

    /**
     * Returns null when nothing is computed, so callers must not assume a Future;
     * CapacityComputerManager only tracks non-null ones.
     */
    @Override
    public Future asyncCompute(StorageItem storageItem, Consumer<Long> resultCallback,
        Consumer<MetricLine> alarmCallback) {
        IAsyncCapacityComputer<Long> computer = determineComputer(storageItem.getStorageType());
        // beforeCompute runs for every item, including ones that are then skipped below.
        computer.beforeCompute(storageItem);
        if (!storageItem.isRootDirectory() && !storageItem.getCollectItem().getCollected()) {
            return computer.asyncCompute(storageItem, resultCallback, alarmCallback);
        } else {
            log.info("skip compute for root or collected directory = {}", storageItem.getCollectItem().getDirectory());
            // A skipped item with no recorded file size reports nothing, so the callback may never
            // be called for it.
            if (storageItem.getCollectItem().getFileSize() != null) {
                resultCallback.accept(storageItem.getCollectItem().getFileSize());
            }
            return null;
        }
    }

    @Override
    public DiskUsage getCapacityUsage(StorageItem storageItem) {
        IAsyncCapacityComputer<Long> computer = determineComputer(storageItem.getStorageType());
        return computer.getCapacityUsage(storageItem);
    }

    @Override
    public void storeCapacityInMeta(StorageItem storageItem, Long usedBytes) {
        IAsyncCapacityComputer<Long> computer = determineComputer(storageItem.getStorageType());
        computer.storeCapacityInMeta(storageItem, usedBytes);
    }

}
