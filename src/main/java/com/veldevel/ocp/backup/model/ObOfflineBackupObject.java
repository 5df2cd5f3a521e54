package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.BackupDimension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A backed-up cluster or tenant known only from its backup files, by names and cluster ids
 * instead of metadb ids (it may no longer be managed here).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ObOfflineBackupObject extends ObBackupObject {

    private String clusterName;

    private Long obClusterId;

    private String tenantName;

    private Long obTenantId;

    /**
     * A tenant of the cluster; the whole cluster when neither tenant name nor tenant id is given.
     */
    public ObOfflineBackupObject(String clusterName, Long obClusterId, String tenantName, Long obTenantId) {
        super(null, null, tenantName == null && obTenantId == null ? BackupDimension.CLUSTER
                : BackupDimension.TENANT);
        this.clusterName = clusterName;
        this.obClusterId = obClusterId;
        this.tenantName = tenantName;
        this.obTenantId = obTenantId;
    }

    @Override
    public String toErrorString() {
        if (isTenantDimension()) {
            return String.format("tenant(clusterName=%s, obClusterId=%s, tenantName=%s, obTenantId=%s)",
                    clusterName, obClusterId, tenantName, obTenantId);
        }
        return String.format("cluster(clusterName=%s, obClusterId=%s)", clusterName, obClusterId);
    }
}
