package com.veldevel.ocp.backup;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.BackupFileClusterInfo;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

/**
 * Reads what backups a storage holds and turns it into recoverable views of clusters and tenants.
 * The overloads with one connect info read data and log backups from the same storage; the ones
 * with two read log backups from their own storage.
 */
public interface BackupParserService {

    List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope, BackupStorageConnectInfo connectInfo);

    /**
     * By default only a shared storage (the same connect info instance twice) is accepted; an
     * independent log storage is rejected as an invalid logStorageMode.
     */
    default List<ObClusterBackupInfo> parseObBackupInfo(List<BackupFileClusterInfo> clusterInfoList,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        requireSharedStorage(dataConnectInfo, logConnectInfo);
        return parseObBackupInfo(clusterInfoList, timeScope, dataConnectInfo);
    }

    ObClusterBackupInfo parseObClusterBackupInfo(OcpBackupObject ocpBackupObject, QueryTimeScope timeScope,
            BackupStorageConnectInfo connectInfo);

    default ObClusterBackupInfo parseObClusterBackupInfo(OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        requireSharedStorage(dataConnectInfo, logConnectInfo);
        return parseObClusterBackupInfo(ocpBackupObject, timeScope, dataConnectInfo);
    }

    ObTenantBackupInfo parseObTenantBackupInfo(OcpBackupObject ocpBackupObject, QueryTimeScope timeScope,
            BackupStorageConnectInfo connectInfo);

    default ObTenantBackupInfo parseObTenantBackupInfo(OcpBackupObject ocpBackupObject,
            QueryTimeScope timeScope, BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        requireSharedStorage(dataConnectInfo, logConnectInfo);
        return parseObTenantBackupInfo(ocpBackupObject, timeScope, dataConnectInfo);
    }

    /**
     * Reference comparison, as in the implementations: the same instance marks shared storage.
     */
    private static void requireSharedStorage(BackupStorageConnectInfo dataConnectInfo,
            BackupStorageConnectInfo logConnectInfo) {
        ExceptionUtils.require(dataConnectInfo == logConnectInfo,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logStorageMode");
    }
}
