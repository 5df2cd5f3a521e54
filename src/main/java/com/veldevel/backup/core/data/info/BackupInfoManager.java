package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.model.DataBackupVersionInfo;
import com.veldevel.backup.core.data.model.LogBackupVersionListInfo;
import com.veldevel.backup.core.data.model.TenantBackupVersionInfo;
import com.veldevel.backup.core.data.model.TenantNameInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.util.List;
import java.util.Map;

/**
 * Reads what a backup destination holds for a cluster: its tenants, data backups and log backup
 * intervals. One implementation exists per backup layout.
 */
public interface BackupInfoManager {

    TenantNameInfo getTenantNameInfo(String clusterName, Long obClusterId, BackupStorageConnectInfo connectInfo)
            throws Exception;

    /**
     * The tenants with backups, tenant id (decimal text) to tenant name.
     */
    Map<String, String> getTenantIdNameMap(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) throws Exception;

    /**
     * The cluster-level data backups.
     */
    List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId,
            BackupStorageConnectInfo connectInfo) throws Exception;

    /**
     * The data backups of one tenant.
     */
    List<DataBackupVersionInfo> getDataBackupInfo(String clusterName, Long obClusterId, String tenantName,
            Long obTenantId, BackupStorageConnectInfo connectInfo) throws Exception;

    LogBackupVersionListInfo getLogBackupInfo(String clusterName, Long obClusterId, Long obTenantId,
            BackupStorageConnectInfo connectInfo) throws Exception;

    /**
     * Data backups and log intervals of every tenant in the map (tenant id to name), from one
     * destination that holds both.
     */
    List<TenantBackupVersionInfo> getDataAndLogBackupInfo(String clusterName, Long obClusterId,
            Map<String, String> tenantIdNameMap, BackupStorageConnectInfo connectInfo);
}
