package com.veldevel.backup.core.replication.model;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.backup.core.replication.enums.BackupReplicateTaskStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A copy of backup files from the backup destination (source) to the secondary destination
 * (target): every file whose key starts with one of the prefixes is copied to the same place
 * under the target's root. Prefixes are copied in batches of batchTaskSize; each batch must end
 * within batchTaskTimeout seconds and its progress is checked every batchTaskInterval seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupReplicateTask {

    private String taskName;

    private BackupStorageConnectInfo sourceConnectInfo;

    private BackupStorageConnectInfo targetConnectInfo;

    /**
     * Keys (object keys, or paths for file storage) of the files to copy, matched as prefixes.
     */
    private List<String> prefixList;

    private Long obClusterId;

    private Long obTenantId;

    /**
     * The backup set or log piece the files belong to; null for loose files.
     */
    private Long backupObjectId;

    private Long batchTaskTimeout;

    private Long batchTaskInterval;

    private Integer batchTaskSize;

    private CrossCloudInfo crossCloudInfo;

    private BackupReplicateTaskStatus status;

    private String errorMsg;

    /**
     * The set name, else one derived from the cluster, tenant and backup object, so that a task
     * built again from the same values names the same replication.
     */
    public String getTaskName() {
        if (StringUtils.isNotEmpty(taskName)) {
            return taskName;
        }
        return String.format("replicate_%s_%s_%s", obClusterId, obTenantId, backupObjectId);
    }
}
