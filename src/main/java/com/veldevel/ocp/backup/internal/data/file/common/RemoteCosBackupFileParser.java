/*
 * Reaches COS backup storage through host agents, inheriting host fallback, the storage test and
 * root-path prefixing of listings unchanged from RemoteBackupFileParser.
 */
package com.veldevel.ocp.backup.internal.data.file.common;

import com.veldevel.ocp.backup.internal.agent.BackupHostOperationService;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteCosBackupFileParser extends RemoteBackupFileParser {
    public RemoteCosBackupFileParser(RemoteBackupStorageConnectInfo connectInfo,
            BackupHostOperationService backupHostOperationService) {
        super(connectInfo, backupHostOperationService);
    }

}
