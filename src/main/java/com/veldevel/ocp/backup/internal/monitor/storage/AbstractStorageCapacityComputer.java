/*
 * Measures the used bytes of an object-storage backup location by asking backup hosts to compute
 * the file size, with each measurement running on a dedicated thread pool. asyncCompute submits
 * computeAtRemote, which repeats compute until it gets a result, hits the retry limit or passes
 * the task deadline. It then raises an alarm metric if it gave up and passes the final value to
 * the result callback. compute tries the item's hosts in order until one answers. Timeouts, retry
 * count and schedule period come from configuration properties, and storeCapacityInMeta saves a
 * measured size against the item's backup collect record.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.monitor.storage.model.ObjectStorageInfo;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.backup.model.BackupCollectItem;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.ObjectUtils;

@Slf4j
public abstract class AbstractStorageCapacityComputer implements IAsyncCapacityComputer<Long> {

    /**
     * Overall deadline in milliseconds for one computeAtRemote run; the default 10800000 is three
     * hours.
     */
    @Value("${ocp.backup.storage.collect.task.timeout:10800000}")
    private long taskTimeout;

    /**
     * Default 3600000 ms, one hour; within this class it is read only through getCommandTimeout.
     */
    @Value("${ocp.backup.storage.collect.command.timeout:3600000}")
    private long commandTimeout;

    /**
     * Number of extra attempts after the first failure; with the default 2, computeAtRemote makes
     * at most three attempts.
     */
    @Value("${ocp.backup.storage.collect.max.retry.times:2}")
    private int maxRetryTimes;

    @Getter
    @Value("${ocp.backup.storage.collect.schedule.enabled:true}")
    private boolean scheduleEnabled;

    @Value("${ocp.backup.storage.collect.period.minutes:180}")
    private int periodMinutes;

    @Autowired
    private PhysicalBackupFileMetaManager physicalBackupFileMetaManager;

    @Autowired
    private BackupHostOperationService backupHostOperationService;

    @Autowired
    @Qualifier("storageCapacityComputeExecutor")
    private ThreadPoolTaskExecutor storageCapacityComputeExecutor;

    public long getTaskTimeout() {
        return taskTimeout;
    }

    public long getCommandTimeout() {
        return commandTimeout;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public boolean getScheduleEnable() {
        return this.scheduleEnabled;
    }

    /**
     * Values from 1 to 1440 are raised to at least 60, so 30 becomes 60 and 240 stays 240; zero,
     * negatives or anything above one day fall back to 180 with a warning.
     */
    public int getPeriodMinutes() {
        if (this.periodMinutes > 0 && this.periodMinutes <= 24 * 60) {
            return Math.max(this.periodMinutes, 60);
        }

        log.warn("periodMinutes={}, set default value 180.", periodMinutes);
        return 180;
    }

    @Override
    public Future asyncCompute(StorageItem storageItem, Consumer<Long> resultCallback,
        Consumer<MetricLine> alarmCallback) {
        // The returned Future lets the caller wait for or cancel the task; an interrupt ends the
        // retry loop at its next condition check.
        return storageCapacityComputeExecutor.submit(
                () -> computeAtRemote(storageItem.getHostIdList(), storageItem.getObjectStorageInfo(), resultCallback,
                    alarmCallback, storageItem.getMetricLabels()));
    }

    @Override
    public void storeCapacityInMeta(StorageItem storageItem, Long usedBytes) {
        BackupCollectItem collectItem = storageItem.getCollectItem();
        // Items with no collect record or no cluster id are skipped and nothing is written.
        if (ObjectUtils.isEmpty(collectItem) || ObjectUtils.isEmpty(collectItem.getClusterId())) {
            return;
        }
        physicalBackupFileMetaManager.updateBackupCollectFileSize(
            collectItem.getClusterId(), collectItem.getObClusterId(), collectItem.getObTenantId(),
            BackupFileType.fromMonitorItemType(collectItem.getType()), collectItem.getDirectory(),
            storageItem.getCollectState(), usedBytes.doubleValue());
    }

    @Override
    public DiskUsage getCapacityUsage(StorageItem storageItem) {
        // Returns the same all-zero usage for any item; this class reports used bytes through the
        // result callback instead.
        return DiskUsage.builder()
                .totalSizeBytes(0L)
                .availableSizeBytes(0L)
                .usedPercent(0.0)
                .usedSizeBytes(0L)
                .build();
    }

    protected void computeAtRemote(List<Long> hostIdList, ObjectStorageInfo objectStorage,
            Consumer<Long> resultCallback, Consumer<MetricLine> alarmCallback, MetricLabels metricLabels) {
        ObjectStorageAccessKey accessKey = objectStorage.getAccessKey();
        String storageInfo = String.format("endpoint:'%s',bucket:'%s',key:'%s'", accessKey.getEndpoint(),
                objectStorage.getBucket(), objectStorage.getKey());
        // used starts at 0 and keeps the last value compute returned, while a throwing attempt
        // leaves it unchanged; stop stays 0 until some compute call returns without throwing, so a
        // non-zero stop means at least one call completed.
        Long used = 0L;
        long timeToDie, start;
        int retry = 0;

        long stop = 0L;
        start = System.currentTimeMillis();
        timeToDie = start + getTaskTimeout();

        int maxRetryTimes = getMaxRetryTimes();
        // A pass succeeds only when a call completed and returned non-null, and then retry is not
        // incremented; each failed pass increments retry, so with maxRetryTimes 2 the third
        // failure leaves retry at 3 and breaks. The loop also ends once the deadline passes or the
        // thread is interrupted.
        do {
            try {
                used = compute(hostIdList, objectStorage);
                stop = System.currentTimeMillis();
            } catch (Exception ex) {
                log.warn("fail to compute used memory of storage: {}; {}, retrying...", storageInfo, ex.getMessage());
            }
            // 得到结果就退出循环
            // 如果是“大于最大重试数”退出，也是异常
            if ((0L != stop && !ObjectUtils.isEmpty(used))
                    || (++retry > maxRetryTimes)) {
                break;
            }
        } while (System.currentTimeMillis() < timeToDie
                && !Thread.currentThread().isInterrupted());

        // Retry exhaustion is checked first; otherwise a missing result means the deadline or an
        // interrupt ended the loop.
        if (retry > maxRetryTimes) {
            alarmCallback.accept(StorageAlarmMetricFactory.retryTimesExceeded(metricLabels));
            log.error("after retry {} times, fail to compute storage: {}'", maxRetryTimes, storageInfo);
        } else if (0L == stop || ObjectUtils.isEmpty(used)) {
            alarmCallback.accept(StorageAlarmMetricFactory.timeoutOrInterrupted(metricLabels));
            log.error("timeout or be interrupted, fail to compute storage: {}'", storageInfo);
        } else {
            log.info("storage: {}, used: '{} bytes', capacity compute successfully in {} ms", storageInfo, used,
                    stop - start);
        }
        // Runs after every branch, so on failure the consumer receives 0 or null instead of a
        // measured size.
        resultCallback.accept(used);
    }

    private Long compute(List<Long> hostIdList, ObjectStorageInfo objectStorage) {
        // Hosts are tried in list order and the first successful answer is returned; a host that
        // throws is only logged before the next one is tried.
        for (Long hostId : hostIdList) {
            try {
                return backupHostOperationService.computeBackupFileSize(hostId,
                        BackupStorageType.fromValue(objectStorage.getObjectStorageType()),
                        objectStorage.getBucket(), objectStorage.getAccessKey(), objectStorage.getKey(),
                        objectStorage.getAddressingModel());
            } catch (Exception e) {
                // 此处不做重试，直接打印日志后取下一个主机
                // 最后获取个null，走重试逻辑
                log.warn("failed to compute backup file size, hostId={}, backupFilePath={}", hostId,
                        objectStorage.getKey(), e);
            }
        }
        // Reached with an empty host list or when every host failed; computeAtRemote counts the
        // null as a failed attempt.
        return null;
    }

}
