package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import lombok.Data;

/**
 * A tenant as listed for backup: the tenant and its cluster, and whether a backup strategy covers
 * it and with what storage.
 */
@Data
public class ObBackupTenant {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private ObClusterType clusterType;

    private ObClusterStatus clusterStatus;

    private ClusterMode clusterMode;

    private String minObBuildVersion;

    private String obVersion;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private TenantMode mode;

    private String role;

    private TenantStatus tenantStatus;

    /**
     * The dimension of the strategy that covers the tenant, if any.
     */
    private BackupDimension backupDimension;

    private ObBackupStrategyStatus backupStatus;

    private ObBackupServiceStorageConfig obBackupServiceStorageConfig;
}
