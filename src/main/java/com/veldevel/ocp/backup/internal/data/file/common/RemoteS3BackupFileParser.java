/*
 * Reaches S3 backup storage through host agents, with every operation inherited unchanged from
 * RemoteBackupFileParser.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;

public class RemoteS3BackupFileParser extends RemoteBackupFileParser {
    public RemoteS3BackupFileParser(RemoteBackupStorageConnectInfo connectInfo,
            BackupHostOperationService backupHostOperationService) {
        super(connectInfo, backupHostOperationService);
    }

}
