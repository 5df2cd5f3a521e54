/*
 * Chooses the BackupFileParser implementation for a storage connection by its storage type. Within
 * that type, the choice depends on whether the connection info is a
 * RemoteBackupStorageConnectInfo. Remote variants receive host-oriented collaborators: the host id
 * list for NFS, and the host operation service for COS, OBS and S3. Direct variants build their
 * own SDK client or read the local file system using only the connection info. A new parser
 * instance is created on every call, so parsers hold no shared state between requests.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.property.PropertyManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupFileParserFactory {
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private BackupHostOperationService backupHostOperationService;

    public BackupFileParser getBackupFileManager(BackupStorageConnectInfo connectInfo) {
        BackupStorageType storageType = connectInfo.getStorageType();
        // A null storage type makes the switch throw NullPointerException before any case is
        // tried. Types without a case here fail with IllegalStateException.
        switch (storageType) {
            case BACKUP_STORAGE_FILE:
                return getNfsBackupFileParser(connectInfo);
            case BACKUP_STORAGE_OSS:
                return getOssBackupFileParser(connectInfo);
            case BACKUP_STORAGE_COS:
                return getCosBackupFileParser(connectInfo);
            case BACKUP_STORAGE_OBS:
                return getObsBackupFileParser(connectInfo);
            case BACKUP_STORAGE_S3:
                return getS3BackupFileParser(connectInfo);
            default:
                throw new IllegalStateException("unrecognized storage type: " + storageType);
        }
    }

    private NfsBackupFileParser getNfsBackupFileParser(BackupStorageConnectInfo backupStorageConnectInfo) {
        // With remote connection info, NFS paths are read through the listed hosts. Any other
        // connection info falls back to reading the path on the local file system.
        if (backupStorageConnectInfo instanceof RemoteBackupStorageConnectInfo) {
            List<Long> hostIdList = ((RemoteBackupStorageConnectInfo) backupStorageConnectInfo).getHostIdList();
            return new RemoteNfsBackupFileParser(remoteExecutorFactory, hostIdList);
        }
        return new LocalNfsBackupFileParser();
    }

    private OssBackupFileParser getOssBackupFileParser(BackupStorageConnectInfo backupStorageConnectInfo) {
        // OSS has no remote variant here, and its parser gets the CNAME support flag from the
        // property manager.
        return new OssBackupFileParser(backupStorageConnectInfo, propertyManager.isSupportCname());
    }

    private BackupFileParser getCosBackupFileParser(BackupStorageConnectInfo backupStorageConnectInfo) {
        if (backupStorageConnectInfo instanceof RemoteBackupStorageConnectInfo) {
            return new RemoteCosBackupFileParser((RemoteBackupStorageConnectInfo) backupStorageConnectInfo,
                    backupHostOperationService);
        }
        // Direct COS and S3 parsers need the protocol that the host operation service derives from
        // the endpoint. The direct OBS parser receives only the connection info.
        return new CosBackupFileParser(backupStorageConnectInfo,
                backupHostOperationService.getProtocol(backupStorageConnectInfo.getEndpoint()));
    }

    private BackupFileParser getObsBackupFileParser(BackupStorageConnectInfo backupStorageConnectInfo) {
        if (backupStorageConnectInfo instanceof RemoteBackupStorageConnectInfo) {
            return new RemoteObsBackupFileParser((RemoteBackupStorageConnectInfo) backupStorageConnectInfo,
                    backupHostOperationService);
        }
        return new ObsBackupFileParser(backupStorageConnectInfo);
    }

    private BackupFileParser getS3BackupFileParser(BackupStorageConnectInfo backupStorageConnectInfo) {
        if (backupStorageConnectInfo instanceof RemoteBackupStorageConnectInfo) {
            return new RemoteS3BackupFileParser((RemoteBackupStorageConnectInfo) backupStorageConnectInfo,
                    backupHostOperationService);
        }
        return new S3BackupFileParser(backupStorageConnectInfo,
                backupHostOperationService.getProtocol(backupStorageConnectInfo.getEndpoint()));
    }
}
