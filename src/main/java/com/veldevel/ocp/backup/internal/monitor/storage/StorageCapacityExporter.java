/*
 * Collects used-capacity metrics for every monitored storage item by handing items to a capacity
 * computer executor. Each computed byte count becomes a metric line sent to the caller's callback.
 * asyncCollect runs the executor's pre-hook, submits the items group by group in interleaved
 * order, then runs its post-hook. Results arrive through per-item callbacks that emit the metric
 * and, for non-negative sizes, save the size in metadata. register and unregister add and remove
 * the scheduled backup collect task.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.internal.monitor.CapacityComputerExecutor;
import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.monitor.IAsyncCollector;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Collector for computing storage capacity.
 */
@Slf4j
public class StorageCapacityExporter implements IAsyncCollector<MetricLine> {

    private final ICollectInfoProvider collectInfoProvider;
    private final CapacityComputerExecutor capacityComputerExecutor;
    private final OcpExporterService exporterService;
    private final BackupOcpTaskManager backupOcpTaskManager;

    private StorageCapacityExporter(ICollectInfoProvider collectInfoProvider, OcpExporterService exporterService,
            CapacityComputerExecutor capacityComputerExecutor, BackupOcpTaskManager backupOcpTaskManager) {
        this.collectInfoProvider = collectInfoProvider;
        this.exporterService = exporterService;
        this.capacityComputerExecutor = capacityComputerExecutor;
        this.backupOcpTaskManager = backupOcpTaskManager;
    }

    /**
     * Emits a metric even for a negative size, such as the -1 an NFS computation reports on
     * failure, but only a size of zero or more is stored in metadata. The metric name is the inner
     * exporter's job name and the timestamp is the collection start.
     */
    private void postCompute(StorageItem storageItem, Consumer<MetricLine> callback, Long collectAt, Long usedBytes) {
        String jobName = collectInfoProvider.getInnerExporterInfo().getJobName();
        MetricLine line = new MetricLine(jobName, storageItem.getMetricLabels(), usedBytes, collectAt);
        callback.accept(line);
        if (usedBytes.compareTo(0L) >= 0) {
            capacityComputerExecutor.storeCapacityInMeta(storageItem, usedBytes);
        }
    }

    @Override
    public void asyncCollect(Consumer<MetricLine> callback) {
        Map<String, List<StorageItem>> storageItemMap = collectInfoProvider.monitoringStorageInfos();
        // Taken once, in epoch seconds, so every result from this run carries the same collection
        // time however late it arrives.
        long now = System.currentTimeMillis() / 1000;

        log.info("Start pre hook computers");
        preHookComputers();

        // Each pass of the do-loop submits the index-th item of every unfinished group, so the
        // groups are interleaved. Example: with group A holding 2 items and B holding 1, pass 0
        // submits A0 and B0, pass 1 submits A1 and marks B finished, and pass 2 marks A finished
        // and ends the loop. An empty map gets one empty pass.
        int index = 0;
        Set<String> finished = new HashSet<>(storageItemMap.size());
        do {
            for (Map.Entry<String, List<StorageItem>> entry : storageItemMap.entrySet()) {
                if (finished.contains(entry.getKey())) {
                    continue;
                }
                if (index >= entry.getValue().size()) {
                    finished.add(entry.getKey());
                    log.info("Cluster {} submit {} tasks finished, and finished size: {}", entry.getKey(),
                            entry.getValue().size(), finished.size());
                    continue;
                }
                StorageItem storageItem = entry.getValue().get(index);
                Consumer<Long> resultCallback = usedBytes -> postCompute(storageItem, callback, now, usedBytes);
                OcpMetricPublishService metricPublisher = Beans.metricPublishService();
                // The scrape interval is read when an alarm fires; below the threshold the alarm
                // is published per second, otherwise per minute.
                Consumer<MetricLine> alarmCallback = metricLine -> {
                    Integer scrapeInterval = collectInfoProvider.getInnerExporterInfo().getScrapInterval();
                    if (scrapeInterval < BackupConstants.SCRAP_INTERVAL_THRESHOLD) {
                        metricPublisher.publishSecond(metricLine);
                    } else {
                        metricPublisher.publishMinute(metricLine);
                    }
                };
                capacityComputerExecutor.asyncCompute(storageItem, resultCallback, alarmCallback);
            }
            index++;
        } while (finished.size() < storageItemMap.size() && !Thread.currentThread().isInterrupted());

        // The post-hook runs once the submit loop ends, including when an interrupt ends it early.
        log.info("Start post hook computers");
        postHookComputers();
    }

    private void preHookComputers() {
        capacityComputerExecutor.preHook();
    }

    private void postHookComputers() {
        capacityComputerExecutor.postHook();
    }

    @Override
    public boolean register(int periodMinutes) {
        return ObjectUtils.isNotEmpty(backupOcpTaskManager.submitBackupCollectScheduleTask(periodMinutes));
    }

    @Override
    public void unregister() {
        backupOcpTaskManager.removeBackupCollectScheduleTask();
    }

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static IAsyncCollector<MetricLine> newInstance(ICollectInfoProvider collectInfoProvider,
            OcpExporterService exporterService, CapacityComputerExecutor capacityComputerExecutor,
            BackupOcpTaskManager backupOcpTaskManager) {
        return new StorageCapacityExporter(collectInfoProvider, exporterService, capacityComputerExecutor,
                backupOcpTaskManager);
    }
}
