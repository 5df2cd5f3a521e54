package com.veldevel.backup.core.data.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * What a tenant's backup format file says about the backup destination: which cluster and tenant
 * the backups there belong to.
 */
@Data
@NoArgsConstructor
public class TenantBackupFormatInfo {

    private String clusterName;

    private Long obClusterId;

    private String tenantName;

    private Long obTenantId;

    /**
     * Reads the records "cluster_name", "cluster_id", "tenant_name" and "tenant_id".
     */
    public static TenantBackupFormatInfo from(Map<String, String> records) {
        TenantBackupFormatInfo info = new TenantBackupFormatInfo();
        info.setClusterName(records.get("cluster_name"));
        info.setObClusterId(NumberUtils.createLong(records.get("cluster_id")));
        info.setTenantName(records.get("tenant_name"));
        info.setObTenantId(NumberUtils.createLong(records.get("tenant_id")));
        return info;
    }
}
