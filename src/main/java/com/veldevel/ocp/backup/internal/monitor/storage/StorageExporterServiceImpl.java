/*
 * Turns each injected ICollectInfoProvider into a StorageCapacityExporter at startup and publishes
 * the exporters' metric lines whenever collect is called. init reads the schedule flag and period
 * from CapacityComputerExecutor. When collection is enabled, registerAll builds and registers one
 * exporter per provider and stores it in instance2Exporter under the provider's target name. When
 * it is disabled, unregisterAll builds exporters only to unregister them, so the map stays empty.
 * collect walks that map and asks each exporter to collect asynchronously, sending every line to
 * second or minute publishing depending on the period.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.internal.monitor.CapacityComputerExecutor;
import com.veldevel.ocp.backup.internal.task.BackupOcpTaskManager;
import com.veldevel.ocp.monitor.IAsyncCollector;
import com.veldevel.ocp.monitor.InnerExporterService;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service("storageExporterService")
public class StorageExporterServiceImpl implements InnerExporterService {

    @Resource
    private List<ICollectInfoProvider> providers;

    @Resource
    private OcpMetricPublishService metricPublisher;

    @Resource
    private OcpExporterService exporterService;

    @Resource
    private CapacityComputerExecutor capacityComputerExecutor;

    @Resource
    private BackupOcpTaskManager backupOcpTaskManager;


    // 已注册的 exporter, 按实例名索引
    private final Map<String, IAsyncCollector<MetricLine>> instance2Exporter = new HashMap<>();

    /**
     * Runs once after injection; an empty or null provider list returns before registering or
     * unregistering, so the map stays empty and collect does nothing.
     */
    @PostConstruct
    public void init() {
        boolean collectEnabled = capacityComputerExecutor.isScheduleEnabled();
        int periodMinutes = capacityComputerExecutor.getPeriodMinutes();
        log.info("storage exporter register: collectEnable={}, periodMinutes={}", collectEnabled, periodMinutes);
        if (CollectionUtils.isEmpty(providers)) {
            log.warn("there has no participant in OcpStorageCapacityService.");
            return;
        }
        if (collectEnabled) {
            log.info("register backup exporter, periodMinutes={}", periodMinutes);
            registerAll(periodMinutes);
        } else {
            log.info("unregister backup exporter");
            unregisterAll();
        }
    }

    /**
     * 采集 + 上报统计值
     */
    @Override
    public void collect() {
        // The period is turned into seconds to compare with SCRAP_INTERVAL_THRESHOLD; for example,
        // 1 minute gives 60, and values below the threshold publish per second, others per minute.
        int periodSeconds = capacityComputerExecutor.getPeriodMinutes() * 60;
        for (String exporterName : instance2Exporter.keySet()) {
            IAsyncCollector<MetricLine> exporter;
            if (!Objects.isNull(exporter = instance2Exporter.get(exporterName))) {
                // Only exceptions thrown while starting one exporter's collection are caught here;
                // they are logged and the loop goes on with the next exporter.
                try {
                    exporter.asyncCollect(metricLine -> {
                        if (periodSeconds < BackupConstants.SCRAP_INTERVAL_THRESHOLD) {
                            metricPublisher.publishSecond(metricLine);
                        } else {
                            metricPublisher.publishMinute(metricLine);
                        }
                    });
                } catch (Exception ex) {
                    log.warn("Collect failed, exporter={}, message={}, rootCause={}", exporterName, ex.getMessage(),
                            ExceptionUtils.getRootCauseMessage(ex));
                }
            } else {
                // Reached only when a stored name maps to a null exporter.
                log.warn(String.format("ocp storage capacity exporter not exists, instance: '%s'", exporterName));
            }
        }
    }

    private void registerAll(int periodMinutes) {
        // 将所有的 StorageCollector 转换成 Exporter, 并进行注册
        providers.forEach(provider -> {
            // Target names are the map keys, so a later provider with the same name is logged and
            // skipped while the first stays in place.
            if (instance2Exporter.containsKey(provider.targetName())) {
                log.error("duplicated exporter instance name:'{}'", provider.targetName());
            } else {
                IAsyncCollector<MetricLine> capacityExporter = StorageCapacityExporter
                    .newInstance(provider, exporterService, this.capacityComputerExecutor, backupOcpTaskManager);
                // A false result from register is only logged; the exporter is still stored below,
                // so collect keeps using it.
                if (!capacityExporter.register(periodMinutes)) {
                    log.warn("exporter instance already registered, instance: '{}'", provider.targetName());
                }
                instance2Exporter.put(provider.targetName(), capacityExporter);
            }
        });
    }

    private void unregisterAll() {
        // 将所有的 StorageCollector 转换成 Exporter, 并执行注销操作
        providers.forEach(provider -> {
            // These exporters are built just to call unregister and are never stored, so
            // instance2Exporter stays empty on this path.
            IAsyncCollector<MetricLine> capacityExporter = StorageCapacityExporter
                .newInstance(provider, exporterService, this.capacityComputerExecutor, backupOcpTaskManager);
            capacityExporter.unregister();
        });
    }

    /**
     * Counts exporters stored by registerAll; zero when collection is disabled or there are no
     * providers.
     */
    public int exporterSize() {
        return this.instance2Exporter.size();
    }

}
