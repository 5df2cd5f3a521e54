/*
 * Contract for storage capacity computers: asyncCompute starts a measurement that reports its
 * value and any alarm metrics through callbacks and returns a Future, while getCapacityUsage
 * supplies a usage snapshot. The remaining methods are optional hooks with empty defaults.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.concurrent.Future;
import java.util.function.Consumer;

public interface IAsyncCapacityComputer<T> {

    Future asyncCompute(StorageItem storageItem, Consumer<T> resultCallback, Consumer<MetricLine> alarmMetricLine);

    /**
     * before compute task submit
     *
     * @param storageItem computing storage info
     */
    default void beforeCompute(StorageItem storageItem) {

    }

    /**
     * Empty by default; AbstractStorageCapacityComputer overrides it to write the size into backup
     * file metadata.
     */
    default void storeCapacityInMeta(StorageItem storageItem, Long used) {
    }

    DiskUsage getCapacityUsage(StorageItem storageItem);

    /**
     * pre hook before compute
     */
    default void preHook() {

    }

    /**
     * post hook after compute
     */
    default void postHook() {

    }
}
