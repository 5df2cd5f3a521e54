package com.veldevel.ocp.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.backup.enums.BackupDimension;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a backup request is about, by metadb ids: a whole cluster, or one tenant of it. Equal
 * objects name the same cluster or tenant, so they serve as cache keys.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupObject {

    private Long clusterId;

    private Long tenantId;

    private BackupDimension backupDimension;

    /**
     * The whole cluster.
     */
    public ObBackupObject(Long clusterId) {
        this(clusterId, null, BackupDimension.CLUSTER);
    }

    /**
     * The tenant of the cluster; the whole cluster when tenantId is null.
     */
    public ObBackupObject(Long clusterId, Long tenantId) {
        this(clusterId, tenantId, tenantId == null ? BackupDimension.CLUSTER : BackupDimension.TENANT);
    }

    /**
     * The dimension as set; when none was set (e.g. a request naming only ids), a tenant id makes
     * it TENANT and its absence CLUSTER.
     */
    public BackupDimension getBackupDimension() {
        if (backupDimension != null) {
            return backupDimension;
        }
        return tenantId == null ? BackupDimension.CLUSTER : BackupDimension.TENANT;
    }

    @JsonIgnore
    public boolean isClusterDimension() {
        return getBackupDimension() == BackupDimension.CLUSTER;
    }

    @JsonIgnore
    public boolean isTenantDimension() {
        return getBackupDimension() == BackupDimension.TENANT;
    }

    /**
     * A short description for error messages, e.g. "cluster(id=1)" or "tenant(clusterId=1, tenantId=2)".
     */
    public String toErrorString() {
        if (isTenantDimension()) {
            return String.format("tenant(clusterId=%s, tenantId=%s)", clusterId, tenantId);
        }
        return String.format("cluster(id=%s)", clusterId);
    }
}
