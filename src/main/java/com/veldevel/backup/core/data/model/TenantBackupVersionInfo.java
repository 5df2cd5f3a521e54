/*
 * Holds one tenant's identity (cluster id and name, tenant id and name) alongside its data backups
 * and its log backup intervals keyed by id. Both collections start empty under either constructor,
 * because the field initializers run for each one.
 */
package com.veldevel.backup.core.data.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The data backups and log backup intervals found for one tenant.
 */
@Data
@NoArgsConstructor
public class TenantBackupVersionInfo {

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private String tenantName;

    private List<DataBackupVersionInfo> dataBackupVersionInfoList = new ArrayList<>();

    private LogBackupVersionListInfo logBackupVersionListInfo = new LogBackupVersionListInfo();

    /**
     * Sets only the identity; the data backup list and interval map stay empty until filled.
     */
    public TenantBackupVersionInfo(Long obClusterId, String clusterName, Long obTenantId, String tenantName) {
        this.obClusterId = obClusterId;
        this.clusterName = clusterName;
        this.obTenantId = obTenantId;
        this.tenantName = tenantName;
    }
}
