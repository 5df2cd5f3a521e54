package com.veldevel.ocp.backup;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;

/**
 * Looks up the backup strategies of clusters and tenants and what they configure.
 */
public interface BackupStrategyService {

    /**
     * The strategy that applies to the object (its own, else its cluster's); throws when there is
     * none.
     */
    OcpBackupStrategy nullSafeGetPriorityStrategy(ObBackupObject obBackupObject);

    String getBackupConfigName(Long clusterId);

    String getBackupUserPassword(Long clusterId);

    boolean isMatchWithBackupMode(ObBackupObject obBackupObject, BackupMode backupMode);
}
