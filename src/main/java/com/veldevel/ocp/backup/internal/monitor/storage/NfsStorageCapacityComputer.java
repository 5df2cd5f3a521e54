/*
 * Measures how much space an NFS backup directory uses by asking agents on the hosts that mount
 * it. Before the main computation it also records root-directory usage as a percentage metric.
 * beforeCompute and getCapacityUsage query disk usage host by host and take the first answer.
 * asyncCompute runs on the shared storage executor, reads directory bytes through one host at a
 * time, and reports the size and any alarm through the two callbacks. Two static counters are
 * shared by every task of this class: one caps how many directory scans run on one host at once,
 * and one limits how often tasks wait when every host is at that cap.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.ObStorageMonitorObjectType;
import com.veldevel.ocp.backup.internal.monitor.storage.model.NfsStorageInfo;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.DirectoryUsedBytes;
import com.veldevel.ocp.executor.model.file.request.GetDirectoryUsedBytesRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * Compute used capacity for nfs storage dir.
 */
@Slf4j
@Component
public class NfsStorageCapacityComputer extends AbstractStorageCapacityComputer {

    /**
     * Pool that runs every asyncCompute task; the OSS computer injects the same qualified bean.
     */
    @Autowired
    @Qualifier("storageCapacityComputeExecutor")
    private ThreadPoolTaskExecutor storageCapacityComputeExecutor;

    @Resource
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Most scans one host may run at once before it stops counting as idle; 8 unless configured.
     */
    @Value("${ocp.backup.storage.collect.host.task.concurrency:8}")
    private int taskConcurrency;

    /**
     * Seconds a task sleeps when no host is idle before it looks again.
     */
    @Value("${ocp.backup.storage.collect.obtain-idle-host-interval-seconds:60}")
    private int obtainInterval;

    /**
     * Limit on the shared idle-host wait counter; once it is passed, a task that finds no idle
     * host stops waiting instead of sleeping.
     */
    @Value("${ocp.backup.storage.collect.obtain-idle-host-times:60}")
    private int obtainTimes;

    /**
     * Host id to the number of directory scans in progress on it, shared by all tasks;
     * asyncCompute adds entries and nothing here removes them.
     */
    private static final Map<Long, AtomicInteger> usedHostIdRecord = new ConcurrentHashMap<>();
    /**
     * Counts each time any task found no idle host, summed across all tasks because it is static;
     * this class only increments and reads it.
     */
    public static final AtomicInteger idleHostIdRetryTimes = new AtomicInteger(0);

    /**
     * Only root-directory items get a used-percent metric. A null or empty usage, or a total of
     * zero or less, is skipped, so no percent is stored for a disk whose size is unknown. The
     * point goes to the minute store stamped with the current time in epoch seconds, and the used
     * bytes are then recorded on the item.
     */
    @Override
    public void beforeCompute(StorageItem storageItem) {
        if (ObStorageMonitorObjectType.STORAGE_ROOT_DIRECTORY != storageItem.getCollectItem().getType()) {
            return;
        }
        DiskUsage diskUsage = getCapacityUsage(storageItem);
        if (ObjectUtils.isEmpty(diskUsage) || diskUsage.getTotalSizeBytes() <= 0) {
            return;
        }
        log.info("beforeStoreMetric: collect root dir storage, totalCap:{}, usedBytes:{}",
                diskUsage.getTotalSizeBytes(), diskUsage.getUsedSizeBytes());
        IIntervalMetricDataStore metricDataStore = Beans.minuteStore();
        double percent = diskUsage.getUsedPercent();
        MetricLine line = new MetricLine(BackupConstants.METRIC_NAME_OF_STORAGE_CAPACITY_USED_PERCENT,
                storageItem.getMetricLabels(), percent, System.currentTimeMillis() / 1000);
        metricDataStore.store(line);
        log.info("store root dir used percent metric, root dir:[{}], used percent:[{}%]",
                storageItem.getMetricLabels().get("storage_url"), percent);
        storageItem.recordFileSize(diskUsage.getUsedSizeBytes());
    }

    /**
     * Every host is registered in the shared counter map before the task is submitted, so the get
     * calls inside the task find an entry. The task starts at -1 bytes, which the result callback
     * receives if no host succeeds. Each pass picks the hosts below the concurrency cap and tries
     * them in order until one returns a size. Passes repeat until success, the retry limit, the
     * task timeout or interruption.
     */
    @Override
    public Future asyncCompute(StorageItem storageItem, Consumer<Long> resultCallback,
        Consumer<MetricLine> alarmCallback) {
        NfsStorageInfo nfsStorageInfo = storageItem.getNfsStorageInfo();
        List<Long> hostIdList = storageItem.getHostIdList();
        hostIdList.forEach(hostId -> usedHostIdRecord.putIfAbsent(hostId, new AtomicInteger(0)));
        return storageCapacityComputeExecutor.submit(() -> {
            log.info("ready to collect nfs capacity from hosts: {}", hostIdList);
            long used = -1L;
            int retry = 0;
            long start = System.currentTimeMillis();
            long timeToDie = start + getTaskTimeout();
            int maxRetryTimes = getMaxRetryTimes();
            long stop = 0L;
            do {
                // A host counts as idle while fewer than taskConcurrency scans run on it;
                // getOrDefault treats an id missing from the map as idle.
                List<Long> idleHostIdList = hostIdList.stream()
                        .filter(hostId -> usedHostIdRecord.getOrDefault(hostId, new AtomicInteger(0))
                                .get() < this.taskConcurrency).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(idleHostIdList)) {
                    // A break here leaves stop at 0 and skips the retry increment in the loop
                    // condition. The task then ends with -1 bytes and, for a non-negative retry
                    // limit, the timeout-or-interrupted alarm.
                    if (idleHostIdRetryTimes.incrementAndGet() > this.obtainTimes) {
                        log.info("retry too many times to get idle hosts, cancel retry and wait.");
                        break;
                    }
                    try {
                        log.info("no idle hosts, sleep {} seconds, retry {} times.",
                                this.obtainInterval, idleHostIdRetryTimes.get());
                        // The pass that only sleeps still uses up one retry when the loop
                        // condition runs.
                        TimeUnit.SECONDS.sleep(this.obtainInterval);
                    } catch (InterruptedException ex) {
                        // An interrupt during the wait ends the task with an exception, so neither
                        // callback runs.
                        throw new RuntimeException("interrupted! caused by "  + ex);
                    }
                } else {
                    log.info("idle hosts: {}", idleHostIdList);
                    // stop becomes non-zero on the first success, which ends the scan of the idle
                    // list; a failed host just moves the scan on to the next one.
                    for (int i = 0; stop == 0 && i < idleHostIdList.size(); i++) {
                        Long hostId = idleHostIdList.get(i);
                        // The host's in-progress count is raised before the agent call and lowered
                        // in finally, so a failed or throwing call still frees its slot.
                        usedHostIdRecord.get(hostId).incrementAndGet();
                        try {
                            GetDirectoryUsedBytesRequest request = GetDirectoryUsedBytesRequest.builder()
                                    .path(nfsStorageInfo.getAbsPath()).timeoutMillis(getCommandTimeout()).build();
                            // Each attempt gets a fresh random task token, so attempts on the same
                            // or another host never share one.
                            request.setTaskToken(UUID.randomUUID().toString());
                            DirectoryUsedBytes usedBytes = AgentAsyncTaskHelper.getDirectoryUsedBytes(request, hostId);
                            used = usedBytes.getDirectoryUsedBytes();
                            stop = System.currentTimeMillis();
                        } catch (Throwable ex) {
                            log.warn("fail to compute used memory of nfs, host Id:'{}', dir:'{}'; reason:{}, cause:{}, "
                                            + "try next...",
                                    hostId, nfsStorageInfo.getNfsUrl(), ex.getMessage(), ex.getCause());
                        } finally {
                            usedHostIdRecord.get(hostId).decrementAndGet();
                        }
                    }
                }
            } while (stop == 0 && ++retry <= maxRetryTimes && System.currentTimeMillis() < timeToDie
                    && !Thread.currentThread().isInterrupted());
            MetricLabels labels = storageItem.getMetricLabels();
            // retry passes the limit only when every allowed pass failed. With a limit of 3,
            // passes run with retry at 0, 1, 2 and 3, and the fourth increment makes it 4, so 4 >
            // 3 raises this alarm. On success the short-circuit skips the increment, so retry
            // stays within the limit.
            if (retry > maxRetryTimes) {
                alarmCallback.accept(StorageAlarmMetricFactory.retryTimesExceeded(labels));
                log.error("after retry {} times, fail to compute used memory of nfs dir '{}'",
                        maxRetryTimes, nfsStorageInfo.getNfsUrl());
            } else if (0 == stop) {
                // Reached when no pass succeeded but the retries were not used up: the deadline
                // passed, the thread was interrupted, or the idle-host wait gave up.
                alarmCallback.accept(StorageAlarmMetricFactory.timeoutOrInterrupted(labels));
                log.error("timeout or be interrupted, fail to compute nfs dir: '{}'", nfsStorageInfo.getNfsUrl());
            } else {
                log.info("nfs storage dir: {}, used: '{} bytes', capacity compute successfully in {} ms",
                        nfsStorageInfo.getNfsUrl(), used, stop - start);
            }
            // The result callback runs for every outcome that reaches this point, with -1 when no
            // size was read.
            resultCallback.accept(used);
        });
    }

    /**
     * Asks each host's agent, in list order, for the disk usage of the directory and returns the
     * first answer; a failure is logged and the next host tried. If every host fails, or the list
     * is empty, the parent implementation's value is returned.
     */
    @Override
    public DiskUsage getCapacityUsage(StorageItem storageItem) {
        NfsStorageInfo nfsStorageInfo = storageItem.getNfsStorageInfo();
        List<Long> hostIdList = storageItem.getHostIdList();
        for (Long hostId : hostIdList) {
            try {
                AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
                GetDiskUsageRequest request = GetDiskUsageRequest.builder().path(nfsStorageInfo.getAbsPath()).build();
                DiskUsage diskUsage = executor.getDiskUsage(request);
                log.info("success to get disk usage, diskUsage:{}", diskUsage);
                return diskUsage;
            } catch (Exception ex) {
                log.warn("fail to get disk usage of nfs, hostId:'{}', dir:'{}'; reason:{}, cause:{}, try next...",
                        hostId, nfsStorageInfo.getNfsUrl(), ex.getMessage(), ex.getCause());
            }
        }
        log.error("finally fail to get disk usage of nfs dir:'{}'", nfsStorageInfo.getNfsUrl());
        return super.getCapacityUsage(storageItem);
    }
}
