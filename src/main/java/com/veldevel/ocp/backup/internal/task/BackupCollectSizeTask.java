/*
 * Subtask that triggers one collection pass of backup file sizes through the storage exporter. Its
 * timeout comes from the capacity computer settings rather than a constant. Rollback and cancel
 * only log.
 */
package com.veldevel.ocp.backup.internal.task;

import com.veldevel.ocp.backup.internal.monitor.CapacityComputerManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.InnerExporterService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BackupCollectSizeTask implements Subtask {
    /**
     * Fetches the InnerExporterService by the bean name "storageExporterService", which selects
     * that implementation when several beans share the type.
     */
    private InnerExporterService innerExporterService = BeanUtils.getBean("storageExporterService",
            InnerExporterService.class);
    private CapacityComputerManager capacityComputerManager = BeanUtils.getBean(CapacityComputerManager.class);

    @Override
    public String getName() {
        return "Collect backup files size";
    }

    @Override
    public int getDefaultTimeout() {
        // Delegates to the capacity manager, so the timeout follows that component's setting
        // instead of being fixed in this class.
        return capacityComputerManager.getTimeoutSeconds();
    }

    @Override
    public Context run(Context c) {
        innerExporterService.collect();
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing in rollback!");
        return c;
    }

    @Override
    public void cancel() {
        log.info("do nothing in cancel!");
    }
}
