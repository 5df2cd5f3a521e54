/*
 * Lets each backup mode supply the host IDs that reach the backup storage for a cluster, and the
 * connect info built from them.
 */
package com.veldevel.ocp.backup.internal.storage;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;

import java.util.List;

public interface BackupStorageInfoGetter {
    List<Long> getBackupHostIdList(Long clusterId, OcpBackupStrategy strategy);

    BackupStorageConnectInfo getBackupConnectInfo(Long clusterId, OcpBackupStrategy strategy);
}
