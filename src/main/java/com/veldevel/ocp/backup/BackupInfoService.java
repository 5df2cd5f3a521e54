package com.veldevel.ocp.backup;

import com.veldevel.backup.core.model.BackupStorageConnectInfo;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads backup information kept in the backup storage.
 */
public interface BackupInfoService {

    /**
     * The storage location of the newest TDE key backup under the given directory, or empty when
     * there is none.
     */
    Optional<String> getTdeBackupKeyPath(Path tenantTdeKeyBackupPath, BackupStorageConnectInfo connectInfo);
}
