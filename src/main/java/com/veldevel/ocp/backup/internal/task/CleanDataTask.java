/*
 * Subtask that deletes backup data files older than a retention period for one cluster. run reads
 * the cluster name, cluster id, retention days, storage URI and service name from the task context
 * and passes them to the clean service in one call. The context must already hold all of these
 * keys.
 */
package com.veldevel.ocp.backup.internal.task;

import com.veldevel.ocp.backup.internal.operation.BackupCleanService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Backup data cleanup task. Cleanup backup files that exceed the retention days.
 */
@Slf4j
public class CleanDataTask implements Subtask {
    private BackupCleanService backupCleanService = BeanUtils.getBean(BackupCleanService.class);

    @Override
    public String getName() {
        return "Clean expired data files";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        String clusterName = c.get("obClusterName");
        // Long.valueOf and Integer.valueOf throw NumberFormatException when the key is missing or
        // not numeric, which fails the task before any cleanup. For example, "dataRetentionDays"
        // of "7" becomes 7.
        Long clusterId = Long.valueOf(c.get(ContextKey.CLUSTER_ID.getValue()));
        int backupDataRetentionDays = Integer.valueOf(c.get("dataRetentionDays"));
        String storageUri = c.get("storageUri");
        String serviceName = c.get("serviceName");
        // The argument order differs from the read order: storage URI comes before retention days.
        backupCleanService.cleanData(clusterName, clusterId, storageUri,
                backupDataRetentionDays, serviceName);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

}
