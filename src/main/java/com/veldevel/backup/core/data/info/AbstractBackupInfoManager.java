package com.veldevel.backup.core.data.info;

import com.veldevel.backup.core.data.model.TenantBackupVersionInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Base of the backup info managers: reads data and log backups tenant by tenant through the
 * manager's own per-tenant methods.
 */
@Slf4j
public abstract class AbstractBackupInfoManager implements BackupInfoManager {

    /**
     * Tenants are read in the map's order. A failure on any tenant ends the call with an
     * IllegalStateException that carries the cause.
     */
    @Override
    public List<TenantBackupVersionInfo> getDataAndLogBackupInfo(String clusterName, Long obClusterId,
            Map<String, String> tenantIdNameMap, BackupStorageConnectInfo connectInfo) {
        List<TenantBackupVersionInfo> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : tenantIdNameMap.entrySet()) {
            Long obTenantId = Long.valueOf(entry.getKey());
            String tenantName = entry.getValue();
            TenantBackupVersionInfo info = new TenantBackupVersionInfo(obClusterId, clusterName, obTenantId,
                    tenantName);
            try {
                info.setDataBackupVersionInfoList(
                        getDataBackupInfo(clusterName, obClusterId, tenantName, obTenantId, connectInfo));
                info.setLogBackupVersionListInfo(getLogBackupInfo(clusterName, obClusterId, obTenantId, connectInfo));
            } catch (Exception e) {
                log.warn("read tenant backup info failed, clusterName={}, obClusterId={}, obTenantId={}",
                        clusterName, obClusterId, obTenantId, e);
                throw new IllegalStateException(String.format("read backup info of tenant %s failed: %s",
                        obTenantId, e.getMessage()), e);
            }
            result.add(info);
        }
        return result;
    }
}
