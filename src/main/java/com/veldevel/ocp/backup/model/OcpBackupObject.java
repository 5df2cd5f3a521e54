package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup object with what the backup work needs to know of it: the cluster's metadb id, cluster
 * id, name, version and type and, for a tenant, the tenant's ids, name and mode. Objects read from
 * backup files carry no metadb ids.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupObject {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private String obVersion;

    private ObClusterType clusterType;

    private BackupDimension backupDimension;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private TenantMode mode;

    /**
     * A tenant known by its cluster and tenant ids and names, e.g. as found in backup files.
     */
    public OcpBackupObject(Long obClusterId, String clusterName, Long obTenantId, String tenantName) {
        this.obClusterId = obClusterId;
        this.clusterName = clusterName;
        this.obTenantId = obTenantId;
        this.tenantName = tenantName;
        this.backupDimension = BackupDimension.TENANT;
    }
}
